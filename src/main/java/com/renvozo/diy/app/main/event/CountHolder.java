/*
 * Mutable holder for one int count that can be changed after construction.
 */
package com.renvozo.diy.app.main.event;

public class CountHolder {
    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
