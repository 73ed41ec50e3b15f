/*
 * Builds the absolute URLs of the shop API. Each public getter joins the host chosen by
 * getCurrentApiHost with a fixed path, so the host is picked again on every call and a change of
 * the debug flag or environment shows up in the next URL built. Paths all start with a slash and
 * the hosts end without one, so each joined URL has exactly one slash at the seam.
 */
package com.renvozo.meiyin.constant;

import android.support.annotation.NonNull;

import com.renvozo.meiyin.MeiYin;

public class ConstantApi {

    /**
     * The debug base uses plain http; its preapi. prefix is the part getCurrentApiHost swaps for a
     * named environment.
     */
    private static final String API_DEBUG = "http://preapi.shop.example";
    /**
     * Used as-is whenever the debug check is false.
     */
    private static final String API_RELEASE = "https://api.shop.example";

    private static final String URL_PATH_FLOATING_AD = "/index/floating_button.json";//悬浮按钮广告信息
    private static final String URL_HOME_GUIDE = "/index/guide_icon.json";//首页引导图
    private static final String URL_GUIDE_DIALOG = "/common/get_popup.json";//首页引导弹框
    private static final String URL_PATH_GOODS_DETAIL = "/goods/detail.json";//商品详情
    private static final String URL_PATH_SUBSCRIBE = "/goods/subscribe.json";//加入购物车
    private static final String URL_PATH_SKU = "/goods/sku.json";//商品sku
    /**
     * Despite its name, this is the path getHomeUrl returns.
     */
    private static final String URL_PATH_COUPON_INFO = "/index/content.json";//首页数据
    private static final String URL_PATH_UPLOAD_SCORE = "/investigation/result.json";//提交找创意结果
    private static final String URL_PATH_GET_COUPON = "/investigation/receive_coupon.json";//找创意领取红包
    private static final String URL_PATH_RECOMMEND_GOODS = "/recommend/content_list.json";//精彩推荐
    private static final String URL_PATH_FIND_IDEAS = "/investigation/get_list.json";//找创意列表
    private static final String URL_PATH_GET_TOTAL_PRICE = "/trade/get.json";//获取SKU id数组的原价及实际价格总和
    private static final String URL_PATH_IDEA_GROUP = "/investigation/detail.json";//找创意分组详情
    private static final String URL_PATH_CUSTOM_RESOURCE = "/custom/overall.json";//DIY资源
    private static final String URL_PATH_GET_UPLOAD_TOKEN = "/common/get_upload_token.json";//获取上传图片token
    private static final String URL_PATH_MORE_MATERIAL = "/effect/material/more_material.json";//选购页素材滤镜的更多
    private static final String URL_PATH_EFFECT_MATERIAL = "/effect/material/get_list.json";//素材滤镜列表
    private static final String URL_PATH_EFFECT_UPDATE_TIME = "/effect/material/update_time.json";//素材滤镜最后更新时间
    private static final String URL_PATH_DESIGNER_EFFECT_MATERIAL = "/effect/designer/works_list.json";//设计师素材滤镜列表
    private static final String URL_PATH_CUSTOM_GOODS_LIST = "/effect/material/goods_list.json";//素材滤镜包括的商品列表
    private static final String URL_PATH_EFFECT_DETAIL = "/effect/material/detail.json";//素材滤镜详情
    private static final String URL_PATH_FOLLOW_DESIGNER = "/effect/designer/follow.json";//关注设计师
    private static final String URL_PATH_UNFOLLOW_DESIGNER = "/effect/designer/unfollow.json";//取消关注设计师
    private static final String URL_PATH_FOLLOWED_DESIGNER_LIST = "/effect/designer/follow_list.json";//关注的设计师列表
    private static final String URL_PATH_COMMENT_LIST = "/goods_evaluation/get_list.json";//商品详情的评论列表
    private static final String URL_PATH_COMMENT_LIKE = "/goods_evaluation/like.json";//评论点赞
    private static final String URL_PATH_REPORT_LOGIN = "/account/pin.json";
    /**
     * Goods-detail coupon list, reached through getGoodsCouponUrl; the order-list path below is
     * the one getCouponListUrl uses.
     */
    private static final String URL_GET_COUPON_LIST_1 = "/coupon/get.json";//商品详情获取商品可用优惠券列表
    private static final String URL_GET_COUPON_LIST = "/coupon/coupon_list.json";//订单列表获取商品可用优惠券列表
    /**
     * Claim path used by getCouponUrl; distinct from URL_PATH_GET_COUPON, which getFindCoupon
     * uses.
     */
    private static final String URL_GET_COUPON = "/coupon/claim.json";//领取优惠券
    private static final String URL_GET_SHARE_INFO = "/share/save_content.json";// 获取分享的信息（图片、链接、文字）
    private static final String URL_PATH_BEHAVIOR_REPORT = "/behavior.json";//用户行为上报
    private static final String URL_PATH_ORDER_LIST_INFO = "/account/me.json";//订单页信息
    private static final String URL_CONFIG = "/common/get_config.json";//通用配置
    private static final String URL_PATH_MATERIAL_LIST = "/custom/material_list.json"; //首页分类列表
    private static final String URL_PATH_TEMPLATE_LIST = "/custom/tpl_goods_list.json"; //首页分类下的模板列表
    private static final String URL_BIND_PHONE = "/h5/competition1709/bind_phone_bridge.json";

    public static String getBindPhone() {
        return getCurrentApiHost() + URL_BIND_PHONE;
    }

    public static String getConfigUrl() {
        return getCurrentApiHost() + URL_CONFIG;
    }

    public static String getUserBehaviorReportUrl() {
        return getCurrentApiHost() + URL_PATH_BEHAVIOR_REPORT;
    }

    public static String getOrderListInfoUrl() {
        return getCurrentApiHost() + URL_PATH_ORDER_LIST_INFO;
    }

    public static String getShareInfoUrl() {
        return getCurrentApiHost() + URL_GET_SHARE_INFO;
    }

    /**
     * Returns the /coupon/claim.json URL, not the investigation coupon path.
     */
    public static String getCouponUrl() {
        return getCurrentApiHost() + URL_GET_COUPON;
    }

    public static String getCouponListUrl() {
        return getCurrentApiHost() + URL_GET_COUPON_LIST;
    }

    /**
     * Pairs with URL_GET_COUPON_LIST_1, the goods-detail list; the order-list variant is
     * getCouponListUrl.
     */
    public static String getGoodsCouponUrl() {
        return getCurrentApiHost() + URL_GET_COUPON_LIST_1;
    }

    public static String getReportLoginUrl() {
        return getCurrentApiHost() + URL_PATH_REPORT_LOGIN;
    }

    public static String getUploadScoreUrl() {
        return getCurrentApiHost() + URL_PATH_UPLOAD_SCORE;
    }

    public static String getCommentLikeUrl() {
        return getCurrentApiHost() + URL_PATH_COMMENT_LIKE;
    }

    public static String getCommentListUrl() {
        return getCurrentApiHost() + URL_PATH_COMMENT_LIST;
    }

    public static String getFollowedDesignerListUrl() {
        return getCurrentApiHost() + URL_PATH_FOLLOWED_DESIGNER_LIST;
    }

    public static String getUnfollowDesignerUrl() {
        return getCurrentApiHost() + URL_PATH_UNFOLLOW_DESIGNER;
    }

    public static String getFollowDesignerUrl() {
        return getCurrentApiHost() + URL_PATH_FOLLOW_DESIGNER;
    }

    public static String getEffectDetailUrl() {
        return getCurrentApiHost() + URL_PATH_EFFECT_DETAIL;
    }

    public static String getCustomGoodsListUrl() {
        return getCurrentApiHost() + URL_PATH_CUSTOM_GOODS_LIST;
    }

    public static String getDesignerEffectMaterialUrl() {
        return getCurrentApiHost() + URL_PATH_DESIGNER_EFFECT_MATERIAL;
    }

    public static String getEffectUpdateTimeUrl() {
        return getCurrentApiHost() + URL_PATH_EFFECT_UPDATE_TIME;
    }

    public static String getEffectMaterialUrl() {
        return getCurrentApiHost() + URL_PATH_EFFECT_MATERIAL;
    }

    public static String getMoreMaterialUrl() {
        return getCurrentApiHost() + URL_PATH_MORE_MATERIAL;
    }

    public static String getUploadTokenUrl() {
        return getCurrentApiHost() + URL_PATH_GET_UPLOAD_TOKEN;
    }

    public static String getCustomUrl() {
        return getCurrentApiHost() + URL_PATH_CUSTOM_RESOURCE;
    }

    public static String getIdeaGroupUrl() {
        return getCurrentApiHost() + URL_PATH_IDEA_GROUP;
    }

    public static String getTotalPriceUrl() {
        return getCurrentApiHost() + URL_PATH_GET_TOTAL_PRICE;
    }

    public static String getFindIdeasUrl() {
        return getCurrentApiHost() + URL_PATH_FIND_IDEAS;
    }

    /**
     * Uses URL_PATH_GET_COUPON under /investigation, unlike getCouponUrl, which goes to
     * /coupon/claim.json.
     */
    public static String getFindCoupon() {
        return getCurrentApiHost() + URL_PATH_GET_COUPON;
    }

    public static String getRecommendGoodsUrl() {
        return getCurrentApiHost() + URL_PATH_RECOMMEND_GOODS;
    }

    /**
     * Built from URL_PATH_COUPON_INFO, the path marked as home data.
     */
    public static String getHomeUrl() {
        return getCurrentApiHost() + URL_PATH_COUPON_INFO;
    }

    public static String getSkuUrl() {
        return getCurrentApiHost() + URL_PATH_SKU;
    }

    public static String getAddSubscribeUrl() {
        return getCurrentApiHost() + URL_PATH_SUBSCRIBE;
    }

    public static String getGoodsDetailUrl() {
        return getCurrentApiHost() + URL_PATH_GOODS_DETAIL;
    }

    public static String getGuideImageUrl() {
        return getCurrentApiHost() + URL_HOME_GUIDE;
    }

    public static String getUrlGuideDialog() {
        return getCurrentApiHost() + URL_GUIDE_DIALOG;
    }

    public static String getFloatingAdUrl() {
        return getCurrentApiHost() + URL_PATH_FLOATING_AD;
    }

    /**
     * The path is written inline instead of taken from a constant, so a change to the
     * investigation constants above won't reach it.
     */
    public static String getFindUpdateTimeUrl() {
        return getCurrentApiHost() + "/investigation/newest_time.json";
    }

    public    static  String  getMaterialListUrl(){
        return getCurrentApiHost()+URL_PATH_MATERIAL_LIST;
    }

    public   static  String  getTemplateListUrl(){
        return getCurrentApiHost()+URL_PATH_TEMPLATE_LIST;
    }

    @NonNull
    private static String getCurrentApiHost() {
        String api;
        if (MeiYin.isDebug()) {
            String environment = MeiYin.getDebugEnvironment();
            // Only the host label changes; the scheme stays http and the rest of the domain is
            // kept.
            api = environment == null ? API_DEBUG : API_DEBUG.replace("preapi.", environment + "api.");

        } else {
            api = API_RELEASE;
        }
        return api;
    }
}
