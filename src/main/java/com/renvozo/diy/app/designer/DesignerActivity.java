/*
 * Shows one designer's profile from a DesignerBean passed in the launch intent. The page has a
 * collapsing header with the avatar image as background, a circle-cropped portrait, name and
 * certification text, a follow button, and three tabs of that designer's materials loaded by uid.
 * Tapping follow asks for confirmation only when unfollowing, then goes through a sign-in step.
 * After sign-in, FollowLoginCallback calls the follow or unfollow endpoint chosen from the
 * button's current state and toggles the button when the response code is 0. FollowEvent posts on
 * the event bus also set the button. onCreate computes scrollLimit, which caps the header parallax
 * applied by the app-bar offset listener.
 */
package com.renvozo.diy.app.designer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.diy.app.designer.event.FollowEvent;
import com.renvozo.diy.app.main.store.CombinationListFragment;
import com.renvozo.diy.app.main.store.StickerListFragment;
import com.renvozo.diy.app.main.store.TemplateListFragment;
import com.renvozo.diy.widget.FollowButton;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.DesignerBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class DesignerActivity extends MeiYinBaseActivity
{

    /**
     * Read from the "designer_data" extra; its uid is used by the follow request and by every tab
     * fragment, and onCreate finishes at once when it is missing.
     */
    private DesignerBean designer;

    private ActionBar actionBar;
    private FollowButton followButton;

    private ViewPager viewPager;
    private DesignerPagerAdapter pagerAdapter;

    /**
     * Largest scroll, in pixels, allowed for the header background, set to 30% of the header
     * height at the end of onCreate.
     */
    private int scrollLimit;

    public DesignerActivity()
    {
        mEventBusLastLong = true;
        mEventBusOn = true;
    }

    public static void start(Context context, DesignerBean designer)
    {
        Intent intent = new Intent();
        // The key must match the one onCreate reads, otherwise the screen finishes immediately.
        intent.putExtra("designer_data", designer);
        intent.setClass(context, DesignerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName()
    {
        return "designer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_designer);

        designer = getIntent().getParcelableExtra("designer_data");
        // The layout is already inflated, but the activity leaves before the toolbar or any
        // listener is set up.
        if (designer == null) {
            finish();
            return;
        }
        initToolBar(R.id.designer_toolbar, designer.name);

        actionBar = getSupportActionBar();
        CollapsingToolbarLayout collapsingLayout = findViewById(R.id.designer_collapsing_layout);
        AppBarLayout appBarLayout = findViewById(R.id.designer_app_bar_layout);
        ScrollView scrollView = findViewById(R.id.designer_scroll);
        SlidingTabLayout tabLayout = findViewById(R.id.designer_material_list_stl);

        // The title starts hidden; the offset listener below turns it on only once the header has
        // collapsed past the threshold.
        actionBar.setDisplayShowTitleEnabled(false);
        final int collapseThreshold = DimenUtil.dp2px(172);
        // Show the title once the header is collapsed and scroll the background at 30% of the offset
        appBarLayout.addOnOffsetChangedListener((appBar, offset) -> {
            boolean isDisplayTitle = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
            // offset is zero or negative as the bar collapses, so -offset is the collapsed
            // distance; the option is changed only when its state must flip, and a value exactly
            // at the threshold leaves it unchanged.
            if (isDisplayTitle && -offset < collapseThreshold) {
                actionBar.setDisplayShowTitleEnabled(false);
            } else if (!isDisplayTitle && -offset > collapseThreshold) {
                actionBar.setDisplayShowTitleEnabled(true);
            }
            // Example at 3x density with a 300-px header: limit = 90; an offset of -600 gives
            // scroll_y 180, which is capped to 90, while -200 gives 60.
            int scroll_y = (int) (-offset * 0.3);
            scrollView.scrollTo(0, scroll_y > scrollLimit ? scrollLimit : scroll_y);
        });

        ImageView backgroundIv = findViewById(R.id.designer_background_iv);
        ImageView topBackgroundIv = findViewById(R.id.designer_top_background_iv);
        // The avatar is fetched once as a screen-width bitmap, and the same bitmap is set on both
        // header images when it is ready.
        Glide.with(this).asBitmap().listener(new SimpleBitmapRequestListener() {
            @Override
            public void onReady(Bitmap bitmap) {
                backgroundIv.setImageBitmap(bitmap);
                topBackgroundIv.setImageBitmap(bitmap);
            }
        }).load(ImageUrlUtil.getMaxWidthImageUrl(designer.avatar, DimenUtil.SCREEN_WIDTH, true)).submit();

        ImageView avatarIv = findViewById(R.id.designer_avatar_iv);
        // The portrait uses a separate request at 80dp width, with a circle crop and a cross-fade.
        Glide.with(this).load(ImageUrlUtil.getMaxWidthImageUrl(designer.avatar, DimenUtil.dp2px(80), true))
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().circleCrop())
                .into(avatarIv);

        TextView nameTv = findViewById(R.id.designer_name_tv);
        nameTv.setText(designer.name);

        TextView infoTv = findViewById(R.id.designer_info_tv);
        infoTv.setText(getString(R.string.designer_info, designer.authentication));

        followButton = findViewById(R.id.designer_follow_btn);
        // Only the value 1 counts as following; any other value shows the button as not following.
        followButton.setFollowing(designer.follow == 1);
        followButton.setOnClickListener(v -> {
            if (isProcessing(500)) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(DesignerActivity.this)) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                return;
            }

            // Unfollowing needs confirmation first; both paths then go through loginTo, whose
            // callback sends the request once a user is signed in.
            if (followButton.isFollowing()) {
                new AlertDialog.Builder(DesignerActivity.this)
                        .setTitle(R.string.meiyin_prompt)
                        .setMessage(R.string.designer_unfollow_tips)
                        .setNegativeButton(R.string.meiyin_cancel, null)
                        .setPositiveButton(R.string.meiyin_ok, (dialog, which) ->
                                MeiYin.loginTo(DesignerActivity.this, new FollowLoginCallback(DesignerActivity.this)))
                        .create()
                        .show();
            } else {
                MeiYin.loginTo(DesignerActivity.this, new FollowLoginCallback(DesignerActivity.this));
            }
        });

        viewPager = findViewById(R.id.designer_material_list_vp);
        // With three pages, a limit of 4 keeps every tab fragment alive after the first layout.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new DesignerPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        int height;
        // On Lollipop and later the content draws under a transparent status bar. The collapsed
        // height, scroll view height and toolbar margin each add the status-bar height so the
        // toolbar clears the status bar, and the header travel shrinks by the same amount.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            collapsingLayout.setMinimumHeight(DimenUtil.STATUS_BAR_HEIGHT + DimenUtil.dp2px(48));
            scrollView.getLayoutParams().height = DimenUtil.STATUS_BAR_HEIGHT + DimenUtil.dp2px(48);

            ((FrameLayout.LayoutParams) mToolBar.getLayoutParams()).topMargin = DimenUtil.STATUS_BAR_HEIGHT;
            height = DimenUtil.dp2px(124) - DimenUtil.STATUS_BAR_HEIGHT;
        } else {
            height = DimenUtil.dp2px(124);
        }
        // Example: a dp2px(124) of 372 px minus a 72-px status bar gives a height of 300 and a
        // limit of 90.
        scrollLimit = (int) (height * 0.3);
    }

    /**
     * Runs on the main thread, so the button can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        followButton.setFollowing(event.following);
    }

    /**
     * Static so it holds no hidden reference to the activity; the activity is given to super and
     * comes back as an Object in onLoginSuccess.
     */
    private static class FollowLoginCallback extends BaseLoginFinishCallback {

        public FollowLoginCallback(DesignerActivity activity) {
            super(activity);
        }

        @Override
        public void onLoginSuccess(Object designerActivity) {
            followDesigner((DesignerActivity) designerActivity);
        }

        public void followDesigner(final DesignerActivity activity) {
            // Skips the request when the user has left the page during sign-in.
            if (activity.isFinishing()) {
                return;
            }

            Map<String, String> map = new ArrayMap<>();
            map.put("author_uid", activity.designer.uid);
            // The endpoint is chosen from the button's state at request time, and a successful
            // reply toggles that same state.
            String followUrl = activity.followButton.isFollowing() ? ConstantApi.getUnfollowDesignerUrl()
                    : ConstantApi.getFollowDesignerUrl();
            HttpClientUtil.getInstance().requestGetASync(followUrl, map, new Callback() {

                // Posts the toast through runOnUiThread, so it appears on the main thread whatever
                // thread the callback runs on; nothing is shown once the activity is finishing.
                private void showNetworkError() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(() -> CustomToast.getInstance().show(R.string.meiyin_error_network_toast));
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    showNetworkError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // When the page has gone, the response is closed without reading it and no
                    // toast is shown.
                    if (activity.isFinishing()) {
                        if (response != null && response.body() != null) {
                            response.close();
                        }
                        return;
                    }

                    if (response == null) {
                        showNetworkError();
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        showNetworkError();
                        return;
                    }
                    // string() reads the whole body into memory and closes it.
                    String result = body.string();
                    if (TextUtils.isEmpty(result)) {
                        showNetworkError();
                        return;
                    }

                    try {
                        JSONObject js = new JSONObject(result);
                        // Only code 0 toggles the button; any other code leaves it unchanged
                        // without a message, while unparsable text shows the network error.
                        if (js.optInt("code") == 0) {
                            activity.runOnUiThread(() -> activity.followButton.toggleFollowing());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showNetworkError();
                    }
                }
            });
        }

    }

    /**
     * Non-static so it can read designer.uid and call getString on the activity.
     */
    private class DesignerPagerAdapter extends FragmentPagerAdapter {

        CombinationListFragment combinationFragment;
        StickerListFragment stickerFragment;
        TemplateListFragment templateFragment;

        private DesignerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each fragment is created once and cached here; the fragment manager asks for
                    // it only when it has no fragment for that page.
                    if (combinationFragment == null) {
                        combinationFragment = CombinationListFragment.newInstance(designer.uid);
                    }
                    return combinationFragment;
                case 1:
                    if (stickerFragment == null) {
                        stickerFragment = StickerListFragment.newInstance(designer.uid);
                    }
                    return stickerFragment;
                case 2:
                    if (templateFragment == null) {
                        templateFragment = TemplateListFragment.newInstance(designer.uid);
                    }
                    return templateFragment;
            }
            // Positions outside 0 to 2 return null; getCount keeps the pager within range.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.meiyin_material_combination);
                case 1:
                    return getString(R.string.meiyin_material_sticker);
                case 2:
                    return getString(R.string.meiyin_material_template);
            }
            // Any other position gets an empty title.
            return "";
        }
    }

}
