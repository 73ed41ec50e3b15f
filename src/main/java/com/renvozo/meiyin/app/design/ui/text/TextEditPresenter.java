/*
 * Drives the text editing panel from EventBus events delivered on the main thread. Adding a new
 * text item or editing an existing one records the item state, checks once whether the first font
 * of the current material entry is on disk, and shows the edit area. When the area becomes
 * visible, font, bold and color come from the saved item state or, for a new item, from that first
 * font. Font and save clicks push the font, bold flag and cleanup through the custom presenter's
 * view. Most handlers call the custom and edit presenters, so both setters must run before events
 * arrive.
 */
package com.renvozo.meiyin.app.design.ui.text;

import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvozo.meiyin.app.common.presenter.EventBusPresenter;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutEditTextEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutTouchUpEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutViewCanceledEvent;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickMaterialEntryEvent;
import com.renvozo.meiyin.app.design.ui.text.event.AddDownLoadFontEvent;
import com.renvozo.meiyin.app.design.ui.text.event.ClickFontItemEvent;
import com.renvozo.meiyin.app.design.ui.text.event.ClickSaveTextEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.CustomGoodsBean;
import com.renvozo.meiyin.event.DownloadEvent;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.widget.ColorBar;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TextEditPresenter extends EventBusPresenter implements TextEditContract.Presenter, TextEditAdapter {

    private CustomContract.Presenter mCustomPresenter;
    private EditContract.Presenter mEditPresenter;
    private final TextEditContract.View mTextEditView;

    /**
     * Makes setDefaultSystemFont check the font file only on the first edit or add for this
     * presenter.
     */
    private boolean mHasShownEditTextArea;
    /**
     * Set when the entry's first font file was missing at that first check; slot 0 then maps to a
     * null path, the system font, and nothing in this class clears it.
     */
    private boolean mIsDefaultSystemFont;
    private boolean mIsBoldEnable;
    /**
     * Font path currently selected in the list, or null for the system font; isSelectedFont
     * compares against it.
     */
    private String mSelectedFontPath;
    /**
     * State of the text item being edited, or null right after a new text item was added.
     */
    private DragViewState mTextItemState;
    /**
     * Font downloads being tracked, keyed by download id; static, so all presenter instances share
     * it and it outlives each one.
     */
    private static SparseArray<MaterialModel> sDownloadModels = new SparseArray<>();
    private String mTextDefaultColor;
    private boolean mIsAlphaEnable;

    public TextEditPresenter(TextEditContract.View view) {
        mTextEditView = view;
        view.setTextEditAdapter(this);
    }

    /**
     * Alpha stays disabled unless the config has a non-null materialConfig; then it is enabled
     * exactly when goodsLucid is false. The Parcelable is cast, so anything other than a
     * CustomGoodsBean.Config throws ClassCastException.
     */
    public TextEditPresenter(TextEditContract.View view, String textDefaultColor, Parcelable configModelConfig) {
        mTextEditView = view;
        view.setTextEditAdapter(this);
        mTextDefaultColor = textDefaultColor;
        if (configModelConfig != null && ((CustomGoodsBean.Config)
                configModelConfig).materialConfig != null) {
            mIsAlphaEnable = !((CustomGoodsBean.Config) configModelConfig).goodsLucid;
        }
    }

    @Override
    public TextEditContract.Presenter setCustomPresenter(CustomContract.Presenter presenter) {
        mCustomPresenter = presenter;
        return this;
    }

    @Override
    public TextEditContract.Presenter setEditPresenter(EditContract.Presenter presenter) {
        mEditPresenter = presenter;
        return this;
    }

    @Override
    public TextEditContract.View getView() {
        return mTextEditView;
    }

    /**
     * Sticky, so the last posted DownloadEvent is also delivered when the presenter registers.
     * Each key is looked up among fonts registered by onAddDownLoadFont; unknown ids and non-font
     * models are skipped. At progress -1 or 100 the entry stops being tracked, but the view still
     * receives that final update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDownloadProgressChange(DownloadEvent event) {
        for (int i = 0; i < event.size(); i++) {
            MaterialModel material = sDownloadModels.get(event.keyAt(i));
            if (material != null && material.type == MaterialModel.TYPE_FONT) {
                material.progress = event.valueAt(i);
                if (material.progress == -1 || material.progress == 100) {
                    sDownloadModels.remove(event.keyAt(i));
                }
                mTextEditView.updateDownloadProgress(material);
            }
        }
    }

    @Override
    public DragViewState getTextItemState() {
        return mTextItemState;
    }

    @Override
    public boolean isAlphaEnable() {
        return mIsAlphaEnable;
    }

    @Override
    public boolean isBoldEnable() {
        return mIsBoldEnable;
    }

    @Override
    public CustomBean.MaterialEntry getMaterialEntry() {
        return mEditPresenter.getCurrentMaterialEntry();
    }

    @Override
    public String getFontPath(MaterialModel<CustomBean.Material> material, boolean isDefaultFont) {
        // Returns null only for the default slot while the system-font fallback is set; otherwise
        // it returns the path SDCardUtil builds from the material's name and package URL, so
        // material and its data must be non-null.
        return isDefaultFont && mIsDefaultSystemFont ? null : SDCardUtil.getFontPath
                (material.data.name, material.data.packageUrl);
    }

    @Override
    public boolean isSelectedFont(String font) {
        // The reference check lets two nulls match, which is how the system-font row counts as
        // selected; otherwise the strings are compared with equals.
        return mSelectedFontPath == font || (font != null && font.equals(mSelectedFontPath));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddDownLoadFont(AddDownLoadFontEvent event) {
        // A repeated download id replaces the model stored earlier.
        sDownloadModels.put(event.downloadId, event.material);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutEditText(DragLayoutEditTextEvent event) {
        // Keeping the existing item's state makes restoreTextItemState reuse its font path and
        // bold flag instead of applying defaults.
        mTextItemState = event.itemState;
        setDefaultSystemFont();
        mTextEditView.setTextEditAreaVisibility(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutViewCanceled(DragLayoutViewCanceledEvent event) {
        // Only canceling a text item closes the edit area; other categories leave it as is.
        if (event.category == DragLayout.Category.Text) {
            mTextEditView.setTextEditAreaVisibility(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutTouch(DragLayoutTouchUpEvent event) {
        mTextEditView.setPanelContainerVisibility(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickSaveText(ClickSaveTextEvent event) {
        // Item states are confirmed before anything is removed. If the saved text is null or
        // empty, the drag view is removed so no blank item stays on the canvas. Then the editing
        // reference is cleared and both the panel and the edit area are hidden.
        mCustomPresenter.confirmItemStates(true);
        if (TextUtils.isEmpty(event.text)) {
            mCustomPresenter.getView().removeDragView();
        }
        mCustomPresenter.getView().clearEditingTextView();
        mTextEditView.setPanelContainerVisibility(false);
        mTextEditView.setTextEditAreaVisibility(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomTextEditAreaVisibilityChanged(TextEditAreaVisibilityChangedEvent event) {
        if (event.visible) {
            // Only showing triggers this; hiding the area changes no state.
            ColorBar.setDefaultColor(mTextDefaultColor);
            restoreTextItemState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickFontItem(ClickFontItemEvent event) {
        // Position 0 is the default slot. With the fallback set, clicking 0 sends font id 0 with a
        // null path and allows bold. Clicking another row sends that material's id and file path,
        // with bold allowed only if its fontBoldName is non-empty.
        boolean isDefaultFont = event.position == 0;
        mSelectedFontPath = getFontPath(event.material, isDefaultFont);
        if (isDefaultFont && mIsDefaultSystemFont) {
            mCustomPresenter.getView().setFocusTextFont(0, mEditPresenter.getCurrentMaterialEntry().id, null, true);
            mIsBoldEnable = true;
        } else {
            mCustomPresenter.getView().setFocusTextFont(event.material.data.id,
                    mEditPresenter.getCurrentMaterialEntry().id, mSelectedFontPath, !TextUtils.isEmpty(event.material
                            .data.fontBoldName));
            mIsBoldEnable = !TextUtils.isEmpty(event.material.data.fontBoldName);
        }
        // The bold control and the clicked row are refreshed after the font has been applied.
        mTextEditView.setTextBoldEnable(mIsBoldEnable);
        mTextEditView.notifyFontListItemChanged(event.position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartEdit(ClickMaterialEntryEvent event) {
        // Only entries of type "text" start a new item. Clearing mTextItemState makes the later
        // restore apply first-font defaults. The Handler is bound to the main thread's looper, so
        // the edit area appears 100 ms later on that thread.
        if ("text".equals(event.type)) {
            mCustomPresenter.getView().addText(event.id);
            mTextItemState = null;
            setDefaultSystemFont();
            new Handler().postDelayed(() -> mTextEditView.setTextEditAreaVisibility(true), 100);
        }
    }

    /**
     * Only the first call does anything. If the entry's first child font has no file at its
     * SDCardUtil path, slot 0 uses the system font from then on. A null entry or an empty child
     * list leaves the flag false.
     */
    private void setDefaultSystemFont() {
        if (!mHasShownEditTextArea) {
            mHasShownEditTextArea = true;
            CustomBean.MaterialEntry entry = mEditPresenter.getCurrentMaterialEntry();
            if (entry != null && entry.childList != null && entry.childList.size() > 0) {
                CustomBean.Material material = entry.childList.get(0);
                String path = SDCardUtil.getFontPath(material.name, material.packageUrl);
                if (!new File(path).exists()) {
                    mIsDefaultSystemFont = true;
                }
            }
        }
    }

    /**
     * For a new item (null state) it applies the entry's first font and its bold flag, or the
     * system font with bold allowed, then resets the focus color. For an existing item it only
     * reads back the font path and bold flag, leaving the view's font and color as they are.
     */
    private void restoreTextItemState() {
        if (mTextItemState == null) {
            CustomBean.MaterialEntry entry = mEditPresenter.getCurrentMaterialEntry();

            if (entry != null) {
                List<CustomBean.Material> childMaterialList = entry.childList;
                if (childMaterialList != null && childMaterialList.size() > 0) {

                    CustomBean.Material material = childMaterialList.get(0);

                    if (!mIsDefaultSystemFont) {
                        mSelectedFontPath = SDCardUtil.getFontPath
                                (material.name, material.packageUrl);
                        boolean isBoldFont = !TextUtils.isEmpty(material.fontBoldName);
                        mCustomPresenter.getView().setFocusTextFont(material.id, entry.id, mSelectedFontPath,
                                isBoldFont);
                        mTextEditView.setTextBoldEnable(isBoldFont);
                    } else {
                        mSelectedFontPath = null;
                        mTextEditView.setTextBoldEnable(true);
                    }
                }
            }
            // Runs even when the entry or its child list is null or empty, so a new item always
            // gets ColorBar.DEFAULT_COLOR.
            mCustomPresenter.getView().setFocusTextColor(ColorBar.DEFAULT_COLOR);
        } else {
            mSelectedFontPath = mTextItemState.textFontPath;
            mTextEditView.setTextBoldEnable(mTextItemState.textIsBoldEnable);
        }
    }
}
