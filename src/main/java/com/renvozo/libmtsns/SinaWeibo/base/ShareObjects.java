/*
 * Builds the SDK message parts for a Weibo share: text, an image from a path or a Bitmap, a video
 * from a file path, and web-page or video cards. The cards each get a random UUID as their
 * identifier and carry a JPEG thumbnail from thumbData, which shrinks any bitmap larger than
 * THUMB_SIZE on either side so that it fits within that size, keeping its proportions.
 */
package com.renvozo.libmtsns.SinaWeibo.base;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.libmtsns.framwork.parser.BitmapHelper;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;

import java.io.File;
import java.util.UUID;

/**
 * 构造微博分享消息的各个部分。
 */
public class ShareObjects {
	/** 微博要求的缩略图边长上限 */
	private static final int THUMB_SIZE = 150;

	public static TextObject createTextObject(String text) {
		TextObject object = new TextObject();
		object.text = text;
		return object;
	}

	public static ImageObject createImageObjectFromPath(String path) {
		ImageObject object = new ImageObject();
		object.imagePath = path;
		return object;
	}

	public static ImageObject createImageObject(Bitmap bitmap) {
		ImageObject object = new ImageObject();
		// The whole bitmap is compressed as JPEG at quality 85 without scaling. false is passed
		// because the bitmap belongs to the caller.
		object.imageData = BitmapHelper.toBytes(bitmap, false, Bitmap.CompressFormat.JPEG, 85);
		return object;
	}

	public static VideoSourceObject createVideoObjectFromPath(String path) {
		VideoSourceObject object = new VideoSourceObject();
		object.videoPath = Uri.fromFile(new File(path));
		return object;
	}

	public static WebpageObject createWebPageObject(String url, String defaultText, int duration, Bitmap thumbnail,
													 String title, String description) {
		WebpageObject object = new WebpageObject();
		object.identify = UUID.randomUUID().toString();
		object.actionUrl = url;
		object.defaultText = defaultText;
		object.title = title;
		object.description = description;
		object.thumbData = thumbData(thumbnail);
		return object;
	}

	public static VideoObject createVideoMediaObject(String title, String description, String url, Bitmap thumbnail) {
		VideoObject object = new VideoObject();
		object.identify = UUID.randomUUID().toString();
		object.title = title;
		object.description = description;
		object.actionUrl = url;
		// The same url serves as both the action url and the data url of the video card.
		object.dataUrl = url;
		object.thumbData = thumbData(thumbnail);
		return object;
	}

	private static byte[] thumbData(Bitmap thumbnail) {
		// No thumbnail leaves thumbData null.
		if (thumbnail == null) return null;
		Bitmap thumb = thumbnail;
		if (thumbnail.getWidth() > THUMB_SIZE || thumbnail.getHeight() > THUMB_SIZE) {
			// The smaller ratio makes both sides fit. For example, 600×300 gives min(0.25, 0.5) =
			// 0.25, so the thumbnail is 150×75.
			float scale = Math.min((float) THUMB_SIZE / thumbnail.getWidth(), (float) THUMB_SIZE / thumbnail.getHeight());
			// Math.max keeps each side at least 1. For example, 3000×10 scales by 0.05 to 150×0.5,
			// which truncates to 0 and is raised to 1.
			thumb = Bitmap.createScaledBitmap(thumbnail, Math.max(1, (int) (thumbnail.getWidth() * scale)),
					Math.max(1, (int) (thumbnail.getHeight() * scale)), true);
		}
		// Passes true only when a scaled copy was created here, never for the caller's own bitmap.
		return BitmapHelper.toBytes(thumb, thumb != thumbnail, Bitmap.CompressFormat.JPEG, 85);
	}
}
