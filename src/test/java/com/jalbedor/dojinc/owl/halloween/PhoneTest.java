/*
 * Base for tests that run the wallpaper as a phone would. start has the host bind it and keeps its
 * engine, and steps feeds semicolon-separated host steps. The wait helpers pass real and simulated
 * time in 60 ms rounds. The pixel helpers read the host screen, directly or through the foreground
 * transform.
 */
package com.jalbedor.dojinc.owl.halloween;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.AnimInstruction;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.OwlState;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.ResLoader;
import com.jalbedor.dojinc.owl.halloween.host.ShadowScreenEngine;
import com.jalbedor.dojinc.owl.halloween.host.WallpaperHost;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/**
 * The wallpaper as the phone runs it: found and bound by the host stand-in, drawing into its
 * screen. Each test class runs in a JVM of its own, as the loader is one per process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenEngine.class)
public abstract class PhoneTest {
    final WallpaperHost host = new WallpaperHost();
    final ResLoader loader = ResLoader.Instance();
    MyWallpaperEngine engine;

    /**
     * Must run first, since engine stays null until the host has bound the service.
     */
    void start(String steps) throws Exception {
        host.start(host.find());
        engine = (MyWallpaperEngine) host.engine;
        steps(steps);
    }

    void steps(String steps) throws Exception {
        // An empty part between two semicolons reaches host.step as an empty step, which it
        // rejects as unknown; a trailing semicolon gives no part at all.
        for (String step : steps.split(";")) host.step(step.trim());
    }

    /** Lets time pass, 60 ms at a time, until the condition holds; fails after 6 s. */
    void waitUntil(BooleanSupplier condition) throws Exception {
        // The condition is tested before each wait, so one that already holds costs no time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) host.step("wait 60");
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the loaded scene is drawn with no overlay left. */
    void waitForScene() throws Exception {
        // Requires the engine's generation to match the loader's too, not just a finished load;
        // the extra 60 ms lets one frame draw that scene.
        waitUntil(() -> loader.IsDataLoaded() && loader.GetChangeOpacity() == 0
                && engine.resetGeneration == loader.GetResetGeneration());
        host.step("wait 60");
    }

    int pixel(float x, float y) {
        // The casts truncate, so 300.5 reads column 300.
        return host.screen.bitmap.getPixel((int) x, (int) y);
    }

    /** The screen pixel at the owl's virtual coordinates, through the foreground transform. */
    int owlPixel(float x, float y) {
        float[] point = {x, y};
        engine.foregroundCoordTrans.mapPoints(point);
        return pixel(point[0], point[1]);
    }

    /** The sprite that the next frame draws for the owl's current animation and position. */
    Bitmap sprite() {
        // Indexed by the enum ordinal, so anims must follow the OwlAnim order; an instruction
        // covers positions from StFrame up to but not including EnFrame, and null comes back when
        // none covers the position.
        for (AnimInstruction i : OwlState.anims[engine.owl.owlAnimation.ordinal()])
            if (engine.owl.animationPosition >= i.StFrame && engine.owl.animationPosition < i.EnFrame)
                return i.Sprite;
        return null;
    }
}
