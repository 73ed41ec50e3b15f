/*
 * Uploads images to Qiniu storage and reports the outcome over EventBus. Each bean goes one of two
 * ways: with TYPE_CUSTOM it goes straight to upload, and with any other type it first goes through
 * ImageProcessor, which calls back onImageProcessComplete or onImageProcessError. A completed bean
 * fetches an upload key and token through UploadTokenRequester unless it already has both. It is
 * then uploaded through the shared static UploadManager, and the returned URL is checked by
 * ImageMD5Checker before it is recorded. Failures clear the bean's key and token and retry once
 * per image path, and cancel() sets a volatile flag that stops in-flight uploads and silences
 * later events.
 */
package com.renvozo.meiyin.app.common.upload.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.event.ImageProcessOrUploadErrorEvent;
import com.renvozo.meiyin.app.common.upload.event.UploadProgressChangeEvent;
import com.renvozo.meiyin.app.common.upload.mvp.MeiYinUploadBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.UploadResponseBean;
import com.renvozo.meiyin.bean.UploadTokenDataBean;
import com.renvozo.meiyin.bean.apm.ApmGetTokenFailedInfo;
import com.renvozo.meiyin.bean.apm.ApmUploadPicFailedInfo;
import com.renvozo.meiyin.network.UploadTokenRequester;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public final class ImageUploader implements ImageProcessor.ImageProcessListener {

    public static final String TAG = "ImagesUploader:upload";

    // The types below equal the GoodsBean.Type ordinals; they are compile-time constants so
    // ImageProcessor can switch on them.
    public static final int TYPE_PHOTO_6    = 0;    // GoodsBean.Type.PHOTO_6
    public static final int TYPE_LOMO_4     = 1;    // GoodsBean.Type.LOMO_4
    public static final int TYPE_PHOTO_5    = 2;    // GoodsBean.Type.PHOTO_5
    public static final int TYPE_LOMO_5     = 3;    // GoodsBean.Type.LOMO_5
    public static final int TYPE_PHOTO_CUSTOM = 4;  // GoodsBean.Type.PHOTO_CUSTOM
    /**
     * These two are literal values outside GoodsBean.Type's first five ordinals.
     */
    public static final int TYPE_COMMENT    = 5;
    /**
     * start() gives these beans their original path as the upload path and computes their MD5
     * itself; onUploadError always posts 0 as the second event argument for this type.
     */
    public static final int TYPE_CUSTOM     = 6;                                     // 直接上传原图，不经过ImageProcessor处理

    /**
     * Read once when the class loads; it gates every TraceLog call below.
     */
    private static final boolean DEBUG = MeiYin.isDebug();

    /**
     * Passed to the Qiniu configuration's responseTimeout, so it only takes effect when the static
     * manager is first built.
     */
    private static final int RESPONSE_TIMEOUT = 7;

    /** 重试上传的次数 */
    private static final int UPLOAD_RETRY_TIME = 1;

    /** Retry 的计数器，key是图片路径，value是计数 */
    private Map<String, Integer> mRetryCountMap = new ArrayMap<>();

    /** 进度有没有变化的标志，key是上传key，value是进度 */
    private Map<String, Double> mDistinctProgressMap = new ArrayMap<>();

    /**
     * Static and shared by every ImageUploader; it is built once, and later domain lists from
     * token responses are ignored.
     */
    private static UploadManager sUploadManager;

    private int mEditType;
    private ImageProcessor mImageProcessor;
    /**
     * Volatile because it is read from network callbacks and from the upload's cancellation signal
     * as well as the calling thread.
     */
    private volatile boolean mIsCancelled;

    public ImageUploader(int editType) {
        mEditType = editType;
    }

    public boolean start(ImageBean imageBean) {
        return start(Collections.singletonList(new MeiYinUploadBean<>(imageBean)));
    }

    public boolean start(List<MeiYinUploadBean> imageBeanList) {
        // Null is always rejected; an empty list is rejected unless the type is TYPE_PHOTO_CUSTOM,
        // in which case it is still handed to ImageProcessor.
        if (imageBeanList == null || (imageBeanList.size() == 0 && mEditType != TYPE_PHOTO_CUSTOM)) {
            return false;
        }

        mIsCancelled = false;           //注意这里重置，意味着同一个ImageUploader实例可以重复使用
        mRetryCountMap.clear();         //重置retry的计数
        mDistinctProgressMap.clear();   //重置进度去重的标志
        // The progress event is a singleton, so this also wipes progress entries belonging to any
        // other uploader.
        UploadProgressChangeEvent.getInstance().clear();    //清空进度MAP

        // Each bean is completed synchronously inside the loop, so a token request is issued for
        // each one back to back; the MD5 taken here from the original file is what the server URL
        // is later checked against.
        if (mEditType == TYPE_CUSTOM) {
            for (MeiYinUploadBean bean : imageBeanList) {
                bean.setUploadPath(bean.getImagePath());
                bean.setMd5(BitmapUtil.getFileMD5(new File(bean.getImagePath())));
                bean.setNeedProcess(false);
                onImageProcessComplete(bean);
            }
        } else {
            // Created lazily and reused across starts so that cancel() can reach the processor
            // currently running.
            if (mImageProcessor == null) {
                mImageProcessor = new ImageProcessor();
            }
            mImageProcessor.process(imageBeanList, this, mEditType);
        }
        return true;
    }

    @NonNull
    private String getSuffix(MeiYinUploadBean imageBean) {
        // A bean whose type is 4 always asks for a zip suffix; otherwise the suffix comes from the
        // upload file's detected type, falling back to jpg when detection returns null.
        if (imageBean.getType() == 4) {
            return "zip";
        }
        String suffix = BitmapUtil.getImageType(imageBean.getUploadPath());
        if (suffix == null) {
            suffix = "jpg";
        }
        return suffix;
    }

    /**
     * Picks the zone from the domain list: null or empty means the auto zone, one domain gives a
     * fixed zone with no backup, and two or more use the first two as primary and backup and
     * ignore the rest.
     */
    private synchronized void initUploadManagerIfNeeded(List<String> domainList) {
        if (sUploadManager != null) {
            return ;
        }

        if (DEBUG) {
            TraceLog.d(TAG, "initUploadManagerIfNeeded() called with: domainList = [" + domainList + "]");
        }

        Zone zone;
        if (domainList == null || domainList.size() == 0) {
            zone = Zone.httpAutoZone;
        } else if (domainList.size() < 2) {
            zone = new FixedZone(new ServiceAddress(domainList.get(0)), null);
        } else {
            zone = new FixedZone(new ServiceAddress(domainList.get(0)), new ServiceAddress(domainList.get(1)));
        }

        // If the recorder directory cannot be opened, the recorder stays null; the manager is
        // still built, just without persisted resume records.
        FileRecorder recorder = null;
        try {
            recorder = new FileRecorder(SDCardUtil.getRecorderDirPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Configuration config = new Configuration.Builder()
                .recorder(recorder)
                .zone(zone)
                .responseTimeout(RESPONSE_TIMEOUT)
                .build();
        sUploadManager = new UploadManager(config);
    }

    /**
     * Counts retries by image path rather than upload key, because the key is cleared on every
     * error. Trace: on the first failure the count is null, becomes 1 and true is returned; on the
     * second failure the count is 1, which is at least UPLOAD_RETRY_TIME, so false is returned. An
     * empty path is never retried.
     */
    private boolean needRetry(MeiYinUploadBean imageBean, String key) {

        String uploadUrl = imageBean.getImagePath();
        if (TextUtils.isEmpty(uploadUrl)) {
            return false;
        }

        Integer count = mRetryCountMap.get(uploadUrl);
        if (count != null && count >= UPLOAD_RETRY_TIME) {
            if (DEBUG) {
                TraceLog.e(TAG, "needRetry(): 已重试了" + count + "次，不再重试上传(" + key + ")");
            }
            return false;
        }

        if (count == null) {
            count = 0;
        }

        count++;

        // Any exception while recording the count is treated as no retry.
        try {
            mRetryCountMap.put(uploadUrl, count);
        } catch (Exception e) {
            return false;
        }

        if (DEBUG) {
            TraceLog.d(TAG, "needRetry(): 重试上传第" + count + "次(" + key + ")");
        }

        return true;
    }

    /**
     * OkHttp callback for the token request. Every failure branch reports to onUploadError with a
     * null key, so token failures use up the same retry budget as upload failures; all of them
     * except onFailure also send an APM record.
     */
    private class GetUploadTokenCallback implements Callback {

        private final MeiYinUploadBean imageBean;

        private GetUploadTokenCallback(MeiYinUploadBean imageBean) {
            this.imageBean = imageBean;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            onUploadError(imageBean, null, "获取图片上传Token请求出错");
            e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if (response == null) {
                MeiYin.apmUploadAsync(ApmGetTokenFailedInfo.createObject(new ApmGetTokenFailedInfo("response=null")));
                onUploadError(imageBean, null, "获取图片上传Token请求成功，但结果失败了：response=null");
                return;
            }

            ResponseBody body = response.body();
            if (body == null) {
                MeiYin.apmUploadAsync(ApmGetTokenFailedInfo.createObject(new ApmGetTokenFailedInfo("response.body() == null")));
                onUploadError(imageBean, null, "获取图片上传Token请求成功，但结果失败了：response.body() == null");
                return;
            }

            // Reads the whole body; an empty string is treated the same as a missing body.
            final String result = body.string();
            if (TextUtils.isEmpty(result)) {
                MeiYin.apmUploadAsync(ApmGetTokenFailedInfo.createObject(new ApmGetTokenFailedInfo("response.body().string() == null")));
                onUploadError(imageBean, null, "获取图片上传Token请求成功，但结果失败了：response.body().string() == null");
                return;
            }

            if (DEBUG) {
                TraceLog.d(TAG, "onHandleResponse(): 获取到token数据");
            }

            ResponseUtil.parseResponse(result,
                    (src, gson) -> gson.fromJson(src, UploadTokenDataBean.class),
                    new ResponseUtil.Callback<UploadTokenDataBean>() {
                @Override
                public void onFail(int status, String errorMsg) {
                    MeiYin.apmUploadAsync(ApmGetTokenFailedInfo.createObject(new ApmGetTokenFailedInfo(result)));
                    onUploadError(imageBean, null, "解析获取Token请求的响应出错");
                }

                @Override
                public void onSuccess(UploadTokenDataBean tokenBean) {
                    // Both key and token must be non-empty. They are stored on the bean before
                    // uploadFileImpl runs, so that call passes its own key and token check instead
                    // of requesting another token.
                    if (tokenBean == null || TextUtils.isEmpty(tokenBean.getKey()) || TextUtils.isEmpty(tokenBean.getToken())) {
                        MeiYin.apmUploadAsync(ApmGetTokenFailedInfo.createObject(new ApmGetTokenFailedInfo(result)));
                        onUploadError(imageBean, null, "解析Token出错");
                        return;
                    }
                    imageBean.setUploadToken(tokenBean.getToken());
                    imageBean.setUploadKey(tokenBean.getKey());
                    initUploadManagerIfNeeded(tokenBean.getDomain());
                    uploadFileImpl(imageBean);
                }

            });
        }
    }

    /**
     * A missing or non-regular upload file goes to onImageProcessError rather than onUploadError,
     * so it is never retried and the bean is flagged for processing again. A bean without a key or
     * token loops back here through the token request.
     */
    private void uploadFileImpl(MeiYinUploadBean imageBean) {
        String filePath = imageBean.getUploadPath();
        if (TextUtils.isEmpty(filePath)) {
            onImageProcessError(imageBean, R.string.meiyin_upload_file_not_exist);
            return;
        }

        File uploadFile = new File(filePath);
        if (!uploadFile.exists() || !uploadFile.isFile()) {
            onImageProcessError(imageBean, R.string.meiyin_upload_file_not_exist);
            return;
        }

        if (TextUtils.isEmpty(imageBean.getUploadKey()) || TextUtils.isEmpty(imageBean.getUploadToken())) {
            pullUploadToken(imageBean);
            return;
        }

        // Normally a no-op, because the token path has already built the manager; it builds one
        // with the auto zone only when a bean arrives already holding a key and token.
        initUploadManagerIfNeeded(null);

        // Captured only for the failure APM record; the duration is whole seconds by integer
        // division, for example 2500 ms gives 2.
        final long fileSize = uploadFile.length();
        final long startTime = System.currentTimeMillis();

        sUploadManager.put(uploadFile,
                imageBean.getUploadKey(),
                imageBean.getUploadToken(),
                (key, info, response) -> {

                    // Success needs an OK info and a non-null response. The response's JSON is
                    // parsed, an empty URL is turned into onFail(-1, ...) and so into
                    // onUploadError, and a non-empty URL is handed to the MD5 check, which decides
                    // between success and error.
                    if (info != null && info.isOK() && response != null) {
                        ResponseUtil.parseResponse(response.toString(),
                                (src, gson) -> gson.fromJson(src, UploadResponseBean.class),
                                new ResponseUtil.Callback<UploadResponseBean>() {
                                    @Override
                                    public void onFail(int status, String errorMsg) {
                                        onUploadError(imageBean, key, "解析上传图片的响应出错");
                                    }

                                    @Override
                                    public void onSuccess(UploadResponseBean bean) {
                                        if (TextUtils.isEmpty(bean.getUrl())) {
                                            onFail(-1, "上传Url为空");
                                            return;
                                        }
                                        ImageMD5Checker.check(
                                                bean.getUrl(),
                                                imageBean.getMd5(),
                                                new Md5Checker(key, imageBean));
                                    }
                                }
                        );
                        return ;
                    }

                    // When info is null, the host is parsed from the upload key as a URI; the last
                    // field records 1 if the upload was cancelled and 0 otherwise.
                    ApmUploadPicFailedInfo apmInfo = new ApmUploadPicFailedInfo(
                            info == null ? Uri.parse(imageBean.getUploadKey()).getHost() : info.host,
                            key,
                            response == null ? null : response.toString(),
                            fileSize,
                            (System.currentTimeMillis() - startTime)/1000,
                            mIsCancelled ? 1 : 0);
                    MeiYin.apmUploadAsync(ApmUploadPicFailedInfo.createObject(apmInfo));

                    onUploadError(imageBean,
                            key,
                            "图片上传失败, info=" + info
                                    + (info == null ? "" : ", info.isOK()=" + info.isOK())
                                    + ", response=" + response);
                },
                new UploadOptions(null, null,
                        true,
                        (key, percent) -> {
                            onUploadProgressUpdate(key, percent);
                        },
                        () -> {
                            return mIsCancelled;
                        }
                )
        );
    }

    /**
     * A preview bean writes its URL into the image config entry at its index, but only if that
     * index is below the selected count and the entry is not null; other beans keep the URL on
     * themselves.
     */
    private void onUploadSuccess(final String key, MeiYinUploadBean imageBean, String url) {

        if (DEBUG) {
            TraceLog.i(TAG, "onUploadImageSuccess() called with: key = [" + key + "], imageBean = [" + imageBean + "], url = [" + url + "]");
        }

        if (imageBean.isPreview) {
            if (imageBean.index < MeiYin.getImageConfig().getSelectedImageCount()) {
                if (MeiYin.getImageConfig().getImageByIndex(imageBean.index) != null) {
                    MeiYin.getImageConfig().getImageByIndex(imageBean.index).setPreviewUploadUrl(url);
                }
            }
        } else {
            imageBean.setUploadUrl(url);
        }

        // The key's progress entry is removed even after cancellation; only the event post is
        // suppressed.
        UploadProgressChangeEvent.getInstance().remove(key);

        if (mIsCancelled) {
            return;
        }

        EventBus.getDefault().post(UploadProgressChangeEvent.getInstance());
    }

    private void onUploadProgressUpdate(String key, double percent) {

        if (mIsCancelled) {
            return;
        }

        // Posts only when the percent for a key changes, for example 0.5 followed by 0.5 posts
        // once; the map is cleared on each start.
        Double oldProgress = mDistinctProgressMap.get(key);
        if (oldProgress == null || oldProgress != percent) {

            mDistinctProgressMap.put(key, percent);

            if (DEBUG) {
                TraceLog.v(TAG, "onUploadProgressUpdate() called with: key = [" + key + "], percent = [" + percent + "]");
            }

            EventBus.getDefault().post(UploadProgressChangeEvent.getInstance().put(key, percent));
        }
    }

    /**
     * Clearing the key and token forces a retry to fetch a fresh token. When cancelled, the error
     * is dropped silently after cleanup. A retry re-enters through onImageProcessComplete; once
     * retries run out, the event's second argument is 1 only when the network is available and the
     * type is not TYPE_CUSTOM.
     */
    private void onUploadError(MeiYinUploadBean imageBean, String key, String reason) {

        if (DEBUG) {
            TraceLog.d(TAG, "onUploadError() called with: imageBean = [" + imageBean + "], key = [" + key + "], reason = [" + reason + "]");
        }

        imageBean.setUploadUrl(null);
        imageBean.setUploadKey(null);
        imageBean.setUploadToken(null);

        if (!TextUtils.isEmpty(key)) {
            UploadProgressChangeEvent.getInstance().remove(key);
        }

        if (mIsCancelled) {
            return;
        }

        if (needRetry(imageBean, key)) {
            onImageProcessComplete(imageBean);
            return;
        }

        boolean networkAvailable = NetworkUtils.isNetworkAvailable(MeiYin.getApplication());
        int errorLabel = networkAvailable
                ? R.string.meiyin_error_upload_and_retry : R.string.meiyin_error_upload_and_retry;
        EventBus.getDefault().post(new ImageProcessOrUploadErrorEvent(
                errorLabel,
                networkAvailable && mEditType != TYPE_CUSTOM ? 1 : 0));
    }

    /**
     * The suffix and the bean's type go to the token request, whose response arrives in
     * GetUploadTokenCallback.
     */
    private void pullUploadToken(MeiYinUploadBean imageBean) {
        GetUploadTokenCallback callback = new GetUploadTokenCallback(imageBean);
        String suffix = getSuffix(imageBean);
        new UploadTokenRequester(suffix, callback).setType(imageBean.getType()).request();
    }

    /**
     * Clears shared progress, cancels processing and sets the flag, and returns this for chaining;
     * start() resets the flag, so the instance can be reused afterwards.
     */
    public synchronized ImageUploader cancel() {

        if (DEBUG) {
            TraceLog.d(TAG, "cancel() called");
        }

        UploadProgressChangeEvent.getInstance().clear();
        if (mImageProcessor != null) {
            mImageProcessor.cancel();
        }

        mIsCancelled = true;
        return this;
    }

    /**
     * Shared entry point for processed beans, custom beans and retries; it uploads directly when
     * key and token are both present and otherwise fetches a token first.
     */
    @Override
    public void onImageProcessComplete(MeiYinUploadBean imageBean) {

        if (DEBUG) {
            TraceLog.d(TAG, "onImageProcessComplete() called with: imageBean = [" + imageBean + "]");
        }

        if (!TextUtils.isEmpty(imageBean.getUploadKey()) && !TextUtils.isEmpty(imageBean.getUploadToken())) {

            if (DEBUG) {
                TraceLog.i(TAG, "已有token和key，直接上传, uploadPath=" + imageBean.getImagePath() + ", key=" + imageBean.getUploadKey());
            }

            uploadFileImpl(imageBean);
            return ;
        }

        if (DEBUG) {
            TraceLog.d(TAG, "还没有token，去拉取token, uploadPath=" + imageBean.getImagePath());
        }

        pullUploadToken(imageBean);
    }

    @Override
    public void onImageProcessError(MeiYinUploadBean imageBean, int reasonLabel) {

        if (DEBUG) {
            // A reasonLabel of -1 has no string resource, so it is logged literally instead of
            // being looked up.
            String reason = reasonLabel == -1 ? "-1" : MeiYin.getApplication().getResources().getString(reasonLabel);
            TraceLog.d(TAG, "onImageProcessError() called with: imageBean = [" + imageBean + "], reason = [" + reason + "]");
        }

        // Marks the bean as needing processing again and posts the label without checking
        // mIsCancelled or the retry count.
        imageBean.setNeedProcess(true);
        EventBus.getDefault().post(new ImageProcessOrUploadErrorEvent(reasonLabel));
    }

    /**
     * Carries the upload key and bean into the MD5 check result: a match records the checked URL
     * as success, and a mismatch goes through onUploadError, which may retry.
     */
    private class Md5Checker implements ImageMD5Checker.Md5CheckerListener {

        private String key;
        private MeiYinUploadBean imageBean;

        private Md5Checker(String key, MeiYinUploadBean imageBean) {
            this.key = key;
            this.imageBean = imageBean;
        }

        @Override
        public void onChecked(String uploadPath, boolean result) {
            if (DEBUG) {
                TraceLog.d(TAG, "onChecked() called with: url = [" + uploadPath + "], result = [" + result + "]");
            }
            if (result) {
                onUploadSuccess(key, imageBean, uploadPath);
            } else {
                onUploadError(imageBean, key, "md5校验错误");
            }
        }
    }

}
