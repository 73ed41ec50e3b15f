/*
 * Takes an image URL and a cloud API endpoint from its launch intent, sends a cloud request, and
 * shows a looping flip animation while it waits. Public methods such as hideUploading, onError and
 * loadPicture are the entry points other classes use; CloudResultListener is built with this
 * activity. loadPicture downloads the result with Glide, saves it as a PNG in the external cache,
 * and fills a two-column grid with that picture and the recommended templates. initAnimators must
 * run before pullData, because showUploading starts mInitAnimator. The activity result sent on
 * finish depends on whether setSavePhoto(true) was called.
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

public class CloudResultActivity extends MeiYinBaseActivity {

    /**
     * This key is public while the other argument keys are private; launch fills all five.
     */
    public static final String ARG_CLOUD_IMAGE_URL = "arg_cloud_image_url";
    private static final String ARG_CLOUD_BEAUTY_API_URL = "arg_cloud_beauty_api_url";
    private static final String ARG_CLOUD_REQUEST_METHOD = "arg_cloud_request_method";
    private static final String ARG_CLOUD_OTHER_PARAMS = "arg_cloud_other_params";
    private static final String ARG_CLOUD_EFFECT_TYPE = "arg_cloud_effect_type";

    /**
     * Compared case-insensitively in pullData; any other method string maps to request type 1.
     */
    private static final String HTTP_POST = "post";
    private static final String HTTP_GET = "get";

    /**
     * Caches both source and transformed data and turns off Glide's transition, so the target gets
     * the drawable directly.
     */
    private static final RequestOptions OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate();

    private String mImageUrl;

    private String mApiUrl;

    private String mRequestMethod;

    private String mEffectType;

    private RecyclerView mRecyclerView;

    private CloudResultAdapter mAdapter;

    private LoadPreviewBitmapExecutor mPreviewBitmapExecutor;

    private FrameLayout mProgressLayout;

    private ImageView mLoadingView;

    private ImageView mBagView;

    private ImageView mPictureView;

    private ImageView mShirtView;

    private ObjectAnimator mAnimatorBag;

    private ObjectAnimator mAnimatorPicture;

    private ObjectAnimator mAnimatorShirt;

    private ObjectAnimator mInitAnimator;

    private Animation mRotation;

    /**
     * Decides the result code in finish(); it stays false, so the result is RESULT_CANCELED unless
     * setSavePhoto(true) is called.
     */
    private boolean mSavePhoto = false;

    private List<String> mOtherParams;

    /**
     * Set in onStop and cleared in onResume, so item shows are reported again only after a return
     * from the stopped state, not on the first resume.
     */
    private boolean mStopped = false;

    /**
     * Builds a cycle of flips: mInitAnimator turns the bag from 0 to 270 degrees over 1500 ms,
     * then the picture, the shirt and the bag each turn 90 to 270 over 1000 ms. Each listener
     * hides the current view, shows the next one and starts its animator. Listeners read the
     * animator fields only when an animation ends, so fields assigned later in this method are set
     * by then.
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
                // Animator.cancel() also fires onAnimationEnd, so the cancels in hideUploading
                // pass down this chain. The visibility check is what keeps the bag from starting
                // again once the progress layout is GONE.
                runOnUiThread(() -> {
                    if (mProgressLayout.getVisibility() == View.VISIBLE) {
                        mAnimatorBag.start();
                    }
                });
            }
        });

        // The first flip starts face-on at 0 degrees and takes longer; when it ends it joins the
        // same picture, shirt, bag loop as mAnimatorBag.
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

    @Override
    protected String getPageName() {
        return "cloud-effect-result";
    }

    /**
     * Starts the activity with request code 30871; the caller gets RESULT_OK only if
     * setSavePhoto(true) ran before finish.
     */
    public static void launch(Activity activity, String url, String apiUrl, String requestMethod, String effectType, ArrayList<String> params) {
        Intent intent = new Intent(activity, CloudResultActivity.class);
        intent.putExtra(ARG_CLOUD_IMAGE_URL, url);
        intent.putExtra(ARG_CLOUD_BEAUTY_API_URL, apiUrl);
        intent.putExtra(ARG_CLOUD_REQUEST_METHOD, requestMethod);
        intent.putExtra(ARG_CLOUD_EFFECT_TYPE, effectType);
        intent.putStringArrayListExtra(ARG_CLOUD_OTHER_PARAMS, params);
        activity.startActivityForResult(intent, 30871);
    }

    /**
     * Writes the bitmap as a PNG named after SystemClock.uptimeMillis(), for example 123456.png,
     * in the external cache directory. PNG is lossless, so the quality value of 100 has no effect.
     * On an exception it shows a toast and calls finish(), and the absolute path is still
     * returned.
     */
    private String save(Bitmap bitmap) {

        // 创建文件
        File file = new File(
                getExternalCacheDir(),
                String.valueOf(SystemClock.uptimeMillis()) + ".png");

        FileOutputStream stream = null;
        try {
            if (!file.exists()) file.createNewFile();
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            e.getStackTrace();
            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
            finish();
        } finally {
            // Runs on both the success path and the exception path.
            StreamUtils.closeQuietly(stream);
        }

        return file.getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so on this path no views or animators are created.
        if (getIntent() == null) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_cloud_beauty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_cloud_result);

        mImageUrl = getIntent().getStringExtra(ARG_CLOUD_IMAGE_URL);
        mApiUrl = getIntent().getStringExtra(ARG_CLOUD_BEAUTY_API_URL);
        mRequestMethod = getIntent().getStringExtra(ARG_CLOUD_REQUEST_METHOD);
        mOtherParams = getIntent().getStringArrayListExtra(ARG_CLOUD_OTHER_PARAMS);
        mEffectType = getIntent().getStringExtra(ARG_CLOUD_EFFECT_TYPE);

        // The image URL, API URL and request method are required; the effect type and extra params
        // may be null and are passed on as they are.
        if (TextUtils.isEmpty(mImageUrl) || TextUtils.isEmpty(mApiUrl) || TextUtils.isEmpty(mRequestMethod)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_cloud_beauty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String title = CloudBeautyUtils.getTitle(mOtherParams, getResources().getString(R.string.app_name));

        initToolBar(R.id.meiyin_cloud_toolbar, title);

        mRecyclerView = (RecyclerView) findViewById(R.id.meiyin_recycler_view);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        // Position 0, the generated picture that loadPicture puts first, spans both columns; every
        // other item takes one. With five items the layout is one full row and then two rows of
        // two.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) return 2;
                else return 1;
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

        // The preview executor is sized to the template list item dimension, in pixels.
        int size = DimenUtil.getPixel(R.dimen.meiyin_template_list_item_size);

        mPreviewBitmapExecutor = new LoadPreviewBitmapExecutor(size);
        initAnimators();
        pullData();
    }

    /**
     * Shows the loading state and hides the network-error view before it sends the request. The
     * request type is 2 for post and 1 otherwise, and the listener holds this activity.
     */
    @Override
    protected void pullData() {
        super.pullData();

        showUploading();
        setNetworkErrorVisible(false);

        CloudRequest cloudRequest;

        if (mRequestMethod.equalsIgnoreCase(HTTP_POST)) {
            cloudRequest = new CloudRequest(mApiUrl, 2, mImageUrl, mEffectType, mOtherParams);
        } else {
            cloudRequest = new CloudRequest(mApiUrl, 1, mImageUrl, mEffectType, mOtherParams);
        }

        cloudRequest.execute(new CloudResultListener(this));
    }

    /**
     * Shows the layout and the bag, then starts the first flip and the spinner rotation.
     */
    private void showUploading() {
        UiThreadUtils.runOnUiThread(() -> {
            mProgressLayout.setVisibility(View.VISIBLE);
            mBagView.setVisibility(View.VISIBLE);
            mInitAnimator.start();
            mLoadingView.startAnimation(mRotation);
        });
    }

    /**
     * Hides the layout, stops the spinner and all four flips, and hides the three flip images. It
     * is also called from onError and onDestroy.
     */
    public void hideUploading() {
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
     * The message view is looked up each time and set only if it exists. After that the error
     * state is shown and loading stops.
     */
    public void onError(String message) {
        UiThreadUtils.runOnUiThread(() -> {
            TextView errorMsgTxt = (TextView) findViewById(R.id.meiyin_error_message_txt);
            if (errorMsgTxt != null) errorMsgTxt.setText(message);

            setNetworkErrorVisible(true);
            hideUploading();
        });
    }

    /**
     * The list is filled only inside the grant callback, after the picture is saved. The generated
     * image comes first, then one entry per recommended template.
     */
    public void loadPicture(CloudResultEntity data) {

        List<CloudResultViewModel> list = new ArrayList<>();

        Glide.with(getApplicationContext())
                .load(data.picUrl)
                .apply(OPTIONS)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // Once the activity is finishing, a late Glide failure shows no error.
                        if (isFinishing()) return;
                        onError(getString(R.string.meiyin_cloud_beauty_exception));
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                        // Only bitmap-backed drawables are handled, since the bitmap is needed to
                        // write the PNG; any other drawable shows the error.
                        if (resource.getCurrent() instanceof BitmapDrawable) {
                            final Bitmap bitmap = ((BitmapDrawable) resource.getCurrent()).getBitmap();

                            // The bitmap is written only after storage permission is granted. On
                            // denial a toast is shown and the activity finishes, with the result
                            // decided by mSavePhoto.
                            requestStoragePermissionTo(() -> {
                                if (isFinishing()) return;
                                String path = save(bitmap);
                                hideUploading();
                                list.add(new CloudResultViewModel(path, mEffectType));
                                // Each recommended TemplateBean is changed in place so that it
                                // points at the same saved file and fits it to center by default.
                                for (TemplateBean templateBean : data.recommendList) {
                                    templateBean.customInfo.customBitmapFitCenterByDefault = true;
                                    templateBean.customInfo.customBitmapPath = path;
                                    list.add(new CloudResultViewModel(templateBean, mEffectType));
                                }
                                mAdapter.setData(list);
                                mAdapter.notifyDataSetChanged();
                            }, () -> {
                                if (isFinishing()) return;
                                Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_deny_storage_error, Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        } else if (!isFinishing()) {
                            onError(getString(R.string.meiyin_cloud_beauty_exception));
                        }
                    }
                });
    }

    /**
     * Returns the executor created in onCreate; it is null if onCreate returned early.
     */
    public LoadPreviewBitmapExecutor getPreviewBitmapExecutor() {
        return mPreviewBitmapExecutor;
    }

    /**
     * The adapter exists only after onCreate passes its checks, so calls made before then are
     * ignored.
     */
    public void notifyItemChanged(int position) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(position);
        }
    }

    public void setSavePhoto(boolean savePhoto) {
        this.mSavePhoto = savePhoto;
    }

    @Override
    public void finish() {
        // Setting the result here covers every exit, including the error toasts that call
        // finish().
        setResult(mSavePhoto ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Walks only the children that are attached now. A CloudResultHolder is reported when any
        // part of its view is on screen and its model has a templateBean.
        if (mStopped) {
            Rect bounds = new Rect();
            int count = mRecyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = mRecyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
                if (!(holder instanceof CloudResultHolder)) continue;
                int position = mRecyclerView.getChildAdapterPosition(child);
                CloudResultViewModel model = mAdapter.getItem(position);
                if (child.getGlobalVisibleRect(bounds) && model.templateBean != null) {
                    ((CloudResultHolder) holder).reportShow(model);
                }

            }
            mStopped = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views and executor exist only when onCreate got past its argument checks
        if (mPreviewBitmapExecutor != null) {
            hideUploading();
            mPreviewBitmapExecutor.clearCallBacks();
        }
    }

}
