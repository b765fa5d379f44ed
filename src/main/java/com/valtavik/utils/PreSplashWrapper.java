/*
 * Loads the static splash drawable, copies its pixels into a direct ByteBuffer and gives native
 * code the buffer's address and the image size. Construction throws when the drawable or its
 * bitmap is missing, or when the size is not positive.
 */
package com.valtavik.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;

public class PreSplashWrapper {
	private final ByteBuffer pixels;
	private final int width, height;
	
	public PreSplashWrapper() throws Exception {
		Log.i("[PreSplashWrapper] Loading presplash.");
		final Drawable d = ExternalResources.getDrawable("unity_static_splash");
		if (d == null) throw new Exception("can't get resource Drawable");
		final Bitmap b = ((BitmapDrawable)d).getBitmap();
		if (b == null) throw new Exception("bitmap is null");
		width = b.getWidth();
		height = b.getHeight();
		if (width <= 0 || height <= 0) throw new Exception("bitmap is too small : " + width + " x " + height);
		// Sized from the bitmap's byte count so the copy fits; the bitmap is recycled once its
		// pixels are copied.
		pixels = ByteBuffer.allocateDirect(b.getByteCount());
		b.copyPixelsToBuffer(pixels);
		b.recycle();
		Log.i("[PreSplashWrapper] Loaded presplash successfully.");
	}
	
	public int getHeight() {
		return height;
	}
	
	public long getPtr() {
		return JNIUtility.getDirectBufferAddress(pixels);
	}
	
	public int getWidth() {
		return width;
	}
}
