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

import com.a.a.c_2;
import com.a.a.d.b.i;
import com.a.a.h.a.f_2;
import com.a.a.h.b.d_2;
import com.a.a.h.g;
import com.alipay.android.a.a.a.t;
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
    private static final g OPTIONS = new g().b(i.a).n();
    /**
     * A weak reference keeps the holder from holding on to a closed activity. Each callback checks
     * get() before using it.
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
        // An empty picUrl shows no image and binds no save action.
        if (!TextUtils.isEmpty(data.picUrl)) {
            c_2.b(mImageView.getContext()).a(data.picUrl).a(OPTIONS).a(mImageView);
            mTxtSave.setOnClickListener(v -> {
                // The button is re-enabled only by a permission result or a load failure. Any
                // other path leaves it disabled.
                mTxtSave.setEnabled(false);
                MeiYin.logEvent("mtdz_cloud_effect_saveimage", getEventParams(data));
                c_2.b(mTxtSave.getContext().getApplicationContext()).a(data.picUrl).a(OPTIONS).a(new f_2<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, d_2<? super Drawable> transition) {
                        if (drawable.getCurrent() instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
                            if (mActivity.get() != null) {
                                mActivity.get().requestStoragePermissionTo(() -> {
                                    // The activity may have closed while the permission request
                                    // was pending.
                                    if (mActivity.get() == null) return;
                                    // The name is milliseconds since boot, for example
                                    // "123456.png". It can repeat after a reboot, and the stream
                                    // then overwrites the existing file.
                                    saveBmp2Gallery(mActivity.get(), bitmap, String.valueOf(SystemClock.uptimeMillis()));
                                    mTxtSave.setEnabled(true);
                                }, () -> {
                                    if (mActivity.get() == null) return;
                                    Toast.makeText(mActivity.get(), R.string.meiyin_cloud_deny_storage_error, Toast.LENGTH_SHORT).show();
                                    mTxtSave.setEnabled(true);
                                });
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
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

    /**
     * Writes a PNG into DCIM/Camera on external storage and adds it to the gallery.
     * setSavePhoto(true) runs only when nothing throws. Any exception shows the failure toast
     * instead.
     */
    public static void saveBmp2Gallery(MeiYinCloudResultActivity activity, Bitmap bitmap, String picName) {
        String fileDirPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        FileOutputStream fos = null;
        try {
            File file = new File(fileDirPath, picName + ".png");
            // createNewFile throws IOException when the Camera directory does not exist, and the
            // catch below handles that.
            if (!file.exists()) {
                file.createNewFile();
            }
            String fileDir = file.toString();
            fos = new FileOutputStream(fileDir);
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            MeiYin.addImageToGallery(activity, file.getAbsolutePath());
            Toast.makeText(activity.getApplicationContext(), R.string.meiyin_cloud_save_picture_success, Toast.LENGTH_SHORT).show();
            activity.setSavePhoto(true);
        } catch (Exception e) {
            e.getStackTrace();
            Toast.makeText(activity.getApplicationContext(), R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
        } finally {
            t.a(fos);
        }
    }
}
