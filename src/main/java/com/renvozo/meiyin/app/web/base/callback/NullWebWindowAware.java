/*
 * WebWindowAware that ignores every event and reports not floating, usable where no web window is
 * attached.
 */
package com.renvozo.meiyin.app.web.base.callback;

import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

public class NullWebWindowAware implements WebWindowAware {

    private NullWebWindowAware() {
    }

    /**
     * Returns a new instance on each call rather than a shared one, so instances should not be
     * compared by identity.
     */
    public static NullWebWindowAware getInstance() {
        return new NullWebWindowAware();
    }


    @Override
    public void onTitleChanged(String newTitle) {

    }

    @Override
    public void exit() {

    }

    @Override
    public void onWebFullScreen(boolean full) {

    }

    @Override
    public void closeInputMethod() {

    }

    @Override
    public void onUploadSuccess(List<ImageBean> result) {

    }

    @Override
    public boolean isFloating() {
        return false;
    }
}
