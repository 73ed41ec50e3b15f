package com.renvozo.meiyin.app.detail.initializer;

import android.support.annotation.NonNull;

import com.renvozo.meiyin.app.common.upload.mvp.IUploadBean;

import java.util.List;

/**
 * 商品详情页面客制化支持
 */
public interface CustomOrderInitializer {

    /**
     * 返回自定义弹窗支持的 side
     */
    @NonNull
    List<String> getCustomSideIds();

    /**
     * 返回编辑图
     */
    List<? extends IUploadBean> getCustomImageList();

    /**
     * @return 返回预览图列表
     */
    List<String> getPreviewImageList();


    /**
     * @return 用户自定义数据
     */
    String getCustomElementData();


    /**
     * 定制图的 name 数组
     *
     * @return names
     */
    @NonNull
    String[] getPreviewSideNames();
}
