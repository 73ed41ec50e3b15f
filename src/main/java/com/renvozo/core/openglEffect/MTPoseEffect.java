/*
 * Wraps a native body-reshaping processor and runs its GL work as runnables queued on the
 * renderer's draw queue, each followed by a render request. The work uses the renderer's double
 * buffer (textures A, B and a cache) plus a mask texture and framebuffer that this class owns. A
 * renderer must be set, init must run on the render thread, and a mask must be loaded with
 * loadMaskTexture before nSetBasePoseLandmarks or applyEffectTexture will queue anything. The real
 * output rectangle is stored after each draw and after resizeInTextureByOutputTexSize, and
 * getResultBitmap uses it to crop the result.
 */
package com.renvozo.core.openglEffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.util.Log;

import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTOpenGLUtil;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.processor.MTPoseProcessor;
import com.renvozo.core.types.NativeBitmap;

/**
 * 连续帧人体美型
 *
 * @see MTPoseProcessor
 */
public class MTPoseEffect extends MTEffectBase {
    /**
     * Most public methods check this first and log or return null when it is missing; release sets
     * it back to null.
     */
    private MTPoseProcessor mNativeProcessor = null;
    /**
     * Background colour components in the 0~1 range, kept here so resizeInTextureByOutputTexSize
     * can fill the padding with the same colour the processor is given.
     */
    private float mBackgroundR = 0.0f;
    private float mBackgroundG = 0.0f;
    private float mBackgroundB = 0.0f;
    private float mBackgroundA = 1.0f;
    /**
     * Default curve texture, loaded lazily by setCurveCircleTex and deleted in release; a texture
     * passed in by a caller is never stored here.
     */
    private int mCurveTex = 0;
    private int mMaskTex = 0; //人体分割mask图
    private int mMaskFbo = 0; //人体分割mask图对应的fbo
    /**
     * Size of the loaded mask bitmap, needed to read the mask texture back when it is re-padded
     * during a resize.
     */
    private int mMaskWidth = 0;
    private int mMaskHeight = 0;
    /**
     * Rectangle of the real image inside the output, as [left, top, width, height]; it stays all
     * zero until a draw or a resize fills it.
     */
    private int mRealLeft = 0;
    private int mRealTop = 0;
    private int mRealWidth = 0;
    private int mRealHeight = 0;
    public static int MT_POSE_FACE_POINT_COUNT = 106;//人脸点个数
    public static int MT_BASE_POSE_POINT_COUNT = 14;//标准姿态点个数
    public static int STAND_EDGE_POSE_POINT_COUNT = 80;//双层姿态轮廓点个数

    /**
     * A null view is ignored; GL setup of the processor is deferred to init on the render thread.
     */
    public MTPoseEffect(MTSurfaceView view) {
        if (view != null) {
            mSurfaceView = view;
        }
        mNativeProcessor = new MTPoseProcessor();
        if (mNativeProcessor == null) {
            //new 出错，失败
            Log.e("MTPoseEffect", "new error.");
            return;
        }
    }

    /**
     * 获得滤镜
     *
     * @param poseID 人体ID
     * @param param  各效果参数，float数组大小在MTPoseEffectParam中相应变量记录
     * @param displayLineLevel 人体姿态线条级别
     * @param forceRender  true:渲染器正在运行时也渲染； false:渲染器正在运行时不渲染
     * @param Complete 渲染完成
     */
    public void applyEffectTexture(final int poseID, final MTPoseEffectParam param, final int displayLineLevel,
                                   boolean forceRender, final MTRenderer.Complete Complete) {
        // drawToTexture takes the mask texture and framebuffer, so nothing is queued until
        // loadMaskTexture has produced both.
        if (mNativeProcessor == null || mRenderer == null || mMaskTex == 0 || mMaskFbo == 0) {
            Log.e("MTPoseEffect", "error.");
            return;
        }
        DoubleBuffer buffer = mRenderer.getDoubleBuffer();
        if (buffer == null || !buffer.isTextureAValid()) {
            Log.e("MTPoseEffect", "error.");
            return;
        }

        // When the renderer is running and forceRender is false, the request is dropped rather
        // than queued, and Complete is never called.
        if (!mRenderer.getIsRunning() || forceRender) {
            mRenderer.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    // The buffer is fetched again on the render thread, where its textures are
                    // actually used.
                    DoubleBuffer buffer = mRenderer.getDoubleBuffer();

                    // Only the shoulder, waist and thigh groups are sent, each with its element
                    // count from MTPoseEffectParam.
                    mNativeProcessor.reset();
                    mNativeProcessor.setParameterValues(MTPoseEffectParam.Type.ET_ShoulderWidthLift.ordinal(),
                            param.shoulderWidthParam, MTPoseEffectParam.ShoulderWidthMax);
                    mNativeProcessor.setParameterValues(MTPoseEffectParam.Type.MT_WaistLift.ordinal(),
                                    param.waistParam, MTPoseEffectParam.WaistMax);
                    mNativeProcessor.setParameterValues(MTPoseEffectParam.Type.MT_ThighLift.ordinal(),
                                    param.thighParam, MTPoseEffectParam.ThighMax);
                    //复制图像
                    //copyTexture
                    mRenderer.getMTOpenGL().copyTexture(buffer.getTextureCache(), buffer.getWidth(),
                            buffer.getHeight(), buffer.getTextureB(), buffer.getFBOB());
                    // The cache is copied into both B (the source) and A (the target), so each
                    // draw starts from the cached image instead of building on the previous
                    // result.
                    mRenderer.getMTOpenGL().copyTexture(buffer.getTextureCache(), buffer.getWidth(),
                            buffer.getHeight(), buffer.getTextureA(), buffer.getFBOA());
                    //draw
                    mNativeProcessor.drawToTexture(poseID, buffer.getTextureA(), buffer.getFBOA(),
                            mRenderer.getWidth(), mRenderer.getHeight(), buffer.getTextureB(), buffer.getFBOB(),
                                    mMaskTex, mMaskFbo,displayLineLevel);

                    // The rectangle is only overwritten when the processor returns one, so a null
                    // keeps the last known crop.
                    int[] rrgbaarr = nGetRealOutputRect();
                    if (rrgbaarr != null) {
                        mRealLeft = rrgbaarr[0];
                        mRealTop = rrgbaarr[1];
                        mRealWidth = rrgbaarr[2];
                        mRealHeight = rrgbaarr[3];
                    }

                    // Runs on the render thread inside the queued runnable.
                    if (Complete != null) {
                        Complete.complete();
                    }
                }
            });
            // Wakes the surface so that the queued runnable actually executes.
            mSurfaceView.requestRender();
        }
    }

    /**
     * 获得渲染结果图像
     */
    public void getResultBitmap(final MTRenderer.SaveComplete Completion) {
        // Crops with the last stored rectangle; before any draw or resize all four values are 0.
        if (mRenderer == null || Completion == null) {
            return;
        }

        mSurfaceView.getResultBitmap(mRealLeft, mRealTop, mRealWidth, mRealHeight, Completion);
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
     * 加载人体分割图像mask
     */
    public void loadMaskTexture(final Bitmap img, final MTRenderer.Complete completion) {
        if (mNativeProcessor == null || mRenderer == null) {
            //new 出错，失败
            Log.e("MTPoseEffect", "new error.");
            return;
        }

        mRenderer.addDrawRun(new Runnable() {
            @Override
            public void run() {
                //释放旧的mask
                if (mMaskTex != 0) {
                    int[] arr = new int[1];
                    arr[0] = mMaskTex;
                    GLES20.glDeleteTextures(1, arr, 0);
                    mMaskTex = 0;
                }

                if (mMaskFbo != 0) {
                    int[] arr = new int[1];
                    arr[0] = mMaskFbo;
                    GLES20.glDeleteFramebuffers(1, arr, 0);
                    mMaskFbo = 0;
                }

                mMaskWidth = 0;
                mMaskHeight = 0;

                // mMaskTex is always 0 at this point, so the loader has no existing texture to
                // reuse.
                mMaskTex = MTOpenGLUtil.loadTexture(img, mMaskTex, true);
                // A failed load is only logged, and mMaskTex stays 0, which keeps
                // applyEffectTexture and nSetBasePoseLandmarks from running.
                if (mMaskTex == 0) {
                    Log.e("MTPoseEffect", "load mask tex error.");
                }

                //fbo
                int[] fbohandles = new int[1];
                // A single framebuffer name is generated, and no texture is attached to it here;
                // the mask texture and this framebuffer are passed to the processor as a pair.
                GLES20.glGenFramebuffers(1, fbohandles, 0);
                mMaskFbo = fbohandles[0];

                mMaskWidth = img.getWidth();
                mMaskHeight = img.getHeight();

                if (completion != null) {
                    completion.complete();
                }
            }
        });
        mSurfaceView.requestRender();
    }

    /**
     * 获得原始姿态轮廓点
     *
     * @param index 索引
     * <p> {@link #STAND_EDGE_POSE_POINT_COUNT}
     * @return x0,y0,x1,y1...
     */
    public float[] nGetOrigEdgePoseLandmarks(int index) {
        // Returns null once released; otherwise the points come back flattened as x,y pairs.
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "error.");
            return null;
        }

        return mNativeProcessor.getOrigEdgePoseLandmarks(index);
    }

    /**
     * 获得支持的效果
     *
     * @param posteID 人体ID
     * @param poseCount 人体数量
     */
    public int[] nGetPoseEffectCapacity(int posteID, int poseCount) {
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "error.");
            return null;
        }

        return mNativeProcessor.getPoseEffectCapacity(posteID, poseCount);
    }

    /**
     * 获得真实图像的坐标位置，用于显示时对齐
     *
     * @return [left, top, width, height]
     */
    public int[] nGetRealOutputRect() {
        // Called both from the caller's thread and from inside the queued draw runnable.
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "error.");
            return null;
        }

        return mNativeProcessor.getRealOutputRect();
    }

    /**
     * 获得最终输出bitmap的区域
     *
     * @return [left, top, width, height]
     */
    public int[] nGetRectForOutputTex() {
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "error.");
            return null;
        }

        return mNativeProcessor.getRectForOutputTex();
    }

    /**
     * 设置基准姿态点
     *
     * @param poseLandmarks 人体姿态点
     *             <p> {@link #MT_BASE_POSE_POINT_COUNT}
     */
    public void nSetBasePoseLandmarks(final float[] poseLandmarks, final int length, final int poseCount,
                                      final MTRenderer.Complete completion) {
        // Has the same preconditions as applyEffectTexture: a mask must be loaded and texture A
        // must be valid.
        if (mNativeProcessor == null || mRenderer == null || mMaskTex == 0 || mMaskFbo == 0) {
            Log.e("MTPoseEffect", "error.");
            return;
        }

        DoubleBuffer buffer = mRenderer.getDoubleBuffer();
        if (buffer == null || !buffer.isTextureAValid()) {
            Log.e("MTPoseEffect", "error.");
            return;
        }

        mRenderer.addDrawRun(new Runnable() {
            @Override
            public void run() {
                DoubleBuffer buffer = mRenderer.getDoubleBuffer();
                // Hands the processor texture B as the base image, together with the mask and the
                // landmark array, using the renderer size.
                mNativeProcessor.setBasePoseLandmarks(buffer.getTextureB(), buffer.getFBOB(), mMaskTex, mMaskFbo, poseLandmarks,
                        length, poseCount, mRenderer.getWidth(), mRenderer.getHeight());
                if (completion != null) {
                    completion.complete();
                }
            }
        });
        mSurfaceView.requestRender();
    }

    public void nSetDebug(boolean debug) {
        if (mNativeProcessor != null) {
            // The processor takes the flag as an int, so true becomes 1 and false becomes 0.
            mNativeProcessor.setDebug(debug ? 1 : 0);
        }
    }

    /**
     * 设置人脸点信息
     *
     * @param faceLandmarks 人脸关键点（required）
     *             <p> {@link #MT_POSE_FACE_POINT_COUNT}
     */
    public void nSetFaceLandmarks(final float[] faceLandmarks, final int poseID, final int faceID) {
        if (mNativeProcessor == null || mRenderer == null) {
            Log.e("MTPoseEffect", "error.");
            return;
        }

        // Unlike the base landmarks, face points are passed straight to the processor on the
        // calling thread and are not queued.
        mNativeProcessor.setFaceLandmarks(faceLandmarks, poseID, faceID);
    }

    /**
     * 释放本身的资源
     */
    @Override
    public void release() {
        if (mNativeProcessor != null) {
            mNativeProcessor.release();
            mNativeProcessor = null;
        }

        if (mCurveTex != 0) {
            int[] arr = new int[1];
            arr[0] = mCurveTex;
            GLES20.glDeleteTextures(1, arr, 0);
            mCurveTex = 0;
        }

        if (mMaskTex != 0) {
            int[] arr = new int[1];
            arr[0] = mMaskTex;
            GLES20.glDeleteTextures(1, arr, 0);
            mMaskTex = 0;
        }

        if (mMaskFbo != 0) {
            int[] arr = new int[1];
            arr[0] = mMaskFbo;
            GLES20.glDeleteFramebuffers(1, arr, 0);
            mMaskFbo = 0;
        }
    }

    //调整更新纹理以适应输出图大小
    public void resizeInTextureByOutputTexSize(final MTRenderer.Complete OutComplete) {
        if (mNativeProcessor == null || mRenderer == null) {
            Log.e("MTPoseEffect", "pre init error.");
            return;
        }

        // A fixed 4032x4032 limit is set here, replacing any value given through setMaxTexWHInfo.
        mNativeProcessor.setMaxTexWHInfo(4032,4032);
        //根据输出设置输入
        mNativeProcessor.setOriginWHInfo(mRenderer.getWidth(),mRenderer.getHeight(),mRenderer.getOutputWidth(),mRenderer.getOutputHeight());

        // Elements [2] and [3] give the size of the new padded input; the real rectangle's [0] and
        // [1] give where the old image is placed in it.
        final int[] rect = nGetRectForOutputTex();
        if (rect == null || rect.length != 4) {
            Log.e("MTPoseEffect", "get out rect error.");
            return;
        }

        final int[] realRRGBA = nGetRealOutputRect();
        if (realRRGBA == null || realRRGBA.length != 4) {
            Log.e("MTPoseEffect", "get real rect error.");
            return;
        }

        // Passing 0 makes the processor use the cached default curve texture, or queues loading
        // it.
        setCurveCircleTex(0);

        //输出尺寸与背景色
        final int width = rect[2];
        final int height = rect[3];
        // Each component is scaled to 0..255, truncated, and packed as ARGB. For example, the
        // defaults r=g=b=0 and a=1 give a=255, so color = 255<<24 = 0xFF000000, opaque black (a
        // negative int, which is the expected bit pattern).
        int r = (char)(mBackgroundR * 255);
        int g = (char)(mBackgroundG * 255);
        int b = (char)(mBackgroundB * 255);
        int a = (char)(mBackgroundA * 255);
        final int color = b + (g << 8) + (r << 16) + (a << 24);

        //图像纹理复制
        DoubleBuffer buffer = mRenderer.getDoubleBuffer();
        //todo 分割可以使用resulttexture？  output纹理也需要更改？
        NativeBitmap tempBitmap = mRenderer.getMTOpenGL().getResultBitmapFromTexture(buffer.getTextureA(),
                buffer.getWidth(), buffer.getHeight(), buffer.getFBOA());
        // Texture A is read back directly on this thread, not inside a queued runnable.
        final Bitmap img = tempBitmap.getImage();
        // Builds an output-sized bitmap filled with the background colour and draws the old image
        // at the real offset, so the padding takes the background colour.
        final Bitmap inBitmapNew = Bitmap.createBitmap(width, height, img.getConfig());
        Canvas canvas = new Canvas(inBitmapNew);
        canvas.drawColor(color);
        canvas.drawBitmap(img, realRRGBA[0], realRRGBA[1], null);
        // The read-back copy is no longer needed once it has been drawn into the padded bitmap.
        tempBitmap.recycle();

        //更新mask
        tempBitmap = mRenderer.getMTOpenGL().getResultBitmapFromTexture(mMaskTex, mMaskWidth,
                mMaskHeight, mMaskFbo);
        final Bitmap maskBitmapImg = tempBitmap.getImage();
        final Bitmap inMaskBitmapNew = Bitmap.createBitmap(width, height, maskBitmapImg.getConfig());
        Canvas canvas2 = new Canvas(inMaskBitmapNew);
        // The mask is padded the same way but with transparent fill, so it stays aligned with the
        // padded image.
        canvas2.drawColor(0);
        canvas2.drawBitmap(maskBitmapImg, realRRGBA[0], realRRGBA[1], null);
        tempBitmap.recycle();

        // Queues replacement of the mask texture and framebuffer; no completion is needed.
        loadMaskTexture(inMaskBitmapNew, null);

        // The new rectangle is adopted only after the renderer has loaded the padded image, so
        // getResultBitmap never crops the new image with stale values.
        mRenderer.loadTexture(inBitmapNew, width, height, true, new MTRenderer.Complete() {
                @Override
                public void complete() {
                    // Both bitmaps are recycled here, so the queued mask upload must already have
                    // read inMaskBitmapNew by this point.
                    inMaskBitmapNew.recycle();
                    inBitmapNew.recycle();
                    mRealLeft = realRRGBA[0];
                    mRealTop = realRRGBA[1];
                    mRealWidth = realRRGBA[2];
                    mRealHeight = realRRGBA[3];
                    if (OutComplete != null) {
                        OutComplete.complete();
                    }
                }
        });

        mSurfaceView.requestRender();
    }

    /**
     * 修改背景颜色
     * @param r 0~1
     * @param g 0~1
     * @param b 0~1
     * @param a 0~1
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "pre init error.");
            return;
        }

        // The values are stored for later padding and also forwarded to the processor.
        mBackgroundR = r;
        mBackgroundG = g;
        mBackgroundB = b;
        mBackgroundA = a;

        mNativeProcessor.setBackgroundColor(r,g,b,a);
    }

    public void setCurveCircleTex(final int tex) {
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "pre init error.");
            return;
        }

        // A nonzero texture is passed straight through and is never stored in mCurveTex, so
        // release does not delete it.
        if (tex != 0) {
            mNativeProcessor.setCurveCircleTex(tex);
        } else {
            if (mCurveTex != 0) {
                mNativeProcessor.setCurveCircleTex(mCurveTex);
            } else {
                //加载默认
                if (mRenderer == null) {
                    Log.e("MTPoseEffect", "pre init error.");
                    return;
                }

                // The default texture is loaded from the style asset on the render thread. If
                // loading fails it is only logged, and the processor keeps whatever curve texture
                // it had.
                mRenderer.addDrawRun(new Runnable() {
                    @Override
                    public void run() {
                        String path = "style/MTPoseEffect/" + "curveCircle";
                        Bitmap img = MteImageLoader.loadImageFromFileToBitmap(path, -1, true, true);
                        if (img == null) {
                            Log.e("MTPoseEffect", "load default bitmap error.");
                            return;
                        }

                        mCurveTex = MTOpenGLUtil.loadTexture(img, mCurveTex, true);
                        if (mCurveTex == 0) {
                            Log.e("MTPoseEffect", "load default curve error.");
                            return;
                        }

                        mNativeProcessor.setCurveCircleTex(mCurveTex);
                    }
                });
                mSurfaceView.requestRender();
            }
        }
    }

    /**
     * 设置最大贴图尺寸信息
     *
     * @param width  宽度
     * @param height 高度
     */
    public void setMaxTexWHInfo(int width, int height) {
        if (mNativeProcessor == null) {
            Log.e("MTPoseEffect", "pre init error.");
            return;
        }

        // resizeInTextureByOutputTexSize overwrites this with 4032x4032.
        mNativeProcessor.setMaxTexWHInfo(width, height);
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
