/*
 * Shows the photos held by MeituDiy's photo manager in a vertical list so the user can review and
 * edit them before uploading for the goods passed to start(). onCreate sorts the photos, reads the
 * GoodsInfo extra, then builds the adapter and views. The upload button checks the minimum photo
 * count and requires login. LoginCallback then asks for confirmation on unfinished photos,
 * uploads, or goes straight to order confirmation. Keyboard hiding is detected in onGlobalLayout
 * by comparing window frame bottoms, and list touches are blocked while an upload runs.
 */
package com.renvozo.diy.app.preview;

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

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.common.upload.MeiYinUploadActivity;
import com.renvozo.diy.app.common.upload.event.UploadEvent;
import com.renvozo.diy.app.edit.MeiYinEditViewActivity;
import com.renvozo.diy.app.preview.event.PreviewRefreshEvent;
import com.renvozo.diy.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.diy.app.web.bean.GoodsInfo;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.network.WeakActivityCallback;
import com.renvozo.diy.util.Logger;
import com.renvozo.diy.widget.toast.ToastHelper;

import java.util.Collections;
import java.util.List;

public class MeiYinPreviewActivity extends MeiYinUploadActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final boolean DEBUG = MeituDiy.isDebug();

    private int            goodsType;
    private GoodsInfo      goodsInfo;
    private TextView       uploadButton;
    private InputMethodManager inputMethodManager;
    private Rect           visibleFrame;
    private View           contentView2;
    private int            lastVisibleBottom;

    private TextView adjustTipView;

    private PreviewAdapter adapter;

    /**
     * Pairs with readGoodsInfo, which reads the same "goods_info_bean" key; without extras the
     * activity finishes itself.
     */
    public static void start(Context context, GoodsInfo goodsInfo) {
        Intent intent = new Intent(context, MeiYinPreviewActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("goods_info_bean", goodsInfo);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_preview_activity);
        // Hands over this activity as the OnGlobalLayoutListener; onGlobalLayout returns early
        // until initViews sets visibleFrame and contentView2.
        setKeyboardListener(this);

        //排序照片
        try {
            // Sorts the manager's photo list by PhotoItem's natural order; any exception is
            // printed and the screen opens unsorted.
            Collections.sort(MeituDiy.getPhotoManager().getPhotos());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must precede initViews, which hands inputMethodManager and goodsType to the adapter; if
        // extras were missing, finish() has been called but initViews still runs with goodsType 0.
        readGoodsInfo();
        initViews();

        // Shows the adjust tip only when some photo needs attention, then slides it away after
        // 5000 ms.
        if (countSelectedItems() != 0) {
            adjustTipView.setText(getResources().getString(R.string.meiyin_preview_adjust_tip));
            animateAdjustTip(true);
            adjustTipView.postDelayed(() -> animateAdjustTip(false), 5000);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (DEBUG) Logger.debug("PreviewActivity", "onGlobalLayout");
        if ((this.visibleFrame == null) || (this.contentView2 == null)) {
            return;
        }
        final Rect visibleFrame = new Rect();
        this.contentView2.getWindowVisibleDisplayFrame(visibleFrame);
        // visibleFrame holds the frame captured at startup. Example: the startup bottom is 1920,
        // and with the keyboard up 1100 is stored in lastVisibleBottom. The next layout at 1920
        // matches startup while 1100 differs, so the keyboard counts as hidden. A
        // lastVisibleBottom of 0 means no layout has been seen yet.
        if ((this.lastVisibleBottom != 0) && (this.lastVisibleBottom != this.visibleFrame.bottom) &&
                (this.visibleFrame.bottom == visibleFrame.bottom)) {
            // 键盘收起
            adapter.onKeyboardHidden();
        }
        this.lastVisibleBottom = visibleFrame.bottom;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves if the photo manager was cleared while away; the lines below still run during
        // this pass.
        if (MeituDiy.getPhotoManager().isCleared()) {
            finish();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Disables the upload button for 300 ms after every resume, so taps arriving right on
        // return are ignored.
        uploadButton.setEnabled(false);
        uploadButton.postDelayed(() -> uploadButton.setEnabled(true), 300);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down touch that reaches the activity while a view has focus only hides the keyboard
        // and is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager
                    .HIDE_NOT_ALWAYS);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v == uploadButton) {
            // Upload needs at least getMinCount photos; fewer shows a toast naming the minimum.
            if (MeituDiy.getPhotoManager().getPhotoCount() >= MeituDiy.getPhotoManager().getMinCount()) {
                if (MeituDiy.getPhotoManager().isCleared()) {
                    return;
                }
                // LoginCallback continues the upload once login succeeds.
                MeituDiy.requireLogin(this, new LoginCallback(this));
            } else {
                ToastHelper.getInstance()
                        .show(getResources().getString(R.string.meiyin_preview_less_than_min_count,
                                MeituDiy.getPhotoManager().getMinCount()));
            }
        }
    }

    @Override
    public void goToOrderConfirm(List<PhotoItem> list) {
        MeiYinOrderConfirmActivity.launchForGoods(this, goodsInfo);
    }

    @Override
    public int getColumnCount() {
        // Column mode 1 gives one column; every other value gives two.
        return MeituDiy.getPhotoManager().getColumnMode() != 1 ? 2 : 1;
    }

    private void readGoodsInfo() {

        // Drops any sticky UploadEvent left from an earlier upload, so it is not replayed to later
        // subscribers.
        org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(UploadEvent.class);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            goodsInfo = extras.getParcelable("goods_info_bean");
            if (goodsInfo != null) {
                // goodsType is the enum ordinal, and it is what the adapter, editor and upload
                // receive.
                goodsType = goodsInfo.getType().ordinal();
                if (DEBUG) {
                    Logger.debug("gsy_goods_info", "mGoodsInfoBean getShort:" + goodsInfo.getShort());
                    Logger.debug("gsy_goods_info", "mGoodsInfoBean getLong:" + goodsInfo.getLong());
                }
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        setupToolbarTitle(R.id.meiyin_preview_tool_bar, getString(R.string.meiyin_preview_edit_title));
        this.visibleFrame = new Rect();
        // Captures the startup visible frame, used as the no-keyboard baseline in onGlobalLayout.
        getWindow().getDecorView().getRootView().getWindowVisibleDisplayFrame(this.visibleFrame);
        this.contentView2 = ((FrameLayout) findViewById(android.R.id.content)).getChildAt(0);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.meiyin_lv_photo_show);

        adapter = new PreviewAdapter(goodsType, inputMethodManager, new PreviewAdapter.PreviewListener() {
            @Override
            public void onClose() {
                finish();
            }

            @Override
            public void onEditClick(int position) {
                // Opens the editor at this row's position with the goods id, the type, and the
                // goods' short and long values.
                MeiYinEditViewActivity.start(MeiYinPreviewActivity.this, goodsInfo.goodsId, goodsType, position, goodsInfo
                        .getShort(), goodsInfo.getLong());

            }

            @Override
            public void hideKeyboard() {
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager
                            .HIDE_NOT_ALWAYS);
                }
            }

            @Override
            public void onRefresh() {
                // Sticky, so a subscriber registering after the post still receives it.
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new PreviewRefreshEvent());
            }

            @Override
            public boolean isUploading() {
                return isUploadInProgress();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        this.uploadButton = (TextView) findViewById(R.id.meiyin_tv_btn_upload);
        this.uploadButton.setOnClickListener(this);

        adjustTipView = (TextView) findViewById(R.id.meiyin_preview_adjust_tip_tv);
        //上传中拦截触摸；键盘弹出时先收起键盘
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            // While uploading, every touch on the list is swallowed.
            if (isUploadInProgress()) {
                //阻断点击事件
                return true;
            }
            // With the keyboard up, the first touch only hides it and does not reach the rows.
            if (isKeyboardVisible() && getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager
                        .HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        });
    }

    private int countSelectedItems() {
        // Counts photos needing adjustment. An edited photo counts only if it has a warning; an
        // unedited one counts if it needs scaling or clipping, or has a warning.
        int count = 0;
        for (PhotoItem item : MeituDiy.getPhotoManager().getPhotos()) {
            if (item.isEdited()) {
                if (item.hasWarning()) {
                    ++count;
                }
            } else {
                if (item.needsScale()) {
                    ++count;
                } else if (item.needsClip() || item.hasWarning()) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * 调整提示显示/隐藏动画
     */
    private void animateAdjustTip(boolean isShow) {
        // Showing returns the tip to its layout position (translation 0); hiding offsets it by
        // meiyin_preview_tip_translation, over 1000 ms.
        adjustTipView.animate().setDuration(1000).setInterpolator(new DecelerateInterpolator())
                .translationY(isShow ? 0 : getResources().getDimension(R.dimen
                .meiyin_preview_tip_translation)).start();
    }

    /**
     * @return 是否有需要处理的图
     */
    public boolean hasUnfinishedItems(List<PhotoItem> photoItems) {
        // Unlike countSelectedItems, warnings are ignored: only unedited photos needing clip or
        // scale count, and an empty list gives false.
        int clipCount = 0;
        int size = photoItems.size();
        for (int i = 0; i < size; i++) {
            if (!photoItems.get(i).isEdited()) {
                if (photoItems.get(i).needsClip() || photoItems.get(i)
                        .needsScale()) {
                    clipCount++;
                }
            }
        }
        if (clipCount != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void showUploadConfirmDialog() {
        // The negative button has no listener and only dismisses; the positive one uploads the
        // whole photo list.
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_preview_upload)
                .setMessage(getString(R.string.meiyin_preview_upload_describe) + "\n" + getString(R.string
                        .meiyin_preview_upload_describe_clip_tip))
                .setNegativeButton(R.string.meiyin_preview_back_and_edit, null)
                .setPositiveButton(R.string.meiyin_preview_affirm_upload, (dialog, which) -> {
                    upload(MeituDiy.getPhotoManager().getPhotos(), goodsType);
                }).create().show();
    }

    @Override
    protected String getPageName() {
        return "photo-preview";
    }

    /**
     * Static, so it keeps no implicit reference to the activity; the activity arrives as
     * onLoginSuccess's parameter.
     */
    private static class LoginCallback extends WeakActivityCallback<MeiYinPreviewActivity> {

        private LoginCallback(MeiYinPreviewActivity activity) {
            super(activity);
        }

        @Override
        public void onLoginSuccess(MeiYinPreviewActivity activity) {
            if (DEBUG) Logger.debug("PreviewActivity:login", "onLoginSuccess(): activity=" + activity);
            // Reads the photo list afresh at login time. An empty list goes straight to order
            // confirmation, unfinished photos ask for confirmation first, and otherwise the upload
            // starts.
            List<PhotoItem> photoItems =
                    MeituDiy.getPhotoManager().getPhotos();
            if (photoItems.size() > 0) {
                if (activity.hasUnfinishedItems(photoItems)) {
                    activity.showUploadConfirmDialog();
                } else {
                    activity.upload(photoItems, activity.goodsType);
                }
            } else {
                MeiYinOrderConfirmActivity.launchForGoods(activity, activity.goodsInfo);
            }
        }
    }
}
