package com.renvozo.library.account.widget.date.wheel;

/**
 * 滚轮选择器的数据。
 */
public interface WheelAdapter {
    /** 项数 */
    int getItemCount();

    /** 第 index 项的文字，越界时返回 null */
    String getItem(int index);

    /** 最长一项的字符数，用来确定滚轮宽度 */
    int getMaxTextLength();
}
