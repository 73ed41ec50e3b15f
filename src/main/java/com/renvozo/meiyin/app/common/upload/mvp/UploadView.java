/*
 * Shows upload progress in a full-screen dialog with animated dots and a circular bar, and routes
 * user cancel and retry back to the presenter. The dialog is built lazily on the first
 * showUploadDialog and then reused; isUploading is simply whether it is showing. Progress updates
 * go through smoothScrollToProgress, which restarts one shared ValueAnimator from the last drawn
 * value to the new target, while ProgressBarAnimUpdateListener draws each frame and remembers that
 * value. Subclasses choose the text style through getUploadProgressTextType, and onResume and
 * onPause must be forwarded so the presenter's EventBus subscribers are registered only while the
 * screen is active.
 */
package com.renvozo.meiyin.app.common.upload.mvp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.library.util.app.ResUtils;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.progress.CircleProgressView;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.Locale;

public abstract class UploadView<IMAGE extends IUploadBean> implements UploadContract.View<IMAGE> {

    private static final String TAG = "UploadView";

    private static final boolean DEBUG = MeiYin.isDebug();

    private static final int DURATION_UPDATE_PROGRESS_ANIM = 300;

    private final Activity mActivity;

    private Dialog mUploadDialog;

    private ValueAnimator mUploadProgressBarAnimator;

    private UploadView<IMAGE>.ProgressBarAnimUpdateListener mUploadAnimUpdateListener;

    private ImageView mUploadAnimationDots;

    private CircleProgressView mUploadProgressBar;

    private AlertDialog mUploadErrorDialog;

    private UploadContract.Presenter<IMAGE> mUploadPresenter;

    /**
     * When false, no dialog is built or shown, yet showUploadDialog still returns true, so the
     * upload runs without visible progress.
     */
    private boolean isShowProgressView = true;

    @StringRes
    private int mLoadingStringRes = R.string.meiyin_upload_tips;

    /**
     * -1 means no custom error string: failures then toast the presenter's message and may show
     * the retry dialog.
     */
    @StringRes
    private int mErrorStringRes = -1;

    public UploadView(Activity activity) {
        this.mActivity = activity;
    }

    private void smoothScrollToProgress(float progress, int hasUploadNumber) {
        if (mUploadProgressBarAnimator == null) {
            mUploadProgressBarAnimator = new ValueAnimator();
        }
        if (mUploadAnimUpdateListener == null) {
            mUploadAnimUpdateListener = new ProgressBarAnimUpdateListener();
        }
        if (mUploadProgressBarAnimator.getListeners() == null) {
            mUploadProgressBarAnimator.addUpdateListener(mUploadAnimUpdateListener);
        }
        // lastProgress is the value last drawn, so each animation starts from where the bar
        // actually is, not from the previous target.
        float lastProgress = mUploadAnimUpdateListener.lastProgress;
        // When a new target arrives mid-animation, both bounds collapse to lastProgress before
        // end(), so the final frame pins the bar in place instead of jumping to the old target.
        // For example, if an animation from 0.25 to 0.5 is interrupted at 0.3 by a new 0.75, the
        // next animation runs from 0.3 to 0.75.
        if (mUploadProgressBarAnimator.isRunning()) {
            mUploadAnimUpdateListener.bounds[1] = lastProgress;
            mUploadAnimUpdateListener.bounds[0] = lastProgress;
            mUploadProgressBarAnimator.setFloatValues(lastProgress, lastProgress);
            mUploadProgressBarAnimator.end();
        }
        if (DEBUG) {
            TraceLog.d(TAG + ":update", "progress = [" + progress + "], hasUploadNumber = [" + hasUploadNumber + "], lastProgress = [" + lastProgress + "]");
        }
        mUploadAnimUpdateListener.bounds[0] = lastProgress;
        mUploadAnimUpdateListener.bounds[1] = progress;
        mUploadProgressBarAnimator.setFloatValues(lastProgress, progress);
        mUploadProgressBarAnimator.setDuration(DURATION_UPDATE_PROGRESS_ANIM);
        mUploadProgressBarAnimator.start();
    }

    @Override
    public void dismissUploadDialog() {
        if (DEBUG) {
            TraceLog.d(TAG, "onDismissUploadDialog");
        }
        if (mUploadDialog != null) {
            // Sends the bar back toward 0 before dismissing; the dots animation this restarts is
            // stopped just below.
            updateUploadProgress(0, -1);
            mUploadDialog.dismiss();
            if (mUploadAnimationDots != null) {
                AnimationDrawable anim = ((AnimationDrawable) mUploadAnimationDots.getDrawable());
                if (anim != null && anim.isRunning()) {
                    anim.stop();
                }
            }
        }
    }

    @Override
    public boolean isUploading() {
        return mUploadDialog != null && mUploadDialog.isShowing();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the dialog is showing, where it becomes a cancel.
        if (isUploading()) {
            if (mUploadPresenter != null) {
                mUploadPresenter.cancelUpload();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // Events posted while unregistered stay sticky, so the presenter receives the latest one
        // once onResume registers it again.
        if (mUploadPresenter != null) {
            mUploadPresenter.unregisterEventBus();
        }
    }

    @Override
    public void onResume() {
        if (mUploadPresenter != null) {
            mUploadPresenter.registerEventBus();
        }
    }

    @Override
    public void onUploadFailed(int errorStringRes) {
        // A custom error string takes precedence over the one passed in; -1 and 0 both mean no
        // message.
        if (mErrorStringRes != -1 && mErrorStringRes != 0) {
            CustomToast.getInstance().show(mErrorStringRes);
        } else if (errorStringRes != -1 && errorStringRes != 0) {
            CustomToast.getInstance().show(errorStringRes);
        }
    }

    @Override
    public void setErrorString(@StringRes int errorStringRes) {
        mErrorStringRes = errorStringRes;
    }

    @Override
    public void setLoadingString(@StringRes int loadingResId) {
        // -1 and 0 are ignored, keeping the current tips text.
        if (loadingResId == -1 || loadingResId == 0) {
            return;
        }
        mLoadingStringRes = loadingResId;
        if (mUploadProgressBar != null) {
            mUploadProgressBar.setProgressTipsText(ResUtils.getString(mLoadingStringRes));
        }
    }

    @Override
    public void setPresenter(UploadContract.Presenter<IMAGE> presenter) {
        this.mUploadPresenter = presenter;
    }

    @Override
    public void setShowProgress(boolean showProgress) {
        this.isShowProgressView = showProgress;
    }

    @Override
    public boolean showErrorDialog() {
        // Only -1 counts as unset here, so setErrorString(0) suppresses the retry dialog even
        // though onUploadFailed treats 0 as no message.
        return mErrorStringRes == -1;
    }

    @Override
    public boolean showUploadDialog(DialogInterface.OnCancelListener onCancelListener) {
        if (DEBUG) {
            TraceLog.d(TAG, "onShowUploadDialog");
        }

        // The onCancelListener is captured only when the dialog is first built; later calls reuse
        // the dialog with its first listener.
        if (mUploadDialog == null && isShowProgressView) {
            // Returns false without building anything if the activity is finishing, so the
            // presenter does not start the uploader.
            if (mActivity.isFinishing()) {
                return false;
            }
            mUploadDialog = new Dialog(mActivity, R.style.MeiYin_Dialog);
            View view = LayoutInflater.from(mActivity).inflate(R.layout.meiyin_common_uploading_layout, (ViewGroup) mActivity.getWindow().getDecorView(), false);
            mUploadAnimationDots = (ImageView) view.findViewById(R.id.meiyin_loading_dots_iv);
            mUploadProgressBar = (CircleProgressView) view.findViewById(R.id.meiyin_preview_upload_circle_pv);
            mUploadProgressBar.setPercentTextSize(16f);
            mUploadProgressBar.setProgressTipsText(ResUtils.getString(mLoadingStringRes));
            view.findViewById(R.id.meiyin_upload_close_iv).setOnClickListener(v -> {
                if (DEBUG) {
                    TraceLog.d(TAG, "onClick()");
                }
                if (mUploadPresenter != null) {
                    mUploadPresenter.cancelUpload();
                }
                if (onCancelListener != null) {
                    onCancelListener.onCancel(mUploadDialog);
                }
            });
            // Sizes the content to the screen so the dialog covers it fully.
            mUploadDialog.setContentView(view, new ViewGroup.LayoutParams(EventRecord.getScreenWidth(), DeviceUtil.getScreenHeight()));
            mUploadDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                    if (onCancelListener != null) {
                        onCancelListener.onCancel(mUploadDialog);
                    }
                }
                // Returning true consumes every key, so the dialog never closes through default
                // back handling; back goes through onBackPressed instead.
                return true;
            });
        }
        if (isShowProgressView) {
            mUploadDialog.show();
        }
        return true;
    }

    @Override
    public void showUploadErrorDialog() {
        if (mActivity.isFinishing()) {
            return;
        }
        // Built once and reused: retry restarts the presenter's pending uploads, and cancel just
        // closes it.
        if (mUploadErrorDialog == null) {
            mUploadErrorDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(ResUtils.getResources().getString(R.string.meiyin_preview_upload_failed))
                    .setPositiveButton(R.string.meiyin_retry,
                            (dialog, which) -> {
                                if (mUploadPresenter != null) {
                                    mUploadPresenter.retryUpload();
                                }
                            })
                    .setNegativeButton(R.string.meiyin_cancel, null)
                    .create();
        }
        mUploadErrorDialog.show();
    }

    @Override
    public void updateUploadProgress(float percent, int hasUploadNumber) {
        // Before the dialog exists there is no bar to update, so progress is dropped.
        if (mUploadDialog == null) {
            return;
        }
        smoothScrollToProgress(percent, hasUploadNumber);
        ((AnimationDrawable) mUploadAnimationDots.getDrawable()).start();
    }

    private class ProgressBarAnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        /**
         * Value last drawn on the bar; smoothScrollToProgress reads it as the start of the next
         * animation.
         */
        float lastProgress = 0.0f;
        /**
         * Start and end of the current animation; equal bounds mark a collapsed animation whose
         * frames are pinned to that value.
         */
        float[] bounds = new float[]{0.0f, 0.0f};

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Frames are checked against the bounds whichever way they are ordered, so a falling
            // animation such as the reset to 0 passes the range check.
            float value = (float) animation.getAnimatedValue();
            // Ignore values outside the range of the current animation
            if (bounds[0] != bounds[1] && (bounds[0] > value || value > bounds[1]) && (bounds[1] > value || value > bounds[0])) {
                return;
            }
            if (bounds[0] == bounds[1]) {
                value = bounds[0];
            }
            // The bar is redrawn only when the value changes, and only once the bar exists.
            if (value != this.lastProgress && mUploadProgressBar != null) {
                if (DEBUG) {
                    TraceLog.d(TAG + ":anim", "lastProgress=" + this.lastProgress);
                }
                this.lastProgress = value;
                mUploadProgressBar.setProgressBarRatio(value);
                if (getUploadProgressTextType() == TYPE_PROGRESS_TEXT_PERCENT) {
                    // Percent text rounds to a whole percent, e.g. 0.25 gives 25%.
                    mUploadProgressBar.setProgressBarText(String.format(Locale.getDefault(), "%.0f%%", value * 100f));
                } else {
                    // Count text truncates value times image count, e.g. 0.625 with 4 images gives
                    // 2/4.
                    mUploadProgressBar.setProgressBarText((((int) (value * mUploadPresenter.getUploadImageListCount()))) + "/" + mUploadPresenter.getUploadImageListCount());
                }
            }
        }
    }
}
