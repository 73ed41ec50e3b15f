/*
 * Carries a photo update as mutable public fields: the source path, its Bitmap and NativeBitmap
 * forms, and flags for init origin, no-background comics and an empty style list.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

public class SetPhotoEvent {
    /** 原图路径 */
    public String        mPath;
    /** 原图的bitmap */
    public Bitmap        mOriginalBitmap;
    /** 原图的NativeBitmap */
    public NativeBitmap  mOriginalNativeBitmap;
    /** 是否是初始化时设置的 */
    public boolean       mIsFromInit;
    /** 是否为无背景漫画 */
    public boolean       mIsNoBgComics;
    /** 美绘风格列表是否为空(true-为空) */
    public boolean       mIsEmptyStyleList;


    /**
     * The parameters shadow the fields of the same name, so each assignment has to go through
     * this; all six values are stored exactly as given.
     */
    public SetPhotoEvent(String mPath, Bitmap mOriginalBitmap,
            NativeBitmap mOriginalNativeBitmap, boolean mIsFromInit,
            boolean mIsNoBgComics, boolean mIsEmptyStyleList) {
        this.mPath = mPath;
        this.mOriginalBitmap = mOriginalBitmap;
        this.mOriginalNativeBitmap = mOriginalNativeBitmap;
        this.mIsFromInit = mIsFromInit;
        this.mIsNoBgComics = mIsNoBgComics;
        this.mIsEmptyStyleList = mIsEmptyStyleList;
    }
}
