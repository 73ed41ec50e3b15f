/*
 * Empty marker event; its type alone is the signal.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

public class BackPressedWhenTextEditVisibleEvent {
}
