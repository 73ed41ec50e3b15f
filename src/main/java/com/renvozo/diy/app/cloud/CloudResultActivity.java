/*
 * Shows a result page for a cloud effect request. It reads the image URL, API URL, request method,
 * effect type and extra parameters from the launching intent, then starts a looping flip
 * animation. While that plays, it runs a CloudRequest with a callback bound to this activity.
 * loadResultImages downloads the returned image with Glide and saves it as a PNG after a storage
 * permission request. It then fills a two-column grid with the full-width image followed by one
 * cell per returned template, each pointed at that saved file. The resultOk flag sets the result
 * code reported in finish, and needsRefresh carries the onStop to onResume rebind of visible
 * template cells.
 */
package com.renvozo.diy.app.cloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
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

import com.renvozo.library.util.io.StreamUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.cloud.model.CloudRequest;
import com.renvozo.diy.app.cloud.model.CloudRequestCallback;
import com.renvozo.diy.app.cloud.model.CloudResponse;
import com.renvozo.diy.app.cloud.model.CloudResultItem;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.common.helper.CloudTaskHelper;
import com.renvozo.diy.app.template.model.TemplateBean;
import com.renvozo.diy.util.DensityUtil;
import com.renvozo.diy.util.ToolbarTitleBuilder;
import com.renvozo.webview.utils.UiThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity which contains the cloud result
 * Developer can enter the cloud result page by using {@link CloudResultActivity#start(MeiYinBaseActivity, String, String, String, String, ArrayList)}
 */
public class CloudResultActivity extends MeiYinBaseActivity {

    /**
     * Intent params for the activity
     */
    private static final String ARG_CLOUD_IMAGE_URL = "arg_cloud_image_url";
    /**
     * Keys are read back in onCreate, where an empty image URL, API URL or request method makes
     * the activity show a toast and finish.
     */
    private static final String ARG_CLOUD_BEAUTY_API_URL = "arg_cloud_beauty_api_url";
    private static final String ARG_CLOUD_REQUEST_METHOD = "arg_cloud_request_method";
    private static final String ARG_CLOUD_OTHER_PARAMS = "arg_cloud_other_params";
    private static final String ARG_CLOUD_EFFECT_TYPE = "arg_cloud_effect_type";

    /**
     * Request code for this activity
     * Developer should use this request code to listen the result code
     */
    private static final int REQUEST_CODE = 30871;

    /**
     * Start the cloud beauty result activity
     *
     * Developer can listen the activity result via {@link CloudResultActivity#REQUEST_CODE}
     *
     * @param activity The calling activity
     * @param imageUrl The image url
     * @param apiUrl The cloud beauty api url
     * @param requestMethod The request method, "post" or otherwise get
     * @param effectType The cloud effect type
     * @param otherParams The other params for the cloud beauty activity
     */
    public static void start(MeiYinBaseActivity activity, String imageUrl, String apiUrl,
                             String requestMethod, String effectType, ArrayList<String> otherParams) {
        // The caller gets RESULT_OK back under REQUEST_CODE only if setResultOk(true) ran before
        // finish; otherwise it gets RESULT_CANCELED.
        Intent startIntent = new Intent(activity, CloudResultActivity.class);
        startIntent.putExtra(ARG_CLOUD_IMAGE_URL, imageUrl);
        startIntent.putExtra(ARG_CLOUD_BEAUTY_API_URL, apiUrl);
        startIntent.putExtra(ARG_CLOUD_REQUEST_METHOD, requestMethod);
        startIntent.putExtra(ARG_CLOUD_EFFECT_TYPE, effectType);
        // The list may be null; it is passed unchecked to the toolbar title builder and to the
        // request.
        startIntent.putStringArrayListExtra(ARG_CLOUD_OTHER_PARAMS, otherParams);
        activity.startActivityForResult(startIntent, REQUEST_CODE);
    }

    /**
     * Adapter which loads the cloud result
     */
    private CloudResultAdapter adapter;

    /**
     * Recycler view
     */
    private RecyclerView recyclerView;

    /**
     * Request options for loading the cloud result image
     */
    private static final RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate();

    /**
     * Cloud beauty parameters from the intent
     */
    private String imageUrl;
    private String apiUrl;
    private String requestMethod;
    /**
     * Null when the intent had no such extra, since getStringArrayListExtra returns null for a
     * missing key.
     */
    private List<String> otherParams;
    private String effectType;

    /**
     * Loading views and animators
     */
    private FrameLayout progressLayout;
    private ImageView loadingImage;
    private Animation loadingAnimation;

    private ImageView loadingBag;
    private ImageView loadingPic;
    private ImageView loadingShirt;
    /**
     * The flip animators form a chain: start leads to pic, pic to shirt, shirt to bag, and bag to
     * pic again. The loop only continues while progressLayout is visible.
     */
    private ObjectAnimator bagFlipAnimator;
    private ObjectAnimator picFlipAnimator;
    private ObjectAnimator shirtFlipAnimator;
    private ObjectAnimator startFlipAnimator;

    /**
     * Helper created with the template item size, released on destroy
     */
    private CloudTaskHelper imageHelper;

    /**
     * Return if the result is success
     */
    private boolean resultOk = false;

    /**
     * refresh when onResume
     */
    private boolean needsRefresh = false;

    /**
     * Show the loading view and request the cloud beauty result
     */
    @Override
    protected void reloadData() {
        super.reloadData();
        // Posted to the UI thread, so reloadData can be called off the main thread.
        startLoading();
        // Hides any error view from an earlier failed attempt, so a retry starts from a clean
        // state.
        showErrorView(false);
        CloudRequest request;
        // 2 requests with POST, 1 with GET
        if (requestMethod.equalsIgnoreCase("post")) {
            request = new CloudRequest(apiUrl, 2, imageUrl, effectType, otherParams);
        } else {
            request = new CloudRequest(apiUrl, 1, imageUrl, effectType, otherParams);
        }
        // The callback holds this activity and is the entry point back into loadResultImages and
        // showError.
        request.execute(new CloudRequestCallback(this));
    }

    /**
     * Display the cloud beauty result set
     * @param resultSet Result set for the cloud beauty
     */
    public void loadResultImages(final CloudResponse resultSet) {
        // Filled only inside the permission-granted runnable, so the adapter receives it complete
        // in a single setItems call.
        final List<CloudResultItem> items = new ArrayList<>();
        // The load is bound to the application context, so it is not cancelled when the activity
        // goes away. That is why each callback below checks isFinishing before touching the UI.
        Glide.with(getApplicationContext()).load(resultSet.imageUrl).apply(requestOptions).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, @Nullable Transition<? super Drawable> glideAnimation) {
                // Only a BitmapDrawable result is saved and listed; for any other drawable the
                // error view is shown.
                if (resource.getCurrent() instanceof BitmapDrawable) {
                    // getCurrent unwraps container drawables, so a bitmap held inside one is still
                    // found.
                    final Bitmap bitmap = ((BitmapDrawable) resource.getCurrent()).getBitmap();
                    // Of the two runnables, the first saves and lists the image, and the second
                    // shows a toast and closes the page.
                    requestStoragePermission(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // On a write failure, saveBitmap shows a toast and calls finish, but
                            // it still returns the path.
                            String path = saveBitmap(bitmap);
                            stopLoading();
                            // This item sits at adapter position 0, which the span lookup in
                            // onCreate makes two columns wide.
                            items.add(new CloudResultItem(path, effectType));
                            for (TemplateBean item : resultSet.templates) {
                                // Each template bean is changed in place to render from the saved
                                // file instead of a remote image.
                                item.imageInfo.useLocalImage = true;
                                item.imageInfo.localImagePath = path;
                                items.add(new CloudResultItem(item, effectType));
                            }
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_deny_storage_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else if (!isFinishing()) {
                    // Reached when Glide returns a drawable that is not backed by a bitmap.
                    showError(getString(R.string.meiyin_cloud_beauty_exception));
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (isFinishing()) {
                    return;
                }
                // Any download failure ends on the same error view that a non-bitmap result leads
                // to.
                showError(getString(R.string.meiyin_cloud_beauty_exception));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This guard returns before setContentView, so no views, adapter or helper exist in that
        // case.
        if (getIntent() == null) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_cloud_beauty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_cloud_result);

        imageUrl = getIntent().getStringExtra(ARG_CLOUD_IMAGE_URL);
        apiUrl = getIntent().getStringExtra(ARG_CLOUD_BEAUTY_API_URL);
        requestMethod = getIntent().getStringExtra(ARG_CLOUD_REQUEST_METHOD);
        otherParams = getIntent().getStringArrayListExtra(ARG_CLOUD_OTHER_PARAMS);
        effectType = getIntent().getStringExtra(ARG_CLOUD_EFFECT_TYPE);

        // effectType and otherParams are not checked and may be null or empty.
        if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(apiUrl)
                || TextUtils.isEmpty(requestMethod)) {
            Toast.makeText(getApplicationContext(), R.string.meiyin_error_cloud_beauty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Set up the title
        setupToolbarTitle(R.id.meiyin_cloud_toolbar, ToolbarTitleBuilder.build(otherParams, getResources().getString(R.string.app_name)));

        // Init recycler view and its adapter
        recyclerView = (RecyclerView) findViewById(R.id.meiyin_recycler_view);
        // Two columns. Together with the span lookup, five items lay out as one full-width row
        // followed by two rows of two.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter starts empty and is filled only once loadResultImages has a saved image.
        adapter = new CloudResultAdapter(this);
        recyclerView.setAdapter(adapter);

        // Init loading image view
        progressLayout = (FrameLayout) findViewById(R.id.meiyin_progress_layout);
        loadingImage = (ImageView) findViewById(R.id.meiyin_upload_loading);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.meiyin_cloud_loading);

        // Init loading animators
        loadingBag = (ImageView) findViewById(R.id.meiyin_upload_loading_bag);
        loadingPic = (ImageView) findViewById(R.id.meiyin_upload_loading_pic);
        loadingShirt = (ImageView) findViewById(R.id.meiyin_upload_loading_shirt);

        // Init helper
        int templateSize = DensityUtil.getDimensionPixelSize(R.dimen.meiyin_template_list_item_size);
        imageHelper = new CloudTaskHelper(templateSize);

        // Init the animators for image view
        initAnimators();

        // Request for cloud beauty result
        reloadData();
    }

    /**
     * Refresh the item in the {@param position}
     * @param position The position of the item
     */
    public void refreshItem(int position) {
        // adapter is still null if onCreate finished early on bad parameters.
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Get the task helper of this activity
     * @return The helper self
     */
    public CloudTaskHelper getCloudTaskHelper() {
        return imageHelper;
    }

    /**
     * Set the result code for the activity
     * @param resultOk Is the result ok
     */
    public void setResultOk(boolean resultOk) {
        this.resultOk = resultOk;
    }

    /**
     * Save bitmap to local
     * @param bitmap bitmap
     * @return the file path for the saved bitmap
     */
    private String saveBitmap(Bitmap bitmap) {
        // The file name is the uptime in milliseconds, so two saves within the same millisecond
        // would write to the same file.
        File file = new File(getExternalCacheDir(), SystemClock.uptimeMillis() + ".png");
        FileOutputStream outputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            e.getStackTrace();
            Toast.makeText(getApplicationContext(), R.string.meiyin_cloud_save_picture_failure, Toast.LENGTH_SHORT).show();
            finish();
        } finally {
            // Handles the null stream left behind when file creation threw before the stream was
            // opened.
            StreamUtils.closeQuietly(outputStream);
        }
        return file.getAbsolutePath();
    }

    /**
     * Show some error message on the UI thread
     */
    public void showError(final String errorMessage) {
        // Wrapped for the UI thread because request and Glide callbacks may arrive on other
        // threads.
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lookup may return null if the current layout lacks the message view; the
                // error view is still shown in that case.
                TextView errorTxt = (TextView) findViewById(R.id.meiyin_error_message_txt);
                if (errorTxt != null) {
                    errorTxt.setText(errorMessage);
                }
                showErrorView(true);
                stopLoading();
            }
        });
    }

    /**
     * Init the animators for the loading image view
     */
    private void initAnimators() {
        // Turning from 90 to 270 degrees starts and ends edge-on, so the visibility swaps in the
        // end listeners happen while the image is invisible to the eye.
        bagFlipAnimator = ObjectAnimator.ofFloat(loadingBag, "rotationY", 90f, 270f).setDuration(1000);
        bagFlipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingBag.setVisibility(View.INVISIBLE);
                loadingPic.setVisibility(View.VISIBLE);
                picFlipAnimator.start();
            }
        });
        picFlipAnimator = ObjectAnimator.ofFloat(loadingPic, "rotationY", 90f, 270f).setDuration(1000);
        picFlipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingPic.setVisibility(View.INVISIBLE);
                loadingShirt.setVisibility(View.VISIBLE);
                shirtFlipAnimator.start();
            }
        });
        shirtFlipAnimator = ObjectAnimator.ofFloat(loadingShirt, "rotationY", 90f, 270f).setDuration(1000);
        shirtFlipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingShirt.setVisibility(View.INVISIBLE);
                loadingBag.setVisibility(View.VISIBLE);
                // Posted so the visibility check sees progressLayout after any pending stopLoading
                // has run. Once the layout is GONE, the loop stops here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressLayout.getVisibility() == View.VISIBLE) {
                            bagFlipAnimator.start();
                        }
                    }
                });
            }
        });
        // Covers 270 degrees in 1500 ms, which is 0.18 degrees per ms, the same rate as 180
        // degrees in 1000 ms for the looping flips.
        startFlipAnimator = ObjectAnimator.ofFloat(loadingBag, "rotationY", 0f, 270f).setDuration(1500);
        startFlipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingBag.setVisibility(View.INVISIBLE);
                loadingPic.setVisibility(View.VISIBLE);
                picFlipAnimator.start();
            }
        });
    }

    /**
     * Start the loading image view animation
     */
    private void startLoading() {
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing the bag first matches startFlipAnimator, which begins face-on from 0
                // degrees.
                progressLayout.setVisibility(View.VISIBLE);
                loadingBag.setVisibility(View.VISIBLE);
                startFlipAnimator.start();
                loadingImage.startAnimation(loadingAnimation);
            }
        });
    }

    /**
     * Stop the loading image view
     */
    public void stopLoading() {
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                loadingAnimation.cancel();
                // Cancelling a running animator fires its end listener, which starts the next
                // animator in the chain. Cancelling in chain order stops each of those starts in
                // turn, and the shirt's listener sees progressLayout already GONE. The visibility
                // resets come after all the cancels so they override the listeners' own changes.
                startFlipAnimator.cancel();
                bagFlipAnimator.cancel();
                picFlipAnimator.cancel();
                shirtFlipAnimator.cancel();
                loadingBag.setVisibility(View.INVISIBLE);
                loadingPic.setVisibility(View.INVISIBLE);
                loadingShirt.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set in onStop, so rebinding happens only after the page was fully hidden and
        // then shown again, not on the first resume.
        if (needsRefresh) {
            Rect rect = new Rect();
            final int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = recyclerView.getChildAt(i);
                final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                if (holder instanceof CloudResultViewHolder) {
                    final int position = recyclerView.getChildAdapterPosition(child);
                    // The child's adapter position maps it back to its item in the adapter's
                    // current list.
                    final CloudResultItem resultItem = (CloudResultItem) adapter.getItem(position);

                    // getGlobalVisibleRect is true when any part of the child is on screen. Items
                    // without a template bean, such as the full-width image, are not rebound.
                    if (child.getGlobalVisibleRect(rect) && resultItem.templateBean != null) {
                        ((CloudResultViewHolder) holder).bind(resultItem);
                    }
                }
            }
            needsRefresh = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks that visible template cells should be rebound on the next onResume.
        needsRefresh = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views and helper are only set up when onCreate got valid parameters
        if (imageHelper != null) {
            // Stops the loading animators before the helper is released, so no chained restart
            // outlives the activity.
            stopLoading();
            imageHelper.release();
        }
    }

    @Override
    public void finish() {
        // Runs on every finish path, including the early exits in onCreate, which leave resultOk
        // false and so report RESULT_CANCELED.
        setResult(resultOk ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    /**
     * Get the page name of this activity
     * @return The current activity page name
     */
    @Override
    protected String getPageName() {
        // Returned to the base activity as this screen's page name.
        return "cloud-effect-result";
    }
}
