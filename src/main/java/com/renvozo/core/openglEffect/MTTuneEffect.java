/*
 * Reshapes faces in a single frame by sending per-face parameter groups to a native processor and
 * drawing on the render thread through the renderer's double buffer. setFaceData supplies the
 * landmarks, scaled to the renderer size. prepareDrawTexture rebuilds the cache from the source
 * image with every face except one applied, and applyEffetTexture then redraws that one face from
 * the cache into texture A. As a result, editing one face never applies the other faces twice.
 */
package com.renvozo.core.openglEffect;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.processor.MTuneProcessor;
import com.renvozo.core.types.FaceData;

/**
 * 单帧人脸美型
 *
 * @see MTuneProcessor
 */
public class MTTuneEffect extends MTEffectBase {
    private MTuneProcessor mNativeProcessor = null;

    public MTTuneEffect(MTSurfaceView view) {
        if (view != null) {
            mSurfaceView = view;
        }
        mNativeProcessor = new MTuneProcessor();
    }

    /**
     * 获取当前视频帧的脸型重塑图片并显示
     *
     * @param faceID 人脸索引
     */
    public void applyEffetTexture(final int faceID,final MTTuneEffectParam param)
    {
        // Returns silently on any missing piece or on a non-positive renderer size; no error is
        // logged.
        if (mNativeProcessor == null  || mSurfaceView == null || mRenderer == null ||
                mRenderer.getHeight() <= 0 || mRenderer.getWidth() <= 0 || param == null) {
            return;
        }

        // Unlike the pose effect, there is no force option, so calls made while the renderer is
        // running are dropped.
        if (mRenderer.getIsRunning()) {
            return;
        }

        mRenderer.addDrawRun(new Runnable() {
            @Override
            public void run() {
                DoubleBuffer buffer = mRenderer.getDoubleBuffer();
                // Buffer validity is checked on the render thread, and the draw is skipped without
                // any notice when it fails.
                if (buffer != null && buffer.isTextureAValid()) {
                    mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_EyeLift.ordinal(),param.eyeParam);
                    mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_NoseLift.ordinal(),param.noseParam);
                    mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_MouthLift.ordinal(),param.mouthParam);
                    mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_FaceLift.ordinal(),param.faceParam);
                    //copyTexture
                    mRenderer.getMTOpenGL().copyTexture(buffer.getTextureCache(), buffer.getWidth(),
                            buffer.getHeight(), buffer.getTextureB(), buffer.getFBOB());

                    //draw
                    mNativeProcessor.drawToTexture(faceID, buffer.getTextureA(), buffer.getFBOA(),
                            mRenderer.getWidth(), mRenderer.getHeight(), buffer.getTextureB(), buffer.getFBOB());
                }
            }
        });
        mSurfaceView.requestRender();
    }

    /**
     * 必须在渲染线程中使用
     */
    @Override
    public void init() {
        if (mNativeProcessor != null) {
            //必须在渲染线程中调用
            mNativeProcessor.init();
        }
    }

    /**
     * 预绘制帧数
     * @param faceID 跳过的人脸索引，-1：所有都预渲染
     * @param param 效果的参数列表
     */
    public void prepareDrawTexture(final int faceID, final MTTuneEffectParam[] param){
        if (mNativeProcessor == null  || mSurfaceView == null || mRenderer == null ||
                mRenderer.getHeight() <= 0 || mRenderer.getWidth() <= 0 || param == null) {
            return;
        }

        mRenderer.addDrawRun(new Runnable() {
            @Override
            public void run() {
                DoubleBuffer buffer = mRenderer.getDoubleBuffer();
                if (buffer == null || !buffer.isTextureAValid()) {
                    return;
                }

                //复制源图像
                //copyTexture
                mRenderer.getMTOpenGL().copyTexture(buffer.getTextureSrc(), buffer.getWidth(),
                        buffer.getHeight(), buffer.getTextureCache(), buffer.getFBOCache());

                // Each entry whose faceID differs from the skipped one is drawn from the cache
                // into B and copied back. For example, with faces 0, 1 and 2 and faceID 1, the
                // cache ends as source plus face 0 plus face 2; an ID matching no entry, such as
                // -1, applies all of them.
                for (int i = 0; i < param.length; i++) {
                    if (faceID != param[i].faceID) {
                        mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_EyeLift.ordinal(), param[i].eyeParam);
                        mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_NoseLift.ordinal(), param[i].noseParam);
                        mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_MouthLift.ordinal(), param[i].mouthParam);
                        mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_FaceLift.ordinal(), param[i].faceParam);

                        //draw
                        mNativeProcessor.drawToTexture(param[i].faceID, buffer.getTextureB(), buffer.getFBOB(),
                                mRenderer.getWidth(), mRenderer.getHeight(), buffer.getTextureCache(), buffer.getFBOCache());

                        // Keep the result in the cache so the next face builds on it.
                        mRenderer.getMTOpenGL().copyTexture(buffer.getTextureB(), buffer.getWidth(),
                                buffer.getHeight(), buffer.getTextureCache(), buffer.getFBOCache());
                    }
                }
            }
        });
        mSurfaceView.requestRender();
    }

    /**
     * 释放本身的资源
     */
    @Override
    public void release() {
        // The processor is released but not set to null, so later calls still pass the null
        // checks.
        if (mNativeProcessor != null) {
            mNativeProcessor.release();
        }
    }

    /**
     * 设置人脸信息
     *
     * @param faceData 人脸关键点信息
     */
    public void setFaceData(FaceData faceData) {
        if (mNativeProcessor == null || mRenderer == null ||
             mRenderer.getHeight() <= 0 || mRenderer.getWidth() <= 0 || faceData == null) {
            return;
        }

        // Landmarks are passed with the current renderer size, so the renderer must already have a
        // positive size.
        mNativeProcessor.setFaceData(faceData, mRenderer.getWidth(), mRenderer.getHeight());
    }

    /**
     * 在构造后，设置effect的渲染器
     *
     * @param renderer 渲染器
     */
    @Override
    public void setRenderer(MTRenderer renderer) {
        // A null renderer is ignored; otherwise this effect registers itself with the renderer.
        if (renderer != null) {
            mRenderer = renderer;
            mRenderer.setEffect(this);
        }
    }
}
