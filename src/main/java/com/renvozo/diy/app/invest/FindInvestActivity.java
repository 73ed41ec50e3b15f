/*
 * Runs an idea survey inside one container by swapping three fragments as each reports back
 * through its listener: answers submitted lead to the result fragment, a selected idea leads to
 * the next fragment, and an accepted idea leads back to a detail fragment for that idea. The
 * current idea's id, title and image URL live in fields and are also written into the intent
 * extras. Each idea that is shown is reported to the InvestStatusManager singleton. Leaving
 * through finish or back empties the shared InvestCouponQueue.
 */
package com.renvozo.diy.app.invest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.renvozo.diy.app.invest.survey.SurveyDetailFragment;
import com.renvozo.diy.app.invest.survey.SurveyNextFragment;
import com.renvozo.diy.app.invest.survey.SurveyResultFragment;
import com.renvozo.diy.app.main.find.bean.IdeaBean;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;

/**
 * 创意调查 Activity，包含几个fragment 的操作流程
 * 参考{@link FindInvestActivity#onIdeaSelected}、{@link FindInvestActivity#onAnswersSubmitted} 、{@link FindInvestActivity#onIdeaAccepted}
 */
public class FindInvestActivity extends MeiYinBaseActivity implements SurveyDetailFragment.OnAnswersSubmittedListener,SurveyNextFragment.OnIdeaAcceptedListener, SurveyResultFragment.OnIdeaSelectedListener  {

    private String investId;
    private String investTitle;
    private String investImageUrl;

    /**
     * 选中下一个创意后，进入下一个创意页面
     */
    @Override
    public void onIdeaSelected(IdeaBean idea) {
        // Replaces whatever fragment is in main_container. commitAllowingStateLoss lets the swap
        // run even after state is saved, but the swap may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, SurveyNextFragment.newInstance(idea)).commitAllowingStateLoss();
    }


    /**
     * 问卷回答完成后，进入结果页面
     */
    @Override
    public void onAnswersSubmitted(String answers) {
        // The result fragment receives the id and image URL of the idea just answered, and the
        // answers string as it was passed in.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, SurveyResultFragment.newInstance(investId,answers,investImageUrl)).commitAllowingStateLoss();
    }

    /**
     * 开始调查新的创意
     */
    @Override
    public void onIdeaAccepted(String ideaId, String ideaTitle, String imageUrl) {
        // Rewriting the extras means later reads of getIntent() in this instance see the accepted
        // idea rather than the one the activity was launched with.
        getIntent().putExtra(EXTRA_FIND_ID, ideaId);
        getIntent().putExtra(EXTRA_FIND_TITLE, ideaTitle);
        getIntent().putExtra(EXTRA_FIND_IMAGE_URL, imageUrl);

        investId = ideaId;
        investTitle = ideaTitle;
        investImageUrl = imageUrl;

        // startInvest only takes effect when the manager is PENDING. If the previous idea was
        // never completed, the manager keeps the old id.
        InvestStatusManager.getInstance().startInvest(investId);

        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, SurveyDetailFragment.newInstance(investId, investTitle)).commitAllowingStateLoss();
    }

     /**
      * The queue is a process-wide singleton, so emptying it here keeps a later visit from
      * starting with leftover ideas.
      */
     @Override
    public void finish() {
        super.finish();
        InvestCouponQueue.getInstance().clear();
    }

    @Override
    public void onBackPressed() {
        // If super has already finished the activity, the queue is cleared a second time, which
        // has no further effect.
        super.onBackPressed();
        InvestCouponQueue.getInstance().clear();
    }

    /**
     * These keys are shared by start, onIdeaAccepted and onCreate.
     */
    private static final String EXTRA_FIND_ID = "arg_find_id";
    private static final String EXTRA_FIND_TITLE = "arg_find_title";
    private static final String EXTRA_FIND_IMAGE_URL = "arg_find_image_url";

    public static void start(MeiYinBaseActivity activity, String findId, String title, String imageUrl) {
        Intent intent = new Intent(activity, FindInvestActivity.class);
        intent.putExtra(EXTRA_FIND_ID, findId);
        intent.putExtra(EXTRA_FIND_TITLE, title);
        intent.putExtra(EXTRA_FIND_IMAGE_URL, imageUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_invest);
        // With no intent there is no idea to survey, so the activity closes before reading any
        // extras.
        if (getIntent() == null) {
            finish();
            return;
        }
        investId = getIntent().getStringExtra(EXTRA_FIND_ID);
        investTitle = getIntent().getStringExtra(EXTRA_FIND_TITLE);
        investImageUrl = getIntent().getStringExtra(EXTRA_FIND_IMAGE_URL);

        // The launch idea is registered under the same rule, which only applies while the manager
        // is PENDING.
        InvestStatusManager.getInstance().startInvest(investId);
        // Only a fresh start adds the detail fragment. After recreation, the fragment manager
        // restores the fragment that was showing, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, SurveyDetailFragment.newInstance(investId, investTitle)).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // LAYOUT_FULLSCREEN lets content draw under the status bar. From API 23 the bar is
        // transparent with dark icons. On API 21–22, where the light-status-bar flag does not
        // exist, a fixed bar colour is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(0xff757575);
        }

    }
}
