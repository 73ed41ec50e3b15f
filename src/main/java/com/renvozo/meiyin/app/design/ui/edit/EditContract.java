/*
 * Defines the two-sided contract for the photo edit screen. The View shows material and style
 * panels, photos, loading state and download progress, and receives art, sketch and style results.
 * The Presenter loads material entries, tracks the current entry and comics data, and is wired to
 * the custom and base presenters. Both sides declare onSkuPrepared, getSaveState and
 * restoreEditState with matching signatures.
 */
package com.renvozo.meiyin.app.design.ui.edit;

import android.graphics.Bitmap;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.meiyin.app.common.presenter.IBasePresenter;
import com.renvozo.meiyin.app.common.presenter.IEventBusPresenter;
import com.renvozo.meiyin.app.design.ui.base.BaseContract;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.List;

public interface EditContract {

    interface View {

        /**
         * Receives two separate entry lists: the combined sticker-and-template set and the style
         * list.
         */
        void init(List<CustomBean.MaterialEntry> stickerAndTemplateSet, List<CustomBean.MaterialEntry> styleList);

        /**
         * 设置底部是否可见
         *
         * @param visibility  是否显示
         * @param isForUIEdit 是否是TV段设置
         */
        void setMaterialVisibility(boolean visibility, boolean isForUIEdit);

        /**
         * @return 返回贴纸编辑界面是否显示着
         */
        boolean isMaterialEditAreaVisible();

        boolean isStyleEditAreaVisible();

        void startEditMaterial();

        /**
         * imagePaths is varargs, so callers may pass none, one or several paths after the
         * template.
         */
        void onSelectTemplate(StickerOrTemplateBean item, String... imagePaths);

        void startBarAnim(boolean isTranslationUp);

        void setStyleEditAreaTranslationY(boolean isStatusDown);

        void setMaterialTranslationY(boolean isStatusUp);

        int getEditAreaHeight(String defaultHeight);

        void showGuidePopupWindow();

        /**
         * Hands the view an EditAdapter, through which it reaches photo, comics and
         * current-material data.
         */
        void setEditAdapter(EditAdapter adapter);

        void setLoadingVisibility(boolean isVisible);

        void onStyleProcessFailed(int errorCode);

        /**
         * index identifies which item the bitmap belongs to; onSketchApply uses the same
         * index-plus-bitmap shape.
         */
        void onApplyArtDone(int index, Bitmap result);

        void onSketchModelDownloadFinish(boolean isSuccess);

        void onSketchApply(int index, Bitmap bitmap);

        /**
         * 点击返回键需要执行的操作
         * @return 是否消耗了这个事件
         */
        boolean onBackPressed();

        /**
         * Takes the raw MaterialModel type, so a model of any material kind can be passed with its
         * new progress value.
         */
        void updateDownloadProgress(MaterialModel model, int progress);

        /**
         * 更新素材菜单栏显示的内容
         */
        void updateMaterialList(List<StickerOrTemplateBean> showItemList);

        /**
         * 是否有漫画处理的形象图
         *
         * @return true:有，
         */
        boolean checkHasComics();

        /**
         * 盖照片
         *
         * @param photoLocalPath
         * @param scaleBmp       bp
         * @param naBmp          bmp
         * @param faceData       面部数据
         * @param hasFace        是否有面
         */
        void setPhoto(String photoLocalPath, Bitmap scaleBmp, NativeBitmap naBmp, FaceData faceData, boolean hasFace);

        /**
         * Lighter overload of setPhoto that carries only the path and a style flag, without
         * bitmaps or face data.
         */
        void setPhoto(String photoLocalPath, boolean hasStyle);

        void dismissTemplateTips();

        void setSelectedTemplateId(int pos);

        void onSkuPrepared();

        DragViewState getSaveState();

        void restoreEditState(List<DragViewState> stateList);
    }

    /**
     * Bound to this contract's View through IBasePresenter, and also implements
     * IEventBusPresenter.
     */
    interface Presenter extends IBasePresenter<View>, IEventBusPresenter {

        String getPhotoPath();

        void initData(List<CustomBean.MaterialEntry> customEntries);

        void initView();


        /**
         * Both setters return the presenter itself, so wiring can be chained, e.g.
         * setCustomPresenter(c).setBasePresenter(b).
         */
        Presenter setCustomPresenter(CustomContract.Presenter presenter);

        Presenter setBasePresenter(BaseContract.Presenter presenter);

        void setCurrentMaterialEntry(CustomBean.MaterialEntry materialEntry);

        CustomBean.MaterialEntry getCurrentMaterialEntry();

        boolean hasStyleEntry();

        /**
         * 初始化漫画资源,显示具体配置再插画编辑区域
         *
         * @param comicsPath 插画资源路径
         */
        void initComicsData(String comicsPath, boolean photoIsVertical);

        String getComicsPath();

        void onSkuPrepared();

        void release();

        DragViewState getSaveState();

        void restoreEditState(List<DragViewState> stateList);
    }
}
