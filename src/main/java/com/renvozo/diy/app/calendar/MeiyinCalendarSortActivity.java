/*
 * Lets the user reorder the photos held by the shared photo manager by dragging cells of a grid.
 * Each cell takes its title from the calendar SKU model at its index, passed in the intent, and
 * its image from the photo at the same index. Each drop the grid reports swaps two entries in a
 * local copy of the photo list. Only the complete button writes the new order back, clearing crop
 * data of moved photos and setting RESULT_OK. Backing out with pending swaps asks for confirmation
 * first.
 */
package com.renvozo.diy.app.calendar;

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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.album.adapter.base.BaseListAdapter;
import com.renvozo.diy.app.calendar.model.CalendarSkuModel;
import com.renvozo.diy.app.calendar.widget.DragGridView;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.util.DensityUtil;
import com.renvozo.diy.widget.recyclerview.BaseHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeiyinCalendarSortActivity extends MeiYinBaseActivity implements View.OnClickListener, DragGridView.OnSwapListener {

    private DragGridView gridView;
    private TextView tipsView;

    /**
     * Photo list in grid order: adapter position i shows items.get(i), so swapping here is what
     * moves a photo between SKU slots.
     */
    private List<PhotoItem> items;
    private SkuAdapter adapter;
    /**
     * Set by any accepted swap; decides both whether completion writes back and whether back needs
     * the confirmation dialog.
     */
    private boolean changed;

    /**
     * The two extra keys must match the ones read in onCreate; the caller sees RESULT_OK under
     * requestCode only when the order was changed and completed.
     */
    public static void start(Activity activity, String title, ArrayList<CalendarSkuModel> models, int requestCode) {
        Intent intent = new Intent(activity, MeiyinCalendarSortActivity.class);
        intent.putExtra("calendar_title", title);
        intent.putParcelableArrayListExtra("calendar_sku_models", models);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.meiyin_calendar_sort_complete_tv) {
            if (changed) {
                // Photos that moved to another slot lose their previous edit state
                for (int i = 0; i < items.size(); i++) {
                    PhotoItem item = items.get(i);
                    // The manager still holds the old order here, so a path mismatch means another
                    // photo now sits in slot i. Example: A,B,C after swapping 0 and 2 is C,B,A, so
                    // C and A lose crop data and B keeps it. The PhotoItem objects are the same
                    // instances the manager holds, so this edits them in place.
                    if (!MeituDiy.getPhotoManager().getPhoto(i).getPath().equals(item.getPath())) {
                        item.setCropPath(null);
                        item.cropInfo = null;
                    }
                }
                // Must come after the loop, which reads the old order from the manager.
                MeituDiy.getPhotoManager().setPhotos(items);
                setResult(Activity.RESULT_OK, new Intent());
            }
            // Without changes no result is set, so the caller gets the default RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onSwap(int from, int to) {
        // Out-of-range indices are ignored and do not mark the screen as changed.
        if (from < 0 || to < 0 || this.items.size() <= from || this.items.size() <= to) {
            return;
        }
        // Both branches swap the same pair, since swapping is symmetric.
        if (from < to) {
            Collections.swap(this.items, from, to);
        } else if (from > to) {
            Collections.swap(this.items, to, from);
        }
        changed = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_calendar_sort_activity);
        setupToolbarTitle(R.id.meiyin_calendar_sort_tool_bar, getString(R.string.meiyin_calendar_sort_title));
        findViewById(R.id.meiyin_calendar_sort_complete_tv).setOnClickListener(this);
        gridView = findViewById(R.id.meiyin_calendar_sort_rv);
        tipsView = findViewById(R.id.meiyin_calendar_sort_tips_tv);
        String calendarTitle = getIntent().getStringExtra("calendar_title");
        // Inflated against the grid only for its layout params; it is attached below as the grid's
        // header.
        View titleView = LayoutInflater.from(this).inflate(R.layout.meiyin_calendar_sort_item_title, gridView, false);
        TextView titleTextView = titleView.findViewById(R.id.meiyin_calendar_sort_tv);
        ArrayList<CalendarSkuModel> list = getIntent().getParcelableArrayListExtra("calendar_sku_models");
        // With no photos or no models there is nothing to sort; return stops setup on a finishing
        // activity.
        if (MeituDiy.getPhotoManager().isEmpty() || list == null) {
            finish();
            return;
        }
        this.items = new ArrayList<>();
        // A separate list, so swaps leave the manager's order untouched until completion.
        this.items.addAll(MeituDiy.getPhotoManager().getPhotos());
        adapter = new SkuAdapter(this, list);
        adapter.setData(list);
        gridView.addHeaderView(titleView);
        titleTextView.setText(getString(R.string.meiyin_calendar_sort_item_title, calendarTitle));
        gridView.setAdapter(adapter);
        gridView.setOnSwapListener(this);
        // Tell the grid which child of each cell is the draggable image and which is the
        // background shown behind it.
        gridView.setImageViewId(R.id.meiyin_calendar_sort_iv);
        gridView.setImageBgViewId(R.id.meiyin_calendar_sort_bg);
        tipsView.setText(getResources().getString(R.string.meiyin_calendar_sort_tips));
        // The tip slides to offset zero over one second, then five seconds later slides away by
        // the tip translation dimension.
        animateTips(true);
        tipsView.postDelayed(() -> animateTips(false), 5000);
    }

    private void animateTips(boolean show) {
        if (tipsView != null) {
            tipsView.animate().setDuration(1000).setInterpolator(new DecelerateInterpolator()).translationY(show ? 0 : getResources().getDimension(R.dimen.meiyin_preview_tip_translation)).start();
        }
    }

    /**
     * The positive button, labelled as cancel, only dismisses; the negative one finishes without a
     * result, discarding the swaps.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_prompt)
                .setMessage(R.string.meiyin_calendar_sort_dialog_message)
                .setPositiveButton(R.string.meiyin_calendar_sort_dialog_cancel, null)
                .setNegativeButton(R.string.meiyin_back, (dialogInterface, i) -> finish())
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected String getPageName() {
        return "calendar-sort";
    }

    private class SkuViewHolder extends BaseHolder<CalendarSkuModel> {
        private ImageView image;
        private TextView title;

        private SkuViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.meiyin_calendar_sort_iv);
            this.title = view.findViewById(R.id.meiyin_calendar_sort_tv);
        }

        @Override
        public void bind(CalendarSkuModel model, int i) {
            // The image comes from items at the same index, not from the model, so after a swap
            // the photo moves while the SKU title stays put.
            Glide.with((Activity) itemView.getContext()).load(items.get(i).getPath())
                    .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()
                    .transform(new com.bumptech.glide.load.MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(2.0F)))))
                    .into(this.image);
            title.setText(model.title);
        }
    }

    private class SkuAdapter extends BaseListAdapter<CalendarSkuModel> {
        SkuAdapter(Context context, List<CalendarSkuModel> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SkuViewHolder holder = null;
            if (convertView == null || (holder = (MeiyinCalendarSortActivity.SkuViewHolder) convertView.getTag()) == null) {
                convertView = getInflater().inflate(R.layout.meiyin_calendar_sort_item_image, parent, false);
                holder = new MeiyinCalendarSortActivity.SkuViewHolder(convertView);
                convertView.setTag(holder);
            }
            // Hides the image of the cell being dragged, since the grid shows a floating copy.
            // With no press (position -1) and one header, getDragPosition returns -4, so no cell
            // is hidden.
            if (position != gridView.getDragPosition()) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.INVISIBLE);
            }
            holder.bind((CalendarSkuModel) getItem(position), position);
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return position != 0 ? 1 : 0;
        }
    }
}
