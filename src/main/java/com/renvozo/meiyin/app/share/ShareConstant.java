package com.renvozo.meiyin.app.share;

/**
 * Type strings passed to onShareClick, one for each button in the share dialog.
 */
public interface ShareConstant {

    String SAVE_ALBUM = "save_album";//保存到本地
    String WEIXIN_CIRCLE = "wechat_moments";//微信朋友圈
    String WEIXIN_FRIEND = "wechat_friend";//微信好友
    String QQ_ZONE = "qzone";//QQ空间
    String QQ_FRIEND = "qq";//QQ好友
    String SINA = "weibo";//新浪微博
    String MEIPAI = "meipai";//美拍
    String COPY_LINK = "copy_link";//复制链接
}
