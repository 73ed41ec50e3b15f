/*
 * Runs a text-editing overlay made of an input field, a three-tab bar (keyboard, style, font) and
 * a panel container below it that is sized to the soft keyboard's height. Edits are not applied
 * here: text, alpha, bold, color, alignment, tab, font click, save and back changes are posted on
 * the default EventBus, while the current item's state, font list and enable flags are read from a
 * TextEditAdapter, which must be set before the area is shown. A global layout listener,
 * registered in onResume and removed in onPause, measures the keyboard against a baseline frame
 * captured in onStart and opens or closes the panel to match. The style and font panels are
 * inflated on first use and discarded when the edit area hides. Font rows show download progress,
 * which is fed back through updateDownloadProgress.
 */
package com.renvozo.meiyin.app.design.ui.text;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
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
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.design.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.ui.text.event.AddDownLoadFontEvent;
import com.renvozo.meiyin.app.design.ui.text.event.BackPressedWhenTextEditVisibleEvent;
import com.renvozo.meiyin.app.design.ui.text.event.ClickFontItemEvent;
import com.renvozo.meiyin.app.design.ui.text.event.ClickSaveTextEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextAlignmentChangeEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextAlphaProgressChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextBoldCheckedChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextColorChangeEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextEditPanelVisibilityChangeEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextTabChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.network.DownloadManager;
import com.renvozo.meiyin.util.MeiYinConfig;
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
 * Serves as its own TextWatcher and click listener; the watcher is attached only while the edit
 * area is visible, so text set or cleared at other times posts nothing.
 */
public class TextEditFragment extends Fragment implements TextWatcher, View.OnClickListener, TextEditContract.View {
    private static final String TAG = "TextEditLayout";
    /**
     * Gates the trace logging in the font view holder.
     */
    private static final boolean DEG = MeiYinConfig.isDebug();
    /**
     * Fade length in milliseconds for the top bar animation run by setBackLayoutVisibility.
     */
    private static final int DURATION_EDIT_TRANSITION = 150;

    /**
     * Stays null until setTextEditAdapter is called; setTextEditAreaVisibility(true),
     * initStyleLayout, initFontLayout and updateContent all dereference it.
     */
    private TextEditAdapter mTextEditAdapter;

    private EditText mEditText;
    private LinearLayout mEditTextLayout;
    private RadioGroup mTextTabRg;
    private RadioButton mTextKeyboardRb;
    private RadioButton mTextStyleRb;
    private RadioButton mTextFontRb;
    private ImageView mClearTextIv;
    private TextView mTextSaveTv;
    private View mEditBackIv;
    /**
     * Both top-bar views are looked up in the host activity, not in this fragment's view, so the
     * activity layout must contain those ids.
     */
    private View mEditTopBar;

    private KeyboardLinearLayout mTextEditArea;
    private FrameLayout mTextPanelContainer;
    private RecyclerView mTextFontRv;
    private SeekBar mTextAlphaSb;
    private SwitchCompat mTextBoldSw;
    private TextView mTextBoldTv;
    private RadioButton mTextAlignNormalRb;
    private RadioButton mTextAlignCenterRb;

    private ViewGroup mTextStyleLayout;
    private ViewGroup mTextFontLayout;
    /**
     * The style or font panel currently shown in the container; null while the keyboard tab is
     * active. The previous one is set INVISIBLE, not removed, on a tab switch.
     */
    private ViewGroup mLastTextTabLayout;

    private FontAdapter mTextFontAdapter;
    /**
     * The tab currently in use, or null while the panel is closed; onTextTabChanged uses it to
     * ignore reselection, and onClick uses it to restore the checked state.
     */
    private RadioButton mLastTextTabRb;
    private InputMethodManager mInputMethodManager;
    /**
     * Written by the global layout listener as keyboard height > 0; onBackPressed reads it to
     * decide whether closing must wait for the keyboard to go away.
     */
    private boolean mIsSoftKeyboardShow;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    /**
     * Baseline visible frame captured in onStart; its bottom minus the current visible bottom is
     * taken as the keyboard height.
     */
    private Rect mActivityRect = new Rect();
    /**
     * Adapter position of the font row last drawn as selected, kept so notifyFontListItemChanged
     * can rebind both the old row and the new one.
     */
    private int mLastSelectedPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_fragment_text, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so keyboard measuring only happens while the
        // fragment is resumed; onViewCreated runs first and creates the listener.
        if (mOnGlobalLayoutListener != null) {
            ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOnGlobalLayoutListener != null) {
            ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver()
                    .removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initialize view
        mEditText = (EditText) view.findViewById(R.id.meiyin_custom_goods_text_edit_et);
        // findViewById on the activity returns null if these ids are absent from its layout, and
        // the setOnClickListener calls below rely on them being found.
        mEditTopBar = getActivity().findViewById(R.id.meiyin_custom_goods_edit_top_bar_layout);
        mEditBackIv = getActivity().findViewById(R.id.meiyin_custom_top_edit_back_iv);
        mTextSaveTv = (TextView) view.findViewById(R.id.meiyin_custom_text_save_tv);
        mTextEditArea = (KeyboardLinearLayout) view.findViewById(R.id.meiyin_custom_goods_font_edit_ll);
        mEditTextLayout = (LinearLayout) view.findViewById(R.id.meiyin_custom_goods_text_edit_ll);
        mTextTabRg = (RadioGroup) view.findViewById(R.id.meiyin_custom_goods_text_edit_rg);
        mTextKeyboardRb = (RadioButton) view.findViewById(R.id.meiyin_custom_goods_text_edit_keyboard_rb);
        mTextStyleRb = (RadioButton) view.findViewById(R.id.meiyin_custom_goods_text_edit_style_rb);
        mTextFontRb = (RadioButton) view.findViewById(R.id.meiyin_custom_goods_text_edit_font_rb);
        mClearTextIv = (ImageView) view.findViewById(R.id.meiyin_custom_goods_text_edit_delete_iv);
        mTextPanelContainer = (FrameLayout) view.findViewById(R.id.meiyin_custom_goods_text_edit_container_fl);

        // bind
        mEditBackIv.setOnClickListener(this);
        mTextSaveTv.setOnClickListener(this);
        mTextKeyboardRb.setOnClickListener(this);
        mTextStyleRb.setOnClickListener(this);
        mTextFontRb.setOnClickListener(this);
        mClearTextIv.setOnClickListener(this);

        // The bar starts hidden at alpha 0, so the first fade in setBackLayoutVisibility goes from
        // fully transparent to opaque.
        mEditTopBar.setVisibility(View.GONE);
        mEditTopBar.setAlpha(0);

        // Each insertion passes through EmojiExcludeFilter, which drops the whole inserted chunk
        // if any one character in it is rejected.
        mEditText.setFilters(new InputFilter[]{new EmojiExcludeFilter()});
        // Gaining focus, for example by tapping the field while the style or font tab is open,
        // switches back to the keyboard tab; onTextTabChanged returns at once if that tab is
        // already current.
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                onTextTabChanged(mTextKeyboardRb);
            }
        });

        // Returning true consumes every touch on the edit area, so those touches are not handled
        // by views behind it.
        mTextEditArea.setOnTouchListener((v, event) -> true);

        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Height from the last accepted change; it starts at 0, so the first positive reading
            // counts as the keyboard showing.
            int lastKeyboardHeight;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Example: a baseline bottom of 1920 and a visible bottom of 1100 give 820 px; any
                // value of 0 or less means the keyboard is treated as hidden.
                int keyboardHeight = (mActivityRect.bottom - r.bottom);

                mIsSoftKeyboardShow = keyboardHeight > 0;
                // Parsed as (last > 0) != shown || (last != now && last > 0). Last 0 with now 820
                // is accepted as a show; last 820 with now 860 is accepted as a resize; last 820
                // with now 0 is accepted as a hide; last 0 with now 0 is skipped.
                // lastKeyboardHeight is updated only when a change is accepted.
                if (lastKeyboardHeight > 0 != mIsSoftKeyboardShow ||
                        lastKeyboardHeight != keyboardHeight && lastKeyboardHeight > 0) {
                    lastKeyboardHeight = keyboardHeight;
                    // On show, the container takes the keyboard's exact height, so a style or font
                    // panel later fills the same space. On hide, the panel closes only when the
                    // keyboard tab is current, so a keyboard that drops because the user switched
                    // to style or font leaves that panel open.
                    if (mIsSoftKeyboardShow) {
                        // show keyboard
                        mTextPanelContainer.getLayoutParams().height = keyboardHeight;
                        mTextPanelContainer.requestLayout();
                        mTextEditArea.requestChildFocus();
                        // Posts directly instead of calling setPanelContainerVisibility(true),
                        // because that method returns early when the container is already visible;
                        // this way a resize still reports the new height.
                        notifyPanelContainerVisibility(true);
                    } else if (mLastTextTabRb == mTextKeyboardRb) {
                        // hide keyboard
                        setPanelContainerVisibility(false);
                    }
                }
            }

        };

        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the capture until the view is attached and laid out; the null check
        // covers a fragment detached before the runnable runs.
        mEditText.post(() -> {
            if (getActivity() != null) {
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(mActivityRect);
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // The RadioGroup has already checked the clicked tab, so the visual state is reverted to
        // the current tab first. The new tab gets checked only when onTextTabChanged runs below.
        // This revert is skipped while no tab is current (mLastTextTabRb null).
        if ((v == mTextKeyboardRb || v == mTextStyleRb || v == mTextFontRb) &&
                mLastTextTabRb != null && mLastTextTabRb != v) {
            ((RadioButton) v).setChecked(false);
            mLastTextTabRb.setChecked(true);
            // When the base activity's isProcessing(500) returns true, the click is dropped and
            // the previous tab stays checked.
            if (MeiYinBaseActivity.isProcessing(500)) {
                return ;
            }
        }
        if (v == mTextSaveTv) {
            onSaveTextClick();
        } else if (v == mTextKeyboardRb || v == mTextStyleRb || v == mTextFontRb) {
            onTextTabChanged((RadioButton) v);
            if (TextUtils.equals("sdk", "app")) {
                if (v == mTextKeyboardRb) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_keyboard");
                } else if (v == mTextStyleRb) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_style");
                } else {
                    MeiYinConfig.logEvent("meiyin_dingzhi_ziti");
                }
            }
        } else if (v == mClearTextIv) {
            // If the watcher is attached, clearing fires afterTextChanged, which disables save and
            // posts a TextChangedEvent for the empty text.
            mEditText.setText("");
            if (TextUtils.equals("sdk", "app")) {
                MeiYinConfig.logEvent("meiyin_dingzhi_ziti_delete");
            }
        } else if (v == mEditBackIv){
            onBackPressed();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Save is enabled for any non-empty text; a string holding only spaces counts as
        // non-empty.
        setTextSaveEnable(editable.toString().length() > 0);

        EventBus.getDefault().post(new TextChangedEvent(editable));
    }


    @Override
    public void setTextSaveEnable(boolean enable) {
        mTextSaveTv.setEnabled(enable);
    }

    @Override
    public void setTextEditAreaVisibility(boolean visible) {
        // Repeated calls with the current state do nothing, so the event and the top bar fade
        // happen only on a real change.
        if (visible == (mTextEditArea.getVisibility() == View.VISIBLE)) {
            return ;
        }

        EventBus.getDefault().post(new TextEditAreaVisibilityChangedEvent(visible));

        if (visible) {
            mTextEditArea.setVisibility(View.VISIBLE);
            // Save is disabled before the stored text is loaded, and the watcher is removed and
            // then added so it is registered exactly once. setText then fires afterTextChanged,
            // which enables save again if the stored text is non-empty and posts a
            // TextChangedEvent.
            setTextSaveEnable(false);
            mEditText.removeTextChangedListener(TextEditFragment.this);
            mEditText.addTextChangedListener(TextEditFragment.this);
            DragViewState currentState = mTextEditAdapter.getTextItemState();

            if (currentState != null) {
                String editTextContent = currentState.text;
                mEditText.setText(editTextContent);
                mEditText.setSelection(editTextContent != null ? editTextContent.length() : 0);
            }
            // The keyboard tab opens 100 ms after the area becomes visible; the caret was placed
            // at the end of the loaded text just before, or at 0 when that text is null.
            mEditText.postDelayed(() -> onTextTabChanged(mTextKeyboardRb), 100);
        } else {
            // hide edit area
            mTextEditArea.setVisibility(View.GONE);
            // The watcher is removed before setText(null), so clearing the field on hide posts no
            // TextChangedEvent and leaves the save button as it was.
            mEditText.removeTextChangedListener(TextEditFragment.this);
            mEditText.setText(null);

            setPanelContainerVisibility(false);
            // Discarding both panels means the next open inflates them again, and initStyleLayout
            // reloads alpha, bold, color and alignment from whichever item is being edited then.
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

    @Override
    public void setPanelContainerVisibility(boolean visible) {
        // Returns early when the container is already in the requested state, so the event and the
        // tab reset run only on real changes.
        if (visible == (mTextPanelContainer.getVisibility() == View.VISIBLE)) {
            return ;
        }

        if (visible) {
            mTextPanelContainer.setVisibility(View.VISIBLE);
            // notifyPanelContainerVisibility posts a height only once the container's height has
            // been set from a measured keyboard.
            notifyPanelContainerVisibility(true);
        } else {
            // The keyboard is hidden before the container goes away, so the layout listener sees
            // it closing while the container is already GONE.
            hideSoftInput();
            mTextPanelContainer.setVisibility(View.GONE);
            notifyPanelContainerVisibility(false);

            // Clearing the current tab makes the next tab click count as a real change, and
            // clearCheck unchecks every tab in the group.
            mLastTextTabRb = null;
            if (mLastTextTabLayout != null) {
                mLastTextTabLayout.setVisibility(View.INVISIBLE);
            }
            mTextTabRg.clearCheck();
        }
    }

    private void notifyPanelContainerVisibility(boolean visible) {
        // Hiding posts the event with no height. Showing posts the height the overlay covers: tab
        // bar plus panel plus edit row, minus the design activity's TOP_BAR_HEIGHT.
        if (!visible) {
            EventBus.getDefault().post(new TextEditPanelVisibilityChangeEvent());
        } else {
            // Example: a tab bar of 120, a panel of 820 and an edit row of 150 post 1090 minus
            // TOP_BAR_HEIGHT. Before any keyboard measurement the height is not positive, and
            // nothing is posted.
            if (mTextPanelContainer.getLayoutParams().height > 0) {
                EventBus.getDefault().post(new TextEditPanelVisibilityChangeEvent(
                        mTextTabRg.getHeight() + mTextPanelContainer.getLayoutParams().height +
                                mEditTextLayout.getHeight() - MeiYinDesignActivity.TOP_BAR_HEIGHT));
            }
        }
    }

    @Override
    public boolean isTextEditAreaVisible() {
        // Only GONE counts as hidden here, so an INVISIBLE area still reports as visible;
        // dispatchKeyEvent instead requires exactly VISIBLE.
        return mTextEditArea.getVisibility() != View.GONE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key action is not checked, so every back-key event forwarded while the area is
        // VISIBLE goes to onBackPressed and is consumed.
        if (mTextEditArea.getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true whenever the area counts as visible, even when the isProcessing(500) check
        // drops the press, so the host does not handle back then.
        if (isTextEditAreaVisible()) {
            if (!MeiYinBaseActivity.isProcessing(500)) {
                if (TextUtils.equals("sdk", "app")) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_sucai_no");
                }
                EventBus.getDefault().post(new BackPressedWhenTextEditVisibleEvent());

                // 键盘弹出时先收起键盘，延迟一段时间后再退出编辑区域
                if (mIsSoftKeyboardShow) {
                    setPanelContainerVisibility(false);
                    // With no view there is nothing to post on, so the area closes at once.
                    // Otherwise the close waits 150 ms, the same value as DURATION_EDIT_TRANSITION
                    // but a separate literal.
                    if (getView() == null) {
                        setTextEditAreaVisibility(false);
                    } else {
                        getView().postDelayed(() -> setTextEditAreaVisibility(false), 150);
                    }
                } else {
                    setTextEditAreaVisibility(false);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setTextEditAdapter(TextEditAdapter adapter) {
        mTextEditAdapter = adapter;
    }

    @Override
    public void updateDownloadProgress(MaterialModel<CustomBean.Material> material) {
        // update progress
        if (material.progress >= 0) {
            // Does nothing until the font tab has been opened once. The row is found by item id,
            // which depends on the stable ids enabled in initFontLayout and on getItemId returning
            // the material id.
            if (mTextFontRv != null) {
                FontViewHolder holder = (FontViewHolder) mTextFontRv.findViewHolderForItemId(material.data.getId());
                if (holder != null) {
                    // Progress only moves up: a bound row at 60 that gets a callback of 40 stays
                    // at 60, so late callbacks never move the bar backward. The holder's model is
                    // the adapter's list entry, so the list is updated too.
                    holder.mMaterial.progress = Math.max(holder.mMaterial.progress, material.progress);
                    holder.updateContent(holder.mMaterial);
                } else if (material.progress == 100) {
                    mTextFontAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // download error
            CustomToast.getInstance().show(R.string.meiyin_custom_font_download_error);
            mTextFontAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setTextBoldEnable(boolean enable) {
        // Does nothing until the style panel exists.
        if (mTextBoldSw != null && mTextBoldTv != null) {
            if (!enable) {
                // Unchecking a switch that was checked fires its listener, which posts
                // TextBoldCheckedChangedEvent(false) before the switch is disabled.
                mTextBoldSw.setChecked(false);
            }
            mTextBoldSw.setEnabled(enable);
            mTextBoldTv.setTextColor(ContextCompat.getColor(getContext(),
                    enable ? R.color.meiyin_color_242a36 : R.color.meiyin_text_999999));
        }
    }

    @Override
    public void onSaveTextClick() {
        // Posts the field's current text as it stands; the save button is only enabled for
        // non-empty text, but this method does not check that itself.
        EventBus.getDefault().post(new ClickSaveTextEvent(mEditText.getText()));
    }

    @Override
    public void notifyFontListItemChanged(int position) {
        // Rebinds the old selected row first and then the new one. Example: with row 2 selected, a
        // click on row 5 rebinds 2 and then 5, and updateContent recomputes each row's selected
        // state from the adapter.
        mTextFontAdapter.notifyItemChanged(mLastSelectedPosition);
        mLastSelectedPosition = position;
        mTextFontAdapter.notifyItemChanged(mLastSelectedPosition);
    }

    private void showSoftInput() {
        // Focus is requested before toggling the input method, so the keyboard is tied to this
        // field.
        mEditText.requestFocus();
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
    }

    private void hideSoftInput() {
        // Clearing focus first keeps the focus listener from reopening the keyboard tab, and
        // hiding by the field's window token closes the input method attached to this window.
        mEditText.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void initStyleLayout() {
        // Inflates without attaching so the container supplies the layout params, then adds the
        // panel already visible. Listeners are attached before the stored state is applied below,
        // so setProgress and a change of the bold switch post their events once during setup. The
        // alignment buttons use click listeners, which setChecked does not fire.
        mTextStyleLayout = (ViewGroup)LayoutInflater.from(getContext())
                .inflate(R.layout.meiyin_custom_goods_text_style_layout, mTextPanelContainer, false);
        mTextPanelContainer.addView(mTextStyleLayout);

        final ColorBar colorBar = (ColorBar) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_color_cb);
        mTextAlphaSb = (SeekBar) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_alpha_sb);
        TextView textAlphaDisableTv = (TextView) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_alpha_disable_tv);
        mTextBoldSw = (SwitchCompat) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_bold_sw);
        mTextBoldTv = (TextView) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_bold_tv);
        mTextAlignNormalRb = (RadioButton) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_align_normal_rb);
        mTextAlignCenterRb = (RadioButton) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_align_center_rb);
        RadioButton textAlignOppositeRb =
                (RadioButton) mTextStyleLayout.findViewById(R.id.meiyin_custom_goods_font_edit_align_opposite_rb);

        mTextAlphaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Posts on every progress change, including the programmatic setProgress further
                // down, not only when the user drags.
                if (seekBar == mTextAlphaSb) {
                    EventBus.getDefault().post(new TextAlphaProgressChangedEvent(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (TextUtils.equals("sdk", "app")) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_style_butouming");
                }
            }
        });

        mTextBoldSw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView == mTextBoldSw) {
                EventBus.getDefault().post(new TextBoldCheckedChangedEvent(isChecked));
                if (TextUtils.equals("sdk", "app")) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_style_bold");
                }
            }
        });

        colorBar.setOnColorChangerListener(color ->
                EventBus.getDefault().post(new TextColorChangeEvent(color)));

        // Each time the bar calls this helper, top and bottom padding are removed from the style
        // panel and the bar is redrawn; the padding check makes later calls no-ops.
        colorBar.setHeightHelper(() -> {
            if (mTextStyleLayout != null &&
                    (mTextStyleLayout.getPaddingTop() > 0 || mTextStyleLayout.getPaddingBottom() > 0)) {
                mTextStyleLayout.setPadding(mTextStyleLayout.getPaddingLeft(), 0, mTextStyleLayout.getPaddingRight(), 0);
                colorBar.invalidate();
            }
        });

        // One listener is shared by the three buttons; any view that is neither the normal nor the
        // center button maps to ALIGN_OPPOSITE.
        View.OnClickListener alignListener = v -> {
            Layout.Alignment alignment;
            String position;
            if (v == mTextAlignNormalRb) {
                alignment = Layout.Alignment.ALIGN_NORMAL;
                position = "left";
            } else if (v == mTextAlignCenterRb) {
                alignment = Layout.Alignment.ALIGN_CENTER;
                position = "center";
            } else {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                position = "right";
            }

            ((RadioButton) v).setChecked(true);
            EventBus.getDefault().post(new TextAlignmentChangeEvent(alignment));
            if (TextUtils.equals("sdk", "app")) {
                MeiYinConfig.logEvent("meiyin_dingzhi_style_alignment", "位置", position);
            }
        };

        mTextAlignNormalRb.setOnClickListener(alignListener);
        mTextAlignCenterRb.setOnClickListener(alignListener);
        textAlignOppositeRb.setOnClickListener(alignListener);

        Layout.Alignment alignment;
        DragViewState currentState = mTextEditAdapter.getTextItemState();
        if (currentState != null) {
            // The slider shows transparency in percent: progress = ceil((255 - alpha) * 100 /
            // 255). Alpha 255 gives 0, alpha 128 gives ceil(49.8) = 50, and alpha 0 gives 100.
            mTextAlphaSb.setProgress((int)Math.ceil((255 - Color.alpha(currentState.textColor)) * 100f / 255));
            mTextBoldSw.setChecked(currentState.textIsBold);
            // The color bar gets the color at full opacity; alpha is handled only by the slider.
            colorBar.setCurrentColor(Color.argb(255,
                    Color.red(currentState.textColor),
                    Color.green(currentState.textColor),
                    Color.blue(currentState.textColor)));
            // When no item state exists, the bar falls back to its default color and the alignment
            // to the drag layout's default.
            alignment = DragLayout.convertGravityToAlignment(currentState.textGravity);
        } else {
            colorBar.setCurrentColor(ColorBar.DEFAULT_COLOR);
            alignment = DragLayout.DEFAULT_TEXT_ALIGNMENT;
        }

        // 根据透明度开关决定是否可用
        mTextAlphaSb.setEnabled(mTextEditAdapter.isAlphaEnable());
        // A disabled slider comes with a visible hint text, and an enabled one hides it.
        textAlphaDisableTv.setVisibility(mTextEditAdapter.isAlphaEnable() ? View.GONE : View.VISIBLE);

        // 根据粗体开关决定是否可用
        boolean boldEnable = mTextEditAdapter.isBoldEnable();
        // Disabling here leaves the switch's checked state as restored above, unlike
        // setTextBoldEnable, which unchecks it.
        mTextBoldSw.setEnabled(boldEnable);
        mTextBoldTv.setTextColor(ContextCompat.getColor(getContext(),
                boldEnable ? R.color.meiyin_color_242a36 :  R.color.meiyin_text_999999));

        // Any alignment other than center or normal checks the opposite button.
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            mTextAlignCenterRb.setChecked(true);
        } else if (alignment == Layout.Alignment.ALIGN_NORMAL) {
            mTextAlignNormalRb.setChecked(true);
        } else {
            textAlignOppositeRb.setChecked(true);
        }
    }

    private void initFontLayout() {
        mTextFontLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.meiyin_custom_goods_material_layout, mTextPanelContainer, false);
        mTextFontRv = (RecyclerView) mTextFontLayout.findViewById(R.id.meiyin_custom_goods_font_rv);
        mTextFontRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // A change duration of 0 removes the change animation, so frequent progress rebinds redraw
        // without a cross-fade.
        mTextFontRv.getItemAnimator().setChangeDuration(0);
        mTextFontAdapter = new FontAdapter(mTextEditAdapter.getMaterialEntry());
        // Stable ids come from getItemId, so updateDownloadProgress can find a bound row with
        // findViewHolderForItemId.
        mTextFontAdapter.setHasStableIds(true);
        mTextFontRv.setAdapter(mTextFontAdapter);

        mTextPanelContainer.addView(mTextFontLayout);
    }

    private void onTextTabChanged(RadioButton v) {
        // Reselecting the current tab does nothing, so no TextTabChangedEvent is posted and the
        // panel is left as it is.
        if (v == mLastTextTabRb) {
            return ;
        }
        mLastTextTabRb = v;
        EventBus.getDefault().post(new TextTabChangedEvent());

        v.setChecked(true);
        if (mLastTextTabLayout != null) {
            mLastTextTabLayout.setVisibility(View.INVISIBLE);
        }
        // Sets the tab before the container is shown; setPanelContainerVisibility(true) posts the
        // panel height only if the keyboard has already been measured.
        setPanelContainerVisibility(true);

        if (v == mTextKeyboardRb) {
            // show keyboard
            showSoftInput();
            // The keyboard tab has no panel layout; the container stays empty at the keyboard's
            // height.
            mLastTextTabLayout = null;
        } else {
            // hide keyboard
            hideSoftInput();

            // The style and font panels are built on first use. The keyboard was hidden just
            // before, and because the current tab is no longer the keyboard, the layout listener
            // keeps the container open.
            if (v == mTextStyleRb) {
                if (mTextStyleLayout == null) {
                    initStyleLayout();
                } else {
                    mTextStyleLayout.setVisibility(View.VISIBLE);
                }
                mLastTextTabLayout = mTextStyleLayout;
            } else if (v == mTextFontRb) {
                if (mTextFontLayout == null) {
                    initFontLayout();
                } else {
                    mTextFontLayout.setVisibility(View.VISIBLE);
                }
                mLastTextTabLayout = mTextFontLayout;
            }
        }
    }

    /**
     * show or hide edit back layout
     * @param visible visibility
     * @param duration animation's duration
     */
    private void setBackLayoutVisibility(final boolean visible, long duration) {
        // The bar turns VISIBLE at the start of a fade-in and GONE only at the end of a fade-out,
        // so it stays visible while fading out; each call sets a new listener on the view's shared
        // animator.
        mEditTopBar.animate().setDuration(duration).alpha(visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    mEditTopBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (visible) {
                    mEditTopBar.setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }

    private static class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Checks each UTF-16 unit of the inserted range source[start, end), not the text
            // already in dest.
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));
                // This rejects any supplementary-plane character, because it arrives as surrogate
                // units, and any character in the other-symbol category, such as ©.
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    CustomToast.getInstance().show(R.string.meiyin_custom_font_edit_text_invalid_input);
                    // Returning an empty string discards the whole insertion, so a paste with one
                    // rejected character inserts nothing.
                    return "";
                }
            }
            // Returning null keeps the insertion unchanged, as the InputFilter contract defines.
            return null;
        }
    }

    /**
     * Builds one model per child of the material entry when it is constructed and keeps that list
     * afterward; a null entry gives an empty list.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {
        List<MaterialModel<CustomBean.Material>> mFontList = new ArrayList<>();

        FontAdapter(@Nullable CustomBean.MaterialEntry entry) {
            mFontList.clear();
            if (entry != null) {
                for (int index = 0; index < entry.childList.size(); index++) {
                    CustomBean.Material res = entry.childList.get(index);

                    String path = SDCardUtil.getFontPath(res.name, res.packageUrl);
                    File file = new File(path);
                    // A font counts as downloaded only if its local file exists and its length
                    // equals the declared fontSize. A declared 2,097,152 bytes with a
                    // 1,000,000-byte file gives progress 0, as does a missing file.
                    int progress = file.exists() && res.fontSize == file.length() ? 100 : 0;

                    mFontList.add(new MaterialModel<>(entry.childList.get(index),
                            MaterialModel.TYPE_FONT, path, progress));
                }
            }
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.meiyin_custom_goods_text_font_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, int position) {
            holder.updateContent(mFontList.get(position));
        }

        @Override
        public long getItemId(int position) {
            CustomBean.Material res = mFontList.get(position).data;
            // A model with null data gets id 0; ids must stay constant for each row because stable
            // ids are enabled.
            return res == null ? 0 : res.id;
        }

        @Override
        public int getItemCount() {
            return mFontList.size();
        }
    }

    /**
     * Binds one font row, holding the model that updateDownloadProgress and the click handlers
     * read and update.
     */
    private class FontViewHolder extends RecyclerView.ViewHolder {
        private MaterialModel<CustomBean.Material> mMaterial;
        private ImageView mFontSelectedIv;
        private ImageView mFontPreIv;
        private TextView mFontSize;
        private CircleFillColorProgressView mFontPb;
        private ImageView mFontDownloadIv;

        FontViewHolder(View itemView) {
            super(itemView);
            mFontSelectedIv = (ImageView) itemView.findViewById(R.id.meiyin_custom_goods_font_item_selected_iv);
            mFontPreIv = (ImageView) itemView.findViewById(R.id.meiyin_custom_goods_font_item_pre_iv);
            mFontSize = (TextView) itemView.findViewById(R.id.meiyin_custom_goods_font_item_size_tv);
            mFontPb = (CircleFillColorProgressView) itemView.findViewById(R.id.meiyin_custom_goods_font_item_progress_pb);
            mFontDownloadIv = (ImageView) itemView.findViewById(R.id.meiyin_custom_goods_font_item_download_iv);

            // The download click passes through several checks in order: network present, the
            // isProcessing(500) check, and no download already running. Fonts over 3 * 1024 * 1024
            // = 3,145,728 bytes then need confirmation when the device is not on Wi-Fi.
            mFontDownloadIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.equals("sdk", "app")) {
                        MeiYinConfig.logEvent("meiyin_dingzhi_ziti_download");
                    }
                    if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                        return;
                    }

                    if (MeiYinBaseActivity.isProcessing(500)) {
                        return ;
                    }

                    // isShown also requires the ancestors to be visible; a shown bar with non-zero
                    // progress means a download is already running for this row.
                    if (mFontPb.isShown() && mFontPb.getProgress() != 0) {
                        return ;
                    }

                    if (!NetworkUtils.isWifi(v.getContext())
                            && mMaterial.data.fontSize > 3 * 1024 * 1024) {
                        // 提示用户当前为移动网络，是否继续下载？
                        DialogInterface.OnClickListener listener = (dialog, which) -> {
                            // Both dialog buttons share this listener, and only the positive one
                            // starts the download.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                downloadFont();
                                if (TextUtils.equals("sdk", "app")) {
                                    MeiYinConfig.logEvent("meiyin_dingzhi_ziti_download_yes");
                                }
                            } else if (TextUtils.equals("sdk", "app")){
                                MeiYinConfig.logEvent("meiyin_dingzhi_ziti_download_no");
                            }
                        };
                        AlertDialog netTipDialog = new AlertDialog.Builder(v.getContext())
                                .setMessage(R.string.meiyin_custom_font_net_not_wifi)
                                .setNegativeButton(R.string.meiyin_cancel, listener)
                                .setPositiveButton(R.string.meiyin_ok, listener)
                                .create();
                        netTipDialog.show();
                    } else {
                        downloadFont();
                    }
                }

                private void downloadFont() {
                    // Needs both a package URL and a local path. The download icon is swapped for
                    // the progress bar before the request is made.
                    if (!TextUtils.isEmpty(mMaterial.data.packageUrl) && !TextUtils.isEmpty(mMaterial.localPath)) {
                        mFontDownloadIv.setVisibility(View.GONE);
                        mFontPb.setVisibility(View.VISIBLE);
                        // Only a non-negative id is announced through AddDownLoadFontEvent; other
                        // ids post nothing.
                        int downloadId = DownloadManager.getInstance().download(mMaterial.data.packageUrl,
                                mMaterial.localPath);
                        if (downloadId >= 0) {
                            EventBus.getDefault().post(new AddDownLoadFontEvent(downloadId, mMaterial));
                            // submit() loads the selected-state preview with no target, so Glide
                            // fetches it before the row needs it.
                            Glide.with(getContext())
                                    .load((Object) mMaterial.data.fontSelectedPicUrl)
                                    .submit();
                        }
                    }
                }
            });

            // A row click is ignored when the row is already selected, not yet downloaded
            // (download icon shown) or downloading. The default row hides its download UI with
            // INVISIBLE, so it stays clickable while unselected.
            itemView.setOnClickListener(v -> {
                if (mFontSelectedIv.getVisibility() == View.VISIBLE ||
                        mFontDownloadIv.getVisibility() == View.VISIBLE ||
                        mFontPb.getVisibility() == View.VISIBLE) {
                    return ;
                }

                EventBus.getDefault().post(new ClickFontItemEvent(mMaterial, getAdapterPosition()));
            });
        }

        private void updateContent(MaterialModel<CustomBean.Material> material) {
            mMaterial = material;
            if (DEG) {
                String picUrl = mMaterial.data == null ? null : mMaterial.data.picUrl;
                String fontSelectedPicUrl = mMaterial.data == null ? null : mMaterial.data.fontSelectedPicUrl;
                int size = mMaterial.data == null ? 0 : mMaterial.data.fontSize;
                TraceLog.d(TAG, "updateContent() position = [" + getAdapterPosition() +
                        "], picUrl = [" + picUrl + "], fontSelectedPicUrl = [" + fontSelectedPicUrl + "], fontSize = [" + size + "]");
            }

            // Adapter position 0 is the default font: it uses bundled preview drawables and never
            // shows size, download or progress views.
            boolean isDefaultItem = getAdapterPosition() == 0;

            String materialPath = mTextEditAdapter.getFontPath(mMaterial, isDefaultItem);
            // Selected when the adapter matches the path and either the path is null or the
            // download is complete (progress 100); a selected row also updates
            // mLastSelectedPosition.
            boolean selected = mTextEditAdapter.isSelectedFont(materialPath) &&
                    (materialPath == null || mMaterial.progress == 100);

            if (selected) {
                mFontSelectedIv.setVisibility(View.VISIBLE);
                mLastSelectedPosition = getAdapterPosition();
                if (isDefaultItem) {
                    mFontPreIv.setImageResource(R.drawable.meiyin_custom_font_item_pre_default_selected_ic);
                } else {
                    displayPreIcon(mFontPreIv, mMaterial.data.fontSelectedPicUrl, true);
                }
            } else {
                mFontSelectedIv.setVisibility(View.INVISIBLE);
                if (isDefaultItem) {
                    mFontPreIv.setImageResource(R.drawable.meiyin_custom_font_item_pre_default_ic);
                } else {
                    displayPreIcon(mFontPreIv, mMaterial.data.picUrl, false);
                }
            }

            // The download state follows from progress: at 100 the bar, size and icon are hidden;
            // from 1 to 99 the bar shows the value; at 0 the size and download icon are shown and
            // the bar is reset.
            if (isDefaultItem) {
                mFontDownloadIv.setVisibility(View.INVISIBLE);
                mFontPb.setVisibility(View.INVISIBLE);
                mFontSize.setVisibility(View.INVISIBLE);
            } else {
                mFontSize.setText(getSizeString(mMaterial.data.fontSize));
                if (mMaterial.progress > 0) {
                    if (mMaterial.progress == 100) {
                        mFontPb.setVisibility(View.INVISIBLE);
                        mFontSize.setVisibility(View.INVISIBLE);
                        mFontDownloadIv.setVisibility(View.GONE);
                    } else {
                        mFontDownloadIv.setVisibility(View.GONE);
                        if (!mFontPb.isShown()) {
                            mFontPb.setVisibility(View.VISIBLE);
                        }
                        mFontPb.setProgress(mMaterial.progress);
                    }
                } else {
                    displayPreIcon(mFontPreIv, mMaterial.data.picUrl, false);
                    mFontPb.setProgress(0);
                    mFontSize.setVisibility(View.VISIBLE);
                    mFontDownloadIv.setVisibility(View.VISIBLE);
                    mFontPb.setVisibility(View.INVISIBLE);
                }
            }
        }

        private String getSizeString(float size) {
            String result = "";
            // The ".0" pattern gives one decimal digit and no minimum integer digit, so 0.5
            // formats as ".5".
            DecimalFormat decimalFormat = new DecimalFormat(".0");
            if (size > 0) {
                if (size < 1024) {
                    // Examples: 512 gives "(512.0B)", 1536 gives "(1.5KB)" and 3,145,728 gives
                    // "(3.0MB)"; a size of 0 or less gives an empty string.
                    result = decimalFormat.format(size) + "B";
                } else if (size < 1024 * 1024) {
                    result = decimalFormat.format(size * 1f / 1024) + "KB";
                } else {
                    result = decimalFormat.format(size * 1f / 1024 / 1024) + "MB";
                }
            }

            // Parentheses are added only around a non-empty result, so zero sizes show nothing.
            return TextUtils.isEmpty(result) ? result : "(" + result + ")";
        }

        private void displayPreIcon(ImageView iv, String picPath, boolean selected) {
            // An empty path leaves the ImageView's current image in place.
            if (!TextUtils.isEmpty(picPath)) {
                if (DEG) {
                    TraceLog.d(TAG, "displayPreIcon() position = [" + getAdapterPosition() + "]");
                }
                // The selected preview loads without a placeholder; the unselected one is
                // fit-centered and shows the default background while it loads.
                if (selected) {
                    Glide.with(getContext())
                            .load(picPath)
                            .into(iv);
                } else {
                    Glide.with(getContext())
                            .load(picPath)
                            .apply(RequestOptions.fitCenterTransform().placeholder(R.drawable.meiyin_custom_text_edit_font_default_bg))
                            .into(iv);
                }
            }
        }
    }
}
