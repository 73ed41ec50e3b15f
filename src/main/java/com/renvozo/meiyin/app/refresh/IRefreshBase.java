/*
 * Contract a list screen fulfils for RefreshHelper: build the request for a page number, supply
 * the parser for the list reply, and adjust parsed items before they reach the adapter. Item
 * clicks default to a no-op.
 */
package com.renvozo.meiyin.app.refresh;

import android.support.annotation.NonNull;
import android.view.View;

import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;

import java.util.List;

public interface IRefreshBase<BEAN> extends RecyclerBaseAdapter.OnItemClickListener<BEAN> {

    @NonNull
    ApiCall getApiCall(int currentPage);

    @NonNull
    ResponseUtil.Parser<List<BEAN>> getParser();

    @Override
    default void onItemClick(View view, int position, BEAN bean) {
    }

    /**
     * 如果服务器没有传一些字段，可以在这里填充。在拿到解析后的BEAN对象后，在设置给Adapter之前。
     */
    @NonNull
    List<BEAN> updateDataIfNeed(List<BEAN> list);

}
