/*
 * Declares the two sides of the design activity's MVP contract. The view is a LifecycleOwner that
 * shows download progress and restore loading, and reports failed order-data restores. The
 * presenter saves and restores its state through Bundles, is wired to the edit and custom
 * presenters, and requests custom data from a DesignLaunchParams.
 */
package com.renvozo.meiyin.app.design.activity;

import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;

import com.renvozo.meiyin.app.common.mvp.contract.Contract;
import com.renvozo.meiyin.app.common.mvp.presenter.IBasePresenter;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.app.design.edit.EditContract;

public interface ActivityContract {

    interface View extends LifecycleOwner, Contract.View {

        boolean isActive();

        void setDownloadProgress(int progress);

        void setRestoreLoadingVisible(boolean visible, boolean fromCache);

        void showDownloadLoading();

        void onRestoreOrderDataFailed(boolean fromOrder);
    }

    interface Presenter extends IBasePresenter<View> {

        void onRestoreInstanceState(Bundle savedInstanceState);

        void onSaveInstanceState(Bundle outState);

        Presenter setEditPresenter(EditContract.Presenter editPresenter);

        Presenter setCustomPresenter(CustomContract.Presenter customPresenter);

        void requestCustomData(DesignLaunchParams params);
    }
}
