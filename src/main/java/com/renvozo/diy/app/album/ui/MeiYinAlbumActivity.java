/*
 * Extends the album picker so that, when launched with cloud-service values, a picked image is
 * checked, optionally shrunk and uploaded, and its uploaded URL is passed to CloudResultActivity.
 * start packs those values into the intent, and goToPreview reads them back right after the base
 * layout is built. isPickAllowed and isPickIntercepted send a picked path to uploadPicture, which
 * records filePath before uploading so that uploadImages can recognise the single returned item
 * and open the result page instead of the base handling. Without the cloud values, the two pick
 * methods return false, and uploadImages, finish and getSelectionMode fall back to the base class.
 */
package com.renvozo.diy.app.album.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.diy.R;
import com.renvozo.diy.app.cloud.CloudResultActivity;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.util.BitmapUtils;
import com.renvozo.diy.util.FileUtils;
import com.renvozo.diy.util.ToolbarTitleBuilder;
import com.renvozo.library.util.net.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MeiYinAlbumActivity extends MeiYinBaseAlbumActivity {
    /**
     * One-shot flag: while cloud mode is active and this is true, the next finish() call is
     * ignored and the flag is cleared.
     */
    private boolean interceptFinish = false;
    private String apiUrl;
    private String requestMethod;
    private String faceCount;
    private String effectType;
    /**
     * Bound passed as both width and height to BitmapUtils.scaleDown; zero or a negative value
     * skips scaling entirely.
     */
    private int maxSize;
    private ArrayList<String> otherParams;
    /**
     * Path of the last image queued by uploadPicture, possibly a scaled copy in TEMP_DIR;
     * uploadImages compares the returned item's path against it.
     */
    private String filePath;

    /**
     * 启动媒体选择/相机页面
     *
     * @param activity      发起页面
     * @param apiUrl        云服务接口地址
     * @param requestMethod 请求方式
     * @param faceCount     人脸数
     * @param effectType    类型
     * @param maxSize       最大尺寸
     * @param otherParams   自定义参数
     */
    public static void start(MeiYinBaseActivity activity,
                              String apiUrl,
                              String requestMethod,
                              String faceCount,
                              String effectType,
                              int maxSize,
                              ArrayList<String> otherParams) {
        Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        Bundle bundle = new Bundle();

        // Fixed picker options; the cloud values below are read back by goToPreview under the same
        // keys.
        bundle.putBoolean("is_multi_select", false);
        bundle.putInt("pic_short", 0);
        bundle.putInt("pic_long", 0);
        bundle.putBoolean("is_full_screen", false);
        bundle.putBoolean("extra_is_from_art", false);
        bundle.putBoolean("show_camera", true);

        bundle.putString("api_url", apiUrl);
        bundle.putString("request_method", requestMethod);
        bundle.putString("face_count", faceCount);
        bundle.putString("effect_type", effectType);
        bundle.putInt("max_size", maxSize);
        bundle.putStringArrayList("other_params", otherParams);

        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // Reads the cloud values once the base layout exists; goToPreview may close the page from
        // here.
        goToPreview();
    }

    /**
     * Serves as the cloud-mode test: true only when apiUrl, requestMethod and effectType are all
     * non-empty. faceCount is not checked here, because goToPreview already closes the page when
     * it is empty and an API URL is set.
     */
    public boolean showPermissionDenied() {
        return !TextUtils.isEmpty(apiUrl) && !TextUtils.isEmpty(requestMethod) && !TextUtils.isEmpty(effectType);
    }

    @Override
    public void uploadImages(List<PhotoItem> photoItems) {
        // Takes over only for the exact item uploadPicture queued: a one-element list whose path
        // equals filePath. Null, empty or multi-item lists go to the base handling. Example: with
        // maxSize 0, picking /a.png sets filePath to /a.png, so a returned item for /a.png with an
        // empty URL shows the upload error toast.
        if (!TextUtils.isEmpty(apiUrl) && !TextUtils.isEmpty(filePath) && null != photoItems && photoItems.size() == 1) {
            PhotoItem photoItem = photoItems.get(0);
            if (TextUtils.equals(filePath, photoItem.getPath())) {
                String url = photoItem.getUrl();
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(getApplicationContext(), R.string.meiyin_error_upload, Toast.LENGTH_SHORT).show();
                } else {
                    CloudResultActivity.start(MeiYinAlbumActivity.this, url, apiUrl, requestMethod, effectType, otherParams);
                }
                // Returning here keeps the base class from also handling this item.
                return;
            }
        }
        super.uploadImages(photoItems);
    }

    private void goToPreview() {
        apiUrl = getIntent().getStringExtra("api_url");
        requestMethod = getIntent().getStringExtra("request_method");
        faceCount = getIntent().getStringExtra("face_count");
        maxSize = getIntent().getIntExtra("max_size", 0);
        otherParams = getIntent().getStringArrayListExtra("other_params");
        effectType = getIntent().getStringExtra("effect_type");

        // Without an API URL the page stays a plain album, and the other values are never used.
        if (TextUtils.isEmpty(apiUrl)) {
            return;
        }

        // An API URL combined with any of the other three values empty counts as an unusable
        // launch, so the page closes.
        if (TextUtils.isEmpty(requestMethod) || TextUtils.isEmpty(faceCount) || TextUtils.isEmpty(effectType)) {
            finish();
            return;
        }

        ToolbarTitleBuilder.setup(this, faceCount);
    }

    @Override
    public boolean isPickAllowed(String path) {
        // Unlike isPickIntercepted, this path does not arm interceptFinish.
        if (showPermissionDenied()) {
            uploadPicture(path);
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickIntercepted(String path) {
        if (showPermissionDenied()) {
            // Arms interceptFinish before uploading, so that the next finish() call is ignored
            // once.
            showFaceCheck(true);
            uploadPicture(path);
            return true;
        }
        return false;
    }

    private void uploadPicture(String path) {
        // 文件不存在不支持
        if (!new File(path).exists()) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_path_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        // A false result stops the upload without any toast from this method.
        if (!ToolbarTitleBuilder.check(getApplicationContext(), faceCount, path)) {
            return;
        }

        // The comparison ignores case, so PHOTO.JPG passes, while a.jpeg or a.webp shows the
        // static-image toast.
        String suffix = BitmapUtils.getExtension(path);
        // 静态片只支持png/jpg格式
        if (!"png".equalsIgnoreCase(suffix) && !"jpg".equalsIgnoreCase(suffix)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_upload_static, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_network_check, Toast.LENGTH_SHORT).show();
            return;
        }

        // If scaleDown returns the same bitmap object, the original path is kept. Otherwise the
        // scaled bitmap is written to TEMP_DIR under an uptimeMillis name with the original
        // suffix, for example TEMP_DIR plus 12345.png.
        if (maxSize > 0) {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            Bitmap resultBitmap = BitmapUtils.scaleDown(bitmap, maxSize, maxSize);
            if (bitmap != resultBitmap) {
                path = FileUtils.TEMP_DIR + SystemClock.uptimeMillis() + "." + suffix;
                BitmapUtils.saveBitmap(resultBitmap, path, true);
            }
        }
        // filePath is set before the upload starts, so uploadImages(List) can match the item that
        // comes back.
        filePath = path;
        ArrayList<PhotoItem> photoItemList = new ArrayList<>();
        photoItemList.add(new PhotoItem(path));
        uploadImages(photoItemList, 6);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Base handling always runs first; the notify only follows a RESULT_OK for request code
        // 30871.
        if (requestCode == 30871 && resultCode == RESULT_OK) {
            // 通知系统图库内容已变化
            ContentResolver contentResolver = getContentResolver();
            contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        }
    }

    @Override
    public void finish() {
        // Skips exactly one finish() while in cloud mode and armed; clearing the flag lets a
        // second call close the page.
        if (showPermissionDenied() && interceptFinish) {
            interceptFinish = false;
            return;
        }
        super.finish();
    }

    /**
     * Only sets the one-shot interceptFinish flag that finish() reads.
     */
    public void showFaceCheck(boolean interceptFinish) {
        this.interceptFinish = interceptFinish;
    }

    @Override
    public int getSelectionMode() {
        // In cloud mode, mode 1 is returned regardless of what the base class would choose.
        if (showPermissionDenied()) {
            return 1;
        }
        return super.getSelectionMode();
    }

    @Override
    protected String getPageName() {
        return "album";
    }
}
