/*
 * Wraps an album activity in a Runnable; running it hands that activity to the content observer's
 * deferred change handler.
 */
package com.renvozo.meiyin.app.album.ui;

final class ContentChangeTask implements Runnable {
    private final MeiYinBaseAlbumActivity activity;

    private ContentChangeTask(MeiYinBaseAlbumActivity activity) {
        this.activity = activity;
    }

    static Runnable create(MeiYinBaseAlbumActivity activity) {
        return new ContentChangeTask(activity);
    }

    @Override
    public void run() {
        MeiYinBaseAlbumActivity.MyContentObserver.onChangeDeferred(activity);
    }
}
