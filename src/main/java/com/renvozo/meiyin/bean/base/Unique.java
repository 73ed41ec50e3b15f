/*
 * Lets objects of any type expose an int identifier.
 */
package com.renvozo.meiyin.bean.base;

public interface Unique {

    int getId();
}
