package com.renvozo.meiyin.app.photocustom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.calendar.MeiyinCalendarSortActivity;
import com.renvozo.meiyin.app.common.upload.MeiYinUploadActivity;
import com.renvozo.meiyin.app.common.upload.event.ImageProcessOrUploadErrorEvent;
import com.renvozo.meiyin.app.photocustom.event.AllPreviewCreatedEvent;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 日历定制-预览页
 *
 */
public class MeiYinPhotoPreviewActivity extends MeiYinUploadActivity implements View.OnClickListener {

    private static final boolean debugMode = MeiYin.isDebug();
    private PhotoCustomAdapter previewAdapter;        // RecyclerView的数据适配器
    private WebSkuBean skuBean;                         // SKU数据
    private GoodsBean goodsInfo;                         // 商品数据
    private TextView uploadButton;                      // 上传按钮
    private boolean waitingForPreview;                  // 是否在等待预览图生成
    private RecyclerView recyclerView;

    /**
     * Both base-class flags are set in the constructor, so they are already in place when the base
     * class's onCreate runs. onAllPreviewCreated only receives AllPreviewCreatedEvent through the
     * event bus.
     */
    public MeiYinPhotoPreviewActivity() {
        mEventBusOn = true;
        mEventBusLastLong = true;
    }

    /**
     * This is a static accessor so the static LoginSuccessCallback can check debug logging without
     * holding an activity reference.
     */
    static boolean isDebugMode(){
        return debugMode;
    }

    /**
     * 启动预览界面
     *
     * @param context    activity对象
     * @param goodsInfo  商品数据bean
     * @param webSkuBean webSKU数据
     */
    public static void launch(Context context, GoodsBean goodsInfo, WebSkuBean webSkuBean) {
        // These extra keys must match the ones read back in loadArguments.
        Intent intent = new Intent(context, MeiYinPhotoPreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("goods_info_bean", goodsInfo);
        bundle.putParcelable("calendar_sku_bean", webSkuBean);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_preview_activity);
        loadArguments();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meiyin_calendar_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When isProcessing reports a repeated tap within 500 ms, the selection is consumed
        // (returns true) and nothing is opened.
        if (!isProcessing(500L)) {
            if (menuItem.getItemId() == R.id.meiyin_menu_sort) {
                // Request code 1009 is matched in onActivityResult, which scrolls back to the top
                // on RESULT_OK.
                MeiyinCalendarSortActivity.launch(this, skuBean.pageCustomDetailBean.title, skuBean.pageCustomDetailBean.pageList, RequestCode.LAUNCH_SORT);
                return true;
            }
        } else {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the shared photo list was cleared while this page was hidden, the page has nothing
        // left to preview, so it closes.
        if (MeiYin.getImageConfig().isImageListEmpty()) {
            finish();
        }
        if (previewAdapter != null) {
            previewAdapter.notifyDataSetChanged();
        }
        // The upload button is disabled on every resume and re-enabled after 300 ms, so taps in
        // that window are ignored.
        uploadButton.setEnabled(false);
        uploadButton.postDelayed(() -> uploadButton.setEnabled(true), 300);
    }

    @Override
    public void onClick(View v) {
        if (v == uploadButton) {
            // Upload only proceeds when the photo count equals the number of SKU pages. Any other
            // count shows a toast with the minimum count.
            if (MeiYin.getImageConfig().getSelectedImageCount() == skuBean.pageCustomDetailBean.pageList.size()) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    return;
                }
                // If previews are still being generated, the tap is remembered and a progress bar
                // is shown. onAllPreviewCreated then continues to login.
                if (previewAdapter.checkOutputConfigs()) {
                    MeiYin.loginTo(this, new LoginSuccessCallback(this));
                } else {
                    waitingForPreview = true;
                    setProgressBarVisible(true);
                }
            } else {
                CustomToast.getInstance().show(getResources().getString(R.string.meiyin_preview_less_than_min_count, MeiYin.getImageConfig().getSelectedImageMinCount()));
            }
        }
    }

    /**
     * 当预览图生成完毕后回调，收到此事件后提交订单
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAllPreviewCreated(AllPreviewCreatedEvent event) {
        // The event is ignored unless an upload tap is pending and its progress bar is still
        // showing.
        if (isFinishing() || !waitingForPreview || !isProgressBarVisible()) {
            return;
        }
        waitingForPreview = false;
        setProgressBarVisible(false);
        // This is checked again because the event only ends the wait. Login starts only when every
        // preview is actually done.
        if (previewAdapter.checkOutputConfigs()) {
            MeiYin.loginTo(this, new LoginSuccessCallback(this));
        }
    }

    @Override
    public void onUploadSuccess(List<ImageBean> result) {
        // Order confirmation uses the goods and SKU beans from the intent, not the passed list.
        MeiYinOrderConfirmActivity.launch(this, goodsInfo, skuBean);
    }

    @Override
    public int getUploadProgressTextType() {
        // The progress text type is 1 for a single image and 2 for several.
        return MeiYin.getImageConfig().getSelectedImageCount() == 1 ? 1 : 2;
    }

    /**
     * 从Intent获取商品数据bean和webSkuBean对象
     */
    private void loadArguments() {
        EventBus.getDefault().removeStickyEvent(ImageProcessOrUploadErrorEvent.class);
        // Without extras the page closes. goodsInfo and skuBean are only set from this bundle.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            goodsInfo = bundle.getParcelable("goods_info_bean");
            skuBean = bundle.getParcelable("calendar_sku_bean");
        } else {
            finish();
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        initToolBar(R.id.meiyin_preview_tool_bar, getString(R.string.meiyin_preview_edit_title));
        uploadButton = findViewById(R.id.meiyin_tv_btn_upload);
        uploadButton.setOnClickListener(this);
        findViewById(R.id.meiyin_preview_adjust_tip_tv).setVisibility(View.GONE);
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.meiyin_lv_photo_show);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Edit is opened with request code 1008. Its result carries the page index to scroll back
        // to.
        previewAdapter = new PhotoCustomAdapter(this, skuBean.pageCustomDetailBean, goodsInfo.photoCheckPercent, new PhotoCustomAdapter.PreviewActivityListener() {
            @Override
            public boolean isUploading() {
                return MeiYinPhotoPreviewActivity.this.isUploading();
            }

            @Override
            public void launchEditActivity(int index) {
                MeiYinPhotoEditActivity.launch(MeiYinPhotoPreviewActivity.this, skuBean.pageCustomDetailBean.pageList, skuBean.pageCustomDetailBean.title, goodsInfo.photoCheckPercent, index, RequestCode.LAUNCH_EDIT);
            }
        });
        recyclerView.setAdapter(previewAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewAdapter != null) {
            previewAdapter.cancelLoading();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.LAUNCH_EDIT) {
            if(resultCode == Activity.RESULT_OK) {
                // The index defaults to 0 when the edit page did not set it.
                int indexAtPreview = data.getIntExtra(MeiYinPhotoEditActivity.EXTRA_INDEX_AT_PREVIEW, 0);
                recyclerView.scrollToPosition(indexAtPreview);
            }
        }else if(requestCode == RequestCode.LAUNCH_SORT){
            if(resultCode == Activity.RESULT_OK) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * 登录成功后，上传照片或进入订单确认页
     */
    private static class LoginSuccessCallback extends BaseLoginFinishCallback<MeiYinPhotoPreviewActivity> {

        private LoginSuccessCallback(MeiYinPhotoPreviewActivity activity) {
            super(activity);
        }

        @Override
        public void onLoginSuccess(MeiYinPhotoPreviewActivity owner) {
            if (MeiYinPhotoPreviewActivity.isDebugMode()) {
                TraceLog.d("PhotoPreviewActivity:login", "onLoginSuccess(): activity=" + owner);
            }
            List<ImageBean> actionList = MeiYin.getImageConfig().getImageList();
            // A non-empty photo list is uploaded with the goods type's ordinal. An empty list goes
            // straight to order confirmation.
            if (actionList.size() > 0) {
                owner.startUploadImage(actionList, owner.goodsInfo.getType().ordinal());
            } else {
                MeiYinOrderConfirmActivity.launch(owner, owner.goodsInfo, owner.skuBean);
            }
        }
    }

    @Override
    protected String getPageName() {
        return "calendar-preview";
    }
}
