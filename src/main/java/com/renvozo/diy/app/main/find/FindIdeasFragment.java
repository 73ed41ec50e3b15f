/*
 * Shows a paged, refreshable list of survey ideas. Each page is fetched from the find-ideas URL,
 * and the response's "list" array is parsed into IdeaBean objects. updateDataIfNeed then marks
 * each bean as participated from FindRecordStore. A tap hands the whole list and the position to
 * InvestCouponQueue and opens FindInvestActivity. On the next onResume, the ids gathered by
 * InvestStatusManager bump those rows' counts, mark them visited and scroll to the last matching
 * row. Page-show logging runs from onResume/onPause and onHiddenChanged, and is skipped while the
 * fragment is hidden. The layout manager and the parser are created lazily and reused.
 */
package com.renvozo.diy.app.main.find;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.google.gson.reflect.TypeToken;
import com.renvozo.diy.app.invest.FindInvestActivity;
import com.renvozo.diy.app.invest.InvestCouponQueue;
import com.renvozo.diy.app.invest.InvestStatusManager;
import com.renvozo.diy.app.invest.cache.FindRecordStore;
import com.renvozo.diy.app.main.find.adapter.FindIdeaAdapter;
import com.renvozo.diy.app.main.find.bean.IdeaBean;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.refresh.ApiCall;
import com.renvozo.meiyin.app.refresh.BaseRefreshFragment;
import com.renvozo.meiyin.app.refresh.RefreshRecyclerAdapter;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ResponseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindIdeasFragment extends BaseRefreshFragment {

    /**
     * Argument key for whether the top bar is padded down by the status bar height.
     */
    private static final String ARG_EXTRA_VACATE_STATUS_BAR = "arg_extra_vacate_status_bar";

    /**
     * Storing the flag in the arguments Bundle lets it survive when the framework re-creates the
     * fragment, which it does through the public no-arg constructor.
     */
    @NonNull
    public static FindIdeasFragment newInstance(boolean vacateStatusBar) {
        FindIdeasFragment fragment = new FindIdeasFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EXTRA_VACATE_STATUS_BAR, vacateStatusBar);
        fragment.setArguments(args);
        return fragment;
    }

    private LinearLayoutManager layoutManager;
    private ResponseUtil.Parser<List<IdeaBean>> parser;

    public FindIdeasFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View topBarContainer = view.findViewById(R.id.find_top_bar_container);
        // getArguments() is null when the fragment was built without newInstance, and then no
        // padding is applied.
        if (null != getArguments() && getArguments().getBoolean(ARG_EXTRA_VACATE_STATUS_BAR, false)) {
            topBarContainer.setPadding(0, DimenUtil.STATUS_BAR_HEIGHT, 0, 0);
        }
    }

    @Override
    protected String getPageName() {
        return "find-tab";
    }

    @Override
    protected ViewGroup getViewContainer() {
        // Returns null before the view exists or after it is destroyed.
        return null == getView() ? null : (ViewGroup) getView().findViewById(R.id.npe_layout);
    }

    @NonNull
    @Override
    public ApiCall getApiCall(int page) {
        // The page number is sent as the string query parameter "page".
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        return new ApiCall(ConstantApi.getFindIdeasUrl(), params);
    }

    @Nullable
    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Built on first request and reused; logVisibleSurveys returns early until this field is
        // set.
        if (null == layoutManager) {
            layoutManager = new LinearLayoutManager(getContext());
        }
        return layoutManager;
    }

    @Override
    public ResponseUtil.Parser<List<IdeaBean>> getParser() {
        if (null == parser) {
            // Reads the "list" field of the response object and converts it with Gson. On
            // malformed JSON it logs the stack trace and returns null.
            parser = (responseString, gson) -> {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String listString = jsonObject.optString("list");
                    return gson.fromJson(listString, new TypeToken<ArrayList<IdeaBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            };
        }
        return parser;
    }

    @NonNull
    @Override
    protected RefreshRecyclerAdapter<IdeaBean> newAdapter() {
        return new FindIdeaAdapter();
    }

    @Override
    protected boolean shouldTrackPage() {
        // Page tracking is suppressed while the tab is hidden.
        return super.shouldTrackPage() && !isHidden();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden tab is off screen, so nothing is logged or updated here; onHiddenChanged covers
        // the tab becoming visible.
        if (!isHidden()) {
            MeiYin.logEvent("mtdz_tabhost_show");
            MeiYin.logEvent("mtdz_tabpage_explore");
            MobclickAgent.onPageStart(getPageName());

            logVisibleSurveys();

            // 从我的详情页回来将显示提交过的调查加 1
            List<String> investedIds = InvestStatusManager.getInstance().getInvestedIds();
            // Resetting after the read means the same ids are not counted again on a later resume.
            InvestStatusManager.getInstance().reset();
            if (mAdapter != null && !CollectionUtils.isEmpty(mAdapter.getList())) {
                final int size = mAdapter.getListSize();
                // Ends as the last matching index: with matches at 2 and 5 the list scrolls to 5,
                // and -1 means nothing matched.
                int clickedPosition = -1;
                for (int i = 0; i < size; i++) {
                    IdeaBean ideaBean = (IdeaBean) mAdapter.getList().get(i);
                    if (investedIds.contains(ideaBean.investigateId)) {
                        ideaBean.participantCount++;
                        ideaBean.participated = true;
                        FindRecordStore.getInstance().markVisited(ideaBean.investigateId);
                        clickedPosition = i;
                    }
                }
                if (clickedPosition != -1) {
                    // A full refresh is used because any number of rows may have changed in the
                    // loop.
                    mAdapter.notifyDataSetChanged();
                    final int finalClickedPosition = clickedPosition;
                    // The smooth scroll to the matched row is posted with a 500 ms delay.
                    mRecyclerView.postDelayed(() -> mRecyclerView.smoothScrollToPosition(finalClickedPosition), 500);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the page only if the fragment is visible, which matches the start made in onResume.
        if (!isHidden()) {
            MobclickAgent.onPageEnd(getPageName());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MeiYin.logEvent("mtdz_tabhost_show");
            MeiYin.logEvent("mtdz_tabpage_explore");
            // Unlike onResume, this path also calls startTrackPage and stopTrackPage directly,
            // because shouldTrackPage is tied to the hidden state.
            MeiYin.startTrackPage(getPageName());
            MobclickAgent.onPageStart(getPageName());
            logVisibleSurveys();
        } else {
            MeiYin.stopTrackPage(getPageName());
            MobclickAgent.onPageEnd(getPageName());
        }
    }

    /**
     * Counts partly visible rows too: findFirst/LastVisibleItemPosition include them.
     */
    public void logVisibleSurveys() {
        // layoutManager stays null until getLayoutManager has been called, so early calls log
        // nothing.
        if (null == mAdapter || null == layoutManager) {
            return;
        }

        int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();

        // Clamps to the data list, so on a 10-item list a reported last position of 12 becomes 9.
        if (lastVisibleItemPos > mAdapter.getListSize() - 1) {
            lastVisibleItemPos = mAdapter.getListSize() - 1;
        }

        // The positions are negative (NO_POSITION) when no rows are laid out or the list is empty.
        if (firstVisibleItemPos < 0 || lastVisibleItemPos < 0) {
            return;
        }

        for (int position = firstVisibleItemPos; position <= lastVisibleItemPos; position++) {
            if (position >= mAdapter.getListSize()) {
                break;
            }
            MeiYin.logEvent("mtdz_tabpage_explore_survey_show", "调查ID", String.valueOf(((IdeaBean) mAdapter.getList().get(position)).investigateId));
        }
    }

    @Override
    public void onItemClick(View v, int position, Object data) {
        onSurveyClick(v, position, (IdeaBean) data);
    }

    public void onSurveyClick(View v, int position, IdeaBean ideaBean) {
        // Ignores clicks once the fragment is detached, because getActivity() would no longer give
        // a host to start from.
        if (!isAdded()) {
            return;
        }

        MeiYin.logEvent("mtdz_tabpage_explore_survey_click", "调查ID", ideaBean.investigateId);

        // The queue receives the full list and the clicked position before the survey screen
        // opens.
        InvestCouponQueue.getInstance().load(mAdapter.getList(), position);

        // 启动调查
        FindInvestActivity.start((MeiYinBaseActivity) getActivity(), ideaBean.investigateId, ideaBean.title, ideaBean.coverUrl);
    }

    @NonNull
    @Override
    public List updateDataIfNeed(List responseDatas) {
        // A null or empty list is returned unchanged. Otherwise the same list is updated in place,
        // with each bean's participated flag taken from the visit store.
        if (!CollectionUtils.isEmpty(responseDatas)) {
            for (IdeaBean bean : (List<IdeaBean>) responseDatas) {
                bean.participated = FindRecordStore.getInstance().isVisited(bean.investigateId);
            }
        }
        return responseDatas;
    }
}
