/*
 * Renders a text string, usually an emoji, into a square ARGB_8888 image of white text on a
 * transparent background. The pixels go to native code as the address of a shared direct
 * ByteBuffer. init starts or joins the process-wide EmojiCompat load and reports the outcome
 * through CompatInitCallbacks. canRender and create read the current state through getLoadState.
 * Once EmojiCompat has loaded, create lays the processed text out with StaticLayout; otherwise it
 * falls back to Canvas.drawText with the system fonts.
 */
package com.valtavik.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.Nullable;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.valtavik.main.R;
import com.valtavik.utils.JNIUtility;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

public class Emoji {
    /**
     * Shared by every create call and grown only when a larger image is needed; the address create
     * returns points into it, so each call overwrites the previous image.
     */
    private static ByteBuffer pixelBuffer;

    /**
     * Adapts the two-method CompatInitCallbacks interface to EmojiCompat's callback and drops the
     * failure Throwable.
     */
    private static EmojiCompat.InitCallback toInitCallback (final CompatInitCallbacks callbacks) {
        return new EmojiCompat.InitCallback() {
            @Override
            public void onFailed(@Nullable Throwable throwable) {
                callbacks.onFailed();
            }
            @Override
            public void onInitialized() {
                callbacks.onInitialized();
            }
        };
    }

    private static int getLoadState() {
        // The isConfigured check guards the EmojiCompat.get call; an unconfigured instance reads
        // as LOAD_STATE_DEFAULT, which init treats as "not started yet".
        return (EmojiCompat.isConfigured() ? EmojiCompat.get().getLoadState() : EmojiCompat.LOAD_STATE_DEFAULT);
    }
	
	public static boolean canRender(String text) {
		// Returns false until loading has succeeded; after that it passes the largest metadata
		// version so no version limit filters a sequence out, and only an EMOJI_SUPPORTED match
		// counts.
		if (getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) return false;
        return (EmojiCompat.get().getEmojiMatch(text, Integer.MAX_VALUE) == EmojiCompat.EMOJI_SUPPORTED);
    }
	
	public static long create(String text, int maxSize) {
        // Flag indicates either we can render emoji or not.
        final boolean emojiInitialized = getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED;

        // maxSize is both the square side and the text size; for example, 64 gives a 64x64 bitmap
        // and 64*64*4 = 16384 bytes of pixels below.
        final Bitmap bitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        bitmap.eraseColor(Color.TRANSPARENT);

        final TextPaint paint = new TextPaint();
        paint.setTextSize(maxSize);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        final CharSequence processed;
        if (emojiInitialized) {
            processed = EmojiCompat.get().process(text);
        } else {
            processed = text;
            Log.e("[Emoji] EmojiCompat not initialized yet but trying to render '{" + text + "}'");
        }

        // The layout width of maxSize * 16 keeps a single emoji from wrapping, and the result is
        // scaled down afterwards to fit the square.
        if (emojiInitialized) {
            // Use StaticLayout with EmojiCompat to render emoji
            final StaticLayout layout = new StaticLayout(
                    processed, paint, maxSize * 16, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false /*includepad*/);

            // Log when the emoji doesn't fit into a single line
            final int lineCount = layout.getLineCount();
            if (lineCount != 1) {
                Log.e("[Emoji] StaticLayout broke emoji '" + text + "' into incorrect number of lines = " + lineCount);
            }

            // Scale the layout so that it fits into the square
            float lineWidth = (lineCount < 1) ? maxSize : layout.getLineWidth(0);

            float scalex = maxSize / lineWidth;
            float scaley = (float) maxSize / layout.getHeight();
            float scale = Math.min(scalex, scaley);

            canvas.scale(scale, scale);
            layout.draw(canvas);
        } else {
            // Use Canvas.drawText directly
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            // Empty bounds skip scaling and leave the scale at 1.
            if (rect.width() > 0) {
                float scalex = (float) maxSize / rect.width();
                float scaley = (float) maxSize / rect.height();
                float scale = Math.min(scalex, scaley);
                canvas.scale(scale, scale);
            }

            // The baseline sits on the bottom edge, y = maxSize, in the scaled coordinate space.
            canvas.drawText(text, /*x*/0, /*y*/maxSize, paint);
        }

        final int pixelsSize = maxSize * maxSize * 4;
        // The buffer only grows; a smaller request reuses the larger buffer, and clear resets its
        // position so the copy starts at byte 0.
        if (pixelBuffer == null || pixelBuffer.capacity() < pixelsSize) {
            // allocate a bigger direct buffer; it is reused by later requests
            pixelBuffer = ByteBuffer.allocateDirect(pixelsSize);
        } else {
            pixelBuffer.clear();
        }

        bitmap.copyPixelsToBuffer(pixelBuffer);
        bitmap.recycle();

        // Only the first maxSize*maxSize*4 bytes at this address belong to this image, and the
        // caller must read them before the next create.
        return JNIUtility.getDirectBufferAddress(pixelBuffer);
    }
	
	public static void init(final CompatInitCallbacks callbacks) {
		// If already succeeded or failed, the result is reported at once. While loading, the
		// callbacks are queued. Only the default state starts a new load.
		switch (getLoadState()) {
			case EmojiCompat.LOAD_STATE_SUCCEEDED:
				if (callbacks != null) callbacks.onInitialized();
				break;
			case EmojiCompat.LOAD_STATE_LOADING: if (callbacks != null) EmojiCompat.get().registerInitCallback(toInitCallback(callbacks)); break;
			case EmojiCompat.LOAD_STATE_FAILED: if (callbacks != null) callbacks.onFailed(); break;
			case EmojiCompat.LOAD_STATE_DEFAULT:
				// Uses an emoji font provider installed on the device; null means none was found,
				// so a downloadable font request to the Google Play services fonts provider is
				// built instead.
				EmojiCompat.Config config = DefaultEmojiCompatConfig.create(UnityPlayer.currentActivity);
				if (config == null) {
					final FontRequest f = new FontRequest(
							"com.google.android.gms.fonts",
							"com.google.android.gms",
							"Noto Color Emoji Compat",
							R.array.com_google_android_gms_fonts_certs);
					config = new FontRequestEmojiCompatConfig(UnityPlayer.currentActivity, f);
				}
				// setReplaceAll(false) leaves alone any emoji the system font can already draw;
				// the logging callback is registered even when callbacks is null.
				config.setReplaceAll(false)
						.setUseEmojiAsDefaultStyle(true)
						.registerInitCallback(new EmojiCompat.InitCallback() {
							@Override
							public void onFailed(@Nullable Throwable throwable) {
								Log.e("[Emoji] EmojiCompat initialization failed " + (throwable != null ? throwable.getMessage() : "[unknown]"));
							}
						});
				if (callbacks != null) config.registerInitCallback(toInitCallback(callbacks));
				// Loading runs asynchronously, so the registered callbacks can fire after init
				// returns.
				EmojiCompat.init(config);
				break;
			default: Log.e("[Emoji] Unknown LoadState = " + getLoadState());
				if (callbacks != null) callbacks.onFailed();
				break;
		}
	}
	
	public interface CompatInitCallbacks {
		void onInitialized();
		void onFailed();
	}
}
