/*
 * Runs a swipe survey: once the activity is created it requests picture items for findId, shows
 * their URLs in an ImageStackView and records each like or dislike on the PicInfo at the same
 * index. Answering the slide at the last index joins all answers into one id:selected string and
 * hands it to the host activity, which receives it only if it implements
 * OnAnswersSubmittedListener. onAttach reads the arguments and the listener before loading starts,
 * and onDetach drops the listener. Loading, error and empty states go through the base fragment's
 * visibility toggles.
 */
package com.renvozo.diy.app.invest.survey;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.diy.app.invest.callback.PicListCallback;
import com.renvozo.diy.app.invest.model.PicInfo;
import com.renvozo.diy.app.invest.model.PicListResult;
import com.renvozo.diy.app.invest.request.IdeaGroupRequest;
import com.renvozo.diy.app.invest.widget.ImageStackView;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class SurveyDetailFragment extends MeiYinBaseFragment
        implements View.OnClickListener, ImageStackView.SlideListener {
    private ImageStackView stackView;

    private ImageView backButton;
    private TextView titleView;
    private ViewGroup topBar;

    private String title;
    private String findId;

    private OnAnswersSubmittedListener listener;
    /**
     * Set by showSurveyList to the response list; slide indices from the stack view index into it,
     * so it must stay in the same order as the URLs passed to setData.
     */
    private List<PicInfo> items;

    /**
     * Both values travel as fragment arguments so they survive recreation; onAttach reads them
     * back under the same keys.
     */
    public static SurveyDetailFragment newInstance(String findId, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("arg_find_id", findId);
        bundle.putString("arg_find_title", title);

        SurveyDetailFragment fragment = new SurveyDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Does nothing until items are loaded. Joins every item as id:selected, comma separated with
     * no trailing comma, e.g. ids 4 and 9 give "4:<selected of 4>,9:<selected of 9>"; the progress
     * bar is shown even when no listener is attached.
     */
    private void submitAnswers() {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        setProgressBarVisible(true);

        final StringBuilder builder = new StringBuilder();
        final int size = items.size();

        for (int i = 0; i < size; i++) {
            PicInfo item = items.get(i);
            builder.append(item.id);
            builder.append(":");
            builder.append(item.getSelected());

            if (i < size - 1) {
                builder.append(",");
            }
        }

        if (listener != null) {
            listener.onAnswersSubmitted(builder.toString());
        }
    }

    /**
     * Indices at or past the list size are ignored; otherwise the item is marked deselected before
     * the last-index check.
     */
    @Override
    public void onDislike(int index) {
        if (CollectionUtils.isEmpty(items) || index >= items.size()) {
            return;
        }

        PicInfo item = items.get(index);
        item.deselect();

        if (index >= items.size() - 1) {
            submitAnswers();
        }
    }

    /**
     * code is not used; this shows the network error state and toasts msg, which is empty when
     * called from showSurveyList.
     */
    public void showError(int code, String msg) {
        setProgressBarVisible(false);
        setNetworkErrorVisible(true);
        setEmptyDataTipVisible(false);

        CustomToast.getInstance().show(msg);
    }

    /**
     * A null response or null picData is shown as an error with code 0. Otherwise URLs are copied
     * in order, so slide index i maps to picData.get(i).
     */
    public void showSurveyList(PicListResult data) {
        if (data == null || data.picData == null) {
            showError(0, "");
            return;
        }

        setProgressBarVisible(false);
        setNetworkErrorVisible(false);
        setEmptyDataTipVisible(false);

        List<String> pics = new ArrayList<String>();

        for (PicInfo info : data.picData) {
            pics.add(info.picUrl);
        }

        stackView.setData(pics);

        // An empty list still attaches the slide listener and stores items; only the empty tip is
        // shown on top.
        if (CollectionUtils.isEmpty(pics)) {
            setEmptyDataTipVisible(true);
        }

        stackView.setOnSlideListener(this);

        items = data.picData;
    }

    @Override
    public void onLike(int index) {
        if (CollectionUtils.isEmpty(items) || index >= items.size()) {
            return;
        }

        PicInfo item = items.get(index);
        item.select();

        // Indices at or past size returned earlier, so only index size - 1 reaches submission,
        // e.g. the swipe at index 4 of 5 items.
        if (index >= items.size() - 1) {
            submitAnswers();
        }
    }

    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.invest_empty_layout;
    }

    @Override
    protected String getPageName() {
        return "explore-survey-detail";
    }

    @Override
    protected ViewGroup getViewContainer() {
        return getView() == null ? null : (ViewGroup) getView().findViewById(R.id.npe_layout);
    }

    /**
     * Loading starts here, after onAttach has already read findId from the arguments.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pullData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without an implementing host, listener stays null and answers are built but never
        // delivered.
        if (context instanceof OnAnswersSubmittedListener) {
            listener = (OnAnswersSubmittedListener) context;
        }

        if (getArguments() != null) {
            findId = getArguments().getString("arg_find_id");
            title = getArguments().getString("arg_find_title");
        }
    }

    @Override
    public void onClick(View v) {
        // getActivity() is null once the fragment is detached, so clicks are dropped then.
        if (!isAdded()) {
            return;
        }

        if (v == backButton) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invest, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On M and later, lays content under the status bar and requests dark status bar icons;
        // reapplied on every resume because the flags belong to the activity's window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isAdded()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stackView = view.findViewById(R.id.meiyin_stack_view);

        backButton = view.findViewById(R.id.back_press);
        backButton.setOnClickListener(this);

        titleView = view.findViewById(R.id.meiyin_title);
        titleView.setText(title);

        topBar = view.findViewById(R.id.find_top_bar_container);

        // Pads the top bar down by the status bar height so it sits below the status bar when
        // content is laid out under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topBar.setPadding(0, DimenUtil.STATUS_BAR_HEIGHT, 0, 0);
        }
    }

    /**
     * Resets to the loading state and requests the picture group for findId; PicListCallback is
     * handed this fragment for the reply.
     */
    @Override
    protected void pullData() {
        super.pullData();

        setProgressBarVisible(true);
        setNetworkErrorVisible(false);
        setEmptyDataTipVisible(false);

        new IdeaGroupRequest(findId).execute(new PicListCallback(this));
    }

    /**
     * ideaProfile receives the comma-joined id:selected string built by submitAnswers.
     */
    public interface OnAnswersSubmittedListener {
        void onAnswersSubmitted(String ideaProfile);
    }
}
