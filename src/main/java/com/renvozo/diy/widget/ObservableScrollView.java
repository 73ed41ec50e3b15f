/*
 * Reports every scroll-position change to one optional listener after the superclass has handled
 * it, with the new horizontal and vertical offsets followed by the previous ones.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    /**
     * There is a single slot: setting a listener replaces the previous one, and null stops the
     * notifications.
     */
    private ScrollListener scrollListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != scrollListener) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public ScrollListener getOnScrollChangedListener() {
        return scrollListener;
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }
}
