package com.renvozo.diy.app.calendar;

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

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.calendar.event.PreviewCreatedEvent;
import com.renvozo.diy.app.common.upload.MeiYinUploadActivity;
import com.renvozo.diy.app.common.upload.event.UploadEvent;
import com.renvozo.diy.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.diy.app.web.bean.GoodsInfo;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.bean.WebSkuBean;
import com.renvozo.diy.network.WeakActivityCallback;
import com.renvozo.diy.util.Logger;
import com.renvozo.diy.widget.toast.ToastHelper;
import com.renvozo.library.util.net.DeviceChecker;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 日历定制-预览页
 *
 */
public class MeiYinCalendarPreviewActivity extends MeiYinUploadActivity implements View.OnClickListener {

    private static final boolean debugMode = MeituDiy.isDebug();
    private CalendarPreviewAdapter previewAdapter;        // RecyclerView的数据适配器
    private WebSkuBean skuBean;                         // SKU数据
    private GoodsInfo goodsInfo;                        // 商品数据
    private TextView uploadButton;                      // 上传按钮
    private boolean waitingForPreview;                  // 是否在等待预览图生成
    private RecyclerView recyclerView;

    /**
     * Both base-class flags are set in the constructor, so they are already in place when the base
     * class's onCreate runs. onAllPreviewCreated only receives PreviewCreatedEvent through the
     * event bus.
     */
    public MeiYinCalendarPreviewActivity() {
        eventBusRegistered = true;
        eventBusEnabled = true;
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
    public static void start(Context context, GoodsInfo goodsInfo, WebSkuBean webSkuBean) {
        // These extra keys must match the ones read back in loadArguments.
        Intent intent = new Intent(context, MeiYinCalendarPreviewActivity.class);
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
        // When isThrottled reports a repeated tap within 500 ms, the selection is consumed
        // (returns true) and nothing is opened.
        if (!isThrottled(500L)) {
            if (menuItem.getItemId() == R.id.meiyin_menu_sort) {
                // Request code 1009 is matched in onActivityResult, which scrolls back to the top
                // on RESULT_OK.
                MeiyinCalendarSortActivity.start(this, skuBean.pageCustomDetailList.title, skuBean.pageCustomDetailList.skuList, 1009);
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
        if (MeituDiy.getPhotoManager().isCleared()) {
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
            if (MeituDiy.getPhotoManager().getPhotoCount() == skuBean.pageCustomDetailList.skuList.size()) {
                if (!DeviceChecker.isNetworkAvailable(this)) {
                    ToastHelper.getInstance().show(R.string.meiyin_error_network_toast);
                    return;
                }
                // If previews are still being generated, the tap is remembered and a progress bar
                // is shown. onAllPreviewCreated then continues to login.
                if (previewAdapter.isAllPreviewCreated()) {
                    MeituDiy.login(this, new LoginSuccessCallback(this));
                } else {
                    waitingForPreview = true;
                    showProgress(true);
                }
            } else {
                ToastHelper.getInstance().show(getResources().getString(R.string.meiyin_preview_less_than_min_count, MeituDiy.getPhotoManager().getMinPhotoCount()));
            }
        }
    }

    /**
     * 当预览图生成完毕后回调，收到此事件后提交订单
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAllPreviewCreated(PreviewCreatedEvent event) {
        // The event is ignored unless an upload tap is pending and its progress bar is still
        // showing.
        if (isFinishing() || !waitingForPreview || !isProgressBarShown()) {
            return;
        }
        waitingForPreview = false;
        showProgress(false);
        // This is checked again because the event only ends the wait. Login starts only when every
        // preview is actually done.
        if (previewAdapter.isAllPreviewCreated()) {
            MeituDiy.login(this, new LoginSuccessCallback(this));
        }
    }

    @Override
    public void goToOrderConfirm(List<PhotoItem> actionList) {
        // Order confirmation uses the goods and SKU beans from the intent, not the passed list.
        MeiYinOrderConfirmActivity.launchForSku(this, goodsInfo, skuBean);
    }

    /**
     * 从Intent获取商品数据bean和webSkuBean对象
     */
    private void loadArguments() {
        org.greenrobot.eventbus.c.a().b(UploadEvent.class);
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
        setupToolbarTitle(R.id.meiyin_preview_tool_bar, getString(R.string.meiyin_preview_edit_title));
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
        previewAdapter = new CalendarPreviewAdapter(this, skuBean.pageCustomDetailList, goodsInfo.photoCheckPercent, new CalendarPreviewAdapter.ItemActionListener() {
            @Override
            public boolean isUploading() {
                return isUploadInProgress();
            }

            @Override
            public void onItemClick(int index) {
                MeiyinCalendarEditActivity.start(MeiYinCalendarPreviewActivity.this, skuBean.pageCustomDetailList.skuList, skuBean.pageCustomDetailList.title, goodsInfo.goodsId, goodsInfo.photoCheckPercent, index, 1008);
            }
        });
        recyclerView.setAdapter(previewAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewAdapter != null) {
            previewAdapter.release();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1008) {
            if(resultCode == Activity.RESULT_OK) {
                // The index defaults to 0 when the edit page did not set it.
                int indexAtPreview = data.getIntExtra("index_at_preview", 0);
                recyclerView.scrollToPosition(indexAtPreview);
            }
        }else if(requestCode == 1009){
            if(resultCode == Activity.RESULT_OK) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * 登录成功后，上传照片或进入订单确认页
     */
    private static class LoginSuccessCallback extends WeakActivityCallback<MeiYinCalendarPreviewActivity> {

        private LoginSuccessCallback(MeiYinCalendarPreviewActivity activity) {
            super(activity);
        }

        @Override
        public void onLoginSuccess(MeiYinCalendarPreviewActivity owner) {
            if (MeiYinCalendarPreviewActivity.isDebugMode()) {
                Logger.d("CalendarPreviewActivity:login", "onLoginSuccess(): activity=" + owner);
            }
            List<PhotoItem> actionList = MeituDiy.getPhotoManager().getPhotoList();
            // A non-empty photo list is uploaded with the goods type's ordinal. An empty list goes
            // straight to order confirmation.
            if (actionList.size() > 0) {
                owner.upload(actionList, owner.goodsInfo.getType().ordinal());
            } else {
                MeiYinOrderConfirmActivity.launchForSku(owner, owner.goodsInfo, owner.skuBean);
            }
        }
    }

    @Override
    protected String getPageName() {
        return "calendar-preview";
    }
    @Override
    public int getPageType() {
        return 2;
    }
}
