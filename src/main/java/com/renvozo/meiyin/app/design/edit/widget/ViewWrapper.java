/*
 * Exposes a view's layout height as a getter/setter pair. @Keep preserves both methods during code
 * shrinking so they can be found by name through reflection.
 */
package com.renvozo.meiyin.app.design.edit.widget;

import android.support.annotation.Keep;
import android.view.View;

public class ViewWrapper {

    private View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    @Keep
    public int getHeight() {
        // Without layout params, the getter reads 0 and the setter does nothing. The setter calls
        // requestLayout so a new height takes effect.
        return view.getLayoutParams() == null ? 0 : view.getLayoutParams().height;
    }

    @Keep
    public void setHeight(int height) {
        if (view.getLayoutParams() == null) {
            return;
        }
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

}
