/*
 * Contracts for text editing. The view handles keys and the back button, shows or hides the panel
 * and the edit area, enables bold and save, refreshes font rows and shows download progress. The
 * presenter is linked to the custom and edit presenters through setters that return itself, so the
 * links can be chained.
 */
package com.renvozo.meiyin.app.design.text;

import android.view.KeyEvent;

import com.renvozo.meiyin.app.common.mvp.presenter.IBasePresenter;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.edit.EditContract;

public interface TextEditContract {

    interface View {

        boolean dispatchKeyEvent(KeyEvent event);

        boolean onBackPressed();

        void onSaveTextClick();

        boolean isTextEditAreaVisible();

        void setPanelContainerVisibility(boolean visible);

        /**
         * The presenter passes itself here from its constructor.
         */
        void setTextEditAdapter(TextEditAdapter adapter);

        void setTextEditAreaVisibility(boolean visible);

        void setTextBoldEnable(boolean enable);

        void setTextSaveEnable(boolean enable);

        void notifyFontListItemChanged(int position);

        void updateDownloadProgress(MaterialModel material);
    }

    interface Presenter extends IBasePresenter<View> {

        Presenter setCustomPresenter(CustomContract.Presenter presenter);

        Presenter setEditPresenter(EditContract.Presenter presenter);
    }
}
