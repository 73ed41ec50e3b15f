/*
 * Feeds banner entries to a looping image adapter that shows each entry's imageUrl. On click, a
 * non-empty linkUrl is parsed into a Uri and passed to SchemeUtil with the activity found from the
 * clicked view, while entries with an empty or null link do nothing.
 */
package com.renvozo.meiyin.app.template.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.meiyin.app.template.model.BannerInfo;
import com.renvozo.meiyin.util.ContextUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.widget.viewpager.ImageLoopAdapter;

import java.util.List;

/**
 * banner Adapter
 */
public class BannerAdapter extends ImageLoopAdapter<BannerInfo> {
    public BannerAdapter(@NonNull List<BannerInfo> datas) {
        super(datas);
        // The listener is set in the constructor, so every instance handles clicks without extra
        // setup.
        setOnItemClickListener((view, bannerInfo) -> {
            if (!TextUtils.isEmpty(bannerInfo.linkUrl)) {
                SchemeUtil.handleUri(ContextUtil.getRequiredActivityFromView(view), Uri.parse(bannerInfo.linkUrl));
            }
        });
    }

    @Override
    protected String getImageUrl(@NonNull BannerInfo data) {
        return data.imageUrl;
    }
}
