/*
 * Drives the live-wallpaper engine the way Android drives one. The service creates a GLEngine, and
 * the test gives it visibility, a 480x800 surface, launcher offsets and touch events, then calls
 * onDrawFrame with a 16 ms sleep before each call. Each test calls start() first, which fills the
 * wallpaper and engine fields. Preferences written before start() are in place when the engine
 * begins. Checks read FinalEngine fields, its sprites and the "roses_settings" preferences.
 */
package com.fenrovo.glwallpaper;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenrovo.flowers.FlowerEngine.Flower;
import com.fenrovo.landscapewallpaper.LandscapeEngine.Crow;
import com.fenrovo.landscapewallpaper.LandscapeEngine.Feather;
import com.fenrovo.opengl.Sprite;
import com.fenrovo.roses.FinalEngine;
import com.fenrovo.roses.GLWallpaper;
import com.fenrovo.stubs.CountingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The wallpaper service's own engine, driven as Android drives a live wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class GLWallpaperServiceTest {
	/**
	 * Hands out texture ids and counts calls but draws nothing, so only engine state and call
	 * counts can be checked.
	 */
	private final CountingGL gl = new CountingGL();
	private GLWallpaperService.GLEngine wallpaper;
	private FinalEngine engine;

	@Test
	public void launcherOffsetPansTheScene() {
		prefs().edit().putInt("scroll_speed", 60).commit();
		start();
		wallpaper.onOffsetsChanged(0.5f, 0, 0.25f, 0, 240, 0);
		frames(1);
		// The expected target is xOffset × 5 × scroll_speed / 100, that is 0.5 × 5 × 0.6 = 1.5.
		float target = 0.5f * 5 * 0.6f;
		// After one frame the shown offset has only partly moved toward the target, so it eases
		// rather than jumps.
		assertTrue(engine.realOffsetX > 0 && engine.realOffsetX < target);
		frames(300);
		// 300 more frames bring the shown offset to within 1e-3 of the target.
		assertEquals(target, engine.realOffsetX, 1e-3f);
		swipe(300, 100); // not in swipe mode: a swipe leaves the offset alone
		// offsetX is the target value, which the swipe must not change.
		assertEquals(target, engine.offsetX, 0f);
	}

	@Test
	public void swipeModeIgnoresLauncherOffsetsAndPansOnASwipe() {
		prefs().edit().putBoolean("swipe_scroll", true).commit();
		start();
		wallpaper.onOffsetsChanged(0.5f, 0, 0.25f, 0, 240, 0);
		frames(50);
		// Both the target and the shown offset stay at 0 despite the launcher offset of 0.5.
		assertEquals(0f, engine.offsetX, 0f);
		assertEquals(0f, engine.realOffsetX, 0f);
		swipe(300, 100); // the finger moves 200 px left: the scene pans right
		// The expected target is 200 / 600 × 5 ≈ 1.667.
		assertEquals(200 / 600f * 5, engine.offsetX, 1e-4f);
		frames(300);
		// The shown offset catches up with the swipe target in the same easing way as with
		// launcher offsets.
		assertEquals(engine.offsetX, engine.realOffsetX, 1e-3f);
	}

	@Test
	public void doubleTapSlidesTheRosesDownReplantsThemAndSlidesThemUp() {
		start();
		List<Flower> before = flowers();
		assertFalse(before.isEmpty());
		// Two taps at the same point, 100 ms apart, count as a double tap.
		tap(240, 600);
		SystemClock.sleep(100);
		tap(240, 600);
		assertTrue(engine.rearranging);
		// The loop is capped at 200 frames so the test ends even if the slide-down never finishes.
		for (int i = 0; i < 200 && engine.rearrangeSlideDown; i++) frames(1);
		// Each old flower has slid fully down (slide 1) before the replant.
		for (Flower f : before) assertEquals(1f, f.slide, 0f);
		List<Flower> after = flowers();
		assertFalse(after.isEmpty());
		// Replanting makes new Flower objects, so none of the old list is found.
		for (Flower f : after) assertFalse(before.contains(f));
		// New flowers start slid down (slide > 0) and rise from there.
		assertTrue(after.get(0).slide > 0);
		frames(200);
		assertFalse(engine.rearranging);
		for (Flower f : flowers()) assertEquals(0f, f.slide, 0f);
	}

	@Test
	public void birdHuntTapOnACrowShootsItAndTheStatsAreSaved() {
		prefs().edit().putBoolean("bird_hunt_mode", true).commit();
		start();
		Crow crow = crowInView();
		// screenX and screenY return fractions of the view, which are scaled to pixels of the
		// 480x800 surface.
		tap(engine.screenX(crow) * 480, engine.screenY(crow) * 800);
		assertEquals(1, engine.birdHuntShots);
		assertEquals(1, engine.birdHuntHits);
		assertTrue(count(Feather.class, true) > 0);
		// After a sleep just over 10 s, one frame is expected to write the shot and hit counts to
		// the preferences.
		SystemClock.sleep(10_001);
		frames(1);
		assertEquals(1, prefs().getInt("bird_hunt_shots", 0));
		assertEquals(1, prefs().getInt("bird_hunt_hits", 0));
	}

	@Test
	public void tapsAwayFromCrowsOrOutsideBirdHuntModeCountNothing() {
		prefs().edit().putBoolean("bird_hunt_mode", true).commit();
		start();
		Crow crow = crowInView();
		// Every crow is moved onto the first crow's spot, so a tap that misses that spot misses
		// all crows.
		for (Sprite s : engine.sprites) if (s instanceof Crow) { s.x = crow.x; s.y = crow.y; s.z = crow.z; }
		// The tap lands 0.3 × 800 = 240 px below the crow.
		tap(engine.screenX(crow) * 480, (engine.screenY(crow) + 0.3f) * 800);
		assertEquals(0, engine.birdHuntShots);
		// 30 frames add about 480 ms of sleeps, so the next tap is not paired with this one.
		frames(30); // past the double-tap timeout
		// The mode is turned off while the engine runs, so the engine must pick up the preference
		// change.
		prefs().edit().putBoolean("bird_hunt_mode", false).commit();
		crow = crowInView();
		tap(engine.screenX(crow) * 480, engine.screenY(crow) * 800);
		assertEquals(0, engine.birdHuntShots);
		assertEquals(0, count(Feather.class, true));
	}

	@Test
	public void realTimeFollowsTheClockAndAFixedTimeStays() {
		start(); // time_of_day defaults to -1: real time
		frames(5);
		int diff = Math.abs(engine.timer - msSinceMidnight());
		// The difference is measured around the 24 h circle so a run across midnight passes: timer
		// 86_399_000 against clock 1_000 gives diff 86_398_000, and min(86_398_000, 2_000) =
		// 2_000.
		assertTrue("timer " + engine.timer, Math.min(diff, 86_400_000 - diff) < 5000);
		// 36_000_000 ms after midnight is 10:00.
		prefs().edit().putInt("time_of_day", 36_000_000).commit();
		frames(100);
		assertEquals(36_000_000, engine.timer);
	}

	/**
	 * The service is set up with Robolectric, and its engine is created, made visible and given a
	 * surface. The renderer callbacks come last, in Android's order: surface created, then changed
	 * to 480x800.
	 */
	private void start() {
		GLWallpaperService service = Robolectric.setupService(GLWallpaper.class);
		wallpaper = (GLWallpaperService.GLEngine) service.onCreateEngine();
		wallpaper.onCreate(wallpaper.getSurfaceHolder());
		wallpaper.onVisibilityChanged(true);
		// No EGLConfig is passed; the engine gets only the counting GL.
		wallpaper.renderer.onSurfaceCreated(gl, null);
		wallpaper.renderer.onSurfaceChanged(gl, 480, 800);
		engine = (FinalEngine) wallpaper.engine;
		// One frame is drawn so every test starts from a drawn scene.
		frames(1);
	}

	/**
	 * A 16 ms sleep before each draw lets time pass between frames, about one 60 fps frame each.
	 */
	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			SystemClock.sleep(16);
			wallpaper.renderer.onDrawFrame(gl);
		}
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		wallpaper.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The touch goes down and up 50 ms apart at the same point, with the same down time.
		wallpaper.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// A finger from fromX to toX at mid height, in two moves
	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		wallpaper.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		// The halfway move makes two ACTION_MOVE steps between down and up.
		wallpaper.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		wallpaper.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 400, 0));
		wallpaper.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	// The first crow, moved to the middle of the view at its height and depth
	private Crow crowInView() {
		for (Sprite s : engine.sprites) {
			if (s instanceof Crow) {
				// The test treats realOffsetX as the horizontal middle of the current view.
				s.x = engine.realOffsetX;
				return (Crow) s;
			}
		}
		// Fails the test if the scene holds no crow.
		throw new AssertionError("no crow");
	}

	/**
	 * Builds a new list on each call, so a list taken earlier is a snapshot that later replants
	 * leave unchanged.
	 */
	private List<Flower> flowers() {
		List<Flower> list = new ArrayList<>();
		for (Sprite s : engine.sprites) if (s instanceof Flower) list.add((Flower) s);
		return list;
	}

	private int count(Class<? extends Sprite> kind, boolean active) {
		int n = 0;
		// Counts only sprites of the kind, subclasses included, whose active flag equals the
		// argument.
		for (Sprite s : engine.sprites) if (kind.isInstance(s) && s.active == active) n++;
		return n;
	}

	/**
	 * Milliseconds since local midnight, in the same units as engine.timer.
	 */
	private static int msSinceMidnight() {
		Calendar c = Calendar.getInstance();
		return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60
				+ c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
	}

	/**
	 * Settings are written to this file before or during a test, and saved bird-hunt stats are
	 * read back from it.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("roses_settings", Context.MODE_PRIVATE);
	}
}
