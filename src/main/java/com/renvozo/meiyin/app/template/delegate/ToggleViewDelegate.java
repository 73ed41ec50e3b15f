/*
 * Drives a tappable guide image inside a fragment. create() hides the view and makes the delegate
 * its click listener. init() then fetches the image URL and id for the given type on a network
 * thread and shows the image on the UI thread. A click logs an event and opens the album picker
 * after a storage permission check. The host must forward onActivityResult, onSaveInstanceState
 * and onViewStateRestored, and after destroy() pending callbacks find null fields and do nothing.
 */
package com.renvozo.meiyin.app.template.delegate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.webview.utils.UiThreadUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引导图的代理类
 */
public class ToggleViewDelegate implements View.OnClickListener {

    /**
     * These values are sent as the "type" query parameter to choose which guide image the server
     * returns.
     */
    public static final String TEMPLATE = "tpl_list";
    public static final String NATIVE = "h5_home";
    private static final String ARG_NAME = "type";

    private String mUrlType = NATIVE;
    /**
     * Cleared after the first show report and carried through saved state, so a recreated fragment
     * does not report the show again unless forced.
     */
    private boolean mIsFirstTime = true;

    private ImageView mImageView;
    private MeiYinBaseFragment mFragment;
    /**
     * Empty until a guide image loads, and clicks and show reports are ignored while it is empty.
     */
    private String mImageId = "";
    private PicturePickedListener mPicturePickedListener;
    private LogEventListener mLogEventListener;

    private ToggleViewDelegate(ImageView view, MeiYinBaseFragment fragment, String type) {
        mImageView = view;
        mFragment = fragment;
        mImageView.setOnClickListener(this);
        mImageView.setVisibility(View.GONE);
        mUrlType = type;
    }

    public static ToggleViewDelegate create(ImageView view, MeiYinBaseFragment fragment, String type) {
        return new ToggleViewDelegate(view, fragment, type);
    }

    /**
     * Drops the view and fragment references so that late network callbacks and clicks become
     * no-ops.
     */
    public void destroy() {
        mImageView = null;
        mFragment = null;
        mImageId = "";
    }

    /**
     * 获取引导图信息，更新UI
     */
    public void init() {
        Map<String, String> urlParams = new HashMap<>(1);
        urlParams.put(ARG_NAME, mUrlType);
        // The OkHttp callback runs on a worker thread, so every view change is posted to the UI
        // thread.
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGuideImageUrl(), urlParams, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // On network failure the image stays hidden, and the null check covers destroy()
                // having run in the meantime.
                UiThreadUtils.runOnUiThread(() -> {
                    if (mImageView != null) {
                        mImageView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    try {
                        JSONObject root = new JSONObject(responseStr);
                        JSONObject data = root.getJSONObject("data");
                        final String url = data.getString("pic_url");
                        final String id = data.getString("id");
                        // An empty URL leaves the view hidden. A missing "data", "pic_url" or "id"
                        // key throws JSONException, which is only printed.
                        if (TextUtils.isEmpty(url)) return;
                        UiThreadUtils.runOnUiThread(() -> {
                            // The fragment must still be added before Glide is bound to it and the
                            // view is shown.
                            if (mImageView != null && mFragment != null && mFragment.isAdded()) {
                                mImageView.setVisibility(View.VISIBLE);
                                Glide.with(mFragment)
                                        .load(ImageUrlUtil.getMaxSizeImageUrl(url, mImageView.getLayoutParams().width, mImageView.getLayoutParams().height, false))
                                        .into(mImageView);

                                // The id is stored only once the view is visible, since
                                // reportToggleShow returns early unless both hold.
                                mImageId = id;
                                reportToggleShow(false);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An unsuccessful response is closed without touching the view, so the image
                    // stays hidden.
                    response.close();
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mImageView != null && mFragment != null && !mFragment.isDetached()) {
            // 1000 is the request code onClick passes to MeiYinAlbumActivity.launch, and only a
            // successful pick is forwarded as an image path.
            if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
                String srcPath = MeiYinAlbumActivity.getImagePath(data);
                if (mPicturePickedListener != null) {
                    mPicturePickedListener.onPicturePicked(srcPath);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ignored until an image id has loaded, or once the fragment is gone or detached.
        if (TextUtils.isEmpty(mImageId) || mFragment == null || mFragment.isDetached()) {
            return;
        }

        Map<String, String> params = new HashMap<>(1);
        params.put("图片ID", mImageId);
        if (mLogEventListener != null) {
            // false marks a click event, while the show event is reported with true.
            mLogEventListener.onLogEvent(false, params);
        }

        // If write access is already granted the album opens at once; otherwise the activity asks
        // for it and continues in one of two callbacks.
        boolean hasPermission = ContextCompat.checkSelfPermission(view.getContext()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            MeiYinAlbumActivity.launch(mFragment, 1000);
        } else {
            // The view's context must be a MeiYinBaseActivity for this cast to succeed.
            final MeiYinBaseActivity activity = (MeiYinBaseActivity) view.getContext();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                // The first callback runs on grant and opens the album. The second runs on refusal
                // and offers a dialog that leads to the app's system settings page.
                activity.requestStoragePermissionTo(() -> {
                    if (mFragment != null && mFragment.isAdded()) {
                        MeiYinAlbumActivity.launch(mFragment, 1000);
                    }
                }, () -> {
                    if (mFragment != null && mFragment.isAdded()) {
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(R.string.meiyin_label_permission_refused)
                                .setMessage(R.string.meiyin_label_permission_refused_detail)
                                .setPositiveButton(R.string.meiyin_label_permission_goto_settings, (dialog, which) -> {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package URI makes the settings screen open on this app's
                                    // own details page.
                                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                })
                                .setNegativeButton(R.string.meiyin_label_permission_ignore, null)
                                .show();
                    }
                });
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a recreated fragment keeps knowing whether the show event was already
        // reported.
        outState.putBoolean("IS_FIRST_TIME", mIsFirstTime);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIsFirstTime = savedInstanceState.getBoolean("IS_FIRST_TIME", true);
        }
    }

    /**
     * Reports only while an image id is set and the view is visible. Passing force true reports
     * again even after the first report.
     */
    public void reportToggleShow(boolean force) {
        if (TextUtils.isEmpty(mImageId) || mImageView == null || mImageView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (force || mIsFirstTime) {
            mIsFirstTime = false;
            Map<String, String> params = new HashMap<>(1);
            params.put("图片ID", mImageId);
            if (mLogEventListener != null) {
                mLogEventListener.onLogEvent(true, params);
            }
        }
    }

    public void setLogEventListener(LogEventListener logEventListener) {
        mLogEventListener = logEventListener;
    }

    public void setPicturePickedListener(PicturePickedListener picturePickedListener) {
        mPicturePickedListener = picturePickedListener;
    }

    public interface PicturePickedListener {
        void onPicturePicked(String srcPath);
    }

    public interface LogEventListener {
        void onLogEvent(boolean isShowEvent, Map<String, String> params);
    }

}
