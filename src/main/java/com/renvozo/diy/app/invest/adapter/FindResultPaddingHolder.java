/*
 * Holder for spacer rows. It keeps the inflated view, and its bind does nothing with the data.
 */
package com.renvozo.diy.app.invest.adapter;

import android.view.View;

import com.renvozo.diy.app.invest.model.IdeaItem;

public class FindResultPaddingHolder extends FindResultHolder {

    public FindResultPaddingHolder(View itemView) {
        super(itemView);
    }

    public void bindPadding(IdeaItem data, int position) {
    }

    @Override
    public void bindData(Object data, int position) {
        bindPadding((IdeaItem) data, position);
    }
}
