/*
 * Both entry points check the bitmaps they require, flatten an MteDict into parallel key and value
 * string arrays, and turn optional native objects into handle 0 before making a single native
 * call. Their results come straight from the engine.
 */
package com.renvozo.core.processor;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Hair drawing and background replacement (library HairDrawing). Plist parameters go to the
 * engine as key / value text pairs.
 */
public class MteHairDrawProcessor extends NativeBaseClass {

    private static native boolean nativeDraw(long bitmap, long faceData, long interPoint, long bodyMask,
                                             long hairMask, long skinMask, String[] keys, String[] values);

    private static native boolean nativeDrawBackground(long bitmap, long background, long mask,
                                                       String[] keys, String[] values, String materialDir);

    /**
     * A null dict, or a keyValue that is not a HashMap, gives two empty arrays. A nested MteDict
     * is replaced by its keyValue, and each key and value goes through String.valueOf, so null
     * becomes "null". Pairs follow HashMap order, and only the shared index links them: a map of
     * alpha to 0.8 gives keys ["alpha"] and values ["0.8"].
     */
    private static String[][] flatten(MteDict dict) {
        if (dict == null || !(dict.keyValue instanceof HashMap)) {
            return new String[][]{new String[0], new String[0]};
        }
        HashMap<?, ?> map = (HashMap<?, ?>) dict.keyValue;
        String[] keys = new String[map.size()];
        String[] values = new String[map.size()];
        int i = 0;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof MteDict) {
                v = ((MteDict) v).keyValue;
            }
            keys[i] = String.valueOf(e.getKey());
            values[i] = String.valueOf(v);
            i++;
        }
        return new String[][]{keys, values};
    }

    private static long handle(NativeBitmap bitmap) {
        // A null or recycled bitmap becomes 0, which the native side receives in place of a
        // handle.
        return bitmap == null || bitmap.isRecycled() ? 0 : bitmap.nativeInstance();
    }

    /**
     * Draws hair on the faces of bitmap, guided by the body, hair and skin masks.
     */
    public static boolean draw(NativeBitmap bitmap, FaceData faceData, InterPoint interPoint, NativeBitmap bodyMask,
                               NativeBitmap hairMask, NativeBitmap skinMask, MteDict hairParam) {
        // Only bitmap and faceData are required; interPoint and the three masks may be absent.
        if (bitmap == null || bitmap.isRecycled() || faceData == null) {
            return false;
        }
        String[][] kv = flatten(hairParam);
        return nativeDraw(bitmap.nativeInstance(), faceData.nativeInstance(),
                interPoint == null ? 0 : interPoint.nativeInstance(), handle(bodyMask), handle(hairMask),
                handle(skinMask), kv[0], kv[1]);
    }

    /**
     * Replaces the background of bitmap, outside the body mask, with background.
     */
    public static boolean DrawBackground(NativeBitmap bitmap, NativeBitmap background, NativeBitmap mask,
                                         MteDict content, String materialDir) {
        // The mask may be null or recycled, and materialDir is passed as given, even when it is
        // null.
        if (bitmap == null || bitmap.isRecycled() || background == null || background.isRecycled()) {
            return false;
        }
        String[][] kv = flatten(content);
        return nativeDrawBackground(bitmap.nativeInstance(), background.nativeInstance(), handle(mask),
                kv[0], kv[1], materialDir);
    }
}
