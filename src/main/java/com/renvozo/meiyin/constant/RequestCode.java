package com.renvozo.meiyin.constant;

/**
 * 全局统一管理请求 RequestCode，避免重复
 */
public interface RequestCode {
    /**
     * Codes run consecutively from 1000 to 1014. A new code takes 1015 so that results from
     * different screens stay distinct.
     */
    int OPEN_ALBUM = 1000;        // 打开相册 - WebH5
    int IMAGE_CAPTURE = 1001;     // 相机拍摄 - WebH5
    int ALBUM_TO_TEMPLATE = 1002; // 打开相册后再跳转构图模版选择 - WebH5
    int CHOOSE_ADDRESS = 1003;    // 去设置地址 - WebH5
    int NOTICE_FOR_SUBSCRIBE = 1004;    // 订阅提醒
    int OPEN_ALBUM_COMMENT = 1005;// 打开相册 - 从商品评价打开相册
    int OPEN_ALBUM_DEFAULT = 1006;// 打开相册 - 默认通用的相册打开
    int OPEN_SKU = 1007;          // 跳转至规格选择页
    int LAUNCH_EDIT = 1008;       // 跳转至批量编辑照片
    int LAUNCH_SORT = 1009;       // 跳转至排序
    int LAUNCH_DESIGN = 1010;     // 跳转至设计页
    int TEMPLATE_LIST = 1011;     // 跳转至模版列表页
    int NOTIFICATION_SETTINGS = 1012; // 通知设置
    int OPEN_ALBUM_H5 = 1013;     // 打开相册 - 从H5打开相册
    int MORE_MATERIAL = 1014;     // 更多素材
}
