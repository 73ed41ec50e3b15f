/*
 * Drives a print-preview list in which row 0 is a fixed tip row and every later row shows the
 * selected image at index position minus 1. Each image row is sized from PhotoLomoConfig by edit
 * type and orientation, shows the photo (through Glide, or through a cached centre-crop region
 * decode for very elongated images), and edits that image's print count with minus/plus buttons or
 * a text field. The focused count field is tracked in adapter-level state set by onFocusChange;
 * setEditTextNumber commits it from the IME next action, from a touch on a photo, or from the
 * host. Empty or zero counts open a delete confirmation that removes the image and notifies the
 * host screen.
 */
package com.renvozo.meiyin.app.photolomo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.ContextUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.PhotoLomoConfig;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.IOException;

public class PreviewAdapter extends RecyclerView.Adapter
        implements TextView.OnEditorActionListener {

    private static final boolean DEG = MeiYin.isDebug();
    public static final String TAG = "PreviewListAdapter";
    /**
     * Preference key, stored in the NEW_USER_TIP_FILE_KEY file, which becomes true once any photo
     * is tapped; updateContent reads it to decide whether the first image shows the animated tip.
     */
    public static final String HAS_SHOWN_NEW_USER_TIP_ANIMATION_KEY = "new_user_animation";
    public static final String NEW_USER_TIP_FILE_KEY = "new_user_tip";

    /**
     * View types: the tip header, and image rows whose photo frame is wider than tall or taller
     * than wide.
     */
    private static final int TYPE_TIP_TXT = 0;
    private static final int TYPE_HORIZONTAL = 1;
    private static final int TYPE_VERTICAL = 2;

    private final InputMethodManager mInputManager;

    /**
     * Count field that currently has focus, or null when none does; set and cleared together with
     * mCrtPosition in onFocusChange.
     */
    private EditText mEditTextTemp;
    private PreviewActivityListener mPreviewListener;

    /**
     * Decoded centre-crop bitmaps for elongated images, keyed by picture path and shared by all
     * holders; it is created on the first such decode and keeps up to 20 entries.
     */
    private LruCache<String, Bitmap> mExtremeBitmapLruCache;
    private int mEditType;
    /**
     * Image index (adapter position minus 1) of the focused count field, or -1 when none is
     * focused.
     */
    private int mCrtPosition = -1;

    PreviewAdapter(int editType, InputMethodManager manager, PreviewActivityListener previewListener) {
        mInputManager = manager;
        mPreviewListener = previewListener;
        mEditType = editType;
    }

    @Override
    public int getItemCount() {
        // The extra row is the tip header, so 3 selected images give 4 rows.
        return MeiYin.getImageConfig().getSelectedImageCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Orientation is decided from the original image path, not from the crop path that
        // updateContent may display.
        if (position == 0) {
            return TYPE_TIP_TXT;
        } else if (BitmapUtil.placeHorizontally(
                MeiYin.getImageConfig().getImageByIndex(position - 1).getImagePath())) {
            return TYPE_HORIZONTAL;
        } else {
            return TYPE_VERTICAL;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The tip row has no data to bind.
        if (position != 0) {
            ((ImageViewHolder) holder).updateContent();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TIP_TXT) {
            return new TipViewHolder(inflater.inflate(R.layout.meiyin_preview_list_item_tip, parent, false));
        }
        int layoutId = 0;
        // Lomo types use a layout with an extra border frame, sized further below; photo types use
        // the plain photo layout.
        if (mEditType == GoodsBean.Type.LOMO_4.ordinal() || mEditType == GoodsBean.Type.LOMO_5.ordinal()) {
            layoutId = R.layout.meiyin_preview_list_item_lomo;
        } else if (mEditType == GoodsBean.Type.PHOTO_5.ordinal() || mEditType == GoodsBean.Type.PHOTO_6.ordinal()) {
            layoutId = R.layout.meiyin_preview_list_item_photo;
        }

        final View itemView = inflater.inflate(layoutId, parent, false);
        PercentFrameLayout photoFrameLayout = (PercentFrameLayout) itemView.findViewById(R.id.meiyin_photo_pfl);
        PercentRelativeLayout.LayoutParams photoParams = (PercentRelativeLayout.LayoutParams)
                photoFrameLayout.getLayoutParams();
        if (viewType == TYPE_HORIZONTAL) {
            // The frame's aspect ratio is width over height, so with a long side of 6 and a short
            // side of 4 a horizontal row gets 1.5 and a vertical row gets about 0.67.
            photoParams.getPercentLayoutInfo().aspectRatio = (float) PhotoLomoConfig.getLongSide(mEditType) /
                    PhotoLomoConfig.getShortSide(mEditType);
        } else if (viewType == TYPE_VERTICAL) {
            photoParams.getPercentLayoutInfo().aspectRatio = (float) PhotoLomoConfig.getShortSide(mEditType) /
                    PhotoLomoConfig.getLongSide(mEditType);
        }
        photoFrameLayout.setLayoutParams(photoParams);
        if (mEditType == GoodsBean.Type.LOMO_4.ordinal() || mEditType == GoodsBean.Type.LOMO_5.ordinal()) {
            PercentFrameLayout borderFrameLayout = (PercentFrameLayout) itemView.findViewById(R.id.meiyin_photo_border_pfl);
            PercentFrameLayout.LayoutParams borderParams = (PercentFrameLayout.LayoutParams) borderFrameLayout.getLayoutParams();
            if (viewType == TYPE_HORIZONTAL) {
                // Each margin is the lomo margin as a fraction of the frame side it is measured
                // along; a margin of 1 on a long side of 10 gives 10% on the left and right of a
                // horizontal row.
                borderParams.getPercentLayoutInfo().leftMarginPercent = borderParams.getPercentLayoutInfo().rightMarginPercent = (float) PhotoLomoConfig.getLomoMargin(mEditType) / PhotoLomoConfig.getLongSide(mEditType);
                borderParams.getPercentLayoutInfo().topMarginPercent = borderParams.getPercentLayoutInfo().bottomMarginPercent = (float) PhotoLomoConfig.getLomoMargin(mEditType) / PhotoLomoConfig.getShortSide(mEditType);
            } else if (viewType == TYPE_VERTICAL) {
                borderParams.getPercentLayoutInfo().leftMarginPercent = borderParams.getPercentLayoutInfo().rightMarginPercent = (float) PhotoLomoConfig.getLomoMargin(mEditType) / PhotoLomoConfig.getShortSide(mEditType);
                borderParams.getPercentLayoutInfo().topMarginPercent = borderParams.getPercentLayoutInfo().bottomMarginPercent = (float) PhotoLomoConfig.getLomoMargin(mEditType) / PhotoLomoConfig.getLongSide(mEditType);
            }
            borderFrameLayout.setLayoutParams(borderParams);
        }

        final ImageViewHolder holder = new ImageViewHolder(itemView, viewType);
        // The adapter is the editor-action listener for every row's count field.
        holder.mNumberEt.setOnEditorActionListener(this);

        return holder;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter only hides the keyboard and consumes the event; the count is committed later, when
        // focus or a touch triggers setEditTextNumber.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {//点击回车键
            mPreviewListener.hideSoftInputFromWindow();//隐藏软键盘
            return true;
        }

        // Next commits the focused count; returning false leaves the default focus move to the
        // IME.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            setEditTextNumber();
        }

        return false;
    }

    private class TipViewHolder extends RecyclerView.ViewHolder {
        private TipViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for one selected image; it reads mImageBean, which updateContent sets, so its handlers
     * assume the row has been bound.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnFocusChangeListener, View.OnTouchListener {
        final EditText mNumberEt;
        final ImageView mMinusCountIv;
        final ImageView mPlusCountIv;
        final ImageView mPhotoIv;
        final LinearLayout mNewUserTip;
        final ImageView mNewUserTipIv;
        final TextView mAdjustTipTv;

        ImageBean mImageBean;
        final int mViewType;

        private ImageViewHolder(View itemView, int viewType) {
            super(itemView);
            mViewType = viewType;
            mNumberEt = (EditText) itemView.findViewById(R.id.meiyin_et_number);
            mMinusCountIv = (ImageView) itemView.findViewById(R.id.meiyin_iv_left);
            mPlusCountIv = (ImageView) itemView.findViewById(R.id.meiyin_iv_right);
            mPhotoIv = (ImageView) itemView.findViewById(R.id.meiyin_iv_photo);
            mNewUserTip = (LinearLayout) itemView.findViewById(R.id.meiyin_ll_new_user_tip);
            mNewUserTipIv = (ImageView) itemView.findViewById(R.id.meiyin_iv_new_user_anim);
            mAdjustTipTv = (TextView) itemView.findViewById(R.id.meiyin_preview_item_adjust_tip_tv);

            mPhotoIv.setOnClickListener(this);
            mMinusCountIv.setOnClickListener(this);
            mPlusCountIv.setOnClickListener(this);
            mPhotoIv.setOnTouchListener(this);
            mNumberEt.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // While uploading, taps are ignored so counts and the selection cannot change.
            if (mPreviewListener.isUploading()) {
                return;
            }
            int position = getAdapterPosition() - 1;

            if (v == mPhotoIv) {
                mPreviewListener.launchEditActivity(position);
                // After the first photo tap, later binds hide the new-user tip.
                SpUtils.putBoolean(NEW_USER_TIP_FILE_KEY, HAS_SHOWN_NEW_USER_TIP_ANIMATION_KEY, true);
                if (DEG) {
                    TraceLog.d(TAG, "mImageBean.getNumber()" + mImageBean.getNumber());
                }
                if (DEG) {
                    TraceLog.d(TAG, "mImageBean.getImagePath()" + mImageBean.getImagePath());
                }
            } else if (v == mMinusCountIv) {
                String numberStr = mNumberEt.getText().toString();
                int realNumber = dealWithEditNumber(numberStr);
                // Decrement down to 1; at 1 or below the delete dialog opens instead and the count
                // stays at 1, with 0 raised to 1, until deletion is confirmed.
                if (realNumber > 1) {
                    --realNumber;
                } else {
                    showDeleteDialog(v.getContext(), position);
                    realNumber = realNumber == 0 ? 1 : realNumber;
                }
                mImageBean.setNumber(realNumber);
                mNumberEt.setText(String.valueOf(realNumber));
            } else if (v == mPlusCountIv) {
                int printMaxCount = MeiYin.getImageConfig().getSelectedImageMaxCount();
                int printCount = MeiYin.getImageConfig().getPrintImageCount();
                // When the total print count has reached the maximum, the toast shows this photo's
                // own limit, max minus total plus this photo's count; with max 20, total 20 and
                // this photo at 3, it shows 3.
                if (printCount >= printMaxCount) {
                    int maxNumber = printMaxCount - MeiYin.getImageConfig().getPrintImageCount()
                            + mImageBean.getNumber();
                    CustomToast.getInstance().show(v.getContext().getString(R.string.meiyin_preview_this_photo_max_number_tip, maxNumber));
                    return;
                }
                String numberStr = mNumberEt.getText().toString();
                int realNumber = dealWithEditNumber(numberStr);
                ++realNumber;
                // The text is set before the bean is updated, so an attached watcher still sees
                // the old count in mImageBean.
                mNumberEt.setText(String.valueOf(realNumber));
                mImageBean.setNumber(realNumber);
            }
        }

        /**
         * Attached only while the count field has focus; it strips leading zeros and limits typed
         * values to what the remaining print allowance allows.
         */
        private final TextWatcher mTextWatcher = new TextWatcher() {

            // Last text processed, so the watcher's own setText calls, which call it again, are
            // skipped once their text has been handled.
            private String preText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String fullNumber = s.toString();
                // Empty text is left alone here; setEditTextNumber deals with it when the value is
                // committed.
                if (!TextUtils.isEmpty(fullNumber) && !fullNumber.equals(preText)) {
                    preText = fullNumber;
                    int rightNumber = NumberFormatUtil.parseInt(s.toString());
                    // Leading zeros are rewritten, so "05" becomes "5"; this setText calls the
                    // watcher again with the new text.
                    if (fullNumber.startsWith("0")) {
                        mNumberEt.setText(String.valueOf(rightNumber));
                    }
                    // Total as if this photo's count were replaced by the typed value: with total
                    // 10, this photo at 2 and 15 typed, the total would be 23; with a max of 20
                    // the field is set to 20 - 10 + 2 = 12.
                    int currentNumber = MeiYin.getImageConfig().getPrintImageCount() -
                            mImageBean.getNumber() + rightNumber;
                    int printMaxCount = MeiYin.getImageConfig().getSelectedImageMaxCount();
                    if (currentNumber > printMaxCount) {
                        int maxNumber = printMaxCount - MeiYin.getImageConfig().getPrintImageCount()
                                + mImageBean.getNumber();
                        mNumberEt.setText(String.valueOf(maxNumber));
                        CustomToast.getInstance().show(itemView.getContext().getString(R.string.meiyin_preview_this_photo_max_number_tip, maxNumber));
                    }
                }
                // The cursor is moved to the end after every change, including the watcher's own
                // rewrites.
                String str = String.valueOf(mNumberEt.getText());
                mNumberEt.setSelection(str.length());
            }
        };

        /**
         * Shows the centre of the picture cropped to the frame's aspect ratio, decoding only that
         * region, for pictures too elongated for the Glide path; wd holds the picture's width and
         * height.
         */
        private void displayExtremeImage(String picturePath, int[] wd) {
            if (DEG) {
                TraceLog.d(TAG + ":displayExtremeImage", "picturePath=" + picturePath
                        + ", wd[0]=" + wd[0] + ", wd[1]=" + wd[1]);
            }
            // On a cache hit the earlier region is reused without decoding again.
            Bitmap bitmap = mExtremeBitmapLruCache == null ? null : mExtremeBitmapLruCache.get(picturePath);
            if (bitmap != null) {
                mPhotoIv.setImageBitmap(bitmap);
                return;
            }

            int vwidth, vheight;

            // Target size uses the inner sides, laid out in the row's orientation.
            if (mViewType == TYPE_HORIZONTAL) {
                vwidth = PhotoLomoConfig.getInnerLongSide(mEditType);
                vheight = PhotoLomoConfig.getInnerShortSide(mEditType);
            } else {
                vwidth = PhotoLomoConfig.getInnerShortSide(mEditType);
                vheight = PhotoLomoConfig.getInnerLongSide(mEditType);
            }

            if (DEG) {
                TraceLog.d(TAG + ":displayExtremeImage", "vwidth=" + vwidth + ", vheight=" + vheight);
            }
            float dx = 0f, dy = 0f, scale;
            // Compares picture aspect with view aspect by cross-multiplying; true when the picture
            // is relatively wider, so it is scaled to the view height and overflows sideways,
            // leaving dx negative, half the overflow.
            boolean drawByHeight = wd[0] * vheight > vwidth * wd[1];
            if (drawByHeight) {
                //picture's height bigger than view's height
                scale = vheight / (float) wd[1];
                // For example, a 1000x100 picture in a 400x300 view gives scale 3 and dx = (400 -
                // 3000) * 0.5 = -1300.
                dx = (vwidth - wd[0] * scale) * 0.5f;
            } else {
                //picture's width bigger than view's width
                scale = vwidth / (float) wd[0];
                dy = (vheight - wd[1] * scale) * 0.5f;
            }

            if (DEG) {
                TraceLog.d(TAG + ":displayExtremeImage", "dx=" + dx + ", dy=" + dy + ", scale=" + scale);
            }
            // Offsets are converted from view units to picture pixels: -1300 / 3 is about -433.
            dx /= scale;
            dy /= scale;
            if (DEG) {
                TraceLog.d(TAG + ":displayExtremeImage", "dx=" + dx + ", dy=" + dy);
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            BitmapRegionDecoder decoder = null;
            try {
                decoder = BitmapRegionDecoder.newInstance(picturePath, false);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The decoder stays null when opening the file threw IOException; the image is then
            // cleared and nothing is cached.
            if (decoder == null) {
                mPhotoIv.setImageDrawable(null);
                return;
            }

            if (DEG) {
                TraceLog.d(TAG + ":displayExtremeImage", "decoder.getWidth()=" + decoder.getWidth()
                        + ", decoder.getHeight()=" + decoder.getHeight());
            }

            int x = (int) dx, y = (int) dy;
            // Negating the offsets trims that many pixels from each side; the example gives
            // Rect(433, 0, 567, 100), a centred 134x100 region at the view's 4:3 aspect.
            Rect rect = new Rect(-x, -y, x + wd[0], y + wd[1]);
            if (DEG) {
                TraceLog.d(TAG + ":displayExtremeImage", "rect=" + rect);
            }
            final Bitmap regionBitmap = decoder.decodeRegion(rect, options);
            // The decoder is used once and released straight away.
            decoder.recycle();
            if (mExtremeBitmapLruCache == null) {
                mExtremeBitmapLruCache = new LruCache<>(20);
            }
            mExtremeBitmapLruCache.put(picturePath, regionBitmap);
            mPhotoIv.setImageBitmap(regionBitmap);
        }

        /**
         * 处理调整提示
         */
        private void setAdjustTipVisibility(ImageBean imageBean) {

            // -1 means no tip; otherwise it holds the string resource to show.
            int adjustTipString = -1;
            // Once the image has been clicked, only the blur tip can appear. Otherwise blur
            // combined with face clipping or extreme shape gives the combined tip, blur alone
            // gives the blur tip, and clipping or extreme shape alone gives the clip tip.
            if (imageBean.isClicked()) {
                if (imageBean.isNotDistinct()) {
                    adjustTipString = R.string.meiyin_pix_tip;
                }
            } else {
                if (imageBean.isClipFace() && imageBean.isNotDistinct() && imageBean.isExtreme()) {
                    adjustTipString = R.string.meiyin_pix_clip_tip;
                } else if (imageBean.isClipFace() && imageBean.isNotDistinct()) {
                    adjustTipString = R.string.meiyin_pix_clip_tip;
                } else if (imageBean.isClipFace() && imageBean.isExtreme()) {
                    adjustTipString = R.string.meiyin_clip_tip;
                } else if (imageBean.isClipFace()) {
                    adjustTipString = R.string.meiyin_clip_tip;
                } else if (imageBean.isNotDistinct() && imageBean.isExtreme()) {
                    adjustTipString = R.string.meiyin_pix_clip_tip;
                } else if (imageBean.isNotDistinct()) {
                    adjustTipString = R.string.meiyin_pix_tip;
                } else if (imageBean.isExtreme()) {
                    adjustTipString = R.string.meiyin_clip_tip;
                }
            }

            if (adjustTipString != -1) {
                mAdjustTipTv.setText(mAdjustTipTv.getResources().getString(adjustTipString));
                mAdjustTipTv.setVisibility(View.VISIBLE);
            } else {
                mAdjustTipTv.setVisibility(View.GONE);
            }
        }


        private void updateContent() {
            // Image index for this row, skipping the tip row.
            final int position = getAdapterPosition() - 1;
            ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(position);
            mImageBean = imageBean;
            // A cropped version is shown in preference to the original when one exists.
            String picturePath = TextUtils.isEmpty(mImageBean.getCropPath()) ?
                    mImageBean.getImagePath() : mImageBean.getCropPath();

            int[] wd = BitmapUtil.getBitmapWidthAndHeightByUri(picturePath);
            // Ratio of long to short side; a 3000x500 picture gives 6, which is above 5 and takes
            // the region-decode path.
            float ratio = wd[0] > wd[1] ? 1.0f * wd[0] / wd[1] : 1.0f * wd[1] / wd[0];
            if (ratio > 5.0f) {
                // Clearing Glide on the view cancels any pending load for a recycled row, so it
                // cannot later replace the decoded region.
                Glide.with(MeiYin.getApplication()).clear(mPhotoIv);
                displayExtremeImage(picturePath, wd);
            } else {
                Glide.with(MeiYin.getApplication())
                        .load(picturePath)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mPhotoIv);
            }

            // Centre crop applies to both loading paths.
            mPhotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            boolean hasShownNewUserTip = SpUtils.getBoolean(NEW_USER_TIP_FILE_KEY, HAS_SHOWN_NEW_USER_TIP_ANIMATION_KEY, false);
            // The animated tip appears only on the first image and only until the flag is set;
            // recycled rows stop any running animation.
            if (position != 0 || hasShownNewUserTip) {
                mNewUserTipIv.clearAnimation();
                mNewUserTip.setVisibility(View.GONE);
            } else {
                Animation animation = AnimationUtils.loadAnimation(itemView.getContext().getApplicationContext(), R.anim.meiyin_preview_new_user_tip);
                mNewUserTipIv.startAnimation(animation);
                mNewUserTip.setOnClickListener(v -> mNewUserTip.setVisibility(View.GONE));
                mNewUserTip.setVisibility(View.VISIBLE);
            }

            // Shows the stored count; setAdjustTipVisibility then refreshes the adjust tip from
            // the same bean.
            mNumberEt.setText(String.valueOf(imageBean.getNumber()));
            setAdjustTipVisibility(imageBean);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mPreviewListener.isUploading()) {
                return;
            }
            if (hasFocus) {
                mCrtPosition = getAdapterPosition() - 1;
                mEditTextTemp = mNumberEt;
                String str = String.valueOf(mNumberEt.getText());
                mNumberEt.setSelection(str.length());
                mNumberEt.addTextChangedListener(mTextWatcher);
            } else {
                mNumberEt.removeTextChangedListener(mTextWatcher);
                mEditTextTemp = null;
                mCrtPosition = -1;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mPreviewListener.isUploading()) {
                return true;
            }
            boolean isInput = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mInputManager.isActive(mNumberEt)) {
                    final Activity activity =
                            ContextUtil.getRequiredActivityFromView(v);
                    if (activity != null) {
                        final View currentFocus = activity.getCurrentFocus();
                        if (currentFocus != null) {
                            mInputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            isInput = true;
                        }
                    }
                }
            }
            if (isInput) {
                setEditTextNumber();
            }

            return isInput;
        }
    }

    /**
     * Commits the focused count field. Empty or zero input opens the delete dialog and the field
     * is set to 1 meanwhile; the value is written to the bean before focus is cleared.
     */
    void setEditTextNumber() {
        if (mEditTextTemp == null || mCrtPosition == -1) {
            return;
        }
        String numberStr = String.valueOf(mEditTextTemp.getText());
        if (TextUtils.isEmpty(numberStr) || NumberFormatUtil.parseInt(numberStr) == 0) {
            showDeleteDialog(mEditTextTemp.getContext(), mCrtPosition);
        }

        int realNumber = dealWithEditNumber(numberStr);

        realNumber = realNumber == 0 ? 1 : realNumber;
        // setText runs while the watcher is still attached, because clearFocus comes last.
        mEditTextTemp.setText(String.valueOf(realNumber));
        ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(mCrtPosition);
        if (imageBean != null) {
            imageBean.setNumber(realNumber);
        }
        mEditTextTemp.clearFocus();
    }

    /**
     * Empty text gives 0 and negative values give 0; text that Integer.valueOf cannot parse throws
     * NumberFormatException, which is not caught here.
     */
    private int dealWithEditNumber(String numberStr) {
        int currentNumber = TextUtils.isEmpty(numberStr) ?
                0 : Integer.valueOf(numberStr);
        return currentNumber <= 0 ? 0 : currentNumber;
    }

    /**
     * Nothing is removed until the positive button is pressed; the image index is fixed when the
     * dialog is built.
     */
    private void showDeleteDialog(Context context, int position) {
        new AlertDialog.Builder(context).setTitle(R.string.meiyin_preview_delete_affirm)
                .setMessage(R.string.meiyin_preview_delete_affirm_describe)
                .setNegativeButton(R.string.meiyin_preview_back_and_edit, null)
                .setPositiveButton(R.string.meiyin_preview_delete_affirm, (dialog, which) -> {
                    // The image is removed by its path, and the whole list is refreshed because
                    // every later row shifts by one.
                    MeiYin.getImageConfig().removeImage(MeiYin.getImageConfig().getImageByIndex(position).getImagePath());
                    notifyDataSetChanged();
                    mPreviewListener.removeSelectPhoto();
                    // The host screen closes when nothing is left to print.
                    if (MeiYin.getImageConfig().getPrintImageCount() <= 0) {
                        mPreviewListener.finishActivity();
                    }
                    if (DEG) {
                        TraceLog.d(TAG, "onClick :MeiYin.getImageConfig().getImageCount(true)"
                                + MeiYin.getImageConfig().getPrintImageCount());
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * Callbacks into the host screen for keyboard, navigation, selection removal and upload state.
     */
    interface PreviewActivityListener {
        void removeSelectPhoto();

        void hideSoftInputFromWindow();

        void launchEditActivity(int position);

        void finishActivity();

        boolean isUploading();
    }
}
