/*
 * Counts the faces that Android's FaceDetector finds in an image file, after dropping faces that
 * sit too close to an edge or are too small for the full-size image. Detection runs on the bitmap
 * from BitmapUtil.loadBitmap, while the area test scales back to the dimensions read first into
 * originSize.
 */
package com.renvozo.meiyin.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

public class FaceDetectUtil {

    /**
     * 统计图片中符合条件的人脸个数，以下人脸会被丢弃：<br>
     * 1. 人脸中点左边或右边不足 EyesDistance 像素，上边或下边不足 1.8 * EyesDistance 像素；<br>
     * 2. 按原图尺寸换算后，估算的人脸面积与图片面积之比小于 0.0045。<br>
     *
     * @param picPath 图片路径
     * @return 图片中人脸个数
     */
    public static int findFace(String picPath) {
        int originSize[] = BitmapUtil.getBitmapWidthAndHeightByUri(picPath);

        Bitmap bitmap = BitmapUtil.loadBitmap(picPath, 1000, 1000, true);

        // FaceDetector needs an even bitmap width, so an odd width loses its last column.
        if (bitmap.getWidth() % 2 != 0) {
            // 如果宽度不是2的倍数则裁剪到2的整数倍
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
        }
        System.currentTimeMillis();
        int maxFace = 100; // 最大查找个数
        // findFaces fills at most maxFace slots and returns how many it filled; only indexes below
        // num are read.
        FaceDetector.Face[] aFace = new FaceDetector.Face[maxFace];
        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), maxFace);
        int num = faceDetector.findFaces(bitmap, aFace);

        // ---------- Start deal with faces ----------
        PointF tmpPointF = new PointF();
        // tmpNum starts at the detected count and drops by one for each face nulled by either
        // test, so a face that fails both tests is still subtracted once.
        int tmpNum = num;
        for (int j = 0; j < num; j++) {
            float eyesDistance = aFace[j].eyesDistance();
            aFace[j].getMidPoint(tmpPointF);
            // The edge test works in the loaded bitmap's pixels, unlike the area test below.
            if (tmpPointF.x < eyesDistance) {
                aFace[j] = null;
            } else if (tmpPointF.y < eyesDistance * 1.8f) {
                aFace[j] = null;
            } else if (bitmap.getWidth() - tmpPointF.x < eyesDistance) {
                aFace[j] = null;
            } else if (bitmap.getHeight() - tmpPointF.y < eyesDistance * 1.8f) {
                aFace[j] = null;
            }

            // Scales eye distance back to original pixels. With originSize[0] 4000 and a 1000 px bitmap,
            // 50 becomes 200, giving 200² × 7.2 = 288000. Against 4000 × 3000 that is 0.024, which
            // is kept.
            eyesDistance = eyesDistance / (bitmap.getWidth() * 1.0f / originSize[0]);
            if (eyesDistance * eyesDistance * 4 * 1.8f / (originSize[0] * originSize[1]) < 0.0045) {
                // 人脸面积占图片面积比例过小，丢弃
                aFace[j] = null;
            }

            if (aFace[j] == null) {
                tmpNum--;
            }
        }

        // The bitmap is recycled once counting ends, since no Face object is read after this.
        bitmap.recycle();

        return tmpNum;
    }
}
