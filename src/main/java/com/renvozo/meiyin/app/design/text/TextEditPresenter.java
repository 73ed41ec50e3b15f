/*
 * Runs the text editing panel from main-thread EventBus handlers: adding a text item, editing an
 * existing one, picking a font and saving. It passes itself to the view as the TextEditAdapter, so
 * the font list reads the selected font path and bold flag straight from the state these handlers
 * update. setCustomPresenter and setEditPresenter must be called before any event arrives, because
 * the handlers use both without null checks. When the edit area becomes visible,
 * restoreTextItemState either sets up font, bold and color from the current entry's first font for
 * new text, or restores them from the saved drag item state.
 */
package com.renvozo.meiyin.app.design.text;

import android.os.Handler;
import android.text.TextUtils;

import com.renvozo.meiyin.app.common.mvp.presenter.BasePresenter;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutEditTextEvent;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutTouchUpEvent;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutViewCanceledEvent;
import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.edit.EditContract;
import com.renvozo.meiyin.app.design.edit.event.ClickTextEntryEvent;
import com.renvozo.meiyin.app.design.text.event.ClickFontItemEvent;
import com.renvozo.meiyin.app.design.text.event.ClickSaveTextEvent;
import com.renvozo.meiyin.app.design.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.widget.ColorBar;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TextEditPresenter extends BasePresenter<TextEditContract.View> implements TextEditAdapter, TextEditContract.Presenter {

    /**
     * Latch so the font-file check in setDefaultSystemFont runs only the first time an edit area
     * is opened by this presenter.
     */
    private boolean mHasShownEditTextArea;
    /**
     * True when the first font file of the current entry was missing at that one check; nothing
     * resets it afterward.
     */
    private boolean mIsDefaultSystemFont;
    private boolean mIsBoldEnable;
    private boolean mIsLaserGoods;
    private boolean mIsAlphaEnable;
    private String mTextDefaultColor;
    /**
     * State of the text item being edited; null means newly added text, so restoreTextItemState
     * sets up defaults instead of restoring.
     */
    private DragViewState mTextItemState;
    private EditContract.Presenter mEditPresenter;
    private CustomContract.Presenter mCustomPresenter;
    private String mSelectedFontPath;

    public TextEditPresenter(TextEditContract.View view) {
        super(view);
        getView().setTextEditAdapter(this);
    }

    /**
     * Alpha is enabled only when config is non-null and goodsLucid is false; a null config leaves
     * it false.
     */
    public TextEditPresenter(TextEditContract.View view, String defaultColor, GoodsBean.Config config, boolean isLaserGoods) {
        super(view);
        getView().setTextEditAdapter(this);
        mTextDefaultColor = defaultColor;
        mIsLaserGoods = isLaserGoods;
        if (config != null) {
            mIsAlphaEnable = !config.goodsLucid;
        }
    }

    private void restoreTextItemState() {
        if (mTextItemState == null) {
            // 初始化加粗和字体
            CustomBean.MaterialEntry entry = mEditPresenter.getCurrentMaterialEntry();
            // With no entry or no child fonts, no font is selected and only the color reset below
            // runs.
            if (entry != null) {
                List<CustomBean.Material> list = entry.childList;
                if (list != null && list.size() > 0) {
                    CustomBean.Material material = list.get(0);
                    // The first font is applied to the focused text, and bold is offered only if
                    // it has a fontBoldName; in system-font mode the path is null and bold is
                    // always allowed.
                    if (!mIsDefaultSystemFont) {
                        mSelectedFontPath = SDCardUtil.getFontPath(material.name, material.packageUrl);
                        boolean enable = !TextUtils.isEmpty(material.fontBoldName);
                        mCustomPresenter.getView().setFocusTextFont(material.id, entry.id, mSelectedFontPath, material.name, enable, material.fontBoldName, material.packageUrl);
                        mIsBoldEnable = enable;
                        getView().setTextBoldEnable(enable);
                    } else {
                        mSelectedFontPath = null;
                        mIsBoldEnable = true;
                        getView().setTextBoldEnable(true);
                    }
                }
            }
            // 恢复颜色为默认颜色
            mCustomPresenter.getView().setFocusTextColor(ColorBar.DEFAULT_COLOR);
        } else {
            // 恢复之前选中的字体
            mSelectedFontPath = mTextItemState.textFontPath;
            mIsBoldEnable = mTextItemState.textIsBoldEnable;
            getView().setTextBoldEnable(mTextItemState.textIsBoldEnable);
        }
    }

    /**
     * Checks the current entry's first font on disk once; if its file is absent, later picks of
     * position 0 map to the system font.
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

    @Override
    public String getFontPath(MaterialModel<CustomBean.Material> model, boolean isDefaultSystemFont) {
        // Returns null only when position 0 is asked for and system-font mode is on; every other
        // call, including position 0 with the font on disk, returns the SD card path.
        return isDefaultSystemFont && mIsDefaultSystemFont ? null : SDCardUtil.getFontPath(model.data.name, model.data.packageUrl);
    }

    @Override
    public CustomBean.MaterialEntry getMaterialEntry() {
        return mEditPresenter.getCurrentMaterialEntry();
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
    public boolean isSelectedFont(String fontPath) {
        // TextUtils.equals treats two nulls as equal, so the system-font row matches while the
        // selected path is null.
        return TextUtils.equals(mSelectedFontPath, fontPath) || (fontPath != null && fontPath.equals(mSelectedFontPath));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickFontItem(ClickFontItemEvent event) {
        // Position 0 is the entry's first font, which is replaced by the system font when its file
        // was missing.
        boolean isDefaultSystemFont = event.position == 0;
        mSelectedFontPath = getFontPath(event.material, isDefaultSystemFont);
        if (isDefaultSystemFont && mIsDefaultSystemFont) {
            // System font: id 0 with null path, name and bold name, and bold allowed; both
            // branches need a non-null current material entry.
            mCustomPresenter.getView().setFocusTextFont(0, mEditPresenter.getCurrentMaterialEntry().id, null, null, true, null, null);
            mIsBoldEnable = true;
        } else {
            mCustomPresenter.getView().setFocusTextFont(
                    event.material.data.id,
                    mEditPresenter.getCurrentMaterialEntry().id,
                    mSelectedFontPath,
                    event.material.data.name,
                    !TextUtils.isEmpty(event.material.data.fontBoldName),
                    event.material.data.fontBoldName,
                    event.material.data.packageUrl);
            mIsBoldEnable = !TextUtils.isEmpty(event.material.data.fontBoldName);
        }
        getView().setTextBoldEnable(mIsBoldEnable);
        getView().notifyFontListItemChanged(event.position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickMaterialEntry(ClickTextEntryEvent event) {
        mCustomPresenter.getView().addText(event.id);
        // Clearing the saved state makes the next restore set up defaults for this new text.
        mTextItemState = null;
        setDefaultSystemFont();
        // 延迟显示文本编辑区域
        new Handler().postDelayed(() -> getView().setTextEditAreaVisibility(true), 100);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickSaveText(ClickSaveTextEvent event) {
        mCustomPresenter.confirmItemStates(true);
        // TextUtils.isEmpty is true for null or zero-length text, so saving nothing removes the
        // drag view instead of keeping an empty one.
        if (TextUtils.isEmpty(event.text)) {
            mCustomPresenter.getView().removeDragView();
        }
        mCustomPresenter.getView().clearEditingTextView();
        getView().setPanelContainerVisibility(false);
        getView().setTextEditAreaVisibility(false);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutEditText(DragLayoutEditTextEvent event) {
        // Keeping the item's state makes restoreTextItemState reload its font path and bold
        // setting instead of the defaults.
        mTextItemState = event.itemState;
        setDefaultSystemFont();
        getView().setTextEditAreaVisibility(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutTouchUp(DragLayoutTouchUpEvent event) {
        getView().setPanelContainerVisibility(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutViewCanceled(DragLayoutViewCanceledEvent event) {
        // Only text items hide the edit area; canceling other categories leaves it as it is.
        if (event.category == DragLayout.Category.Text) {
            getView().setTextEditAreaVisibility(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditAreaVisibilityChanged(TextEditAreaVisibilityChangedEvent event) {
        // Hiding does nothing here; on show, the color bar default is set first, then font and
        // bold are restored.
        if (event.visible) {
            ColorBar.setDefaultColor(mTextDefaultColor, !mIsLaserGoods);
            restoreTextItemState();
        }
    }

    @Override
    public TextEditContract.Presenter setCustomPresenter(CustomContract.Presenter customPresenter) {
        // Returns this so both presenters can be set in one chained call.
        mCustomPresenter = customPresenter;
        return this;
    }

    @Override
    public TextEditContract.Presenter setEditPresenter(EditContract.Presenter editPresenter) {
        mEditPresenter = editPresenter;
        return this;
    }
}
