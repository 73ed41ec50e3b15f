/*
 * A single-method interface, so a lambda can stand for it.
 */
package com.renvozo.meiyin.util.function;

/**
 * 接收一个参数、无返回值的操作
 */
public interface Consumer<T> {
    void accept(T t);
}
