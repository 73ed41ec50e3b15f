/*
 * Holds one page of a list response: its page_size and data_list items.
 */
package com.renvozo.meiyin.bean.base;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListBean<T> {

    @SerializedName("page_size")
    public int pageSize;

    @SerializedName("data_list")
    public List<T> list;
}
