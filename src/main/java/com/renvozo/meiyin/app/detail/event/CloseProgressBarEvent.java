/*
 * A field-less event class; its type alone is the whole signal.
 */
package com.renvozo.meiyin.app.detail.event;

public class CloseProgressBarEvent {
}
