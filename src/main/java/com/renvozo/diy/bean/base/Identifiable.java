package com.renvozo.diy.bean.base;

/**
 * An item that can be told apart from others of its kind by an int key.
 */
public interface Identifiable {
    int getId();
}
