/*
 * Callback that can replace the default bucket ordering by returning a sorted list.
 */
package com.renvozo.meiyin.app.album.provider;

import java.util.List;

public interface OnSortBucketListener {
    public List<BucketModel> sortOrder(List<BucketModel> bucketModelList);
}
