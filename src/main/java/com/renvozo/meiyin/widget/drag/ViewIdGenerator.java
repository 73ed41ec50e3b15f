package com.renvozo.meiyin.widget.drag;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives the views that DragLayout creates an id no other view in the layout uses.
 */
public class ViewIdGenerator {

    /**
     * Ids handed out below API 17, starting at 1 like View.generateViewId.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated ids have the high byte nonzero, so generated ids stay below
            // 0x00FFFFFF and never collide with them. 0 is View.NO_ID, so it is skipped.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
