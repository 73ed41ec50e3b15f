/*
 * Runs a MakeupRender on its own rendering thread. Most public methods forward to the renderer.
 * The ones that hand over a RenderComplete callback also call requestRender, which wakes the inner
 * GLThread to run the renderer's update. GLThread reaches the surface only through a weak
 * reference. On its first pass it creates the EGL context at the surface size, and after that it
 * sleeps on a lock until a render or stop request arrives. The no-argument constructor starts that
 * thread at once. The sized constructor sets no renderer and starts no thread, so setGLRenderer
 * must be called on it before anything requests a render.
 */
package com.renvozo.makeup.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MakeupSurface {

	/**
	 * Canvas size used when the sized constructor is not called; GLThread reads the instance
	 * copies once, when it creates the EGL context.
	 */
	private static int DEFAULT_SURFACE_WIDTH = 720;
	private static int DEFAULT_SURFACE_HEIGHT = 1280;

	/**
	 * 中文
	 */
	public static final int MK_LANGUAGE_ZH = 0;
	/**
	 * 繁体中文
	 */
	public static final int MK_LANGUAGE_TW = 1;
	/**
	 * 英文
	 */
	public static final int MK_LANGUAGE_EN = 2;

	public static final int FEATURE_TYPE_EYEBLOW = 1;//眉毛
	public static final int FEATURE_TYPE_EYE = 2;//眼睛
	public static final int FEATURE_TYPE_CHEEK = 3;//脸颊
	public static final int FEATURE_TYPE_MOUTH = 4;//嘴唇
	public static final int FEATURE_TYPE_EYE_NOPUPI = 5;//眼睛去瞳孔
	public static final int FEATURE_TYPE_SUM = 6;//所有


	/**
	 * Target of every forwarding method; GLThread reads it through the surface reference on each
	 * loop pass.
	 */
	private MakeupRender mRenderer;


	private int surfaceWidth = DEFAULT_SURFACE_WIDTH;
	private int surfaceHeight = DEFAULT_SURFACE_HEIGHT;

	/**
	 * Handed to GLThread so the thread does not keep the surface reachable; once the surface is
	 * collected, get() returns null and init, update and terminate are skipped.
	 */
	private final WeakReference<MakeupSurface> mThisWeakRef = new WeakReference<>(this);
	/**
	 * Null until setGLRenderer runs; checkRenderThreadState treats non-null as "renderer already
	 * set".
	 */
	private GLThread mGLThread;

	// =======================Constructor==========================

	public MakeupSurface() {
		mRenderer = new MakeupRender();
		// mRenderer is assigned above and again inside setGLRenderer, which also creates and
		// starts the thread.
		this.setGLRenderer(mRenderer);
	}

	/**
	 * 构造器,使用自定义Renderer设置彩妆画布大小,供彩妆底层渲染引擎使用
	 */
	public MakeupSurface(int width, int height) {
		// Leaves mRenderer and mGLThread null; setGLRenderer must follow before requestRender or
		// any method that calls it.
		surfaceWidth = width;
		surfaceHeight = height;
	}


	// =======================Interface==========================
	/**
	 * @param renderer 渲染器,用来进行GLES相应操作
	 */
	public void setGLRenderer(MakeupRender renderer) {
		// Runs before the null check, so a second call throws before it can replace the renderer
		// or start a second thread.
		checkRenderThreadState();
		if (renderer == null) {
			throw new IllegalArgumentException("setRenderer: renderer can not be null!!!");
		}
		mRenderer = renderer;
		// The thread starts only after mRenderer is assigned, so its first pass builds the EGL
		// context for this renderer.
		mGLThread = new GLThread(mThisWeakRef);
		mGLThread.start();
	}

	public void requestRender() {
		// Only sets a flag and notifies; the work runs later on GLThread and this returns at once.
		mGLThread.requestRender();
	}

	public void loadImage(NativeBitmap sourceBitmap, final NativeBitmap srcPupilMask, final MakeupSetting makeupSetting, final MakeupRender.RenderComplete renderComplete) {
		if (null != mRenderer) {
			mRenderer.loadImage(sourceBitmap, srcPupilMask, makeupSetting, renderComplete);
			// The renderer only stores the load request; this wake-up makes GLThread run it, and
			// the result arrives through renderComplete.
			requestRender();
		}
	}

	public void onDestroy() {
		if (mGLThread != null) {
			// Blocks the caller until GLThread has terminated EGL and acknowledged the stop.
			mGLThread.stopGL();
		}
	}

	public void onSetFocusValue(float[] focusValue) {
		if (null != mRenderer) {
			mRenderer.setFocusValue(focusValue);
		}
	}

	public void onChangeFocus(boolean focus) {
		if (null != mRenderer) {
			mRenderer.changeFocusOperation(focus);
		}
	}

	public void setWaterMark(boolean isDrawWatermark, MakeupRender.RenderComplete renderComplete) {
		if (null != mRenderer) {
			mRenderer.renderWaterMark(isDrawWatermark, renderComplete);
			requestRender();
		}
	}

	public int getSuggestBeautyLevel() {
		if (null != mRenderer) {
			return mRenderer.getSuggestBeautyLevel();
		}
		// 0 is the answer when no renderer is set.
		return 0;
	}

	public boolean IsCurrentPartMakeUp(int[] makeupPart, int index) {
		if (null != mRenderer) {
			return mRenderer.IsCurrentPartMakeUp(makeupPart, index);
		}
		return false;
	}

	public void onPartFeatureChanged(int partIndex, boolean isImport, int currentPart) {
		if (null != mRenderer) {
			mRenderer.onPartFeatureChanged(partIndex, isImport, currentPart);
		}
	}

	public void onPartFeatureChanged(SparseArray<Boolean> partIndexs, int currentPart) {
		if (null != mRenderer) {
			mRenderer.onPartFeatureChanged(partIndexs, currentPart);
		}
	}

	public void getResultBitmap(MakeupRender.RenderComplete renderComplete) {
		if (null != mRenderer) {
			mRenderer.getResultBitmap(renderComplete);
			// The bitmap is produced on GLThread and delivered to renderComplete, not returned
			// here.
			requestRender();
		}
	}

	public void getFundationBitmap(MakeupRender.RenderComplete renderComplete) {
		if (null != mRenderer) {
			mRenderer.getFundationBitmap(renderComplete);
			requestRender();
		}
	}

	/**
	 * No render is requested here; of the effect calls, only updateMuEffect follows with
	 * requestRender.
	 */
	public void setMuEffect(MakingUpeffect makingUpeffect, int index) {
		if (null != mRenderer) {
			mRenderer.setMuEffect(makingUpeffect, index);
		}
	}

	public void updateMuEffect(MakeupRender.RenderComplete complete) {
		if (null != mRenderer) {
			mRenderer.updateMuEffect(complete);
			requestRender();
		}
	}

	/**
	 * Like setMuEffect, this only passes the value to the renderer and requests no render.
	 */
	public void setMuEffectAlpha(float alpha, int index) {
		if (null != mRenderer) {
			mRenderer.setMuEffectAlpha(alpha, index);
		}
	}

	public void renderEraserMaskMix(Bitmap mask, MakeupRender.RenderComplete renderComplete) {
		if (null != mRenderer) {
			mRenderer.renderEraserMaskMix(mask, renderComplete);
			requestRender();
		}
	}

	public int getResultBeautyAlpha(float suggestBeautyLevel, MakingUpeffect effect) {
		if (null != mRenderer) {
			return mRenderer.getResultBeautyAlpha(suggestBeautyLevel, effect);
		}
		return 0;
	}

	public void setLutNumber(int number) {
		if (null != mRenderer) {
			mRenderer.setLutNumber(number);
		}
	}


	/**
	 * Throws when a thread already exists, which makes setGLRenderer a once-per-instance call.
	 */
	private void checkRenderThreadState() {
		if (mGLThread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
	}

	/**
	 * Render loop thread: render and stop requests meet it under _lock, and the stop handshake
	 * completes under _stopGLLock.
	 */
	static class GLThread extends Thread {
		private WeakReference<MakeupSurface> mGLSurfaceWeakRef;
		/**
		 * Guarded by _lock. Several requestRender calls made before the thread wakes merge into
		 * one update, because the flag is a boolean, not a count.
		 */
		private boolean mRequestRender = false;
		private MakeupSurface m_makeupSurface = null;
		private Object _lock = new Object();
		/**
		 * stopGL waits on this lock until the loop resets exit to false.
		 */
		private Object _stopGLLock = new Object();

		private boolean exit = false;

		public GLThread(WeakReference<MakeupSurface> tWeakRef) {
			mGLSurfaceWeakRef = tWeakRef;
		}

		// Creates the EGL context once, then renders on every request until stopGL() is called.
		private void guardedRun() throws InterruptedException {
			// True only until the first pass; init is tried once even if the surface was already
			// gone.
			boolean needsInit = true;
			while (true) {
				// Re-read on every pass so a collected surface is seen as null instead of being
				// held.
				m_makeupSurface = mGLSurfaceWeakRef.get();
				if (needsInit) {
					if (m_makeupSurface != null && m_makeupSurface.mRenderer != null) {
						// The context must exist before onSurfaceCreated and onSurfaceChanged,
						// which receive null GL handles and the stored size.
						m_makeupSurface.mRenderer.createEGLContext(m_makeupSurface.surfaceWidth, m_makeupSurface.surfaceHeight);
						m_makeupSurface.mRenderer.onSurfaceCreated(null, null);
						m_makeupSurface.mRenderer.onSurfaceChanged(null, m_makeupSurface.surfaceWidth, m_makeupSurface.surfaceHeight);
					}
					needsInit = false;
				}
				// Checked before the render step, so a render request still pending at stop time
				// is dropped.
				if (exit) {
					if (m_makeupSurface != null && m_makeupSurface.mRenderer != null) {
						m_makeupSurface.mRenderer.terminateEGL();
					}
					synchronized (_stopGLLock) {
						// Clearing exit is the signal stopGL's wait loop watches for; notify wakes
						// it.
						exit = false;
						_stopGLLock.notify();
					}
					break;
				}
				synchronized (_lock) {
					if (mRequestRender) {
						if (m_makeupSurface != null && m_makeupSurface.mRenderer != null) {
							// update runs while _lock is held, so requestRender and stopGL callers
							// block until it finishes.
							m_makeupSurface.mRenderer.update();
						}
						mRequestRender = false;
					} // endif mRequestRender
					// A notify, a spurious wake-up or a stop request resumes the loop from the
					// top. A stop requested before this block was entered is not waited for.
					if (!exit) {
						_lock.wait();
					}
				}
			}
		}

		/**
		 * runnable run here
		 */
		@Override
		public void run() {
			// Names the thread with its id for identification in thread dumps.
			setName("GLThread " + getId());
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// fall thru and exit normally
			} finally {
				// Sets the interrupt flag again as the thread ends, whether the loop broke
				// normally or was interrupted.
				currentThread().interrupt();
			}
		}

		/**
		 * Takes _stopGLLock, then _lock, and the loop takes _stopGLLock only after releasing
		 * _lock, so the two never wait on each other. Calling this on GLThread itself would wait
		 * forever, because only that thread clears exit.
		 */
		public void stopGL() {
			synchronized (_stopGLLock) {
				synchronized (_lock) {
					exit = true;
					_lock.notify();
				}
				// The loop absorbs spurious wake-ups. An interrupt is printed and the wait
				// continues.
				while (exit) {
					try {
						_stopGLLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * request a image render
		 */
		public void requestRender() {
			// Setting the flag under the same lock as the wait means a request made while update
			// runs is seen on the next pass, not lost.
			synchronized (_lock) {
				mRequestRender = true;
				_lock.notify();
			}
		}
	}

	/*************		outside  interface     ************/

	public void setLanguage(int language) {
		if (null != mRenderer) {
			mRenderer.setLanguage(language);
		}
	}


	public void setLocalWater(String watermarkName, RectF rect) {
		if (null != mRenderer)
			mRenderer.setLocalWater(watermarkName, rect);
	}

	/**
	 * 设置OnGLRunListener
	 */
	public void setOnGLRunListener(MakeupRender.OnGLRunListener mOnGLRunListener) {
		if (null != mRenderer) {
			mRenderer.setOnGLRunListener(mOnGLRunListener);
		}
	}

	public void setNeedSharpMask(boolean isNeedSharpMask) {
		if (null != mRenderer)
			mRenderer.setNeedSharpMask(isNeedSharpMask);
	}

	/**
	 * 设置人脸
	 */
	public boolean setFaceData(FaceData curFaceData, int index) {
		if (null != mRenderer) {
			return mRenderer.setFaceData(curFaceData, index);
		}
		return false;
	}

	public HashMap<String, PointF> getFaceEyePlist4(int index) {
		// Uses part type 1 and mode 1; a null from the renderer is passed straight through.
		HashMap<String, PointF> ret = mRenderer.getFaceEyePlist4(index, 1,1);
		if (ret == null) {
			return null;
		}
		return ret;
	}

	public HashMap<String, PointF> getFaceEyePlist4(int index, int makeupPartType, int mode) {
		HashMap<String, PointF> ret = mRenderer.getFaceEyePlist4(index, makeupPartType ,mode);
		if (ret == null) {
			return null;
		}
		return ret;
	}

	public boolean setFaceEyePlist4(HashMap<String, PointF> hashMap, int index) {
		// A null map returns false without reaching the renderer.
		if (hashMap == null) {
			return false;
		}
		return mRenderer.setFaceEyePlist4(hashMap, index, 1, 1);
	}

	public boolean setFaceEyePlist4(HashMap<String, PointF> hashMap, int index, int makeupPartType, int mode) {
		if (hashMap == null) {
			return false;
		}
		return mRenderer.setFaceEyePlist4(hashMap, index, makeupPartType, mode);
	}

	/**
	 * 初始化人脸
	 */
	public boolean initFaceData(NativeBitmap nativeBitmap, FaceData face) {
		if (null != mRenderer)
			return mRenderer.initFaceData(nativeBitmap, face);
		return false;
	}


	/**
	 * 设置图片头发mask
	 */
	public void setHairMask(Bitmap bitmap) {
		if (null != mRenderer)
			mRenderer.setHairMask(bitmap);
	}

	/**
	 * 设置图片头发mask
	 */
	public void setHairMaskFile(String path) {
		if (null != mRenderer)
			mRenderer.setHairMaskFile(path);
	}


	public void setHairBodySkinMask(NativeBitmap nativeBitmap) {
		if (null != mRenderer) {
			mRenderer.setHairBodySkinMask(nativeBitmap);
		}
	}

	public NativeBitmap autoSkinBeautyProcessor(NativeBitmap testBm, MakeupSetting makeSetting) {
		if (null != mRenderer) {
			return mRenderer.autoSkinBeautyProcessor(testBm, makeSetting);
		}
		return null;
	}

	public void setFaceDecorateDegree(float angle, int faceIndex) {
		if (null != mRenderer) {
			mRenderer.setFaceDecorateDegree(angle, faceIndex);
		}
	}

	public void setFaceDecoratePoint(float[] point, int faceIndex) {
		if (null != mRenderer) {
			mRenderer.setFaceDecoratePoint(point, faceIndex);
		}
	}

	public float[] getFaceDecoratePoint(int faceIndex, boolean isNative) {
		// The {0, 0} default is returned only when there is no renderer; otherwise the renderer's
		// array is returned as is.
		float[] result = {0, 0};
		if (null != mRenderer) {
			return mRenderer.getFaceDecoratePoint(faceIndex, isNative);
		}
		return result;
	}
}
