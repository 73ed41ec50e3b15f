/*
 * Keeps the gesture state in three values, the scale and the x and y translation, plus the
 * previous pointer position and finger spacing. The constructor registers the listener on the
 * view. Each move updates those values, then apply rebuilds the matrix from them, hands it to the
 * renderer if setMTuneRender was called, and requests a render.
 */
package com.renvozo.core.openglView;

import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling of an MTSurfaceView: one finger moves the image, two fingers scale it. The result
 * is a 4x4 model matrix that is handed to the renderer.
 */
public class MTListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    private final MTSurfaceView view;
    private MTRenderer renderer;

    /**
     * getHandleChangeMatrix returns this array itself, so whoever holds it sees every later
     * rebuild.
     */
    private final float[] matrix = new float[16];
    private float scale = 1.0f;
    private float translateX = 0f;
    private float translateY = 0f;

    private float lastX;
    private float lastY;
    /**
     * 0 means there is no pinch baseline yet, so the next two-finger move only records the
     * spacing.
     */
    private float lastDistance;

    public MTListener(MTSurfaceView view) {
        this.view = view;
        Matrix.setIdentityM(matrix, 0);
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    public void setMTuneRender(MTRenderer renderer) {
        this.renderer = renderer;
    }

    public float[] getHandleChangeMatrix() {
        return matrix;
    }

    /**
     * Replaces the matrix; nothing is drawn until the view asks for it.
     */
    public void setHandleChangeMatrix(float[] newMatrix) {
        // Assumes the layout apply builds (column-major, translate then uniform scale), where
        // element 0 is the scale and elements 12 and 13 are the offset; the scale is not clamped
        // here.
        if (newMatrix != null && newMatrix.length >= 16) {
            System.arraycopy(newMatrix, 0, matrix, 0, 16);
            scale = matrix[0];
            translateX = matrix[12];
            translateY = matrix[13];
        }
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The translation is applied after the scale, so the offset itself is not scaled: with scale 2
     * and translateX 0.5, vertex x = 1 lands at 2.5.
     */
    private void apply() {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, translateX, translateY, 0f);
        Matrix.scaleM(matrix, 0, scale, scale, 1f);
        if (renderer != null) {
            renderer.handleChangeMatrix(matrix);
        }
        if (view != null) {
            view.requestRender();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int width = v.getWidth();
        int height = v.getHeight();
        // Returns before layout, when the size is 0 and would be divided by below.
        if (width <= 0 || height <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    lastDistance = distance(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float d = distance(event);
                    if (lastDistance > 0) {
                        // Scale follows the spacing ratio: at 1.5, with the fingers moving from
                        // 200 to 300 px apart, 1.5 * 300 / 200 = 2.25, which is then kept within 1
                        // to 4.
                        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * d / lastDistance));
                    }
                    lastDistance = d;
                } else {
                    // screen pixels to normalized device coordinates (y up)
                    translateX += 2f * (event.getX() - lastX) / width;
                    // A 960 px drag downward on a 1920 px tall view lowers translateY by 1, half
                    // the height in device units.
                    translateY -= 2f * (event.getY() - lastY) / height;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                apply();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // continue moving with the finger that stays
                int up = event.getActionIndex();
                // Uses the other of the first two pointers, so the next one-finger move measures
                // from a finger that is still down instead of jumping.
                int keep = up == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                lastDistance = 0;
                return true;
            default:
                return true;
        }
    }
}
