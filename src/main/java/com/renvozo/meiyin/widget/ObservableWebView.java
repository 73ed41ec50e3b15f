/*
 * A CommonWebView that reports every change of its scroll position to an optional callback. The
 * callback is set through the setter and is called from onScrollChanged after the parent class has
 * handled the change.
 */
package com.renvozo.meiyin.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvozo.webview.core.CommonWebView;

public class ObservableWebView extends CommonWebView {

    public interface OnScrollChangedCallback {
        /**
         * l and t are the new horizontal and vertical scroll origins; oldl and oldt are the
         * previous ones.
         */
        void onScroll(int l, int t, int oldl, int oldt);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A single listener; a new set replaces the old one, and null turns reporting off.
     */
    private OnScrollChangedCallback mOnScrollChangedListener;

    public OnScrollChangedCallback getOnScrollChangedListener() {
        return mOnScrollChangedListener;
    }

    public void setOnScrollChangedListener(OnScrollChangedCallback onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The parent class handles the change first, so the callback sees the view already at its
        // new scroll position.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScroll(l, t, oldl, oldt);
        }
    }
}
