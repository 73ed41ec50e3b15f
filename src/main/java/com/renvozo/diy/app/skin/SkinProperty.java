/*
 * Lists the seven properties that skinning applies to; ordinals follow declaration order.
 */
package com.renvozo.diy.app.skin;

/**
 * skin属性
 *
 * 需要皮肤化的属性
 */
public enum SkinProperty {
    SOURCE,
    BACKGROUND,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    TEXT_COLOR,
}
