/*
 * Requests an upload token with an asynchronous GET to the upload-token endpoint, sending the file
 * extension and upload type as query parameters. The type defaults to ORIGINAL. setType returns
 * this for chaining before request(), and each request() call issues a new call with the current
 * values.
 */
package com.renvozo.meiyin.network;

import com.renvozo.meiyin.constant.ConstantApi;

import okhttp3.Callback;

import java.util.HashMap;

public class UploadTokenRequester {

    private String mFileExt;
    private int mType = UploadType.ORIGINAL;
    private Callback mRequestCallback;

    public UploadTokenRequester(String fileExt, Callback requestCallback) {
        this.mFileExt = fileExt;
        this.mRequestCallback = requestCallback;
    }


    public void request(){
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(mType));
        // Example: ext "jpg" with the default type sends type=2 and ext=jpg.
        params.put("ext", mFileExt);

        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getUploadTokenUrl(), params, mRequestCallback);
    }

    public UploadTokenRequester setType(int type){
        this.mType = type;
        return this;
    }


    public final static class UploadType{
        public final static int PORTRAIT = 1;    //	人像
        public final static int ORIGINAL = 2;      //	原生
        public final static int DESIGN = 3;  //	设计
        public final static int CUSTOM_ZIP = 4;  //	自定义ZIP文件
    }

}
