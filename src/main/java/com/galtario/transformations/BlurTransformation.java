/*
 * Glide bitmap transformation that blurs each image through ImageUtil.blur using the application
 * context; equality, hash and disk cache key treat every instance as one identical transformation.
 */
package com.galtario.transformations;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.ImageUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

	private static final String ID = "com.galtario.transformations.BlurTransformation";
	private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// Blurs a mutable ARGB_8888 copy, leaving the bitmap Glide passed in unchanged.
		toTransform = toTransform.copy(Bitmap.Config.ARGB_8888, true);
		return ImageUtil.blur(Application.getContext(), toTransform);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlurTransformation;
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update(ID_BYTES);
	}

	@Override
	public int hashCode() {
		// Fixed value so all instances hash alike, matching equals.
		return -281941283;
	}
}
