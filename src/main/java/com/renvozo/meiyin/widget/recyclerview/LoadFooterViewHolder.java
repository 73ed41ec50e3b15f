/*
 * Holds the list footer, which shows a loading spinner, a load-more prompt or a no-more text, and
 * turns a click on the prompt into an EventBus event. Callers switch states with showLoadMore,
 * showLoading and showNoMore. A click acts only in the load-more state: it switches to loading and
 * posts an event carrying the owning adapter's identity hash, so subscribers can tell which
 * adapter asked.
 */
package com.renvozo.meiyin.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.meiyin.R;

import org.greenrobot.eventbus.EventBus;

public class LoadFooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private String noMoreStr;
    private String loadMoreStr;

    private boolean noMore;

    private TextView tipTv;
    private ProgressBar progressBar;

    /**
     * The identity hash of the owning adapter, copied into every posted event.
     */
    private final int adapterHashCode;

    public LoadFooterViewHolder(View itemView, int adapterHashCode, String noMoreStr) {
        super(itemView);

        this.adapterHashCode = adapterHashCode;
        loadMoreStr = itemView.getResources().getString(R.string.meiyin_click_to_load_more);
        this.noMoreStr = noMoreStr;
        tipTv = (TextView) itemView.findViewById(R.id.meiyin_common_recycler_item_footer_tv);
        progressBar = (ProgressBar) itemView.findViewById(R.id.meiyin_common_recycler_item_footer_pb);
        itemView.setOnClickListener(this);
    }

    public boolean isNoMore() {
        return noMore;
    }

    @Override
    public void onClick(View v) {
        // Comparing the text with the load-more string keeps clicks in the no-more state from
        // posting. That string is read from resources in the constructor.
        if (tipTv.getVisibility() == View.VISIBLE && tipTv.getText().equals(loadMoreStr)) {
            showLoading();
            EventBus.getDefault().post(new ClickLoaderMoreEvent(adapterHashCode));
        }
    }

    public void showLoadMore() {
        tipTv.setText(loadMoreStr);
        tipTv.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showLoading() {
        tipTv.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showNoMore() {
        // isNoMore reads this flag, and none of the other state methods change it.
        noMore = true;
        tipTv.setText(noMoreStr);
        tipTv.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public static class ClickLoaderMoreEvent {
        public final int adapterHashCode;

        ClickLoaderMoreEvent(int adapterHashCode) {
            this.adapterHashCode = adapterHashCode;
        }
    }
}
