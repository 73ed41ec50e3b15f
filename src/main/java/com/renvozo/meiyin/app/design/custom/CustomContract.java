/*
 * Defines the contract between the custom design screen's view and its presenter. The View exposes
 * text, photo, sticker, template and SKU background operations on a drag layout, together with the
 * layout's size, scale, screenshot and item state, and the animations for toolbar, exit and side
 * changes. The Presenter is set up through init and chained setters that link it to the edit, text
 * edit and activity presenters. It saves, confirms and restores item states through CustomState,
 * and it reports the current side, photo path, material entry and minimum photo size.
 */
package com.renvozo.meiyin.app.design.custom;

import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.text.Layout;

import com.renvozo.meiyin.app.common.mvp.presenter.IBasePresenter;
import com.renvozo.meiyin.app.design.activity.ActivityContract;
import com.renvozo.meiyin.app.design.edit.EditContract;
import com.renvozo.meiyin.app.design.edit.model.CustomState;
import com.renvozo.meiyin.app.design.text.TextEditContract;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.File;
import java.util.List;

public interface CustomContract {

    /**
     * Because View extends the drag layout's OperationListener, any implementation must also
     * handle that layout's operation callbacks.
     */
    interface View extends DragLayout.OperationListener {

        void focusOnTextView();

        void cancelDraggingFocus();

        void addText(int alignment);

        void setFocusTextColor(int colorWrapperType);

        void setFocusTextContent(String content);

        void setFocusTextFont(int fontType, int source, String localFontPath, String remoteFontId,
                              boolean isFont, String path, String coordinate);

        void setFocusTextAlpha(float alpha);

        void setFocusTextBold(boolean bold);

        void setCompleteButtonEnable(boolean enable);

        void setChangeSideEnable(boolean enable);

        void setPhotoImage(Bitmap bitmap, boolean replace);

        void setPhotoPath(String photoPath);

        void setPhotoMaterialId(long materialId);

        void setContentChange(boolean contentChange);

        void setPhoto(String photoPath, String photoInfo, int picId, boolean replace);

        void notifySideChanged(int sideSize);

        boolean isContentChange();

        void setSkuBitmap(int currentSidePosition, String skuImageUrl,
                          String maskPath, String modelParams, String wrapperStyle, float photoRatio, double photoX,
                          double photoY, boolean needFlip, DragLayout.SetBackgroundCallback mSetBackgroundCallback);

        DragLayout.MaskParams getMaskParams();

        Bitmap getDragLayoutScreenShot();

        void clearEditingTextView();

        void setFocusTextAlignment(Layout.Alignment alignment);

        void initPhoto();

        boolean onBackPressed();

        String getPhotoPath();

        void animateToolbar(boolean show);

        /**
         * Lets the presenter schedule delayed work through the view instead of keeping its own
         * handler.
         */
        void postDelayed(Runnable runnable, long delay);

        void startExitAnim(Bitmap customBackground, AnimatorListenerAdapter animatorListener);

        void setOutlineVisible(boolean visible);

        int getDragLayoutWidth();

        int getDragLayoutHeight();

        float getRectScale();

        void animateCustomAreaTranslationY(int translateHeight, String wrapperStyle, boolean isFlip);

        void restoreCustomAreaTranslationY();

        void prepareChangeSideAnim();

        void startChangeSideAnim();

        void setCombination(CombinationBean combination);

        void setTemplate(DragLayout.TemplateInfo templateInfo);

        void addSticker(StickerOrTemplateBean stickerOrTemplateBean, long materialEntryId,
                        String categoryCode, String wrapperStyle);

        boolean isPhotoNotNull();

        void onNetError();

        int getItemCount();

        DragLayout.ItemState getState();

        DragLayout.ItemState convertDragViewState(DragLayout.ItemState state);

        /**
         * The view registers a listener that the drag layout can call when a combination becomes
         * invalid.
         */
        void setCombinationInvalidListener(DragLayout.CombinationInvalidListener listener);

        void restoreCustomState(List<DragViewState> dragViewStates);

        void removeDragView();

        void onSealCustomSaveComplete(long entryId, GoodsBean.SkuModel mSKU, boolean isCustom,
                                      String entryCode, boolean isSelectedTemplate);

        void setCustomAdapter(CustomAdapter customAdapter);
    }

    /**
     * IBasePresenter is parameterised with this contract's View, which binds the presenter to that
     * view type.
     */
    interface Presenter extends IBasePresenter<CustomContract.View> {

        long getCurrentMaterialEntryId();

        void confirmItemStates(boolean isCommit);

        /**
         * Takes the photo and mask as files and the SKU as an id plus a path, along with the order
         * and product ids.
         */
        void init(int orderId, int productId, File photoFile, File maskFile, String skuId,
                  String skuPath);

        void saveItemStates();

        double getCustomAreaRatio();

        void refreshSkuImage(int i, boolean needSet);

        int getCurrentSidePosition();

        String getCurPhotoPath();

        /**
         * This setter and the next two return the presenter so the links can be chained in one
         * expression after construction.
         */
        Presenter setEditPresenter(EditContract.Presenter editPresenter);

        Presenter setTextEditPresenter(TextEditContract.Presenter textEditPresenter);

        Presenter setBasePresenter(ActivityContract.Presenter BasePresenter);

        void onDestroy();

        int[] getMinimumPhotoSize();

        /**
         * The customState passed here is distinct from the one set or read by the next two
         * methods, which store and return the presenter's current state.
         */
        void restoreOrderData(CustomState customState);

        void setCustomState(CustomState customState);

        CustomState getCustomState();
    }
}
