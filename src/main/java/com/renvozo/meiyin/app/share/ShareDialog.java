/*
 * Shows a bottom-sheet share panel and offers static helpers that carry out a share. init inflates
 * the panel, adds six share items over two rows and routes every click through ShareClickListener.
 * That listener dismisses the dialog, checks network and storage, and maps the clicked view id to
 * a type string for the caller's OnShareClickListener. share() accepts the same type strings and
 * either calls SNSShareHelper directly, copies a tagged link, or goes through shareToThird, which
 * downloads the image to a cache file and then passes the local path to SNSShareHelper on the UI
 * thread.
 */
package com.renvozo.meiyin.app.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.util.locale.ScreenUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.ShareInfoBean;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.dialog.MeiyinBottomSheetDialog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ShareDialog extends MeiyinBottomSheetDialog {


    /**
     * Read once when the class loads; every TraceLog call and the stack-trace printing below is
     * gated on it.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    private static final String TAG = "ShareDialog";


    /**
     * Passes null tips, so the tips text view keeps the visibility it has in the layout.
     */
    public ShareDialog(@NonNull MeiYinBaseActivity activity, OnShareClickListener onShareClickListener) {
        this(activity, null, onShareClickListener);
    }

    public ShareDialog(@NonNull MeiYinBaseActivity activity, String tips, OnShareClickListener onShareClickListener) {
        super(activity, R.style.MeiYin_Dialog);

        init(activity, tips, onShareClickListener);
    }

    /**
     * Any exception, including a missing clipboard service, is caught and printed, so
     * callers never see a failed copy.
     */
    public static void copyTextToClipboardManager(Context context, String text) {
        try {
            ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cbm.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the panel; the share items are created in code rather than in the layout, and each
     * one's id is what ShareClickListener later dispatches on.
     */
    private void init(@NonNull MeiYinBaseActivity activity, String tips, OnShareClickListener onShareClickListener) {
        View view = View.inflate(activity, R.layout.meiyin_common_share_panel_layout, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        // Without a window, init returns after setContentView, so the tips and all share items are
        // never added and the panel shows no buttons.
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the window to the full screen width so the sheet spans the bottom edge.
        lp.width = ScreenUtils.getScreenWidth();
        window.setAttributes(lp);

        // Tips are shown only for non-null, non-empty text.
        if (!TextUtils.isEmpty(tips)) {
            TextView tipsTv = (TextView) view.findViewById(R.id.meiyin_webview_base_share_tips_tv);
            tipsTv.setVisibility(View.VISIBLE);
            tipsTv.setText(tips);
        }

        // A single listener serves every item and the cancel view, telling them apart only by view
        // id, so each setId call below is required for routing.
        ShareClickListener shareClickListener = new ShareClickListener(this, onShareClickListener);
        LinearLayout panelL1 = (LinearLayout) view.findViewById(R.id.meiyin_share_panel_layout_1);
        LinearLayout panelL2 = (LinearLayout) view.findViewById(R.id.meiyin_share_panel_layout_2);

        // Inflated against panelL1 with attachToRoot false, so it gets LinearLayout params but is
        // not yet added; the row it joins is decided by the addView calls below.
        TextView shareWxhy = (TextView) LayoutInflater.from(activity).inflate(R.layout.meiyin_share_item_layout, panelL1, false);
        shareWxhy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.meiyin_share_wechat_ic, 0, 0);
        shareWxhy.setId(R.id.meiyin_share_wxhy);
        shareWxhy.setText(R.string.meiyin_share_app_name_weixin);
        shareWxhy.setOnClickListener(shareClickListener);

        TextView sharePyq = (TextView) LayoutInflater.from(activity).inflate(R.layout.meiyin_share_item_layout, panelL1, false);
        sharePyq.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.meiyin_share_wechat_moments_ic, 0, 0);
        sharePyq.setId(R.id.meiyin_share_pyq);
        sharePyq.setText(R.string.meiyin_share_weixin_circle);
        sharePyq.setOnClickListener(shareClickListener);

        TextView shareQQ = (TextView) LayoutInflater.from(activity).inflate(R.layout.meiyin_share_item_layout, panelL1, false);
        shareQQ.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.meiyin_share_qq_friend_ic, 0, 0);
        shareQQ.setId(R.id.meiyin_share_qq);
        shareQQ.setText(R.string.meiyin_share_app_name_qq);
        shareQQ.setOnClickListener(shareClickListener);

        TextView shareQzone = (TextView) LayoutInflater.from(activity).inflate(R.layout.meiyin_share_item_layout, panelL1, false);
        shareQzone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.meiyin_share_qq_zone_ic, 0, 0);
        shareQzone.setId(R.id.meiyin_share_qzone);
        shareQzone.setText(R.string.meiyin_share_qq_zone);
        shareQzone.setOnClickListener(shareClickListener);

        TextView shareSina = (TextView) LayoutInflater.from(activity).inflate(R.layout.meiyin_share_item_layout, panelL1, false);
        shareSina.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.meiyin_share_sina_weibo_ic, 0, 0);
        shareSina.setId(R.id.meiyin_share_sina);
        shareSina.setText(R.string.meiyin_share_sina_1);
        shareSina.setOnClickListener(shareClickListener);

        TextView shareLink = (TextView) LayoutInflater.from(activity).inflate(R.layout.meiyin_share_item_layout, panelL1, false);
        shareLink.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.meiyin_material_share_link_ic, 0, 0);
        shareLink.setId(R.id.meiyin_share_link);
        shareLink.setText(R.string.meiyin_share_link);
        shareLink.setOnClickListener(shareClickListener);

        // First row holds four items, second row the remaining two.
        panelL1.addView(shareWxhy);
        panelL1.addView(sharePyq);
        panelL1.addView(shareQQ);
        panelL1.addView(shareQzone);

        panelL2.addView(shareSina);
        panelL2.addView(shareLink);

        TextView tvCancel = (TextView) view.findViewById(R.id.meiyin_tv_cancel);
        // The cancel view is optional in the layout, so a missing one is skipped.
        if (tvCancel != null) {
            tvCancel.setOnClickListener(shareClickListener);
        }
    }

    /**
     * Dispatches on the type string; shareType must not be null, since a switch on a null String
     * throws, and an unknown type does nothing but still returns the helper with the listener set.
     */
    public static SNSShareHelper share(MeiYinBaseActivity activity, String shareType, ShareInfoBean shareInfoBean, SNSShareHelper.SNSShareActionListener listener) {
        final SNSShareHelper snsShareHelper = new SNSShareHelper(activity);
        snsShareHelper.setSNSShareActionListener(listener);
        // A null title becomes "" before it reaches any share path.
        String title = shareInfoBean.mTitle == null ? "" : shareInfoBean.mTitle;
        switch (shareType) {
            case "wechat_moments":
                shareToThird(shareInfoBean.mImageUrl, title, "wechat_moments", shareInfoBean.mLinkUrl, shareInfoBean.mDescription, null, snsShareHelper, new WeakReference<>(activity));
                break;
            case "wechat_friend":
                shareToThird(shareInfoBean.mImageUrl, title, "wechat_friend", shareInfoBean.mLinkUrl, shareInfoBean.mDescription, null, snsShareHelper, new WeakReference<>(activity));
                break;
            // "qzone" and "qq" pass the remote image URL straight to the helper, while
            // "wechat_moments", "wechat_friend" and "weibo" download the image first through
            // shareToThird.
            case "qzone":
                snsShareHelper.share(shareInfoBean.mImageUrl, title, "qzone", shareInfoBean.mLinkUrl, shareInfoBean.mDescription);
                break;
            case "qq":
                snsShareHelper.share(shareInfoBean.mImageUrl, title, "qq", shareInfoBean.mLinkUrl, shareInfoBean.mDescription);
                break;
            case "weibo":
                shareToThird(shareInfoBean.mImageUrl, title, "weibo", shareInfoBean.mLinkUrl, shareInfoBean.mDescription, null, snsShareHelper, new WeakReference<>(activity));
                break;
            // Copying a link does not use the helper, so the returned helper goes unused in this
            // case.
            case "copy_link":
                shareCopyLink(activity, shareInfoBean.mLinkUrl);
                break;
        }
        return snsShareHelper;
    }

    /**
     * A null or empty link copies nothing and shows no toast.
     */
    public static void shareCopyLink(Context context, String originLink) {
        if (!TextUtils.isEmpty(originLink)) {
            if (DEBUG) {
                TraceLog.d(TAG + ":share:link", "origin link=" + originLink);
            }
            // Tag the copied link with the host app's scheme as a query parameter
            String link = originLink + (originLink.contains("?") ? "&" : "?") + "fromApp=" + MeiYin.getAppScheme();
            if (DEBUG) {
                TraceLog.d(TAG + ":share:link", "handled link=" + link);
            }
            copyTextToClipboardManager(context, link);
            CustomToast.getInstance().show(R.string.meiyin_copy_link_success);
        }
    }

    /**
     * Runs checks in order and returns early on the first failure without touching the helper:
     * empty type, no network, no storage, invalid image URL.
     */
    public static void shareToThird(String imageUrl, String shareContent, String sharedType, String shareLink, String description, String shareWeiboAt, final SNSShareHelper snsShareHelper, final WeakReference<MeiYinBaseActivity> activityRef) {
        if (DEBUG) {
            TraceLog.d(TAG, "shareToThird() called with: imageUrl = [" + imageUrl + "], shareContent = [" + shareContent + "], sharedType = [" + sharedType + "], shareLink = [" + shareLink + "], description = [" + description + "]");
        }
        // A null image URL becomes "", which URLUtil.isValidUrl rejects, so the user gets the
        // invalid-URL toast instead of a crash.
        imageUrl = (imageUrl == null) ? "" : imageUrl;
        if (TextUtils.isEmpty(sharedType)) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            return;
        }
        // Missing storage stops the share silently, with no toast.
        if (!SDCardUtil.isSDExist()) {
            return;
        }
        if (!URLUtil.isValidUrl(imageUrl)) {
            CustomToast.getInstance().show(R.string.meiyin_error_url_invalid);
            return;
        }
        // The share itself happens only after the download completes; the helper and activity
        // reference are captured by the callback.
        HttpClientUtil.getInstance().requestGetASync(imageUrl, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
                CustomToast.getInstance().show(R.string.meiyin_share_failure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-success response is closed here because its body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    CustomToast.getInstance().show(R.string.meiyin_share_failure);
                    return;
                }
                // The file name comes from the current time in milliseconds and always ends in
                // .png, whatever the downloaded content is.
                final String imgPath = SDCardUtil.CACHE_PATH_SHARE + System.currentTimeMillis() + ".png";
                try {
                    File parentFile = new File(imgPath).getParentFile();
                    // The mkdirs result is ignored; if the directory cannot be created, the
                    // FileOutputStream below throws and the storage toast is shown.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(imgPath)) {
                        // bytes() reads the whole body into memory and closes it.
                        fos.write(response.body().bytes());
                    }
                } catch (IOException e1) {
                    CustomToast.getInstance().show(R.string.meiyin_share_failed_sd_space_insufficient);
                    return;
                }

                // If the activity has been collected, the image stays on disk and nothing is
                // shared.
                Activity activity = activityRef.get();
                if (activity != null) {
                    // The helper is called on the UI thread; exceptions it throws are swallowed
                    // and logged only in debug builds.
                    activity.runOnUiThread(() -> {
                        try {
                            if (DEBUG) {
                                TraceLog.i(TAG, "imgPath=" + imgPath + ",shareContent=" + shareContent + ",shareLink=" + shareLink);
                            }
                            // Passes the local file path instead of the URL, together with the
                            // optional shareWeiboAt value.
                            snsShareHelper.share(imgPath, shareContent, sharedType, shareLink, description, shareWeiboAt);
                        } catch (Exception e) {
                            if (DEBUG) {
                                TraceLog.e(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Receives one of the type strings that share() understands; the cancel view never reaches it.
     */
    public interface OnShareClickListener {
        void onShareClick(String shareType);
    }

    /**
     * Holds the dialog strongly so a click can dismiss it.
     */
    private static class ShareClickListener implements View.OnClickListener {

        private OnShareClickListener mOnShareClickListener;
        private final Dialog mDialog;

        private ShareClickListener(Dialog dialog, OnShareClickListener onShareClickListener) {
            mDialog = dialog;
            mOnShareClickListener = onShareClickListener;
        }

        @Override
        public void onClick(View v) {
            // When MeiYinBaseActivity.isProcessing(500L) reports true, the click is dropped and
            // the dialog stays open.
            if (MeiYinBaseActivity.isProcessing(500L)) {
                return;
            }
            // A click while the host activity is finishing is ignored without dismissing.
            if (v.getContext() instanceof Activity) {
                if (((Activity) v.getContext()).isFinishing()) {
                    return;
                }
            }
            // The dialog is dismissed before the network and storage checks, so it closes even
            // when a later check stops the share.
            mDialog.dismiss();
            int id = v.getId();
            // Cancel and copy link need no network; for example, tapping the "qq" item offline
            // dismisses the panel, shows the network toast and never calls the listener.
            if (!NetworkUtils.isNetworkAvailable(v.getContext())
                    && id != R.id.meiyin_tv_cancel
                    && id != R.id.meiyin_share_link) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                return;
            }
            // The storage check applies to every id, including cancel and copy link, and fails
            // silently.
            if (!SDCardUtil.isSDExist()) {
                return;
            }

            if (mOnShareClickListener != null) {
                // The cancel id matches no branch, so cancel only dismisses.
                if (id == R.id.meiyin_share_pyq) {
                    mOnShareClickListener.onShareClick("wechat_moments");
                } else if (id == R.id.meiyin_share_wxhy) {
                    mOnShareClickListener.onShareClick("wechat_friend");
                } else if (id == R.id.meiyin_share_qzone) {
                    mOnShareClickListener.onShareClick("qzone");
                } else if (id == R.id.meiyin_share_qq) {
                    mOnShareClickListener.onShareClick("qq");
                } else if (id == R.id.meiyin_share_sina) {
                    mOnShareClickListener.onShareClick("weibo");
                } else if (id == R.id.meiyin_share_link) {
                    mOnShareClickListener.onShareClick("copy_link");
                }
            }

        }
    }
}
