package com.valtavik.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

public class ScreenInfo {
	// Returns left, right, top and bottom cutout insets
	public static int[] getScreenSafeAreaInsets() {
        // Before P there is no cutout API, so all insets are 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return new int[]{0, 0, 0, 0};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DisplayCutout c = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (c == null) return new int[]{0, 0, 0, 0};

            // Scale the cutout insets from the physical display size to the real display size
            Display d = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
            Point p = new Point();
            d.getRealSize(p);
            float s;
            {
                float w = d.getMode().getPhysicalWidth();
                float h = d.getMode().getPhysicalHeight();

                // The real long side over the physical long side, in either orientation. Example:
                // a physical mode of 1440x3040 with a real size of 2280x1080 or 1080x2280 gives
                // s = 2280 / 3040 = 0.75.
                if (h > w) s = Math.max(p.x, p.y) / h;
                else s = Math.max(p.x, p.y) / w;
            }

            // Rounding up keeps the reported insets at least as large as the scaled cutout.
            return new int[]{
                    (int) Math.ceil(c.getSafeInsetLeft() * s),
                    (int) Math.ceil(c.getSafeInsetRight() * s),
                    (int) Math.ceil(c.getSafeInsetTop() * s),
                    (int) Math.ceil(c.getSafeInsetBottom() * s)
            };
        } else {
            Insets i = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getInsets(WindowInsets.Type.displayCutout());
            return new int[]{
                    i.left, i.right, i.top, i.bottom
            };
        }
    }
	
	public static int[] getWindowSize() {
		Activity act = UnityPlayer.currentActivity;
        int w = act.getWindow().getDecorView().getWidth();
        int h = act.getWindow().getDecorView().getHeight();
        
		// In portrait the decor view's height comes first.
		if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) return new int[]{h, w};
		else return new int[]{w, h};
    }
}
