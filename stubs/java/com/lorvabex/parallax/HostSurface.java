package com.lorvabex.parallax;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the display behind a wallpaper engine's surface: under Robolectric the
 *  surface holder gives no canvas, so this shadow hands out a canvas that draws into a Bitmap
 *  of the size set with {@link #size}. The last posted frame stays in {@link #frame}. */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class HostSurface {

    static Bitmap frame;
    static int posted;
    private static int width = 1080, height = 2400;

    static void size(int w, int h) {
        width = w;
        height = h;
        frame = null;
        posted = 0;
    }

    @Implementation
    protected Canvas lockCanvas() {
        if (frame == null) frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    @Implementation
    protected Canvas lockHardwareCanvas() {
        return lockCanvas();
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        posted++;
    }
}
