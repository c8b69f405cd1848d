/*
 * Builds the preview activity under Robolectric, gives its renderer the counting GL on a 480x800
 * surface and draws two frames before each test. Tests then use the settings controls and buttons
 * and check the stored preferences, the engine's fields and sprites, and the intents started.
 * Reads and edits of engine.sprites hold the engine's monitor. select() and frames() are how a
 * test lets queued callbacks and the engine's next frame take effect.
 */
package com.fenrovo.roses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fenrovo.flowers.FlowerEngine;
import com.fenrovo.stubs.CountingGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLActivityTest {
	private final CountingGL gl = new CountingGL();
	private GLActivity activity;
	private FinalEngine engine;

	@Before
	public void startPreview() {
		// setup() takes the activity through create, start and resume, so the views and engine
		// exist.
		activity = Robolectric.buildActivity(GLActivity.class).setup().get();
		engine = activity.engine;
		activity.renderer.onSurfaceCreated(gl, null);
		activity.renderer.onSurfaceChanged(gl, 480, 800);
		frames(2);
	}

	@Test
	public void runsFinalEngineWithCustomSettings() {
		assertSame(activity.renderer.engine, engine);
		assertEquals(FinalEngine.class, engine.getClass());
		assertEquals(CustomSettings.class, engine.fs.getClass());
		// The settings object and fs are expected to be the same instance.
		assertSame(engine.fs, engine.settings);
	}

	@Test
	public void flowerModelSpinnerPlantsRosesForJustFlowersAndNoneForJustBlowballs() {
		Spinner models = activity.findViewById(R.id.spnFlowerModels);
		assertEquals("Just Blowballs", models.getItemAtPosition(2));
		select(models, 2);
		// The preference stores the spinner position, not the label.
		assertEquals(2, prefs().getInt("flower_models", -1));
		// With "Just Blowballs" no rose flowers are planted.
		assertTrue(flowers().isEmpty());

		select(models, 1);
		assertEquals("Just Flowers", models.getItemAtPosition(1));
		List<FlowerEngine.Flower> roses = flowers();
		assertFalse(roses.isEmpty());
		List<Integer> roseIds = Arrays.asList(com.fenrovo.flowers.R.drawable.rose1,
				com.fenrovo.flowers.R.drawable.rose2, com.fenrovo.flowers.R.drawable.rose3,
				com.fenrovo.flowers.R.drawable.rose4);
		for (FlowerEngine.Flower f : roses)
			assertTrue(roseIds.contains(f.plane.image.resourceId));
	}

	@Test
	public void petalDriftingOffTheLeftEdgeWrapsToTheRight() {
		FinalEngine.Petal petal = null;
		// Holds the engine's monitor while picking the petal and moving it.
		synchronized (engine) {
			for (Object s : engine.sprites)
				if (s instanceof FinalEngine.Petal)
					petal = (FinalEngine.Petal) s;
			// A negative base drift moves the petal left.
			petal.xBaseDir = -0.005;
			// The last petal found is used.
			petal.x = engine.realOffsetX + petal.z * engine.aspect - petal.plane.width; // past the edge
		}
		frames(1);
		// One frame is enough for the petal to reappear right of realOffsetX.
		assertTrue(petal.x > engine.realOffsetX);
	}

	@Test
	public void flowerCountSliderStoresPreferenceAndReplants() {
		List<FlowerEngine.Flower> before = flowers();
		assertFalse(before.isEmpty());
		((SeekBar) activity.findViewById(R.id.sbFlowerCount)).setProgress(64);
		// setProgress updates the preference, the settings and the engine at once, before any
		// frame.
		assertEquals(64, prefs().getInt("flower_count", -1));
		assertEquals(64, engine.fs.flowerCount);
		assertEquals(64, engine.flowerCount);
		// The replant happens on the next frame.
		frames(1);
		List<FlowerEngine.Flower> after = flowers();
		assertFalse(after.isEmpty());
		for (FlowerEngine.Flower f : after)
			assertFalse("an old flower survived the replant", before.contains(f));
	}

	@Test
	public void lockedControlsAreDisabledAndFreeOnesEnabled() {
		for (int id : new int[] {R.id.sbMoonSize, R.id.sbCloudSpeed, R.id.cbSilhouette})
			assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
		for (int id : new int[] {R.id.sbFlowerCount, R.id.spnFlowerModels, R.id.sbTimeOfDay})
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
	}

	@Test
	public void setWallpaperButtonOpensLiveWallpaperChooser() {
		activity.findViewById(R.id.btnSetWallpaper).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		// The button must open the system live wallpaper chooser.
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.getAction());
	}

	@Test
	public void unlockButtonViewsFullVersion() {
		activity.findViewById(R.id.btnUnlockSettings).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The started intent must view fullVersionURL.
		assertEquals(Uri.parse(activity.fullVersionURL), started.getData());
	}

	@Test
	public void timeOfDaySliderFixesTimeAndRealTimeFollowsClock() {
		SeekBar time = activity.findViewById(R.id.sbTimeOfDay);
		CheckBox realTime = activity.findViewById(R.id.cbRealTime);
		assertTrue(realTime.isChecked()); // the default is real time

		time.setProgress(50); // leaves real time; the box stores the time
		assertFalse(realTime.isChecked());
		// One slider step is 864000 ms, 1% of a day (100 × 864000 = 86,400,000), so 50 stores
		// 43,200,000, which is 12:00.
		assertEquals(50 * 864000, prefs().getInt("time_of_day", 0));
		time.setProgress(25); // the slider stores it
		assertEquals(25 * 864000, prefs().getInt("time_of_day", 0));
		// Three frames let the engine take the fixed time of 21,600,000, which is 06:00.
		frames(3);
		assertEquals(25 * 864000, engine.timer);

		realTime.setChecked(true);
		// -1 in time_of_day means real time.
		assertEquals(-1, prefs().getInt("time_of_day", 0));
		frames(1);
		Calendar now = Calendar.getInstance();
		long ms = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60
				+ now.get(Calendar.SECOND)) * 1000L + now.get(Calendar.MILLISECOND);
		long off = Math.abs(ms - engine.timer);
		// Compared around the 24 h circle so a run across midnight passes.
		assertTrue("timer " + engine.timer + " vs clock " + ms, Math.min(off, 86400000 - off) < 5000);

		realTime.setChecked(false);
		// Unchecking stores the slider's time again: 25 × 864000 = 21,600,000.
		assertEquals(25 * 864000, prefs().getInt("time_of_day", 0));
	}

	@Test
	public void doubleTapOnPreviewStartsRearrangingRoses() {
		// Taps go to the GL preview view, not to the activity.
		View preview = activity.findViewById(R.id.glview);
		tap(preview);
		SystemClock.sleep(100);
		tap(preview);
		assertTrue(engine.rearranging);
		assertFalse(flowers().isEmpty());
		for (FlowerEngine.Flower f : flowers())
			assertTrue(f.slideDir > 0);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			SystemClock.sleep(16);
			activity.renderer.onDrawFrame(gl);
		}
	}

	private void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Runs the selection callback queued on the main looper, then draws a frame so the engine
		// applies the change.
		shadowOf(Looper.getMainLooper()).idle();
		frames(1);
	}

	private List<FlowerEngine.Flower> flowers() {
		List<FlowerEngine.Flower> found = new ArrayList<FlowerEngine.Flower>();
		// Holds the engine's monitor while copying the flowers into a new list.
		synchronized (engine) {
			for (Object s : engine.sprites)
				if (s instanceof FlowerEngine.Flower)
					found.add((FlowerEngine.Flower) s);
		}
		return found;
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("roses_settings", Context.MODE_PRIVATE);
	}

	private void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// The tap is at (240, 100) in the view's own coordinates, with down and up 50 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 100, 0));
	}
}
