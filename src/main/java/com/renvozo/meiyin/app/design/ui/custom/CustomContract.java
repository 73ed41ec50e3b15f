/*
 * Defines the presenter and view roles of the product customization canvas. The presenter is
 * linked to the base, edit and text-edit presenters through chained setters, keeps the current
 * side index and a per-side CustomState, and drives side changes and save or restore of item
 * states. The view extends the drag layout's operation listener and exposes drawing, text styling,
 * photo, template and animation operations. BasePresenter calls init only after edit data is set,
 * calls onError on a failed load, and reads the side index, CustomState, live layout state and
 * content-change flag when saving the screen.
 */
package com.renvozo.meiyin.app.design.ui.custom;

import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.text.Layout;

import com.renvozo.meiyin.app.common.presenter.IBasePresenter;
import com.renvozo.meiyin.app.common.presenter.IEventBusPresenter;
import com.renvozo.meiyin.app.design.ui.base.BaseContract;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;
import com.renvozo.meiyin.app.design.ui.edit.model.CustomState;
import com.renvozo.meiyin.app.design.ui.text.TextEditContract;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.List;

public interface CustomContract {

	interface Presenter extends IBasePresenter<View>, IEventBusPresenter {

		/**
		 * Setters return the presenter so the links to the other presenters can be chained.
		 */
		Presenter setBasePresenter(BaseContract.Presenter presenter);

		Presenter setEditPresenter(EditContract.Presenter presenter);

		Presenter setTextEditPresenter(TextEditContract.Presenter presenter);

		long getCurrentMaterialEntryId();

		/**
		 * May receive null when a restored bundle has no saved custom state.
		 */
		void setCustomState(CustomState customState);

		CustomState getCustomState();

		String getCurPhotoPath();

		String getComicsPhotoPath();

		void init();

		/**
		 * Called on the view's thread after a failed goods load, and only while the base view is
		 * active.
		 */
		void onError();

		void onDestroy();

		/**
		 * Used as the index into the per-side item states when saving and restoring.
		 */
		int getCurrentSidePosition();

		/**
		 * isSavedCustom is true when BasePresenter restores a saved customization on another side.
		 */
		void refreshSkuImage(int position, boolean isSavedCustom);

		void saveItemStates();

		void restoreItemStates();

		void saveItemStates(CustomState customState);

		void confirmItemStates(boolean full);

		boolean isVertical();

		int[] getMinimumPhotoSize();
	}

	interface View extends DragLayout.OperationListener {

		/**
		 * Called after refreshSkuImage when a restore moves to a different side.
		 */
		void notifySideChanged(int curSide);

		void initCustomView();

		void clearEditingTextView();

		void restoreCustomState(List<DragViewState> states, boolean isSavedCustom);

		void setCustomAdapter(CustomAdapter adapter);

		void setChangeSideEnable(boolean enable);

		void setCompleteButtonEnable(boolean enable);

		void animateCustomAreaTranslationY(int translationY, String animName, boolean needHideSubToolbar);

		void restoreCustomAreaTranslationY();

		void animateToolbar(boolean show);

		void focusOnTextView();

		void addText(int width);

		void cancelDraggingFocus();

		void startExitAnim(Bitmap screenBitmap, AnimatorListenerAdapter listener);

		void startChangeSideAnim();

		void hideAnimImageView();

		void prepareChangeSideAnim();

		void removeAnimImageView();

		void setSkuBitmap(int areaId, String materialPath, String materialType, String path, String previewPath, float width, double graphicWidth, double graphicHeight, boolean heightLimit, DragLayout.SetBackgroundCallback callback);

		DragLayout.ItemState convertDragViewState(DragLayout.ItemState state);

		void addSticker(long styleEntryId, long id, long timestamp, String materialPath, String materialType);

		void setTemplate(DragLayout.TemplateInfo templateInfo);

		void setPhotoImage(Bitmap bitmap, boolean autoRotated);

		Bitmap getDragLayoutScreenShot();

		void setOutlineVisible(boolean visible);

		void onSealCustomSaveComplete(long styleEntryId, GoodsBean.SkuModel skuModel, boolean isVertical, String elementPath, boolean isPattern);

		void setFocusTextFont(int textType, int fontId, String fontPath, boolean isVertical);

		void setFocusTextColor(int color);

		void setFocusTextAlpha(float alpha);

		void setFocusTextAlignment(Layout.Alignment alignment);

		void setFocusTextContent(String textContent);

		void setFocusTextBold(boolean bold);

		String getPhotoPath();

		void setPhotoPath(String filePath);

		void setPhotoMaterialId(long id);

		int getDragLayoutHeight();

		int getDragLayoutWidth();

		void removeDragView();

		/**
		 * Saved and restored with the screen state, so the changed flag survives recreation.
		 */
		boolean isContentChange();

		void setContentChange(boolean contentChange);

		boolean isPhotoNotNull();

        boolean onBackPressed();

        float getRectScale();

        DragLayout.MaskParams getMaskParams();

		int getItemCount();

		void initPhoto(String photoPath, DragLayout.TemplateInfo templateInfo);

		void setPhoto(String photoPath, Bitmap bitmap, String cachePath, int opacity, boolean needUpdateElements);

		void postDelayed(Runnable runnable, long time);

        /**
         * Returns the live layout state that BasePresenter merges into the current side's slot
         * when saving.
         */
        DragLayout.ItemState getState();
    }
}
