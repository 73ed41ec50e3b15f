/*
 * Orders media models by modified time, oldest first when ascending and newest first otherwise, by
 * subtracting the two times and narrowing the result to int.
 */
package com.renvozo.meiyin.app.album.provider;

import java.util.Comparator;

/**
 * 排序器
 */
class DateComparator implements Comparator<MediaModel> {
    private boolean mIsAsc;

    DateComparator(boolean asc) {
        mIsAsc = asc;
    }

    @Override
    public int compare(MediaModel first, MediaModel second) {
        long time0 = first.getModifiedTime();
        long time1 = second.getModifiedTime();

        return (int) ((mIsAsc) ? time0 - time1 : time1 - time0);
    }
}
