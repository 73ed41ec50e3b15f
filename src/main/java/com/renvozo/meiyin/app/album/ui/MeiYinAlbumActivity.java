/*
 * Album screen that switches into a cloud-beauty flow when its start intent carries an API URL,
 * request method, face count and effect type; otherwise it behaves like the base album. initialize
 * reads those extras. A taken or selected picture then goes through interceptTakePhoto or
 * interceptSelectPicture into uploadAndCloudBeauty, which validates the image, may shrink it,
 * records mCloudPath and starts the upload. onUploadSuccess matches the single returned bean
 * against mCloudPath and opens the cloud result screen. An OK result from that screen makes the
 * media store signal a change.
 */
package com.renvozo.meiyin.app.album.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.cloud.MeiYinCloudResultActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.CloudBeautyUtils;
import com.renvozo.meiyin.util.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册界面
 */
public class MeiYinAlbumActivity extends MeiYinBaseAlbumActivity {

    /**
     * Keys written by launch and read back by initCloudBeautyData, so the two must use the same
     * names.
     */
    private static final String EXTRA_API_URL = "api_url";
    private static final String EXTRA_REQUEST_METHOD = "request_method";
    private static final String EXTRA_FACE_COUNT = "face_count";
    private static final String EXTRA_EFFECT_TYPE = "effect_type";
    private static final String EXTRA_MAX_SIZE = "max_size";
    private static final String EXTRA_OTHER_PARAMS = "other_params";
    /**
     * onActivityResult only sends the media change notification when this code comes back with
     * RESULT_OK.
     */
    public static final int CLOUD_BEAUTY_REQUEST = 30871;
    /**
     * Path of the image last sent for cloud upload, possibly a shrunk cache copy; it tells cloud
     * uploads apart from ordinary ones.
     */
    private String mCloudPath;
    private String mCloudApiUrl;
    private String mRequestMethod;
    private String mFaceCount;
    private String mEffectType;
    /**
     * Is 0 when the extra is absent, and any value of 0 or less skips the pre-shrink step.
     */
    private int mMaxSize;
    private ArrayList<String> mOtherParams;

    /**
     * Set when a photo is taken in cloud mode; finish consumes it once.
     */
    private boolean mIsTakingPhoto = false;

    @Override
    protected String getPageName() {
        return "album";
    }

    private void initCloudBeautyData() {
        final Intent intent = getIntent();

        mCloudApiUrl = intent.getStringExtra(EXTRA_API_URL);
        mRequestMethod = intent.getStringExtra(EXTRA_REQUEST_METHOD);
        mFaceCount = intent.getStringExtra(EXTRA_FACE_COUNT);
        mMaxSize = intent.getIntExtra(EXTRA_MAX_SIZE, 0);
        mOtherParams = intent.getStringArrayListExtra(EXTRA_OTHER_PARAMS);
        mEffectType = intent.getStringExtra(EXTRA_EFFECT_TYPE);

        // With no API URL the screen stays an ordinary album and does not finish.
        if (TextUtils.isEmpty(mCloudApiUrl)) {
            return;
        }

        // Having a URL but lacking the method, face count or effect type closes the screen, since
        // the cloud flow cannot run.
        if (TextUtils.isEmpty(mRequestMethod) || TextUtils.isEmpty(mFaceCount) || TextUtils.isEmpty(mEffectType)) {
            finish();
            return;
        }

        CloudBeautyUtils.showTip(this, mFaceCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CLOUD_BEAUTY_REQUEST && resultCode == RESULT_OK) {
            getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null); // 通知相册更新
        }
    }

    @Override
    public void finish() {
        // After a cloud-mode photo, the first finish call is ignored and clears the flag. For
        // example, with the flag true, finish() returns early and sets it false; the next finish()
        // closes the screen.
        if (isCloudBeauty() && mIsTakingPhoto) {
            mIsTakingPhoto = false;
            return;
        }
        super.finish();
    }

    public void setTakingPhoto(boolean takingPhoto) {
        mIsTakingPhoto = takingPhoto;
    }

    /**
     * Face count is not checked here, but initCloudBeautyData already closes the screen if it is
     * empty while a URL is set.
     */
    public boolean isCloudBeauty() {
        return !TextUtils.isEmpty(mCloudApiUrl)
                && !TextUtils.isEmpty(mRequestMethod)
                && !TextUtils.isEmpty(mEffectType);
    }

    @Override
    protected void initialize() {
        // The base setup runs first, and only then are the cloud extras read.
        super.initialize();
        initCloudBeautyData();
    }

    @Override
    public boolean interceptTakePhoto(String path) {
        // Returning true tells the caller the picture is handled here, so its default path is
        // skipped.
        if (isCloudBeauty()) {
            setTakingPhoto(true);
            uploadAndCloudBeauty(path);
            return true;
        }
        return false;
    }

    @Override
    public boolean interceptSelectPicture(String path) {
        if (isCloudBeauty()) {
            uploadAndCloudBeauty(path);
            return true;
        }
        return false;
    }

    @Override
    public int getUploadProgressTextType() {
        if (isCloudBeauty()) {
            // 云美化的上传进度文案
            return 1;
        }
        return super.getUploadProgressTextType();
    }

    @Override
    public void onUploadSuccess(List<ImageBean> beanList) {
        // Only a one-item result whose path equals mCloudPath counts as a cloud upload. A null
        // list, several items or a different path falls through to base handling.
        if (!TextUtils.isEmpty(mCloudApiUrl) && !TextUtils.isEmpty(mCloudPath) && beanList != null && beanList.size() == 1) {
            ImageBean bean = beanList.get(0);
            if (TextUtils.equals(mCloudPath, bean.getImagePath())) {
                final String uploadUrl = bean.getUploadUrl();
                // An empty upload URL shows an error and opens nothing. In both branches the base
                // handler is skipped.
                if (TextUtils.isEmpty(uploadUrl)) {
                    Toast.makeText(getApplicationContext(), R.string.meiyin_error_upload, Toast.LENGTH_SHORT).show();
                } else {
                    MeiYinCloudResultActivity.launch(MeiYinAlbumActivity.this,
                            uploadUrl, mCloudApiUrl, mRequestMethod, mEffectType, mOtherParams);
                }

                return;
            }
        }
        super.onUploadSuccess(beanList);
    }

    private void uploadAndCloudBeauty(String imagePath) {
        // Checks run in order (file exists, face verification, png/jpg type, network), and the
        // first failure stops the upload. A failed verify shows no toast here.
        if (!new File (imagePath).exists()) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_path_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CloudBeautyUtils.verify(getApplicationContext(), mFaceCount, imagePath)) {
            return;
        }

        String imageType = BitmapUtil.getImageType(imagePath);

        if (!"png".equalsIgnoreCase(imageType) && !"jpg".equalsIgnoreCase(imageType)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_upload_static, Toast.LENGTH_SHORT).show();
            return;
        }

        // 网络是否可用
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_network_check, Toast.LENGTH_SHORT).show();
            return;
        }

        // 预裁剪
        if (mMaxSize > 0) {
            // When shrinkBitmapIfNeeded returns a different object, the smaller bitmap is saved to
            // a new cache file and that path is uploaded. For example, type "jpg" at uptime 123456
            // gives CACHE_PATH_IMAGE_UPLOAD + "123456.jpg".
            Bitmap srcBitmap = BitmapUtil.loadBitmap(imagePath);
            Bitmap bitmap = BitmapUtil.shrinkBitmapIfNeeded(srcBitmap, mMaxSize, mMaxSize);
            if (srcBitmap != bitmap) {
                imagePath = SDCardUtil.CACHE_PATH_IMAGE_UPLOAD + SystemClock.uptimeMillis() + "." + imageType;
                BitmapUtil.saveImage(bitmap, imagePath, true);
            }
        }

        // This path is stored before the upload starts so that onUploadSuccess can match the
        // returned bean against it.
        mCloudPath = imagePath;

        ArrayList<ImageBean> imageBeans = new ArrayList<>();
        imageBeans.add(new ImageBean(imagePath));
        // 6：云美化上传类型
        startUploadImage(imageBeans, 6);
    }

    /**
     * 启动
     *
     * @param activity  调用的activity
     * @param apiUrl    服务端地址
     * @param faceCount 人数
     * @param maxSize   照片长宽最大值，不需要预裁剪时设置为0
     */
    public static void launch(MeiYinBaseActivity activity, String apiUrl, String requestMethod,
                              String faceCount, String effectType, int maxSize,
                              ArrayList<String> otherParams) {
        // Builds a single-select picker with the camera shown and adds the cloud parameters that
        // initCloudBeautyData reads on the new screen.
        Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("is_multi_select", false);
        b.putInt("pic_short", 0);
        b.putInt("pic_long", 0);
        b.putBoolean("is_full_screen", false);
        b.putBoolean("extra_is_from_art", false);
        b.putBoolean("show_camera", true);

        b.putString(EXTRA_API_URL, apiUrl);
        b.putString(EXTRA_REQUEST_METHOD, requestMethod);
        b.putString(EXTRA_FACE_COUNT, faceCount);
        b.putString(EXTRA_EFFECT_TYPE, effectType);
        b.putInt(EXTRA_MAX_SIZE, maxSize);
        b.putStringArrayList(EXTRA_OTHER_PARAMS, otherParams);
        intent.putExtras(b);
        activity.startActivity(intent);
    }
}
