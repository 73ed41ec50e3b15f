/*
 * Holds one makeup effect's settings twice: in Java fields and in a native object created through
 * nativeCreate when the instance is built. Each setter first pushes its value to the native object
 * by that handle and then stores the Java copy; getters read only the Java copies. Effect parts
 * and face parts are registered natively by their own handles. setFacePartAlpha copies this
 * effect's per-type alpha ranges into each face part and then notifies the native side. Set the
 * alpha ranges and the face parts before calling it, because it reads their current values.
 * finalize releases the native object.
 */
package com.renvozo.makeup.core;

import java.util.ArrayList;
import java.util.Iterator;

public class MakingUpeffect {
    /**
     * Every native setter takes the int handle from nativeCreate as its first argument.
     */
    private static native void nsetmaxbeautialpha(int nativeInstance, int value);

    private static native void nsetmaxblusheralpha(int nativeInstance, int value);

    private static native void nsetmaxdefaulalpha(int nativeInstance, int value);

    private static native void nsetmaxeyealpha(int nativeInstance, int value);

    private static native void nsetmaxeyebowalpha(int nativeInstance, int value);

    private static native void nsetmaxeyeholealpha(int nativeInstance, int value);

    private static native void nsetmaxglobalLutalpha(int nativeInstance, int value);

    private static native void nsetmaxmouthalpha(int nativeInstance, int value);

    private static native void nsetminbeautialpha(int nativeInstance, int value);

    private static native void nsetminblusheralpha(int nativeInstance, int value);

    private static native void nsetmindefaulalpha(int nativeInstance, int value);

    private static native void nsetmineyealpha(int nativeInstance, int value);

    private static native void nsetmineyebowalpha(int nativeInstance, int value);

    private static native void nsetmineyeholealpha(int nativeInstance, int value);

    private static native void nsetminglobalLutalpha(int nativeInstance, int value);

    private static native void nsetminmouthalpha(int nativeInstance, int value);

    private static native void nsetname(int nativeInstance, String name);

    private static native void nsetweight(int nativeInstance, int weight);

    /**
     * Releases the native object; only finalize calls it.
     */
    private static native void finalizer(int instance);

    private static native int nativeCreate();

    private static native void nishaveFrontLuts(int nativeInstance, boolean have);

    private static native void nishaveGlobalLuts(int nativeInstance, boolean have);

    private static native void nishaveyebowpoint(int nativeInstance, boolean have);

    /**
     * Takes only the handle, so the Java face parts must already be registered and updated when it
     * runs.
     */
    private static native void nsetfacepartalpha(int nativeInstance);

    private static native void nseteyebowpoint(int nativeInstance, int[] points);

    private static native void nsetfrontlut(int nativeInstance, String FrontLut);

    private static native void nsetglobalut(int nativeInstance, String GlobalLut);

    private static native void nsetid(int nativeInstance, int ID);

    private static final String TAG = "MakingUpeffect";
    private String FrontLut;
    private String GlobalLut;
    private boolean HaveFrontLut;
    private boolean HaveGlobalLut = false;
    /**
     * Lookup table for setWeight: the stored weight is the index of the matching entry, e.g. 15
     * gives 3 and 40 gives 24. There are 25 entries and no duplicates.
     */
    private int[] MK_Order = new int[]{4, 5, 7, 15, 16, 18, 19, 21, 3, 20, 32, 33, 34, 35, 36, 37, 6, 9, 13, 14, 29, 31, 38, 39, 40};
    /**
     * These Java defaults are not sent to the native object; only setter calls reach it. Most
     * ranges start at 0..100, while the blusher and global LUT fields have no initializer and
     * start at 0..0.
     */
    private int MaxBeautiAlpha = 100;
    private int MaxBlusherAlpha;
    private int MaxDefauleAlpha = 100;
    private int MaxEyeAlpha = 100;
    private int MaxEyeBowAlpha = 100;
    private int MaxEyeHoleAlpha = 100;
    private int MaxGlobalLutAlpha;
    private int MaxMouthAlpha = 100;
    private int MinBeautiAlpha = 0;
    private int MinBlusherAlpha;
    private int MinDefauleAlpha = 0;
    private int MinEyeAlpha = 0;
    private int MinEyeBowAlpha = 0;
    private int MinEyeHoleAlpha = 0;
    private int MinGlobalLutAlpha;
    private int MinMouthAlpha = 0;
    private String Name;
    private int Weight;
    /**
     * -1 marks "not set yet"; these two values live only in Java and have no native setter.
     */
    private int mCurrentBeautyAlpha = -1;
    private int mCurrentMuAlpha = -1;
    /**
     * Public and mutable: only replacing the list through setEffectPart registers its parts
     * natively, and adding to it directly does not.
     */
    public ArrayList<EffectPart> effectPart = new ArrayList();
    private int[] EyeBowPoints = null;
    public ArrayList<FacePart> facePart = new ArrayList();
    private boolean HaveEyeBowPoint = false;
    private int ID = 0;
    /**
     * Created during field initialisation, so every instance owns its own native object from
     * construction on.
     */
    protected final int nativeInstance = nativeCreate();

    private static native void nativeAddEffectPart(int nativeInstance, int effectPart);

    private static native void nativeAddFacePart(int nativeInstance, int facePart);

    @Override
    protected void finalize() throws Throwable {
        try {
            // super.finalize runs even if the native release throws.
            finalizer(this.nativeInstance);
        } finally {
            super.finalize();
        }
    }

    public int getCurrentBeautyAlpha() {
        return this.mCurrentBeautyAlpha;
    }

    public int getCurrentMuAlpha() {
        return this.mCurrentMuAlpha;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<EffectPart> getEffectPart() {
        return this.effectPart;
    }

    /**
     * The same array the caller passed to setEyeBowPoints.
     */
    public int[] getEyeBowPoints() {
        return this.EyeBowPoints;
    }

    public ArrayList<FacePart> getFacePart() {
        return this.facePart;
    }

    public String getFrontlLut() {
        return this.FrontLut;
    }

    public String getGlobalLut() {
        return this.GlobalLut;
    }

    public int getID() {
        return this.ID;
    }

    public int getMaxBeautiAlpha() {
        return this.MaxBeautiAlpha;
    }

    public int getMaxDefauleAlpha() {
        return this.MaxDefauleAlpha;
    }

    public int getMaxEyeAlpha() {
        return this.MaxEyeAlpha;
    }

    public int getMaxEyeBowAlpha() {
        return this.MaxEyeBowAlpha;
    }

    public int getMaxEyeHoleAlpha() {
        return this.MaxEyeHoleAlpha;
    }

    public int getMaxGlobalLutAlpha() {
        return this.MaxGlobalLutAlpha;
    }

    public int getMaxMouthAlpha() {
        return this.MaxMouthAlpha;
    }

    public int getMinBeautiAlpha() {
        return this.MinBeautiAlpha;
    }

    public int getMinDefauleAlpha() {
        return this.MinDefauleAlpha;
    }

    public int getMinEyeAlpha() {
        return this.MinEyeAlpha;
    }

    public int getMinEyeBowAlpha() {
        return this.MinEyeBowAlpha;
    }

    public int getMinEyeHoleAlpha() {
        return this.MinEyeHoleAlpha;
    }

    public int getMinGlobalLutAlpha() {
        return this.MinGlobalLutAlpha;
    }

    public int getMinMouthAlpha() {
        return this.MinMouthAlpha;
    }

    public String getName() {
        return this.Name;
    }

    public int getWeight() {
        return this.Weight;
    }

    public boolean isHaveEyeBowPoint() {
        return this.HaveEyeBowPoint;
    }

    public boolean isHaveGlobalLut() {
        return this.HaveGlobalLut;
    }

    public boolean isHavFrontLut() {
        return this.HaveFrontLut;
    }

    public void setCurrentBeautyAlpha(int beautyLevel) {
        this.mCurrentBeautyAlpha = beautyLevel;
    }

    public void setCurrentMuAlpha(int muLevel) {
        this.mCurrentMuAlpha = muLevel;
    }

    public void setEffectPart(ArrayList<EffectPart> effectPart) {
        // A null list is ignored and the current list is kept. nativeAddEffectPart runs once per
        // element on each call, so passing the same list twice repeats those calls.
        if (effectPart != null) {
            Iterator it = effectPart.iterator();
            while (it.hasNext()) {
                nativeAddEffectPart(this.nativeInstance, ((EffectPart) it.next()).nativeInstance);
            }
            this.effectPart = effectPart;
        }
    }

    public void setEyeBowPoints(int[] eyeBowPoints) {
        // The native call comes first; the Java field keeps the caller's array itself.
        nseteyebowpoint(this.nativeInstance, eyeBowPoints);
        this.EyeBowPoints = eyeBowPoints;
    }

    public void setFacePart(ArrayList<FacePart> facePart) {
        // Same rules as setEffectPart: a null list changes nothing, and each element's handle is
        // added natively on each call.
        if (facePart != null) {
            Iterator it = facePart.iterator();
            while (it.hasNext()) {
                nativeAddFacePart(this.nativeInstance, ((FacePart) it.next()).nativeInstance);
            }
            this.facePart = facePart;
        }
    }

    // Applies the alpha range matching each face part's makeup type; some types keep their own range.
    public void setFacePartAlpha() {
        for (int i = 0; i < this.facePart.size(); i++) {
            switch (this.facePart.get(i).getMUType()) {
                // These types keep whatever range the face part already had.
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 9:
                    break;
                // Blusher range. With the field defaults it is 0..0 unless the blusher setters
                // were called.
                case 4:
                    this.facePart.get(i).setMinAlpha(getMinBlusherAlpha());
                    this.facePart.get(i).setMaxAlpah(getMaxBlusherAlpha());
                    break;
                // Types 5 and 12 share the mouth range.
                case 5:
                case 12:
                    this.facePart.get(i).setMinAlpha(getMinMouthAlpha());
                    this.facePart.get(i).setMaxAlpah(getMaxMouthAlpha());
                    break;
                case 8:
                    this.facePart.get(i).setMinAlpha(getMinEyeAlpha());
                    this.facePart.get(i).setMaxAlpah(getMaxEyeAlpha());
                    break;
                case 10:
                    this.facePart.get(i).setMinAlpha(getMinEyeBowAlpha());
                    this.facePart.get(i).setMaxAlpah(getMaxEyeBowAlpha());
                    break;
                case 11:
                    this.facePart.get(i).setMinAlpha(getMinEyeHoleAlpha());
                    this.facePart.get(i).setMaxAlpah(getMaxEyeHoleAlpha());
                    break;
                // Any type not listed, e.g. 3 or 13, gets the default range, which is 0..100
                // unless changed.
                default:
                    this.facePart.get(i).setMinAlpha(getMinDefauleAlpha());
                    this.facePart.get(i).setMaxAlpah(getMaxDefauleAlpha());
                    break;
            }
        }
        // Called only after every Java face part is updated, so the native side reads the new
        // ranges.
        nsetfacepartalpha(this.nativeInstance);
    }

    public void setFrontLut(String frontLut) {
        // If the native call throws, the Java field keeps its old value, because it is assigned
        // second.
        nsetfrontlut(this.nativeInstance, frontLut);
        this.FrontLut = frontLut;
    }

    public void setGlobalLut(String globalLut) {
        nsetglobalut(this.nativeInstance, globalLut);
        this.GlobalLut = globalLut;
    }

    public void setHaveEyeBowPoint(boolean haveEyeBowPoint) {
        nishaveyebowpoint(this.nativeInstance, haveEyeBowPoint);
        this.HaveEyeBowPoint = haveEyeBowPoint;
    }

    public void setHaveFrontLut(boolean frontLut) {
        nishaveFrontLuts(this.nativeInstance, frontLut);
        this.HaveFrontLut = frontLut;
    }

    public void setHaveGlobalLut(boolean globalLut) {
        nishaveGlobalLuts(this.nativeInstance, globalLut);
        this.HaveGlobalLut = globalLut;
    }

    public void setID(int ID) {
        // The native object is updated before the Java copy, as in every setter here.
        nsetid(this.nativeInstance, ID);
        this.ID = ID;
    }

    /**
     * Range values pass through unchecked; nothing compares min with max or keeps them within
     * 0..100.
     */
    public void setMaxBeautiAlpha(int maxBeautiAlpha) {
        nsetmaxbeautialpha(this.nativeInstance, maxBeautiAlpha);
        this.MaxBeautiAlpha = maxBeautiAlpha;
    }

    public void setMaxDefauleAlpha(int maxDefauleAlpha) {
        nsetmaxdefaulalpha(this.nativeInstance, maxDefauleAlpha);
        this.MaxDefauleAlpha = maxDefauleAlpha;
    }

    public void setMaxEyeAlpha(int maxEyeAlpha) {
        nsetmaxeyealpha(this.nativeInstance, maxEyeAlpha);
        this.MaxEyeAlpha = maxEyeAlpha;
    }

    public void setMaxEyeBowAlpha(int maxEyeBowAlpha) {
        nsetmaxeyebowalpha(this.nativeInstance, maxEyeBowAlpha);
        this.MaxEyeBowAlpha = maxEyeBowAlpha;
    }

    public void setMaxEyeHoleAlpha(int maxEyeHoleAlpha) {
        nsetmaxeyeholealpha(this.nativeInstance, maxEyeHoleAlpha);
        this.MaxEyeHoleAlpha = maxEyeHoleAlpha;
    }

    public void setMaxGlobalLutAlpha(int maxGlobalLutAlpha) {
        nsetmaxglobalLutalpha(this.nativeInstance, maxGlobalLutAlpha);
        this.MaxGlobalLutAlpha = maxGlobalLutAlpha;
    }

    public void setMaxMouthAlpha(int maxMouthAlpha) {
        nsetmaxmouthalpha(this.nativeInstance, maxMouthAlpha);
        this.MaxMouthAlpha = maxMouthAlpha;
    }

    public void setMinBeautiAlpha(int minBeauti) {
        nsetminbeautialpha(this.nativeInstance, minBeauti);
        this.MinBeautiAlpha = minBeauti;
    }

    public void setMinDefauleAlpha(int minDefauleAlpha) {
        nsetmindefaulalpha(this.nativeInstance, minDefauleAlpha);
        this.MinDefauleAlpha = minDefauleAlpha;
    }

    public void setMinEyeAlpha(int minEyeAlpha) {
        nsetmineyealpha(this.nativeInstance, minEyeAlpha);
        this.MinEyeAlpha = minEyeAlpha;
    }

    public void setMinEyeBowAlpha(int minEyeBowAlpha) {
        nsetmineyebowalpha(this.nativeInstance, minEyeBowAlpha);
        this.MinEyeBowAlpha = minEyeBowAlpha;
    }

    public void setMinEyeHoleAlpha(int minEyeHoleAlpha) {
        nsetmineyeholealpha(this.nativeInstance, minEyeHoleAlpha);
        this.MinEyeHoleAlpha = minEyeHoleAlpha;
    }

    public void setMinGlobalLutAlpha(int minGlobalLutAlpha) {
        nsetminglobalLutalpha(this.nativeInstance, minGlobalLutAlpha);
        this.MinGlobalLutAlpha = minGlobalLutAlpha;
    }

    public void setMinMouthAlpha(int minMouthAlpha) {
        nsetminmouthalpha(this.nativeInstance, minMouthAlpha);
        this.MinMouthAlpha = minMouthAlpha;
    }

    public void setName(String name) {
        nsetname(this.nativeInstance, name);
        this.Name = name;
    }

    /**
     * 0 by default, because the field has no initializer.
     */
    public int getMinBlusherAlpha() {
        return this.MinBlusherAlpha;
    }

    public void setMinBlusherAlpha(int minBlusherAlpha) {
        nsetminblusheralpha(this.nativeInstance, minBlusherAlpha);
        this.MinBlusherAlpha = minBlusherAlpha;
    }

    public int getMaxBlusherAlpha() {
        return this.MaxBlusherAlpha;
    }

    public void setMaxBlusherAlpha(int maxBlusherAlpha) {
        nsetmaxblusheralpha(this.nativeInstance, maxBlusherAlpha);
        this.MaxBlusherAlpha = maxBlusherAlpha;
    }

    // The stored weight is the position of the given value in MK_Order; unknown values are ignored.
    public void setWeight(int weight) {
        // The scan is linear and stops at the first match. For example, setWeight(3) stores 8, and
        // a value absent from MK_Order, such as 1, leaves both Weight and the native weight
        // unchanged.
        for (int i = 0; i < this.MK_Order.length; i++) {
            if (this.MK_Order[i] == weight) {
                this.Weight = i;
                // The native side receives the index, not the value passed in.
                nsetweight(this.nativeInstance, this.Weight);
                return;
            }
        }
    }
}
