/*
 * Lets a presenter expose the view it drives, typed by T.
 */
package com.renvozo.meiyin.app.common.presenter;

public interface IBasePresenter<T> {

    T getView();
}
