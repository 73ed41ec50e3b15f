/*
 * Pairs the text editing presenter with its view. The presenter receives the custom and edit
 * presenters through setters that return itself, so they can be chained. The view gets a
 * TextEditAdapter to read state from, and the presenter drives it through its visibility, bold,
 * save, font list and download progress methods.
 */
package com.renvozo.meiyin.app.design.ui.text;

import android.view.KeyEvent;

import com.renvozo.meiyin.app.common.presenter.IBasePresenter;
import com.renvozo.meiyin.app.common.presenter.IEventBusPresenter;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;

public interface TextEditContract {

    interface Presenter extends IBasePresenter<View>, IEventBusPresenter {

        Presenter setCustomPresenter(CustomContract.Presenter presenter);

        Presenter setEditPresenter(EditContract.Presenter presenter);
    }

    interface View {

        void notifyFontListItemChanged(int position);

        boolean dispatchKeyEvent(KeyEvent event);

        boolean onBackPressed();

        /**
         * The view reads font, bold and alpha state through this adapter instead of holding a
         * copy.
         */
        void setTextEditAdapter(TextEditAdapter adapter);

        void setTextSaveEnable(boolean enable);

        void onSaveTextClick();

        void setTextBoldEnable(boolean textIsBoldEnable);

        void setPanelContainerVisibility(boolean visible);

        void setTextEditAreaVisibility(boolean visible);

        boolean isTextEditAreaVisible();

        void updateDownloadProgress(MaterialModel material);
    }
}
