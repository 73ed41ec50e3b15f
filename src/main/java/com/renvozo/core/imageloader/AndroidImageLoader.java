/*
 * Implements IImageLoader on top of Android's Bitmap, BitmapFactory and ExifInterface. It loads
 * images from files, assets or byte arrays, saves them, and reads their dimensions and EXIF
 * orientation. Loading first decodes only the bounds, then rewinds the stream and decodes again
 * with a power-of-two downsample. It can then rotate or flip the bitmap by its EXIF orientation
 * and flatten transparency onto white. A path that is not an existing file is treated as an asset
 * name, which needs the static AssetManager set by init. The NativeBitmap variants load an Android
 * Bitmap, pass it to NativeBitmap.setImage and recycle it.
 */
package com.renvozo.core.imageloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidImageLoader implements IImageLoader {

	//AssetManager to load assets
	private static AssetManager assetManager;

	/**
	 * Matches formats by their nativeInt value. Any other format is logged and falls back to JPEG,
	 * so saving never fails over the format.
	 */
	private static Bitmap.CompressFormat convertFormat(ImageInfo.ImageFormat fmt) {
		Bitmap.CompressFormat result;
		if (fmt.nativeInt == ImageInfo.ImageFormat.JPEG.nativeInt) {
			result = Bitmap.CompressFormat.JPEG;
		} else if (fmt.nativeInt == ImageInfo.ImageFormat.PNG.nativeInt) {
			result = Bitmap.CompressFormat.PNG;
		} else if (fmt.nativeInt == ImageInfo.ImageFormat.WEBP.nativeInt) {
			result = Bitmap.CompressFormat.WEBP;
		} else {
			NDebug.e("lier", "ERROR: could not support current format.");
			result = Bitmap.CompressFormat.JPEG;
		}
		return result;
	}

	/**
	 * Returns null for ORIENTATION_NORMAL, so callers must keep the original in that case. An
	 * unrecognized orientation leaves the matrix as identity and yields a plain copy.
	 */
	public static Bitmap getBitmapByOrientation(Bitmap bitmap, int orientation, boolean recycle) {
		// normal orientation produces no new bitmap
		if (orientation == ExifInterface.ORIENTATION_NORMAL) {
			return null;
		}
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.preScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.preScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.preRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
			// ORIENTATION_TRANSVERSE shares the 90 degree rotation with
			// ROTATE_90 and adds a horizontal mirror.
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.preRotate(90);
				if (orientation == ExifInterface.ORIENTATION_TRANSVERSE)
					matrix.preScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.preRotate(270);
				break;
			// Matrix pre-operations attach nearest to the pixels, so the rotation called last acts
			// on the pixels before the mirror.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.preScale(-1, 1);
				matrix.preRotate(90);
				break;
		}

		Bitmap result = null;
		// Bitmap.createBitmap may return the source itself when nothing changes, which is why the
		// recycle below checks that result differs from bitmap.
		if (matrix.isIdentity()) {
			result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					null, false);
		} else {
			// Filtering is turned on only for a real transform, to smooth the resampled pixels.
			result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
		}
		if (recycle && result != bitmap)
			bitmap.recycle();
		return result;
	}

	/**
	 * A missing orientation tag makes getAttribute return null, so parseInt throws. That and any
	 * read error both give ORIENTATION_NORMAL, as does UNDEFINED, so UNDEFINED is never returned.
	 */
	public static int getImageFileOrientation(String path) {
		ExifInterface exifReader = null;
		int value = 0;
		try {
			exifReader = new ExifInterface(path);
			value = Integer.parseInt(exifReader.getAttribute(ExifInterface.TAG_ORIENTATION));
		} catch (Exception e) {
			e.printStackTrace();
			value = ExifInterface.ORIENTATION_NORMAL;
		}
		if (value == ExifInterface.ORIENTATION_UNDEFINED)
			value = ExifInterface.ORIENTATION_NORMAL;
		return value;
	}

	/**
	 * Decodes twice from one stream, first for bounds only and then for pixels, so the stream must
	 * support reset() back to its start. If reset fails, the error is only printed and the second
	 * decode reads from wherever the stream has stopped.
	 */
	public static Bitmap loadBitmapFromStream(java.io.InputStream stream, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inJustDecodeBounds = true;

		Rect contentRect = new Rect();
		BitmapFactory.decodeStream(stream, contentRect, options);

		try {
			stream.reset();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		int outW = options.outWidth;
		int outH = options.outHeight;

		int scale = 1;
		if (sampleSize > 0)
			scale = Integer.highestOneBit((int) Math.ceil(Math.max(outW / sampleSize, outH / sampleSize)));
		if (scale > 1)
			options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;

		Bitmap returnBitmap = null;
		try {
			returnBitmap = BitmapFactory.decodeStream(stream, contentRect, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			returnBitmap = null;
		}

		return returnBitmap;
	}



	/**
	 * A null bitmap is returned untouched. EXIF is applied only when a path is given, so
	 * byte-array loads are never rotated. Both steps recycle the bitmap they replace, so the
	 * caller must not reuse the bitmap it passed in.
	 */
	private static Bitmap processBitmapByExifAndNeedAlpha(String imagePath, Bitmap bitmap, boolean considerExif, boolean needAlpha) {
		Bitmap returnBitmap = bitmap;
		if (returnBitmap != null) {

			// fix orientation
			if (considerExif && imagePath != null) {
				int orientation = getImageFileOrientation(imagePath);
				if (orientation != ExifInterface.ORIENTATION_NORMAL) {
					// Orientation is not NORMAL here, so this call always returns a bitmap.
					// Passing false leaves recycling to the check that follows.
					Bitmap newRotatedBitmap = AndroidImageLoader.getBitmapByOrientation(returnBitmap, orientation, false);
					if (newRotatedBitmap != returnBitmap)
						returnBitmap.recycle();
					returnBitmap = newRotatedBitmap;
				}
			}

			// remove alpha channel
			if (!needAlpha) {
				int width = returnBitmap.getWidth();
				int height = returnBitmap.getHeight();
				// Drawing the image over a white ARGB_8888 canvas turns transparent pixels white.
				// The result keeps the ARGB_8888 config but is fully opaque.
				Bitmap transparentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(transparentBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(returnBitmap, 0, 0, null);
				returnBitmap.recycle();
				returnBitmap = transparentBitmap;
			}
		}
		return returnBitmap;
	}

	/**
	 * Read image info no exif.
	 * 
	 * @param stream the stream
	 * @return the image info
	 */
	public static ImageInfo readImageInfo(java.io.InputStream stream) {
		// Decodes only the header, so it reads no pixel memory. The reset afterwards leaves the
		// stream rewound for the caller. When BitmapFactory cannot read the header, its out fields
		// are -1 and those values are stored.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inJustDecodeBounds = true;
		Rect contentRect = new Rect();
		BitmapFactory.decodeStream(stream, contentRect, options);

		try {
			stream.reset();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		int outW = options.outWidth;
		int outH = options.outHeight;

		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setWidth(outW);
		imageInfo.setHeight(outH);
		return imageInfo;
	}



	@Override
	public void init(Context context) {
		// The field is static, so the most recent init on any instance sets it for all. Asset
		// loading throws if init was never called.
		assetManager = context.getAssets();
	}

	/**
	 * Load image from file to Bitmap.
	 *
	 * @param path the path
	 * @param size the size
	 * @param considerExitInfo the consider exit info
	 * @return the Bitmap
	 */
	@Override
	public Bitmap loadImageFromFileToBitmap(String path, int size, boolean considerExitInfo, boolean needAlpha) {
		// An existing file is read fully into a byte array, so the stream given to
		// loadBitmapFromStream supports reset. Any other path is tried as an asset.
		java.io.File imageFile = new java.io.File(path);
		Bitmap bitmap = null;
		if (imageFile.exists()) {
			java.io.InputStream stream = null;
			try {
				stream = new FileInputStream(imageFile);
				byte[] data = new byte[(int) imageFile.length()];
				new java.io.DataInputStream(stream).readFully(data);
				bitmap = loadBitmapFromStream(new java.io.ByteArrayInputStream(data), size);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		} else {
			java.io.InputStream stream = null;
			try {
				// Reassigning path means the EXIF lookup later receives this stripped asset name
				// rather than the original string.
				path = path.replace("assets/", "");
				stream = assetManager.open(path);
				bitmap = loadBitmapFromStream(stream, size);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		}

		// resolve exif
		bitmap = processBitmapByExifAndNeedAlpha(path, bitmap, considerExitInfo, needAlpha);

		return bitmap;
	}

	/**
	 * Load image from file to NativeBitmap.
	 *
	 * @param path the path
	 * @param size the size
	 * @param considerExitInfo the consider exit info
	 * @param needAlpha the need alpha
	 * @return the NativeBitmap
	 */
	@Override
	public NativeBitmap loadImageFromFileToNativeBitmap(String path, int size, boolean considerExitInfo, boolean needAlpha) {
		// The intermediate Bitmap is recycled once setImage has been called. A failed load returns
		// null instead of an empty NativeBitmap.
		Bitmap image = this.loadImageFromFileToBitmap(path, size, considerExitInfo, needAlpha);
		if (image != null) {
			NativeBitmap returnBitmap = NativeBitmap.createBitmap();
			returnBitmap.setImage(image);
			image.recycle();
			return returnBitmap;
		}
		return null;
	}

	/**
	 * Load image from memory to Bitmap.
	 *
	 * @param imageData the image data
	 * @param size the size
	 * @param considerExitInfo the consider exit info
	 * @param needAlpha the need alpha
	 * @return the Bitmap
	 */
	@Override
	public Bitmap loadImageFromMemoryToBitmap(byte[] imageData, int size, boolean considerExitInfo, boolean needAlpha) {
		// Because a null path is passed on, considerExitInfo has no effect here, and only
		// needAlpha changes the result.
		Bitmap bitmap = null;
		java.io.InputStream stream = new java.io.ByteArrayInputStream(imageData);
		// read full image.
		bitmap = loadBitmapFromStream(stream, size);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		// resolve exif
		bitmap = processBitmapByExifAndNeedAlpha(null, bitmap, considerExitInfo, needAlpha);

		return bitmap;
	}

	/**
	 * Load image from memory to Native Bitmap.
	 *
	 * @param imageData the image data
	 * @param size the size
	 * @param considerExitInfo the consider exit info
	 * @param needAlpha the need alpha
	 * @return the Native Bitmap
	 */
	@Override
	public NativeBitmap loadImageFromMemoryToNativeBitmap(byte[] imageData, int size, boolean considerExitInfo, boolean needAlpha) {
		Bitmap bitmap = this.loadImageFromMemoryToBitmap(imageData, size, considerExitInfo, needAlpha);
		if (bitmap != null) {
			// Same ownership as the file variant: the Android bitmap is recycled after setImage,
			// and the NativeBitmap goes to the caller.
			NativeBitmap returnBitmap = NativeBitmap.createBitmap();
			returnBitmap.setImage(bitmap);
			bitmap.recycle();
			return returnBitmap;
		}
		return null;
	}

	/**
	 * Read image info.
	 *
	 * @param path the path
	 * @param considerExif the consider exif
	 * @return the image info
	 */
	@Override
	public ImageInfo readImageInfo(String path, boolean considerExif) {
		// For an existing file, only FileNotFoundException is caught. An asset path returns early
		// with just the dimensions, never EXIF data.
		java.io.File imageFile = new java.io.File(path);
		java.io.InputStream stream = null;
		ImageInfo imageInfo = new ImageInfo();
		if (imageFile.exists()) {
			try {
				stream = new FileInputStream(imageFile);
				imageInfo = readImageInfo(stream);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		} else {
			try {
				path = path.replace("assets/", "");
				stream = assetManager.open(path);
				imageInfo = readImageInfo(stream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
			// assets are returned without exif information
			return imageInfo;
		}

		// exif process
		if (considerExif == true) {
			ImageInfo.ImageExif mExif;
			// getImageFileOrientation never returns UNDEFINED, so that case is not reached. An
			// unknown value takes the default branch and returns the info with no EXIF set.
			int orientation = getImageFileOrientation(path);
			switch (orientation) {
				case ExifInterface.ORIENTATION_UNDEFINED:
					mExif = ImageInfo.ImageExif.ORIENTATION_UNDEFINED;
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					mExif = ImageInfo.ImageExif.ORIENTATION_FLIP_HORIZONTAL;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					mExif = ImageInfo.ImageExif.ORIENTATION_FLIP_VERTICAL;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					mExif = ImageInfo.ImageExif.ORIENTATION_ROTATE_180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					mExif = ImageInfo.ImageExif.ORIENTATION_ROTATE_90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					mExif = ImageInfo.ImageExif.ORIENTATION_ROTATE_270;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					mExif = ImageInfo.ImageExif.ORIENTATION_TRANSPOSE;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					mExif = ImageInfo.ImageExif.ORIENTATION_TRANSVERSE;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
					mExif = ImageInfo.ImageExif.ORIENTATION_NORMAL;
					break;
				default:
					return imageInfo;
			}
			imageInfo.setExif(mExif);
		}

		return imageInfo;
	}

	/**
	 * Read image info from memory.
	 *
	 * @param imageData the image data
	 * @param considerExif the consider exif
	 * @return the image info
	 */
	@Override
	public ImageInfo readImageInfo(byte[] imageData, boolean considerExif) {
		// Only the dimensions are read. considerExif is not used for byte arrays.
		java.io.InputStream stream = new java.io.ByteArrayInputStream(imageData);
		ImageInfo imageInfo = readImageInfo(stream);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		return imageInfo;
	}

	/**
	 * Save image to disk.
	 * 
	 * @param bitmap the bitmap
	 * @param path the path
	 * @param quality the quality
	 * @param format the format
	 * @return true, if successful
	 */
	@Override
	public boolean saveImageToDisk(Bitmap bitmap, String path, int quality, ImageInfo.ImageFormat format) {
		// A failure to create the file is only printed. Opening the output stream decides the
		// result, and the boolean from compress is not checked.
		java.io.File file = new java.io.File(path);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		java.io.OutputStream outs = null;
		try {
			outs = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		Bitmap.CompressFormat tempFmt = convertFormat(format);
		bitmap.compress(tempFmt, quality, outs);
		try {
			outs.flush();
			outs.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean saveImageToDisk(NativeBitmap image, String path, int quality) {
		// Uses JPEG when no format is given.
		return saveImageToDisk(image, path, quality, ImageInfo.ImageFormat.JPEG);
	}

	@Override
	public boolean saveImageToDisk(NativeBitmap image, String path, int quality, ImageInfo.ImageFormat format) {
		// The Bitmap from getImage is recycled after saving, so it is treated as a temporary copy
		// owned by this method.
		Bitmap tempBitmap = image.getImage();
		boolean result = saveImageToDisk(tempBitmap, path, quality, format);
		tempBitmap.recycle();
		return result;
	}
}
