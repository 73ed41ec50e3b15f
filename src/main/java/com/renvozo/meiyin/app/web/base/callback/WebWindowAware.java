/*
 * Callbacks a web page host supplies: title changes, exit, full screen, closing the keyboard,
 * upload results and whether it floats.
 */
package com.renvozo.meiyin.app.web.base.callback;

import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

/**
 * web 窗口的交互
 */
public interface WebWindowAware {

    void onTitleChanged(String newTitle);

    void exit();

    void onWebFullScreen(boolean full);

    void closeInputMethod();

    void onUploadSuccess(List<ImageBean> result);

    boolean isFloating();

}
