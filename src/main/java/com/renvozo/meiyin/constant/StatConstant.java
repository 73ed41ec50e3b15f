/*
 * Defines a flat set of string constants shared across the app: snake_case event identifiers, most
 * with an mtdz_ or meiyin_ prefix, plus Chinese key labels for the values attached to those
 * events. Constant names end in _PARAM when they are key labels, and in SHOW, CLICK, VIEW, ID or
 * an action word when they are event identifiers, with a few exceptions such as STICKER_CATEGORY.
 * The interface has no methods and no state, so nothing needs to be called in any order. Every
 * field is implicitly public static final, and each is a compile-time constant. Java therefore
 * copies these values into the classes that use them, so changing a value requires recompiling
 * those classes. Each value is a fixed string, so it must match exactly what the receiving side
 * expects. Two constants that hold equal text are the same interned String object.
 */
package com.renvozo.meiyin.constant;

/**
 * 数猜埋点常量定义
 */
public interface StatConstant {
    /**
     * This is a key label, not an event identifier. Its value is plain Chinese text, so use the
     * same literal wherever a position value is reported. Editing the text renames the key for
     * every use at once.
     */
    String POSITION_PARAM = "位置";

    /**
     * 启动页首次启动引导流程Step1-3页面
     */
    String SPLASH_GUIDE_LAUNCHER_SHOW="mtdz_page_first_launch_intro_show";
    /**
     * 启动页首次启动引导流程Step1-3跳过
     */
    String SPLASH_GUIDE_SKIP="mtdz_page_first_launch_skip";
    /**
     * 启动页首次启动引导流程Step1-3点击授权访问相册
     */
    String SPLASH_GUIDE_CLICK_PICK_PICTURE="mtdz_page_first_launch_pick_pic_click";
    /**
     * 启动页首次启动引导流程Step1-4授权弹窗接受
     */
    String SPLASH_GUIDE_ACCESS_PHOTO_SUCCESS="mtdz_dialog_first_launch_access_granted";
    /**
     * 启动页首次启动引导流程Step1-4授权弹窗拒绝
     */
    String SPLASH_GUIDE_ACCESS_PHOTO_DENIED="mtdz_dialog_first_launch_access_denied";
    /**
     * 启动页首次启动引导选图页面显示
     */
    String ALBUM_PICK_SHOW="mtdz_first_launch_pick_pic_show";
    /**
     * 启动页首次启动引导选图页面取消
     */
    String ALBUM_PICK_CANCEL="mtdz_first_launch_pick_pic_cancel_click";

    /**
     * 首页tab上
     */
    String HOMEPAGE_WODE_ID = "meiyin_homepage_wode";
    /**
     * 首页tab点击
     */
    String HOMEPAGE_TAB_HOME_SHOW = "mtdz_tabpage_home";
    /**
     * Has the same mtdz_tabpage_ stem as HOMEPAGE_TAB_HOME_SHOW and differs only in the tab
     * suffix. The whole string is the identifier, so a change to the stem must be made in all four
     * tab constants together.
     */
    String HOMEPAGE_TAB_EFFECTS_SHOW = "mtdz_tabpage_effects";
    /**
     * Another tab event with the same mtdz_tabpage_ stem. The survey constants below extend
     * mtdz_tabpage_explore with longer suffixes, so they share this text as a prefix but are
     * separate identifiers.
     */
    String HOMEPAGE_TAB_EXPLORE_SHOW = "mtdz_tabpage_explore";
    /**
     * Last of the four tab events. Its value is distinct from HOMEPAGE_WODE_ID, which uses the
     * meiyin_ prefix even though the comment above places both on the home tabs.
     */
    String HOMEPAGE_TAB_USER_SHOW = "mtdz_tabpage_user";
    /**
     * 首页tab显示
     */
    String HOMEPAGE_SHOW = "mtdz_tabhost_show";
    /**
     * tab页
     */
    String TAB_PARAM = "tab名";
    /**
     * 分享友好引导关闭点击 ok
     */
    String SHARE_SAVE_CLICK = "mtdz_share_save_click";
    /**
     * 分享友好引导显示 ok
     */
    String SHARE_DIALOG_SHOW = "mtdz_share_float_show";
    /**
     * 分享到的平台
     */
    String SHARE_CHANNEL_PARAM = "分享到的平台";
    /**
     * 分享友好引导分享 ok
     */
    String SHARE_CHANNEL_CLICK = "mtdz_shareicon_click";
    /**
     * 分享页面
     */
    String SHARE_PAGE_PARAM = "分享页面";

    /**
     * 首页头部广告点击 ok
     */
    String HOMEPAGE_AD_CLICK = "mtdz_homepage_ad_click";
    /**
     * 首页头部广告显示 ok
     */
    String HOMEPAGE_AD_SHOW = "mtdz_homepage_ad_show";
    /**
     * 广告ID
     */
    String AD_PARAM = "广告ID";
    /**
     * bannerID
     */
    String BANNER_PARAM = "bannerID";
    /**
     * 分类ID
     */
    String CATEGORY_PARAM = "分类ID";
    /**
     * 组合包ID
     */
    String COMBINATION_PARAM = "组合包ID";

    /**
     * 首页tab上 版本信息
     */
    String VERSION_PARAM = "版本";


    /**
     * 个人中心引导页显示
     */
    String ACCOUNT_GUIDE_SHOW = "mtdz_accountguide_show";
    /**
     * 个人中心引导页关闭
     */
    String ACCOUNT_CLOSE_CLICK = "mtdz_accountguide_close_click";
    /**
     * 个人中心引导页注册
     */
    String ACCOUNT_REGISTER_CLICK = "mtdz_accountguide_register_click";
    /**
     * 个人中心引导页登录
     */
    String ACCOUNT_LOGIN_CLICK = "mtdz_accountguide_login_click";


    /**
     * 调查-拆分点击
     */
    String INVESTIGATE_ITEM_CLICK = "mtdz_tabpage_explore_survey_click";
    /**
     * 调查-拆分显示
     */
    String INVESTIGATE_ITEM_SHOW = "mtdz_tabpage_explore_survey_show";
    /**
     * 调查-确认预约
     */
    String INVESTIGATE_NEXT_GROUP_ACCEPT = "mtdz_tabpage_explore_survey_recommend_accept_click";
    /**
     * 调查-取消预约
     */
    String INVESTIGATE_NEXT_GROUP_CANCEL = "mtdz_tabpage_explore_survey_recommend_deny_click";
    /**
     * 调查-推荐显示
     */
    String INVESTIGATE_NEXT_GROUP_SHOW = "mtdz_tabpage_explore_survey_recommend_show";
    /**
     * 调查-结果页显示
     */
    String INVESTIGATE_RESULT_SHOW = "mtdz_tabpage_explore_survey_result_show";
    /**
     * 调查ID
     */
    String INVESTIGATE_PARAM = "调查ID";


    /**
     * APP -商品详情优惠券领取点击
     */
    String APP_GOODS_DETAIL_COUPON_CLICK = "mtdz_productdetail_coupon_click";
    /**
     * APP -商品详情优惠券显示
     */
    String APP_GOODS_DETAIL_COUPON_SHOW = "mtdz_productdetail_coupon_show";

    /**
     * APP-商品详情优惠券领取弹窗显示
     */
    String APP_GOODS_DETAIL_GET_COUPON_DIALOG_ID = "mtdz_productdetail_cuxiao_lingqu";
    /**
     * APP-商品详情优惠券领取显示
     */
    String APP_GOODS_DETAIL_COUPON_DIALOG_SHOW_ID = "mtdz_productdetail_cuxiao_show";

    /**
     * Key label for the coupon identifier. It sits next to the mtdz_productdetail coupon events
     * above, though the file does not tie it to any one event.
     */
    String COUPON_PARAM = "优惠券ID";


    /**
     * APP - 商品到货通知点击
     */
    String GOODS_DETAIL_SUBSCRIBE_ID = "mtdz_productdetail_arrivalnotice_click";
    /**
     * APP - 到货通知推送点击
     */
    String PUSH_ARRIVAL_CLICK = "mtdz_arrivalnoticepush_click";
    /**
     * APP - 商品详情优惠券领取弹窗按钮点击
     */
    String GOODS_DETAIL_COUPON_POPUP_CLICK="mtdz_productdetail_couponpopup_click";

    /**
     * APP - 商品详情优惠券领取弹窗按钮显示
     */
    String GOODS_DETAIL_COUPON_POPUP_SHOW="mtdz_productdetail_couponpopup_show";

    /**
     * APP - 开通推送
     */
    String PUSH_OPEN = "meiyin_push_open";
    /**
     * APP - 关闭推送
     */
    String PUSH_CLOSE = "meiyin_push_close";

    /**
     * APP -商品详情查看按钮点击
     */
    String GOODS_DETAIL_CLICK_DETAIL_IMAGE = "mtdz_productdetail_detaillist_click";

    /**
     * APP-商品设计引导页显示
     */
    String GOODS_DETAIL_GUIDE_DESIGN_SHOW_ID="mtdz_productdetail_dialog_view";

    /**
     * APP-商品设计引导点击点击
     *
     */
    String GOODS_DETAIL_GUIDE_DESIGN_CLICK_ID="mtdz_productdetail_dialog_goclick";


    /**
     * 入口参数
     */
    String PUSH_DIALOG_PARAM = "入口参数";


    /**
     * APP-定制页面-添加文字
     */
    String CUSTOM_MATERIAL_ENTRY_TEXT = "mtdz_design_text_click";

    /**
     * APP-定制页面-添加贴纸
     */
    String CUSTOM_MATERIAL_ENTRY_STICKER = "mtdz_design_sticker_click";

    /**
     * APP-定制页面-添加模板
     */
    String CUSTOM_MATERIAL_ENTRY_TEMPLATE = "mtdz_design_template_click";

    /**
     * APP-定制页面-添加相册
     */
    String CUSTOM_MATERIAL_ENTRY_ALBUM = "mtdz_design_photo_click";

    /**
     * APP-定制页面-添加组合包
     */
    String CUSTOM_MATERIAL_ENTRY_COMBO = "mtdz_design_combo_click";

    /**
     * 订单物流更多tab
     */
    String LOGISTICS_MORE_ID = "meiyin_express_home";

    /**
     * 订单详情 图片浮层点击click
     */
    String ORDER_DETAIL_PICTURE_FUCENG = "meiyin_orderdetail_picture_fuceng";

    /**
     * 订单详情 图片顺推 hold点击 hold（订单详情）
     */
    String ORDER_DETAIL_PICTURE_HOLD = "meiyin_orderdetail_picture_hold";

    /**
     * 首页tab更多按钮点击
     */
    String HOMEPAGE_ABOUT_ME_CL_MORE_ID = "meiyin_grzx_home";

    /**
     * Uses the same meiyin_..._home ending as LOGISTICS_MORE_ID and HOMEPAGE_ABOUT_ME_CL_MORE_ID.
     * Each string is distinct, so each one names a separate event.
     */
    String ORDER_DETAIL_MORE_ID = "meiyin_orderdetail_home";
    /**
     * Another meiyin_..._home event. It differs from ORDER_DETAIL_MORE_ID only in the page part of
     * the string, so a typo in either value would turn it into a different identifier.
     */
    String MY_ORDER_MORE_ID = "meiyin_myorder_home";

    //首页引导条点击
    String HOME_TEMPLATE_GUIDE_CLICK = "mtdz_tabpage_home_change_pic_click";

    //首页引导显示
    String HOME_TEMPLATE_GUIDE_SHOW = "mtdz_tabpage_home_change_pic_show";
    /**
     * 定制调取相机点击
     */
    String DESIGN_CHANGE_PHOTO = "mtdz_design_changephoto";


    //首页引导转原版点击
    String HOME_NATIVE_GUIDE_CLICK = "mtdz_tabpage_home_guide_to_native_click";

    //首页引导转原版显示
    String HOME_NATIVE_GUIDE_SHOW = "mtdz_tabpage_home_guide_to_native_show";

    /*原生定制页面 进入页面点击*/
    String DESIGN_SHOW = "mtdz_design_show";

    /**
     * 定制页-组合包点击
     */
    String DESIGN_COMBO_HOT_PACKAGE_CLICK = "mtdz_design_combo_hot_package_click";
    /**
     * 定制页-组合包下载点击
     */
    String DESIGN_COMBO_DOWNLOAD_PACKAGE_CLICK = "mtdz_design_combo_download_click";


    /**
     * 素材包参数
     */
    String STICKER_BUNDLE_PARAM = "贴纸包ID";

    /**
     * 定制页-更多点击
     */
    String DESIGN_MORE_CLICK = "mtdz_design_more_click";

    /**
     * 定制页-模板点击
     */
    String CUSTOM_TEMPLATE_HOT_PACKAGE_CLICK = "mtdz_design_template_hot_package_click";
    /**
     * 定制页-模板下载点击
     */
    String CUSTOM_TEMPLATE_DOWNLOAD_PACKAGE_CLICK = "mtdz_design_template_download_click";
    /**
     * 模板ID
     */
    String TEMPLATE_PARAM = "模板ID";

    /*原生定制页面 贴纸tab类目点击*/
    String DESIGN_STICKER_CATEGORY_CLICK = "mtdz_design_stickerspic_click";
    /**
     * A key label even though the name lacks the _PARAM suffix. Its value is Chinese text like the
     * other keys, not an event string, so callers must not send it as an event name.
     */
    String STICKER_CATEGORY = "贴纸二级分类ID";

    /*原生定制页面 贴纸只要选中就上报*/
    String STICKER_PARAM = "贴纸ID";

    /**
     * 定制页-更多贴纸点击
     */
    String DESIGN_STICKERS_HOT_CLICK = "mtdz_design_stickers_hot_click";
    /**
     * 定制页-更多贴纸下载点击
     */
    String DESIGN_STICKERS_DOWNLOAD_CLICK = "mtdz_design_stickers_download_click";

    /*原生定制页面 样式点击*/
    String ART_PARAM = "风格画ID";

    /**
     * Uses the meiyin_ prefix, unlike the mtdz_design events around it. The prefix is part of the
     * identifier, so it is a separate event from any mtdz_design one. ART_PARAM above is the key
     * label declared beside it.
     */
    String DESIGN_ART = "meiyin_dingzhi_prisma_select";
    /**
     * A sibling of DESIGN_ART that differs only in the middle word. SKETCH_PARAM on the next line
     * is the key label declared beside it.
     */
    String DESIGN_SKETCH = "meiyin_dingzhi_shouhui_select";
    /**
     * Key label declared beside DESIGN_SKETCH. Like ART_PARAM, its value is plain Chinese text,
     * not an identifier.
     */
    String SKETCH_PARAM = "手绘自拍ID";

    /*原生定制页面 保存&返回点击*/
    String DESIGN_BACK = "mtdz_design_cancel";
    /**
     * The save counterpart of DESIGN_BACK in the same mtdz_design group. SDK_DESIGN_SAVE below is
     * a separate constant with a meiyin_sheji value, so the two are different events despite the
     * similar names.
     */
    String DESIGN_SAVE = "mtdz_design_save";

    /*原生定制页面 无效果*/
    String DESIGN_NO_EFFECT = "mtdz_design_noeffect";
    /**
     * Key label for the effect number. It is declared after DESIGN_NO_EFFECT, but the file does
     * not link the two.
     */
    String EFFECT_NUMBER_PARAM = "效果编号";

    /**
     * Holds exactly the same text as PUSH_DIALOG_PARAM. As string literals they are one interned
     * object, so == and equals both return true. Changing only one of them would split what is
     * currently a single key into two.
     */
    String ENTRANCE_PARAM = "入口参数";

    /**
     * A meiyin_productdetail event. Other product-detail events in this file use
     * mtdz_productdetail, and the two prefixes produce distinct identifiers.
     */
    String GOODS_DETAIL_SHARE_ID = "meiyin_productdetail_share";

    /**
     * Same meiyin_productdetail_ stem as GOODS_DETAIL_SHARE_ID. Only the last word differs, so
     * that suffix is the only thing that sets the two events apart.
     */
    String GOODS_DETAIL_CUSTOMER_SERVICE="meiyin_productdetail_kefu";

    /**
     * 商品详情页 返回按钮
     */
    String GOODS_DETAIL_BACK_ID = "meiyin_productdetail_back";


    /**
     * 商品详情-组合页面头卡-PV
     */
    String STORE_COMBINATION_PAGE_SHOW = "mtdz_storepage_combo_show";

    /**
     * 商品详情-贴纸页面头卡-PV
     */
    String STORE_STICKER_PAGE_SHOW = "mtdz_storepage_sticker_show";

    /**
     * 商品详情-模板页面头卡-PV
     */
    String STORE_TEMPLATE_PAGE_SHOW = "mtdz_storepage_template_show";

    /**************************************************************************************/

    /**
     * 商品详情-组合页面-商品轮播点击
     */
    String STORE_COMBINATION_GOODS_SELECT_CLICK = "mtdz_store_combo_productlist_click";

    /**
     * 商品详情-组合页面-商品轮播-PV
     */
    String STORE_COMBINATION_GOODS_SELECT_SHOW = "mtdz_store_combo_productlist_show";

    /**
     * 商品详情-组合页面-组合包点击
     */
    String STORE_COMBINATION_PACKAGE_CLICK = "mtdz_store_combo_package_click";

    /**
     * 商品详情-组合页面-组合包-PV
     */
    String STORE_COMBINATION_PACKAGE_SHOW = "mtdz_store_combo_package_show";

    /**************************************************************************************/

    /**
     * 商品详情-贴纸页面-商品轮播点击
     */
    String STORE_STICKER_GOODS_SELECT_CLICK = "mtdz_store_sticker_productist_click";

    /**
     * 商品详情-贴纸页面-商品轮播-PV
     */
    String STORE_STICKER_GOODS_SELECT_SHOW = "mtdz_store_sticker_productlist_show";

    /**
     * 商品详情-贴纸页面-贴纸包点击
     */
    String STORE_STICKER_PACKAGE_CLICK = "mtdz_store_sticker_package_click";

    /**
     * 商品详情-贴纸页面-贴纸包-PV
     */
    String STORE_STICKER_PACKAGE_SHOW = "mtdz_store_sticker_package_show";

    /**************************************************************************************/

    /**
     * 商品详情-模板页面-商品轮播点击
     */
    String STORE_TEMPLATE_GOODS_SELECT_CLICK = "mtdz_store_template_productlist_click";

    /**
     * 商品详情-模板页面-商品轮播-PV
     */
    String STORE_TEMPLATE_GOODS_SELECT_SHOW = "mtdz_store_template_productlist_show";

    /**
     * 商品详情-模板页面-模板包点击
     */
    String STORE_TEMPLATE_PACKAGE_CLICK = "mtdz_store_template_package_click";

    /**
     * 商品详情-模板页面-模板包-PV
     */
    String STORE_TEMPLATE_PACKAGE_SHOW = "mtdz_store_template_package_show";

    /**************************************************************************************/

    /**
     * 商品详情-组合详情页面-使用点击
     */
    String STORE_COMBINATION_DETAIL_USE_CLICK = "mtdz_store_combo_detail_use_click";

    /**
     * 商品详情-组合详情页面-下载点击
     */
    String STORE_COMBINATION_DETAIL_DOWNLOAD_CLICK = "mtdz_store_combo_detail_down_click";


    /**
     * 商品详情-组合详情页面-使用-PV
     */
    String STORE_COMBINATION_DETAIL_USE_SHOW = "mtdz_store_combo_detail_use_show";

    /**
     * 商品详情-组合详情页面-下载-PV
     */
    String STORE_COMBINATION_DETAIL_DOWNLOAD_SHOW = "mtdz_store_combo_detail_down_show";

    /**************************************************************************************/

    /**
     * 商品详情-贴纸详情页面-使用点击
     */
    String STORE_STICKER_DETAIL_USE_CLICK = "mtdz_store_sticker_detail_use_click";

    /**
     * 商品详情-贴纸详情页面-下载点击
     */
    String STORE_STICKER_DETAIL_DOWNLOAD_CLICK = "mtdz_store_sticker_detail_down_click";


    /**
     * 商品详情-贴纸详情页面-使用-PV
     */
    String STORE_STICKER_DETAIL_USE_SHOW = "mtdz_store_sticker_detail_use_show";

    /**
     * 商品详情-贴纸详情页面-下载-PV
     */
    String STORE_STICKER_DETAIL_DOWNLOAD_SHOW = "mtdz_store_sticker_detail_down_show";

    /**************************************************************************************/

    /**
     * 商品详情-模板详情页面-使用点击
     */
    String STORE_TEMPLATE_DETAIL_USE_CLICK = "mtdz_store_template_detail_use_click";

    /**
     * 商品详情-模板详情页面-下载点击
     */
    String STORE_TEMPLATE_DETAIL_DOWNLOAD_CLICK = "mtdz_store_template_detail_down_click";


    /**
     * 商品详情-模板详情页面-使用-PV
     */
    String STORE_TEMPLATE_DETAIL_USE_SHOW = "mtdz_store_template_detail_use_show";

    /**
     * 商品详情-模板详情页面-下载-PV
     */
    String STORE_TEMPLATE_DETAIL_DOWNLOAD_SHOW = "mtdz_store_template_detail_down_show";

    /**************************************************************************************/

    /*原生定制更多素材使用-hot*/
    String MORE_MATERIAL_COMBINATION_USE = "mtdz_design_combo_use";
    /**
     * Sticker version of the _use events. The value uses the plural "stickers" to match the
     * mtdz_design_stickers_ strings above, so it shares their stem.
     */
    String MORE_MATERIAL_STICKERS_USE = "mtdz_design_stickers_use";
    /**
     * Template version of the _use events. Each of the three constants in this group ends in _use,
     * which separates them from the _hot_package_click events of the same material.
     */
    String MORE_MATERIAL_TEMPLATE_USE = "mtdz_design_template_use";

    /*原生定制更多素材使用-download*/
    String MORE_MATERIAL_COMBINATION_DOWNLOAD = "mtdz_design_combo_download";
    /**
     * Differs from DESIGN_STICKERS_DOWNLOAD_CLICK only by the missing _click suffix. The two are
     * separate events, so pick the constant by name rather than by a shortened form of the value.
     */
    String MORE_MATERIAL_STICKERS_DOWNLOAD = "mtdz_design_stickers_download";
    /**
     * Same pattern for templates: it differs from CUSTOM_TEMPLATE_DOWNLOAD_PACKAGE_CLICK only by
     * the missing _click suffix. Keep the two distinct.
     */
    String MORE_MATERIAL_TEMPLATE_DOWNLOAD = "mtdz_design_template_download";

    /**
     * 设计页面-保留设计弹窗
     */
    String SDK_CUSTOM_KEEP_DIALOG_CONFIRM = "meiyin_sheji_reset";
    /**
     * Cancel counterpart of SDK_CUSTOM_KEEP_DIALOG_CONFIRM. The pair share the meiyin_sheji_ stem
     * and differ only in the last word.
     */
    String SDK_CUSTOM_KEEP_DIALOG_CANCEL = "meiyin_sheji_cancel";
    /**
     * 设计页面
     */
    String SDK_DESIGN_SHOW = "meiyin_sheji_view";
    /**
     * SDK_-prefixed twin of DESIGN_BACK, but with a meiyin_sheji value instead of an mtdz_design
     * value. The SDK_ and non-SDK constants therefore report different events.
     */
    String SDK_DESIGN_BACK = "meiyin_sheji_back";
    /**
     * SDK_ twin of DESIGN_SAVE, with a distinct meiyin_sheji value, so the two constants report
     * different events.
     */
    String SDK_DESIGN_SAVE = "meiyin_sheji_baocun";
    /**
     * SDK_ twin of CUSTOM_MATERIAL_ENTRY_TEXT. The values differ, so swapping one constant for the
     * other changes which event is recorded.
     */
    String SDK_CUSTOM_MATERIAL_ENTRY_TEXT = "meiyin_sheji_ziti";
    /**
     * SDK_ twin of CUSTOM_MATERIAL_ENTRY_STICKER, with a separate meiyin_sheji value.
     */
    String SDK_CUSTOM_MATERIAL_ENTRY_STICKER = "meiyin_sheji_sucai";
    /**
     * SDK_ twin of CUSTOM_MATERIAL_ENTRY_TEMPLATE, again with a separate value.
     */
    String SDK_CUSTOM_MATERIAL_ENTRY_TEMPLATE = "meiyin_sheji_moban";
    /**
     * SDK_ twin of CUSTOM_MATERIAL_ENTRY_ALBUM. The SDK_ set has no combo entry to match
     * CUSTOM_MATERIAL_ENTRY_COMBO.
     */
    String SDK_CUSTOM_MATERIAL_ENTRY_ALBUM = "meiyin_sheji_xiangce";

    /*商品详情页，购买&兴趣专区字段*/
    /**
     * 商品详情页购买_id
     */
    String GOODS_DETAIL_BUY_ID = "meiyin_productdetail_enter";
    /**
     * 支付页面展现id
     */
    String PAYMENT_VIEW_ID = "meiyin_payment_view";
    /**
     * 兴趣专区—设计按钮点击
     */
    String GOODS_DETAIL_CLICK_DESIGN_ID = "meiyin_productdetail_dingzhi";

    /**
     * 兴趣专区—美化按钮点击
     */
    String GOODS_DETAIL_ENTER_DESIGN_ID = "meiyin_productdetail_meihua";

    /**
     * 兴趣专区—属性选择点击
     */
    String GOODS_DETAIL_SELECT_PROPERTIES_ID = "meiyin_productdetail_shuxing";

    /**
     * 兴趣专区—展示区商品详情tab
     */
    String GOODS_DETAIL_DESCRIPTION_ID = "meiyin_productdetail_xiangqing";

    /**
     * 商品详情页展现
     */
    String GOODS_DETAIL_SHOW_ID = "meiyin_productdetail_view";

    /**-----------------------商品详情页相关TAG-----------------------------**/
    /**
     * 评论区，用户照片点击
     */
    String GOODS_DETAIL_COMMENT_PIC_ID = "meiyin_productdetail_pinglun_youtu";

    /**
     * 评论区，全部用户晒图点击
     */
    String GOODS_DETAIL_COMMENT_ALL_ID = "meiyin_productdetail_pinglun_all";
    /**
     * 商品详情评论图片点击
     */
    String GOODS_DETAIL_COMMENT_CLICK_PIC_ID = "meiyin_productdetail_pinglun_pic";

    /*商品详情评论点击*/
    String GOODS_DETAIL_COMMENT_ID = "meiyin_productdetail_pinglun";

    /**
     * 商品详情推荐手机模板-展现
     */
    String GOODS_DETAIL_RECOMMEND_VIEW_ID = "meiyin_tuijian_productdetail_view";

    /**
     * 商品详情推荐手机模板-点击
     */
    String GOODS_DETAIL_RECOMMEND_CLICK_ID = "meiyin_tuijian_productdetail_click";


    /**-----------------------模板页相关TAG-----------------------------**/

    String TEMPLATE_LIST_GOODS_CLICK = "meiyin_taoban_goods";
    /**
     * 模板页我的中心click
     */
    String TEMPLATE_LIST_MY_CENTER = "meiyin_taoban_wode";

    /**
     * 模板页分享click
     */
    String TEMPLATE_LIST_SHARE_CLICK = "meiyin_taoban_share";

    /**
     * 模板页返回click
     */
    String TEMPLATE_LIST_BACK_CLICK = "meiyin_taoban_back";

    /**
     * 模板页banner上报 view
     */
    String TEMPLATE_LIST_BANNER_VIEW = "meiyin_taoban_banner_view";

    /**
     *
     * 模板页view
     */
    String TEMPLATE_LIST_VIEW = "meiyin_taoban_view";

    /**
     * 模板页商品 view
     */
    String TEMPLATE_LIST_GOODS_VIEW = "meiyin_taoban_goods_view";

    /**
     * 商品-组合IDs参数
     */
    String GOODS_COMBINATION_PARAM = "商品-组合IDs";

    /**
     * 商品-模板IDs参数
     */
    String GOODS_TEMPLATE_PARAM = "商品-模板IDs";

    /**
     * 商品ID
     */
    String GOODS_PARAM = "商品ID";

    /**
     * A meiyin_productdetail event like those above, declared after the key labels rather than
     * with the other product-detail events. Its position in the file has no effect on its value.
     */
    String GOODS_DETAIL_SKU_GUAN = "meiyin_productdetail_sku_guan";

    /******************************************************************************************/
    /********************************3D透视壁纸开始*********************************************/
    /**
     * 3D壁纸透视区商品轮播点击
     */
    String CLOUD_EFFECT_GOODS_CLICK = "mtdz_cloud_effect_click";

    /**
     * 3D壁纸透视区商品轮播曝光
     */
    String CLOUD_EFFECT_GOODS_SHOW = "mtdz_cloud_effect_show";

    /**
     * 3D壁纸透视区保存到相册点击
     */
    String CLOUD_EFFECT_SAVE_IMAGE = "mtdz_cloud_effect_saveimage";

    /******************************************************************************************/
    /********************************3D透视壁纸结束*********************************************/
}
