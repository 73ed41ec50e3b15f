/*
 * Shows a bottom-sheet picker in which the shopper picks one value for each sale property of a
 * goods item and sets a purchase quantity, then passes the resulting order on. The order goes to a
 * supplied buy listener or, for non-custom goods, to the order-confirm screen after login. The
 * constructor binds the views and calls inflateDialog, which fills mSkuProsMap from each SKU's
 * semicolon-separated saleProps, builds one row of value views per property and auto-clicks rows
 * that have a single value. Each value click stores the choice in mSelectedValues at the row's
 * index and runs checkIdValid. checkIdValid re-enables only compatible values, picks the matching
 * SkuDetail, clamps the count to its stock and auto-selects rows left with one enabled value.
 * Values fixed before opening take part in the tip text, the filtering and the order's prop list.
 */
package com.renvozo.meiyin.widget.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.meiyin.bean.CustomGoodsSkuBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuDialog extends MeiyinBottomSheetDialog implements View.OnClickListener {

    /**
     * Values chosen before the dialog opens. They get no row here, but they narrow which values
     * stay enabled and come first in the order's prop list. Null when the first constructor is
     * used.
     */
    private final GoodsBean.SaleProperty.Value[] mBeforeSelectedValues;

    /**
     * Passes no preselected values and no listener, so buying only proceeds through the login
     * path, and only for non-custom goods.
     */
    public SkuDialog(@NonNull Activity context, String goodsId, String type, GoodsBean bean, JSONObject json, Map<String, String> goodsData) {
        this(context, goodsId, type, bean, json, goodsData, null, null);
    }

    /**
     * Uses an empty type and no goodsData map.
     */
    public SkuDialog(@NonNull Activity context, String goodsId, GoodsBean bean, JSONObject json, GoodsBean.SaleProperty.Value[] selectedValues, OnBuyClickListener listener) {
        this(context, goodsId, "", bean, json, null, selectedValues, listener);
    }

    /**
     * Fields must be assigned and views found before inflateDialog runs, because it sets the count
     * and preview views and may performClick, which reaches mDecreaseView, mSkuProsMap and
     * mBeforeSelectedValues.
     */
    public SkuDialog(@NonNull Activity context, String goodsId, String type, GoodsBean bean, JSONObject json, Map<String, String> goodsData, GoodsBean.SaleProperty.Value[] selectedValues, OnBuyClickListener listener) {
        super(context, R.style.MeiYin_Dialog);
        mContext = context;
        mGoodsId = goodsId;
        mType = type;
        mGoodsBean = bean;
        mSideInfoJson = json;
        mCmallData = goodsData;
        mBeforeSelectedValues = selectedValues;
        mOnBuyClickListener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.meiyin_sku_dialog, null, false);
        setContentView(contentView);
        ViewGroup propertyContainer = (ViewGroup) findViewById(R.id.meiyin_sku_dialog_properties_container);
        mPriceTv = (TextView) findViewById(R.id.meiyin_sku_dialog_goods_price_tv);
        mSelectedTipTv = (TextView) findViewById(R.id.meiyin_sku_dialog_selected_tip_tv);
        mCountTv = (TextView) findViewById(R.id.meiyin_sku_dialog_goods_count);
        mSkuPicIv = (ImageView) findViewById(R.id.meiyin_sku_dialog_goods_iv);

        mDecreaseView = contentView.findViewById(R.id.meiyin_sku_dialog_goods_count_decrease);
        mDecreaseView.setOnClickListener(this);

        mIncreaseView = contentView.findViewById(R.id.meiyin_sku_dialog_goods_count_increase);
        mIncreaseView.setOnClickListener(this);

        contentView.findViewById(R.id.meiyin_sku_dialog_close_iv).setOnClickListener(this);
        TextView buyTv = (TextView) contentView.findViewById(R.id.meiyin_sku_dialog_goods_buy_tv);
        // The buy label changes only for non-custom goods or when a listener exists; otherwise the
        // layout's own text stays.
        if (mGoodsBean.isNonCustom() || mOnBuyClickListener != null) {
            buyTv.setText(R.string.meiyin_sku_dialog_buy);
        }
        buyTv.setOnClickListener(this);

        inflateDialog(inflater, bean, propertyContainer);
    }

    private GoodsBean mGoodsBean;
    private JSONObject mSideInfoJson;
    private String mGoodsId;
    private String mType;

    private TextView mPriceTv;
    /** 购买数量 */
    private TextView mCountTv;
    private ImageView mSkuPicIv;

    /** 用户已经选择的属性，因为属性个数不定，因此用这样的方式可以支持任意属性个数的组合 */
    private GoodsBean.SaleProperty.Value[] mSelectedValues;
    /** 已选择的规格提示 */
    private TextView mSelectedTipTv;

    private Activity mContext;
    private GoodsBean.SkuDetail mSkuDetail;
    /**
     * Maps a value id to every id that shares a SKU with it, itself included, duplicates kept.
     * inflateDialog then appends the ids of the value's own row.
     */
    private Map<String, List<String>> mSkuProsMap;

    /**
     * Every value view across all rows, in row order; checkIdValid re-reads each view's Value tag
     * to set its enabled state.
     */
    private List<View> mProsViews = new ArrayList<>();
    /**
     * One value container per property row, each tagged with its row index.
     */
    private List<ViewGroup> mValuesViewGroups = new ArrayList<>();

    private View mDecreaseView;
    private View mIncreaseView;

    private Map<String, String> mCmallData;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.meiyin_sku_dialog_close_iv) {
            dismiss();
        } else if (v.getId() == R.id.meiyin_sku_dialog_goods_count_decrease) {  // 减1
            // Counts of 2 or less land on 1 and disable minus; for example 3 becomes 2 with minus
            // still enabled, and 2 becomes 1 with minus disabled.
            int currentCount = getBuyCount();
            // 如果还未达到最小值则减1
            if (currentCount <= 2) {
                mCountTv.setText(String.valueOf(1));
                mDecreaseView.setEnabled(false);
            } else {
                mIncreaseView.setEnabled(true);
                mCountTv.setText(currentCount <= 1 ? String.valueOf(1) : String.valueOf(currentCount - 1));
            }
        } else if (v.getId() == R.id.meiyin_sku_dialog_goods_count_increase) {   // 加1
            int currentCount = getBuyCount();
            // 如果还未达到最大值则加1
            if (isAllSelected() && mSkuDetail != null && mSkuDetail.stock <= currentCount) {
                mCountTv.setText(String.valueOf(mSkuDetail.stock));
            } else {
                mDecreaseView.setEnabled(true);
                mCountTv.setText(String.valueOf(currentCount + 1));
            }
        } else if (v.getId() == R.id.meiyin_sku_dialog_goods_buy_tv) {
            // Null only when the goods has no salePropList, so buying does nothing.
            if (mSelectedValues == null) {
                return;
            }
            // mSelectedValues is indexed like salePropList, so the first empty slot names its
            // property in the toast.
            for (int i = 0; i < mSelectedValues.length; i++) {
                if (mSelectedValues[i] == null) {
                    CustomToast.getInstance().show(R.string.meiyin_sku_dialog_toast_choose,
                            new Object[]{mGoodsBean.salePropList.get(i).name});
                    return;
                }
            }
            // No SKU holds this combination, so it counts as not chosen.
            if (mSkuDetail == null) {
                CustomToast.getInstance().show(R.string.meiyin_sku_dialog_toast_choose);
                return;
            }

            // The listener takes priority. Custom goods without a listener launch nothing, but the
            // dialog still closes below.
            if (mOnBuyClickListener != null) {
                mOnBuyClickListener.onBuyClick(getGoodsInfo());
            } else if (mGoodsBean.isNonCustom()) {
                MeiYin.loginTo(mContext, new LoginToLaunchOrderConfirm(this));
            }

            v.postDelayed(SkuDialog.this::dismiss, 300);
        }
    }

    /**
     * Login callback that carries the dialog and, once login succeeds, opens order confirmation
     * with an order built from the dialog's state at that moment.
     */
    private static class LoginToLaunchOrderConfirm extends BaseLoginFinishCallback<SkuDialog> {

        private LoginToLaunchOrderConfirm(SkuDialog dialog) {
            super(dialog);
        }

        @Override
        public void onLoginSuccess(SkuDialog dialog) {
            MeiYinOrderConfirmActivity.launch(dialog.mContext, dialog.getGoodsInfo());
        }
    }

    /**
     * Any parse failure counts as 0; the decrease click then sets 1, and the increase click sets
     * 1.
     */
    private int getBuyCount() {
        int currentCount;
        try {
            currentCount = NumberFormatUtil.parseInt(mCountTv.getText().toString());
        } catch (Exception e) {
            currentCount = 0;
        }

        return currentCount;
    }

    /**
     * Needs mSkuDetail set whenever a map was passed; returns an empty string when no map exists.
     */
    private String getCmallData() {
        return mCmallData != null ? mCmallData.get(mSkuDetail.skuId) : "";
    }

    /**
     * Serializes the matched SKU, the current count, the side info and a prop array to JSON,
     * returning an empty string on JSONException. It expects mSkuDetail and every mSelectedValues
     * slot to be set.
     */
    private String getGoodsJsonString() {
        try {
            JSONObject goods = new JSONObject();
            goods.put("sku_id", mSkuDetail.skuId);
            goods.put("num", getBuyCount());
            goods.put("price", mSkuDetail.price);
            goods.put("propId", mSkuDetail.saleProps);
            goods.put("side_gain_price", mSideInfoJson);

            JSONArray props = new JSONArray();
            if (mBeforeSelectedValues != null) {
                // Preselected entries carry their own proName, while row entries take the property
                // name from salePropList by index.
                for (GoodsBean.SaleProperty.Value value : mBeforeSelectedValues) {
                    JSONObject prop = new JSONObject();
                    prop.put("name", value.proName);
                    prop.put("value", value.name);
                    props.put(prop);
                }
            }
            for (int i = 0; i < mSelectedValues.length; i++) {
                GoodsBean.SaleProperty.Value value = mSelectedValues[i];
                JSONObject prop = new JSONObject();
                prop.put("name", mGoodsBean.salePropList.get(i).name);
                prop.put("value", value.name);
                props.put(prop);
            }

            goods.put("prop", props);
            goods.put("type", mType);

            return goods.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获取下单信息
     */
    private CustomGoodsOrder getGoodsInfo() {

        // Only reached after onClick has confirmed that every slot is filled and mSkuDetail is
        // set, since both are dereferenced here. Preselected props come first, then rows in
        // salePropList order.
        List<CustomGoodsSkuBean.Prop> propList = new ArrayList<>();
        if (mBeforeSelectedValues != null) {
            for (GoodsBean.SaleProperty.Value value : mBeforeSelectedValues) {
                CustomGoodsSkuBean.Prop prop = new CustomGoodsSkuBean.Prop();
                prop.name = value.proName;
                prop.value = value.name;
                propList.add(prop);
            }
        }
        for (int i = 0; i < mSelectedValues.length; i++) {
            CustomGoodsSkuBean.Prop prop = new CustomGoodsSkuBean.Prop();
            prop.name = mGoodsBean.salePropList.get(i).name;
            prop.value = mSelectedValues[i].name;
            propList.add(prop);
        }

        // The count is sent as a string; sku id, picture and price come from the matched SKU.
        CustomGoodsOrder customGoodsOrder = new CustomGoodsOrder.Builder()
                .skuId(mSkuDetail.skuId).num(String.valueOf(getBuyCount())).picUrl(mSkuDetail.skuPic)
                .price(mSkuDetail.price).goodsId(mGoodsId).type(mType).prop(propList).build();
        return customGoodsOrder;
    }

    private void inflateDialog(LayoutInflater inflater, GoodsBean bean, ViewGroup parent) {

        if (bean.skuDetailList != null && !bean.skuDetailList.isEmpty()) {
            // Until a value is picked, the preview shows the first SKU's picture and price.
            setSkuPreviews(bean.skuDetailList.get(0).skuPic, bean.skuDetailList.get(0).price);
        }
        mCountTv.setText(String.valueOf(1));

        // With no properties mSelectedValues stays null, so isAllSelected is false and buy clicks
        // return at once.
        if (bean.salePropList == null) {
            return;
        }

        // One slot per property, each null until chosen.
        mSelectedValues = new GoodsBean.SaleProperty.Value[bean.salePropList.size()];

        if (mBeforeSelectedValues != null) {
            mSelectedTipTv.setText(R.string.meiyin_sku_dialog_selected_tip);
            for (GoodsBean.SaleProperty.Value value : mBeforeSelectedValues) {
                mSelectedTipTv.append(" " + value.name);
            }
        }

        // Must run before the row loop, which reads mSkuProsMap for preselected ids and merges row
        // ids into it.
        initSkuProsMap();

        // Every value id found in any SKU; a value absent from all SKUs starts disabled.
        List<String> availableProps = new ArrayList<>();
        for (GoodsBean.SkuDetail detail : bean.skuDetailList) {
            availableProps.addAll(Arrays.asList(detail.saleProps.split(";")));
        }

        for (int i = 0; i < bean.salePropList.size(); i++) {
            GoodsBean.SaleProperty property = bean.salePropList.get(i);
            View itemView = inflater.inflate(R.layout.meiyin_sku_dialog_property_item, parent, false);
            TextView title = (TextView) itemView.findViewById(R.id.meiyin_sku_dialog_property_name);
            title.setText(property.name);

            ViewGroup valueContainer = (ViewGroup) itemView.findViewById(R.id.meiyin_sku_dialog_property_value_container);
            // mOnPropertyClickListener reads this index to know which mSelectedValues slot to
            // fill.
            valueContainer.setTag(i);
            mValuesViewGroups.add(valueContainer);

            List<String> values = new ArrayList<>();
            if (property.values == null) {
                break;
            }
            if (property.values.isEmpty()) {
                return;
            }

            // Ids of every value in this row, merged below into each value's co-occurrence list so
            // that sibling values do not exclude one another.
            for (GoodsBean.SaleProperty.Value value : property.values) {
                values.add(value.id);
            }

            for (GoodsBean.SaleProperty.Value value : property.values) {
                TextView valueView = (TextView) inflater.inflate(R.layout.meiyin_sku_dialog_property_tv, valueContainer, false);
                valueView.setText(value.name);
                valueView.setTag(value);
                valueContainer.addView(valueView);
                valueView.setOnClickListener(mOnPropertyClickListener);
                value.enable = availableProps.contains(value.id);
                if (mBeforeSelectedValues != null) {
                    for (GoodsBean.SaleProperty.Value bValue : mBeforeSelectedValues) {
                        // Each preselected id must appear in some SKU, or get returns null. A
                        // value stays enabled only if it shares a SKU with every preselected
                        // value.
                        if (bValue != null && !mSkuProsMap.get(bValue.id).contains(value.id)) {
                            value.enable = false;
                        }
                    }
                }
                valueView.setEnabled(value.enable);
                mProsViews.add(valueView);

                // Values whose ids are absent from every SKU get the sibling list object itself;
                // later values of that kind then add to that same list.
                List<String> skuValues = mSkuProsMap.get(value.id);
                if (skuValues == null) {
                    mSkuProsMap.put(value.id, values);
                } else {
                    skuValues.addAll(values);
                }
            }

            // Auto-clicks a row that has only one value, before later rows exist, so that click
            // filters only views built so far.
            if (property.values.size() == 1) {
                View childAt = valueContainer.getChildAt(0);
                childAt.performClick();
            }

            parent.addView(itemView);
        }

    }

    private void initSkuProsMap() {
        // Example: SKUs "r;S" and "b;M" give r and S mapped to [r, S], and b and M mapped to [b,
        // M].
        mSkuProsMap = new HashMap<>();
        for (GoodsBean.SkuDetail detail : mGoodsBean.skuDetailList) {
            String[] props = detail.saleProps.split(";");
            for (String valueId : props) {
                List<String> skuValues = mSkuProsMap.get(valueId);
                if (skuValues == null) {
                    mSkuProsMap.put(valueId, new ArrayList<>(Arrays.asList(props)));
                } else {
                    skuValues.addAll(Arrays.asList(props));
                }
            }
        }
    }

    private boolean isAllSelected() {
        // False when there are no properties, which also disables the stock cap on increase.
        if (mSelectedValues == null) {
            return false;
        }
        for (GoodsBean.SaleProperty.Value value : mSelectedValues) {
            if (value == null) {
                return false;
            }
        }
        return true;
    }

    private void setSkuPreviews(String url, String price) {
        // An empty URL keeps the previous picture, while the price is always refreshed.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this.getContext()).load(url).into(mSkuPicIv);
        }
        mPriceTv.setText(getContext().getResources().getString(R.string.meiyin_sku_dialog_price, price));
    }

    private View.OnClickListener mOnPropertyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking an already-selected value does nothing, so a row cannot be deselected. This
            // also ends the auto-select recursion in checkIdValid.
            if (v.isSelected()) {
                return;
            }

            ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                // Radio behaviour inside one row: only the clicked view is marked selected.
                parent.getChildAt(i).setSelected(parent.getChildAt(i) == v);
            }

            int propertyPosition = (int) parent.getTag();
            GoodsBean.SaleProperty.Value value = (GoodsBean.SaleProperty.Value) v.getTag();
            mSelectedValues[propertyPosition] = value;

            // Rebuilds the tip from scratch: preselected names first, then the chosen names in row
            // order.
            mSelectedTipTv.setText(R.string.meiyin_sku_dialog_selected_tip);
            if (mBeforeSelectedValues != null) {
                for (GoodsBean.SaleProperty.Value bValue : mBeforeSelectedValues) {
                    mSelectedTipTv.append(" " + bValue.name);
                }
            }
            for (GoodsBean.SaleProperty.Value sValue : mSelectedValues) {
                if (sValue != null) {
                    mSelectedTipTv.append(" " + sValue.name);
                }
            }
            // The clicked row is skipped so its siblings keep their states and the user can switch
            // within it.
            checkIdValid(propertyPosition);
        }
    };

    private void checkIdValid(int ignorePosition) {
        // A value is enabled only if its id appears in the list of every chosen and preselected
        // id.
        List<List<String>> selectedProps = new ArrayList<>();
        List<String> selectedIds = new ArrayList<>();
        for (GoodsBean.SaleProperty.Value value : mSelectedValues) {
            if (value != null) {
                selectedProps.add(mSkuProsMap.get(value.id));
                selectedIds.add(value.id);
            }
        }

        if (mBeforeSelectedValues != null) {
            for (GoodsBean.SaleProperty.Value value : mBeforeSelectedValues) {
                if (value != null) {
                    selectedProps.add(mSkuProsMap.get(value.id));
                    selectedIds.add(value.id);
                }
            }
        }

        // Example with SKUs "r;S" and "b;M" after row merging, where r maps to [r,S,r,b] and S to
        // [r,S,S,M]. Clicking r disables M. The size row is then left with only S, which is
        // auto-clicked; that disables b and re-clicks r, which returns early.
        for (int i = 0; i < mGoodsBean.salePropList.size(); i++) {
            if (i != ignorePosition) {
                for (GoodsBean.SaleProperty.Value value : mGoodsBean.salePropList.get(i).values) {
                    boolean enable = true;
                    for (List<String> selectedProp : selectedProps) {
                        if (!selectedProp.contains(value.id)) {
                            enable = false;
                            break;
                        }
                    }
                    value.enable = enable;

                }
            }
        }

        // Re-applies every view, including the skipped row, which keeps its earlier flags.
        for (View view : mProsViews) {
            view.setEnabled(((GoodsBean.SaleProperty.Value) (view.getTag())).enable);
        }

        // The first SKU containing all selected ids wins. With a partial selection, that may be
        // any of several SKUs. When none holds them all, no SKU is kept.
        this.mSkuDetail = null;
        for (GoodsBean.SkuDetail detail : mGoodsBean.skuDetailList) {
            List<String> props = Arrays.asList(detail.saleProps.split(";"));
            if (props.containsAll(selectedIds)) {
                this.mSkuDetail = detail;
                // When no SKU matches, the preview keeps whatever was last shown.
                setSkuPreviews(detail.skuPic, detail.price);
                break;
            }
        }

        // Example: count 8 with stock 3 becomes 3 and minus stays enabled; with stock 1 minus is
        // disabled.
        if (mSkuDetail != null && isAllSelected() && getBuyCount() > mSkuDetail.stock) {
            mCountTv.setText(String.valueOf(mSkuDetail.stock));
            mDecreaseView.setEnabled(mSkuDetail.stock > 1);
        }

        // 只剩一个可选值的属性自动选中
        for (ViewGroup parent : mValuesViewGroups) {
            View selectedView = null;
            // Counting stops at 2, so count is 1 exactly when a row has a single enabled value.
            int count = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View childAt = parent.getChildAt(i);
                if (childAt.isEnabled()) {
                    count++;
                    if (count > 1) {
                        selectedView = childAt;
                        break;
                    } else {
                        selectedView = childAt;
                    }
                }
            }
            if (count == 1) {
                // A view that is already selected returns early; otherwise the click selects it
                // and runs checkIdValid again.
                selectedView.performClick();
            }
        }
    }

    /**
     * When null, buying falls back to the login path for non-custom goods.
     */
    private final OnBuyClickListener mOnBuyClickListener;

    public String getGoodsId() {
        return mGoodsId;
    }

    /**
     * Receives the order built from the matched SKU, the current count and the props; the dialog
     * then closes itself 300 ms after the click.
     */
    public interface OnBuyClickListener {
        void onBuyClick(CustomGoodsOrder customGoodsOrder);
    }

}
