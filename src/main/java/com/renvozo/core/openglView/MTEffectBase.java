package com.renvozo.core.openglView;

/**
 * An effect drawn by an MTSurfaceView's renderer. init and release run on the render thread.
 */
public abstract class MTEffectBase {

    protected MTSurfaceView mSurfaceView = null;
    protected MTRenderer mRenderer = null;

    /**
     * Binds the effect to the renderer, which then calls init and release on it.
     */
    public void setRenderer(MTRenderer renderer) {
        mRenderer = renderer;
        if (renderer != null) {
            renderer.setEffect(this);
        }
    }

    public abstract void init();

    public abstract void release();
}
