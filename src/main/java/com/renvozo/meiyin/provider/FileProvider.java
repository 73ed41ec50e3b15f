/*
 * Subclasses the support library FileProvider without changing any behaviour.
 */
package com.renvozo.meiyin.provider;

public class FileProvider extends android.support.v4.content.FileProvider {}
