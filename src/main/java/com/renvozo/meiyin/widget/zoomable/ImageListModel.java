/*
 * Holds a list of image URLs with a matching list of window rectangles and carries both across a
 * Parcel. The two lists pair by index, and isValided checks that pairing. Writing puts the URL
 * list first and the rect list second, and the creator reads them back in that same order into new
 * lists.
 */
package com.renvozo.meiyin.widget.zoomable;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表及各图片在来源页面中的窗口位置，用于查看大图时播放放大/缩小动画
 */
public class ImageListModel implements Parcelable {

    private final List<String> mImageUrls;
    private final List<Rect> mViewLocalRects;

    /**
     * Stores the given lists as they are.
     */
    private ImageListModel(List<String> imageUrls, List<Rect> viewLocalRects) {
        mImageUrls = imageUrls;
        mViewLocalRects = viewLocalRects;
    }

    public static ImageListModel create(List<String> imageUrls, List<Rect> viewLocalRects) {
        return new ImageListModel(imageUrls, viewLocalRects);
    }

    public List<String> getImageUrls() {
        return mImageUrls;
    }

    public int getImageCount() {
        // A null URL list counts as zero images.
        return mImageUrls == null ? 0 : mImageUrls.size();
    }

    public List<Rect> getViewLocalRects() {
        return mViewLocalRects;
    }

    /**
     * @return 每张图片都有对应的位置时为true
     */
    public boolean isValided() {
        // Null lists, an empty URL list or differing sizes are rejected before any rect is
        // checked.
        if (mImageUrls == null || mViewLocalRects == null || mImageUrls.isEmpty()
                || mImageUrls.size() != mViewLocalRects.size()) {
            return false;
        }
        for (Rect rect : mViewLocalRects) {
            if (rect == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mImageUrls);
        dest.writeTypedList(mViewLocalRects);
    }

    public static final Creator<ImageListModel> CREATOR = new Creator<ImageListModel>() {
        @Override
        public ImageListModel createFromParcel(Parcel source) {
            // Reads happen in the same order the lists were written, each into a fresh list.
            List<String> imageUrls = new ArrayList<>();
            source.readStringList(imageUrls);
            List<Rect> rects = new ArrayList<>();
            source.readTypedList(rects, Rect.CREATOR);
            return new ImageListModel(imageUrls, rects);
        }

        @Override
        public ImageListModel[] newArray(int size) {
            return new ImageListModel[size];
        }
    };
}
