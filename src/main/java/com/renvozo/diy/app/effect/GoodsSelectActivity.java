/*
 * Lists the goods that can be customised with one effect material and routes the user's pick into
 * the custom-detail flow. onCreate reads the material id and type from the launch intent, and
 * pullData fills a two-column grid through GoodsListCallback. A tap calls loadGoodsDetail, which
 * either goes straight to launchNextStep for a single-SKU good or opens the web SKU picker. The
 * picker's result comes back in onActivityResult. The goodsBean, propId and propDetailId fields
 * carry state between these asynchronous steps, so launchNextStep needs goodsBean to be set first.
 */
package com.renvozo.diy.app.effect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.detail.event.CloseProgressBarEvent;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsSelectActivity extends MeiYinBaseActivity implements RecyclerBaseAdapter.OnItemClickListener {

    private int materialId;
    private int materialType;
    private GoodsAdapter adapter;
    private String propDetailId;
    private String propId;
    private GoodsBean goodsBean;
    private boolean needPhoto;

    /**
     * Sets the base-class event bus flags before onCreate runs, so onCloseProgressBar can receive
     * CloseProgressBarEvent posts.
     */
    public GoodsSelectActivity() {
        mEventBusOn = true;
        mEventBusLastLong = true;
    }

    /**
     * The extra keys here must match the ones onCreate reads; a missing or negative value makes
     * the screen finish at once.
     */
    public static void launch(Context context, int materialId, int materialType) {
        Intent intent = new Intent(context, GoodsSelectActivity.class);
        intent.putExtra("material_id", materialId);
        intent.putExtra("material_type", materialType);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "effect-select-goods";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_layout);
        initToolBar(R.id.common_list_toolbar, getString(R.string.custom_goods_select));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.common_list_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new GoodsSpacingDecoration());

        adapter = new GoodsAdapter();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // -1 is the "absent" default, which the check below treats as invalid input.
        materialId = getIntent().getIntExtra("material_id", -1);
        materialType = getIntent().getIntExtra("material_type", -1);
        if (materialId >= 0 && materialType >= 0) {
            pullData();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String key;
        String value;
        if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
            key = "mtdz_store_template_productlist_show";
            value = "\u6a21\u677fID";
        } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
            key = "mtdz_store_sticker_productlist_show";
            value = "\u8d34\u7eb8\u5305ID";
        } else if (materialType == EffectMaterialType.COMBINATION.getTypeId()) {
            key = "mtdz_store_combo_productlist_show";
            value = "\u7ec4\u5408\u5305ID";
        } else {
            return;
        }
        MeiYin.logEvent(key, value, String.valueOf(materialId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1007 && data != null) {
            String skuResult = data.getStringExtra("SKU_DATA");
            if (!TextUtils.isEmpty(skuResult)) {
                try {
                    JSONObject object = new JSONObject(skuResult);
                    // optString yields an empty string when propId is absent, which launchNextStep
                    // treats as matching every SKU.
                    propId = object.optString("propId");
                    launchNextStep();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1000 && data != null) {
            String imagePath = MeiYinAlbumActivity.getImagePath(data);
            if (!TextUtils.isEmpty(imagePath)) {
                // Relies on goodsBean and propDetailId having been set by launchNextStep before
                // the album was opened.
                DetailLaunchParams.Builder builder = new DetailLaunchParams.Builder(goodsBean.goodsId)
                        .setGoodsBean(goodsBean).setPropDetailId(propDetailId).setCustomPhotoPath(imagePath)
                        .setIsFromEffect(true).setMaterialId(materialId);
                String productType;
                if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
                    productType = "template";
                } else {
                    // Only template and combination materials reach the album path with a detail
                    // launch; any other type drops the picked photo here.
                    if (materialType != EffectMaterialType.COMBINATION.getTypeId()) {
                        return;
                    }
                    productType = "combination";
                }
                builder.setMaterialType(productType);
                MeiYinCustomDetailActivity.launch(this, builder.build());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseProgressBar(CloseProgressBarEvent event) {
        setProgressBarVisible(false);
    }

    @Override
    protected void pullData() {
        setProgressBarVisible(true);
        Map<String, String> params = new ArrayMap<>();
        params.put("material_id", String.valueOf(materialId));
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getCustomGoodsListUrl(), params, new GoodsListCallback());
    }

    @Override
    public void onItemClick(View view, int position, Object data) {
        onGoodsItemClick(view, position, (TemplateBean) data);
    }

    /**
     * Overrides the BaseRequestCallback hooks: one turns the raw body into a GoodsListResponse
     * with Gson, the other applies the parsed result.
     */
    private class GoodsListCallback extends BaseRequestCallback {
        @Override
        protected Object parseServerResponse(String responseContent, Gson gson) {
            return parseGoodsList(responseContent, gson);
        }

        @Override
        protected void onResponseSuccess(Object data) {
            handleGoodsList((GoodsListResponse) data);
        }

        protected GoodsListResponse parseGoodsList(String responseContent, Gson gson) {
            return gson.fromJson(responseContent, GoodsListResponse.class);
        }

        /**
         * Drops the result if the activity is finishing or the server sent no goods_list.
         * needPhoto is looked up only for combination materials, because templates always need a
         * photo in launchNextStep.
         */
        protected void handleGoodsList(GoodsListResponse response) {
            if (isFinishing()) {
                return;
            }
            if (response.goodsList == null) {
                return;
            }
            if (materialType == EffectMaterialType.COMBINATION.getTypeId()) {
                needPhoto = EffectRepository.getInstance(GoodsSelectActivity.this)
                        .isCombinationNeedPhoto(materialId);
            }
            // Only the adapter update is posted to the UI thread; needPhoto is assigned before it,
            // so it is set by the time a user can tap an item.
            runOnUiThread(() -> {
                adapter.setData(response.goodsList);
                adapter.notifyDataSetChanged();
            });
        }
    }

    private class GoodsAdapter extends RecyclerBaseAdapter<TemplateBean> {
        @Override
        protected RecyclerBaseHolder<TemplateBean> getViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_custom_detail_recommend_item, parent, false);
            return new GoodsViewHolder(view);
        }
    }

    private class GoodsViewHolder extends RecyclerBaseHolder {
        private ImageView imageView;
        private TextView titleView;
        private TextView priceView;
        private TextView buyView;

        /**
         * The square image side is half of the screen width minus 55dp. For example, with a 1080px
         * screen where 55dp is 165px, this gives (1080 - 165) / 2 = 457px, which is used to ask
         * for a suitably sized image URL.
         */
        private final int imageSize = (DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(55)) / 2;

        GoodsViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            this.imageView = (ImageView) $(R.id.meiyin_recommend_goods_image_iv);
            this.titleView = (TextView) $(R.id.meiyin_recommend_goods_title_tv);
            this.priceView = (TextView) $(R.id.meiyin_recommend_goods_price_tv);
            this.buyView = (TextView) $(R.id.meiyin_recommend_goods_buy_tv);
            // Registers the holder itself as the buy button's click listener, so the button and
            // the row share the holder's click handling.
            buyView.setOnClickListener(this);
        }

        @Override
        public void bindData(Object data, int position) {
            bindTemplate((TemplateBean) data, position);
        }

        public void bindTemplate(TemplateBean item, int position) {
            this.titleView.setText(item.mainHeading);
            // When the price is missing or empty, the text is set to null, which clears any price
            // left over from a recycled row.
            this.priceView.setText(item.priceDesc == null || TextUtils.isEmpty(item.priceDesc.price) ?
                    null : priceView.getResources().getString(R.string.meiyin_sku_dialog_price, item.priceDesc.price));
            this.buyView.setText(R.string.meiyin_sku_dialog_custom);
            Glide.with(this.itemView.getContext())
                    .load(ImageUrlUtil.getMaxSizeImageUrl(item.picUrl, imageSize, imageSize, true))
                    .apply(RequestOptions.centerCropTransform().placeholder(R.drawable.meiyin_template_list_item_default_image_bg))
                    .into(this.imageView);
        }
    }

    /**
     * Gson target that maps the response's goods_list array; other fields are ignored.
     */
    private class GoodsListResponse {
        @SerializedName("goods_list")
        public List<TemplateBean> goodsList;
    }

    /**
     * Spaces a two-column grid. Every cell gets top spacing and half spacing on its inner side,
     * and cells in the last row get double spacing at the bottom.
     */
    private class GoodsSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int halfSpacing;
        private int doubleSpacing;

        GoodsSpacingDecoration() {
            // spacing is 8dp in pixels, for example 16px at a density of 2, which makes
            // halfSpacing 8px and doubleSpacing 32px.
            this.spacing = DimenUtil.dp2px(8);
            this.halfSpacing = spacing / 2;
            doubleSpacing = spacing * 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            if (position % 2 == 1) {
                if (position == GoodsSelectActivity.this.adapter.getItemCount() - 1) {
                    outRect.set(halfSpacing, spacing, 0, doubleSpacing);
                } else {
                    outRect.set(halfSpacing, spacing, 0, 0);
                }
            } else {
                if (position >= GoodsSelectActivity.this.adapter.getItemCount() - 2) {
                    outRect.set(0, spacing, halfSpacing, doubleSpacing);
                } else {
                    outRect.set(0, spacing, halfSpacing, 0);
                }
            }
        }
    }

    /**
     * Starts the detail request before logging, so a material type without a log key still opens
     * the good.
     */
    private void onGoodsItemClick(View view, int position, TemplateBean data) {
        loadGoodsDetail(data.goodsId);
        String key;
        String value;
        if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
            key = "mtdz_store_template_productlist_click";
            value = "\u6a21\u677fID";
        } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
            key = "mtdz_store_sticker_productist_click";
            value = "\u8d34\u7eb8\u5305ID";
        } else if (materialType == EffectMaterialType.COMBINATION.getTypeId()) {
            key = "mtdz_store_combo_productlist_click";
            value = "\u7ec4\u5408\u5305ID";
        } else {
            return;
        }
        MeiYin.logEvent(key, value, String.valueOf(materialId));
    }

    private void loadGoodsDetail(String goodsId) {
        setProgressBarVisible(true);
        Map<String, String> params = new HashMap<>();
        params.put("goods_id", goodsId);
        // Asks for the goods detail with the evaluation extra; only the "data" object of the reply
        // is used.
        params.put("data_extra", "evaluation");
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGoodsDetailUrl(), params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (isFinishing()) {
                    return;
                }
                showError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Either a null response or a null body leads to an empty-content error below.
                final ResponseBody responseBody = (response == null ? null : response.body());
                final String responseContent = responseBody == null ? null : responseBody.string();
                if (TextUtils.isEmpty(responseContent)) {
                    showError();
                    return;
                }
                if (isFinishing()) {
                    showError();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseContent);
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        GoodsBean goodsBean = new Gson().fromJson(dataObject.toString(), GoodsBean.class);
                        // Only custom goods with at least one SKU can continue; anything else
                        // shows the network error toast.
                        if (goodsBean.isCustom() && goodsBean.propDetailList != null && !goodsBean.propDetailList.isEmpty()) {
                            GoodsSelectActivity.this.goodsBean = goodsBean;
                            // With exactly one SKU there is nothing to pick. Clearing propId makes
                            // launchNextStep's match accept that SKU.
                            if (goodsBean.propDetailList.size() == 1) {
                                propId = null;
                                setProgressBarVisible(false);
                                launchNextStep();
                                return;
                            }

                            // With several SKUs the web picker opens and the progress bar stays
                            // visible. The flow resumes when onActivityResult's 1007 branch reads
                            // propId from SKU_DATA.
                            WebLaunchUtils.launchSkuFromNative(GoodsSelectActivity.this, goodsBean.goodsId,
                                    goodsBean.mainHeading, "0", "", "", "store", "");
                        } else {
                            showError();
                        }
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                }
            }

            // Hides the progress bar and shows the network error toast; every failure path of this
            // request ends here.
            private void showError() {
                setProgressBarVisible(false);
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
        });
    }

    /**
     * Chooses propDetailId from the SKU list, then opens the album for templates and photo-needing
     * combinations, or the custom detail screen for stickers and other combinations.
     */
    private void launchNextStep() {
        if (isFinishing()) {
            return;
        }
        // The last SKU whose id starts with the selected prop id wins
        int propDetailIndex = 0;
        for (GoodsBean.SkuModel sku : goodsBean.propDetailList) {
            if (TextUtils.isEmpty(sku.id)) {
                return;
            }
            if (TextUtils.isEmpty(propId) || sku.id.startsWith(propId)) {
                propDetailIndex = goodsBean.propDetailList.indexOf(sku);
                propDetailId = sku.id;
            }
        }
        // The album size limits are the SKU's "width,height" pix values scaled by
        // photoCheckPercent, with 1500x1500 used when pix is empty. For example, pix "2000,3000"
        // at 80 gives 1600 x 2400, and the default at 80 gives 1200 x 1200 through integer
        // division.
        if (materialType == EffectMaterialType.TEMPLATE.getTypeId() || needPhoto) {
            GoodsBean.SkuModel sku = goodsBean.propDetailList.get(propDetailIndex);
            String pix = sku == null ? null : goodsBean.propDetailList.get(propDetailIndex).pix;
            int[] imageSize = new int[2];
            if (!TextUtils.isEmpty(pix)) {
                imageSize[0] = NumberFormatUtil.parseInt(pix.split(",")[0]);
                imageSize[1] = NumberFormatUtil.parseInt(pix.split(",")[1]);
            } else {
                imageSize[0] = 1500;
                imageSize[1] = 1500;
            }
            // Request code 1000 ties the picked photo back to onActivityResult, which builds the
            // detail launch with that photo.
            MeiYinAlbumActivity.launch(this,
                    imageSize[0] * goodsBean.photoCheckPercent / 100, imageSize[1] * goodsBean.photoCheckPercent / 100,
                    false, true, false, 1000);
        } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
            MeiYinCustomDetailActivity.launch(this, new DetailLaunchParams.Builder(goodsBean.goodsId)
                    .setGoodsBean(goodsBean).setPropDetailId(propDetailId).setMaterialId(materialId)
                    .setMaterialType("sticker").setIsFromEffect(true).build());
        } else if (materialType == EffectMaterialType.COMBINATION.getTypeId()) {
            MeiYinCustomDetailActivity.launch(this, new DetailLaunchParams.Builder(goodsBean.goodsId)
                    .setGoodsBean(goodsBean).setPropDetailId(propDetailId).setMaterialId(materialId)
                    .setMaterialType("combination").setIsFromEffect(true).build());
        }
    }
}
