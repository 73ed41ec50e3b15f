/*
 * Shows a single recommended idea, passed in as a serializable IdeaBean argument, and lets the
 * user accept or abandon it. onAttach reads the idea and the host listener, onViewCreated binds
 * the views and calls showIdea, and onResume logs a show event and sets the window's status bar
 * flags. Accepting forwards the idea's investigateId, title and cover URL to a host implementing
 * OnIdeaAcceptedListener; abandon and back both finish the activity, and only accept and abandon
 * log a click event.
 */
package com.renvozo.diy.app.invest.survey;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.diy.app.main.find.bean.IdeaBean;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.util.DimenUtil;

public class SurveyNextFragment extends MeiYinBaseFragment
        implements View.OnClickListener {
    private ImageView coverImage;
    private TextView titleView;
    private TextView contentView;
    private TextView commentCountView;
    private TextView commentDescView;
    private TextView abandonButton;
    private TextView okButton;
    private ImageView backButton;
    private ViewGroup topBar;

    /**
     * May be null because newInstance accepts null; every use in this class checks for null first.
     */
    private IdeaBean idea;
    private OnIdeaAcceptedListener listener;

    public static SurveyNextFragment newInstance(@Nullable IdeaBean ideaBean) {
        Bundle args = new Bundle();
        args.putSerializable("arg_idea_bean", ideaBean);

        SurveyNextFragment fragment = new SurveyNextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when the host lacks the listener or no idea was passed; investigateId is sent
     * as the findId parameter.
     */
    private void acceptIdea() {
        if (listener != null && idea != null) {
            listener.onIdeaAccepted(idea.investigateId, idea.title, idea.coverUrl);
        }
    }

    /**
     * Writes to the bound views, so it must run after onViewCreated. A null idea leaves the views
     * at their layout defaults. New ideas get fixed strings; others format participantCount into
     * the count text.
     */
    public void showIdea(IdeaBean idea) {
        if (idea == null) return;
        Glide.with(coverImage.getContext()).load(idea.coverUrl).apply(new RequestOptions().placeholder(R.drawable.find_default).dontTransform()).into(coverImage);

        titleView.setText(idea.title);
        contentView.setText(idea.description);

        if (idea.isNewIdea()) {
            commentCountView.setText(R.string.find_new_idea);
            commentDescView.setText(R.string.find_i_want_participate);
        } else {
            final Resources resources = contentView.getContext().getResources();
            String text = resources.getString(R.string.find_participate_comment_count, idea.participantCount);
            commentCountView.setText(text);
            commentDescView.setText(R.string.find_participate_comment_desc);
        }
    }

    @Override
    protected String getPageName() {
        return "explore-survey-next";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnIdeaAcceptedListener) {
            listener = (OnIdeaAcceptedListener) context;
        }

        if (getArguments() != null) {
            idea = (IdeaBean) getArguments().getSerializable("arg_idea_bean");
        }
    }

    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        // event stays null for the back button, so leaving that way is not logged.
        String event = null;

        if (v == abandonButton) {
            getActivity().finish();
            event = "mtdz_tabpage_explore_survey_recommend_deny_click";
        } else if (v == okButton) {
            acceptIdea();
            event = "mtdz_tabpage_explore_survey_recommend_accept_click";
        } else if (v == backButton) {
            getActivity().finish();
        }

        // Logging needs the idea's investigateId, so nothing is logged when no idea was passed.
        if (event != null && idea != null) {
            MeiYin.logEvent(event, "调查ID", idea.investigateId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_next, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning to this screen counts as another show.
        if (idea != null) MeiYin.logEvent("mtdz_tabpage_explore_survey_recommend_show", "调查ID", idea.investigateId);

        // On M and later, lays content under the status bar with dark status bar icons; reapplied
        // each resume since the flags live on the activity's window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isAdded()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverImage = view.findViewById(R.id.find_top_iv);
        titleView = view.findViewById(R.id.find_title_tv);
        contentView = view.findViewById(R.id.find_content_tv);
        commentCountView = view.findViewById(R.id.find_comment_count);
        commentDescView = view.findViewById(R.id.find_comment_desc);

        abandonButton = view.findViewById(R.id.meiyin_abandon);
        abandonButton.setOnClickListener(this);
        okButton = view.findViewById(R.id.meiyin_ok);
        okButton.setOnClickListener(this);
        backButton = view.findViewById(R.id.back_press);
        backButton.setOnClickListener(this);

        // Runs after all views are found; idea is already set because onAttach precedes
        // onViewCreated.
        showIdea(idea);

        topBar = view.findViewById(R.id.find_top_bar_container);

        // Pads the top bar by the status bar height so its buttons sit below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topBar.setPadding(0, DimenUtil.STATUS_BAR_HEIGHT, 0, 0);
        }
    }

    /**
     * findId receives the idea's investigateId, ideaTitle its title and coverUrl its cover URL.
     */
    public interface OnIdeaAcceptedListener {
        void onIdeaAccepted(String findId, String ideaTitle, String coverUrl);
    }
}
