/*
 * Applies one Drawable to one view when execute runs, choosing the slot from the SkinProperty. The
 * slot is the image of an ImageView, the background of any view, or one side of a TextView's
 * compound drawables. The view and property come from the base class and the drawable is held
 * until execute, so building and applying can happen at different times.
 */
package com.renvozo.diy.app.skin.action;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.diy.app.skin.SkinProperty;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

/**
 * 
 * 皮肤更换，功能：换背景图、换图标等
 */
public final class SkinChangeAction extends BaseSkinAction {

    private static final boolean debug = Debug.DEG;

    private Drawable drawable;

    /**
     * 皮肤更换的构造函数
     * 
     * @param view
     *            皮肤更换需要更换的控件
     * @param target
     *            键值值，详情参照{@link SkinProperty}
     * @param drawable
     *            皮肤图
     */
    public SkinChangeAction(View view, SkinProperty target, Drawable drawable) {
        super(view, target);
        this.drawable = drawable;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void execute() {
        if (debug)
            TraceLog.d("SkinChangeAction", "[SkinChangeAction] execute(): ");
        // Runs for every target before the switch. A property that matches no case, or a view of
        // the wrong type, still ends up visible; a null view fails here.
        view.setVisibility(View.VISIBLE);
        switch (target) {
            // SOURCE changes only ImageViews; any other view is left untouched apart from its
            // visibility.
            case SOURCE:
                if (view instanceof ImageView) {
                    if (debug)
                        TraceLog.d("SkinChangeAction",
                                "[SkinChangeAction] execute(): setImageDrawable");
                    ((ImageView) view).setImageDrawable(drawable);
                }

                break;
            // BACKGROUND has no type check, since every View has a background.
            case BACKGROUND:
                if (debug)
                    TraceLog.d("SkinChangeAction",
                            "[SkinChangeAction] execute(): setBackgroundDrawable");
                view.setBackgroundDrawable(drawable);
                break;
            // Each side case passes null for the other three slots, so applying TOP also clears
            // any left, right or bottom drawable the TextView had. Arguments go in left, top,
            // right, bottom order, which is why RIGHT puts the drawable third.
            case TOP:
                if (view instanceof TextView) {
                    if (debug)
                        TraceLog.d("SkinChangeAction",
                                "[SkinChangeAction] execute(): setCompoundDrawablesWithIntrinsicBounds");
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
                            null);
                }
                break;
            case BOTTOM:
                if (view instanceof TextView) {
                    if (debug)
                        TraceLog.d("SkinChangeAction",
                                "[SkinChangeAction] execute(): setCompoundDrawablesWithIntrinsicBounds");
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                            drawable);
                }
                break;
            case LEFT:
                if (view instanceof TextView) {
                    if (debug)
                        TraceLog.d("SkinChangeAction",
                                "[SkinChangeAction] execute(): setCompoundDrawablesWithIntrinsicBounds");
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
                            null);
                }
                break;
            case RIGHT:
                if (view instanceof TextView) {
                    if (debug)
                        TraceLog.d("SkinChangeAction",
                                "[SkinChangeAction] execute(): setCompoundDrawablesWithIntrinsicBounds");
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,
                            null);
                }
                break;
            default:
                break;
        }

    }

}
