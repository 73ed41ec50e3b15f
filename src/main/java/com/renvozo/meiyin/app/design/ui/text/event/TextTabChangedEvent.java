package com.renvozo.meiyin.app.design.ui.text.event;

/**
 * <p>
 * 当字体tab切换时
 */
public class TextTabChangedEvent {
}
