/*
 * Wraps a native makeup engine for one photo at a time. The constructor initialises the JNI side
 * and one shared setting with auto contrast. initWithImage builds a fresh surface for a photo and
 * blends an automatic skin-beauty pass into that photo. switchMakeupEffect loads the source and
 * working bitmaps into the surface, reads makeup effects from a plist file or asset, and assigns
 * one effect to each face. It then asks the surface to render and delivers the result later
 * through SwitchMakeupEffectCallBack. initWithImage must run first, since the other surface calls
 * do nothing while no surface exists.
 */
package com.renvozo.meiyin.util.makeup;

import android.content.Context;
import android.util.Log;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.makeup.core.MakeupJNIConfig;
import com.renvozo.makeup.core.MakeupRender;
import com.renvozo.makeup.core.MakeupSetting;
import com.renvozo.makeup.core.MakeupSurface;
import com.renvozo.makeup.core.MakingUpeffect;
import com.renvozo.makeup.plist.PlistParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

public class MakeupController {
    /**
     * Created per image by initWithImage; while it is null, switchMakeupEffect returns false and
     * setHairBodySkinMask does nothing.
     */
    private MakeupSurface mMakeupSurface = null;
    private Context mContext = null;
    private MakeupSetting mMakeupSetting = null;

    public MakeupController(Context context, String jniLibDirectory) {
        mContext = context;
        // Native setup runs once per controller, before any surface is created.
        MakeupJNIConfig.instance().ndkInit(context, jniLibDirectory);
        mMakeupSetting = new MakeupSetting();
        mMakeupSetting.setAutoContrast(true);//添加自动适应效果
    }

    public void initWithImage(NativeBitmap bitmap, FaceData faceData) {
        if (bitmap == null || faceData == null) {
            return;
        }
        if (mMakeupSurface != null) {
            // The old surface is detached from the listener before it is destroyed, so its errors
            // no longer reach the callback of the current switch.
            mMakeupSurface.setOnGLRunListener(null);
            mMakeupSurface.onDestroy();
        }
        mMakeupSurface = new MakeupSurface();
        mMakeupSurface.setOnGLRunListener(mOnGLRunListener);
        mMakeupSurface.initFaceData(bitmap, faceData);
        NativeBitmap beautyBitmap = mMakeupSurface.autoSkinBeautyProcessor(bitmap, mMakeupSetting);
        try {
            // Only bitmap is kept after this step, so the photo passed in is the image that
            // carries the mix; the fixed weight is 0.68.
            MixingUtil.alphaMix(bitmap, beautyBitmap, 0.68f);//原图和修图画面混合
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The beauty result is recycled whether or not the mix throws, since the exception is
        // caught above. It is null when the engine failed, and the photo is then left unmixed.
        if (beautyBitmap != null) {
            beautyBitmap.recycle();
        }
    }

    /**
     * Tries plistPath first as a file on disk and, if no such file exists, as a path inside the
     * app's assets. Returns null when neither opens, when parsing throws one of the caught
     * exceptions, or when the parse yields null or an empty list. An opened stream is closed in
     * every case.
     */
    protected ArrayList<MakingUpeffect> loadMakeupEffect(String plistPath, Context context) {
        InputStream inputStream = null;
        File file = new File(plistPath);
        if (file.exists()) {
            try {
                inputStream = new FileInputStream(plistPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                inputStream = context.getAssets().open(plistPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (inputStream == null) {
            Log.e("CloudFilter", "failed to parse plist, could not find file: " + plistPath);
            return null;
        }
        try {
            ArrayList<MakingUpeffect> shapeMakingUpeffects = PlistParser.parse(inputStream, plistPath, "");
            if (shapeMakingUpeffects != null && shapeMakingUpeffects.size() > 0) {
                return shapeMakingUpeffects;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Only the surface is destroyed; the native config and mMakeupSetting stay for a later
     * initWithImage.
     */
    public void release() {
        if (mMakeupSurface != null) {
            mMakeupSurface.onDestroy();
        }
    }

    public void setHairBodySkinMask(NativeBitmap hairMask) {
        if (mMakeupSurface != null && hairMask != null) {
            mMakeupSurface.setHairBodySkinMask(hairMask);
            // A render is requested here so the new mask takes effect without a separate call.
            mMakeupSurface.requestRender();
        }
    }

    /**
     * 设置材料所在的文件夹
     */
    public void setMaterialDir(String materialDir) {
        MakeupJNIConfig.instance().setMaterialDir(materialDir);
    }

    /**
     * Returns true only when every input is present, the plist gives at least one effect and no
     * face is stopped by a null effect; the rendered bitmap then arrives later through callBack. A
     * null effect fails the switch with code 4 only when a callback is given; without one that
     * face is skipped.
     */
    public boolean switchMakeupEffect(NativeBitmap srcBitmap, final NativeBitmap procBitmap,
                                      FaceData faceData, String makeupPlistPath, SwitchMakeupEffectCallBack callBack) {
        if (mMakeupSurface != null && srcBitmap != null && procBitmap != null
                && mMakeupSetting != null && faceData != null && makeupPlistPath != null) {
            mMakeupSurface.loadImage(srcBitmap, procBitmap, mMakeupSetting, null);
            //加载美妆
            ArrayList<MakingUpeffect> makeupEffectList = loadMakeupEffect(makeupPlistPath, mContext);
            if (makeupEffectList == null) {
                return false;
            }
            // Effects go to faces in turn and wrap around: with 2 effects and 3 faces, faces 0, 1
            // and 2 get effects 0, 1 and 0.
            int offset = 0;
            int makeupCount = makeupEffectList.size();
            for (int i = 0; i < faceData.getFaceCount(); i++) {
                if (offset >= makeupCount) {
                    offset = 0;
                }
                MakingUpeffect effect = makeupEffectList.get(offset);
                offset++;
                if (effect != null) {
                    mMakeupSurface.setMuEffect(effect, i);
                    // An alpha of -1 from the effect is replaced by a default of 80.
                    mMakeupSurface.setMuEffectAlpha(effect.getCurrentMuAlpha() == -1 ? 80f : effect.getCurrentMuAlpha(), i);
                } else if (callBack != null) {
                    callBack.switchMakeupEffectFailed(4);
                    return false;
                }
            }
            // Stored so that errors reported through mOnGLRunListener reach the callback of the
            // latest switch; the field is volatile because onError may arrive on another thread.
            mSwitchMakeupEffectCallBack = callBack;
            mMakeupSurface.updateMuEffect((nativeBitmap, time) -> {
                // A null rendered bitmap produces no success call, so the caller hears nothing
                // from this path.
                if (callBack != null && nativeBitmap != null) {
                    callBack.switchMakeupEffectSuccess(nativeBitmap);
                }
            });
            return true;
        }
        return false;

    }

    private volatile SwitchMakeupEffectCallBack mSwitchMakeupEffectCallBack = null;

    /**
     * Attached to each surface in initWithImage; only onError does any work.
     */
    private MakeupRender.OnGLRunListener mOnGLRunListener = new MakeupRender.OnGLRunListener() {
        @Override
        public void onSurfaceCreated() {

        }

        @Override
        public void onError(int error) {
            if (mSwitchMakeupEffectCallBack != null) {
                mSwitchMakeupEffectCallBack.switchMakeupEffectFailed(error);
            }
        }
    };

    public interface SwitchMakeupEffectCallBack {
        void switchMakeupEffectSuccess(NativeBitmap bitmap);

        void switchMakeupEffectFailed(int error);
    }
}
