/*
 * Follows an exception's cause chain to its innermost cause; a throwable without a cause is
 * returned as is, and null gives null.
 */
package com.renvozo.fastdns.util;

/**
 * 异常处理助手类
 *
 */
public class ThrowableUtils {

    public static Throwable rootCause(Throwable exp) {
        while (exp != null && exp.getCause() != null) {
            exp = exp.getCause();
        }
        return exp;
    }

}
