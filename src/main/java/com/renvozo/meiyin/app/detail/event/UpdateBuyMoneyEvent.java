/*
 * An immutable event that carries one money value as text.
 */
package com.renvozo.meiyin.app.detail.event;

public class UpdateBuyMoneyEvent {
    public final String money;

    public UpdateBuyMoneyEvent(String money) {
        this.money = money;
    }
}
