/*
 * Hosts four bottom-menu tabs (home, find, shop, me), each backed by a fragment tagged with its
 * tab name and swapped by hide/show transactions rather than replacement. The static launch
 * helpers and onNewIntent deliver either a tab name or a custom photo path; onCreate and
 * onNewIntent store the wanted tab in initialTab, and restoreTab routes it to the matching show
 * method. Each show method sets the tab highlight, selectedTab and status-bar flags, then
 * switchTab hides the fragment for currentTab and showFragment creates or reveals the target. On
 * resume, network checks limited to one per ten minutes decide whether red dots appear on the find
 * and shop tabs; dot flags live in shared preferences and drive the launcher badge count. Skin
 * changes arrive as sticky event-bus events and restyle the bottom menu.
 */
package com.renvozo.diy.app.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.renvozo.badge.BadgeManager;
import com.renvozo.diy.app.main.event.CountHolder;
import com.renvozo.diy.app.main.event.FlagHolder;
import com.renvozo.diy.app.main.event.Placeholder;
import com.renvozo.diy.app.main.find.FindIdeasFragment;
import com.renvozo.diy.app.main.home.HomeGoodsFragment;
import com.renvozo.diy.app.main.home.HomeTemplateFragment;
import com.renvozo.diy.app.main.store.EffectMaterialFragment;
import com.renvozo.diy.app.main.about.AboutMeFragment;
import com.renvozo.diy.app.skin.SkinManager;
import com.renvozo.diy.app.skin.SkinPlaceholder;
import com.renvozo.diy.app.skin.SkinPreferences;
import com.renvozo.diy.app.skin.SkinReadyEvent;
import com.renvozo.diy.app.skin.delegate.BottomMenuSkinDelegate;
import com.renvozo.diy.app.skin.delegate.MainSkinDelegate;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.AppUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends MeiYinBaseActivity {
    private static final boolean DEBUG = MeiYin.isDebug();

    public MainActivity() {
        mEventBusOn = true;
        mEventBusLastLong = true;
    }

    private ImageView tabBackground;
    /**
     * Tab whose button is highlighted; only the show*Tab methods change it, and
     * onSaveInstanceState stores it under the key "currentTab".
     */
    private String selectedTab = "home";//表示当前被选中的Tab
    private ImageView homeIcon, meIcon, materialIcon, findIcon;
    private TextView homeText, meText, materialText, findText;

    private ImageView materialRedDot;
    private ImageView findRedDot;
    /**
     * Tab that restoreTab opens next; filled from saved state or an intent extra, and reset to
     * home in onCreate when the name is not one of the four tabs.
     */
    private String initialTab = "home";
    /**
     * Dialog held back while a tab other than home is selected; showHomeTab shows it and clears
     * the field, so at most one dialog waits and a newer one replaces an older.
     */
    private Dialog pendingDialog;
    /**
     * Set by onNewIntent when a photo arrives; showFragment clears it the next time an existing
     * home fragment is shown, after swapping or updating that fragment.
     */
    private boolean needsReload = false;
    /**
     * Time in milliseconds of the previous back press, compared against the 2500 ms exit window.
     */
    private long lastBackPressTime;
    /**
     * Whether the home tab gets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; the other tabs ignore it. Changed
     * by FlagHolder events, forced true when a photo path arrives, and kept across recreation.
     */
    private boolean statusBarLight = false;
    /**
     * Tags of the fragment last shown and of the one before it. showFragment shifts them, and the
     * home click handler also writes previousTab so that a repeated tap can be detected.
     */
    private String currentTab;
    private String previousTab;
    /**
     * When non-empty, the home tab uses HomeTemplateFragment built from this photo instead of
     * HomeGoodsFragment.
     */
    private String customPhotoPath;

    /**
     * Static, so launch helpers called from any context can see it; true from onCreate until
     * onDestroy, and when false with clear requested the task is cleared before starting this
     * activity.
     */
    private static boolean isActivityAlive;

    /**
     * Opens the home tab, clearing the task only when no instance is alive.
     */
    public static void launch(Context context) {
        launchClearingTask(context, true);
    }

    /**
     * Reads the "page" query parameter; for a uri ending in ?page=find the find tab opens with the
     * same alive check as launchTab, while a missing, unknown or null page falls back to home with
     * task clearing.
     */
    public static void launchFromUri(Context context, Uri uri) {
        if (uri != null) {
            String tab = uri.getQueryParameter("page");
            if (isValidTab(tab)) {
                if (!isActivityAlive) {
                    MeiYin.clearTask();
                }
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("tab_name", tab);
                context.startActivity(intent);
            } else {
                launchClearingTask(context, true);
            }
        } else {
            launchClearingTask(context, true);
        }
    }

    /**
     * Never clears the task; the path is read in onCreate for a new instance or in onNewIntent for
     * an existing one, and either way home is built from the photo.
     */
    public static void launchWithPhoto(Context context, String photoPath) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("custom_photo_path", photoPath);
        context.startActivity(intent);
    }

    /**
     * The clear flag is passed through unchanged and the tab is always home.
     */
    public static void launchClearingTask(Context context, boolean clear) {
        launchTab(context, clear, "home");
    }

    /**
     * The tab name is not checked here: onCreate replaces an invalid name with home, and
     * onNewIntent ignores it.
     */
    public static void launchTab(Context context, boolean clear, String tab) {
        if (!isActivityAlive && clear) {
            MeiYin.clearTask();
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab_name", tab);
        context.startActivity(intent);
    }

    /**
     * Each of these four helpers marks both the icon and the label of one tab, so the pair always
     * shares a selected state.
     */
    private void setMeTabSelected(boolean selected) {
        meIcon.setSelected(selected);
        meText.setSelected(selected);
    }

    private void setMaterialTabSelected(boolean selected) {
        materialText.setSelected(selected);
        materialIcon.setSelected(selected);
    }

    private void setHomeTabSelected(boolean selected) {
        homeIcon.setSelected(selected);
        homeText.setSelected(selected);
    }

    private void setFindTabSelected(boolean selected) {
        findText.setSelected(selected);
        findIcon.setSelected(selected);
    }

    /**
     * Equality is tested on the literals, so a null tab returns false instead of throwing. "shop"
     * is the tab whose views are named material.
     */
    private static boolean isValidTab(String tab) {
        return "home".equals(tab) || "find".equals(tab) || "shop".equals(tab) || "me".equals(tab);
    }

    /**
     * Must run after setContentView and after initialTab is final, since it ends by opening that
     * tab through restoreTab.
     */
    private void initViews() {
        tabBackground = findViewById(R.id.main_tab_background);
        FrameLayout mainBottomMenuHome = findViewById(R.id.main_bottom_menu_home);
        homeIcon = findViewById(R.id.main_menu_home_image);
        homeText = findViewById(R.id.main_menu_home_text);
        FrameLayout mainBottomMenuFind = findViewById(R.id.main_bottom_menu_find);
        findIcon = findViewById(R.id.main_menu_find_image);
        findText = findViewById(R.id.main_menu_find_text);
        FrameLayout mainBottomMenuMaterial = findViewById(R.id.main_bottom_menu_material);
        materialIcon = findViewById(R.id.main_menu_material_image);
        materialText = findViewById(R.id.main_menu_material_text);
        FrameLayout mainBottomMenuAboutMe = findViewById(R.id.main_bottom_menu_about_me);
        meIcon = findViewById(R.id.main_menu_me_image);
        meText = findViewById(R.id.main_menu_me_text);

        materialRedDot = findViewById(R.id.main_bottom_menu_material_red_dot_rb);
        // Dot flags come from preferences, so a dot set by an update check in an earlier session
        // stays until its tab is opened.
        boolean isEffectRedDotNeedShow = SpUtils.getBoolean(
                "meiyin_table_name", "effect_show_red_dot", false);
        materialRedDot.setVisibility(isEffectRedDotNeedShow ? View.VISIBLE : View.GONE);

        findRedDot = findViewById(R.id.main_bottom_menu_find_red_dot_rb);
        boolean isFindRedDotNeedShow = SpUtils.getBoolean(
                "meiyin_table_name", "find_show_red_dot", false);
        findRedDot.setVisibility(isFindRedDotNeedShow ? View.VISIBLE : View.GONE);

        //选择主页，
        mainBottomMenuHome.setOnClickListener(v -> {
            String targetTab;
            // Home already selected: previousTab equal to currentTab means home was reached by a
            // tap with no switch since, so a second tap scrolls the home content to the top and
            // stops. Example: find to home sets previousTab to "home" at the end of this handler,
            // and the next tap scrolls.
            if ("home".equals(selectedTab)) {
                if (TextUtils.equals(previousTab, currentTab)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
                    if (fragment instanceof HomeTemplateFragment) {
                        ((HomeTemplateFragment) fragment).scrollUp();
                    } else if (fragment instanceof HomeGoodsFragment) {
                        ((HomeGoodsFragment) fragment).scrollToTop();
                    }
                    return;
                }
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
                // previousTab is empty only when home was the first tab shown, because
                // showFragment then copied a null currentTab; the reporting calls are skipped in
                // that case.
                if (!TextUtils.isEmpty(previousTab)) {
                    if (fragment instanceof HomeTemplateFragment) {
                        HomeTemplateFragment homeTemplateFragment = (HomeTemplateFragment) fragment;
                        homeTemplateFragment.setHidden();
                        homeTemplateFragment.reportLog();
                    } else if (fragment instanceof HomeGoodsFragment) {
                        HomeGoodsFragment homeGoodsFragment = (HomeGoodsFragment) fragment;
                        homeGoodsFragment.markNeedsReport();
                        homeGoodsFragment.reportShow();
                    }
                }
                targetTab = currentTab;
            } else {
                // Switching from another tab first runs the full home switch, then repeats the
                // same show reporting on the home fragment found by tag.
                showHomeTab();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
                if (!TextUtils.isEmpty(previousTab)) {
                    if (fragment instanceof HomeTemplateFragment) {
                        HomeTemplateFragment homeTemplateFragment = (HomeTemplateFragment) fragment;
                        homeTemplateFragment.setHidden();
                        homeTemplateFragment.reportLog();
                    } else if (fragment instanceof HomeGoodsFragment) {
                        HomeGoodsFragment homeGoodsFragment = (HomeGoodsFragment) fragment;
                        homeGoodsFragment.markNeedsReport();
                        homeGoodsFragment.reportShow();
                    }
                }
                targetTab = "home";
            }
            // Replaces the tab left behind, which showFragment stored, with home, so that the next
            // home tap sees previousTab equal to currentTab and scrolls instead of reporting.
            previousTab = targetTab;
        });

        // Unlike home, the find, shop and me buttons ignore a tap on the tab that is already
        // selected.
        mainBottomMenuFind.setOnClickListener(v -> {
            if (!"find".equals(selectedTab)) {
                showFindTab();
            }
        });

        //选择效果商店
        mainBottomMenuMaterial.setOnClickListener(v -> {
            if (!"shop".equals(selectedTab)) {
                showShopTab();
            }
        });

        mainBottomMenuAboutMe.setOnClickListener(v -> {
            if (!"me".equals(selectedTab)) {
                showMeTab();
            }
        });

        // Content is laid out behind the status bar. From M on the icons are drawn dark on a
        // transparent bar; the show method called by restoreTab below rewrites these flags for the
        // opening tab.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so between Lollipop and M only layout
            // flags are set and the bar gets a mostly transparent black tint (alpha 0x16 of 0xFF).
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(0x16000000);
        }

        // Runs last because the show methods use the tab views, the red dots and the fragment
        // manager.
        restoreTab();
    }

    /**
     * Content is laid out fullscreen, so the top margin has to include the status bar height as
     * well as the toolbar height.
     */
    @Override
    public int getNpeMarginTop() {
        return getToolbarHeight() + DimenUtil.STATUS_BAR_HEIGHT;
    }

    /**
     * useLocal is true when onResume finds only a local skin and false when onSkinReady receives a
     * downloaded one; the same flag is passed on to the home title.
     */
    private void applySkin(boolean useLocal) {
        new MainSkinDelegate.Builder()
                .setBackground(tabBackground)
                .setHome(homeIcon)
                .setHomeText(homeText)
                .setFind(findIcon)
                .setFindText(findText)
                .setEffect(materialIcon)
                .setEffectText(materialText)
                .setMine(meIcon)
                .setMineText(meText)
                .setUseLocal(useLocal)
                .build()
                .apply();

        // Only HomeTemplateFragment has a themed title; HomeGoodsFragment is left unchanged.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
        if (fragment instanceof HomeTemplateFragment) {
            ((HomeTemplateFragment) fragment).applyTitleState(useLocal);
        }
    }

    private void showHomeTab() {
        resetHomeTabs();
        selectedTab = "home";

        // Home is the only tab whose icon colour follows statusBarLight; find and shop always set
        // the light flag and me never does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (statusBarLight) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        switchTab("home");
        // The dialog is shown after the switch, so it opens with home already selected; clearing
        // the field makes it show once.
        if (pendingDialog != null) {
            pendingDialog.show();
            pendingDialog = null;
        }
    }

    private void showShopTab() {
        resetShopTabs();
        selectedTab = "shop";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        switchTab("shop");
    }

    private void showFindTab() {
        resetFindTabs();
        selectedTab = "find";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        switchTab("find");
    }

    private void showMeTab() {
        resetMeTabs();
        selectedTab = "me";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        switchTab("me");
    }

    /**
     * Callers always pass a valid or defaulted tab, so the default branch never changes anything.
     */
    private void restoreTab() {
        switch (initialTab) {
            case "home":
                showHomeTab();
                break;
            case "shop":
                showShopTab();
                break;
            case "find":
                showFindTab();
                break;
            case "me":
                showMeTab();
                break;
            default:
                break;
        }
    }

    /**
     * Re-selecting the current tab other than home only records previousTab. Home is always hidden
     * and shown again, so that showFragment can act on needsReload; for example, with currentTab
     * "home" a photo intent runs hide("home"), then show("home"). On the first call currentTab is
     * null and hideFragment skips the hide.
     */
    private void switchTab(String targetTab) {
        if (TextUtils.equals(targetTab, currentTab) && !TextUtils.equals(currentTab, "home")) {
            previousTab = currentTab;
            return;
        } else {
            hideFragment(currentTab);
            showFragment(targetTab);
        }
    }

    private void resetHomeTabs() {
        setHomeTabSelected(true);
        setFindTabSelected(false);
        setMaterialTabSelected(false);
        setMeTabSelected(false);
    }

    private void resetFindTabs() {
        setHomeTabSelected(false);
        setFindTabSelected(true);
        setMaterialTabSelected(false);
        setMeTabSelected(false);
    }

    private void resetShopTabs() {
        setHomeTabSelected(false);
        setFindTabSelected(false);
        setMaterialTabSelected(true);
        setMeTabSelected(false);
    }

    private void resetMeTabs() {
        setHomeTabSelected(false);
        setFindTabSelected(false);
        setMaterialTabSelected(false);
        setMeTabSelected(true);
    }

    /**
     * The fragment for a tab is created the first time the tab is visited and added under the tab
     * name as its tag; later visits find it by that tag. The Lollipop check is passed to each new
     * fragment.
     */
    private void showFragment(String tabTag) {
        previousTab = currentTab;
        currentTab = tabTag;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabTag);
        if (fragment == null) {// 选择
            switch (tabTag) {
                case "home":
                    // The kind of home fragment is fixed when it is created: an empty photo path
                    // gives a goods page loaded from the home URL, otherwise a template page built
                    // around the photo.
                    if (TextUtils.isEmpty(customPhotoPath)) {
                        String url = AppUtil.getHomeUrl();
                        fragment = HomeGoodsFragment.newInstance(url);
                    } else {
                        fragment = HomeTemplateFragment.newInstance(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP,
                                customPhotoPath, null);
                    }
                    break;
                case "find":
                    fragment = FindIdeasFragment.newInstance(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
                    break;
                case "shop":
                    // -1 means no effect type is pending; otherwise it is the type stored by
                    // checkEffectUpdate, used as the opening selection.
                    int typeId = SpUtils.getInt("meiyin_table_name", "effect_should_select_type", -1);
                    fragment = EffectMaterialFragment.newInstance(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP, typeId);
                    break;
                case "me":
                    fragment = AboutMeFragment.newInstance();
                    break;
                default:
                    break;
            }
            // An unknown tag leaves fragment null, so nothing is added here or shown at the end.
            if (fragment != null) {
                final String tag = tabTag;
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_fragment_container_fl, fragment, tag)
                        .commitAllowingStateLoss();
            }
        } else if ("home".equalsIgnoreCase(tabTag) && needsReload) {
            // Cleared first so that the reload runs once. A goods page is paused, removed and
            // replaced in the same transaction by a template page; the early return skips the
            // later show, which the newly added fragment does not need, and the shop and find
            // blocks, which never apply to home.
            needsReload = false;
            if (fragment instanceof HomeGoodsFragment) {
                if (!TextUtils.isEmpty(customPhotoPath)) {
                    HomeGoodsFragment oldFragment = (HomeGoodsFragment) fragment;
                    oldFragment.pauseTracking();

                    fragment = HomeTemplateFragment.newInstance(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP,
                            customPhotoPath, null);
                    getSupportFragmentManager().beginTransaction()
                            .remove(oldFragment)
                            .add(R.id.main_fragment_container_fl, fragment, tabTag)
                            .commitAllowingStateLoss();
                    return;
                }
            } else {
                // A template page that already exists keeps its instance and only swaps its image.
                if (fragment instanceof HomeTemplateFragment) {
                    HomeTemplateFragment templateFragment = (HomeTemplateFragment) fragment;
                    if (!TextUtils.isEmpty(customPhotoPath)) {
                        templateFragment.updateCustomImage(customPhotoPath);
                    }
                }
            }
        }
        // Opening the shop clears its dot only when the dot is visible: the flag is saved as
        // false, the launcher badge is recounted, the events are posted and the pending type is
        // reset.
        if ("shop".equalsIgnoreCase(tabTag)) {
            if (materialRedDot.getVisibility() == View.VISIBLE) {
                materialRedDot.setVisibility(View.GONE);
                SpUtils.putBoolean("meiyin_table_name", "effect_show_red_dot", false);
                updateRedDots();

                // A CountHolder is posted only for the template, sticker or combination types;
                // Placeholder is always posted, and the stored type then returns to -1 so the
                // preselection happens once.
                int typeId = SpUtils.getInt("meiyin_table_name", "effect_should_select_type", -1);
                if (typeId == EffectMaterialType.TEMPLATE.getTypeId()
                        || typeId == EffectMaterialType.STICKER.getTypeId()
                        || typeId == EffectMaterialType.COMBINATION.getTypeId()) {
                    CountHolder placeholder = new CountHolder(typeId);
                    EventBus.getDefault().post(placeholder);
                }
                Placeholder placeholder = new Placeholder();
                EventBus.getDefault().post(placeholder);
                SpUtils.putInt("meiyin_table_name", "effect_should_select_type", -1);
            }
        }

        // The find dot is cleared the same way, with no events and no stored type.
        if ("find".equalsIgnoreCase(tabTag)) {
            if (findRedDot.getVisibility() == View.VISIBLE) {
                findRedDot.setVisibility(View.GONE);
                SpUtils.putBoolean("meiyin_table_name", "find_show_red_dot", false);
                updateRedDots();
            }
        }
        // Reveals a fragment that hideFragment hid earlier; a fragment added above in this call
        // gets the same show transaction.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .show(fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A null or empty tag, as on the first switch, hides nothing.
     */
    public void hideFragment(String tabTag) {
        if (!TextUtils.isEmpty(tabTag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabTag);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .hide(fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * 显示或延迟显示对话框（如果切换到首页则显示，其他情况延迟显示）
     */
    public void showOrDeferDialog(Dialog dialog) {
        // Decides by selectedTab, not currentTab; a second deferral overwrites the first, so only
        // the latest dialog waits for home.
        if ("home".equals(selectedTab)) {
            dialog.show();
        } else {
            pendingDialog = dialog;
        }
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses less than 2500 ms apart. Every press, including the exiting one,
        // updates lastBackPressTime; presses at 0, 3000 and 4000 ms give a toast, a toast, then
        // exit.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastBackPressTime < 2500) {
            super.onBackPressed();
            MeiYin.clearIntentList();
        } else {
            CustomToast.getInstance().show(R.string.exit_app);
        }
        lastBackPressTime = currentTime;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, so the base activity already sees it during its own creation.
        mSupportShare = true;
        super.onCreate(savedInstanceState);
        isActivityAlive = true;
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // Saved state takes priority over the launch intent's tab. A bundle without the key gives
        // null, which the check below turns into home.
        if (savedInstanceState != null) {
            initialTab = savedInstanceState.getString("currentTab");
            statusBarLight = savedInstanceState.getBoolean("statusBarLight");
        } else {
            if (getIntent() != null && getIntent().hasExtra("tab_name")) {
                initialTab = getIntent().getStringExtra("tab_name");
            }
        }
        // The photo extra is read even when state is restored, so a recreated activity rebuilds
        // home from the same photo.
        if (getIntent() != null && getIntent().hasExtra("custom_photo_path")) {
            customPhotoPath = getIntent().getStringExtra("custom_photo_path");
            if (!TextUtils.isEmpty(customPhotoPath)) {
                statusBarLight = true;
            }
        }
        // Covers a null or unknown name from either source.
        if (!isValidTab(initialTab)) {
            initialTab = "home";
        }
        // The consumer sends dialogs from MeiYin.onHomeCreate through showOrDeferDialog, so they
        // wait until home is selected.
        initViews();
        MeiYin.onHomeCreate(this, new DialogConsumer(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the next launch that asks for clearing clear the task again.
        isActivityAlive = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String tab;
        // A photo intent wins over a tab name: it always targets home and marks the home fragment
        // for reload. setIntent keeps getIntent in step with the latest extras.
        if (intent.hasExtra("custom_photo_path")) {
            setIntent(intent);
            customPhotoPath = intent.getStringExtra("custom_photo_path");
            needsReload = true;
            statusBarLight = true;
            tab = "home";
        } else if (intent.hasExtra("tab_name")) {
            setIntent(intent);
            tab = intent.getStringExtra("tab_name");
            // An invalid tab name is dropped and the current tab stays as it is; an intent with
            // neither extra also changes nothing.
            if (!isValidTab(tab)) {
                return;
            }
        } else {
            return;
        }
        // Goes through the normal show method, so for home switchTab re-shows the fragment and the
        // pending reload is applied.
        initialTab = tab;
        restoreTab();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each check is skipped while its own tab is selected; the callbacks also drop results
        // that arrive while that tab is open.
        if (!"shop".equals(selectedTab)) {
            checkEffectUpdate();
        }

        if (!"find".equals(selectedTab)) {
            checkFindUpdate();
        }

        // A downloaded skin is applied through the sticky event that onSkinReady handles;
        // otherwise a local skin is applied directly.
        if (SkinPreferences.getInstance().isSkinReady()) {
            EventBus.getDefault().postSticky(new SkinReadyEvent());
        } else if (SkinPreferences.getInstance().isLocalSkinReady()) {
            applySkin(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves selectedTab under the key "currentTab", which is unrelated to the currentTab
        // field; onCreate reads both values back.
        super.onSaveInstanceState(outState);
        outState.putString("currentTab", selectedTab);
        outState.putBoolean("statusBarLight", statusBarLight);
    }

    /**
     * Sticky, so an event posted before registration still arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSkinClear(SkinPlaceholder placeholder) {
        // Until initViews has run there are no views to restyle, so the event is left in place
        // instead of being removed.
        if (tabBackground == null) {
            return;
        }
        // The sticky copy is removed so it is not delivered again; the local skin is discarded and
        // the bottom menu and home title return to their defaults.
        EventBus.getDefault().removeStickyEvent(placeholder);
        SkinManager.getInstance().clearLocal();
        runOnUiThread(() -> {
            new BottomMenuSkinDelegate.Builder()
                    .setBackground(tabBackground)
                    .setHome(homeIcon)
                    .setHomeText(homeText)
                    .setFind(findIcon)
                    .setFindText(findText)
                    .setEffect(materialIcon)
                    .setEffectText(materialText)
                    .setMine(meIcon)
                    .setMineText(meText)
                    .build()
                    .executeActions();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
            if (fragment instanceof HomeTemplateFragment) {
                ((HomeTemplateFragment) fragment).showDefaultTitle();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSkinReady(SkinReadyEvent skinReadyEvent) {
        if (tabBackground == null) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(skinReadyEvent);
        // The local skin is cleared before the downloaded skin is applied with useLocal false.
        SkinManager.getInstance().clearLocal();
        runOnUiThread(() -> applySkin(false));
    }

    /**
     * 检查效果商店的更新
     */
    private void checkEffectUpdate() {
        // 0 when no check has run yet, which also controls below whether a type is stored.
        long lastPullTime = SpUtils.getLong("meiyin_table_name", "effect_last_pull_time", 0L);
        long currentTime = System.currentTimeMillis();

        // Runs at most once per 10 * 60 * 1000 = 600000 ms; with a last pull at 1000000 and now
        // 1500000, the difference is 500000 and the request is skipped.
        if (currentTime - lastPullTime <= 10 * 60 * 1000) {
            return;
        } else {
            if (DEBUG) {
                TraceLog.e("MainActivity", "检查效果商店是否更新");
            }
            // The pull time is written before the request, so a failed request also waits the full
            // interval before the next try.
            SpUtils.putLong("meiyin_table_name", "effect_last_pull_time", currentTime);
            HttpClientUtil.getInstance().requestGetASync(ConstantApi.getEffectUpdateTimeUrl(), null,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (DEBUG) {
                                TraceLog.e("MainActivity", "检查效果商店更新失败");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response == null) {
                                return;
                            }
                            ResponseBody body = response.body();
                            if (body == null) {
                                return;
                            }
                            String responseStr = body.string();

                            try {
                                // 判断更新时间是否大于本地保存的更新时间
                                JSONObject jsonData = new JSONObject(responseStr);
                                JSONObject jsonObject = jsonData.optJSONObject("data");
                                // optLong gives 0 for a missing field, and 0 is never greater than
                                // the stored time, which is itself at least 0.
                                long updateTime = jsonObject.optLong("update_time");

                                // 比上一次更新时间大，表示更新了
                                if (updateTime > SpUtils.getLong("meiyin_table_name",
                                        "effect_last_update_time", 0L)
                                        && !isFinishing()) {
                                    // With the shop open the newer time is not stored, so the same
                                    // update is found again by a later check.
                                    if (selectedTab.equals("shop")) {
                                        return;
                                    }
                                    SpUtils.putLong("meiyin_table_name", "effect_last_update_time", updateTime);
                                    SpUtils.putBoolean("meiyin_table_name", "effect_show_red_dot", true);
                                    // On the first check ever the type is not saved, so the shop
                                    // is not told to preselect anything.
                                    if (lastPullTime != 0) {
                                        int type = jsonObject.optInt("type", -1);
                                        SpUtils.putInt("meiyin_table_name", "effect_should_select_type", type);
                                    }
                                    // The preference writes run in the callback, but the view
                                    // change goes through runOnUiThread.
                                    runOnUiThread(() -> materialRedDot.setVisibility(View.VISIBLE));
                                    if (DEBUG) {
                                        TraceLog.e("MainActivity", "检查到效果商店更新了");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.onFailure(null, null);
                            }
                        }
                    });
        }
    }

    /**
     * 检查发现页是否更新
     */
    private void checkFindUpdate() {
        // Same scheme as the effect check, with separate keys for pull time, update time and dot.
        long lastPullTime = SpUtils.getLong("meiyin_table_name", "find_last_pull_time", 0L);
        long currentTime = System.currentTimeMillis();

        // Same 600000 ms interval, measured from find_last_pull_time.
        if (currentTime - lastPullTime <= 10 * 60 * 1000) {
            return;
        } else {
            if (DEBUG) {
                TraceLog.d("MainActivity",
                        "[MainActivity] checkFindUpdate(): lastPullTime = " + lastPullTime);
            }

            SpUtils.putLong("meiyin_table_name", "find_last_pull_time", currentTime);
            HttpClientUtil.getInstance().requestGetASync(ConstantApi.getFindUpdateTimeUrl(), null,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (DEBUG) {
                                TraceLog.e("MainActivity", "检查效果商店更新失败");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response == null) {
                                return;
                            }
                            ResponseBody body = response.body();
                            if (body == null) {
                                return;
                            }
                            String responseStr = body.string();

                            try {
                                // 判断更新时间是否大于本地保存的更新时间
                                JSONObject jsonData = new JSONObject(responseStr);
                                JSONObject jsonObject = jsonData.optJSONObject("data");
                                // update_time is read as a string and parsed; a missing field
                                // gives "", which throws NumberFormatException and ends in the
                                // catch below without a dot.
                                long updateTime = Long.parseLong(jsonObject.optString("update_time"));

                                // 比上一次更新时间大，表示更新了
                                if (updateTime > SpUtils.getLong("meiyin_table_name",
                                        "find_last_update_time", 0L)
                                        && !isFinishing()) {
                                    // Like the shop check, the find tab being open leaves the
                                    // stored time unchanged; no type is stored for this tab.
                                    if (selectedTab.equals("find")) {
                                        return;
                                    }
                                    SpUtils.putLong("meiyin_table_name", "find_last_update_time", updateTime);
                                    SpUtils.putBoolean("meiyin_table_name", "find_show_red_dot", true);
                                    runOnUiThread(() -> findRedDot.setVisibility(View.VISIBLE));
                                    if (DEBUG) {
                                        TraceLog.e("MainActivity", "检查到效果商店更新了");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.onFailure(null, null);
                            }
                        }
                    });
        }
    }

    /**
     * Posted on the main thread, so the window flags can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusBarLightChange(FlagHolder flagHolder) {
        // The flag is stored and applied whatever tab is selected; showHomeTab applies it again on
        // the next visit to home.
        statusBarLight = flagHolder.flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (statusBarLight) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    /**
     * Brings the launcher badge in line with the dot flags saved while the activity was visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        updateRedDots();
    }

    /**
     * The badge counts the dot flags in preferences, not the visible views; the local findRedDot
     * shadows the field of the same name.
     */
    private void updateRedDots() {
        boolean effectRedDot = SpUtils.getBoolean("meiyin_table_name", "effect_show_red_dot", false);
        boolean findRedDot = SpUtils.getBoolean("meiyin_table_name", "find_show_red_dot", false);

        // Both flags set give 2, one gives 1, and none clears the badge.
        if (effectRedDot && findRedDot) {
            BadgeManager.setBadgeCount(this, 2);
        } else if (effectRedDot || findRedDot) {
            BadgeManager.setBadgeCount(this, 1);
        } else {
            BadgeManager.clearBadge(this);
        }
    }
}
