/*
 * Empty marker event type with no fields; it signals only by its class.
 */
package com.renvozo.meiyin.app.pay.event;

public class PayStartEvent {

}
