/*
 * Declares an empty class with no fields or methods, so instances hold no data.
 */
package com.renvozo.diy.app.skin;

public class SkinReadyEvent {
}
