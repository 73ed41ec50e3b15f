/*
 * Shared base type that lets the results adapter create and bind its three row holders as one
 * type.
 */
package com.renvozo.diy.app.invest.adapter;

import android.view.View;

import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public abstract class FindResultHolder extends RecyclerBaseHolder {

    public FindResultHolder(View itemView) {
        super(itemView);
    }
}
