/*
 * Runs native processing of a source image together with a matting mask and reports a rectangle
 * computed on the native side. Each public method first requires the source and matting images to
 * have equal width and height. When a MteDict config is given, it then flattens it with readConfig
 * into a fixed-order int array and builds a material path from configDir and the suCaiName entry.
 * The source, mask, path, array and a four-float output buffer go to a native method. Afterwards
 * the buffer is rounded into the caller's Rect, if one was passed. Overloads differ in whether the
 * source is a NativeBitmap or an android Bitmap and whether a boolean or a result Bitmap is
 * returned.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

public class MteCutoutEffectProcessor extends NativeBaseClass {
    public boolean processLineWithMaskCrop(NativeBitmap srcMap, Bitmap matting ,MteDict config, String configDir, Rect cropInOb) {
        // A size mismatch returns false before any config is read or native code runs, so cropInOb
        // is left untouched in that case.
        if(srcMap.getWidth()!=matting.getWidth() || srcMap.getHeight() != matting.getHeight()){
            //matting image not match
            return false;
        }

        int[] nativeConfig=null;
        String suCaiPath = null;
        if(config!=null) {
            // With no config, both nativeConfig and suCaiPath stay null and are passed to native
            // code as null.
            nativeConfig=readConfig(config);

            String suCaiName = config.stringValueForKey("suCaiName");
            // Only a non-empty name is joined to configDir with a slash: for example, configDir
            // "dir" and suCaiName "line.png" give "dir/line.png". An empty or missing name is
            // forwarded unchanged as "" or null.
            if (suCaiName != null && !suCaiName.isEmpty()) {
                suCaiPath = configDir+"/"+suCaiName;
            } else {
                suCaiPath = suCaiName;
            }
        }

        // The code reads this buffer as left, top, width and height; if the native call writes
        // nothing, the zeros from allocation turn cropInOb into an empty rectangle at the origin.
        float[] outRect = new float[4];
        boolean ret = nativeProcessLineWithMaskCrop(srcMap == null ? 0 : srcMap.nativeInstance(), matting, suCaiPath, nativeConfig, outRect);

        if (cropInOb != null) {
            // Adding 0.5 before the int cast rounds non-negative values to the nearest integer,
            // and negative values truncate toward zero instead. For example, {10.4, 20.6, 99.5,
            // 50.2} gives left 10, top 21, right 10 + 100 = 110 and bottom 21 + 50 = 71.
            cropInOb.left = (int) (outRect[0] + 0.5f);
            cropInOb.top = (int) (outRect[1] + 0.5f);
            cropInOb.right = cropInOb.left + (int) (outRect[2] + 0.5f);
            cropInOb.bottom = cropInOb.top + (int) (outRect[3] + 0.5f);
        }

        return ret;
    }
    private native boolean nativeProcessLineWithMaskCrop(long bmp, Bitmap matting
            , String suCaiPath, int[] nativeConfig, float[] outRect);

    /**
     * Same checks, config handling and rectangle rounding as the NativeBitmap overload, but the
     * source stays an android Bitmap and whatever Bitmap the native call returns is passed back as
     * is; a size mismatch returns null.
     */
    public Bitmap processLineWithMaskCrop(Bitmap srcMap, Bitmap matting ,MteDict config, String configDir, Rect cropInOb) {
        if(srcMap.getWidth()!=matting.getWidth() || srcMap.getHeight() != matting.getHeight()){
            //matting image not match
            return null;
        }

        int[] nativeConfig=null;
        String suCaiPath = null;
        if(config!=null) {
            nativeConfig=readConfig(config);

            String suCaiName = config.stringValueForKey("suCaiName");
            if (suCaiName != null && !suCaiName.isEmpty()) {
                suCaiPath = configDir+"/"+suCaiName;
            } else {
                suCaiPath = suCaiName;
            }
        }

        float[] outRect = new float[4];
        Bitmap bitmap = nativeProcessLineWithMaskCrop_bitmap(srcMap, matting, suCaiPath, nativeConfig, outRect);

        if (cropInOb != null) {
            cropInOb.left = (int) (outRect[0] + 0.5f);
            cropInOb.top = (int) (outRect[1] + 0.5f);
            cropInOb.right = cropInOb.left + (int) (outRect[2] + 0.5f);
            cropInOb.bottom = cropInOb.top + (int) (outRect[3] + 0.5f);
        }

        return bitmap;
    }
    private native Bitmap nativeProcessLineWithMaskCrop_bitmap(Bitmap srcMap, Bitmap matting
            , String suCaiPath, int[] nativeConfig, float[] outRect);



    /**
     * Same flow as processLineWithMaskCrop but calls nativeProcessLineWithMask; here the caller's
     * Rect is named outRect and the float buffer outRectF.
     */
    public boolean processLineWithMask(NativeBitmap srcMap, Bitmap matting ,MteDict config, String configDir, Rect outRect) {
        if(srcMap.getWidth()!=matting.getWidth() || srcMap.getHeight() != matting.getHeight()){
            //matting image not match
            return false;
        }

        int[] nativeConfig=null;
        String suCaiPath = null;
        if(config!=null) {
            nativeConfig=readConfig(config);

            String suCaiName = config.stringValueForKey("suCaiName");
            if (suCaiName != null && !suCaiName.isEmpty()) {
                suCaiPath = configDir+"/"+suCaiName;
            } else {
                suCaiPath = suCaiName;
            }
        }

        float[] outRectF = new float[4];
        boolean ret = nativeProcessLineWithMask(srcMap == null ? 0 : srcMap.nativeInstance(),  matting, suCaiPath, nativeConfig, outRectF);

        if(outRect != null) {
            outRect.left = (int) (outRectF[0] + 0.5f);
            outRect.top = (int) (outRectF[1] + 0.5f);
            outRect.right = outRect.left + (int)(outRectF[2] + 0.5f);
            outRect.bottom = outRect.top + (int)(outRectF[3] + 0.5f);
        }

        return ret;
    }

    private native boolean nativeProcessLineWithMask(long bmp, Bitmap matting
            , String suCaiPath, int[] nativeConfig, float[] outRect);

    /**
     * Android Bitmap variant of processLineWithMask; mismatched sizes return null, and the Rect is
     * filled only after the native call.
     */
    public Bitmap processLineWithMask(Bitmap srcMap, Bitmap matting ,MteDict config, String configDir, Rect outRect) {
        if(srcMap.getWidth()!=matting.getWidth() || srcMap.getHeight() != matting.getHeight()){
            //matting image not match
            return null;
        }

        int[] nativeConfig=null;
        String suCaiPath = null;
        if(config!=null) {
            nativeConfig=readConfig(config);

            String suCaiName = config.stringValueForKey("suCaiName");
            if (suCaiName != null && !suCaiName.isEmpty()) {
                suCaiPath = configDir+"/"+suCaiName;
            } else {
                suCaiPath = suCaiName;
            }
        }

        float[] outRectF = new float[4];
        Bitmap dst = nativeProcessLineWithMask_bitmap(srcMap, matting, suCaiPath, nativeConfig, outRectF);

        if(outRect != null) {
            outRect.left = (int) (outRectF[0] + 0.5f);
            outRect.top = (int) (outRectF[1] + 0.5f);
            outRect.right = outRect.left + (int)(outRectF[2] + 0.5f);
            outRect.bottom = outRect.top + (int)(outRectF[3] + 0.5f);
        }

        return dst;
    }

    private native Bitmap nativeProcessLineWithMask_bitmap(Bitmap srcMap, Bitmap matting
            , String suCaiPath, int[] nativeConfig, float[] outRect);


    public boolean processLineWithMask_MTXXCloundFilter(NativeBitmap srcMap,NativeBitmap matting
            ,MteDict config,String configDir,Rect cropInOb){
        // Null source or mask images return false here alongside the size check; both are
        // NativeBitmaps sent by handle to nativeProcessLineWithMask2.
        if(srcMap==null || matting == null || srcMap.getWidth() != matting.getWidth() || srcMap.getHeight() != matting.getHeight()){
            return false;
        }

        int[] nativeConfig=null;
        String suCaiPath=null;
        if(config!=null){
            nativeConfig=readConfig(config);
            String suCaiName=config.stringValueForKey("suCaiName");
            if(suCaiName != null && !suCaiName.isEmpty()){
                suCaiPath = configDir+"/"+suCaiName;
            } else {
                suCaiPath = suCaiName;
            }
        }

        float[] outRect =new float[4];
        boolean ret=nativeProcessLineWithMask2(srcMap.nativeInstance(),matting.nativeInstance(),suCaiPath,nativeConfig,outRect);
        if(cropInOb!=null){
            cropInOb.left= (int) (outRect[0]+0.5f);
            cropInOb.top = (int) (outRect[1] + 0.5f);
            cropInOb.right = cropInOb.left + (int) (outRect[2] + 0.5f);
            cropInOb.bottom = cropInOb.top + (int) (outRect[3] + 0.5f);
        }

        return ret;
    }
    private native boolean nativeProcessLineWithMask2(long src,long mask
            ,String suCaiPath,int[] config,float[] outRect);

    /**
     * Flattens config into a 20-entry int array whose positions carry the meaning, since native
     * code receives only the array, so entries must not be reordered. Each key is read only when
     * objectForKey finds it, so missing keys keep their defaults, and booleans become 1 or 0. An
     * empty config yields fourteen zeros, then 1 for isNeedCutout, then 250, 250 and 250 for the
     * internally colour keys, then 0 for isNeedExternalExpansion and 1 for isLToR.
     */
    private int[] readConfig(MteDict config){
        int lineType=0,lineVolume=0,lineColor=0,lineBlur=0,cornerWidth=0,cornerSize=0;
        int cornerVolume=0,cornerRedColor=0,cornerGreenColor=0,cornerBlueColor=0,materialImageType=0;
        int cornerColor1=0,cornerColor2=0,cornerColor3=0;
        boolean bCutOutBG=true;

        int bodyColor1= 250;
        int bodyColor2= 250;
        int bodyColor3= 250;
        boolean externalExpansion=false ;
        boolean leftToRight = true;
        if(config.objectForKey("type")!=null){
            lineType= config.intValueForKey("type");
        }
        if(config.objectForKey("threshold")!=null){
            lineVolume=config.intValueForKey("threshold");
        }
        if(config.objectForKey("outer")!=null){
            lineColor=config.intValueForKey("outer");
        }
        if(config.objectForKey("lineWidth")!=null){
            lineBlur=config.intValueForKey("lineWidth");
        }
        if(config.objectForKey("smootLevel")!=null){
            cornerWidth=config.intValueForKey("smootLevel");
        }
        if(config.objectForKey("threshold2")!=null){
            materialImageType=config.intValueForKey("threshold2");
        }
        if(config.objectForKey("RValue")!=null){
            cornerColor1=config.intValueForKey("RValue");
        }
        if(config.objectForKey("GValue")!=null){
            cornerColor2=config.intValueForKey("GValue");
        }
        if(config.objectForKey("BValue")!=null){
            cornerColor3=config.intValueForKey("BValue");
        }
        if(config.objectForKey("suCaiSize")!=null){
            cornerSize=config.intValueForKey("suCaiSize");
        }
        if(config.objectForKey("pointOuter")!=null){
            cornerVolume=config.intValueForKey("pointOuter");
        }
        if(config.objectForKey("RValue1")!=null){
            cornerRedColor=config.intValueForKey("RValue1");
        }
        if(config.objectForKey("GValue1")!=null){
            cornerGreenColor=config.intValueForKey("GValue1");
        }
        if(config.objectForKey("BValue1")!=null){
            cornerBlueColor=config.intValueForKey("BValue1");
        }
        if(config.objectForKey("isNeedCutout")!=null){
            bCutOutBG=config.booleanValueForKey("isNeedCutout");
        }
        if(config.objectForKey("internallyRValue")!=null){
            bodyColor1=config.intValueForKey("internallyRValue");
        }
        if(config.objectForKey("internallyGValue")!=null){
            bodyColor2=config.intValueForKey("internallyGValue");
        }
        if(config.objectForKey("internallyBValue")!=null){
            bodyColor3=config.intValueForKey("internallyBValue");
        }
        if(config.objectForKey("isNeedExternalExpansion")!=null){
            externalExpansion=config.booleanValueForKey("isNeedExternalExpansion");
        }
        if(config.objectForKey("isLToR")!=null){
            leftToRight=config.booleanValueForKey("isLToR");
        }
        // Index order: 0 type, 1 threshold, 2 outer, 3 lineWidth, 4 smootLevel, 5 threshold2, 6 to
        // 8 RValue, GValue and BValue, 9 suCaiSize, 10 pointOuter, 11 to 13 RValue1, GValue1 and
        // BValue1, 14 isNeedCutout, 15 to 17 the internally R, G and B values, 18
        // isNeedExternalExpansion, and 19 isLToR.
        return new int[]{lineType, lineVolume, lineColor, lineBlur, cornerWidth,materialImageType,cornerColor1
                ,cornerColor2,cornerColor3,cornerSize,cornerVolume,cornerRedColor,cornerGreenColor,cornerBlueColor
                ,(bCutOutBG?1:0),bodyColor1, bodyColor2, bodyColor3,(externalExpansion?1:0),leftToRight?1:0};
    }
}
