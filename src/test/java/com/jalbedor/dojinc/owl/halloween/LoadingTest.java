/*
 * Drives one engine through changing screen sizes and checks how the shared loader responds.
 * Nothing loads while the height is 0. Once the theme is in, a light loading overlay fades out.
 * Bitmaps are scaled and subsampled for the screen height. A new load generation comes only when
 * the height grows. The test reads loader state through its getters and the engine's static
 * bitmaps between host steps.
 */
package com.jalbedor.dojinc.owl.halloween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.AnimInstruction;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.OwlState;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.Theme;

import org.junit.Test;

public class LoadingTest extends PhoneTest {
    /** Job 3: nothing loads at height 0; the loading screen, then the scene; a taller screen reloads, a shorter one not. */
    @Test
    public void themeLoadsForTheScreenHeight() throws Exception {
        start("size 720 0; show; wait 600");
        assertEquals(Theme.NOT_LOADED, loader.GetTheme());
        assertEquals(0, loader.GetResetGeneration());

        // While this thread holds the loader's monitor the loader cannot go on, so the loading
        // frame stays fixed; nothing that waits for loading may run inside this block.
        synchronized (loader) { // the loader thread waits: the frame is the loading screen
            host.step("size 1280 720");
            assertEquals(Color.LTGRAY, pixel(0, 0));
            host.step("tap 300 700"); // on the owl's ears, but nothing is loaded
            assertNull(engine.owl.owlAnimation);
        }
        // Catches the moment the data is in while the overlay still covers much of the screen.
        waitUntil(() -> loader.IsDataLoaded() && loader.GetChangeOpacity() > 50);
        host.step("wait 60");
        int sky = MyWallpaperEngine.backgroundBitmap.getPixel(0, 0);
        assertTrue(Color.red(pixel(0, 700)) > Color.red(sky) + 20); // under the light overlay
        waitForScene();
        assertEquals(sky, pixel(0, 700));
        assertEquals(1, loader.GetResetGeneration());
        // 720 / 1280, the owl scale for a 720 px high screen; at a height of 1280, further down,
        // it becomes 1.
        assertEquals(0.5625f, loader.GetOwlScale(), 0);
        assertEquals(4, loader.GetSampleSize()); // ceil(2400 / 720)
        assertEquals(675, MyWallpaperEngine.backgroundBitmap.getWidth());
        assertEquals(111, MyWallpaperEngine.owl1.getWidth()); // round(197 * 0.5625)
        assertEquals(246, MyWallpaperEngine.owl1.getHeight()); // (int) (439 * 0.5625)
        // The sprite size keeps the unrounded 197 * 0.5625 = 110.8125, while the bitmap width was
        // rounded to 111.
        assertEquals(110.8125f, loader.GetSpriteSize(MyWallpaperEngine.owl1).x, 1e-4);
        for (Bitmap star : MyWallpaperEngine.zvezda) assertNotNull(star);
        for (AnimInstruction[] anim : OwlState.anims) assertNotNull(anim);
        assertEquals(OwlState.OwlAnim.PASSIVE, engine.owl.owlAnimation);
        assertEquals(296, engine.owl.animationDuration);

        host.step("size 720 1280"); // taller: the overlay fades in over the old scene, then a reload
        waitUntil(() -> loader.GetChangeOpacity() > 50);
        // The generation stays 1 while the overlay fades in over the old scene; it moves on only
        // with the reload.
        assertEquals(1, loader.GetResetGeneration());
        waitForScene();
        assertEquals(2, loader.GetResetGeneration());
        assertEquals(1f, loader.GetOwlScale(), 0);
        // ceil(2400 / 1280) = ceil(1.875) = 2.
        assertEquals(2, loader.GetSampleSize());
        assertEquals(197, MyWallpaperEngine.owl1.getWidth());

        steps("size 720 1000; wait 1200"); // shorter: what is loaded stays
        assertEquals(2, loader.GetResetGeneration());
        // The loader keeps the larger height it loaded for, not the new 1000.
        assertEquals(1280, loader.GetScreenHeight());
    }
}
