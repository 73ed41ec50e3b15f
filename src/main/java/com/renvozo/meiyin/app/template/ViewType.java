/*
 * Item view type codes for the template goods list: templates come first, then one divider, then
 * goods.
 */
package com.renvozo.meiyin.app.template;

/**
 * 模板页列表项类型
 */
public interface ViewType {
    int TYPE_TEMPLATE = 0;
    int TYPE_GOODS_DIVIDER = 1;
    int TYPE_GOODS = 2;
}
