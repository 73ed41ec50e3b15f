package com.renvozo.mtuploader;

/**
 * onComplete marks the start of an upload, not its end. For MtUploadClient, onSuccess, onFailure
 * and onWarning end a task.
 */
public interface MtUploadCallback {

    //用户准备上传，用户可以在此处看即将要上传的图片或视频的文件路径
    void onComplete(String filePath);

    //用户上传完成，回调onSuccess，用户可以在此处看刚刚成功上传的上传图片或视频的文件路径
    void onSuccess(String filePath, String url);

    /**
     * @param filePath 图片或视频的本地总路径
     * @param keyCode  上传失败的细分错误码
     * @param message  错误信息
     */
    void onFailure(String filePath, int keyCode, String message);

    //表示用户正在上传，可以在此处监听上传进度
    void onProgress(String filePath, int progress);

    //上传警告
    void onWarning(String filePath, int keyCode, String message);

    //上传出错
    void onError(String filePath, int keyCode);
}
