/*
 * Shows an OpenGL ES 2.0 view whose drawing is done by one MTRenderer and whose touch handling
 * goes to an MTListener built alongside it. Both constructors create these in initGL. Nearly every
 * public method is a null-guarded pass-through to the renderer or the listener. The view redraws
 * only when dirty, so most methods that change what is shown end with requestRender to get a new
 * frame. setViewType attaches an effect processor and gives it the same renderer.
 */
package com.renvozo.core.openglView;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.renvozo.core.openglEffect.MTDeformationEffect;
import com.renvozo.core.openglEffect.MTPoseEffect;
import com.renvozo.core.openglEffect.MTTuneEffect;

public class MTSurfaceView extends GLSurfaceView{
    private MTRenderer              mRenderer       = null;
    protected MTListener            mListener       = null;
    /**
     * Stays null until a setViewType call assigns it, and each assignment also points the
     * processor at this view's renderer.
     */
    public MTEffectBase             mProcessor      = null;

    public static enum ViewType{
        MT_TUNE_VIEW,           //调整类
        MT_DEFORMATION_VIEW,    //形变类
        MT_POSE_VIEW,           //静态系列
    };

    public MTSurfaceView(Context context) {
        super(context);
        initGL();
    }

    public MTSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGL();
    }

    private void initGL(){
        // The client version must be set before setRenderer, and setRenderMode needs the GL thread
        // that setRenderer starts, so these three calls must stay in this order.
        setEGLContextClientVersion(2);
        mRenderer = new MTRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The listener is built with this view and is given the same renderer instance that draws
        // it.
        mListener = new MTListener(this);
        mListener.setMTuneRender(mRenderer);
    }

    /*
     * 获得可以直接设定的矩阵
     */
    public float[] getHandleChangeMatrix(){
        if (mListener != null){
            return mListener.getHandleChangeMatrix();
        }
        return null;
    }

    /*
     * 点阵图返回
     */
    public void getResultBitmap(int x, int y, int width, int height, MTRenderer.SaveComplete complete){
        // When the renderer or the callback is null, nothing happens. Otherwise a frame is
        // requested after the call, because in RENDERMODE_WHEN_DIRTY no frame would be drawn
        // without it.
        if (mRenderer != null && complete != null){
            mRenderer.getResultBitmap(x, y, width, height, complete);
            requestRender();
        }
    }

    public void getResultBitmap(MTRenderer.SaveComplete complete){
        if (mRenderer != null && complete != null){
            mRenderer.getResultBitmap(complete);
            requestRender();
        }
    }

    /*
     * 清除OpenGL缓冲
     */
    public void releaseGL(){
        if (mRenderer != null){
            mRenderer.release();
            requestRender();
        }
    }

    /*
     * 设置可以直接设定的矩阵
     */
    public void requestChange(){
        if (mRenderer != null && mListener != null){
            // Pushes the matrix the listener currently holds into the renderer and redraws, so
            // this is the call that applies what setHandleChangeMatrix stored.
            mRenderer.handleChangeMatrix(mListener.getHandleChangeMatrix());
            requestRender();
        }
    }

    /*
     * 设置底色
     */
    public void setBackgroundColor(int red, int green, int blue, int alpha){
        if (mRenderer != null){
            mRenderer.setBackgroundColor(red, green, blue, alpha);
            requestRender();
        }
    }

    /*
     * 加载内存位图
     */
    public void setBitmap(Bitmap bitmap, int width, int height, MTRenderer.Complete complete){
        if (mRenderer != null && bitmap != null){
            // Width and height are passed exactly as given; the overload below takes them from the
            // bitmap itself.
            mRenderer.loadTexture(bitmap, width, height, false, complete);
            requestRender();
        }
    }

    public void setBitmap(Bitmap bitmap, MTRenderer.Complete complete){
        if (mRenderer != null && bitmap != null){
            mRenderer.loadTexture(bitmap, bitmap.getWidth(), bitmap.getHeight(), false, complete);
            requestRender();
        }
    }

    /*
     * 加载内存位图不刷新显示
     */
    public void setBitmapWithNoShow(Bitmap bitmap, int width, int height, MTRenderer.Complete complete){
        // Loads the texture like setBitmap but requests no frame, so the screen keeps its previous
        // image until something else calls requestRender.
        if (mRenderer != null && bitmap != null){
            mRenderer.loadTexture(bitmap, width, height, false, complete);
        }
    }

    public void setBitmapWithNoShow(Bitmap bitmap, MTRenderer.Complete complete){
        if (mRenderer != null && bitmap != null){
            mRenderer.loadTexture(bitmap, bitmap.getWidth(), bitmap.getHeight(), false, complete);
        }
    }

    /*
     * 设置可以直接设定的矩阵
     */
    public void setHandleChangeMatrix(float[] matrix){
        // Only updates the listener and requests no render; a null matrix is ignored.
        if (mListener != null && matrix != null) {
            mListener.setHandleChangeMatrix(matrix);
        }
    }

    /*
     * 纹理渲染完毕回调
     */
    public void setRenderComplete(MTRenderer.RenderComplete complete){
        if (mRenderer != null && complete != null){
            mRenderer.setRenderComplete(complete);
        }
    }

    /*
     * 设定下触摸类型
     */
    public void setViewType(MTEffectBase processor){
        if (mRenderer != null && processor != null){
            mProcessor = processor;
            mProcessor.setRenderer(mRenderer);
        }
    }

    public void setViewType(ViewType type){
        if (mRenderer != null){
            // A null type keeps the existing processor, which is re-attached to the renderer
            // below; if there is no processor yet, nothing is attached.
            if (type != null){
                if (type == ViewType.MT_TUNE_VIEW){
                    mProcessor = new MTTuneEffect(this);
                } else if (type == ViewType.MT_DEFORMATION_VIEW){
                    mProcessor = new MTDeformationEffect(this);
                } else if (type == ViewType.MT_POSE_VIEW){
                    mProcessor = new MTPoseEffect(this);
                }
            }
            if (mProcessor != null){
                mProcessor.setRenderer(mRenderer);
            }
        }
    }

    /*
     * 设定是否显示调整前原图
     */
    public void showOrgTexture(boolean showOrg){
        if (mRenderer != null){
            mRenderer.showOrgTexture(showOrg);
            requestRender();
        }
    }

    /*
     * 显示原图
     */
    public void showSrcTexture(){
        if (mRenderer != null){
            mRenderer.resetTexture();
            requestRender();
        }
    }
}
