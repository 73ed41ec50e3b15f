package com.renvozo.core.openglEffect;

/**
 * 单帧人脸美型参数
 */
public class MTTuneEffectParam {
    /**
     * Array lengths are fixed by the Max counts below.
     */
    public int faceID = -1;         //人脸索引
    public float[] eyeParam;        //眼睛参数
    public float[] noseParam;       //鼻子参数
    public float[] mouthParam;      //嘴巴参数
    public float[] faceParam;       //脸型参数
    public static int EyeMax = 2;
    public static int NoseMax = 2;
    public static int MouthMax = 2;
    public static int FaceMax = 2;

    public MTTuneEffectParam() {
        eyeParam = new float[EyeMax];
        noseParam = new float[NoseMax];
        mouthParam = new float[MouthMax];
        faceParam = new float[FaceMax];
    }

    /**
     * 参数美型的参数; the ordinals are sent to the native processor.
     */
    public enum Type {
        MT_EyeLift,      //眼睛
        MT_NoseLift,     //鼻子
        MT_MouthLift,    //嘴巴
        MT_FaceLift,     //脸型
        MT_Number,
    }

    /*
    将参数全部置为0
     */
    public void Reset() {
        java.util.Arrays.fill(eyeParam, 0);
        java.util.Arrays.fill(noseParam, 0);
        java.util.Arrays.fill(mouthParam, 0);
        java.util.Arrays.fill(faceParam, 0);
    }
}
