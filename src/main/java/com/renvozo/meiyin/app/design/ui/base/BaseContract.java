/*
 * Declares the presenter and view roles for the design screen's base layer, which loads goods data
 * once and saves or restores screen state across recreation.
 */
package com.renvozo.meiyin.app.design.ui.base;

import android.os.Bundle;

import com.renvozo.meiyin.app.common.presenter.IBasePresenter;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;
import com.renvozo.meiyin.bean.CustomBean;

public interface BaseContract {

	interface Presenter extends IBasePresenter<View> {

		/**
		 * Both setters return the presenter so the links to the edit and custom presenters can be
		 * chained.
		 */
		Presenter setEditPresenter(EditContract.Presenter presenter);

		Presenter setCustomPresenter(CustomContract.Presenter presenter);

		void requestCustomGoods(String spu, int sideAreaCount);

		void initDataAndLayout(CustomBean customBean);

		void onSaveInstanceState(Bundle outState);

		void onRestoreInstanceState(Bundle savedInstanceState);
	}

	interface View extends com.renvozo.meiyin.app.common.contract.BaseContract.View {

		boolean isActive();

		boolean isPermissionGranted(String permission);

		void showNoStockDialog();
	}
}
