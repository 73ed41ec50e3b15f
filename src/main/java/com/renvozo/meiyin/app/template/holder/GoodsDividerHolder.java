/*
 * Divider row in the goods list that shows a heading and a tip line from a TemplateBean. The
 * factory inflates the divider layout, and the constructor looks up both text views once so that
 * each bind only sets text.
 */
package com.renvozo.meiyin.app.template.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

/**
 * @description 商品分割线
 */
public class GoodsDividerHolder extends RecyclerBaseHolder<TemplateBean> {

    /**
     * Passing false for attach lets the RecyclerView add the row itself.
     */
    public static GoodsDividerHolder newInstance(ViewGroup parent) {
        return new GoodsDividerHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meiyin_template_goods_list_diveder_item, parent, false));
    }

    private TextView mHeadingTv;
    private TextView mTipTv;

    private GoodsDividerHolder(View itemView) {
        super(itemView);
        mHeadingTv = $(R.id.meiyin_template_goods_divider_title_tv);
        mTipTv = $(R.id.meiyin_template_goods_divider_tip_tv);
    }

    @Override
    public void bindData(TemplateBean templateBean, int position) {
        // The main heading goes in the title and the subheading in the tip line.
        mHeadingTv.setText(templateBean.mainHeading);
        mTipTv.setText(templateBean.subHeading);
    }
}
