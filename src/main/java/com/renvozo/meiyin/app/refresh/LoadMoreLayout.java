/*
 * Footer view that shows the load-more status as text plus an icon. setCurrentState stores the
 * state and switches visibility, text and drawable. The default state hides everything, and the
 * other four states show the footer with their own string and icon. The loading state also starts
 * an animation drawable. The strings are read from resources once, at construction.
 */
package com.renvozo.meiyin.app.refresh;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.IntDef;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.meiyin.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoadMoreLayout extends LinearLayout {

    //<editor-fold desc="Constants">
    @IntDef({State.STATE_DEFAULT, State.STATE_READY_TO_LOAD, State.STATE_LOADING, State.STATE_ALL_LOAD_FINISH, State.STATE_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface LoadState {
    }

    /**
     * Values allowed by the LoadState annotation on setCurrentState. That annotation has source
     * retention, so it is checked only at build time and any other int still compiles.
     */
    public interface State {
        int STATE_DEFAULT = 1;//默认状态
        int STATE_READY_TO_LOAD = 2;//准备加载更多
        int STATE_LOADING = 3;// 正在加载中
        int STATE_ALL_LOAD_FINISH = 4; //全部加载完成
        int STATE_FAILED = 5;// 加载出错
    }
    //</editor-fold>


    private TextView mTextView;
    private ImageView mImageView;

    /**
     * Starts at 0, which matches no State constant, until setCurrentState is first called.
     */
    private int mCurrentState;

    /**
     * Texts cached by initStrings for the four visible states.
     */
    private String loadMore;
    private String loadingMore;
    private String loadNoData;
    private String loadFailed;


    public LoadMoreLayout(Context context) {
        super(context);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);
        // Fills the parent's width and wraps its height, so the footer spans the list row.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.meiyin_common_load_more_layout, this);
        mTextView = (TextView) findViewById(R.id.load_more_txt);
        mImageView = (ImageView) findViewById(R.id.load_more_icon);
        // Both children start hidden and only appear once a visible state is set.
        mTextView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        initStrings();
    }

    private void initStrings() {
        loadMore = getContext().getString(R.string.meiyin_load_more_ready);
        loadingMore = getContext().getString(R.string.meiyin_load_more_ing);
        loadNoData = getContext().getString(R.string.meiyin_load_more_no_data);
        loadFailed = getContext().getString(R.string.meiyin_load_more_failed);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(@LoadState int state) {
        // The value is stored even when it is unknown; the default branch then leaves all views
        // untouched.
        mCurrentState = state;
        switch (state) {
            case State.STATE_DEFAULT:
                setVisibility(View.GONE);
                mTextView.setVisibility(View.GONE);
                mImageView.setVisibility(View.GONE);
                // Returns early so the shared lines at the end do not show the children again.
                return;
            case State.STATE_ALL_LOAD_FINISH:
                setVisibility(View.VISIBLE);
                mTextView.setText(loadNoData);
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.meiyin_common_load_more_finish_ic));
                break;
            case State.STATE_FAILED:
                setVisibility(View.VISIBLE);
                mTextView.setText(loadFailed);
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.meiyin_common_load_more_failed_ic));
                break;
            case State.STATE_LOADING:
                setVisibility(View.VISIBLE);
                mTextView.setText(loadingMore);
                // This drawable must be an AnimationDrawable, because the next line casts it and
                // starts it; without the start its frames would not run.
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.meiyin_common_load_more_anim));
                ((AnimationDrawable) mImageView.getDrawable()).start();
                break;
            case State.STATE_READY_TO_LOAD:
                setVisibility(View.VISIBLE);
                mTextView.setText(loadMore);
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.meiyin_common_load_more_ready_ic));
                break;
            default:
                return;
        }
        // Reached by the four visible states through break, and shows text and icon together.
        mTextView.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.VISIBLE);
    }
}
