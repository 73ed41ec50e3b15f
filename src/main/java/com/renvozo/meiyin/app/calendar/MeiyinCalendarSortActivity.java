/*
 * Lets the user reorder the calendar's photos by dragging them in a grid, then either saves the
 * new order into the shared image config or discards it. onCreate copies the config's image list
 * into mImageList, and the drag grid reports each drop through onSwap, which swaps that copy and
 * sets mIsOrderChange. The adapter draws each cell's photo from mImageList by position but its
 * subtitle from the SKU list, so photos move while the labels stay put. Only the Complete button
 * writes the copy back and returns RESULT_OK; back with changes asks before leaving.
 */
package com.renvozo.meiyin.app.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.common.base.SimpleListAdapter;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomSkuModel;
import com.renvozo.meiyin.app.photocustom.widget.DragGridView;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @des 日历排序
 **/
public class MeiyinCalendarSortActivity extends MeiYinBaseActivity implements View.OnClickListener, DragGridView.OnSwapListener {

    public static final  String                 EXTRA_TITLE              = "calendar_title";
    private static final String                 EXTRA_CALENDAR_SKU_MODEL = "calendar_sku_models";
    private              DragGridView           mGridView;
    private              TextView               mTipsTv;
    private              CalendarAdapter        mAdapter;
    private              List<ImageBean>        mImageList;
    /**
     * Set only by onSwap; decides whether back shows the dialog and whether Complete writes
     * anything back.
     */
    private              boolean                mIsOrderChange;

    /**
     * Starts this screen for a result; the caller gets RESULT_OK only when the order changed and
     * Complete was tapped.
     */
    public static void launch(Activity activity, String title, ArrayList<PhotoCustomSkuModel> skuModels, int requestCode) {
        Intent intent = new Intent(activity, MeiyinCalendarSortActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putParcelableArrayListExtra(EXTRA_CALENDAR_SKU_MODEL, skuModels);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getPageName() {
        return "calendar-sort";
    }

    //设置文案的显示隐藏
    private void setTipsVisibility(boolean show) {
        if (mTipsTv != null) {
            // Slides the tip over 1000 ms: translationY 0 shows it, and the dimen offset pushes it
            // out of view.
            mTipsTv.animate()
                    .setDuration(1000)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(show ? 0 : getResources().getDimension(R.dimen.meiyin_preview_tip_translation))
                    .start();
        }
    }

    @Override
    public void onBackPressed() {
        // With no swaps there is nothing to lose, so back leaves at once.
        if (mIsOrderChange) {
            showConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_prompt)
                .setMessage(R.string.meiyin_calendar_sort_dialog_message)
                .setPositiveButton(R.string.meiyin_calendar_sort_dialog_cancel, null)
                .setNegativeButton(R.string.meiyin_back, (dialog, which) -> MeiyinCalendarSortActivity.this.finish())
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.meiyin_calendar_sort_complete_tv) {
            if (mIsOrderChange) {
                // Compares each slot with the image the config still holds at the same index. For
                // example, after swapping slots 0 and 1, both paths differ and both images are
                // reset, while slots 2 onward keep their uploads.
                for (int i = 0; i < mImageList.size(); i++) {
                    ImageBean imageBeanSort = mImageList.get(i);
                    ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(i);
                    if(!imageBean.getImagePath().equals(imageBeanSort.getImagePath())){
                        //位置变化的图片清除已上传的预览地址和输出配置
                        imageBeanSort.setPreviewUploadUrl(null);
                        imageBeanSort.mOutputConfig = null;
                    }
                }
                // The config receives the reordered list only after the reset loop, because the
                // loop reads the old order from it by index.
                MeiYin.getImageConfig().setImageList(mImageList);
                setResult(Activity.RESULT_OK, new Intent());
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_calendar_sort_activity);
        initToolBar(R.id.meiyin_calendar_sort_tool_bar, getString(R.string.meiyin_calendar_sort_title));
        findViewById(R.id.meiyin_calendar_sort_complete_tv).setOnClickListener(this);
        mGridView = findViewById(R.id.meiyin_calendar_sort_rv);
        mTipsTv = findViewById(R.id.meiyin_calendar_sort_tips_tv);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        View titleView = LayoutInflater.from(this).inflate(R.layout.meiyin_calendar_sort_item_title, mGridView, false);
        TextView textView = titleView.findViewById(R.id.meiyin_calendar_sort_tv);
        List<PhotoCustomSkuModel> data = getIntent().getParcelableArrayListExtra(EXTRA_CALENDAR_SKU_MODEL);

        // The return after finish stops the code below from using an empty list or null SKU data.
        if (MeiYin.getImageConfig().isImageListEmpty() || data == null) {
            finish();
            return;
        }

        mImageList = new ArrayList<>();
        /**
         * 防止影响原始顺序。
         */
        mImageList.addAll(MeiYin.getImageConfig().getImageList());

        // The same SKU list is given to the constructor and to setData; it supplies the cell
        // subtitles and the item count.
        mAdapter = new CalendarAdapter(this, data);
        mAdapter.setData(data);
        mGridView.addHeaderView(titleView);
        textView.setText(getString(R.string.meiyin_calendar_sort_item_title, title));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnSwapListener(this);
        // These ids tell the grid which views in each cell are the dragged photo and its
        // background.
        mGridView.setImageViewId(R.id.meiyin_calendar_sort_iv);
        mGridView.setImageBgViewId(R.id.meiyin_calendar_sort_bg);
        //初始化完成后设置tips为显示，一段时间后隐藏，提示用户可以拖动顺序。
        mTipsTv.setText(getResources().getString(R.string.meiyin_calendar_sort_tips));
        setTipsVisibility(true);
        // The tip stays visible for 5000 ms after setup, then slides away.
        mTipsTv.postDelayed(() -> setTipsVisibility(false), 5000);

    }

    private class CalendarAdapter extends SimpleListAdapter<PhotoCustomSkuModel> {

        private static final int ITEM_VIEW_TYPE_TITLE = 0;
        private static final int ITEM_VIEW_TYPE_IMAGE = 1;

        CalendarAdapter(Context context, List<PhotoCustomSkuModel> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is reported as the title type, but getView below inflates the image
            // layout for every position.
            if (position == 0) {
                return ITEM_VIEW_TYPE_TITLE;
            }
            return ITEM_VIEW_TYPE_IMAGE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            // A recycled view with no holder tag is inflated again rather than cast.
            if (convertView == null || (holder = ((ImageViewHolder) convertView.getTag())) == null) {
                convertView = getInflater().inflate(R.layout.meiyin_calendar_sort_item_image, parent, false);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            }
            //在被拖动的时候把对应的图片设置为不可见。
            holder.mCalendarIv.setVisibility(position == mGridView.getDragPosition() ? View.INVISIBLE : View.VISIBLE);
            // The holder takes the subtitle from the SKU item at this position and the photo from
            // mImageList at the same position.
            holder.bindData(getItem(position), position);
            return convertView;
        }
    }

    @Override
    public void onSwap(int position1, int position2) {

        // Drops any position outside mImageList, so a drag onto an invalid slot changes nothing.
        if (position1 < 0 || position2 < 0) {
            return;
        }

        if (mImageList.size() <= position1) {
            return;
        }

        if (mImageList.size() <= position2) {
            return;
        }

        // Collections.swap is symmetric, so both branches exchange the same two entries; equal
        // positions skip the swap but still set the flag below.
        if (position1 < position2) {
            Collections.swap(mImageList, position1, position2);
        } else if (position1 > position2) {
            Collections.swap(mImageList, position2, position1);
        }

        mIsOrderChange = true;

        // Redraws every cell so each photo is rebound from the swapped list.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * 用来保持ViewHolder
     */
    private class ImageViewHolder extends RecyclerBaseHolder<PhotoCustomSkuModel> {

        private ImageView mCalendarIv;
        private TextView  mTitleTv;

        private ImageViewHolder(View itemView) {
            super(itemView);
            mCalendarIv = itemView.findViewById(R.id.meiyin_calendar_sort_iv);
            mTitleTv = itemView.findViewById(R.id.meiyin_calendar_sort_tv);
        }

        @Override
        public void bindData(PhotoCustomSkuModel entity, int position) {
            // Uses the path from mImageList rather than the entity, so the shown photo follows the
            // user's order; it is center-cropped, then corners are rounded by 2 dp.
            Glide.with((Activity) itemView.getContext())
                    .load(mImageList.get(position).getImagePath())
                    .apply(RequestOptions.centerCropTransform()
                            .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DimenUtil.dp2px(2)))))
                    .into(mCalendarIv);
            mTitleTv.setText(entity.subTitle);
        }
    }
}
