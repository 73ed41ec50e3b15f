/*
 * Runs a cloud effect on one image and shows the result picture with recommended templates. The
 * launch intent supplies the image URL, API URL, request method, effect type and extra params, and
 * pullData sends a CloudRequest while a looping flip animation plays. loadPicture takes a result
 * entity, downloads its picture with Glide, asks for storage permission and writes the picture as
 * a PNG to the external cache. It then fills a two-column grid: a full-width first row holds the
 * saved picture and the other rows hold templates pointing at that file. The result code returned
 * to the caller depends on mSavePhoto, which is set from outside through setSavePhoto.
 */
package com.renvozo.meiyin.app.cloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.cloud.model.CloudRequest;
import com.renvozo.meiyin.app.cloud.model.CloudResultEntity;
import com.renvozo.meiyin.app.cloud.model.CloudResultListener;
import com.renvozo.meiyin.app.cloud.model.CloudResultViewModel;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.preview.LoadPreviewBitmapExecutor;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.util.CloudBeautyUtils;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.webview.utils.UiThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Title: 云端原图处理结果
 */
public class MeiYinCloudResultActivity extends MeiYinBaseActivity {
    public static final String ARG_CLOUD_IMAGE_URL = "arg_cloud_image_url";
    private static final String ARG_CLOUD_BEAUTY_API_URL = "arg_cloud_beauty_api_url";
    private static final String ARG_CLOUD_REQUEST_METHOD = "arg_cloud_request_method";
    private static final String ARG_CLOUD_OTHER_PARAMS = "arg_cloud_other_params";
    private static final String ARG_CLOUD_EFFECT_TYPE = "arg_cloud_effect_type";
    private static final String HTTP_GET = "get";
    private static final String HTTP_POST = "post";
    /**
     * Shared Glide options for the result picture: cache both source and decoded data on disk, and
     * skip the fade-in, so the drawable arrives ready to unwrap as a bitmap.
     */
    private static final RequestOptions OPTIONS = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate();
    private String mImageUrl;
    private String mApiUrl;
    private String mRequestMethod;
    private List<String> mOtherParams;
    private String mEffectType;
    private LoadPreviewBitmapExecutor mPreviewBitmapExecutor;
    /**
     * Read only in finish, so the caller gets RESULT_OK only if setSavePhoto(true) ran before the
     * activity closed.
     */
    private boolean mSavePhoto = false;
    /**
     * Set in onStop and cleared in onResume, so the show reports in onResume run only on a return
     * from the stopped state, not on the first resume.
     */
    private boolean mStopped = false;
    private RecyclerView mRecyclerView;
    private CloudResultAdapter mAdapter;
    private FrameLayout mProgressLayout;

    private ImageView mLoadingView;
    private Animation mRotation;

    private ImageView mBagView;
    private ImageView mPictureView;
    private ImageView mShirtView;

    private ObjectAnimator mAnimatorBag;
    private ObjectAnimator mAnimatorPicture;
    private ObjectAnimator mAnimatorShirt;
    private ObjectAnimator mInitAnimator;

    /**
     * Builds a chain in which each 1000 ms flip hands over to the next view: bag, picture, shirt,
     * then bag again. Each flip runs rotationY from 90 to 270, so the view is edge-on at both ends
     * and the swap to the next view happens while nothing is visible.
     */
    private void initAnimators() {
        mAnimatorBag = ObjectAnimator.ofFloat(mBagView, "rotationY", 90, 270).setDuration(1000);
        mAnimatorBag.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mBagView.setVisibility(View.INVISIBLE);
                mPictureView.setVisibility(View.VISIBLE);
                mAnimatorPicture.start();
            }
        });

        mAnimatorPicture = ObjectAnimator.ofFloat(mPictureView, "rotationY", 90, 270).setDuration(1000);
        mAnimatorPicture.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPictureView.setVisibility(View.INVISIBLE);
                mShirtView.setVisibility(View.VISIBLE);
                mAnimatorShirt.start();
            }
        });

        mAnimatorShirt = ObjectAnimator.ofFloat(mShirtView, "rotationY", 90, 270).setDuration(1000);
        mAnimatorShirt.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mShirtView.setVisibility(View.INVISIBLE);
                mBagView.setVisibility(View.VISIBLE);
                // The loop goes back to the bag only while the progress layout is still visible,
                // so once hideUploading sets it GONE, the chain stops after the shirt.
                runOnUiThread(()-> {
                    if (mProgressLayout.getVisibility() == View.VISIBLE) {
                        mAnimatorBag.start();
                    }
                });
            }
        });

        // First flip only: the bag starts face-on at 0 and turns to 270 over 1500 ms, then joins
        // the bag-picture-shirt chain through the picture animator.
        mInitAnimator = ObjectAnimator.ofFloat(mBagView, "rotationY", 0, 270).setDuration(1500);
        mInitAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mBagView.setVisibility(View.INVISIBLE);
                mPictureView.setVisibility(View.VISIBLE);
                mAnimatorPicture.start();
            }
        });
    }


    /**
     * Opens the result screen for a result with request code 30871; finish later reports RESULT_OK
     * or RESULT_CANCELED for that request.
     */
    public static void launch(
            Activity activity,
            String imageUrl,
            String apiUrl,
            String requestMethod,
            String effectType,
            ArrayList<String> otherParams) {
        final Intent intent = new Intent(activity, MeiYinCloudResultActivity.class);
        intent.putExtra(ARG_CLOUD_IMAGE_URL, imageUrl);
        intent.putExtra(ARG_CLOUD_BEAUTY_API_URL, apiUrl);
        intent.putExtra(ARG_CLOUD_REQUEST_METHOD, requestMethod);
        intent.putExtra(ARG_CLOUD_EFFECT_TYPE, effectType);
        intent.putStringArrayListExtra(ARG_CLOUD_OTHER_PARAMS, otherParams);
        activity.startActivityForResult(intent, 30871);
    }


    @Override
    public void finish() {
        // Setting the result here covers every exit, including the early finish calls on bad
        // input, permission denial or save failure.
        setResult(mSavePhoto ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_cloud_beauty,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.meiyin_cloud_result_activity);
        mImageUrl = getIntent().getStringExtra(ARG_CLOUD_IMAGE_URL);
        mApiUrl = getIntent().getStringExtra(ARG_CLOUD_BEAUTY_API_URL);
        mRequestMethod = getIntent().getStringExtra(ARG_CLOUD_REQUEST_METHOD);
        mOtherParams = getIntent().getStringArrayListExtra(ARG_CLOUD_OTHER_PARAMS);
        mEffectType = getIntent().getStringExtra(ARG_CLOUD_EFFECT_TYPE);
        // The image URL, API URL and request method are required; effect type and extra params may
        // be missing and are passed on as they are.
        if (TextUtils.isEmpty(mImageUrl)
                || TextUtils.isEmpty(mApiUrl)
                || TextUtils.isEmpty(mRequestMethod)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_cloud_beauty,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String title = CloudBeautyUtils.getTitle(
                mOtherParams, getResources().getString(R.string.app_name));
        initToolBar(R.id.meiyin_cloud_toolbar, title);
        mRecyclerView = (RecyclerView) findViewById(R.id.meiyin_recycler_view);
        // Position 0 spans both columns and each later item takes one, so five items lay out as 1
        // / 2 / 2 rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new CloudResultAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        mProgressLayout = (FrameLayout) findViewById(R.id.meiyin_progress_layout);

        mLoadingView = (ImageView) findViewById(R.id.meiyin_upload_loading);
        mRotation = AnimationUtils.loadAnimation(this, R.anim.meiyin_cloud_loading);

        mBagView = (ImageView) findViewById(R.id.meiyin_upload_loading_bag);
        mPictureView = (ImageView) findViewById(R.id.meiyin_upload_loading_pic);
        mShirtView = (ImageView) findViewById(R.id.meiyin_upload_loading_shirt);

        // The executor is sized to the template list item width and handed out through
        // getPreviewBitmapExecutor.
        int maxWidth = DimenUtil.getPixel(R.dimen.meiyin_template_list_item_size);
        mPreviewBitmapExecutor = new LoadPreviewBitmapExecutor(maxWidth);
        // Must run before pullData, because showUploading starts mInitAnimator and hideUploading
        // cancels all four animators.
        initAnimators();

        pullData();

    }

    @Override
    protected String getPageName() {
        return "cloud-effect-result";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStopped) {
            Rect rect = new Rect();
            int count = mRecyclerView.getChildCount();
            // Walks only the attached children and reports a template item whose view has any part
            // on screen, as getGlobalVisibleRect returns false when none of it is visible.
            for (int i = 0; i < count; i++) {
                View child = mRecyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder
                        = mRecyclerView.getChildViewHolder(child);
                if (viewHolder instanceof CloudResultHolder) {
                    int position = mRecyclerView.getChildAdapterPosition(child);
                    CloudResultViewModel item = mAdapter.getItem(position);
                    if (child.getGlobalVisibleRect(rect)
                            && item.templateBean != null) {
                        ((CloudResultHolder) viewHolder).reportShow(item);
                    }
                }
            }
            mStopped = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views and animators only exist when onCreate got past the argument checks
        if (null != mPreviewBitmapExecutor) {
            hideUploading();
            mPreviewBitmapExecutor.clearCallBacks();
        }
    }

    @Override
    protected void pullData() {
        super.pullData();
        // The animation starts and any error view is hidden before the request is built, so a
        // retry through pullData starts from the loading state.
        showUploading();
        setNetworkErrorVisible(false);
        CloudRequest request;
        // Case-insensitive, so "POST" and "post" both pass 2; any other method, including "get",
        // passes 1.
        if (mRequestMethod.equalsIgnoreCase(HTTP_POST)) {
            request = new CloudRequest(mApiUrl, 2, mImageUrl, mEffectType, mOtherParams);
        } else {
            request = new CloudRequest(mApiUrl, 1, mImageUrl, mEffectType, mOtherParams);
        }
        request.execute(new CloudResultListener(this));
    }

    private void showUploading() {
        // Posted through UiThreadUtils, so this may be called from any thread.
        UiThreadUtils.runOnUiThread(() -> {
            mProgressLayout.setVisibility(View.VISIBLE);
            mBagView.setVisibility(View.VISIBLE);
            mInitAnimator.start();
            mLoadingView.startAnimation(mRotation);
        });
    }

    public void hideUploading() {
        // Cancelling an animator also fires its end callback, which starts the next flip and makes
        // a view visible. The cancels therefore run in chain order, init and bag before picture
        // before shirt, and the three views are made invisible only after all the cancels.
        UiThreadUtils.runOnUiThread(() -> {
            mProgressLayout.setVisibility(View.GONE);
            mRotation.cancel();
            mInitAnimator.cancel();
            mAnimatorBag.cancel();
            mAnimatorPicture.cancel();
            mAnimatorShirt.cancel();

            mBagView.setVisibility(View.INVISIBLE);
            mPictureView.setVisibility(View.INVISIBLE);
            mShirtView.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Public and posted to the UI thread so request callbacks can call it from any thread. The
     * message view is looked up each time and may be absent, so only the text update is skipped
     * then.
     */
    public void onError(String error) {
        UiThreadUtils.runOnUiThread(() -> {
            TextView textView = (TextView) findViewById(R.id.meiyin_error_message_txt);
            if (textView != null) {
                textView.setText(error);
            }
            setNetworkErrorVisible(true);
            hideUploading();
        });
    }

    public void notifyItemChanged(int pos) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * 加载处理结果图
     *
     * @param data 处理结果图及推荐模板
     */
    public void loadPicture(CloudResultEntity data) {
        // Filled inside the permission callback once the picture is saved; the picture goes first
        // so it lands in the full-width row.
        final List<CloudResultViewModel> list = new ArrayList<>();
        Glide.with(getApplicationContext())
                .load(data.picUrl)
                .apply(OPTIONS)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // The download can finish after the user has left, so no error UI is shown
                        // for a finishing activity.
                        if (isFinishing()) {
                            return;
                        }
                        onError(getString(R.string.meiyin_cloud_beauty_exception));
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Only bitmap-backed results are saved and shown; any other drawable
                        // is reported as an error.
                        if (resource.getCurrent() instanceof BitmapDrawable) {
                            final Bitmap bitmap = ((BitmapDrawable) resource.getCurrent())
                                    .getBitmap();
                            // The first lambda runs once storage permission is granted, the second
                            // once it is denied; each checks isFinishing again, since the
                            // permission prompt can outlast the activity.
                            requestStoragePermissionTo(() -> {
                                if (isFinishing()) {
                                    return;
                                }
                                String pathTo = save(bitmap);
                                // A null path means save has already shown a toast and called
                                // finish, so nothing more is done here.
                                if (pathTo == null) {
                                    return;
                                }
                                hideUploading();
                                list.add(new CloudResultViewModel(pathTo, mEffectType));
                                // Each recommended template is pointed at the saved file and set
                                // to fit-center, so the grid shows the user's result inside every
                                // template.
                                for (TemplateBean bean : data.recommendList) {
                                    bean.customInfo.customBitmapFitCenterByDefault = true;
                                    bean.customInfo.customBitmapPath = pathTo;
                                    list.add(new CloudResultViewModel(bean, mEffectType));
                                }

                                mAdapter.setData(list);
                                mAdapter.notifyDataSetChanged();
                            }, () -> {
                                if (isFinishing()) {
                                    return;
                                }
                                Toast.makeText(getApplicationContext(),
                                        R.string.meiyin_cloud_deny_storage_error,
                                        Toast.LENGTH_SHORT).show();
                                // Closing on denial leaves mSavePhoto as it was, so the caller
                                // normally gets RESULT_CANCELED.
                                finish();
                            });
                        } else if (!isFinishing()) {
                            onError(getString(R.string.meiyin_cloud_beauty_exception));
                        }
                    }
                });

    }

    public LoadPreviewBitmapExecutor getPreviewBitmapExecutor() {
        return mPreviewBitmapExecutor;
    }

    public void setSavePhoto(boolean savePhoto) {
        mSavePhoto = savePhoto;
    }

    private String save(Bitmap bitmap) {
        // The name comes from uptime in milliseconds, e.g. 123456 gives "123456.png" in the
        // external cache dir. A second save in the same millisecond finds the file already there
        // and overwrites it.
        File to = new File(getExternalCacheDir(),
                String.valueOf(SystemClock.uptimeMillis()) + ".png");
        FileOutputStream outputStream = null;
        try {
            if (!to.exists()) {
                to.createNewFile();
            }
            outputStream = new FileOutputStream(to);
            // PNG is lossless, so the quality value 100 has no effect. A false return is thrown as
            // an exception so that it takes the same toast-and-finish path as an I/O error.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IllegalStateException("compress failed");
            }
        } catch (Exception e) {
            e.getStackTrace();
            Toast.makeText(getApplicationContext(),
                    R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
            finish();
            return null;
        } finally {
            // Runs on both the success and failure paths, so the stream is closed before the path
            // is returned or null is sent back.
            StreamUtils.closeQuietly(outputStream);
        }

        return to.getAbsolutePath();
    }
}
