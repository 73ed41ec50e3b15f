/*
 * Fills one result row with an image, a like-percentage text, a progress bar and a like or dislike
 * icon from an IdeaItem. The views are looked up once in the constructor.
 */
package com.renvozo.diy.app.invest.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.diy.app.invest.model.IdeaItem;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.ContextUtil;

public class FindResultItemHolder extends FindResultHolder {

    private ImageView image;
    private TextView rate;
    private ProgressBar progress;
    private ImageView icon;

    public FindResultItemHolder(View itemView) {
        super(itemView);

        image = (ImageView) itemView.findViewById(R.id.meiyin_image);
        rate = (TextView) itemView.findViewById(R.id.meiyin_rate);
        progress = (ProgressBar) itemView.findViewById(R.id.meiyin_progress_bar);
        icon = (ImageView) itemView.findViewById(R.id.meiyin_icon);
    }

    public void bindResult(IdeaItem data, int position) {

        progress.setProgress(data.like);
        // The text and image load are skipped when no activity is found or the activity is
        // finishing. A recycled row then keeps its previous text and image, while the progress bar
        // and icon are still updated.
        Activity activity = ContextUtil.getRequiredActivityFromView(image);
        if (activity != null && !activity.isFinishing()) {
            rate.setText(activity.getString(R.string.find_result_percent, data.like));
            Glide.with(activity)
                    .load(data.picUrl)
                    .apply(RequestOptions.centerCropTransform().placeholder(R.drawable.investigate_default))
                    .into(image);
        }
        // isOption alone picks between the like and dislike icons.
        icon.setImageResource(data.isOption() ? R.drawable.find_result_like_ic : R.drawable.find_result_dislike_ic);
    }

    @Override
    public void bindData(Object data, int position) {
        bindResult((IdeaItem) data, position);
    }
}
