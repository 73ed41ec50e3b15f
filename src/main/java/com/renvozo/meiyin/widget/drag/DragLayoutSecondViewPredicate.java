/*
 * Wraps a DragLayout as a Predicate whose test calls the same bridge$lambda$0$DragLayout method as
 * DragLayoutFirstViewPredicate, so both give the same answer for a given view; and, negate and or
 * compose via Predicate$$CC.
 */
package com.renvozo.meiyin.widget.drag;

import android.view.View;

import com.renvozo.meiyin.util.function.Predicate;
import com.renvozo.meiyin.util.function.Predicate$$CC;

final class DragLayoutSecondViewPredicate implements Predicate {
    private final DragLayout dragLayout;

    DragLayoutSecondViewPredicate(DragLayout dragLayout) {
        this.dragLayout = dragLayout;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicate$$CC.and(this, predicate);
    }

    @Override
    public Predicate negate() {
        return Predicate$$CC.negate(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate$$CC.or(this, predicate);
    }

    /**
     * Any argument that is not a View makes the cast throw ClassCastException.
     */
    @Override
    public boolean test(Object obj) {
        return this.dragLayout.bridge$lambda$0$DragLayout((View) obj);
    }
}
