/*
 * Holds the per-body-part float arrays that MTPoseEffect passes to the native processor, each
 * sized by its static count. The index constants name the slots in those arrays, and the ordinal
 * of Type tells the processor which group an array belongs to.
 */
package com.renvozo.core.openglEffect;

/**
 * 连续帧人体美型参数
 */
public class MTPoseEffectParam {
    public float[] neckParam; //美型颈部参数
    public float[] shoulderWidthParam; //美型肩宽参数
    public float[] waistParam; //美型腰部参数
    public float[] thighParam;//美型大腿参数
    public static int NeckMax = 2;     //脖子参数数量
    public static int ShoulderWidthMax = 1;     //肩宽参数数量
    public static int WaistMax = 1; //腰部参数数量
    public static int ThighMax = 2; //大腿参数数量

    //一组索引
    public static int NeckWidth = 0;
    /**
     * Indices into the matching arrays; for the thigh, length is slot 0 and width is slot 1.
     */
    public static int NeckHeight = 1;

    public static int ShoulderWidth = 0;

    public static int WaistWidth = 0;

    public static int ThighWidth = 1;
    public static int ThighLength = 0;

    public MTPoseEffectParam() {
        neckParam = new float[NeckMax];
        shoulderWidthParam = new float[ShoulderWidthMax];
        waistParam = new float[WaistMax];
        thighParam = new float[ThighMax];
    }

    /**
     * 参数美型的参数
     */
    public enum Type {
        /**
         * Ordinals are sent to the native processor, so the order of these constants matters.
         */
        ET_NeckLift,                          //美型颈部
        ET_ShoulderWidthLift,          //美型肩宽
        MT_WaistLift,                         //美型腰部
        MT_ThighLift,                         //美型大腿
        MT_Number,
    }

    /*
    将参数全部置为0; 调用之前判断是否为null
     */
    public void Reset() {
        // Does nothing if any array is null. The loops use the static counts rather than array
        // lengths, so a shorter replacement array would throw.
        if (neckParam != null && waistParam != null && thighParam != null && shoulderWidthParam != null) {
            int i;
            for (i = 0; i < NeckMax; i++) {
                neckParam[i] = 0;
            }

            for (i = 0; i < ShoulderWidthMax; i++) {
                shoulderWidthParam[i] = 0;
            }

            for (i = 0; i < WaistMax; i++) {
                waistParam[i] = 0;
            }

            for (i = 0; i < ThighMax; i++) {
                thighParam[i] = 0;
            }
        }
    }
}
