/*
 * Watches the accelerometer and reports changes between moving and still through Callback: pause
 * when motion begins and resume when it settles. start registers this object for sensor events and
 * stop unregisters it. onSensorChanged compares each reading with the previous one and calls back
 * only when the state flips, not on every event.
 */
package com.renvozo.library.camera.features.focus.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 用加速度传感器检测设备移动：移动时暂停对焦，静止下来后恢复。
 */
public class DefaultDetector implements Detector, SensorEventListener {
    /** 加速度变化超过该值（m/s²）视为移动 */
    private static final float MOVE_THRESHOLD = 1.0f;

    public interface Callback {
        /** 设备开始移动 */
        void pause();

        /** 设备静止下来 */
        void resume();
    }

    private final SensorManager sensorManager;
    private final Callback callback;
    /**
     * Holds the previous x, y and z reading. It is only meaningful once hasLast is true.
     */
    private final float[] last = new float[3];
    private boolean hasLast;
    private boolean moving;

    public DefaultDetector(Context context, Callback callback) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
    }

    @Override
    public void start() {
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // Cleared on each start, so the first event after a restart becomes a fresh baseline
            // instead of being compared with an old reading.
            hasLast = false;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float dx = event.values[0] - last[0];
        float dy = event.values[1] - last[1];
        float dz = event.values[2] - last[2];
        // The copy happens before the baseline check, so the very first event only seeds last.
        System.arraycopy(event.values, 0, last, 0, 3);
        if (!hasLast) {
            hasLast = true;
            return;
        }
        // The change is measured as the length of the difference vector. Example: (0.6, 0.8, 0)
        // gives exactly 1.0, which is not above the threshold; (0.8, 0.8, 0) gives about 1.13,
        // which counts as moving.
        boolean nowMoving = Math.sqrt(dx * dx + dy * dy + dz * dz) > MOVE_THRESHOLD;
        // Only a flip of state calls back, so continuous shaking calls pause once. moving is not
        // reset by stop or start.
        if (nowMoving != moving) {
            moving = nowMoving;
            if (moving) {
                callback.pause();
            } else {
                callback.resume();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
