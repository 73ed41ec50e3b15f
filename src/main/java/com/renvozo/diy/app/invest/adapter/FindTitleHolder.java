/*
 * Holder for the title row. Its content comes only from the layout, so binding leaves it
 * unchanged.
 */
package com.renvozo.diy.app.invest.adapter;

import android.view.View;

import com.renvozo.diy.app.invest.model.IdeaItem;

public class FindTitleHolder extends FindResultHolder {

    public FindTitleHolder(View itemView) {
        super(itemView);
    }


    public void bindTitle(IdeaItem data, int position) {
    }

    @Override
    public void bindData(Object data, int position) {
        bindTitle((IdeaItem) data, position);
    }
}
