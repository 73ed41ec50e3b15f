package com.renvozo.meiyin.app.design.edit;

import android.graphics.Bitmap;

import com.renvozo.meiyin.bean.CustomBean;

/**
 * 编辑面板的Adapter，用于传递数据
 */

interface EditAdapter {

    /**
     * 最小照片的尺寸，包含宽和长
     *
     * @return 宽度和长度的数组array[0]表示宽，array[1]表示长
     */
    public int[] getMinimumPhotoSize(int skuTotalWidth);

    /**
     * 当前SKU选择的图片素材所在的路径
     *
     * @return 当前图片素材路径
     */
    public String getPhotoPath();

    /**
     * 当前SKU选择的图片素材对象是否存在
     *
     * @return 图片素材是否不为空
     */
    public boolean isPhotoNotNull();

    /**
     * 切换SKU的副面是否有效
     *
     * @param enable 表示是否有效的标志位
     */
    public void setChangeSideEnable(boolean enable);

    /**
     * Interface members are implicitly public and abstract, so the explicit public modifiers add
     * nothing; the interface itself is visible only inside this package.
     */
    public CustomBean.MaterialEntry setCurrentMaterialEntry(int sidenNo);

    /**
     * Read counterpart of the setter above, taking no side number.
     */
    public CustomBean.MaterialEntry getCurrentMaterialEntry();

    /**
     * 获取原始的SKU选择的图片素材，如果图片大小超过限制会将其压缩到固定大小，注意内存问题
     *
     * @param photoPath 当前素材的路径
     * @return 素材的bitmap对象
     */
    public Bitmap getOriginalBitmap(String photoPath);

    /**
     * 通知修改当前的SKU选择的素材大小
     */
    public void setPhotoImage(Bitmap bmp, boolean isUsedDefaultSize);

    /**
     * 获取当前的商品ID
     *
     * @return 商品ID
     */
    public String getGoodsId();

    /**
     * 获取当前的自定义面积比例，用于判断当前的面积比是否符合要求，防止用户自定义面积过大或过小
     *
     * @return 自定面积的比例
     */
    public double getCustomAreaRatio();

    public boolean isProgressBarVisible();
}
