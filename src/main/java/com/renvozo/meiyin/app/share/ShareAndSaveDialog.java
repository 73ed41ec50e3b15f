/*
 * Shows a bottom share panel with a preview image and one row per share target, and turns a tap on
 * a row into a ShareConstant string passed to the caller's OnShareClickListener. Both constructors
 * inflate and wire the panel through init. A single ShareClickListener serves every row: it
 * dismisses the dialog, checks network and storage, then maps the tapped view id to the share
 * type. The copy-link row is shown only when the three-argument constructor asks for it.
 */
package com.renvozo.meiyin.app.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.widget.dialog.MeiyinBottomSheetDialog;
import com.renvozo.meiyin.widget.toast.CustomToast;

public class ShareAndSaveDialog extends MeiyinBottomSheetDialog {

    private static final String TAG = "ShareAndSaveDialog";
    private static final boolean DEG = MeiYin.isDebug();

    private ImageView mPreivewIv;

    /**
     * Read by init, so the three-argument constructor sets it before calling init; false hides the
     * copy-link row.
     */
    private boolean isNeedCopyLink = false;


    public ShareAndSaveDialog(@NonNull MeiYinBaseActivity context, OnShareClickListener onShareClickListener) {
        super(context, R.style.MeiYin_Dialog);
        init(context, onShareClickListener);
    }

    public ShareAndSaveDialog(@NonNull MeiYinBaseActivity context, OnShareClickListener onShareClickListener, boolean isNeedCopyLink) {
        super(context, R.style.MeiYin_Dialog);
        this.isNeedCopyLink = isNeedCopyLink;
        init(context, onShareClickListener);
    }

    private void init(@NonNull MeiYinBaseActivity context, OnShareClickListener onShareClickListener) {
        View contentView = View.inflate(context, R.layout.meiyin_goods_share_panel_layout, null);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // Without a window, init stops here: no click listeners are set and mPreivewIv stays null,
        // which setShareSnapShot checks for.
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        // Zero turns off window animations, and the width is set to the screen width from
        // EventRecord.getScreenWidth().
        window.setWindowAnimations(0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = EventRecord.getScreenWidth();

        window.setAttributes(wl);

        ShareClickListener clickListener = new ShareClickListener(this, onShareClickListener);
        mPreivewIv = (ImageView) contentView.findViewById(R.id.share_preview_iv);
        contentView.findViewById(R.id.save_album_ll).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_wxhy_ll).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_pyq_ll).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_qq_ll).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_qzone_ll).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_sina_ll).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_meipai_ll).setOnClickListener(clickListener);
        View copyLink = contentView.findViewById(R.id.share_copy_link_ll);
        copyLink.setOnClickListener(clickListener);
        if (!isNeedCopyLink) {
            copyLink.setVisibility(View.GONE);
        }
        TextView tvCancel = (TextView) contentView.findViewById(R.id.meiyin_tv_cancel);
        // The cancel view may be absent from the layout, so it is wired only when found.
        if (tvCancel != null) {
            tvCancel.setOnClickListener(clickListener);
        }
    }

    /**
     * 设置分享合图缩略图
     *
     * @param sharePicBitmap 合图 bitmap
     */
    public void setShareSnapShot(Bitmap sharePicBitmap) {
        // Does nothing when init returned before it looked up the preview view.
        if (mPreivewIv != null) {
            mPreivewIv.setImageBitmap(sharePicBitmap);
        }
    }

    public interface OnShareClickListener {
        void onShareClick(String type);
    }

    /**
     * Static, so it holds no implicit reference to the dialog; it keeps the dialog explicitly so
     * it can dismiss it.
     */
    private static class ShareClickListener implements View.OnClickListener {

        private final Dialog mDialog;
        private OnShareClickListener mOnShareClickListener;

        private ShareClickListener(Dialog dialog, OnShareClickListener onShareClickListener) {
            mDialog = dialog;
            mOnShareClickListener = onShareClickListener;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while MeiYinBaseActivity.isProcessing(500L) returns true, and also
            // when the hosting activity is finishing.
            if (MeiYinBaseActivity.isProcessing(500L)) {
                return;
            }
            Context context = v.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) v.getContext();
                if (activity.isFinishing()) {
                    return;
                }
            }
            int id = v.getId();
            // Every row except save-to-album closes the panel first, so the panel stays open
            // during a save; cancel only closes it.
            if (id != R.id.save_album_ll) {
                mDialog.dismiss();
            }
            if (id == R.id.meiyin_tv_cancel) {
                return;
            }
            // A share tap without network has already dismissed the panel, then shows a toast and
            // skips the callback; a missing SD card skips the callback silently.
            if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                return;
            }
            if (!SDCardUtil.isSDExist()) {
                return;
            }
            if (mOnShareClickListener != null) {
                // Each row id maps to one ShareConstant value; any other id gets no callback.
                if (id == R.id.save_album_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.SAVE_ALBUM);
                } else if (id == R.id.share_pyq_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.WEIXIN_CIRCLE);
                } else if (id == R.id.share_wxhy_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.WEIXIN_FRIEND);
                } else if (id == R.id.share_qzone_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.QQ_ZONE);
                } else if (id == R.id.share_qq_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.QQ_FRIEND);
                } else if (id == R.id.share_sina_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.SINA);
                } else if (id == R.id.share_meipai_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.MEIPAI);
                } else if (id == R.id.share_copy_link_ll) {
                    mOnShareClickListener.onShareClick(ShareConstant.COPY_LINK);
                } else {
                    return;
                }

            }
        }
    }
}
