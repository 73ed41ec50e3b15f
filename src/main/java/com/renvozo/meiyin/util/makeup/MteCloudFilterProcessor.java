/*
 * Applies a cloud filter package to a photo. setImage stores the source photo and a working copy,
 * and setBodyHairSkinMask supplies the body, hair and skin masks. switchFilter checks all of
 * these, reads cloudfilter.plist from the package folder, prepares MakeupController once per image
 * and runs the listed steps on a fresh copy of the working image. Each step is chosen by its
 * CloudFilterType: hair colour, makeup, filter, background or line. Each step changes that copy in
 * place and reports its time through processUseTime. Makeup renders asynchronously, so
 * processMakeup blocks on mOpenGLLock until the controller calls back.
 */
package com.renvozo.meiyin.util.makeup;

import android.content.Context;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.core.processor.BlurProcessor;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.MteCutoutEffectProcessor;
import com.renvozo.core.processor.MteHairDrawProcessor;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.types.NativeCanvas;

public class MteCloudFilterProcessor {
	///==============云滤镜回调类==========
	public interface SwitchCloudFilterCallback {
		/**
		 * The type passed to processUseTime is the CloudFilterType of the timed step: 0 hair, 1
		 * makeup, 2 filter, 3 background, 4 line.
		 */
		void switchEffectSuccess(NativeBitmap bitmap);
		void switchEffectFailed(int type);
		boolean processUseTime(long useTime,int type);
	}
	
	///=============错误码=========
	static final int ERR_PLIST_NO_EXIST = 4;//plist读取错误
	private static final int ERR_PLIST_FORMAT = 5; //plist格式错误
	private static final int ERR_PLIST_PATH_NULL = 3; //plist 路径为空
	private static final int ERR_BITMAP_NULL = 2; //bitmap为null
	private static final int ERR_FACE_DATA_NULL = 6; //facedata 为null
	private static final int ERR_INTER_POINT_NULL = 7; // InterPoint 为null
	private static final int ERR_HAIR_SKIN_BODY_MASK_NULL = 8; // 发、皮肤、身体遮罩为null
	
	///=========局部参数==================
	private Context mContext = null;
	private FaceData mFaceData = null;
	private InterPoint mInterPoint = null;
	private NativeBitmap mSrcBitmap = null;
	/**
	 * Copy of mSrcBitmap made in setImage. MakeupController blends its beauty pass into this copy,
	 * and each switch works on a further copy, so this base is reused across switches.
	 */
	private NativeBitmap mBeautyBitmap = null;
	private MakeupController mMakeupController = null;
	/**
	 * Cleared by setImage, so the controller is initialised with each new image at its first
	 * switch.
	 */
	private boolean isInitMakeup = false;
	private NativeBitmap mBodyMask = null;
	private NativeBitmap mSkinMask = null;
	private NativeBitmap mHairMask = null;
	
	//----------------- 局部变量 ------------
	private final Object mOpenGLLock = new Object();
	/**
	 * True while a started makeup switch has not answered yet; processMakeup keeps waiting while
	 * it stays true.
	 */
	private boolean mMakeupIsFinished = false;
	/**
	 * Result of the latest makeup step; process reads it to decide whether to go on.
	 */
	private boolean mMakeupIsSuccess = false;
	
	///=============构造函数===============
	public MteCloudFilterProcessor(Context context, String jniLibPath) {
		mContext = context;
        mMakeupController = new MakeupController(context,jniLibPath);
	}
	
	///=========基础方法==========================
	
	/**
	 * 身体、头发、皮肤遮罩是否都可用
	 * @return
	 */
	
	private boolean isPrepared() {
		// All three masks must be set and unrecycled. Otherwise switchFilter fails with code 8 and
		// processHair skips drawing.
		if (mBodyMask == null || mBodyMask.isRecycled() 
				|| mHairMask == null || mHairMask.isRecycled()
				|| mSkinMask == null || mSkinMask.isRecycled()
				) {
			return false;
		}
		return true;
	}
	
	/**
	 * 读取plist文件
	 * @param plistPath
	 * @param callBack
	 * @return
	 */
	private MteDict loadPlist(String plistPath,SwitchCloudFilterCallback callBack) {
		MtePlistParser plistParser = new MtePlistParser();
		MteDict rootDict = plistParser.parse(plistPath, mContext.getAssets());
		if (rootDict == null) {
			if (callBack != null) {
				callBack.switchEffectFailed(ERR_PLIST_NO_EXIST);
			}
			return null;
		}
		// Only the first entry of the root is used; switchFilter then expects its CloudFilterParam
		// dict to list the steps.
		MteDict singleDict =(MteDict)rootDict.objectForIndex(0);
		if (singleDict == null) {
			if (callBack != null) {
				callBack.switchEffectFailed(ERR_PLIST_FORMAT);
			}
			return null;
		}
		return singleDict;
	}
	

	// 处理
	private void process(final String plistDirPath,
			final NativeBitmap procBitmap, final MteDict dictContent,
			final boolean mIsHairDrawEnable,final boolean mIsMakeupEnable,
			final boolean mIsFilterEnable,final boolean mIsCutoutEnable,
			final SwitchCloudFilterCallback callBack) {
		// Steps run in plist order on the same procBitmap, so each step sees the results of the
		// steps before it.
		int dictContentCount = dictContent.size();

		for (int i = 0; i < dictContentCount; i++) {
			MteDict eachDictContent = (MteDict) dictContent.objectForIndex(i);
			int type = eachDictContent.intValueForKey("CloudFilterType");
			switch (type) {

			case 0:
				processHair(
						procBitmap,mIsHairDrawEnable,
						eachDictContent, callBack);
				break;
			case 1:
				processMakeup(plistDirPath,
						procBitmap,mIsMakeupEnable,
						eachDictContent, callBack);
				// A failed makeup step recycles the working bitmap and ends the whole switch. A
				// disabled or unstarted one is skipped.
				if (!mMakeupIsSuccess) {
					procBitmap.recycle();
					return;
				}
				break;
			case 2:
				processFilter(plistDirPath,
						procBitmap, mIsFilterEnable,
						eachDictContent, callBack);
				break;
			case 3:
				processBackground(plistDirPath,
						procBitmap, mIsCutoutEnable,
						eachDictContent, callBack);
				break;
			case 4:
				processWithLine(plistDirPath,
						procBitmap, mIsFilterEnable,
						eachDictContent, callBack);
				break;
			default:
				// An unknown step type frees the working copy and fails the whole switch with the
				// format error.
				procBitmap.recycle();
				if (callBack != null) {
					callBack.switchEffectFailed(ERR_PLIST_FORMAT);
				}
				return;
			}
		}
		// Every failed step returns above, so reaching here reports success.
		if (callBack != null) {
			callBack.switchEffectSuccess(procBitmap);
		}

	}
	
	// 处理线的逻辑
		private NativeBitmap processWithLine(String plistDirPath,
				NativeBitmap bitmap,boolean mIsCloudFilterEnable, MteDict lineParam,
				SwitchCloudFilterCallback callBack) {

			NDebug.i("CloudFilter", "begin processWithLine");
			long useTime = 0; 
			// When disabled, the bitmap is left unchanged and 0 ms is reported for type 4.
			if (mIsCloudFilterEnable) {
				String cutoutLinePlistPath = plistDirPath
						+ "/" + lineParam.stringValueForKey("CutoutLinePlist");
				MtePlistParser plistParser = new MtePlistParser();
				MteDict cutoutDict = plistParser.parse(cutoutLinePlistPath, null);
				
				// A missing or unreadable line plist leaves cutoutDict null, and it is passed to
				// the processor as it is.
				if (cutoutDict != null) {
					cutoutDict = (MteDict)cutoutDict.objectForIndex(0);
				}
				
				String materialDir = plistDirPath + "/cutout";
				
				long startTime = System.currentTimeMillis();
				// mBodyMask is non-null here because switchFilter has already passed isPrepared.
				if (!mBodyMask.isRecycled()) {
					MteCutoutEffectProcessor processor = new MteCutoutEffectProcessor();
					processor.processLineWithMask_MTXXCloundFilter(bitmap,
							mBodyMask, cutoutDict, materialDir, null);
				}
				long endTime = System.currentTimeMillis();
				useTime = endTime - startTime;
			}
			if (callBack != null) {
				callBack.processUseTime(useTime, 4);
			}
			return bitmap;
	}
	

	/**
	 * 背景剪切
	 * @param plistDirPath
	 * @param procBitmap
	 * @param mIsCutoutEnable
	 * @param cutoutContent
	 * @param callBack
	 * @return
	 */
	private NativeBitmap processBackground(String plistDirPath,
							NativeBitmap procBitmap,boolean mIsCutoutEnable, MteDict cutoutContent, 
							SwitchCloudFilterCallback callBack) {
		NDebug.i("CloudFilter", "begin processBackground");
		long useTime = 0;
		// With a recycled body mask nothing is drawn and no time is reported for type 3.
		if (!mBodyMask.isRecycled()) {
			if (mIsCutoutEnable) {
				String backgroundPath = cutoutContent
						.stringValueForKey("backgroundPath");
				long startTime = System.currentTimeMillis();

				NativeBitmap bgBitmap = MteImageLoader
						.loadImageFromFileToNativeBitmap(plistDirPath + "/"
								+ backgroundPath, -1);
				// The body mask is drawn into a new bitmap of the same size, and that bitmap, not
				// the stored mask, is handed to DrawBackground.
				NativeBitmap backgroundMaskBitmap = NativeBitmap
						.createBitmap(
								mBodyMask.getWidth(),
								mBodyMask.getHeight());
				NativeBitmap
						.drawBitmap(mBodyMask, backgroundMaskBitmap);
				MteHairDrawProcessor
						.DrawBackground(procBitmap, bgBitmap,
								backgroundMaskBitmap, cutoutContent,
								plistDirPath);
				backgroundMaskBitmap.recycle();
				// bgBitmap is null when loading fails; DrawBackground receives it either way.
				if (bgBitmap != null) {
					bgBitmap.recycle();
				}
				long endTime = System.currentTimeMillis();

				useTime = endTime - startTime;
			} else {
				// With cutout disabled, the background gets BlurProcessor.filmFocus with the face
				// data and fixed parameters instead.
				long startTime = System.currentTimeMillis();
				BlurProcessor.filmFocus(procBitmap, mFaceData, 0.12f,
						1.35f, 0.8f,
						0.50f, 0.32f, 0.18f, 8.0f, false);
				long endTime = System.currentTimeMillis();
				useTime = endTime - startTime;
			}

			if (callBack != null) {
				callBack.processUseTime(useTime, 3);
			}
		}
		return procBitmap;
	}
	
	/**
	 * 滤镜
	 * @param plistDirPath
	 * @param procBitmap
	 * @param mIsFilterEnable
	 * @param filterContent
	 * @param callBack
	 * @return
	 */
	private NativeBitmap processFilter(String plistDirPath,
			NativeBitmap procBitmap, boolean mIsFilterEnable,
			MteDict filterContent, SwitchCloudFilterCallback callBack) {
		NDebug.i("CloudFilter", "begin processFilter");
		long useTime = 0;
		if (mIsFilterEnable) {
			String filterOnlinePath = plistDirPath + "/"
					+ filterContent.stringValueForKey("FilterOnline");
			long startTime = System.currentTimeMillis();
			FilterProcessor.renderProc_online(procBitmap, mFaceData,
					filterOnlinePath, false,
					filterContent.floatValueForKey("FilterAlpha"));
			long endTime = System.currentTimeMillis();
			useTime = endTime - startTime;
		}
		if (callBack != null) {
			callBack.processUseTime(useTime, 2);
		}
		return procBitmap;
	}
	
	/**
	 * 发色
	 * @param procBitmap
	 * @param hairParam
	 * @param callBack
	 * @return
	 */
	private NativeBitmap processHair(NativeBitmap procBitmap, boolean mIsHairDrawEnable,  MteDict hairParam,
			SwitchCloudFilterCallback callBack) {
		NDebug.i("CloudFilter", "begin processHair");
		long useTime = 0;
		// Hair colour is drawn only for exactly one face. With zero or several faces the step is
		// skipped and 0 ms is reported.
		if (mFaceData.getFaceCount() == 1 && mIsHairDrawEnable && isPrepared()) {
			long startTime = System.currentTimeMillis();
			MteHairDrawProcessor.draw(procBitmap, mFaceData,mInterPoint, mBodyMask,
						mHairMask, mSkinMask, hairParam);
			long endTime = System.currentTimeMillis();
			useTime = endTime - startTime;
		}
		if (callBack != null) {
			callBack.processUseTime(useTime, 0);
		}
		
		return procBitmap;
	}
	
	/**
	 * 美妆
	 * @param plistDirPath
	 * @param procBitmap
	 * @param mIsMakeupEnable
	 * @param makeupParam
	 * @param callBack
	 */
	private void processMakeup(String plistDirPath,
							final NativeBitmap procBitmap,boolean mIsMakeupEnable, 
							MteDict makeupParam,
							final SwitchCloudFilterCallback callBack) {
		
		final long 
		startTime = System.currentTimeMillis();
		long useTime = 0;
		NDebug.i("CloudFilter", "begin processMakeup");
		boolean isHavaMakeup = false;
		if (mIsMakeupEnable) {
			mMakeupController.setMaterialDir(plistDirPath + "/makeup");
			String makeupPlistPath = plistDirPath + "/"
					+ makeupParam.stringValueForKey("MakeupPlist");
			
			// The flags are set before the switch starts: the render thread may answer before this
			// thread reaches the wait below.
			synchronized (mOpenGLLock) {
				// Here true means waiting for an answer; both callbacks set it back to false and
				// wake the waiter.
				mMakeupIsFinished = true;
				mMakeupIsSuccess = false;
			}
			isHavaMakeup = mMakeupController.switchMakeupEffect(mSrcBitmap, procBitmap, mFaceData,
					makeupPlistPath,new MakeupController.SwitchMakeupEffectCallBack() {
						
						@Override
						public void switchMakeupEffectSuccess(NativeBitmap bitmap) {
							if (bitmap != null) {
								// The rendered result is drawn onto procBitmap so later steps and
								// the final success use it; the rendered bitmap is then freed.
								NativeCanvas canvas = new NativeCanvas(procBitmap);
								canvas.drawBitmap(bitmap, null, null);
								bitmap.recycle();
								synchronized (mOpenGLLock) {
									mMakeupIsFinished = false;
									mMakeupIsSuccess = true;
									mOpenGLLock.notifyAll();
								}
								
								if (callBack != null) {
									long endTime = System.currentTimeMillis();
									long useTime = endTime - startTime;
									callBack.processUseTime(useTime, 1);
								}
							}
						}
						
						@Override
						public void switchMakeupEffectFailed(int errorCode) {
							synchronized (mOpenGLLock) {
								mMakeupIsFinished = false;
								mMakeupIsSuccess = false;
								mOpenGLLock.notifyAll();
							}
							if (callBack != null) {
								callBack.switchEffectFailed(errorCode);
							}
						}
					});
			synchronized (mOpenGLLock) {
				// 只有美妆切换已开始时才等待回调
				while (isHavaMakeup && mMakeupIsFinished) {
					try {
						mOpenGLLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// When makeup is disabled or did not start, the step is skipped and 0 ms is reported for
		// type 1. A start that already reported its failure still ends the switch.
		if (!isHavaMakeup) {
			synchronized (mOpenGLLock) {
				// Worked cases: makeup disabled gives true, so the step is skipped. A start
				// returning false without any callback leaves the flag true, so the step is also
				// skipped. A failure callback cleared the flag, which gives false and ends the
				// switch.
				mMakeupIsSuccess = !mIsMakeupEnable || mMakeupIsFinished;
			}
		}
		if (!isHavaMakeup && callBack != null ) {
			callBack.processUseTime(useTime, 1);
		}
	}
	
	//-----------------外部接口---------------------
	/**
	 * 释放内存
	 */
	public void releaseMemory() {
		if (mMakeupController != null ){
			mMakeupController.release();
		}
		if (mBodyMask != null) {
			mBodyMask.recycle();
		}
		if (mSkinMask != null) {
			mSkinMask.recycle();
		}
		if (mHairMask != null) {
			mHairMask.recycle();
		}
		if (mBeautyBitmap!= null) {
			mBeautyBitmap.recycle();
		}
	}
	
	
	public void setBodyHairSkinMask( NativeBitmap body, NativeBitmap hair,
			NativeBitmap skin) {
		// Ignored unless all three masks are non-null. The masks are held by reference and
		// recycled by releaseMemory.
		if (body == null || hair == null || skin == null) {
			return;
		}
		mBodyMask = body;
		mHairMask = hair;
		mSkinMask = skin;
	}
	
	/**
	 * 初始化图片
	 * @param nativeBitmap    原图
	 * @param faceData   脸部信息
	 * @param interPoint InterPoint 信息
	 */
	
	public void setImage(NativeBitmap nativeBitmap,FaceData faceData, InterPoint interPoint) {
		// Only the previous working copy is freed here, not the previous source bitmap.
		if (mBeautyBitmap != null && !mBeautyBitmap.isRecycled()) {
			mBeautyBitmap.recycle();
		}
		mSrcBitmap = nativeBitmap;
		// nativeBitmap must not be null, because copy is called on it here.
		mBeautyBitmap = mSrcBitmap.copy();
		mFaceData = faceData;
		mInterPoint = interPoint;
		isInitMakeup = false;
	
	}
	
	/**
     * 切换 执行云滤镜效果
     * @param plistDirPath
     * @param isHaveHair
     * @param isHaveMakeup
     * @param isHaveFilter
     * @param isHaveBackground
     * @param callBack
     */
    public synchronized void switchFilter(final String plistDirPath,
            						final boolean isHaveHair,final boolean isHaveMakeup,
            						final boolean isHaveFilter,final boolean isHaveBackground,
    						final SwitchCloudFilterCallback callBack){
    		// Checks run in order and stop at the first failure with its code. The method is
    		// synchronized, so switches do not overlap, and the makeup wait holds this monitor.
    		if (plistDirPath == null) {
    			if (callBack != null) {
    				callBack.switchEffectFailed(ERR_PLIST_PATH_NULL);
				}
    			return ;
    		}
    		if (mSrcBitmap == null) {
    			if (callBack != null) {
    				callBack.switchEffectFailed(ERR_BITMAP_NULL);
				}
    			return ;
    		}
    		if (mFaceData == null) {
    			if (callBack != null) {
    				callBack.switchEffectFailed(ERR_FACE_DATA_NULL);
				}
    			return ;
    		}
    		if (mInterPoint == null) {
    			if (callBack != null) {
    				callBack.switchEffectFailed(ERR_INTER_POINT_NULL);
				}
    			return ;
    		}
			if (!isPrepared()) {
				if (callBack != null) {
					callBack.switchEffectFailed(ERR_HAIR_SKIN_BODY_MASK_NULL);
				}
				return;
			}
			
			String cloundFilterPlistPath = plistDirPath + "/cloudfilter.plist";
			// loadPlist already reports its own failure, so a null result simply returns.
			MteDict plistDict = loadPlist(cloundFilterPlistPath, callBack);
			if (plistDict == null) {
				return;
			}
			MteDict dictContent = plistDict.dictForKey("CloudFilterParam");
			if (dictContent == null) {
				if (callBack != null) {
					callBack.switchEffectFailed(ERR_PLIST_FORMAT);
				}
				return;
			}
			// Runs on mBeautyBitmap, so the beauty blend is applied to the working base once per
			// image.
			if (!isInitMakeup) {
				mMakeupController.initWithImage(mBeautyBitmap, mFaceData);
				mMakeupController.setHairBodySkinMask( mHairMask);
				isInitMakeup = true;
			}
			
			// Each switch starts from a fresh copy. process recycles that copy on failure and
			// passes it to switchEffectSuccess on success.
			process(plistDirPath, mBeautyBitmap.copy(),dictContent, isHaveHair, isHaveMakeup, isHaveFilter, isHaveBackground, callBack);
		}
}
