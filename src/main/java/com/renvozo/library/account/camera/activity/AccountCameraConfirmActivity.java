/*
 * Shows the photo held in the shared PhotoHolder inside a crop view, lets the user frame it, and
 * writes the framed region as a JPEG to PhotoCropPaths.getCropPath(). Callers start it through
 * launch, whose extras onCreate reads before setupViews configures the crop box from them. Tapping
 * complete snapshots the crop view's rectangle, scale and matrix and hands them to CropTask, which
 * renders and saves off the UI thread, then sets RESULT_OK on success and finishes. The
 * PhotoHolder bitmap is shared with the background task, so onDestroy and onCancelled decide
 * between them which one releases it.
 */
package com.renvozo.library.account.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.camera.settings.PhotoHolder;
import com.renvozo.library.account.photocrop.util.PhotoCropPaths;
import com.renvozo.library.account.photocrop.widget.AccountSdkPhotoCropView;
import com.renvozo.library.account.widget.AccountSdkLoadingDialog;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.io.FileUtils;

import java.io.File;

/**
 * 调用相机说明：
 * 调用时需要传入card_height、action、width、height、padding、margin_bottom、requestCode几个参数
 * card_height:裁剪控件的高度
 * action:3->护照，4->按width、height自定义裁剪比例
 * width:截取宽度
 * height:截取高度
 * padding:截取填充padding
 * margin_bottom:bottom 的 margin
 * 在onActivityResult(int requestCode, int resultCode, Intent data)中判断resultCode为RESULT_OK时，做如下操作：
 * cardImage.setImageBitmap(BitmapFactory.decodeFile(PhotoCropPaths.getCropPath()));
 */

public class AccountCameraConfirmActivity extends AccountSdkBaseCameraActivity implements View.OnClickListener {
    private TextView backText;
    private TextView completeText;
    private ImageView backImage;
    private AccountSdkPhotoCropView cropView;
    private PhotoHolder photoHolder;
    private CropTask cropTask;
    private AccountSdkLoadingDialog loadingDialog;

    /**
     * Crop view height in pixels from the intent; 0 or less keeps the layout's own height.
     */
    private int cardHeight = 0;
    /**
     * 3 selects the passport ratio and 4 the caller's width/height ratio; any other value,
     * including the default 1, leaves the crop view's own settings.
     */
    private int cardAction;
    private float cropWidth;
    private float cropHeight;
    private float cropPadding;
    private float cardMarginBottom;

    /**
     * A requestCode above 0 starts the screen for a result; 0 or a negative code uses
     * startActivity, so no result reaches the caller.
     */
    public static void launch(Activity activity, int cardHeight, int action, float width, float height, float padding, float marginBottom, int requestCode) {
        Intent intent = new Intent(activity, AccountCameraConfirmActivity.class);
        intent.putExtra("ACCOUNT_CARD_HEIGHT", cardHeight);
        intent.putExtra("ACCOUNT_CROP_WIDTH", width);
        intent.putExtra("ACCOUNT_CROP_HEIGHT", height);
        intent.putExtra("ACCOUNT_CROP_PADDING", padding);
        intent.putExtra("ACCOUNT_CROP_MARGIN_BOTTOM", marginBottom);
        intent.putExtra("ACCOUNT_CARD_ACTION", action);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Runs on the CropTask worker thread. Returns false without touching the file when the bitmap
     * is not available; otherwise any earlier crop file is deleted and the parent directory
     * created before the JPEG is written, and the save call's result is returned.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        boolean saveOK = false;
        if (BitmapUtils.isAvailable(bitmap)) {
            final String path = PhotoCropPaths.getCropPath();
            if (new File(path).exists()) {
                FileUtils.deleteFile(new File(path));
            }
            FileUtils.ensureDir(new File(path).getParent());
            saveOK = BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
        }
        return saveOK;
    }

    /**
     * Must run after the content view is set and the intent extras are read, because the crop box
     * ratio, padding and height all come from those fields.
     */
    private void setupViews() {
        backImage = (ImageView) findViewById(R.id.account_camera_back_iv);
        backImage.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.accountsdk_camera_confirm_back);
        backText.setOnClickListener(this);
        completeText = (TextView) findViewById(R.id.accountsdk_camera_confirm_complete);
        completeText.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.account_camera_title);

        cropView = (AccountSdkPhotoCropView) findViewById(R.id.account_camera_confirm_card_v);
        photoHolder = PhotoHolder.getInstance();
        if (3 == cardAction) {
            //护照
            title.setText(R.string.accountsdk_camera_passport);
            cropView.setClipBoxRatio(1.4219409282700421F);
        } else if (4 == cardAction) {
            //自定义裁剪比例
            cropView.setClipBoxRadius(0.0F);
            // Both sizes must be nonzero to avoid dividing by zero; for example, width 300 and
            // height 200 give a ratio of 1.5.
            if (0.0F != cropWidth && 0.0F != cropHeight) {
                cropView.setClipBoxRatio(cropWidth / cropHeight);
            } else {
                cropView.setClipBoxRatio(0.8368263F);
            }
            if (0.0F != cropPadding) {
                // The cast truncates, so a padding of 12.7 becomes 12.
                cropView.setClipBoxPadding((int) cropPadding);
            }

        }

        // If the holder has no usable bitmap, the crop view is left empty and CropTask later
        // returns false.
        if (BitmapUtils.isAvailable(photoHolder.getBitmap())) {
            cropView.setBitmap(photoHolder.getBitmap());
        }

        if (cardHeight > 0) {
            // The cast assumes the crop view sits in a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
            params.height = cardHeight;
            cropView.setLayoutParams(params);
        }

        // Built once here, then shown and dismissed by CropTask; it closes on back but not on a
        // touch outside it.
        loadingDialog = new AccountSdkLoadingDialog.Builder(this)
                .setCanceledOnTouchOutside(false)
                .setCancelable(true)
                .create();
    }

    @Override
    public void onClick(View v) {
        if (isFastClick(500)) {
            return;
        }

        final int id = v.getId();
        // Leaving by either back control sets no result, so the caller sees the default cancelled
        // result.
        if (id == R.id.account_camera_back_iv || id == R.id.accountsdk_camera_confirm_back) {
            finish();
        } else if (id == R.id.accountsdk_camera_confirm_complete) {
            if (cropView != null) {
                // Crop geometry is read on the UI thread at this point, so the worker renders the
                // framing the user had at the moment of the tap.
                cropTask = new CropTask(cropView.getCropRect(), cropView.getBitmapScale(), cropView.getBitmapMatrix());
                cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_camera_confirm_activity);

        cardHeight = getIntent().getIntExtra("ACCOUNT_CARD_HEIGHT", 0);
        cropWidth = getIntent().getFloatExtra("ACCOUNT_CROP_WIDTH", 0.0F);
        cropHeight = getIntent().getFloatExtra("ACCOUNT_CROP_HEIGHT", 0.0F);
        cropPadding = getIntent().getFloatExtra("ACCOUNT_CROP_PADDING", 0.0F);
        cardMarginBottom = getIntent().getFloatExtra("ACCOUNT_CROP_MARGIN_BOTTOM", 0.0F);
        // Defaults to 1 when absent, which matches neither special case in setupViews.
        cardAction = getIntent().getIntExtra("ACCOUNT_CARD_ACTION", 1);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap shared through PhotoHolder is recycled and cleared, here or once a running
        // crop task stops, so the holder keeps nothing once this screen is gone.
        if (photoHolder != null && (cropTask == null || cropTask.getStatus() == AsyncTask.Status.FINISHED)) {
            BitmapUtils.recycleBitmap(photoHolder.getBitmap());
            photoHolder.setBitmap(null);
        }
        // cancel(true) interrupts the worker; AsyncTask then calls onCancelled instead of
        // onPostExecute, which releases the holder bitmap that the check above left in place.
        if (cropTask != null) {
            cropTask.cancel(true);
            cropTask = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Uses the outer activity's photoHolder, loadingDialog and saveBitmap; it produces output only
     * when built with a non-null rectangle and matrix.
     */
    private class CropTask extends AsyncTask<String, Void, Boolean> {
        private RectF cropRect;
        private Matrix cropMatrix;
        private float scale = 1.0F;

        public CropTask(RectF cropRect, float scale, Matrix m) {
            this.cropRect = cropRect;
            cropMatrix = m;
            this.scale = scale;
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            boolean cropOK = false;
            if (cropRect != null && cropMatrix != null && BitmapUtils.isAvailable(photoHolder.getBitmap())) {
                // Output size starts as the crop rectangle's size, truncated to whole pixels.
                int width = (int) cropRect.width();
                int height = (int) cropRect.height();
                // 导出宽度最大 720，按比例缩放高度
                if (width > 720) {
                    // Example: a 1000 by 700 crop gives 720 / 1000 * 700 + 0.5 = 504.5, truncated
                    // to 504, so the output is 720 by 504.
                    height = (int)(720.0F / cropRect.width() * cropRect.height() + 0.5F);
                    width = 720;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postScale(scale, scale);
                RectF rect = new RectF();
                // Mapping an empty rectangle at the origin gives the point where the bitmap's
                // top-left corner lands under the crop view's matrix.
                cropMatrix.mapRect(rect);
                // After scaling, the bitmap is shifted so the crop rectangle's top-left corner
                // becomes the output's origin; the canvas clips anything outside the output.
                matrix.postTranslate(rect.left - cropRect.left, rect.top - cropRect.top);
                if (cropRect.width() > 720.0F) {
                    float exportScale = 720.0F / cropRect.width();
                    // Applied last so it scales the already cropped coordinates; for the 1000-wide
                    // crop the factor is 0.72, matching the 720-wide output.
                    matrix.postScale(exportScale, exportScale);
                }
                canvas.drawBitmap(photoHolder.getBitmap(), matrix, null);
                cropOK = saveBitmap(bitmap);
            }
            return cropOK;
        }

        @Override
        protected void onPostExecute(Boolean cropOK) {
            super.onPostExecute(cropOK);
            // Runs on the UI thread; a failed crop still finishes the screen, only without
            // RESULT_OK.
            loadingDialog.dismiss();
            if (cropOK) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected void onCancelled(Boolean cropOK) {
            super.onCancelled(cropOK);
            // Releases the shared bitmap because onDestroy left it alone while this task was still
            // running.
            BitmapUtils.recycleBitmap(photoHolder.getBitmap());
            photoHolder.setBitmap(null);
        }
    }
}
