/*
 * Inflates one preview page layout and holds its image, progress layout and guide view;
 * instantiateItem2 of GoodsPreviewAdapter returns this object. The layout is inflated without
 * attaching, so adding itemView to the container is up to the caller.
 */
package com.renvozo.meiyin.app.detail.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.meiyin.R;

public class GoodsViewContainer {

    public final View itemView;

    public final ImageView previewIv;
    public final View progressBar;
    public final View guideTips;

    public GoodsViewContainer(LayoutInflater layoutInflater, ViewGroup container) {
        itemView = layoutInflater.inflate(R.layout.meiyin_custom_detail_preview, container, false);
        previewIv = (ImageView) itemView.findViewById(R.id.meiyin_custom_detail_preview_iv);
        progressBar = itemView.findViewById(R.id.meiyin_custom_detail_preview_pb_layout);
        guideTips = itemView.findViewById(R.id.meiyin_custom_detail_guide_iv);
    }


}
