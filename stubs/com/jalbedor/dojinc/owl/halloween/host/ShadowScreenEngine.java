/*
 * Stand-in for the phone's screen (not part of the wallpaper): under Robolectric the surface
 * holder of WallpaperService.Engine has no screen behind it, so this shadow hands every engine
 * the one Screen below, which draws into a Bitmap and counts the frames posted to it, and
 * tells it whether the system last reported it shown.
 */
package com.jalbedor.dojinc.owl.halloween.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowScreenEngine {
    public static final Screen screen = new Screen();
    /** Whether the system last reported the wallpaper shown, as isVisible() tells the engine. */
    public static boolean shown;

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        // Every engine gets this one static screen, unlike Android, where each engine has a holder
        // of its own.
        return screen;
    }

    @Implementation
    protected boolean isVisible() {
        return shown;
    }

    /** The phone's screen: a Bitmap of the screen's size, and the count of frames posted to it. */
    public static class Screen implements SurfaceHolder {
        public Bitmap bitmap;
        public int frames;

        /** The screen becomes width x height px; until then, or at a size of 0, there is nothing to draw on. */
        public void resize(int width, int height) {
            bitmap = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        }

        @Override public Canvas lockCanvas() { return bitmap == null ? null : new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        @Override public boolean isCreating() { return false; }
        @Override public Surface getSurface() { return null; }
        /**
         * Callbacks are dropped, so no surfaceCreated, surfaceChanged or surfaceDestroyed reaches
         * a listener, unlike a real holder.
         */
        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
    }
}
