/*
 * Stand-in for the phone's wallpaper system (not part of the wallpaper). Run under Robolectric,
 * it finds the wallpaper as the picker does, binds its service, creates the engine and hands it
 * the screen of ShadowScreenEngine, then runs the steps of the system property host.steps:
 *   size W H | show | hide | wait MS | tap X Y | drag X1 Y1 X2 Y2 | set KEY true|false | destroy
 * After each step the screen is written to target/host/step-NN.png.
 */
package com.jalbedor.dojinc.owl.halloween.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenEngine.class)
public class WallpaperHost {
    static final String DEFAULT_STEPS = "size 720 1280; show; wait 3000";

    public final ShadowScreenEngine.Screen screen = ShadowScreenEngine.screen;
    public Context context;
    public WallpaperService.Engine engine;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        WallpaperInfo info = find();
        System.out.println("wallpaper: " + info.loadLabel(context.getPackageManager()) + " - "
                + info.loadDescription(context.getPackageManager()) + " (" + info.getServiceName() + ")");
        start(info);
        String[] steps = System.getProperty("host.steps", DEFAULT_STEPS).split(";");
        int n = 0;
        for (String step : steps) {
            if (step.isBlank()) continue;
            int before = screen.frames;
            step(step.trim());
            String png = String.format("target/host/step-%02d.png", ++n);
            if (screen.bitmap != null) {
                new File("target/host").mkdirs();
                try (OutputStream out = new FileOutputStream(png)) {
                    screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else png = "no screen yet";
            System.out.printf("step %02d %s: %d frames drawn, %s%n", n, step.trim(), screen.frames - before, png);
        }
    }

    /** Finds the wallpaper as the picker does: a service for the wallpaper action, with its meta-data. */
    public WallpaperInfo find() throws Exception {
        context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        return new WallpaperInfo(context, services.get(0));
    }

    /** Binds the service that the info names, creates its engine and hands it the screen. */
    @SuppressWarnings("unchecked")
    public void start(WallpaperInfo info) throws Exception {
        Class<? extends WallpaperService> type =
                (Class<? extends WallpaperService>) Class.forName(info.getServiceName());
        WallpaperService service = Robolectric.buildService(type,
                new Intent(WallpaperService.SERVICE_INTERFACE)).create().bind().get();
        engine = service.onCreateEngine();
        ShadowScreenEngine.shown = false;
        engine.onCreate(screen);
    }

    /** Runs one step, as the wallpaper system or the user would. */
    public void step(String step) throws Exception {
        String[] w = step.split("\\s+");
        switch (w[0]) {
            case "size":
                screen.resize(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                // Only onSurfaceChanged is called, never onSurfaceCreated before it as Android
                // does.
                engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "show":
            case "hide":
                ShadowScreenEngine.shown = w[0].equals("show");
                // Called on every show or hide step, even when visibility has not changed, whereas
                // Android reports only changes.
                engine.onVisibilityChanged(ShadowScreenEngine.shown);
                break;
            case "wait":
                // The loader thread runs in real time, the main looper on simulated time: both pass.
                for (int ms = 0; ms < Integer.parseInt(w[1]); ms += 60) {
                    Thread.sleep(60);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
                }
                break;
            case "tap":
                drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                break;
            case "drag":
                drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
                break;
            case "set":
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(w[1], Boolean.parseBoolean(w[2])).commit();
                break;
            case "destroy":
                // Only the surface goes; the engine's onDestroy is never called, so the same
                // engine can take a new size and go on.
                engine.onSurfaceDestroyed(screen);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** A finger down at (x1,y1), four moves, and up at (x2,y2); a tap when both are the same. */
    void drag(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        if (x1 != x2 || y1 != y2)
            for (int i = 1; i <= 4; i++)
                touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
    }

    void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Delivered whether or not the engine enabled touch events, unlike Android, which delivers
        // them only after setTouchEventsEnabled(true).
        engine.onTouchEvent(event);
        event.recycle();
    }
}
