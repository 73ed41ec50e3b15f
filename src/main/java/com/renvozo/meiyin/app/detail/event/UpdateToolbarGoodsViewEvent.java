package com.renvozo.meiyin.app.detail.event;

/**
 * 更新顶部 toolbar 分类试图
 */
public class UpdateToolbarGoodsViewEvent {
}
