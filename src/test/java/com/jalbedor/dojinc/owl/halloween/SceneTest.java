/*
 * Checks what a frame draws and when frames run. Most tests show the wallpaper, wait for the
 * loaded scene, then hide it so no timed frames run. After that, each engine.draw() call is
 * exactly one tick, and engine fields can be set by hand before a draw. Screen pixels are compared
 * with pixels of the loaded bitmaps, directly or through the foreground transform.
 */
package com.jalbedor.dojinc.owl.halloween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.OwlState;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class SceneTest extends PhoneTest {
    /** Job 4: sky, moon, cloud, witch and stars, then the tree, eyes and owl through the foreground transform. */
    @Test
    public void frameDrawsTheScene() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        // Once hidden, no timed frame can move the witch or cloud between the assignments below
        // and the draw.
        host.step("hide");
        engine.witchState.x = 400; // flying left: mirrored, so it reaches left of x
        engine.witchState.y = 300;
        engine.cloud_x = 100;
        // Read before drawing, because sprite() gives the frame that the next draw uses.
        int owl = sprite().getPixel(0, 0);
        engine.draw();

        int sky = MyWallpaperEngine.backgroundBitmap.getPixel(0, 0);
        assertEquals(sky, pixel(700, 1200));
        int moon = pixel(700, 142); // the moon at virtual x 1200, at its pulsing alpha
        assertTrue(Color.red(moon) > Color.red(sky) && Color.red(moon) < 0xF5);
        assertEquals(MyWallpaperEngine.obloka.getPixel(275, 75), pixel(100 + 293, 122)); // its middle
        // Bitmap sizes divided by backgroundRendScale give their size on the screen.
        float witchWidth = MyWallpaperEngine.witch.getWidth() / engine.backgroundRendScale;
        float witchY = 300 * engine.totBackScale + MyWallpaperEngine.witch.getHeight() / engine.backgroundRendScale / 2;
        // Mirrored, the witch's right-hand columns show up near her left edge, about one witch
        // width left of x.
        assertEquals(MyWallpaperEngine.witch.getPixel(MyWallpaperEngine.witch.getWidth() - 5, MyWallpaperEngine.witch.getHeight() / 2),
                pixel(400 - witchWidth + 8, witchY)); // its wide end, on the left
        // Just right of x there is sky, as the mirrored witch ends at x.
        assertEquals(sky, pixel(400 + 5, witchY));
        assertTrue(engine.zvezdi_cnt1 > 0);

        assertEquals(MyWallpaperEngine.derevo.getPixel(600, 910), owlPixel(600, 910));
        assertEquals(MyWallpaperEngine.eye1L.getPixel(22, 22), owlPixel(278, 527));
        assertEquals(MyWallpaperEngine.eye1R.getPixel(22, 22), owlPixel(329, 527));
        assertEquals(owl, owlPixel(300, 800));
        assertEquals(owlPixel(300, 800), pixel(320, 800)); // virtual x + 720 - 700 at scale 1
    }

    /** Job 5: a frame every 60 ms while shown; none when hidden or destroyed; each frame ticks the machines. */
    @Test
    public void framesRunWhileShown() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        long moon = engine.moonState.tick;
        // 600 ms at one frame per 60 ms gives 10 frames, and each adds one tick to the moon.
        assertEquals(10, framesDuring("wait 600"));
        assertEquals(moon + 10, engine.moonState.tick);
        assertEquals(0, framesDuring("hide; wait 600"));
        assertEquals(1, framesDuring("size 720 1280; wait 600")); // a new size while hidden draws once
        // Showing draws one frame at once, then 10 more follow in 600 ms; a new size while shown
        // does the same.
        assertEquals(11, framesDuring("show; wait 600"));
        assertEquals(0, framesDuring("destroy; wait 600"));
        assertEquals(11, framesDuring("size 720 1280; wait 600")); // a new surface while shown: they resume
    }

    /** PASSIVE runs 296 ticks, blinking and looking around; the witch turns at x -1000. */
    @Test
    public void passiveAnimationRunsItsTicks() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        host.step("hide");
        int position = engine.owl.animationPosition;
        int cloud = engine.cloud_x;
        Set<Integer> sprites = new HashSet<>();
        // 296 ticks is the PASSIVE length, so the position comes back to where it started.
        for (int tick = 0; tick < 296; tick++) {
            engine.draw();
            // Each distinct pixel value counts as one sprite seen.
            sprites.add(owlPixel(300, 800));
        }
        assertEquals(OwlState.OwlAnim.PASSIVE, engine.owl.owlAnimation);
        assertEquals(position, engine.owl.animationPosition);
        assertEquals(16, sprites.size()); // owl1..owl6, pov1..pov7, pov5_s..pov5_s3
        // The cloud moves 1 px a tick.
        assertEquals(cloud + 296, engine.cloud_x);
        assertFalse(engine.witchState.goesLeft);
    }

    /** Job 10: a new size recomputes the transform and background, restarts the machines and pan; taller reloads. */
    @Test
    public void resizeRecomputesTheScene() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        int generation = loader.GetResetGeneration();
        // Panned and playing RAISED_EARS first, so the resize visibly resets both.
        steps("drag 600 640 300 640; tap 320 700");
        assertEquals(OwlState.OwlAnim.RAISED_EARS, engine.owl.owlAnimation);

        host.step("size 1280 720"); // shorter: no reload
        assertEquals(generation, loader.GetResetGeneration());
        assertEquals(0, engine.screen_x, 0);
        assertEquals(OwlState.OwlAnim.PASSIVE, engine.owl.owlAnimation);
        // The size step resets the position to 0 and, as the wallpaper is shown, draws one frame.
        assertEquals(1, engine.owl.animationPosition); // restarted, then one frame drawn
        assertEquals(810, engine.backgroundWidth); // 1350 * 720 / 2400 * 2
        // At scale 0.5625 the foreground is 700 * 0.5625 = 393.75 px wide with its left edge at
        // 887, so the corner lands at 887 + 393.75 = 1280.75.
        assertCorner(1280.75f, 720); // scale 720 / 1280, anchored at ceil(1280 - 393.75)

        host.step("size 1080 1920"); // taller: reload
        waitUntil(() -> loader.GetResetGeneration() == generation + 1);
        waitForScene();
        assertEquals(2160, engine.backgroundWidth);
        // At scale 1920 / 1280 = 1.5 the 1050 px foreground starts at 30 and ends exactly at the
        // screen's corner.
        assertCorner(1080, 1920);
    }

    int framesDuring(String steps) throws Exception {
        // Counts the frames posted to the host screen while the steps run.
        int frames = host.screen.frames;
        steps(steps);
        return host.screen.frames - frames;
    }

    /** Where the foreground's lower right corner, virtual (700, 1280), lands on the screen. */
    void assertCorner(float x, float y) {
        float[] corner = {700, 1280};
        engine.foregroundCoordTrans.mapPoints(corner);
        // A tolerance of 0.01 px allows for float rounding in the matrix.
        assertEquals(x, corner[0], 0.01);
        assertEquals(y, corner[1], 0.01);
    }
}
