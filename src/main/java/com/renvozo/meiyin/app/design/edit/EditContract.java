/*
 * Declares the MVP contract of the edit panel: a View, which is also a LifecycleOwner, receives
 * photo, template, combination, sketch, art and download results, and a Presenter typed to that
 * View through IBasePresenter. The presenter is linked to the activity presenter and the
 * custom-area presenter through setters that return the presenter itself, so they can be chained,
 * and init takes the CustomBean. Editor state moves as DragViewState objects, and the presenter
 * declares onSkuPrepared, getSaveState and restoreEditState with the same signatures as the View.
 */
package com.renvozo.meiyin.app.design.edit;

import android.arch.lifecycle.LifecycleOwner;
import android.graphics.Bitmap;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.meiyin.app.common.mvp.presenter.IBasePresenter;
import com.renvozo.meiyin.app.design.activity.ActivityContract;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.List;

/**
 * Description: 编辑页面的接口协议
 */

public interface EditContract {

    /**
     * Extends LifecycleOwner so that observers can bind their work to the view's lifecycle.
     */
    interface View extends LifecycleOwner {
        /**
         * Receives the selected and complete material entry lists plus the child position to
         * switch to.
         */
        void initEditTabData(List<CustomBean.MaterialEntry> selectedList, List<CustomBean.MaterialEntry> completeList, int switchChildPosition);

        /**
         * 拼图和组合合集的UI响应
         *
         * @param isChanged 是否有改变
         */
        void onSideChanged(boolean isChanged);

        /**
         * 给自定义区域设置数据
         *
         * @param previewPhotoPath  防止在大图不存在的情况响应之后删除了，用小图进行预览
         * @param photoBitmap       图片的bitmap
         * @param nativeBitmap      用于贴纸单品计算人脸的数据
         * @param faceData          人脸数据
         * @param isUsedDefaultSize 是否已经设置了尺寸大小
         */
        void setPhoto(String previewPhotoPath, Bitmap photoBitmap, NativeBitmap nativeBitmap, FaceData faceData, boolean isUsedDefaultSize);

        /**
         * 响应当前选择的图片是否可用
         *
         * @param path 当前的素材路劲
         * @param isUsedDefaultSize 是否已经选择了图片
         */
        void setPhoto(String path, boolean isUsedDefaultSize);

        void onSelectedPhoto(String path, boolean toSelectGenericPage);

        /**
         * The sketch result arrives as an int code with the produced bitmap; the contract leaves
         * open which codes mean success.
         */
        void onSketchApply(int result, Bitmap bitmap);

        /**
         * Reports the end of the sketch model download, with succeed false when it failed.
         */
        void onSketchModelDownloadFinish(boolean succeed);

        /**
         * A single method covers both showing and hiding, chosen by isShow.
         */
        void startTransitionAnim(boolean isShow);

        /**
         * 更新当前拼图或边框列表的状态
         *
         * @param stickerOrTemplateList 当前边框或拼图列表
         * @param type                  列表的类型
         */
        void updateStickerOrTemplateList(List<StickerOrTemplateBean> stickerOrTemplateList, String type);

        /**
         * 更新当前组合合集列表的状态
         *
         * @param combinationList 当前组合列表
         * @param material        当前选择的素材
         */
        void updateCombinationList(List<CombinationBean> combinationList, CustomBean.Material material);

        /**
         * 更新当前拼图或边框的状态
         *
         * @param stickerOrTemplateBean 当前拼图或边框
         */
        void updateTemplateProgress(StickerOrTemplateBean stickerOrTemplateBean, DownloadStatus combinationStatus);

        /**
         * 更新当前拼图或边框的状态
         */
        void updateStickerProgress(StickerOrTemplateBean stickerOrTemplateBean);

        /**
         * 更新当前组合素材的状态
         *
         * @param combinationBean 当前组合素材
         */
        void updateCombinationProgress(CombinationBean combinationBean, DownloadStatus combinationStatus);

        /**
         * Varargs path lets callers pass zero, one or several paths with the chosen template, so
         * implementations must handle an empty array.
         */
        void onSelectTemplate(StickerOrTemplateBean stickerOrTemplateBean, String... path);

        /**
         * 移除当前选中的模版素材
         */
        void onRemoveTemplate();

        void onSelectCombination(CombinationBean combinationBean);

        /**
         * 当前编辑框余料规则改变时，就需要响应组合素材不可用，不能选择
         */
        void onCombinationDisable();

        /**
         * 初始化Loading的显示或隐藏
         */
        void setLoadingVisibility(boolean isShow);

        /**
         * 设置编辑面板的显示隐藏
         */
        void setMaterialVisibility(boolean isVisible);

        /**
         * 进行算法处理失败
         *
         * @param errorCode 错误码
         */
        void onStyleProcessFailed(int errorCode);

        /**
         * 返回时是否使用
         *
         * @return 是否有效
         */
        boolean onBackPressed();

        /**
         * 设置当前的适配器
         */
        void setEditAdapter(EditAdapter editAdapter);

        /**
         * 触发在线sku加载完成响应
         */
        void onSkuPrepared();

        /**
         * 封装当前页面的状态
         */
        DragViewState getSaveState();

        /**
         * 恢复编辑页面的状态
         */
        void restoreEditState(List<DragViewState> keyStateList);

        /**
         * 应用下载完成
         */
        void applyDownloadMaterial(int type, boolean isSucceed, String path);

        /**
         * 应用画质效果完成
         */
        void onApplyArtDone(int result, Bitmap bitmap);

        /**
         * 显示用户导流提示弹框
         */
        void showGuidePopupWindow();
    }

    /**
     * Presenter for the edit view; both setters return the presenter so wiring can be chained.
     */
    interface Presenter extends IBasePresenter<View> {
        /**
         * 设置Activity的presenter
         */
        Presenter setBasePresenter(ActivityContract.Presenter presenter);

        /**
         * 设置当前界面的presenter
         */
        Presenter setCustomPresenter(CustomContract.Presenter presenter);

        /**
         * Takes the CustomBean that the edit panel works from.
         */
        void init(CustomBean customBean);

        /**
         * Returns the material entries for the styles on offer.
         */
        List<CustomBean.MaterialEntry> getStyleEntryList();

        /**
         * Paired with getCurrentMaterialEntry, which reads back the entry set here.
         */
        void setCurrentMaterialEntry(CustomBean.MaterialEntry materialEntry);

        CustomBean.MaterialEntry getCurrentMaterialEntry();

        void release();

        /**
         * Same signature as View.onSkuPrepared.
         */
        void onSkuPrepared();

        /**
         * Same signature as View.getSaveState, returning one DragViewState for the panel.
         */
        DragViewState getSaveState();

        /**
         * Takes a list of states, while getSaveState returns a single DragViewState.
         */
        void restoreEditState(List<DragViewState> keyStateList);
    }

}
