/*
 * Contract for holders that carry one data item: store, then read.
 */
package com.renvozo.meiyin.app.common.holder;

/***
 * @描述 统一获取与设置数据的方法定义
 */
public interface BaseViewHolder<T> {
    T getData();

    void setData(T data);
}
