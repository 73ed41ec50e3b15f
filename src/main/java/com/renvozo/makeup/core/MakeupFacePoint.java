/*
 * Maps between a face's key-point list and named points, and lists integer codes for makeup types.
 * ArrayList2HashMap picks 32 points out of a list by fixed index and keys them by name.
 * HashMap2ArrayList writes named points back into those same list slots. Both methods rely on
 * adjustAll and adjustInt having the same length and matching order, since entry i of one pairs
 * with entry i of the other. The shorter name arrays regroup adjustAll's names by eye, eyebrow and
 * mouth in the same order, except adjustEyePupil, whose names neither method reads.
 */
package com.renvozo.makeup.core;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;

public class MakeupFacePoint {
	/**
	 *  Define the type of makeup
	 */
	public static int MUFACE_COMMON = 0;
	public static int MUFACE_EYEBROW = 1;
	public static int MUFACE_EYEPUPIL = 2;
	public static int MUFACE_NOISE = 3;
	public static int MUFACE_BLUSHER = 4;
	public static int MUFACE_MOUTH_TINT = 5;
	public static int MUFACE_HIGHTLIGHT = 6;
	public static int MUFACE_LEFT_EYE = 7;
	public static int MUFACE_RIGHT_EYE = 8;
	public static int MUFACE_LEFT_EYEBROW = 9;
	public static int MUFACE_RIGHT_EYEBROW = 10;
	public static int MUFACE_EYEHOLE = 11;
	public static int MUFACE_MOUTH_THICK = 12;
	public static int MUFACE_WIPE_LEFT_EYEBROW = 13;
	public static int MUFACE_WIPE_RIGHT_EYEBROW = 14;
	public static int MUFACE_MUSTACHE = 15;
	public static int MUFACE_FOREHEAD = 16;
	public static int MUFACE_EYE_AROUND = 17;

	public static int MUFACE_ROLLEYE_LEFT_LEFT = 18;
	public static int MUFACE_ROLLEYE_LEFT_MIDDLE = 19;
	public static int MUFACE_ROLLEYE_LEFT_RIGHT = 20;
	public static int MUFACE_MOUTH_SOFT = 21;
	public static int MUFACE_MOUTH_MATTE = 22;
	public static int MUFACE_LOGO = 23;
	public static int MUFACE_LOGO_ML = 24;
	public static int MUFACE_EYEPUPIL_SYMMETRY = 25;
	public static int MUFACE_HIGHTLIGHTFMAKS = 26;
	public static int MUFACE_SHADOWMASK = 27;
	public static int MUFACE_DECORATE = 28;
	
	public static int MUFACE_DOUBLELEFTEYELID = 29;
	public static int MUFACE_DOUBLERIGHTEYELID = 30;	
	public static int MUFACE_MOUTH_DECORATE = 31;
	
	/**
	 * 32 names; position i pairs with adjustInt[i], so inserting or reordering a name here shifts
	 * every mapping after it.
	 */
	public static String[] adjustAll = { "left_eye_bottom", "left_eye_left_corner", "left_eye_right_corner", "left_eye_top", "left_eyebrow_left_corner", "left_eyebrow_lower_middle", "left_eyebrow_right_corner",
		"left_eyebrow_upper_middle", "right_eye_bottom", "right_eye_left_corner", "right_eye_right_corner", "right_eye_top", "right_eyebrow_left_corner", "right_eyebrow_lower_middle",
		"right_eyebrow_right_corner", "right_eyebrow_upper_middle", "mouth_left_corner", "mouth_lower_lip_bottom", "mouth_right_corner", "mouth_upper_lip_left_contour1", "mouth_upper_lip_top",
		"mouth_upper_lip_right_contour1", "mouth_upper_lip_left_contour2", "mouth_upper_lip_right_contour2", "mouth_lower_lip_left_contour1", "mouth_lower_lip_top", "mouth_lower_lip_right_contour1",
		"mouth_upper_lip_left_contour3", "mouth_upper_lip_bottom", "mouth_upper_lip_right_contour3", "mouth_lower_lip_left_contour3", "mouth_lower_lip_right_contour3" };
	public static String[] adjustLeftEyeAndEyebrow = { "left_eye_bottom", "left_eye_left_corner", "left_eye_right_corner", "left_eye_top", "left_eyebrow_left_corner", "left_eyebrow_lower_middle",
		"left_eyebrow_right_corner", "left_eyebrow_upper_middle" };
	public static String[] adjustRightEyeAndEyebrow = { "right_eye_bottom", "right_eye_left_corner", "right_eye_right_corner", "right_eye_top", "right_eyebrow_left_corner", "right_eyebrow_lower_middle",
		"right_eyebrow_right_corner", "right_eyebrow_upper_middle" };
	public static String[] adjustMouth = { "mouth_left_corner", "mouth_lower_lip_bottom", "mouth_right_corner", "mouth_upper_lip_left_contour1", "mouth_upper_lip_top", "mouth_upper_lip_right_contour1",
		"mouth_upper_lip_left_contour2", "mouth_upper_lip_right_contour2", "mouth_lower_lip_left_contour1", "mouth_lower_lip_top", "mouth_lower_lip_right_contour1", "mouth_upper_lip_left_contour3",
		"mouth_upper_lip_bottom", "mouth_upper_lip_right_contour3", "mouth_lower_lip_left_contour3", "mouth_lower_lip_right_contour3" };
	public static String[] adjustLeftEye = { "left_eye_bottom", "left_eye_left_corner", "left_eye_right_corner", "left_eye_top" };
	public static String[] adjustLeftEyebrow = { "left_eyebrow_left_corner", "left_eyebrow_lower_middle", "left_eyebrow_right_corner", "left_eyebrow_upper_middle" };
	public static String[] adjustRightEye = { "right_eye_bottom", "right_eye_left_corner", "right_eye_right_corner", "right_eye_top" };
	public static String[] adjustRightEyebrow = { "right_eyebrow_left_corner", "right_eyebrow_lower_middle", "right_eyebrow_right_corner", "right_eyebrow_upper_middle" };
	// Eye-pupil adjust key points
	public static String[] adjustEyePupil = { "center_eye_left", "contour_eye_left", "center_eye_right", "contour_eye_right" };
	// Index in the point list for each key of adjustAll
	private static int[] adjustInt = { 57, 51, 55, 53, 33, 40, 38, 35, 67, 61, 65, 63, 50, 48, 46, 44, 86, 95, 92, 88, 89, 90, 87, 91, 105, 104, 103, 99, 100, 101, 96, 94 };

	/**
	 * Returns null, not an empty map, for a null or empty list. Otherwise the list must hold at
	 * least 106 points, since the largest index read is 105; a shorter list makes get throw
	 * IndexOutOfBoundsException. The map holds the list's own PointF objects, so editing a mapped
	 * point also edits the list entry. Example: i = 0 reads index 57 and stores it under
	 * "left_eye_bottom".
	 */
	public static HashMap<String, PointF> ArrayList2HashMap(ArrayList<PointF> yuanpoint) {
		HashMap<String, PointF> map = null;
		if (yuanpoint != null && yuanpoint.size() > 0) {
			map = new HashMap<String, PointF>();
			int length;
			length = adjustInt.length;
			for (int i = 0; i < length; i++) {
				PointF pointF = yuanpoint.get(adjustInt[i]);
				map.put(adjustAll[i], pointF);
			}
		}
		return map;
	}

	/**
	 * Returns false without writing when either argument is null or empty. Otherwise it overwrites
	 * exactly the 32 slots named in adjustInt and leaves every other entry alone. The list needs
	 * at least 106 entries or set throws. Example: the point under "mouth_left_corner" goes to
	 * index 86.
	 */
	public static boolean HashMap2ArrayList(HashMap<String, PointF> map, ArrayList<PointF> list) {
		if (list == null || list.size() <= 0 || map == null || map.size() <= 0)
			return false;
		int length = adjustAll.length;
		for (int i = 0; i < length; i++) {
			// A name missing from the map yields null here, and that null is written into the list
			// slot.
			PointF pointF2 = map.get(adjustAll[i]);
			list.set(adjustInt[i], pointF2);
		}
		return true;
	}

}
