/*
 * Marker type with no fields; creating and delivering it is the whole signal.
 */
package com.renvozo.meiyin.app.design.ui.custom.event;

public class ClickSaveDesignEvent {
}
