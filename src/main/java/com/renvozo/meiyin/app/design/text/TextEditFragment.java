/*
 * Runs a text-editing overlay for a design screen. It has an EditText and a tab group that
 * switches between the soft keyboard, a style panel (color, alpha, bold, alignment) and a
 * downloadable font list, and all of these share one panel container. No edit is applied to the
 * design here: each change is posted to the default EventBus as an event for other code to handle.
 * The TextEditAdapter supplies the current text item state, the font entries and the enable flags.
 * A global layout listener compares the window's visible frame with a rect captured at start to
 * find the keyboard height, and sizes the panel container to match it. Panel layouts are inflated
 * the first time their tab is chosen and are discarded when the edit area hides; font downloads
 * report progress back into the list rows through a LiveData observer.
 */
package com.renvozo.meiyin.app.design.text;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.text.event.BackPressedWhenTextEditVisibleEvent;
import com.renvozo.meiyin.app.design.text.event.ClickFontItemEvent;
import com.renvozo.meiyin.app.design.text.event.ClickSaveTextEvent;
import com.renvozo.meiyin.app.design.text.event.TextAlignmentChangeEvent;
import com.renvozo.meiyin.app.design.text.event.TextAlphaProgressChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextBoldCheckedChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextColorChangeEvent;
import com.renvozo.meiyin.app.design.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextEditPanelVisibilityChangeEvent;
import com.renvozo.meiyin.app.design.text.event.TextTabChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.network.download.DownloadLiveData;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.ColorBar;
import com.renvozo.meiyin.widget.KeyboardLinearLayout;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.progress.CircleFillColorProgressView;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 文字编辑页面
 */
public class TextEditFragment extends Fragment implements TextWatcher, View.OnClickListener, TextEditContract.View {
    private static final String TAG = "TextEditLayout";
    /**
     * Gates the verbose TraceLog calls for download status and row binding.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    /**
     * Fade duration, in milliseconds, for the activity's top bar when the edit area opens or
     * closes.
     */
    private static final int DURATION_EDIT_TRANSITION = 150;//文本编辑区域动画时长
    private static final String BUNDLE_KEY_IS_LASER = "is_laser";

    /**
     * Fetched in onViewCreated; hideSoftInput and showSoftInput depend on it being set.
     */
    private InputMethodManager mInputMethodManager;
    /**
     * Baseline frame captured in onStart after the first layout pass. The keyboard height is this
     * rect's bottom minus the current visible bottom, e.g. 1920 - 1100 = 820.
     */
    private Rect mActivityRect = new Rect();//View树Rect

    /**
     * Holds the inflated style and font layouts. Its height is set to the measured keyboard
     * height, so the style and font tabs fill the same space the keyboard used.
     */
    private FrameLayout mTextPanelContainer;
    /**
     * Consumes every touch so that nothing under the open editor reacts.
     */
    private KeyboardLinearLayout mTextEditArea;

    /**
     * Set through setTextEditAdapter. It must be non-null before setTextEditAreaVisibility(true),
     * initStyleLayout or initFontLayout runs, because all three dereference it.
     */
    private TextEditAdapter mTextEditAdapter;

    //文本tab页的键盘、文本样式和字体
    private EditText mEditText;
    /**
     * Looked up in the activity rather than the fragment view. It starts hidden and is faded in
     * and out by setBackLayoutVisibility.
     */
    private View mEditTopBar;//app标题栏
    /**
     * Back button in the activity's top bar; its clicks go to onBackPressed.
     */
    private View mEditBackIv;//编辑区域的返回按钮
    /**
     * Enabled only while the edited text is non-empty; see afterTextChanged.
     */
    private TextView mTextSaveTv;
    private LinearLayout mEditTextLayout;
    private RadioGroup mTextTabRg;
    private RadioButton mTextKeyboardRb;
    private RadioButton mTextStyleRb;
    private RadioButton mTextFontRb;
    private ImageView mClearTextIv;
    /**
     * Stays null until the style tab is first chosen, and is reset to null when the edit area
     * hides, so the next open re-inflates it from fresh state.
     */
    private ViewGroup mTextStyleLayout;
    /**
     * Lazily inflated like the style layout, and dropped in the same place.
     */
    private ViewGroup mTextFontLayout;

    /**
     * Because the keyboard tab stores null here, switching away from it has no layout to hide.
     */
    private ViewGroup mLastTextTabLayout;//最后一次点击的文本tab页，mTextKeyboardRb的lastTabLayout为null
    /**
     * The active tab. Null means no tab is open; onTextTabChanged uses it to ignore repeat
     * selections, and setPanelContainerVisibility(false) clears it.
     */
    private RadioButton mLastTextTabRb;
    /**
     * Written only by the global layout listener. onBackPressed reads it to decide whether the
     * area must hide with a delay.
     */
    private boolean mIsSoftKeyboardShow;
    //文本样式tab页
    private SwitchCompat mTextBoldSw;
    private TextView mTextBoldTv;
    private SeekBar mTextAlphaSb;
    private RadioButton mTextAlignNormalRb;
    private RadioButton mTextAlignCenterRb;
    //文本字体tab页
    private RecyclerView mTextFontRv;
    private FontAdapter mTextFontAdapter;
    /**
     * Row last bound as selected. notifyFontListItemChanged refreshes this row and the new one so
     * that only one check mark shows.
     */
    private int mLastSelectedPosition;

    /**
     * Created in onViewCreated, registered in onResume and removed in onPause, so it only runs
     * while the fragment is resumed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * The isLaser flag travels in the arguments bundle, so it survives fragment recreation; it
     * decides whether the style tab exists.
     */
    public static TextEditFragment newInstance(boolean isLaser) {
        TextEditFragment fragment = new TextEditFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_IS_LASER, isLaser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_fragment_text, container, false);
    }

    /**
     * Binds views from both the fragment layout and the activity, so the hosting activity must
     * contain the top bar and back button ids. The host context is cast to Activity here and in
     * the lifecycle methods.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mEditText = view.findViewById(R.id.meiyin_custom_goods_text_edit_et);
        mEditTopBar = getActivity().findViewById(R.id.meiyin_custom_goods_edit_top_bar_layout);
        mEditBackIv = getActivity().findViewById(R.id.meiyin_custom_top_edit_back_iv);
        mTextSaveTv = view.findViewById(R.id.meiyin_custom_text_save_tv);
        mTextEditArea = view.findViewById(R.id.meiyin_custom_goods_font_edit_ll);
        mEditTextLayout = view.findViewById(R.id.meiyin_custom_goods_text_edit_ll);
        mTextTabRg = view.findViewById(R.id.meiyin_custom_goods_text_edit_rg);
        mTextKeyboardRb = view.findViewById(R.id.meiyin_custom_goods_text_edit_keyboard_rb);
        mTextStyleRb = view.findViewById(R.id.meiyin_custom_goods_text_edit_style_rb);
        mTextFontRb = view.findViewById(R.id.meiyin_custom_goods_text_edit_font_rb);
        mClearTextIv = view.findViewById(R.id.meiyin_custom_goods_text_edit_delete_iv);

        mTextPanelContainer = view.findViewById(R.id.meiyin_custom_goods_text_edit_container_fl);

        // The style tab gets its listener only in the non-laser branch below, because in laser
        // mode that button is removed from the group.
        mEditBackIv.setOnClickListener(this);
        mTextSaveTv.setOnClickListener(this);
        mTextKeyboardRb.setOnClickListener(this);
        mTextFontRb.setOnClickListener(this);
        mClearTextIv.setOnClickListener(this);
        Bundle arguments = getArguments();
        // Missing arguments count as non-laser.
        boolean isLaser = arguments != null && arguments.getBoolean(BUNDLE_KEY_IS_LASER);
        if (isLaser) {
            //如果是镭射，需要删除“样式”tab
            mTextTabRg.removeView(mTextStyleRb);
        } else {
            mTextStyleRb.setOnClickListener(this);
        }
        // Starting at alpha 0 gives the first fade-in its starting point.
        mEditTopBar.setVisibility(View.GONE);
        mEditTopBar.setAlpha(0f);
        // Blocks emoji and symbol characters as they are typed or pasted; see EmojiExcludeFilter.
        mEditText.setFilters(new InputFilter[]{new EmojiExcludeFilter()});
        // Tapping the text while the style or font tab is open gives it focus, which switches back
        // to the keyboard tab. Losing focus is ignored.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onTextTabChanged(mTextKeyboardRb);
                }
            }
        });
        // Returning true consumes every touch inside the edit area, so touches never reach the
        // design views underneath.
        mTextEditArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //拦截触摸事件
                return true;
            }
        });
        //软键盘显示监听
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Height that last triggered an update. It starts at 0, which means the keyboard is
            // hidden.
            int lastKeyboardHeight;

            @Override
            public void onGlobalLayout() {
                Rect windowRect = new Rect();
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

                // Positive only while something such as the keyboard shrinks the visible frame,
                // e.g. baseline bottom 1920 and visible bottom 1100 give 820.
                int keyboardHeight = mActivityRect.bottom - windowRect.bottom;
                mIsSoftKeyboardShow = keyboardHeight > 0;
                // True when the shown state flips, e.g. last 0 and now 820, or last 820 and now 0.
                boolean isKeyboardShowChanged = lastKeyboardHeight > 0 != mIsSoftKeyboardShow;
                // Counts only while the keyboard was already showing, e.g. a resize from 820 to
                // 900.
                boolean isKeyboardHeightChanged = lastKeyboardHeight != keyboardHeight && lastKeyboardHeight > 0;

                // Frames with no change in state or height are skipped, because lastKeyboardHeight
                // is only updated inside this branch.
                if (isKeyboardShowChanged || isKeyboardHeightChanged) {
                    lastKeyboardHeight = keyboardHeight;
                    if (mIsSoftKeyboardShow) {
                        // The container takes the keyboard's height, so the style and font panels
                        // later replace the keyboard without the layout jumping.
                        mTextPanelContainer.getLayoutParams().height = keyboardHeight;
                        mTextPanelContainer.requestLayout();
                        mTextEditArea.requestChildFocus();
                        // Reports the new total panel height; this does nothing while the
                        // container height is still 0.
                        notifyPanelContainerVisibility(true);
                    } else if (mLastTextTabRb == mTextKeyboardRb) {
                        setPanelContainerVisibility(false);
                    }
                }
            }
        };
        mInputMethodManager = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Override
    public void onClick(View v) {
        // When a different tab is tapped while one is open, the tapped button is unchecked and the
        // current one re-checked at once. If isProcessing reports a recent action, the tap is
        // dropped; otherwise onTextTabChanged below checks the new tab.
        if ((v == mTextKeyboardRb || v == mTextStyleRb || v == mTextFontRb) && mLastTextTabRb != null && mLastTextTabRb != v) {
            //禁止右边tab快速切换
            ((RadioButton) v).setChecked(false);
            mLastTextTabRb.setChecked(true);
            if (MeiYinBaseActivity.isProcessing(500)) {
                return;
            }
        }
        if (v == mTextSaveTv) {
            onSaveTextClick();
        } else if (v == mTextKeyboardRb || v == mTextStyleRb || v == mTextFontRb) {
            onTextTabChanged((RadioButton) v);
        } else if (v == mClearTextIv) {
            // With the text watcher attached, this clearing goes through afterTextChanged, which
            // disables save and posts an empty TextChangedEvent.
            mEditText.setText("");
        } else if (v == mEditBackIv) {
            onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted so the capture runs after layout. The visible frame at that moment becomes the
        // baseline the keyboard listener subtracts from. The null check covers a fragment that
        // detached before the runnable ran.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(mActivityRect);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the listener is never registered twice and never fires while
        // paused.
        if (mOnGlobalLayoutListener != null) {
            ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver()
                    .removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOnGlobalLayoutListener != null) {
            ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Save is allowed for any non-empty text, including whitespace.
        boolean isTextAvailable = s.toString().length() > 0;
        setTextSaveEnable(isTextAvailable);
        // The event carries the live Editable, not a copy made here.
        EventBus.getDefault().post(new TextChangedEvent(s));
    }

    @Override
    public void onSaveTextClick() {
        // Only posts the current Editable; this fragment does not close itself on save.
        EventBus.getDefault().post(new ClickSaveTextEvent(mEditText.getText()));
    }

    @Override
    public void setTextEditAdapter(TextEditAdapter textEditAdapter) {
        this.mTextEditAdapter = textEditAdapter;
    }

    @Override
    public void setTextEditAreaVisibility(boolean visible) {
        // Calls that match the current state return early. This keeps the event from being posted
        // twice and the text watcher from being re-added.
        if (visible == (mTextEditArea.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Posted before any view changes, for both directions.
        EventBus.getDefault().post(new TextEditAreaVisibilityChangedEvent(visible));
        if (visible) {
            mTextEditArea.setVisibility(View.VISIBLE);
            // Save starts disabled. Setting the restored text below re-enables it through
            // afterTextChanged when that text is non-empty, because the watcher is attached first.
            setTextSaveEnable(false);
            // Removing before adding keeps a single watcher attached even if this path runs after
            // an earlier open.
            mEditText.removeTextChangedListener(this);
            mEditText.addTextChangedListener(this);
            //显示区域和键盘页
            DragViewState textState = mTextEditAdapter.getTextItemState();
            if (textState != null) {
                String text = textState.text;
                mEditText.setText(text);
                // Puts the cursor at the end; null text gives position 0.
                mEditText.setSelection(text != null ? text.length() : 0);
            }
            // The keyboard tab is opened 100 ms after the area becomes visible rather than in the
            // same pass.
            mEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTextTabChanged(mTextKeyboardRb);
                }
            }, 100);
        } else {
            mTextEditArea.setVisibility(View.GONE);
            // The watcher is removed before clearing, so clearing the box posts no
            // TextChangedEvent and does not touch the save state.
            mEditText.removeTextChangedListener(this);
            mEditText.setText(null);
            // Closes the keyboard and panel, and resets the tab selection.
            setPanelContainerVisibility(false);
            // Both lazy panels are dropped so the next open re-inflates them and re-reads the
            // adapter's current state.
            if (mTextStyleLayout != null) {
                mTextPanelContainer.removeView(mTextStyleLayout);
                mTextStyleLayout = null;
            }
            if (mTextFontLayout != null) {
                mTextPanelContainer.removeView(mTextFontLayout);
                mTextFontLayout = null;
            }
        }
        setBackLayoutVisibility(visible, DURATION_EDIT_TRANSITION);
    }

    /**
     * Each call replaces the animator listener. The bar becomes VISIBLE when a fade-in starts and
     * GONE only after a fade-out ends, so it stays on screen while it fades.
     */
    private void setBackLayoutVisibility(final boolean visible, long duration) {
        mEditTopBar.animate().setDuration(duration).alpha(visible ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            mEditTopBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            mEditTopBar.setVisibility(View.GONE);
                        }
                    }
                }).start();
    }

    @Override
    public boolean isTextEditAreaVisible() {
        // INVISIBLE also counts as visible here, while dispatchKeyEvent requires exactly VISIBLE.
        return mTextEditArea.getVisibility() != View.GONE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Matches any action of the back key, down or up. Each such event is consumed and
        // forwarded to onBackPressed.
        if (mTextEditArea.getVisibility() == View.VISIBLE
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false when the area is hidden lets the caller handle back normally.
        if (isTextEditAreaVisible()) {
            // A back press within the isProcessing window is still consumed, so it does not fall
            // through to the activity.
            if (MeiYinBaseActivity.isProcessing(500)) {
                return true;
            }
            EventBus.getDefault().post(new BackPressedWhenTextEditVisibleEvent());
            // With the keyboard up, the panel and keyboard close first and the area hides 150 ms
            // later. Without an attached view, it hides at once.
            if (mIsSoftKeyboardShow) {
                setPanelContainerVisibility(false);
                if (getView() != null) {
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setTextEditAreaVisibility(false);
                        }
                    }, 150);
                } else {
                    setTextEditAreaVisibility(false);
                }
            } else {
                setTextEditAreaVisibility(false);
            }
            return true;
        }
        return false;
    }

    /**
     * 切换键盘、文本样式和字体页面
     */
    private void onTextTabChanged(RadioButton newTextTabRb) {
        // Re-selecting the active tab does nothing, which also stops the focus listener from
        // re-entering after showSoftInput.
        if (newTextTabRb == mLastTextTabRb) {
            return;
        }
        mLastTextTabRb = newTextTabRb;
        // The event is posted before any view changes, whichever tab is chosen.
        EventBus.getDefault().post(new TextTabChangedEvent());
        newTextTabRb.setChecked(true);
        ViewGroup newTabLayout;
        if (mLastTextTabLayout != null) {
            // The old panel is made INVISIBLE, not removed, so its inflated views and listeners
            // are reused next time.
            mLastTextTabLayout.setVisibility(View.INVISIBLE);
        }
        // The container opens for every tab, including the keyboard tab, where it sits empty
        // behind the keyboard at the keyboard's height.
        setPanelContainerVisibility(true);
        if (newTextTabRb == mTextKeyboardRb) {
            newTabLayout = null;
            // mLastTextTabRb is already set, so the focus change inside showSoftInput calls
            // onTextTabChanged and returns at the repeat check.
            showSoftInput();
        } else {
            // The keyboard hide this causes reaches the layout listener after the tab has changed,
            // so the panel is not closed.
            hideSoftInput();
            if (newTextTabRb == mTextStyleRb) {
                if (mTextStyleLayout == null) {
                    initStyleLayout();
                } else {
                    mTextStyleLayout.setVisibility(View.VISIBLE);
                }
                newTabLayout = mTextStyleLayout;
            } else if (newTextTabRb == mTextFontRb) {
                if (mTextFontLayout == null) {
                    initFontLayout();
                } else {
                    mTextFontLayout.setVisibility(View.VISIBLE);
                }
                newTabLayout = mTextFontLayout;
            } else {
                // An unrecognised button leaves mLastTextTabLayout unchanged, even though that
                // layout was already hidden above.
                return;
            }
        }
        mLastTextTabLayout = newTabLayout;
    }

    @Override
    public void setTextSaveEnable(boolean isTextAvailable) {
        mTextSaveTv.setEnabled(isTextAvailable);
    }

    @Override
    public void setPanelContainerVisibility(boolean visible) {
        // Calls that match the current state do nothing, so no duplicate visibility event is
        // posted.
        boolean isPanelContainerVisible = mTextPanelContainer.getVisibility() == View.VISIBLE;
        if (visible == isPanelContainerVisible) {
            return;
        }
        if (visible) {
            mTextPanelContainer.setVisibility(View.VISIBLE);
            // Shows and notifies; no height is reported until the keyboard has been measured once,
            // because the container height is still 0.
            notifyPanelContainerVisibility(true);
        } else {
            //隐藏键盘
            hideSoftInput();
            mTextPanelContainer.setVisibility(View.GONE);
            notifyPanelContainerVisibility(false);
            //清理tab状态
            mLastTextTabRb = null;
            if (mLastTextTabLayout != null) {
                mLastTextTabLayout.setVisibility(View.INVISIBLE);
            }
            // Unchecks every tab in the group.
            mTextTabRg.clearCheck();
        }
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftInput() {
        // Clearing focus first means a later tap on the text gains focus again and reopens the
        // keyboard tab through the focus listener.
        mEditText.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * 显示软键盘
     */
    private void showSoftInput() {
        mEditText.requestFocus();
        // The keyboard is requested through a toggle rather than a direct show call.
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 初始化文本样式布局
     */
    private void initStyleLayout() {
        // Inflated without attaching so that the container's layout params apply, then added
        // explicitly.
        mTextStyleLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.meiyin_custom_goods_text_style_layout, mTextPanelContainer, false);
        mTextPanelContainer.addView(mTextStyleLayout);
        ColorBar colorBar = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_color_cb);
        mTextAlphaSb = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_alpha_sb);
        TextView alphaDisableTv = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_alpha_disable_tv);
        mTextBoldSw = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_bold_sw);
        mTextBoldTv = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_bold_tv);
        mTextAlignNormalRb = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_align_normal_rb);
        mTextAlignCenterRb = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_align_center_rb);
        RadioButton alignOppositeRb = mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_align_opposite_rb);
        // This listener is set before the state is restored below, so the restoring setProgress
        // call also posts an alpha event with the restored value.
        mTextAlphaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == mTextAlphaSb) {
                    EventBus.getDefault().post(new TextAlphaProgressChangedEvent(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set before the state is restored, so restoring a checked bold state posts an event too.
        mTextBoldSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == mTextBoldSw) {
                    EventBus.getDefault().post(new TextBoldCheckedChangedEvent(isChecked));
                }
            }
        });
        colorBar.setOnColorChangerListener(new ColorBar.ColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                //通知主界面文本颜色改变
                EventBus.getDefault().post(new TextColorChangeEvent(color));
            }
        });
        //去掉样式布局的上下内边距后重绘色块
        colorBar.setHeightHelper(new ColorBar.HeightHelper() {
            @Override
            public void onLackOfHeight() {
                // Strips the top and bottom padding only once, while either is still positive.
                if (mTextStyleLayout != null
                        && (mTextStyleLayout.getPaddingTop() > 0 || mTextStyleLayout.getPaddingBottom() > 0)) {
                    mTextStyleLayout.setPadding(mTextStyleLayout.getPaddingLeft(), 0,
                            mTextStyleLayout.getPaddingRight(), 0);
                    colorBar.invalidate();
                }
            }
        });
        // One listener serves all three alignment buttons. Any button that is neither normal nor
        // center maps to ALIGN_OPPOSITE.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Layout.Alignment newTextAlignment;
                if (v == mTextAlignNormalRb) {
                    newTextAlignment = Layout.Alignment.ALIGN_NORMAL;
                } else {
                    newTextAlignment = v == mTextAlignCenterRb ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_OPPOSITE;
                }
                ((RadioButton) v).setChecked(true);
                //通知主界面文本布局对齐方式改变
                EventBus.getDefault().post(new TextAlignmentChangeEvent(newTextAlignment));
            }
        };
        mTextAlignNormalRb.setOnClickListener(onClickListener);
        mTextAlignCenterRb.setOnClickListener(onClickListener);
        alignOppositeRb.setOnClickListener(onClickListener);
        // Restores the panel from the edited item's state, or from defaults when there is none.
        DragViewState textState = mTextEditAdapter.getTextItemState();
        Layout.Alignment alignment;
        if (textState != null) {
            int alpha = Color.alpha(textState.textColor);
            // The progress value is transparency as a percentage: alpha 255 gives 0, alpha 128
            // gives ceil(127 * 100 / 255) = ceil(49.8) = 50, and alpha 0 gives 100.
            mTextAlphaSb.setProgress((int) Math.ceil((255 - alpha) * 100f / 255f));
            mTextBoldSw.setChecked(textState.textIsBold);
            int rgb = textState.textColor;
            // The color bar gets the opaque color, because transparency is held by the seek bar.
            colorBar.setCurrentColor(Color.argb(255, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
            alignment = DragLayout.convertGravityToAlignment(textState.textGravity);
        } else {
            colorBar.setCurrentColor(ColorBar.DEFAULT_COLOR);
            alignment = DragLayout.DEFAULT_TEXT_ALIGNMENT;
        }
        // When alpha cannot be set, the seek bar is disabled and an explanatory text is shown in
        // its place.
        boolean isAlphaSettable = mTextEditAdapter.isAlphaEnable();
        mTextAlphaSb.setEnabled(isAlphaSettable);
        alphaDisableTv.setVisibility(isAlphaSettable ? View.GONE : View.VISIBLE);

        boolean isBoldSettable = mTextEditAdapter.isBoldEnable();
        mTextBoldSw.setEnabled(isBoldSettable);
        // Greys the bold label when bold is unavailable; setTextBoldEnable applies the same colors
        // later.
        mTextBoldTv.setTextColor(ContextCompat.getColor(getContext(), isBoldSettable
                ? R.color.meiyin_color_242a36
                : R.color.meiyin_text_999999));

        // Any alignment other than center or normal checks the opposite button.
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            mTextAlignCenterRb.setChecked(true);
        } else if (alignment == Layout.Alignment.ALIGN_NORMAL) {
            mTextAlignNormalRb.setChecked(true);
        } else {
            alignOppositeRb.setChecked(true);
        }
    }

    /**
     * 初始化字体布局
     */
    private void initFontLayout() {
        //字体选择布局
        mTextFontLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.meiyin_custom_goods_material_layout, mTextPanelContainer, false);
        // The font list is built from the adapter's material entry, so mTextEditAdapter must
        // already be set.
        mTextFontRv = mTextFontLayout.findViewById(R.id.meiyin_custom_goods_font_rv);
        mTextFontRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // A zero change duration makes each notifyItemChanged for download progress redraw the row
        // at once instead of cross-fading it.
        mTextFontRv.getItemAnimator().setChangeDuration(0);
        mTextFontAdapter = new FontAdapter(mTextEditAdapter.getMaterialEntry());
        // Stable ids taken from material ids let updateDownloadProgress find a row through
        // findViewHolderForItemId.
        mTextFontAdapter.setHasStableIds(true);
        mTextFontRv.setAdapter(mTextFontAdapter);
        mTextPanelContainer.addView(mTextFontLayout);
    }

    /**
     * A hide posts an event with no height. A show reports tab bar plus container plus edit row
     * minus the top bar, e.g. 120 + 820 + 150 - 96 = 994, and is skipped while the container
     * height is not positive.
     */
    private void notifyPanelContainerVisibility(boolean isVisible) {
        if (!isVisible) {
            EventBus.getDefault().post(new TextEditPanelVisibilityChangeEvent());
        } else {
            if (mTextPanelContainer.getLayoutParams().height <= 0) {
                return;
            }
            EventBus.getDefault().post(new TextEditPanelVisibilityChangeEvent(mTextTabRg.getHeight()
                    + mTextPanelContainer.getLayoutParams().height
                    + mEditTextLayout.getHeight() - MeiYinDesignActivity.TOP_BAR_HEIGHT));
        }
    }

    /**
     * 监听下载状态
     */
    private void observeDownloadStatus(final MaterialModel material, LiveData<DownloadStatus> liveData) {
        // Skips LiveData that already has active observers, so repeated taps on the same download
        // do not stack observers.
        if (liveData.hasActiveObservers()) {
            return;
        }
        // Tied to the fragment's lifecycle, so updates stop when the fragment is destroyed.
        liveData.observe(this, new Observer<DownloadStatus>() {
            @Override
            public void onChanged(@Nullable DownloadStatus downloadStatus) {
                if (downloadStatus == null) {
                    return;
                }
                if (DEBUG) {
                    TraceLog.v(TAG, "download status:" + downloadStatus);
                }
                // An error is stored as progress -1, which makes updateDownloadProgress show a
                // toast and rebind the whole list.
                if (downloadStatus.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                    material.progress = -1;
                } else {
                    material.progress = downloadStatus.getProgress();
                    // A zero progress that is not an error is ignored, so the row keeps its
                    // current state.
                    if (material.progress == 0) {
                        return;
                    }
                }
                updateDownloadProgress(material);
            }
        });
    }

    @Override
    public void notifyFontListItemChanged(int newIndex) {
        // Rebinds the old and new rows; each one re-decides its check mark in updateContent by
        // asking the adapter whether its font is selected.
        mTextFontAdapter.notifyItemChanged(mLastSelectedPosition);
        mLastSelectedPosition = newIndex;
        mTextFontAdapter.notifyItemChanged(newIndex);
    }

    @Override
    public void setTextBoldEnable(boolean enable) {
        // Returns when the style panel was never inflated or was dropped after the area hid.
        if (mTextBoldSw == null || mTextBoldTv == null) {
            return;
        }
        // Unchecking goes through the switch listener, so a checked bold state also posts
        // TextBoldCheckedChangedEvent(false).
        if (!enable) {
            mTextBoldSw.setChecked(false);
        }
        mTextBoldSw.setEnabled(enable);
        mTextBoldTv.setTextColor(ContextCompat.getColor(getContext(), enable
                ? R.color.meiyin_color_242a36
                : R.color.meiyin_text_999999));
    }

    @Override
    public void updateDownloadProgress(MaterialModel material) {
        // A negative progress shows an error toast and then refreshes the whole list.
        if (material.progress >= 0) {
            if (mTextFontRv == null) {
                return;
            }
            // Looks up the row by the same material id that getItemId returns; the cast assumes
            // the model holds a CustomBean.Material.
            FontViewHolder viewHolder = (FontViewHolder) mTextFontRv.findViewHolderForItemId(((CustomBean.Material) material.data).getId());
            if (viewHolder != null) {
                // A row's progress only moves up, so a late smaller update never moves the bar
                // backwards.
                if (viewHolder.mMaterial.progress < material.progress) {
                    viewHolder.mMaterial.progress = material.progress;
                }
                viewHolder.updateContent(viewHolder.mMaterial);
                return;
            } else if (material.progress != 100) {
                return;
            }
        } else {
            CustomToast.getInstance().show(R.string.meiyin_custom_font_download_error);
        }
        mTextFontAdapter.notifyDataSetChanged();
    }

    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {
        List<MaterialModel<CustomBean.Material>> mFontList = new ArrayList<>();

        FontAdapter(CustomBean.MaterialEntry materialEntry) {
            mFontList.clear();
            if (materialEntry != null) {
                for (int i = 0; i < materialEntry.childList.size(); i++) {
                    CustomBean.Material data = materialEntry.childList.get(i);
                    // A font counts as downloaded only if the file exists and its length equals
                    // the expected fontSize. For example, 2,400,000 of 2,400,000 bytes gives 100,
                    // while a partial 1,000,000 gives 0.
                    String fontPath = SDCardUtil.getFontPath(data.name, data.packageUrl);
                    File file = new File(fontPath);
                    int progress = file.exists() && data.fontSize == file.length() ? 100 : 0;
                    mFontList.add(new MaterialModel<>(materialEntry.childList.get(i), MaterialModel.TYPE_FONT, fontPath, progress));
                }
            }
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meiyin_custom_goods_text_font_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, int position) {
            holder.updateContent(mFontList.get(position));
        }

        @Override
        public int getItemCount() {
            return mFontList.size();
        }

        /**
         * A null material gives id 0.
         */
        @Override
        public long getItemId(int position) {
            CustomBean.Material data = mFontList.get(position).data;
            return data == null ? 0L : data.id;
        }
    }

    private class FontViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind. Download callbacks write progress into this same object, which is
         * also an element of the adapter list.
         */
        private MaterialModel<CustomBean.Material> mMaterial;

        private ImageView mFontSelectedIv;
        private ImageView mFontPreIv;
        private TextView mFontSize;
        private CircleFillColorProgressView mFontPb;
        private ImageView mFontDownloadIv;

        FontViewHolder(View itemView) {
            super(itemView);
            mFontSelectedIv = itemView.findViewById(R.id.meiyin_custom_goods_font_item_selected_iv);
            mFontPreIv = itemView.findViewById(R.id.meiyin_custom_goods_font_item_pre_iv);
            mFontSize = itemView.findViewById(R.id.meiyin_custom_goods_font_item_size_tv);
            mFontPb = itemView.findViewById(R.id.meiyin_custom_goods_font_item_progress_pb);
            mFontDownloadIv = itemView.findViewById(R.id.meiyin_custom_goods_font_item_download_iv);
            mFontDownloadIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: network, recent-click throttle, download already
                    // running, then a size check that decides whether to confirm first.
                    if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                        return;
                    }
                    if (MeiYinBaseActivity.isProcessing(500)) {
                        return;
                    }
                    // A visible bar with non-zero progress means a download is already under way
                    // for this row.
                    if (mFontPb.isShown() && mFontPb.getProgress() != 0) {
                        //正在下载
                        return;
                    }
                    // Downloads start directly on Wi-Fi or when the font is at most 3 MiB
                    // (3,145,728 bytes). Otherwise both dialog buttons share one listener, and
                    // only the positive button downloads.
                    if (NetworkUtils.isWifi(v.getContext()) || mMaterial.data.fontSize <= 3 * 1024 * 1024) {
                        downloadFont();
                    } else {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    downloadFont();
                                }
                            }
                        };
                        new AlertDialog.Builder(v.getContext())
                                .setMessage(R.string.meiyin_custom_font_net_not_wifi)
                                .setNegativeButton(R.string.meiyin_cancel, listener)
                                .setPositiveButton(R.string.meiyin_ok, listener)
                                .create()
                                .show();
                    }
                }

                private void downloadFont() {
                    // Nothing happens without both a remote URL and a local path.
                    if (TextUtils.isEmpty(mMaterial.data.packageUrl)) {
                        return;
                    }
                    if (TextUtils.isEmpty(mMaterial.localPath)) {
                        return;
                    }
                    // The icon is swapped for the progress bar before the download is requested,
                    // so a second tap is caught by the in-progress check.
                    mFontDownloadIv.setVisibility(View.GONE);
                    mFontPb.setVisibility(View.VISIBLE);
                    DownloadLiveData liveData = DownloadManager.getInstance()
                            .download(DownloadParams.Builder.create(mMaterial.data.packageUrl,
                                    mMaterial.localPath)
                                    .postProgress()
                                    .build());
                    observeDownloadStatus(mMaterial, liveData);
                    //预加载选中状态的预览图
                    Glide.with(itemView.getContext()).load((Object) mMaterial.data.fontSelectedPicUrl).submit();
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored on the selected row, on rows not downloaded yet (download
                    // icon shown) and on rows still downloading.
                    if (mFontSelectedIv.getVisibility() == View.VISIBLE
                            || (mFontDownloadIv.getVisibility() == View.VISIBLE)
                            || (mFontPb.getVisibility() == View.VISIBLE)) {
                        return;
                    }
                    // Selection itself is not applied here; the handler of this event is expected
                    // to call notifyFontListItemChanged.
                    EventBus.getDefault().post(new ClickFontItemEvent(mMaterial, getAdapterPosition()));
                }
            });
        }

        private void updateContent(MaterialModel<CustomBean.Material> material) {
            mMaterial = material;
            if (DEBUG) {
                String picUrl = mMaterial.data == null ? null : mMaterial.data.picUrl;
                String fontSelectedPicUrl = mMaterial.data == null ? null : mMaterial.data.fontSelectedPicUrl;
                int fontSize = mMaterial.data == null ? 0 : mMaterial.data.fontSize;
                TraceLog.d(TAG, "updateContent() position = [" + getAdapterPosition()
                        + "], picUrl = [" + picUrl
                        + "], fontSelectedPicUrl = [" + fontSelectedPicUrl
                        + "], fontSize = [" + fontSize + "]");
            }
            // Row 0 is the built-in default font. It has no download controls and uses bundled
            // preview images.
            boolean isDefaultFont = getAdapterPosition() == 0;
            String fontPath = mTextEditAdapter.getFontPath(mMaterial, isDefaultFont);
            // A row shows as selected when the adapter says its path is the selected font and it
            // either has no path or is fully downloaded; such a row also becomes
            // mLastSelectedPosition.
            if (mTextEditAdapter.isSelectedFont(fontPath) && (fontPath == null || mMaterial.progress == 100)) {
                mFontSelectedIv.setVisibility(View.VISIBLE);
                mLastSelectedPosition = getAdapterPosition();
                if (!isDefaultFont) {
                    displayPreIcon(mFontPreIv, mMaterial.data.fontSelectedPicUrl, true);
                } else {
                    mFontPreIv.setImageResource(R.drawable.meiyin_custom_font_item_pre_default_selected_ic);
                }
            } else {
                mFontSelectedIv.setVisibility(View.INVISIBLE);
                if (!isDefaultFont) {
                    displayPreIcon(mFontPreIv, mMaterial.data.picUrl, false);
                } else {
                    mFontPreIv.setImageResource(R.drawable.meiyin_custom_font_item_pre_default_ic);
                }
            }

            if (isDefaultFont) {
                mFontDownloadIv.setVisibility(View.INVISIBLE);
                mFontPb.setVisibility(View.INVISIBLE);
                mFontSize.setVisibility(View.INVISIBLE);
            } else {
                mFontSize.setText(getSizeString(mMaterial.data.fontSize));

                // Progress states: 100 hides all download controls, 1 to 99 shows the bar, and 0
                // or below shows the download icon with the size.
                if (mMaterial.progress > 0) {
                    if (mMaterial.progress == 100) {
                        mFontPb.setVisibility(View.INVISIBLE);
                        mFontSize.setVisibility(View.INVISIBLE);
                        mFontDownloadIv.setVisibility(View.GONE);
                    } else {
                        mFontDownloadIv.setVisibility(View.GONE);
                        // isShown also depends on ancestors, so the bar is only re-set when it is
                        // not already effectively displayed.
                        if (!mFontPb.isShown()) {
                            mFontPb.setVisibility(View.VISIBLE);
                        }
                        mFontPb.setProgress(mMaterial.progress);
                    }
                } else {
                    // Resets the preview to the unselected image, replacing any selected image
                    // left by a recycled row.
                    displayPreIcon(mFontPreIv, mMaterial.data.picUrl, false);
                    mFontPb.setProgress(0);
                    mFontSize.setVisibility(View.VISIBLE);
                    mFontDownloadIv.setVisibility(View.VISIBLE);
                    mFontPb.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * An empty path leaves the current image as it is. A true flag loads without a
         * placeholder; false adds fit-center and a default background while loading.
         */
        private void displayPreIcon(ImageView image, String path, boolean isLocalPath) {
            if (!TextUtils.isEmpty(path)) {
                if (DEBUG) {
                    TraceLog.d(TAG, "displayPreIcon() position = [" + getAdapterPosition() + "]");
                }
                //非选中状态的预览图加载时显示默认背景
                (isLocalPath ? Glide.with(TextEditFragment.this.getContext()).load(path)
                        : Glide.with(TextEditFragment.this.getContext()).load(path)
                        .apply(RequestOptions.fitCenterTransform().placeholder(R.drawable.meiyin_custom_text_edit_font_default_bg)))
                        .into(image);
            }
        }

        /**
         * Formats a byte count with one decimal and adds parentheses. For example, 1536 becomes
         * "(1.5KB)", 2,400,000 becomes 2.289 MB and then "(2.3MB)", 512 becomes "(512.0B)", and
         * zero or less becomes "".
         */
        private String getSizeString(float length) {
            DecimalFormat decimalFormat = new DecimalFormat(".0");
            String moneyStr = "";
            if (length > 0) {
                if (length < 1024) {
                    moneyStr = decimalFormat.format(length) + "B";
                } else if (length < 1024 * 1024) {
                    moneyStr = decimalFormat.format(length * 1.0f / 1024) + "KB";
                } else {
                    moneyStr = decimalFormat.format(length * 1.0f / 1024 / 1024) + "MB";
                }
            }
            if (!TextUtils.isEmpty(moneyStr)) {
                moneyStr = "(" + moneyStr + ")";
            }
            return moneyStr;
        }
    }

    /**
     * Rejects an insertion if any of its characters is a surrogate or an "other symbol". It shows
     * a toast and returns "" to drop the whole inserted chunk, so a paste with one emoji is
     * dropped entirely; returning null keeps the input unchanged.
     */
    private static class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // Only the inserted range from start to end is checked; existing text in dest is not.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == 19/*Character.SURROGATE*/ || type == 28/*Character.OTHER_SYMBOL*/) {
                    //给予一个提示
                    CustomToast.getInstance().show(R.string.meiyin_custom_font_edit_text_invalid_input);
                    return "";
                }
            }
            return null;
        }
    }
}
