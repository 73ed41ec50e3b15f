/*
 * Applies a ColorStateList as a TextView's text color when the action's property is TEXT_COLOR.
 * The delegates build these actions first and call execute later, so the color list is held until
 * then.
 */
package com.renvozo.diy.app.skin.action;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.renvozo.diy.app.skin.SkinProperty;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

/**
 * 
 * 皮肤文字颜色，功能：换文字颜色 如：为底部主页面TABBAR换文字颜色
 */
public class ColorChangeAction extends BaseSkinAction {

    private static final boolean debug = Debug.DEG;
    /**
     * Held unchanged from construction until execute. A list rather than a single color lets the
     * TextView switch color by state, such as selected.
     */
    private ColorStateList colorStateList;

    /**
     * 颜色更换的构造函数
     *
     * @param v              颜色更换需要更换的控件
     * @param p              键值值，详情参照{@link SkinProperty}
     * @param colorStateList 颜色
     */
    public ColorChangeAction(View v, SkinProperty p, ColorStateList colorStateList) {
        super(v, p);
        this.colorStateList = colorStateList;
    }

    @Override
    public void execute() {
        if (debug)
            TraceLog.d("ColorChangeAction", "[ColorChangeAction] execute(): ");

        // Any property other than TEXT_COLOR, or a view that is not a TextView, makes execute a
        // no-op. A null view also counts here, since instanceof is false for null.
        switch (target) {
            case TEXT_COLOR:
                if (view instanceof TextView) {
                    if (debug)
                        TraceLog.d("ColorChangeAction",
                                "[ColorChangeAction] execute(): setTextColor");
                    ((TextView) view).setTextColor(colorStateList);
                }
                break;
            default:
                break;
        }
    }

}
