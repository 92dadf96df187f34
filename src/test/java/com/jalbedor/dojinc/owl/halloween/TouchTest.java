/*
 * Checks how touches reach the owl. Taps on its ears or head start touch animations, taps
 * elsewhere turn the eyes, drags pan the sky, and the enable_touch setting switches the
 * animations. Taps are given in screen pixels. Tests hide the wallpaper after loading so each
 * engine.draw() call is one tick and animation lengths can be counted.
 */
package com.jalbedor.dojinc.owl.halloween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.OwlState.OwlAnim;

import org.junit.Test;

/** On a 720 x 1280 screen the owl's virtual coordinates are the screen's less 20 px in x. */
public class TouchTest extends PhoneTest {
    /** Job 6: the ears box plays RAISED_EARS, the head band the fast and slow head in turn; each ends in PASSIVE. */
    @Test
    public void touchingTheOwlPlaysItsAnimations() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        host.step("hide");

        host.step("tap 320 700");
        assertEquals(OwlAnim.RAISED_EARS, engine.owl.owlAnimation);
        // The draw below must show this corner pixel of o_t1 at the owl's sprite position.
        int ears = MyWallpaperEngine.o_t1.getPixel(0, 0);
        engine.draw();
        assertEquals(ears, owlPixel(300, 800));
        // The draw above counts as the first tick, so RAISED_EARS lasts 34.
        assertEquals(34, 1 + ticksUntilPassive());

        host.step("tap 320 500");
        assertEquals(OwlAnim.RAISED_HEAD_FAST, engine.owl.owlAnimation);
        assertEquals(6, ticksUntilPassive());
        // A second head tap plays the slow version for 11 ticks; a third goes back to the fast
        // one.
        host.step("tap 320 500");
        assertEquals(OwlAnim.RAISED_HEAD_SLOW, engine.owl.owlAnimation);
        assertEquals(11, ticksUntilPassive());
        host.step("tap 320 500");
        assertEquals(OwlAnim.RAISED_HEAD_FAST, engine.owl.owlAnimation);
    }

    /** Job 7: the eyes turn 5 px toward a touch away from the owl for 30 ticks; a touch on the owl recentres them. */
    @Test
    public void eyesFollowATouch() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        host.step("hide");
        // Read before any eye shift, to compare with once the eyes are centred again.
        int sky = owlPixel(303, 527); // between the eyes

        host.step("tap 620 505"); // virtual (600, 505): to the right
        assertEquals(5, engine.x_eye_shift);
        assertEquals(0, engine.y_eye_shift);
        engine.draw();
        assertEquals(MyWallpaperEngine.eye1L.getPixel(22, 22), owlPixel(303, 527));
        // The shift holds through 30 drawn ticks and is cleared on the 31st; the sky between the
        // eyes returns one draw later.
        for (int tick = 1; tick < 30; tick++) engine.draw();
        assertEquals(5, engine.x_eye_shift);
        engine.draw();
        assertEquals(0, engine.x_eye_shift);
        engine.draw();
        assertEquals(sky, owlPixel(303, 527));

        host.step("tap 120 605"); // virtual (100, 605): left and below
        // Left and below give a negative x and a positive y shift, each smaller than 5.
        assertEquals(-4, engine.x_eye_shift);
        assertEquals(2, engine.y_eye_shift);
        host.step("tap 320 700"); // on the owl
        assertEquals(0, engine.x_eye_shift);
        assertEquals(0, engine.y_eye_shift);
    }

    /** Job 8: a drag pans the sky the other way at a third, clamped at both ends, snapped on release. */
    @Test
    public void dragPansTheSky() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        assertEquals(1440, engine.backgroundWidth);
        int sky = MyWallpaperEngine.backgroundBitmap.getPixel(0, 0);
        assertEquals(sky, pixel(600, 142));

        steps("drag 600 640 300.5 640; wait 60"); // 299.5 px to the left
        // The 299.5 px count as 300, and 300 * 0.333 = 99.9.
        assertEquals(300 * 0.333f, engine.screen_x, 1e-4);
        assertNotEquals(sky, pixel(600, 142)); // the moon came 100 px to the left
        // Dragging right would take screen_x below 0, so it stops at 0.
        host.step("drag 100 640 700 640");
        assertEquals(0, engine.screen_x, 0);
        steps("drag 700 640 0 640; drag 700 640 0 640; drag 700 640 0 640; drag 700 640 0 640");
        // Four 700 px drags would pan far past the end; the pan stops at the background width less
        // the screen width.
        assertEquals(1440 - 720, engine.screen_x, 0);
    }

    /** Job 9: enable_touch false stops the touch animations, the eyes still follow; a change made while hidden counts once shown. */
    @Test
    public void settingTurnsTouchAnimationsOff() throws Exception {
        start("size 720 1280; show");
        waitForScene();
        steps("tap 320 700; set enable_touch false");
        assertEquals(OwlAnim.PASSIVE, engine.owl.owlAnimation); // the animations restart
        // While shown the setting takes effect at once, restarting at position 0 with no frame
        // drawn yet.
        assertEquals(0, engine.owl.animationPosition);
        steps("tap 320 700; tap 320 500");
        assertEquals(OwlAnim.PASSIVE, engine.owl.owlAnimation);
        host.step("tap 620 505");
        assertEquals(5, engine.x_eye_shift);

        steps("hide; set enable_touch true; show; tap 320 700");
        assertEquals(OwlAnim.RAISED_EARS, engine.owl.owlAnimation);
    }

    int ticksUntilPassive() {
        // Draws at least once and returns as soon as a draw leaves the owl in PASSIVE; call it
        // only while an animation that ends there is playing.
        int ticks = 0;
        do {
            engine.draw();
            ticks++;
        } while (engine.owl.owlAnimation != OwlAnim.PASSIVE);
        return ticks;
    }
}
