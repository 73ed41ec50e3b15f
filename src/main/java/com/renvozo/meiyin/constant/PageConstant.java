/*
 * Plain string identifiers for the app's pages, grouped into composition templates, album and
 * photo editing, the customization flow, channel tabs and surveys. As interface fields they are
 * implicitly public, static and final, so any class can read them without an instance.
 */
package com.renvozo.meiyin.constant;

/**
 * 常量页面定义
 */

public interface PageConstant {

    String PAGE_SPLASH = "splash";                        // 欢迎页
    String PAGE_HOME_NATIVE = "goods-list-home";          // 定制实体商品
    String PAGE_TEMPLATE_HOME = "template-list-home";     // 构图推荐首页（模版内购）
    String PAGE_TEMPLATE_CATEGORY_LIST = "template-category-list"; // 构图推荐分类详情页
    String PAGE_EFFECT_DETAIL = "effect-detail";          // 构图推荐作品详情(作品模板详情)
    String PAGE_EFFECT_SELECT_GOODS = "effect-select-goods"; // 构图推荐选择商品页
    String PAGE_CLOUD_EFFECT_RESULT = "cloud-effect-result";  // 构图优化结果页
    String PAGE_MY_DESIGNER = "my-designer";              // 设计师管理页（构图相关上传页面）
    String PAGE_COMMENT_LIST = "comment-list";            // 定制商品评论列表页
    String PAGE_COMMENT_BIG_PICTURE = "comment-pic";      // 定制商品评论图片详情页
    String PAGE_ORDER_BIG_PICTURE = "order-pic";      // 订单图片详情页

    //构图推荐，构图优化商品列表，调整相册上传照片和构图选择排版页
    String EFFECT_MANAGE = "effect-manage";               // 构图推荐作品管理页（furion-panel）
    String PAGE_ALBUM = "album";                          // 相册总控页
    String PAGE_PHOTO_PREVIEW = "photo-preview";          // 相册照片预览页
    String PAGE_PHOTO_EDIT = "photo-edit";                // 构图可以选择排版样式的录入图片页面
    //用于定制流程
    String PAGE_DESIGN = "design";                        // 定制编辑页面
    /**
     * The three customization-flow values carry a "calendar-" prefix that their constant names
     * lack, so code comparing raw strings sees these values, not the names.
     */
    String PAGE_PHOTO_CUSTOM_SORT = "calendar-sort";      // 定制调序页面
    String PAGE_PHOTO_CUSTOM_EDIT = "calendar-edit";      // 定制照片编辑页面
    String PAGE_PHOTO_CUSTOM_PREVIEW = "calendar-preview";// 定制预览页面
    //渠道的H5页面，用于修改标识的分辨
    String PAGE_TAB_FIND = "find-tab";                    // 渠道发现页
    /**
     * The value is "effect-tab" although the name says shop, so search by value when tracing where
     * this page is used.
     */
    String PAGE_TAB_SHOP = "effect-tab";                  // 渠道商品页
    String PAGE_TAB_MINE = "about-me";                    // 渠道我的界面
    String PAGE_ACCOUNT = "account-guide";                // 账号引导页面
    String PAGE_DESIGNER = "designer";                    // 设计师详情页

    /**
     * The survey identifiers share the "explore-survey-" prefix and differ only in the final word.
     */
    String INVESTIGATE_RESULT = "explore-survey-result";
    String INVESTIGATE_DETAIL = "explore-survey-detail";
    String INVESTIGATE_NEXT = "explore-survey-next";

}
