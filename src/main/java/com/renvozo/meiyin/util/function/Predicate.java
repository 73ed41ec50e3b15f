/*
 * A single-method interface, so a lambda can stand for it.
 */
package com.renvozo.meiyin.util.function;

/**
 * 对一个参数进行判断
 */
public interface Predicate<T> {
    boolean test(T t);
}
