/*
 * Shows the result image at the top of the cloud result list and saves it to the gallery when
 * tapped. bindData loads picUrl into the image view and wires up the save button. A tap disables
 * the button, logs an event and loads the same URL again through Glide. When that load yields a
 * bitmap, the holder asks the activity for storage permission, and saveBmp2Gallery then writes a
 * PNG and registers it. The activity is reached only through a WeakReference, and the callbacks
 * check that it still exists before they show a toast or save.
 */
package com.renvozo.meiyin.app.cloud;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.cloud.model.CloudResultViewModel;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 云效果结果列表的头部视图Holder，展示结果图并提供保存到相册
 */
public class CloudHeaderHolder extends RecyclerBaseHolder<CloudResultViewModel> {
    /**
     * Both loads use these options, so the second request for picUrl can be served from Glide's
     * disk cache, and dontAnimate shows the image with no fade.
     */
    private static final RequestOptions OPTIONS = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate();
    /**
     * Held weakly so a pending Glide load or permission callback does not keep a finished activity
     * in memory.
     */
    private WeakReference<MeiYinCloudResultActivity> mActivity;
    private ImageView mImageView;
    private TextView mTxtSave;

    public CloudHeaderHolder(View itemView, MeiYinCloudResultActivity activity) {
        super(itemView);
        mActivity = new WeakReference<>(activity);

        mImageView = itemView.findViewById(R.id.meiyin_image_cloud_result);
        mTxtSave = itemView.findViewById(R.id.meiyin_btn_cloud_save);
    }

    @Override
    public void bindData(CloudResultViewModel data, int position) {
        // With an empty picUrl nothing is loaded and no click listener is set.
        if (!TextUtils.isEmpty(data.picUrl)) {
            Glide.with(mImageView.getContext()).load(data.picUrl).apply(OPTIONS).into(mImageView);
            mTxtSave.setOnClickListener(v -> {
                // The button is re-enabled by a permission result, a load failure, or an image
                // that cannot be saved.
                mTxtSave.setEnabled(false);
                MeiYin.logEvent("mtdz_cloud_effect_saveimage", getEventParams(data));
                // Uses the application context, so this request follows the application lifecycle
                // rather than the view's, and the SimpleTarget receives the drawable instead of
                // drawing it into a view.
                Glide.with(mTxtSave.getContext().getApplicationContext()).load(data.picUrl).apply(OPTIONS).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        // Only a BitmapDrawable gives a bitmap to save. Any other drawable, or a
                        // missing activity, falls through: the button is re-enabled, and a failure
                        // toast is shown only if the activity still exists.
                        if (drawable.getCurrent() instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
                            if (mActivity.get() != null) {
                                mActivity.get().requestStoragePermissionTo(() -> {
                                    if (mActivity.get() == null) return;
                                    // The file name comes from the uptime in milliseconds.
                                    saveBmp2Gallery(mActivity.get(), bitmap, String.valueOf(SystemClock.uptimeMillis()));
                                    mTxtSave.setEnabled(true);
                                }, () -> {
                                    if (mActivity.get() == null) return;
                                    Toast.makeText(mActivity.get(), R.string.meiyin_cloud_deny_storage_error, Toast.LENGTH_SHORT).show();
                                    mTxtSave.setEnabled(true);
                                });
                                // Returns here because the two permission callbacks re-enable the
                                // button themselves.
                                return;
                            }
                        }
                        mTxtSave.setEnabled(true);
                        if (mActivity.get() != null) {
                            Toast.makeText(mActivity.get(), R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // When the activity is gone, this returns before the button is re-enabled.
                        if (mActivity.get() == null) return;
                        mTxtSave.setEnabled(true);
                        Toast.makeText(mActivity.get(), R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }
    }

    private Map<String, String> getEventParams(CloudResultViewModel data) {
        Map<String, String> params = new HashMap<>();
        params.put("效果编号", data.effectType);
        return params;
    }

    public static void saveBmp2Gallery(MeiYinCloudResultActivity activity, Bitmap bitmap, String picName) {
        // The target is the Camera folder under the DCIM directory of external storage, built as a
        // string path that ends in a separator.
        String fileDirPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        FileOutputStream fos = null;
        try {
            File file = new File(fileDirPath, picName + ".png");
            // The Camera directory is created first when it does not exist.
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
            String fileDir = file.toString();
            fos = new FileOutputStream(fileDir);
            // A false result from compress becomes an exception, so the same catch block shows the
            // failure toast.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IllegalStateException("compress failed");
            }
            // The gallery registration, success toast and setSavePhoto call run only when every
            // earlier step succeeded.
            MeiYin.addImageToGallery(activity, file.getAbsolutePath());
            Toast.makeText(activity.getApplicationContext(), R.string.meiyin_cloud_save_picture_success, Toast.LENGTH_SHORT).show();
            activity.setSavePhoto(true);
        } catch (Exception e) {
            e.getStackTrace();
            Toast.makeText(activity.getApplicationContext(), R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on success and failure alike; fos is still null when the failure came before
            // the stream was opened.
            StreamUtils.closeQuietly(fos);
        }
    }
}
