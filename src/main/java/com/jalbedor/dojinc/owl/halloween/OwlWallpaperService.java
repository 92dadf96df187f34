/*
 * Runs an Android live wallpaper whose engine redraws a layered scene about every 60 ms on a
 * Handler while visible. The scene is a pannable background with moon, cloud, a bouncing witch and
 * cross-fading stars at night, then a tree, eyes and frame-table owl animations drawn through a
 * virtual-to-device matrix. Bitmaps live in static fields filled by one ResLoader worker thread.
 * That thread fades an overlay in when a theme is already shown, recycles and reloads everything,
 * bumps a reset generation and fades the overlay out. draw() compares that generation with its own
 * copy and, when behind, re-initialises the state machines and screen metrics before painting;
 * drawing, animation starts and metric setup hold the ResLoader monitor, and the worker flags the
 * data as not loaded under that monitor before it unloads. Touches are mapped into foreground
 * coordinates to steer the eyes, trigger owl animations and pan the background.
 */
package com.jalbedor.dojinc.owl.halloween;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;

public class OwlWallpaperService extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call builds a separate engine, but all engines share the static bitmaps,
		// OwlState.anims and the ResLoader singleton.
		return new MyWallpaperEngine(this, FREEWARE);
	}

	//freeware version flag. disables some animations
	protected final boolean FREEWARE = false;

	/**
	 * Keeps per-engine animation, scroll and touch state; the bitmaps it draws are the static
	 * fields at the end of the class, which the loader thread fills and clears.
	 */
	static class MyWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final boolean FREEWARE;

		/**
		 * Construct
		 */
		MyWallpaperEngine(WallpaperService service, boolean isFreeware) {
			// MyWallpaperEngine is a static nested class, so the enclosing WallpaperService
			// instance that Engine needs is supplied through a qualified super constructor call.
			service.super();
			FREEWARE = isFreeware;
			context = service;
			// The loader worker skips every request while its context is null, so the context is
			// set before loadPrefs or onVisibilityChanged can request a theme.
			ResLoader.Instance().SetContext(context);
			setTouchEventsEnabled(true);
			Log.i("owl", "Constructing wallpaper engine");
			owl = new OwlState();
			// The cloud starts left of the visible area; tick_cloud later wraps it to -500 scaled
			// by totBackScale.
			cloud_x = -500;
			xt = 0;
			yt = 0;
			eye_rad = 0;
			x_eye_shift = 0;
			hour = 12;
			zvezdi_cnt1 = 0;
			zvezdi_cnt2 = 0;
			screen_x = 0;
			backgroundWidth = 0;
			zx = 0;
			zy = 0;
			z_r = 0;
			build_z_cnt = 0;
			// Makes the first refresh_stars call generate both star sets instead of copying an
			// empty set 1 into set 2.
			first_run = true;
			// The listener is removed in onDestroy; until then preference changes reach
			// onSharedPreferenceChanged.
			shPrefs = PreferenceManager.getDefaultSharedPreferences(service);
			shPrefs.registerOnSharedPreferenceChangeListener(this);
		}
		/**
		 * Returns a fixed theme, so once it has loaded both isItNight and isItWinter hold and the
		 * stars are drawn.
		 */
		Theme getDesiredTheme(){
			return Theme.WINTER_NIGHT;
		}
		/**
		 * Checks the theme that is actually loaded, not the requested one; NOT_LOADED counts as
		 * not night.
		 */
		boolean isItNight(){
			return  ResLoader.Instance().GetTheme() == Theme.SUMMER_NIGHT
					|| ResLoader.Instance().GetTheme() == Theme.WINTER_NIGHT;
		}
		boolean isItWinter(){
			return ResLoader.Instance().GetTheme() == Theme.WINTER_DAY
					|| ResLoader.Instance().GetTheme() == Theme.WINTER_NIGHT;
		}
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// A settings change made while hidden is loaded now.
				if(!prefsLoaded)
					loadPrefs();
				// Re-requesting is cheap because RequestTheme signals the worker only when the
				// theme differs or the height exceeds the last request; the check skips it before
				// the first surface size is known.
				if(screen_height>0)
					ResLoader.Instance().RequestTheme(getDesiredTheme(), screen_height);
				// Starts the frame loop; draw keeps reposting itself while visible stays true.
				draw();
			} else {
				// Cancels the pending frame so a hidden wallpaper stops drawing and ticking its
				// machines.
				handler.removeCallbacks(drawRunner);
			}
		}
		/**
		 * Re-reads settings, re-requests the theme at the current height and resets the witch,
		 * moon, scroll position and, if data of the current generation is loaded, the owl
		 * animation.
		 */
		private void loadPrefs() {
			touchEnabled = shPrefs.getBoolean("enable_touch", true);
			ResLoader.Instance().RequestTheme(getDesiredTheme(), screen_height);
			prefsLoaded = true;
			initMachines();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Pairs with the registration in the constructor so a destroyed engine no longer
			// reloads on preference changes.
			shPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Cleared so no later draw reposts itself for a surface that is gone.
			visible = false;
			handler.removeCallbacks(drawRunner);
		}

		/**
		 * Handle touch event.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			// foregroundCoordTrans maps virtual foreground units to device pixels; its inverse
			// turns the touch point into the same virtual units the owl sprites and hit boxes use.
			Matrix realToFore = new Matrix();
			foregroundCoordTrans.invert(realToFore);
			float[] pt = new float[] { event.getX(), event.getY() };
			realToFore.mapPoints(pt);
			xt = pt[0];
			yt = pt[1];
			// The eye direction follows every touch event, whether or not touch animations are
			// enabled.
			adjustEyes();

			if (touchEnabled) {
				// Hit boxes in virtual foreground units: x 200–410 with y 590–900 starts
				// RAISED_EARS, and the band above, y 450–590, starts a head animation; each DOWN,
				// MOVE or UP event inside can restart the chosen animation from frame 0.
				if (xt > 200 && yt > 590 && xt < 410 && yt < 900) {
					start_owl_animation(OwlState.OwlAnim.RAISED_EARS);
				}
				else if (xt > 200 && yt > 450 && xt < 410 && yt < 590) {
					// Head animations alternate: after a completed fast one the next is slow,
					// otherwise fast; lastHeadAnimation starts null, so the first is fast.
					if(owl.lastHeadAnimation == OwlState.LastHeadAnimation.FAST)
						start_owl_animation(OwlState.OwlAnim.RAISED_HEAD_SLOW);
					else
						start_owl_animation(OwlState.OwlAnim.RAISED_HEAD_FAST);
				}
			}
			// Panning moves the background one third of the finger travel in the opposite
			// direction, clamped to 0..backgroundWidth - screen_width; a 30 px drag to the right
			// lowers screen_x by about 10.
			if(event.getPointerCount()>=1) {
				float x, xstep = 0.333f;
				switch (event.getAction()) {
					// DOWN only records the start point, so the first MOVE measures from where the
					// finger landed.
					case MotionEvent.ACTION_DOWN:
						downTouchX = event.getX(0);
						lastTouchX = downTouchX;
						break;
					case MotionEvent.ACTION_UP:
						float xinc = event.getX(0) - lastTouchX;
						x = screen_x - xinc * xstep;
						lastTouchX = event.getX(0);
						// On release the offset is snapped to a multiple of xstep before clamping:
						// 10.5 / 0.333 ≈ 31.5 rounds to 32, giving 10.656.
						x = (float)Math.round(x / xstep) * xstep;
						if (x < 0) x = 0;
						if (screen_width + x > backgroundWidth) x = backgroundWidth - screen_width;
						screen_x = x;
						super.onTouchEvent(event);
						break;
					case MotionEvent.ACTION_MOVE:
						xinc = event.getX(0) - lastTouchX;
						x = screen_x - xinc * xstep;
						if (x < 0) x = 0;
						if (screen_width + x > backgroundWidth) x = backgroundWidth - screen_width;
						screen_x = x;
						lastTouchX = event.getX(0);
						super.onTouchEvent(event);
						break;
					// Other actions, including pointer down and up events of extra fingers, leave
					// screen_x unchanged.
					default:
						break;
				}
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Launcher page offsets are only logged; horizontal scrolling comes from onTouchEvent
			// instead.
			Log.i("owl", String.format("Offset %fx%f, step %fx%f - %dx%d", xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset));
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
									 int height) {

			Log.i("owl", String.format("Resolution %dx%d", width, height));
			// These sizes feed initMetrics, the touch clamps and the background source rectangle.
			screen_width = width;
			screen_height = height;
			// onSurfaceDestroyed cleared visible: a new surface runs the frames again if shown.
			visible = isVisible();
			Log.i("owl", String.format("Virtual size %dx%d", backgroundWidth, height));
			// initMetrics waits until data is loaded. Otherwise the generation check in draw()
			// runs it later. The lock keeps the worker from unloading the bitmaps meanwhile.
			loadPrefs();
			synchronized (ResLoader.Instance()) {
				if(ResLoader.Instance().IsDataLoaded())
					initMetrics();
			}
			draw();
		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
			Log.i("owl", String.format("Virtual size %dx%d (desired call)", desiredWidth, desiredHeight));
		}

		WitchState witchState = new WitchState();
		/**
		 * x is in device pixels, drawn relative to screen_x, while y is in virtual background
		 * units scaled by totBackScale; starting at x = -500 the witch first flies left until
		 * tick_witch turns it below -1000.
		 */
		public static class WitchState {
			float x = -500;
			float y = 0;
			public boolean goesLeft = true;
			public boolean goesDown = true;
		}
		void refresh_witch(Canvas c) {
			c.save();
			// When going left the bitmap is mirrored by scale(-1, 1) after the translate, so it
			// extends leftwards from x.
			if (!witchState.goesLeft) {
				c.translate(witchState.x - screen_x, witchState.y*totBackScale );
			} else {
				c.translate(witchState.x - screen_x, witchState.y*totBackScale );
				c.scale(-1, 1);
			}
			// Dividing by backgroundRendScale turns decoded, subsampled pixels into device pixels,
			// the same factor the background is drawn with.
			c.drawBitmap(witch, new Rect(0, 0, witch.getWidth(), witch.getHeight()),
					new RectF(0, 0, witch.getWidth()/backgroundRendScale,
							witch.getHeight()/backgroundRendScale), null);
			c.restore();
		}

		MoonState moonState = new MoonState();
		public static class MoonState {
			long tick = 0;
		}
		void refresh_moon(Canvas c){
			// The moon bobs between y 65 and 165 virtual units over about 6283 frames while its
			// alpha swings between 1 and 127 over about 4189 frames; x stays at 1200 virtual
			// units, shifted by the scroll offset.
			float y = 115 + 50 * (float)Math.sin(moonState.tick*0.001f);
			float x = 1200;
			Paint p = new Paint();
			p.setAlpha((int) (64 + 63 * (float)Math.sin(moonState.tick*0.0015f)));
			c.drawBitmap(moon, new Rect(0, 0, moon.getWidth(), moon.getHeight()),
					new RectF(x*totBackScale-screen_x, y*totBackScale, x*totBackScale-screen_x+moon.getWidth()/backgroundRendScale,
							y*totBackScale+moon.getHeight()/backgroundRendScale), p);
		}

		/**
		 * Two star sets: set 1 fades in while set 2 fades out. Generation stops at index 79
		 * without counting it, so at most 79 stars per set are counted and drawn.
		 */
		int zvezdi_cnt1 = 0;
		int zvezdi_cnt2 = 0;

		/**
		 * Per star: sprite index 0..5 into zvezda, x in device pixels and y in virtual background
		 * units; slots beyond the count hold stale values.
		 */
		int[] zvezda_ind1 = new int[200];
		int[] z_x1 = new int[200];
		int[] z_y1 = new int[200];
		int[] zvezda_ind2 = new int[200];
		int[] z_x2 = new int[200];
		int[] z_y2 = new int[200];

		/**
		 * Draws background
		 * @param c
		 */

		void refresh_background(Canvas c) {
			// The source rectangle is the visible window [screen_x, screen_x + screen_width]
			// converted to decoded pixels by backgroundRendScale and clipped to the bitmap,
			// stretched over the whole screen; with backgroundRendScale 0.78125, screen_x 100 and
			// width 720 it covers x 78..640.
			if (backgroundBitmap != null) {
				c.drawBitmap(backgroundBitmap, new Rect((int)Math.max(screen_x*backgroundRendScale,0),0,
								(int)Math.min((screen_x+screen_width)*backgroundRendScale,
										backgroundBitmap.getWidth()),
										(int)Math.min((screen_height)*backgroundRendScale,
												backgroundBitmap.getHeight())),
								new Rect(0,0,screen_width,screen_height), null);
			}
			// Layer order is fixed: background, moon, cloud, witch, then stars, each painted over
			// the previous.
			refresh_moon(c);
			// The cloud's x is in device pixels like the witch's; its top sits at 79 virtual
			// units.
			c.drawBitmap(obloka, new Rect(0, 0, obloka.getWidth(), obloka.getHeight()),
					new RectF(cloud_x - screen_x, 79 * totBackScale, cloud_x - screen_x
							+ obloka.getWidth()/backgroundRendScale,
							79 * totBackScale + obloka.getHeight()/backgroundRendScale), null);
			refresh_witch(c);
			if (isItNight())
				refresh_stars(c);
		}
		/**
		 * Draws stars with slight twinkling. Called from refresh_background
		 * @param c
		 */
		void refresh_stars(Canvas c)
		{
			Random rand1 = new Random();

			// z_r counts 200 frames down to 0; at 0 the current set 1 becomes set 2 and a new set
			// 1 is generated, so one layout fades out as the next fades in.
			if (z_r == 0) {
				if (first_run) {
					zx = 0;
					zy = 0;
					z_r = 200;
					zvezdi_cnt2 = 0;
					// Stars are laid out left to right with gaps of 50–249 px; passing
					// backgroundWidth wraps x and moves down one 50-unit row, and the loop ends
					// once a wrap reaches row 100, so rows 0 and 50 fill and row 100 gets one
					// star, each jittered by -40..40 vertically.
					do {
						zvezda_ind2[zvezdi_cnt2] = Math
								.round(rand1.nextInt(6));
						zx += Math.round(rand1.nextInt(200))
								+ 50;
						if (zx > backgroundWidth) {
							zx -= backgroundWidth;
							zy += 50;
						}
						z_x2[zvezdi_cnt2] = zx;
						z_y2[zvezdi_cnt2] = zy
								+ Math.round(rand1.nextInt(81)) - 40;
						if (zvezdi_cnt2 == 79)
							break;
						zvezdi_cnt2++;
					} while (zy < 100);
					first_run = false;
				} else {
					// Later cycles copy set 1 into set 2 slot by slot instead of regenerating it,
					// so the stars that were fully visible now fade out in place.
					zvezdi_cnt2 = zvezdi_cnt1;
					build_z_cnt = 0;
					while (build_z_cnt < zvezdi_cnt2) {
						zvezda_ind2[build_z_cnt] = zvezda_ind1[build_z_cnt];
						z_x2[build_z_cnt] = z_x1[build_z_cnt];
						z_y2[build_z_cnt] = z_y1[build_z_cnt];
						build_z_cnt++;
					}
				}
				zx = 0;
				zy = 0;
				z_r = 200;
				zvezdi_cnt1 = 0;
				do {
					zvezda_ind1[zvezdi_cnt1] = Math.round(rand1.nextInt(6));
					zx += Math.round(rand1.nextInt(200)) + 50;
					if (zx > backgroundWidth) {
						zx -= backgroundWidth;
						zy += 50;
					}
					z_x1[zvezdi_cnt1] = zx;
					z_y1[zvezdi_cnt1] = zy + Math.round(rand1.nextInt(81)) - 40;
					if (zvezdi_cnt1 == 79)
						break;
					zvezdi_cnt1++;
				} while (zy < 100);
			}
			Paint paint1 = new Paint();
			build_z_cnt = 0;
			while (build_z_cnt < zvezdi_cnt1) {
				// Set 1 alpha rises as z_r falls: z_r 200 gives 255 - 250 = 5, z_r 1 gives 254.
				paint1.setAlpha(255 - (int) Math.round(z_r * 1.25));
				// Star sprites are drawn at their decoded pixel size; only their y is scaled.
				c.drawBitmap(zvezda[zvezda_ind1[build_z_cnt]], z_x1[build_z_cnt]-screen_x,
						z_y1[build_z_cnt]*totBackScale, paint1);
				build_z_cnt++;
			}
			Paint paint2 = new Paint();
			build_z_cnt = 0;
			while (build_z_cnt < zvezdi_cnt2) {
				// Set 2 uses the complementary alpha, from 250 at z_r 200 down to 1 at z_r 1, so
				// the two sets cross-fade.
				paint2.setAlpha((int) Math.round(z_r * 1.25));
				c.drawBitmap(zvezda[zvezda_ind2[build_z_cnt]], z_x2[build_z_cnt]-screen_x,
						z_y2[build_z_cnt]*totBackScale, paint2);
				build_z_cnt++;
			}
			// Decremented after drawing, so regeneration runs on the frame after z_r reaches 0.
			z_r--;
		}


		/**
		 * Draws the bitmap `bmp` at the location `x` and `y` in virtual coordinate space.
		 * @param c				The canvas.
		 * @param bmp			The bitmap;
		 * @param x				Virtual X
		 * @param y				Virtual Y
		 * @param actualSize	If null, the bitmap's size is considered virtual, otherwise virtual size is set to actualSize
		 */
		void drawOwlBitmap(Canvas c, Bitmap bmp, int x, int y, PointF actualSize) {
			// Sprites were shrunk by GetOwlScale when loaded, and scaling the canvas by its
			// inverse brings them back to virtual size: with scale 0.5625 a 100 px source sprite
			// is loaded at 56 px and drawn as 100 virtual units.
			c.save();
			c.translate(x, y);
			c.scale(1 / ResLoader.Instance().GetOwlScale(), 1 / ResLoader.Instance().GetOwlScale());
			// actualSize is the unrounded size recorded by scaleBmp, 56.25 rather than 56 in that
			// example, so the sprite spans exactly 100 virtual units.
			if(actualSize==null)
				c.drawBitmap(bmp, 0, 0, null);
			else
				c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
						new RectF(0, 0, actualSize.x, actualSize.y), null);
			c.restore();
		}
		/**
		 * One frame-table row: Sprite is drawn at (X, Y) virtual foreground units while the
		 * animation position lies in [StFrame, EnFrame).
		 */
		public static class AnimInstruction{
			public int StFrame, EnFrame, X, Y;
			public Bitmap Sprite;

			public AnimInstruction(int StFrame, int EnFrame, int X, int Y, Bitmap Sprite){
				this.StFrame = StFrame;
				this.EnFrame = EnFrame;
				this.X = X;
				this.Y = Y;
				this.Sprite = Sprite;
			}
		}
		/**
		 * Per-engine playback state; anims is static, shared by all engines, indexed by OwlAnim
		 * ordinal, rebuilt by the loader thread and nulled by unloadAll.
		 */
		public static class OwlState{
			enum LastHeadAnimation {FAST, SLOW}
			enum OwlAnim {PASSIVE, RAISED_HEAD_FAST, RAISED_HEAD_SLOW, RAISED_EARS}
			int animationDuration;
			int animationPosition;
			OwlAnim owlAnimation;
			LastHeadAnimation lastHeadAnimation;
			static AnimInstruction[][] anims = new AnimInstruction[OwlAnim.values().length][];
		}
		OwlState owl;
		/**
		 * Owl's pose
		 * @param c
		 */
		void refresh_owl(Canvas c){
			// Drawn in virtual foreground units because draw has already applied
			// foregroundCoordTrans; the tree goes first, then the eyes, then the animation sprite
			// over them.
			if(derevo!=null)
				drawOwlBitmap(c, derevo, 0, 0, null);
			// Eyes sit at x 256 and 307, y 505, shifted by up to 5 units toward the last touch.
			drawOwlBitmap(c, eye1L, x_eye_shift + 256, y_eye_shift + 505, null);
			drawOwlBitmap(c, eye1R, x_eye_shift + 307, y_eye_shift + 505, null);
			AnimInstruction[] anim = OwlState.anims[owl.owlAnimation.ordinal()];
			for(int instr = 0; instr<anim.length; instr++){
				// Every row whose range contains the position is drawn in table order; the shown
				// tables have no overlapping ranges, so one sprite is drawn per frame.
				if(owl.animationPosition >= anim[instr].StFrame && owl.animationPosition < anim[instr].EnFrame){
					drawOwlBitmap(c, anim[instr].Sprite, anim[instr].X, anim[instr].Y,
							ResLoader.Instance().GetSpriteSize(anim[instr].Sprite));
				}
			}
		}
		float backgroundRendScale = 1;//virtual to real scale
		float totBackScale = 1;//virtual to device scale
		float foregroundHeight = 100;//virtual height
		float foregroundWidth = 100;//virtual width
		/**
		 * Maps virtual foreground units to device pixels; built by initMetrics and inverted in
		 * onTouchEvent.
		 */
		Matrix foregroundCoordTrans = new Matrix();


		Random flakesRnd = new Random();
		//		in fact leaves
		Random leaves_rand = new Random();

		float SNOW_CAM_DEPTH = 100.0f;

		/**
		 * Loader generation this engine last initialised for, compared with ResLoader's counter by
		 * stateMachinesShouldBeReset and stateMachinesActive.
		 */
		int resetGeneration = 0;

		int cloud_x;
		/**
		 * Moves the cloud one device pixel per frame; once past backgroundWidth it restarts at
		 * -500 virtual units converted by totBackScale.
		 */
		private void tick_cloud() {
			if (cloud_x > backgroundWidth) {
				cloud_x = -(int) (500*totBackScale);
			}
			cloud_x++;
		}
		/**
		 * Bounces the witch 12 px per frame between x -1000 and 3000 and 2 units per frame between
		 * y 10 and 300. A flag flips only when a bound is passed while still heading that way, so
		 * y descending from 0 turns at 302.
		 */
		private void tick_witch(){
			if (witchState.x<-1000 && witchState.goesLeft)
				witchState.goesLeft = false;
			if (witchState.x>3000 && !witchState.goesLeft)
				witchState.goesLeft = true;
			if (witchState.y<10 && !witchState.goesDown)
				witchState.goesDown = true;
			if (witchState.y>300 && witchState.goesDown)
				witchState.goesDown = false;
			witchState.x += witchState.goesLeft ? -12 : 12;
			witchState.y += witchState.goesDown ? 2 : -2;
		}
		private void tick_moon(){
			moonState.tick++;
		}
		/**
		 * new Handler() binds to the Looper of the thread that constructs the engine; draw and its
		 * reposts run there.
		 */
		private final Handler handler = new Handler();
		private final Runnable drawRunner = new DrawRunnable(this);
		private boolean visible = true;
		int screen_width = 0;
		int screen_height = 0;
		SharedPreferences shPrefs;
		boolean touchEnabled = true;
		/**
		 * Starts true so the first onVisibilityChanged does not reload; onSharedPreferenceChanged
		 * clears it when a change arrives that cannot be applied yet.
		 */
		boolean prefsLoaded = true;
		/**
		 * Draw an animation frame.
		 */
		void draw() {
			// Without a holder the frame is retried after 200 ms instead of drawn.
			SurfaceHolder holder = getSurfaceHolder();
			if(holder==null){
				handler.postDelayed(drawRunner, 200);
				return;
			}
			Canvas c = null;
			// The ResLoader monitor is held for the reset, the whole frame and the tick, so the
			// worker cannot mark data unloaded and start recycling bitmaps midway through a frame.
			synchronized (ResLoader.Instance()) {
				if(stateMachinesShouldBeReset()) {
					// The generation is copied before initMachines so start_owl_animation already
					// sees stateMachinesActive and installs PASSIVE from the new tables.
					resetGeneration = ResLoader.Instance().GetResetGeneration();
					initMachines();
					initMetrics();
				}
				try {
					// lockCanvas can return null; the frame is then skipped but the machines below
					// still tick.
					c = holder.lockCanvas();
					if (c != null) {
						c.save();
						if (ResLoader.Instance().IsDataLoaded()) {
							refresh_background(c);
							// The background and stars are drawn in device pixels; everything
							// after this concat is in virtual foreground units.
							c.concat(foregroundCoordTrans);
							refresh_owl(c);
							// Nonzero while the loader fades its overlay in before a reload or out
							// after it.
							int op = ResLoader.Instance().GetChangeOpacity();
							if (op > 0)
								drawPartialAnimationTransition(c, op);
						}
						else {
							// Before the first load or during a reload the loading screen is shown
							// instead of the bitmaps.
							drawFullAnimationTransition(c);
						}
						c.restore();
					}
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
				// Animation state advances only while data is loaded.
				if(ResLoader.Instance().IsDataLoaded())
					tickMachines();
			}
			// Removing first keeps at most one pending frame when draw is also called directly
			// from onVisibilityChanged or onSurfaceChanged.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				handler.postDelayed(drawRunner, 60);
			}
		}

		/**
		 * op runs 0..100 and becomes alpha round(op * 2.55) over grey 0xcccccc, so op 50 gives
		 * 128; the shift binds tighter than the |.
		 */
		private void drawPartialAnimationTransition(Canvas c, int op){
			//TODO: we should draw an overlay animation here, not uniform white color.
			c.drawColor(0xcccccc | (int)Math.round(op*255.0/100.0)<<24);
		}

		private void drawFullAnimationTransition(Canvas c){
			Paint msgPaint = new Paint();
			msgPaint.setTextAlign(Paint.Align.CENTER);
			// Text alpha pulses between 55 and 255 with a period of about 2094 ms of wall-clock
			// time, independent of the frame rate.
			double msgOp = Math.sin( Calendar.getInstance().getTimeInMillis() * 0.003);
			msgPaint.setColor(0xffff00 | ((int)(155+100*msgOp))<<24);
			msgPaint.setTextSize(32);
			c.drawColor(Color.LTGRAY);
			c.drawText("Loading wallpaper...", c.getWidth()/2, c.getHeight()/2, msgPaint);
		}

		/**
		 * Advances one frame; at the end it records which head animation just finished and returns
		 * to PASSIVE, which thereby loops every 296 frames.
		 */
		private void tick_owl_animation(){
			if(++owl.animationPosition >= owl.animationDuration){
				if(owl.owlAnimation == OwlState.OwlAnim.RAISED_HEAD_FAST)
					owl.lastHeadAnimation = OwlState.LastHeadAnimation.FAST;
				else if(owl.owlAnimation == OwlState.OwlAnim.RAISED_HEAD_SLOW)
					owl.lastHeadAnimation = OwlState.LastHeadAnimation.SLOW;
				start_owl_animation(OwlState.OwlAnim.PASSIVE);

			}
		}
		/**
		 * Starts an owl animation.
		 * @param anim The desired owl animation. The freeware version always falls back to PASSIVE.
		 */
		private void start_owl_animation(OwlState.OwlAnim anim){
			if(FREEWARE && anim!=OwlState.OwlAnim.PASSIVE) anim = OwlState.OwlAnim.PASSIVE;
			// Locked because the loader replaces the tables; while data is loading or this
			// engine's generation is stale the request is dropped and the current animation keeps
			// running.
			synchronized (ResLoader.Instance()) {
				if(stateMachinesActive()) {
					// The duration is the last row's EnFrame, so each table must end with its
					// latest frame: 6 for fast, 11 for slow, 34 for ears, 296 for passive.
					owl.animationDuration = OwlState.anims[anim.ordinal()][OwlState.anims[anim.ordinal()].length - 1].EnFrame;
					owl.animationPosition = 0;
					owl.owlAnimation = anim;
				}
			}
		}
		private void init_witch() {
			witchState = new WitchState();
		}
		private void init_moon() {
			moonState = new MoonState();
		}
		/**
		 * True only after the loader has finished a load this engine has not yet initialised for.
		 */
		boolean stateMachinesShouldBeReset(){
			return ResLoader.Instance().IsDataLoaded() && ResLoader.Instance().GetResetGeneration() > resetGeneration;
		}
		/**
		 * True when loaded data matches this engine's generation; start_owl_animation checks it
		 * before indexing the tables.
		 */
		boolean stateMachinesActive(){
			return ResLoader.Instance().IsDataLoaded() && ResLoader.Instance().GetResetGeneration() == resetGeneration;
		}
		/**
		 * Computes the foreground transform and background metrics for the current screen size.
		 */
		void initMetrics(){
			// Requires loaded data, since derevo and backgroundBitmap are dereferenced, which is
			// why callers check IsDataLoaded under the lock; the virtual size is the loaded size
			// divided back by the owl scale.
			foregroundWidth = derevo.getWidth()/ResLoader.Instance().GetOwlScale();
			foregroundHeight = derevo.getHeight()/ResLoader.Instance().GetOwlScale();
			// The foreground fills the screen height and is right-aligned: a 1080×1920 screen and
			// an 800×1280 virtual tree give foreScale 1.5, a 1200 px wide tree and offset -120,
			// cropping its left edge.
			float foreScale = (float)screen_height/foregroundHeight;
			float fore_x_offset = (float) Math.ceil((float)screen_width-foregroundWidth*foreScale);
			foregroundCoordTrans.setTranslate(fore_x_offset, 0);
			// preScale after setTranslate yields device = virtual * foreScale + offset.
			foregroundCoordTrans.preScale(foreScale, foreScale);
			// Virtual background units are the resource's full-resolution pixels. A 2000 px tall
			// source on a 1280 px screen gives sampleSize 2 and a 1000 px decoded bitmap; that
			// means scaling 0.64, backgroundRendScale 0.78125, and a backgroundWidth equal to the
			// device width of the whole image.
			float scaling = (float)screen_height/ ((float)backgroundBitmap.getHeight()*ResLoader.Instance().GetSampleSize());
			backgroundWidth = (int) Math.floor(backgroundBitmap.getWidth() * scaling * ResLoader.Instance().GetSampleSize());
			backgroundRendScale = 1 / (ResLoader.Instance().GetSampleSize()*scaling);
			totBackScale = scaling;
		}
		/**
		 * Resets the state machines.
		 */
		private void initMachines(){
			// PASSIVE is installed only if stateMachinesActive; the witch, moon and scroll are
			// reset regardless.
			start_owl_animation(OwlState.OwlAnim.PASSIVE);
			init_witch();
			init_moon();
			screen_x=0;
			Log.i("owl", "Initialized machines");
		}
		private void tickMachines(){
			tick_cloud();
			tick_witch();
			tick_moon();
			tick_owl_animation();
			tickEyes();
		}
		int y_eye_shift;
		int x_eye_shift;
		private float lastTouchX;
		private float downTouchX;
		int eye_timeout = 0;
		double eye_rad;
		float xt;
		float yt;
		int hour;

		/**
		 * The eyes stay off-centre for 30 frames after a touch outside the box, then recentre.
		 */
		private void tickEyes(){
			if (eye_timeout>0)
				eye_timeout--;
			else {
				y_eye_shift = 0;
				x_eye_shift = 0;
			}
		}
		private void adjustEyes(){
			// Touches in the box covering both hit areas recentre the eyes at once. Outside it the
			// eyes shift 5 units along the direction from (302, 505): a touch at (402, 605) gives
			// angle π/4 and shift (4, 4), and one at (202, 605) is mirrored by the left branch to
			// (-4, 4).
			if (xt>200 && yt>450 && xt<410 && yt<900) {
				x_eye_shift = 0;
				y_eye_shift = 0;
			}
			else {
				eye_timeout = 30;
				if (xt>302) {
					eye_rad = Math.atan((yt - 505) / (xt - 302));
					x_eye_shift = (int) Math.round(Math.cos(eye_rad) * 5);
					y_eye_shift = (int) Math.round(Math.sin(eye_rad) * 5);
				}
				else {
					eye_rad = -Math.atan((yt - 505) / (xt - 302));
					x_eye_shift = -(int) Math.round(Math.cos(eye_rad) * 5);
					y_eye_shift = (int) Math.round(Math.sin(eye_rad) * 5);
				}
			}
		}

		int zx, zy, z_r;
		int build_z_cnt;
		boolean first_run;
		float screen_x;
		int backgroundWidth;
		Context context;
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A change is applied at once only while visible with a known surface size; otherwise
			// prefsLoaded is cleared and onVisibilityChanged reloads when the wallpaper is shown.
			if(visible && screen_width>0 && screen_height >0) loadPrefs();
			else prefsLoaded = false;
			Log.i("owl", "Reloading settings");
		}

		/**
		 * Process-wide loader shared by all engines: engines write the requested theme and height,
		 * the worker thread writes the current theme, scale, opacity and generation. Its getters
		 * and setters are synchronized, and engines also lock the instance to keep bitmaps stable
		 * while drawing.
		 */
		static class ResLoader{
			private static final ResLoader instance;

			static {
				instance = new ResLoader();
			}
			private Context context = null;
			private int screenHeight = 0;
			private int requestedHeight = 0;
			private boolean loadInProgress = false;
			private int currentOpacity = 0;
			private int resetGeneration = 0;
			private int sampleSize = 1;
			private Theme currentTheme = Theme.NOT_LOADED;
			private Theme requestedTheme = Theme.NOT_LOADED;
			private Thread worker = null;
			private float scale = 1.0f;
			private Dictionary<Bitmap, PointF> spriteSize = new Hashtable<Bitmap, PointF>();

			public static ResLoader Instance(){
				return instance;
			}
			public synchronized void SetContext(Context context){
				this.context = context;
			}
			public synchronized int GetResetGeneration(){return resetGeneration;}

			/**
			 * Auto-reset signal: set wakes a waiter and waitOne consumes the flag, so several set
			 * calls before the worker waits collapse into one load of the latest request.
			 */
			class Event
			{
				boolean isSet = false;
				public synchronized void set(){isSet = true; notify();}
				public synchronized void waitOne() throws InterruptedException
				{
					while (!isSet) wait();
					isSet = false;
				}
			}
			/**
			 * Request a bitmaps loading. The caller thread is not blocked.
			 */
			public synchronized void RequestTheme(Theme theme, int height){
				// The worker thread is started lazily on the first request and reused afterwards.
				if(worker==null){
					worker = new Thread(new LoaderWorker());
					worker.start();
				}
				// Only a new theme or a taller screen triggers a reload; a shorter height keeps
				// the larger bitmaps, so requesting 1920 then 1080 loads once.
				if(theme!=requestedTheme
						|| height>requestedHeight) {
					requestedTheme = theme;
					requestedHeight = height;
					thereIsWorkToDo.set();
				}
			}
			public synchronized int GetScreenHeight(){
				return screenHeight;
			}
			public synchronized Theme GetTheme(){
				return currentTheme;
			}
			/**
			 * Query the transition overlay opacity.
			 * @return 0..100, 0 when no transition is running
			 */
			public synchronized int GetChangeOpacity(){
				return currentOpacity;
			}
			public synchronized int GetSampleSize(){
				return sampleSize;
			}
			public synchronized float GetOwlScale(){
				return scale;
			}
			public synchronized boolean IsDataLoaded(){
				// False before the first load and throughout the unload and reload phase.
				return (currentTheme != Theme.NOT_LOADED) && !loadInProgress;
			}
			/**
			 * Returns null for bitmaps scaleBmp never registered; drawOwlBitmap then draws at the
			 * bitmap's own size.
			 */
			public synchronized PointF GetSpriteSize(Bitmap sprite){
				return spriteSize.get(sprite);
			}
			Event thereIsWorkToDo = new Event();
			public class LoaderWorker implements Runnable{
				/**
				 * Shrinks only when scale is below 0.999 and records the unrounded target size
				 * alongside; otherwise the original is registered with its own size. The width is
				 * rounded and the height truncated by the cast.
				 */
				private Bitmap scaleBmp(Bitmap bmp, float scale){
					Bitmap scaled;
					if(scale<0.999) {
						scaled = Bitmap.createScaledBitmap(bmp,
								Math.round(bmp.getWidth() * scale),
								(int) (bmp.getHeight() * scale), false);
						spriteSize.put(scaled, new PointF(bmp.getWidth() * scale, bmp.getHeight() * scale));
					}
					else {
						spriteSize.put(bmp, new PointF(bmp.getWidth(), bmp.getHeight()));
						scaled = bmp;
					}
					return scaled;
				}
				/**
				 * Recycles if present and returns null so each field is cleared in the same
				 * statement.
				 */
				private Bitmap unload(Bitmap bmp){
					if(bmp!=null) bmp.recycle();
					return null;
				}
				/**
				 * Unloads all previously loaded bitmaps.
				 */
				private void unloadAll(){
					if(zvezda!=null)
						for(int i = 0; i<zvezda.length; i++ ) zvezda[i] = unload(zvezda[i]);
					o1 = unload(o1);
					o2 = unload(o2);
					o3 = unload(o3);
					o4 = unload(o4);
					eye1L = unload(eye1L);
					eye1R = unload(eye1R);
					owl1 = unload(owl1);
					owl2 = unload(owl2);
					owl3 = unload(owl3);
					owl4 = unload(owl4);
					owl5 = unload(owl5);
					owl6 = unload(owl6);
					o_t1 = unload(o_t1);
					o_t2 = unload(o_t2);
					o_t3 = unload(o_t3);
					owl1a = unload(owl1a);
					owl1b = unload(owl1b);
					owl1c = unload(owl1c);
					pov1 = unload(pov1);
					pov2 = unload(pov2);
					pov3 = unload(pov3);
					pov4 = unload(pov4);
					pov5_s = unload(pov5_s);
					pov5_s2 = unload(pov5_s2);
					pov5_s3 = unload(pov5_s3);
					pov5 = unload(pov5);
					pov6 = unload(pov6);
					pov7 = unload(pov7);
					w1 = unload(w1);
					w2 = unload(w2);
					w3 = unload(w3);
					w4 = unload(w4);
					if(leafBitmaps!=null)
						for(int i = 0; i<leafBitmaps.length; i++) leafBitmaps[i] = unload(leafBitmaps[i]);
					if(snegokBitmaps!=null)
						for(int i = 0; i<snegokBitmaps.length; i++) snegokBitmaps[i] = unload(snegokBitmaps[i]);
					derevo = unload(derevo);
					if(OwlState.anims!=null)
						for(int i = 0; i<OwlState.anims.length; i++) OwlState.anims[i] = null;
					// A fresh table replaces the sizes keyed by the recycled sprites.
					spriteSize = new Hashtable<Bitmap, PointF>();
					backgroundBitmap = unload(backgroundBitmap);
					obloka = unload(obloka);
					witch = unload(witch);
					moon = unload(moon);
				}
				/**
				 * inScaled false keeps raw resource pixels without density scaling, so only
				 * scaleBmp resizes the sprites; the zvezda bitmaps are decoded unscaled.
				 */
				private void loadSprites(int height, Context context){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					zvezda[0] = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.zvezda1, options);
					zvezda[1] = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.zvezda2, options);
					zvezda[2] = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.zvezda3, options);
					zvezda[3] = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.zvezda4, options);
					zvezda[4] = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.zvezda5, options);
					zvezda[5] = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.zvezda6, options);
					// Owl sprites are scaled relative to a 1280 px height and never enlarged:
					// height 720 gives 0.5625, height 1920 gives 1.
					scale = Math.min(height / 1280.0f, 1);

					o1 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o1, options), scale);
					o2 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o2, options), scale);
					o3 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o3, options), scale);
					o4 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o4, options), scale);
					eye1L = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.eye1l, options), scale);
					eye1R = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.eye1r, options), scale);
					owl1 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl1, options), scale);
					owl2 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl2, options), scale);
					owl3 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl3, options), scale);
					owl4 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl4, options), scale);
					owl5 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl5, options), scale);
					owl6 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl6, options), scale);
					o_t1 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o_t1, options), scale);
					o_t2 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o_t2, options), scale);
					o_t3 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.o_t3, options), scale);
					owl1a = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl1a, options), scale);
					owl1b = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl1b, options), scale);
					owl1c = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.owl1c, options), scale);
					pov1 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov1, options), scale);
					pov2 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov2, options), scale);
					pov3 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov3, options), scale);
					pov4 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov4, options), scale);
					pov5_s = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov5_s, options), scale);
					pov5_s2 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov5_s2, options), scale);
					pov5_s3 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov5_s3, options), scale);
					pov5 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov5, options), scale);
					pov6 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov6, options), scale);
					pov7 = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.pov7, options), scale);
				}
				/**
				 * Must run after loadSprites, because the tables below capture the sprite fields
				 * as they are at this moment.
				 */
				private void loadForeground(Theme theme, int height, Context context){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					// Same scale as loadSprites, so the tree and the sprites share one virtual
					// space.
					scale = Math.min(height / 1280.0f, 1);
					derevo = scaleBmp(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.derevo_h, options), scale);
					// Frame tables in virtual foreground units, ordered so the last row ends the
					// animation, since start_owl_animation takes its EnFrame as the duration.
					OwlState.anims[OwlState.OwlAnim.RAISED_HEAD_FAST.ordinal()] = new AnimInstruction[]{
							new AnimInstruction(0, 1, 196, 443, o1),
							new AnimInstruction(1, 2, 218, 447, o2),
							new AnimInstruction(2, 3, 182, 441, o3),
							new AnimInstruction(3, 5, 188, 437, o4),
							new AnimInstruction(5, 6, 196, 443, o1)
					};
					OwlState.anims[OwlState.OwlAnim.RAISED_HEAD_SLOW.ordinal()] = new AnimInstruction[]{
							new AnimInstruction(0, 1, 213, 459, owl1a),
							new AnimInstruction(1, 2, 182, 438, owl1b),
							new AnimInstruction(2, 9, 190, 440, owl1c),
							new AnimInstruction(9, 10, 182, 438, owl1b),
							new AnimInstruction(10, 11, 213, 459, owl1a),
					};
					OwlState.anims[OwlState.OwlAnim.RAISED_EARS.ordinal()] = new AnimInstruction[]{
							new AnimInstruction(0, 1, 216, 455, o_t1),
							new AnimInstruction(1, 2, 220, 448, o_t2),
							new AnimInstruction(2, 32, 220, 439, o_t3),
							new AnimInstruction(32, 33, 220, 448, o_t2),
							new AnimInstruction(33, 34, 216, 455, o_t1),
					};
					OwlState.anims[OwlState.OwlAnim.PASSIVE.ordinal()] = new AnimInstruction[]{
							new AnimInstruction( 0, 20, 213, 461, owl1  ),
							new AnimInstruction( 20, 21, 213, 461, owl2  ),
							new AnimInstruction( 21, 22, 213, 461, owl3  ),
							new AnimInstruction(   22, 23, 213, 461, owl4  ),
							new AnimInstruction(   23, 24, 213, 461, owl5  ),
							new AnimInstruction(   24, 25, 213, 461, owl6  ),
							new AnimInstruction(   25, 26, 213, 461, owl5  ),
							new AnimInstruction(   26, 27, 213, 461, owl4  ),
							new AnimInstruction(   27, 28, 213, 461, owl3  ),
							new AnimInstruction(   28, 29, 213, 461, owl2  ),
							new AnimInstruction(   29, 49, 213, 461, owl1  ),
							new AnimInstruction(   49, 50, 213, 461, owl2 ),
							new AnimInstruction(   50, 51, 213, 461, owl3 ),
							new AnimInstruction(   51, 52, 213, 461, owl4 ),
							new AnimInstruction(   52, 53, 213, 461, owl5 ),
							new AnimInstruction(   53, 54, 213, 461, owl6 ),
							new AnimInstruction(   54, 55, 213, 461, owl5 ),
							new AnimInstruction(   55, 56, 213, 461, owl4 ),
							new AnimInstruction(   56, 57, 213, 461, owl3 ),
							new AnimInstruction(   57, 58, 213, 461, owl2 ),
							new AnimInstruction(   58, 78,  213, 461, owl1  ),
							new AnimInstruction(   78, 79,  213, 461, owl2 ),
							new AnimInstruction(   79, 80, 213, 461, owl3 ),
							new AnimInstruction(   80, 81, 213, 461, owl4 ),
							new AnimInstruction(   81, 82, 213, 461, owl5 ),
							new AnimInstruction(   82, 83, 213, 461, owl6 ),
							new AnimInstruction(   83, 84, 213, 461, owl5 ),
							new AnimInstruction(   84, 85, 213, 461, owl4 ),
							new AnimInstruction(   85, 86, 213, 461, owl3 ),
							new AnimInstruction(   86, 87, 213, 461, owl2 ),
							new AnimInstruction(   87, 107, 213, 461, owl1  ),

							new AnimInstruction(   107, 108, 218, 460, pov1  ),
							new AnimInstruction(   108, 109, 218, 460, pov2  ),
							new AnimInstruction(   109, 110, 218, 460, pov3  ),
							new AnimInstruction(   110, 111, 218, 460, pov4  ),
							new AnimInstruction(   111, 112, 218, 460, pov5  ),
							new AnimInstruction(   112, 113, 218, 460, pov4  ),
							new AnimInstruction(   113, 114, 218, 460, pov3  ),
							new AnimInstruction(   114, 115, 218, 460, pov2  ),
							new AnimInstruction(   115, 145, 218, 460, pov1  ),

							new AnimInstruction(   145, 146, 218, 460, pov5_s  ),
							new AnimInstruction(   146, 147, 218, 460, pov5_s2  ),
							new AnimInstruction(   147, 148, 218, 460, pov5_s3  ),
							new AnimInstruction(   148, 149, 218, 460, pov5_s2  ),
							new AnimInstruction(   149, 150, 218, 460, pov5_s  ),
							new AnimInstruction(   150, 180, 218, 460, pov1  ),

							new AnimInstruction(   180, 181, 218, 460, pov5_s  ),
							new AnimInstruction(   181, 182, 218, 460, pov5_s2  ),
							new AnimInstruction(   182, 183, 218, 460, pov5_s3  ),
							new AnimInstruction(   183, 184, 218, 460, pov5_s2  ),
							new AnimInstruction(   184, 185, 218, 460, pov5_s  ),
							new AnimInstruction(   185, 215, 218, 460, pov1  ),

							new AnimInstruction( 215, 275, 210, 441, pov6  ),
							new AnimInstruction( 275, 285, 202, 450, pov7  ),
							new AnimInstruction( 285, 290, 210, 441, pov6  ),
							new AnimInstruction( 290, 296, 218, 460, pov1  )
					};
				}
				void loadBackground(Theme theme, int height, Context context){
					// A bounds-only decode reads the full size without allocating pixels; the
					// sample size is then ceil(source height / screen height), e.g. 2000 / 1280 →
					// 1.5625 → 2, and 1 when the screen is taller than the source.
					BitmapFactory.Options sizeOnly = new BitmapFactory.Options();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = true;
					// RGB_565 with dithering stores 2 bytes per pixel instead of 4.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					int id = R.drawable.fon_h;
					sizeOnly.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(context.getResources(), id ,sizeOnly);
					Log.i("owl", String.format("Background's full resolution is (%d,%d)", sizeOnly.outWidth, sizeOnly.outHeight));
					float scaling = (float)height/(float)sizeOnly.outHeight;
					options.inScaled = false;
					sampleSize = (int) Math.ceil(1/scaling);
					options.inSampleSize = sampleSize;
					backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), id ,options);
					// The same options, and so the same sample size, apply to the cloud, moon and
					// witch, which is why one backgroundRendScale sizes them all.
					obloka = BitmapFactory.decodeResource(context.getResources(), R.drawable.obloka_n ,options);
					moon = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon ,options);
					witch = BitmapFactory.decodeResource(context.getResources(), R.drawable.witch ,options);
				}
				/**
				 * Loader thread entry point: waits for requests and reloads the bitmaps with a fade transition.
				 */
				@Override
				public void run() {
					try {
						while(true) {
							// Blocks until RequestTheme signals; the request itself is read below
							// under the lock.
							ResLoader.this.thereIsWorkToDo.waitOne();
							Log.i("owl", "Loading started");
							int stashedHeight;
							Theme stashedTheme;
							Context stashedContext;
							Theme oldTheme;
							synchronized (ResLoader.this) {
								// Incomplete requests are dropped until a later signal.
								if (ResLoader.this.requestedTheme == Theme.NOT_LOADED
										|| ResLoader.this.requestedHeight <= 0
										|| ResLoader.this.context == null)
									continue;
								stashedHeight = ResLoader.this.requestedHeight;
								stashedTheme = ResLoader.this.requestedTheme;
								stashedContext = ResLoader.this.context;
								oldTheme = ResLoader.this.currentTheme;
							}
							// The fade to opaque, 0..100 in steps of 5 every 50 ms (about 1 s),
							// runs only when a theme is already shown; a first load goes straight
							// to the loading screen.
							if (oldTheme != Theme.NOT_LOADED)
								for (int i = 0; i <= 100; i += 5) {
									synchronized (ResLoader.this) {
										currentOpacity = i;
									}
									Thread.sleep(50);
								}
							// From here until the next lock IsDataLoaded is false, so engines show
							// the loading screen while bitmaps are recycled and replaced.
							synchronized (ResLoader.this) {
								loadInProgress = true;
							}
							unloadAll();
							loadSprites(stashedHeight, stashedContext);
							loadForeground(stashedTheme, stashedHeight, stashedContext);
							loadBackground(stashedTheme, stashedHeight, stashedContext);
							// Flag, theme and generation change together, so the next draw sees
							// loaded data and a newer generation at once and re-initialises before
							// painting.
							synchronized (ResLoader.this) {
								loadInProgress = false;
								screenHeight = stashedHeight;
								currentTheme = stashedTheme;
								resetGeneration++;
							}
							Log.i("owl", "Loading done");
							// Fades the overlay back out over the new scene, again over about 1 s.
							for (int i = 100; i >= 0; i -= 5) {
								synchronized (ResLoader.this) {
									currentOpacity = i;
								}
								Thread.sleep(50);
							}
						}
					} catch (InterruptedException e) {
					} catch(RuntimeException re){
						Log.e("owl", re.getMessage());
					}
				}
			}
		}
		/**
		 * NOT_LOADED marks both the unrequested and the not-yet-loaded state.
		 */
		enum Theme {NOT_LOADED, SUMMER_DAY, SUMMER_NIGHT, WINTER_DAY, WINTER_NIGHT}
		/**
		 * Static, so every engine draws the same bitmaps; the loader thread writes them, and draw
		 * reads them under the ResLoader monitor.
		 */
		public static Bitmap backgroundBitmap;
		public static Bitmap[] zvezda = new Bitmap[6];
		public static Bitmap obloka;
		public static Bitmap witch;
		public static Bitmap moon;
		public static Bitmap owl1;
		public static Bitmap derevo;
		public static Bitmap o1, o2, o3, o4, eye1L, eye1R;
		public static Bitmap owl2, owl3, owl4, owl5, owl6;
		public static Bitmap o_t1, o_t2, o_t3;
		public static Bitmap owl1a, owl1b, owl1c;
		public static Bitmap pov1, pov2, pov3, pov4, pov5_s, pov5_s2, pov5_s3, pov5, pov6, pov7;
		public static Bitmap w1, w2, w3, w4;
		public static Bitmap[] leafBitmaps;
		public static Bitmap[] snegokBitmaps ;
	}
}
