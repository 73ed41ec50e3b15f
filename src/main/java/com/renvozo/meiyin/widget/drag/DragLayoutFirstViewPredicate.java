/*
 * Adapts a DragLayout to the Predicate interface: test casts its argument to View and returns the
 * answer of the layout's bridge$lambda$0$DragLayout, while and, negate and or build composite
 * predicates through Predicate$$CC.
 */
package com.renvozo.meiyin.widget.drag;

import android.view.View;

import com.renvozo.meiyin.util.function.Predicate;
import com.renvozo.meiyin.util.function.Predicate$$CC;

final class DragLayoutFirstViewPredicate implements Predicate {
    private final DragLayout dragLayout;

    DragLayoutFirstViewPredicate(DragLayout dragLayout) {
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
