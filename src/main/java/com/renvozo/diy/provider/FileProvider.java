/*
 * Subclasses the support library FileProvider without adding any behavior of its own.
 */
package com.renvozo.diy.provider;

public class FileProvider extends android.support.v4.content.FileProvider {
}
