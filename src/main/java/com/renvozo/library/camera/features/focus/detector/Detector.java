/*
 * Start/stop contract for a source that decides when focusing should pause and resume.
 * DefaultDetector implements it with the accelerometer.
 */
package com.renvozo.library.camera.features.focus.detector;

/**
 * 触发重新对焦的检测器。
 */
public interface Detector {
    void start();

    void stop();
}
