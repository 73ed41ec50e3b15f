/*
 * Base for goods-list rows: subclasses fill the protected view fields from their own layouts, and
 * the base bind sets only the title from the bean's main heading. Subclasses call initBuyText to
 * set the buy button's label.
 */
package com.renvozo.meiyin.app.template.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.template.model.BaseGoodsBean;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public abstract class BaseGoodsHolder<T extends BaseGoodsBean> extends RecyclerBaseHolder<T> {

    public static final String GOODS_TYPE_PHOTO = "photo";
    public static final String GOODS_TYPE_CUSTOM = "custom";

    protected TextView mMainTitleTv;
    protected TextView mUnitTv;
    protected TextView mBuyTv;
    protected TextView mPriceTv;
    protected ImageView mGoodsIv;

    public BaseGoodsHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(T t, int position) {
        mMainTitleTv.setText(t.mainHeading);
    }

    /**
     * Shows the buy button and picks its label by type: "photo" and "custom" each have their own
     * string, and any other value, null included, gets the generic buy label.
     */
    protected void initBuyText(String goodsType) {
        mBuyTv.setVisibility(View.VISIBLE);
        if (GOODS_TYPE_PHOTO.equals(goodsType)) {
            mBuyTv.setText(R.string.meiyin_template_recommend_buy_photo);
        } else if (GOODS_TYPE_CUSTOM.equals(goodsType)) {
            mBuyTv.setText(R.string.meiyin_sku_dialog_custom);
        } else {
            mBuyTv.setText(R.string.meiyin_custom_detail_to_buy);
        }
    }

}
