/*
 * Drives a GLSurfaceView. When the surface is created, it builds the MTOpenGL drawer, a
 * DoubleBuffer of textures and framebuffers and the optional effect. Each frame, it runs queued
 * tasks and then draws the source or working texture to the screen. Loading, resetting and bitmap
 * readback are queued as Runnables through addDrawRun, and they report back through callbacks on
 * the GL thread. release only sets a flag under mLock; teardown happens at the end of the next
 * drawn frame, and after that frames do nothing until the surface is created again.
 */
package com.renvozo.core.openglView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.renvozo.core.types.NativeBitmap;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MTRenderer implements GLSurfaceView.Renderer {

	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Exposes the source texture and textures A, B and cache with their framebuffers; created in
	 * initEGL.
	 */
	private DoubleBuffer mDoubleBuffer = null;

	private MTEffectBase mProcessor;
	private int mOutputWidth = 0;
	private int mOutputHeight = 0;

	private boolean mIsShowOrgTexture = false;
	private boolean mIsShowExtraTexture = false;

	/**
	 * True only while onDrawFrame is past its early checks.
	 */
	private boolean mRunning = false;
	/**
	 * Teardown request, read and written only under mLock because release can be called from other
	 * threads.
	 */
	private boolean mDestroy = false;
	/**
	 * Cleared after teardown, so onDrawFrame returns early and the next onSurfaceCreated builds
	 * fresh objects.
	 */
	private boolean mIsInit = false;

    private MTOpenGL mMTOpenGL = null;


	private float mColorR = 0;
	private float mColorG = 0;
	private float mColorB = 0;
	private float mColorA = 1.0f;
	private Object mLock = new Object();
	// 提供渲染回调
	private RenderComplete mComplete = null;
    /**
     * Guarded by the renderer's own monitor, not by mLock.
     */
    private final List<Runnable> mRunOnDraw = new LinkedList<>();

	/**
	 * Fields are not nulled here; initEGL replaces them on the next surface creation. The
	 * destroyed callback runs last, after the GL objects are released.
	 */
	private void destroy() {
		if (mDoubleBuffer != null) {
			mDoubleBuffer.release();
		}

		if (mMTOpenGL != null) {
			mMTOpenGL.release();
		}

		if (mProcessor != null) {
			mProcessor.release();
		}

		if (mComplete != null) {
			mComplete.onSurfaceDestroyed();
		}

	}

	/**
	 * Must run on the GL thread with a current context, which onSurfaceCreated provides. The
	 * effect is initialized only here, so an effect set after this point is not initialized by
	 * this class.
	 */
	private void initEGL() {
		if (!mIsInit) {
			mMTOpenGL = new MTOpenGL();
			mMTOpenGL.init();

			mDoubleBuffer = new DoubleBuffer();

			if (mProcessor != null) {
				mProcessor.init();
			}

			mIsInit = true;
		}
	}

	/**
	 * 在绘制线程中依次执行排队的任务
	 */
	private void onRunDraw() {
		// Holds the monitor while tasks run, so addDrawRun from another thread waits for the
		// batch. A task that queues another task on this thread re-enters the lock, and the new
		// task runs in the same loop.
		synchronized (this) {
			while (!mRunOnDraw.isEmpty()) {
				mRunOnDraw.remove(0).run();
			}
		}
	}

	public void addDrawRun(Runnable run) {
		synchronized (this) {
			mRunOnDraw.add(run);
		}
	}

	/**
	 * 取得调节后回到坐标初始位置的坐标位置
	 *
	 * @return 八个坐标值
	 */
	public float[] getAdjustCube() {
		float[] cube = null;
		if (mMTOpenGL != null) {
			cube = mMTOpenGL.getAdjustCube();
		}
		return cube;
	}

	public DoubleBuffer getDoubleBuffer() {
		return mDoubleBuffer;
	}

	public int getHeight() {
		return mHeight;
	}

	public boolean getIsRunning() {
		return mRunning;
	}

	public MTOpenGL getMTOpenGL() {
		return mMTOpenGL;
	}

	/**
	 *
	 * @return 输出图像的高度
	 */
	public int getOutputHeight() {
		return mOutputHeight;
	}

	/**
	 *
	 * @return 输出图像的宽度
	 */
	public int getOutputWidth() {
		return mOutputWidth;
	}

	/**
	 *
	 * @param left 生成图像的左上角在显示区的X坐标
	 * @param top 生成图像的左上角在显示区的Y坐标
	 * @param width 生成图像的宽度
	 * @param height 生成图形的高度
	 * @param complete 回调Bitmap
	 */
	public void getResultBitmap(final int left, final int top,
								final int width, final int height,
								final SaveComplete complete) {

		// A null callback queues nothing. The callback runs on the GL thread and receives null
		// when the framebuffer bind fails.
		if (complete != null) {
			addDrawRun(new Runnable() {
				@Override
                public void run() {
					NativeBitmap resultBitmap = mMTOpenGL
							.getResultBitmapFromTexture(
									mDoubleBuffer.getTextureA(), left, top,
									width, height, mDoubleBuffer.getFBOA());
					complete.complete(resultBitmap);
				}
			});
		}
	}

	/**
	 *
	 * @param complete 回调 Bitmap
	 */
	public void getResultBitmap(final SaveComplete complete) {
		// Reads all of texture A, using the DoubleBuffer size at the time the task runs.
		if (complete != null) {
			addDrawRun(new Runnable() {
				@Override
                public void run() {
					NativeBitmap resultBitmap = mMTOpenGL
							.getResultBitmapFromTexture(
									mDoubleBuffer.getTextureA(), 0, 0,
									mDoubleBuffer.getWidth(),
									mDoubleBuffer.getHeight(),
									mDoubleBuffer.getFBOA());
					complete.complete(resultBitmap);
				}
			});
		}
	}

	/**
	 * 获取高度的缩放值
	 *
	 * @return height scale
	 */
	public float getScaleHeight() {
		// Falls back to 1 before the surface has been created.
		float scale = 1;

		if (mMTOpenGL != null) {
			scale = mMTOpenGL.getScaleHeight();
		}
		return scale;
	}

	/**
	 * 获取宽度的缩放值
	 *
	 * @return width scale
	 */
	public float getScaleWidth() {
		float scale = 1;

		if (mMTOpenGL != null) {
			scale = mMTOpenGL.getScaleWidth();
		}
		return scale;
	}

	public int getWidth() {
		return mWidth;
	}

	public void handleChangeMatrix(float[] resultMatrix) {
		if (mMTOpenGL != null && resultMatrix != null) {
			mMTOpenGL.setModelMatrix(resultMatrix);
		}
	}

	/**
	 * 加载预览图片
	 */
	public void loadTexture(final Bitmap bitmap, final int width,
                            final int height, final boolean isRelease,
                            final Complete complete) {
		// Stored on the caller's thread. The task uses the size passed to its own call.
		mWidth = width;
		mHeight = height;

		// The task runs only once onDrawFrame passes its init checks, so a load queued before the
		// surface exists waits for the first initialized frame.
		addDrawRun(new Runnable() {
			@Override
			public void run() {
				// Uses the surface size current when the task runs, as last set by
				// onSurfaceChanged.
				mMTOpenGL.setOutputSize(mOutputWidth, mOutputHeight, width,
						height);
				mDoubleBuffer.loadTexture(bitmap, width, height, isRelease);
				// 将其粘贴到FBO的纹理Id上
				mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
						mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
						mDoubleBuffer.getTextureA(), mDoubleBuffer.getFBOA());

				// A zero id skips that copy; texture A is copied without such a check.
				if (mDoubleBuffer.getTextureB() != 0) {
					mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
							mDoubleBuffer.getWidth(),
							mDoubleBuffer.getHeight(),
							mDoubleBuffer.getTextureB(), mDoubleBuffer.getFBOB());
				}

				if (mDoubleBuffer.getTextureCache() != 0) {
					mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
							mDoubleBuffer.getWidth(),
							mDoubleBuffer.getHeight(),
							mDoubleBuffer.getTextureCache(), mDoubleBuffer.getFBOCache());
				}

				// Called on the GL thread after all copies have been issued.
				if (complete != null) {
					complete.complete();
				}
			}
		});
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Before initEGL, or after teardown, nothing is drawn and queued tasks stay queued.
		if (!mIsInit || mMTOpenGL == null) {
			return;
		}

		if (mDoubleBuffer == null) {
			return;
		}

		mRunning = true;
		boolean needRelease = false;
		// The request is sampled once at the start, so a release that arrives mid-frame takes
		// effect on the next frame.
		synchronized (mLock) {
			needRelease = mDestroy;
		}
		// 清空颜色缓冲区，将视景体清空成某一颜色
		GLES20.glClearColor(mColorR, mColorG, mColorB, mColorA);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// 运行前run一些事情
		onRunDraw();

		// With the extra flag set, the frame is only cleared and its queued tasks run; nothing is
		// drawn and the onDrawFrame callback is skipped.
		if (!mIsShowExtraTexture) {
			// 只显示原图或者最终渲染图
			if (mIsShowOrgTexture) {
				mMTOpenGL
						.drawToScreen(mDoubleBuffer.getTextureSrc(), mOutputWidth, mOutputHeight);
			} else {
				mMTOpenGL
						.drawToScreen(mDoubleBuffer.getTextureA(), mOutputWidth, mOutputHeight);
			}

			if (mComplete != null) {
				mComplete.onDrawFrame();
			}
		}

		// Tearing down after the draw means this frame's tasks and draw still run on live objects.
		if (needRelease) {
			destroy();
			mIsInit = false;
			synchronized (mLock) {
				mDestroy = false;
			}
		}

		mRunning = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Stored for drawToScreen and as the output size that loadTexture passes to setOutputSize.
		mOutputWidth = width;
		mOutputHeight = height;

		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// 清空颜色缓冲区，将视景体清空成某一颜色
		GLES20.glClearColor(mColorR, mColorG, mColorB, mColorA);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// Guarded by mIsInit, so a repeated surface creation without teardown keeps the existing
		// objects.
		initEGL();

		if (mComplete != null) {
			mComplete.onSurfaceCreated();
		}
	}

	/**
	 * 释放资源
	 */
	public void release() {
		synchronized (mLock) {
			mDestroy = true;
		}
	}

	/**
	 * 用原图重置surface
	 */
    public void resetTexture() {
        // Copies the current source texture back over A, and over B and cache when their ids are
        // non-zero.
        addDrawRun(new Runnable() {
            @Override
            public void run() {
                // 将其粘贴到FBO的纹理Id上
                mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(), mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                        mDoubleBuffer.getTextureA(), mDoubleBuffer.getFBOA());

                if (mDoubleBuffer.getTextureB() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(), mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                            mDoubleBuffer.getTextureB(), mDoubleBuffer.getFBOB());
                }

                if (mDoubleBuffer.getTextureCache() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(), mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                            mDoubleBuffer.getTextureCache(), mDoubleBuffer.getFBOCache());
                }
            }
        });
    }

	/**
	 * 设置背景色
	 */
	public void setBackgroundColor(int r, int g, int b, int a) {
		// Each channel in 0..255 maps to 0..1 (128 gives about 0.502). An out-of-range value keeps
		// that channel's previous setting, and the change shows at the next clear.
		if (r >= 0 && r <= 255) {
			mColorR = r / 255.0f;
		}

		if (g >= 0 && g <= 255) {
			mColorG = g / 255.0f;
		}

		if (b >= 0 && b <= 255) {
			mColorB = b / 255.0f;
		}

		if (a >= 0 && a <= 255) {
			mColorA = a / 255.0f;
		}
	}

	/**
	 * Null is ignored, so the current effect cannot be cleared through this method.
	 */
	public void setEffect(MTEffectBase processor) {
		if (processor != null) {
			mProcessor = processor;
		}
	}

	public void setRenderComplete(RenderComplete complete) {
		mComplete = complete;
	}

	public void showExtraTexture(boolean show) {
		mIsShowExtraTexture = show;
	}

	/**
	 *
	 * @param show 只显示源图（不去处理）
	 */
	public void showOrgTexture(boolean show) {
		mIsShowOrgTexture = show;
	}

	public interface SaveComplete {
		void complete(NativeBitmap bitmap);
	}

	public interface RenderComplete {
		void onSurfaceCreated();

		void onDrawFrame();

		void onSurfaceDestroyed();
	}

	public interface Complete {
		void complete();
	}

}
