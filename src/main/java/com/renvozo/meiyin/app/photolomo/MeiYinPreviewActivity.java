/*
 * Lists the selected photos in a vertical RecyclerView for review and sends the upload button
 * through login, then a warning about photos still needing crops, then upload, ending at order
 * confirmation. onCreate sorts the shared image list and reads the product info from the extras.
 * It wires the adapter callbacks for opening the editor, hiding the keyboard and posting photo
 * removal. When any photo needs attention, it slides in an adjust tip for five seconds. A global
 * layout listener watches the visible window bottom to spot the soft keyboard closing and tells
 * the adapter to apply typed numbers. onResume refreshes the list and briefly disables upload.
 */
package com.renvozo.meiyin.app.photolomo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.MeiYinUploadActivity;
import com.renvozo.meiyin.app.common.upload.event.ImageProcessOrUploadErrorEvent;
import com.renvozo.meiyin.app.photolomo.event.RemovePhotoEvent;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能：照片预览
 */

public class MeiYinPreviewActivity extends MeiYinUploadActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = "PreviewActivity";
    private InputMethodManager mInputManager;
    private GoodsBean mGoodsInfo;
    private int mEditType;

    private PreviewAdapter mPreviewAdapter;
    private TextView mBtnUploadTv;
    private Rect mRootRect;
    private View mContentView;
    private int mLastRectBottom;
    /**
     * Read once when the class loads; gates all debug logging here.
     */
    private static final boolean debugMode = MeiYin.isDebug();
    private TextView mAdjustTipTv;
    /**
     * Milliseconds taken by each slide of the adjust tip.
     */
    private static final int DURATION_NEED_ADJUST_TIP_ANIM = 1000;

    /**
     * Counts photos needing attention. That means unopened photos flagged for face clipping,
     * extreme cropping or low sharpness, plus opened photos still flagged as not distinct, since
     * opening the editor does not clear that flag.
     */
    private int checkHasNeedAdjust() {
        int count = 0;
        for (ImageBean imageBean : MeiYin.getImageConfig().getImageList()) {
            if (!imageBean.isClicked()) {
                if (imageBean.isClipFace() || imageBean.isExtreme() || imageBean.isNotDistinct()) {
                    count++;
                }
            } else if (imageBean.isNotDistinct()) {
                count++;
            }
        }
        return count;
    }

    private void initData() {
        // Drops any sticky error event left from an earlier upload so it is not delivered to this
        // screen.
        EventBus.getDefault().removeStickyEvent(ImageProcessOrUploadErrorEvent.class);
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mGoodsInfo = extras.getParcelable("goods_info_bean");
            if (null == mGoodsInfo) {
                return;
            }
            // The ordinal of the product type enum serves as the edit type for the adapter and the
            // editor.
            mEditType = mGoodsInfo.getType().ordinal();
            if (debugMode) {
                TraceLog.d("gsy_goods_info", "mGoodsInfoBean getShort:" + mGoodsInfo.getShort());
                TraceLog.d("gsy_goods_info", "mGoodsInfoBean getLong:" + mGoodsInfo.getLong());
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        initToolBar(R.id.meiyin_preview_tool_bar, getString(R.string.meiyin_preview_edit_title));

        // Records the visible window frame at setup. onGlobalLayout compares later frames against
        // its bottom.
        mRootRect = new Rect();
        getWindow().getDecorView().getRootView().getWindowVisibleDisplayFrame(mRootRect);
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        mContentView = content.getChildAt(0);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.meiyin_lv_photo_show);

        mPreviewAdapter = new PreviewAdapter(mEditType, mInputManager, new PreviewAdapter.PreviewActivityListener() {

            @Override
            public void finishActivity() {
                finish();
            }

            @Override
            public boolean isUploading() {
                return MeiYinPreviewActivity.this.isUploading();
            }

            @Override
            public void launchEditActivity(int currentIndex) {
                MeiYinEditViewActivity.launch(MeiYinPreviewActivity.this, mEditType, currentIndex, mGoodsInfo.getShort(), mGoodsInfo.getLong());
            }

            @Override
            public void hideSoftInputFromWindow() {
                if (getCurrentFocus() != null) {
                    mInputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  0x02);
                }
            }

            @Override
            public void removeSelectPhoto() {
                EventBus.getDefault().post(new RemovePhotoEvent());
            }
        });
        recyclerView.setAdapter(mPreviewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mBtnUploadTv = (TextView) findViewById(R.id.meiyin_tv_btn_upload);
        mBtnUploadTv.setOnClickListener(this);
        mAdjustTipTv = (TextView) findViewById(R.id.meiyin_preview_adjust_tip_tv);
        // Consumes touches while an upload runs. While the keyboard is showing, a touch only hides
        // it instead of scrolling the list.
        recyclerView.setOnTouchListener((v, me) -> {
                    if (isUploading()) {
                        return true;
                    } else if (isSoftKeyboardShowing() && getCurrentFocus() != null) {
                        mInputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0x02);
                        return true;
                    }
                    return false;
                }
        );
    }

    public static void launch(Context context, GoodsBean goodsInfo) {
        Intent intent = new Intent(context, MeiYinPreviewActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("goods_info_bean", goodsInfo);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "photo-preview";
    }

    @Override
    public int getUploadProgressTextType() {
        // One selected photo uses progress text type 1, and more than one uses type 2.
        return MeiYin.getImageConfig().getSelectedImageCount() == 1 ? 1 : 2;
    }

    /**
     * Returns true when any photo was never opened in the editor yet is flagged for extreme
     * cropping or face clipping. An empty list gives false.
     */
    public boolean isClippedTooMuch(List<ImageBean> imageBeanList) {
        int size = imageBeanList.size();
        int notClickCount = 0;
        for (int i = 0; i < size; i++) {
            if (!imageBeanList.get(i).isClicked() && (imageBeanList.get(i).isExtreme() || imageBeanList.get(i).isClipFace())) {
                notClickCount++;
            }
        }
        return notClickCount != 0;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnUploadTv) {
            // Upload needs at least the minimum printable count, and returns silently if the image
            // list is empty.
            if (MeiYin.getImageConfig().getPrintImageCount() >= MeiYin.getImageConfig().getSelectedImageMinCount()) {
                if (MeiYin.getImageConfig().isImageListEmpty()) {
                    return;
                }
                // Login runs first, and LoginToUploadImages continues the upload flow once it
                // succeeds.
                MeiYin.loginTo(MeiYinPreviewActivity.this, new MeiYinPreviewActivity.LoginToUploadImages(this));
            } else {
                CustomToast.getInstance().show(getResources().getString(R.string.meiyin_preview_less_than_min_count, MeiYin.getImageConfig().getSelectedImageMinCount()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_preview_activity);
        addOnGlobalLayoutListener(this);
        try {
            // Sorts by the natural order of ImageBean. A failure is printed and the list is left
            // as it was.
            Collections.sort(MeiYin.getImageConfig().getImageList());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initData();
        initViews();
        // The tip slides in now and slides back out after 5000 ms.
        int needAdjustCount = checkHasNeedAdjust();
        if (needAdjustCount != 0) {
            mAdjustTipTv.setText(getResources().getString(R.string.meiyin_preview_adjust_tip));
            setAdjustTipVisibility(true);
            mAdjustTipTv.postDelayed(() -> {
                setAdjustTipVisibility(false);
            }, 5000);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (debugMode) {
            TraceLog.d(TAG, "onGlobalLayout");
        }
        if (mRootRect != null) {
            if (mContentView != null) {
                Rect r = new Rect();
                mContentView.getWindowVisibleDisplayFrame(r);
                // The first layout pass only records the bottom. A keyboard close is seen when the
                // previous bottom differed from the initial frame and the current bottom matches
                // it again. Example: initial bottom 1920, keyboard open 1100, next pass 1920 calls
                // setEditTextNumber.
                if (mLastRectBottom != 0) {
                    if (mLastRectBottom != mRootRect.bottom && mRootRect.bottom == r.bottom) { //关闭键盘
                        mPreviewAdapter.setEditTextNumber();
                    }
                }
                mLastRectBottom = r.bottom;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes when no photos remain, for example after photos were removed elsewhere.
        if (MeiYin.getImageConfig().isImageListEmpty()) {
            finish();
        }
        if (mPreviewAdapter != null) {
            mPreviewAdapter.notifyDataSetChanged();
        }
        // The upload button stays disabled for 300 ms after every resume.
        mBtnUploadTv.setEnabled(false);
        mBtnUploadTv.postDelayed(() -> mBtnUploadTv.setEnabled(true), 300);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When a view has focus, a down touch reaching the activity only hides the keyboard and is
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mInputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0x02);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void setAdjustTipVisibility(boolean show) {
        // Showing moves the tip to translation 0. Hiding slides it by the tip translation
        // dimension, over the same duration each way.
        mAdjustTipTv.animate().setDuration(DURATION_NEED_ADJUST_TIP_ANIM)
                .setInterpolator(new DecelerateInterpolator())
                .translationY(show ? 0 : getResources().getDimension(R.dimen.meiyin_preview_tip_translation))
                .start();
    }

    /**
     * Login callback that receives the activity through BaseLoginFinishCallback. Being static, it
     * holds no implicit reference to the outer activity.
     */
    private static class LoginToUploadImages extends BaseLoginFinishCallback<MeiYinPreviewActivity> {
        private LoginToUploadImages(MeiYinPreviewActivity activity) {
            super(activity);
        }

        @Override
        public void onLoginSuccess(MeiYinPreviewActivity activity) {
            if (debugMode) {
                TraceLog.d(TAG + ":login", "onLoginSuccess(): activity=" + activity);
            }
            List<ImageBean> imageBeanList = MeiYin.getImageConfig().getImageList();
            // With photos present, it warns about unopened auto-crop photos before uploading. An
            // empty list goes straight to order confirmation.
            if (imageBeanList.size() > 0) {
                if (activity.isClippedTooMuch(imageBeanList)) {
                    activity.showClipTooMuchTip();
                } else {
                    activity.startUploadImage(imageBeanList, activity.mEditType);
                }
            } else {
                MeiYinOrderConfirmActivity.launch(activity, activity.mGoodsInfo);
            }
        }
    }

    @Override
    public void onUploadSuccess(List<ImageBean> imageBeanList) {
        // A finished upload moves to order confirmation with the same product info.
        MeiYinOrderConfirmActivity.launch(this, mGoodsInfo);
    }

    private void showClipTooMuchTip() {
        // Back-and-edit only closes the dialog. Confirm uploads the current list despite the crop
        // warning.
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_preview_upload)
                .setMessage(getString(R.string.meiyin_preview_upload_describe) + "\n" + getString(R.string.meiyin_preview_upload_describe_clip_tip))
                .setNegativeButton(R.string.meiyin_preview_back_and_edit, null)
                .setPositiveButton(R.string.meiyin_preview_affirm_upload, (dialog, which) -> startUploadImage(MeiYin.getImageConfig().getImageList(), mEditType))
                .create().show();
    }
}
