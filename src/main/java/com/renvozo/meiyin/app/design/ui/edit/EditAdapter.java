package com.renvozo.meiyin.app.design.ui.edit;

import android.graphics.Bitmap;

import com.renvozo.meiyin.bean.CustomBean;

/**
 * Package-private: only types in this package can implement or use it.
 */
interface EditAdapter {

    String getPhotoPath();

    /**
     * 换一个新的选择了的照片
     *
     * @param photoPath 照片路径
     */
    void setPhoto(String photoPath);

    boolean isVertical();

    /**
     * 插画相关的是否有背景
     */
    boolean isComicsHasBg();

    /**
     * 获取插画的local path
     */
    String getComicsPath();

    String getComicsPhotoPath();

    /**
     * 是否已经选择了照片
     *
     * @return 是否有照片
     */
    boolean isPhotoNotNull();

    void setChangeSideEnable(boolean enable);

    /**
     * 进度条是否是显示的
     *
     * @return true：显示
     */
    boolean isProgressBarVisible();

    /**
     * cartoon cut素材 面对面切换
     *
     * @param isThumbnail 是否是缩略图
     * @param image       bitmap
     */
    void setPhotoImage(Bitmap image, boolean isThumbnail);


    /**
     * The caller passes the path explicitly instead of relying on getPhotoPath.
     */
    Bitmap getOriginalBitmap(String rotationPhotoPath, boolean isThumbnail);

    /**
     * 获取当前background的 commodity id
     */
    String getGoodsID();

    /**
     * 选中式素材时 设置当前选中的material
     * @param index
     */
    CustomBean.MaterialEntry setCurrentMaterialEntry(int index);

    /**
     * 获取当前选中的material
     */
    CustomBean.MaterialEntry getCurrentMaterialEntry();

    /**
     * Returns a Material, not a MaterialEntry like the two methods above.
     */
    CustomBean.Material getCurrentSecondMaterial();

}
