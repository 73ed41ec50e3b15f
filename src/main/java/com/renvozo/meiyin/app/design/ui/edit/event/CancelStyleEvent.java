package com.renvozo.meiyin.app.design.ui.edit.event;

/**
 * 取消style.
 */

public class CancelStyleEvent {
}
