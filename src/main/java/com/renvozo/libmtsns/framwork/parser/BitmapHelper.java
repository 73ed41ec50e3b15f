/*
 * Produces share thumbnails. decodeThumbnail loads a file with power-of-two subsampling and then
 * scales it to fit a box. The toBytes pair shrinks a bitmap to at most 96 x 96 and compresses it
 * to bytes, optionally recycling the input.
 */
package com.renvozo.libmtsns.framwork.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

/**
 * 分享缩略图的解码与压缩。
 */
public class BitmapHelper {

	/** 从图片文件解码出不超过 maxWidth x maxHeight 的缩略图，文件无效时返回 null */
	public static Bitmap decodeThumbnail(String path, int maxWidth, int maxHeight) {
		if (TextUtils.isEmpty(path)) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds-only pass reads the size without allocating pixels. An unreadable file leaves
		// a non-positive width or height, which returns null.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		int sample = 1;
		if (maxWidth > 0 && maxHeight > 0) {
			// Sampling doubles only while halving again still covers the box, so the decoded image
			// never drops below it. Example: 4000 x 3000 into 96 x 96 stops at 16, decoding about
			// 250 x 187, which the scaling below turns into 96 x 72.
			while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) return bitmap;
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1f) return bitmap;
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap can return its input, so the original is recycled only when a new
		// bitmap was made.
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}

	/** 微信缩略图：先缩到不超过 96 x 96（微信拒收过大的 thumbData）再压缩为 PNG，recycle 为 true 时回收原图 */
	public static byte[] toBytes(Bitmap bitmap, boolean recycle) {
		if (!PackageNames.isBitmapValid(bitmap)) return null;
		float scale = Math.min(96f / bitmap.getWidth(), 96f / bitmap.getHeight());
		if (scale >= 1f) return toBytes(bitmap, recycle, Bitmap.CompressFormat.PNG, 100);
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (recycle) bitmap.recycle();
		return toBytes(thumb, true, Bitmap.CompressFormat.PNG, 100);
	}

	/** 压缩为字节数组，recycle 为 true 时压缩后回收原图 */
	public static byte[] toBytes(Bitmap bitmap, boolean recycle, Bitmap.CompressFormat format, int quality) {
		if (!PackageNames.isBitmapValid(bitmap)) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		if (recycle) bitmap.recycle();
		return out.toByteArray();
	}
}
