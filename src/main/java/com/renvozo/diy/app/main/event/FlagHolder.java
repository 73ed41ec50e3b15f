/*
 * Immutable holder for one boolean flag, fixed when constructed.
 */
package com.renvozo.diy.app.main.event;

public class FlagHolder {
    public final boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }
}
