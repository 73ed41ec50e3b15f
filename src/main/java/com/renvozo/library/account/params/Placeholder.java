package com.renvozo.library.account.params;

/**
 * 占位类
 */

public class Placeholder {
}
