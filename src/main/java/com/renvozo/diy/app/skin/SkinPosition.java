/*
 * Enumerates seven skin positions: source, background, four sides and text color.
 */
package com.renvozo.diy.app.skin;

public enum SkinPosition {
    SOURCE,
    BACKGROUND,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    TEXT_COLOR
}
