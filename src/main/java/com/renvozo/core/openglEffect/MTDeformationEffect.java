/*
 * Applies horizontal, vertical and center deformation passes to a renderer's double-buffered
 * textures. Each public action builds a Runnable, queues it with mRenderer.addDrawRun so the GL
 * work happens inside the render loop, then calls requestRender. setRenderer must run before init
 * and the apply methods, because they read mRenderer. Textures A and B, each with an FBO, are used
 * as ping-pong source and target. prepareDrawTexture copies A into B, and the single-type apply
 * reads B and writes A.
 */
package com.renvozo.core.openglEffect;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.processor.ImageDeformationProcessor;

public class MTDeformationEffect extends MTEffectBase {

    /**
     * Selects which processor pass the single-type applyEffetTexture runs; the array variant
     * instead uses index 0, 1 and 2 in this order.
     */
    public enum Type {
        MT_HORIZONTAL,
        MT_VERTICAL,
        MT_CENTER,
    }

    /**
     * Created in the constructor; init and release forward to it, and every pass is drawn by it.
     */
    private ImageDeformationProcessor mNativeProcessor = null;

    public MTDeformationEffect(MTSurfaceView surfaceView) {
        super();

        // A null view leaves the inherited mSurfaceView unchanged, and the apply methods then
        // return early.
        if (null != surfaceView) {
            mSurfaceView = surfaceView;
        }
        mNativeProcessor = new ImageDeformationProcessor();
    }

    public void applyEffetTexture(final Type type, final float value) {
        // A zero-sized renderer means the surface has no size yet, so nothing is queued or
        // rendered.
        if (null == mNativeProcessor || null == mSurfaceView || null == mRenderer || mRenderer.getHeight() <= 0 || mRenderer.getWidth() <= 0) {
            return;
        }

        // The pass is queued only while the renderer is not running, but requestRender below is
        // still called either way.
        if (!mRenderer.getIsRunning()) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The pass reads texture B, which prepareDrawTexture filled from A, and writes
                    // into A through FBO A, so repeated values start from the same snapshot.
                    final DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
                    if (null == doubleBuffer || !doubleBuffer.isTextureAValid()) {
                        return;
                    }

                    if (type == Type.MT_HORIZONTAL) {
                        mNativeProcessor.horizontal(doubleBuffer.getTextureB(), mRenderer.getWidth(),
                                mRenderer.getHeight(), doubleBuffer.getTextureA(),
                                doubleBuffer.getFBOA(), value);
                    } else if (type == Type.MT_VERTICAL) {
                        mNativeProcessor.vertical(doubleBuffer.getTextureB(), mRenderer.getWidth(),
                                mRenderer.getHeight(), doubleBuffer.getTextureA(),
                                doubleBuffer.getFBOA(), value);
                    } else if (type == Type.MT_CENTER) {
                        mNativeProcessor.center(doubleBuffer.getTextureB(), mRenderer.getWidth(),
                                mRenderer.getHeight(), doubleBuffer.getTextureA(),
                                doubleBuffer.getFBOA(), value);
                    }
                }
            };
            mRenderer.addDrawRun(runnable);
        }
        mSurfaceView.requestRender();
    }

    public void applyEffetTexture(final float[] value) {
        if (null == mSurfaceView || null == mRenderer || null == mRenderer
                || mRenderer.getHeight() <= 0 || mRenderer.getWidth() <= 0 || null == value) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
                if (null == doubleBuffer || !doubleBuffer.isTextureAValid()) {
                    return;
                }

                // The chain starts again from the source texture each time, so passes are not
                // stacked on an earlier result.
                mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureSrc(), doubleBuffer.getWidth(),
                        doubleBuffer.getHeight(), doubleBuffer.getTextureA(), doubleBuffer.getFBOA());
                // A component of exactly 0.5 skips that pass; for example {0.5, 0.7, 0.5} runs
                // only vertical, with one swap. The array must have at least three entries.
                if (value[0] != 0.5f) {
                    mNativeProcessor.horizontal(doubleBuffer.getTextureA(), doubleBuffer.getWidth(),
                            doubleBuffer.getHeight(), doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), value[0]);
                    // Each pass writes A into B and then swaps them, so the next pass reads the
                    // latest result from A.
                    doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
                }

                if (value[1] != 0.5f) {
                    mNativeProcessor.vertical(doubleBuffer.getTextureA(), doubleBuffer.getWidth(),
                            doubleBuffer.getHeight(), doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), value[1]);
                    doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
                }

                if (value[2] != 0.5f) {
                    mNativeProcessor.center(doubleBuffer.getTextureA(), doubleBuffer.getWidth(),
                            doubleBuffer.getHeight(), doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), value[2]);
                    doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
                }
            }
        };
        mRenderer.addDrawRun(runnable);
        mSurfaceView.requestRender();
    }

    @Override
    public void init() {
        if (null != mNativeProcessor) {
            mNativeProcessor.init();
        }

        // mRenderer must already be set by setRenderer, because it is dereferenced here without a
        // null check.
        if (null != mRenderer.getDoubleBuffer()) {
            mRenderer.getDoubleBuffer().setIsCreateTexture(true, false);
        }
    }

    public void prepareDrawTexture() {
        if (null == mSurfaceView || null == mRenderer) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
                if (null == doubleBuffer || !doubleBuffer.isTextureAValid()) {
                    return;
                }

                // Snapshots the current A into B so that later single-type applies use B as their
                // fixed input.
                mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureA(), doubleBuffer.getWidth(),
                        doubleBuffer.getHeight(), doubleBuffer.getTextureB(), doubleBuffer.getFBOB());
            }
        };
        mRenderer.addDrawRun(runnable);
        mSurfaceView.requestRender();
    }

    @Override
    public void release() {
        if (null != mNativeProcessor) {
            // Frees only the native processor; the renderer and its double buffer are left alone.
            mNativeProcessor.release();
        }
    }

    @Override
    public void setRenderer(MTRenderer renderer) {
        if (null != renderer) {
            // Registers this effect with the renderer; a null renderer is ignored and the previous
            // one is kept.
            mRenderer = renderer;
            mRenderer.setEffect(this);
        }
    }
}
