/*
 * Counts update calls in windows of at least one second. When a window closes it turns the count
 * into frames per second, logs the value if a tag was given, and passes it to the listener if one
 * was given. All of this runs under the instance lock, so several threads may call update.
 */
package com.renvozo.library.camera.util;

import android.os.SystemClock;

/**
 * 统计帧率：每次 update 计一帧，返回最近一秒的帧数。
 */
public class FpsCounter {
    public interface FpsListener {
        void onFpsUpdated(long fps);
    }

    private final String tag;
    private final FpsListener listener;
    /**
     * −1 means no window has been opened; the first update opens one at that moment.
     */
    private long windowStart = -1;
    private long frames;
    private long fps;

    /**
     * @param tag      日志标签，为 null 时不输出
     * @param listener 每秒帧率更新时回调，可为 null
     */
    public FpsCounter(String tag, FpsListener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    public synchronized long update() {
        long now = SystemClock.elapsedRealtime();
        if (windowStart < 0) {
            windowStart = now;
        }
        frames++;
        if (now - windowStart >= 1000) {
            // The frame that closes the window is counted in it. Example: 45 frames over 1500 ms
            // gives 45 × 1000 / 1500 = 30; integer division rounds down.
            fps = frames * 1000 / (now - windowStart);
            frames = 0;
            windowStart = now;
            if (tag != null) {
                CameraLog.debug(tag, "fps: " + fps);
            }
            if (listener != null) {
                listener.onFpsUpdated(fps);
            }
        }
        // Between windows this returns the last computed rate, which is 0 until the first window
        // closes.
        return fps;
    }
}
