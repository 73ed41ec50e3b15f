package com.renvozo.meiyin.app.main.event;

/**
 * 检查版本更新需要的数据
 *
 */
public class CheckVersionDataEvent {
}
