/*
 * Shows a floating image ad in a full-screen dialog in one of two ways. showAdDialog sizes the
 * image from the screen width and resource fractions, downloads it to a file through Glide, and on
 * the UI thread builds a dialog from that file and hands it to a callback without showing it. The
 * public constructor loads the image URL straight into the view and shows itself at once, hiding
 * the progress bar when the load ends. Dialog keeps only one show listener, so the dialog relays
 * it to a list to which the zoom-in animation and callers' listeners are added.
 */
package com.renvozo.meiyin.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.function.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AdDialog extends Dialog {

    private static final String TAG = "AdDialog";
    private static final boolean DEG = MeiYin.isDebug();

    // Filled in order by addOnShowListener and replayed in that order on show; nulls are skipped
    // and duplicates are kept.
    private List<OnShowListener> mOnShowListeners = new ArrayList<>();

    // Returns quietly, with no callback, when the URL is empty, the activity is null, finishing or
    // destroyed, or the download fails.
    public static void showAdDialog(final Activity activity, String imageUrl, AdOnClickListener listener, OnShowListener showListener, Consumer<Dialog> adDialogCallback){
        if (TextUtils.isEmpty(imageUrl) || activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }
        final WeakReference<Activity> weakReference = new WeakReference<>(activity);

        // getFraction with base 1 gives the plain fraction: with a 1080 px screen and a width
        // fraction of 0.8 the width is 864, and a ratio fraction of 1.25 then gives a height of
        // 1080.
        int width = (int) (DimenUtil.SCREEN_WIDTH * activity.getResources().getFraction(R.fraction.meiyin_floating_ad_image_width_percent, 1, 1));
        int height = (int) (width * activity.getResources().getFraction(R.fraction.meiyin_floating_ad_image_ratio_percent, 1, 1));

        // isDestroyed exists only from API 17, so older devices skip this check.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }
        // Download the image to a file first and only show the dialog once it is available
        Glide.with(weakReference.get())
                .downloadOnly()
                .load(ImageUrlUtil.getMaxSizeImageUrl(imageUrl, width, height, true))
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        // Returning false leaves the failure to Glide's default handling; no
                        // dialog is built.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource e, boolean isFirstResource) {
                        // Reads the activity again through the weak reference, because the
                        // download can outlast the activity that asked for it.
                        final Activity activity = weakReference.get();
                        if (activity != null && !activity.isFinishing()) {
                            if (resource != null) {
                                // Glide 4.9 calls a submit() listener on its loader thread; the dialog is built on the UI thread.
                                activity.runOnUiThread(() -> {
                                    final AdDialog dialog = new AdDialog(activity, resource, listener);
                                    dialog.addOnShowListener(showListener);
                                    if(adDialogCallback != null){
                                        adDialogCallback.accept(dialog);
                                    }
                                });
                            }
                        }
                        // Returning true tells Glide this listener has handled the resource.
                        return true;
                    }
                })
                .submit();

    }

    // The context must be an Activity, since its decor view is cast and used as the parent for
    // inflating; the view is not attached to it.
    private AdDialog(@NonNull Context context, @NonNull File imgFile, AdOnClickListener clickListener) {
        super(context, R.style.MeiYin_Dialog);

        @SuppressLint("InflateParams") View rootView = LayoutInflater.from(context)
                .inflate(R.layout.meiyin_home_floating_ad_layout, (ViewGroup) (((Activity) context).getWindow().getDecorView()), false);
        setContentView(rootView, new ViewGroup.LayoutParams(DimenUtil.SCREEN_WIDTH, DimenUtil.SCREEN_HEIGHT));
        setCancelable(true);
        // Back press cancels the dialog, but a touch outside the content does not.
        setCanceledOnTouchOutside(false);

        ProgressBar progressBar = rootView.findViewById(R.id.meiyin_floating_ad_pb);
        // The image is already a local file, so no loading indicator is shown.
        progressBar.setVisibility(View.GONE);

        ImageView imageView = rootView.findViewById(R.id.meiyin_floating_ad_iv);
        Glide.with(context)
                .load(imgFile)
                .apply(
                        RequestOptions.centerCropTransform()
                                .transform(
                                        new MultiTransformation<>(
                                                new CenterCrop(),
                                                new RoundedCorners(DimenUtil.dp2px(4))
                                        )
                                )
                )
                .into(imageView);
        // Reports a click on the image as a non-close click, then dismisses.
        imageView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v, false);
            }
            dismiss();
        });

        // Starts collapsed to zero so the show listener added below can grow it to full size.
        imageView.setScaleX(0f);
        imageView.setScaleY(0f);

        // Dispatches to the list in order, so the zoom animation added next runs before any
        // listener added by showAdDialog.
        setOnShowListener(dialog -> {
            for (OnShowListener listener : mOnShowListeners) {
                listener.onShow(dialog);
            }
        });

        addOnShowListener(dialog -> {
            imageView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300)
                    .start();
        });

        View closeLl = rootView.findViewById(R.id.meiyin_floating_ad_close_ll);
        // Unlike the image click, this dismisses first and then reports the click with
        // isCloseClick set to true.
        closeLl.setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onClick(v, true);
            }
        });
    }

    /**
     * @param context     上下文
     * @param imageUrl    广告图片Url
     * @param clickListener 广告内容外部点击监听
     */
    public AdDialog(@NonNull Context context, @NonNull final String imageUrl, final int width, final int height, int topMargin, @Nullable final View.OnClickListener clickListener) {
        // Unlike the file-based constructor, this shows itself as soon as it is built, keeps the
        // progress bar visible until Glide finishes, and plays no zoom animation; context must be
        // an Activity.
        super(context, R.style.MeiYin_Dialog);

        @SuppressLint("InflateParams") View rootView = LayoutInflater.from(context)
                .inflate(R.layout.meiyin_home_floating_ad_layout, (ViewGroup) (((Activity) context).getWindow().getDecorView()), false);
        setContentView(rootView, new ViewGroup.LayoutParams(DimenUtil.SCREEN_WIDTH, DimenUtil.SCREEN_HEIGHT));
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        ImageView imageView = rootView.findViewById(R.id.meiyin_floating_ad_iv);
        // Custom size applies only when both values are positive; otherwise the layout's own size
        // stays.
        if (width > 0 && height > 0) {
            imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }


        final ProgressBar progressBar = rootView.findViewById(R.id.meiyin_floating_ad_pb);

        Glide.with(context)
                .load(imageUrl)
                .apply(
                        new RequestOptions()
                        .transform(
                                new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(DimenUtil.dp2px(4))
                                )
                        )
                )
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (DEG) TraceLog.d(TAG, "onLoadFailed() called with: e = [" + e + "], model = [" + model + "], target = [" + target + "], isFirstResource = [" + isFirstResource + "]");
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still deliver the error to the ImageView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still set the drawable on the ImageView.
                        return false;
                    }
                })
                .into(imageView);

        show();

        imageView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            dismiss();
        });
        // A positive margin replaces the close icon's layout params with wrap-content ones that
        // carry only this top margin.
        if (topMargin > 0) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = topMargin;
            ImageView closeImg = rootView.findViewById(R.id.meiyin_floating_ad_close_iv);
            closeImg.setLayoutParams(layoutParams);
        }
        View closeLl = rootView.findViewById(R.id.meiyin_floating_ad_close_ll);
        // The close control here just dismisses and does not notify clickListener.
        closeLl.setOnClickListener(v -> dismiss());
    }

    public void addOnShowListener(OnShowListener listener) {
        if (listener == null) return;
        mOnShowListeners.add(listener);
    }

    // isCloseClick is true for the close control and false for a click on the ad image.
    public interface AdOnClickListener{

        void onClick(View view, boolean isCloseClick);
    }
}
