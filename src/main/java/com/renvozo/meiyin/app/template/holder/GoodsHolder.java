/*
 * Goods card in the template list. It fills the inherited view fields from its layout and sets
 * price and unit text from the bean. Then it either loads the product image and shows the buy
 * button, or, for "candidate" goods, hides both and paints a placeholder background. Clicks on the
 * buy button are routed to this holder as the listener.
 */
package com.renvozo.meiyin.app.template.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;

/**
 * @description 商品Item
 */
public class GoodsHolder extends BaseGoodsHolder<TemplateBean> {

    public static final String GOODS_TYPE_CANDIDATE = "candidate";
    /**
     * Side of the square product image in pixels, computed once at class load: screen width minus
     * 55dp, halved. For example, on a 1080 px screen at density 3 this is (1080 - 165) / 2 = 457
     * with integer division.
     */
    private static final int IMAGE_SIZE = (DimenUtil.SCREEN_WIDTH - EventRecord.dip2px(55.0F)) / 2;
    private View mItemView;

    public static GoodsHolder newInstance(ViewGroup parent) {
        return new GoodsHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meiyin_template_goods_list_goods_item, parent, false));
    }

    private GoodsHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
        mGoodsIv = $(R.id.meiyin_template_goods_image_iv);
        mMainTitleTv = $(R.id.meiyin_template_goods_title_tv);
        mUnitTv = $(R.id.meiyin_template_goods_unit_tv);
        mPriceTv = $(R.id.meiyin_template_goods_price_tv);
        mBuyTv = $(R.id.meiyin_template_goods_buy_tv);
        mBuyTv.setOnClickListener(this);
    }

    @Override
    public void bindData(TemplateBean t, int position) {
        super.bindData(t, position);

        // Price and unit are cleared when the price description or the field is missing, so a
        // recycled card never keeps the previous item's text.
        if (t.priceDesc != null && !TextUtils.isEmpty(t.priceDesc.price)) {
            mPriceTv.setText(mPriceTv.getResources().getString(R.string.meiyin_sku_dialog_price, t.priceDesc.price));
        } else {
            mPriceTv.setText(null);
        }
        mUnitTv.setText(t.priceDesc != null && !TextUtils.isEmpty(t.priceDesc.unit) ?
                mPriceTv.getResources().getString(R.string.meiyin_template_goods_unit, t.priceDesc.unit) : null);
        // INVISIBLE keeps the hidden views' layout space, so candidate cards stay the same size as
        // goods cards.
        if (GOODS_TYPE_CANDIDATE.equals(t.goodsType)) {
            mBuyTv.setVisibility(View.INVISIBLE);
            mGoodsIv.setVisibility(View.INVISIBLE);
            mItemView.setBackgroundResource(R.drawable.meiyin_template_goods_candidate_image);
        } else {
            // Background and image visibility are reset because this holder may last have shown a
            // candidate.
            mItemView.setBackgroundResource(0);
            mGoodsIv.setVisibility(View.VISIBLE);
            initBuyText(t.goodsType);
            // The URL is requested at the card's image size. Center crop fills the square, and the
            // placeholder shows until the load finishes.
            String url = ImageUrlUtil.getMaxSizeImageUrl(t.picUrl, IMAGE_SIZE, IMAGE_SIZE, true);
            RequestOptions requestOptions = RequestOptions.centerCropTransform()
                    .placeholder(R.drawable.meiyin_template_list_item_default_image_bg);
            Glide.with(mItemView.getContext())
                    .load(url)
                    .apply(requestOptions)
                    .into(mGoodsIv);
        }
    }

}
