/*
 * Shows a product's image carousel with a current/total page indicator and an optional tag image
 * in the bottom-end corner, and can capture the carousel's first image as a bitmap. newInstance
 * packs the URL list and tag URL into the arguments, and onCreate reads them back, so the other
 * methods see the list only after onCreate has run. onCreateView builds the pager, the indicator
 * and the tag overlay. onPause and onResume pass pause and resume on to the pager, which exists by
 * then because the view is created before the fragment resumes.
 */
package com.renvozo.meiyin.app.detail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.widget.viewpager.ImageLoopAdapter;
import com.renvozo.meiyin.widget.viewpager.MeiyinImageLoopViewPager;

import java.util.ArrayList;
import java.util.List;

public class MeiYinGoodsPhotoFragment extends MeiYinBaseFragment {
    private static final String EXTRA_IMAGE_URL = "image_url";
    private static final String EXTRA_TAG_URL = "tag_url";

    private List<String> mImgUrlList;
    private String mTagUrl;

    private MeiyinImageLoopViewPager mBannerVp;
    private TextView mBannerIndicatorTv;

    /**
     * Android keeps fragment arguments across re-creation, so the URL list and tag URL are
     * restored after a configuration change without extra saved state.
     */
    public static MeiYinGoodsPhotoFragment newInstance(
            ArrayList<String> imgUrlList,
            String tagUrl) {
        final MeiYinGoodsPhotoFragment fragment = new MeiYinGoodsPhotoFragment();
        final Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_IMAGE_URL, imgUrlList);
        args.putString(EXTRA_TAG_URL, tagUrl);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * 截图
     */
    public Bitmap getFirstPhotoShot(final int widthPixels) {
        // Returns null when the fragment has no activity or when onCreate has not yet loaded the
        // list.
        if (getActivity() == null || mImgUrlList == null) {
            return null;
        }
        if (mImgUrlList.isEmpty()) {
            return null;
        }
        // Searches only the pages the pager currently holds as children, and matches on the tag
        // stored under the item-info id rather than on child index. If no held page carries the
        // first URL, the method returns null.
        View firstBannerImageView = null;
        // Any exception during the search, such as the pager not existing yet before onCreateView,
        // is printed and treated as not found.
        try {
            for (int i = 0; i < mBannerVp.getChildCount(); i++) {
                final View view = mBannerVp.getChildAt(i);
                if (mImgUrlList.get(0).equals(view.getTag(R.id.meiyin_image_loop_viewpager_item_info))) {
                    firstBannerImageView = view;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (firstBannerImageView == null) {
            return null;
        }
        return BitmapUtil.screenShot(firstBannerImageView, widthPixels);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mImgUrlList = args.getStringArrayList(EXTRA_IMAGE_URL);
        mTagUrl = args.getString(EXTRA_TAG_URL);
        // Sets a 5000 ms timeout as the default for requests made through this fragment's Glide
        // request manager.
        Glide.with(this)
           .applyDefaultRequestOptions(new RequestOptions().timeout(5000));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meiyin_custom_detail_photo_fragment, container, false);
        //轮播图
        mBannerVp = rootView.findViewById(R.id.meiyin_custom_detail_banner_vp);
        mBannerIndicatorTv = rootView.findViewById(R.id.meiyin_custom_detail_banner_indicator_tv);
        // Each list element is already a URL, so the adapter returns it unchanged.
        mBannerVp.setAdapter(new ImageLoopAdapter<String>(mImgUrlList) {
            @Override
            protected String getImageUrl(String key) {
                return key;
            }
        });

        // The indicator appears only when there are at least two images, and it starts at page 1.
        // For example, 3 URLs show 1 and 3, while a null, empty or single-item list hides it.
        if (mImgUrlList != null && mImgUrlList.size() > 1) {
            if (isAdded()) {
                mBannerIndicatorTv.setText(getResources().getString(R.string.meiyin_custom_detail_banner_indicator, 1, mImgUrlList.size()));
            }
        } else {
            mBannerIndicatorTv.setVisibility(View.GONE);
        }
        // The pager reports a zero-based index, so it is shifted by one: index 1 of 3 shows 2 and
        // 3. The isAdded check matters because getResources throws when the fragment is not
        // attached.
        mBannerVp.setOnPageSelectedListener(index -> {
            if (isAdded()) {
                mBannerIndicatorTv.setText(getResources().getString(R.string.meiyin_custom_detail_banner_indicator, (index + 1), mImgUrlList.size()));
            }
        });

        // 轮播图上边的标签
        if (!TextUtils.isEmpty(mTagUrl)) {
            ImageView tagImageView = new ImageView(getContext());
            // The tag sits in a 103dp square box anchored to the bottom-end of the banner frame.
            final int wh = DimenUtil.dp2px(103);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(wh, wh);
            // Uses the same condition that shows the indicator, so the margin is applied exactly
            // when the indicator is visible.
            if (mImgUrlList != null && mImgUrlList.size() > 1) {
                fl.bottomMargin = DimenUtil.dp2px(34); // 防止遮挡index　
            }
            fl.gravity = Gravity.BOTTOM | Gravity.END;
            tagImageView.setLayoutParams(fl);
            // CENTER_INSIDE scales an image down when it is larger than the box and otherwise
            // centers it at its own size without enlarging it.
            tagImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout bannerFl = rootView.findViewById(R.id.meiyin_custom_detail_banner_fl);
            bannerFl.addView(tagImageView);

            // Requests the tag at 69dp, which is smaller than the 103dp box, so it normally sits
            // centered inside the box with a margin around it.
            int imageWidth = DimenUtil.dp2px(69);
            // 图片加载
            Glide.with(tagImageView.getContext())
                        .load(ImageUrlUtil.getMaxSizeImageUrl(mTagUrl, imageWidth, imageWidth, true))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(tagImageView);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerVp.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBannerVp.resume();
    }
}
