/*
 * Builds a FinalEngine directly, without a wallpaper service or activity, and attaches it to an
 * OpenGLRenderer. The renderer gets the counting GL and a 480x800 surface, and three frames are
 * drawn before each test. Tests check the sprites the engine plants, sky and flower colours at
 * fixed times, plane sizes after flower_size changes, and saving and loading of settings with
 * locked fields. The running engine is expected to react to preference edits on its own. A last
 * test checks the colour and range maths in Util.
 */
package com.fenrovo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.fenrovo.flowers.FlowerEngine;
import com.fenrovo.flowers.FlowerSettings;
import com.fenrovo.landscapewallpaper.LandscapeEngine;
import com.fenrovo.roses.CustomSettings;
import com.fenrovo.roses.FinalEngine;
import com.fenrovo.stubs.CountingGL;
import com.kaleghis.game.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenGLEngineTest {
	private final CountingGL gl = new CountingGL();
	private Application app;
	private SharedPreferences prefs;
	private FinalEngine engine;
	private OpenGLRenderer renderer;

	@Before
	public void startEngine() {
		app = RuntimeEnvironment.getApplication();
		// Mode 0 is Context.MODE_PRIVATE; the file name comes from the R.string.sharedPrefs
		// resource.
		prefs = app.getSharedPreferences(app.getString(R.string.sharedPrefs), 0);
		engine = new FinalEngine();
		// The engine must be started with the application before the renderer gets its surface
		// callbacks.
		engine.start(app);
		renderer = new OpenGLRenderer(engine);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 800);
		frames(3);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			SystemClock.sleep(16);
			renderer.onDrawFrame(gl);
		}
	}

	/**
	 * isInstance counts subclasses too, so a base class counts every sprite derived from it.
	 */
	private int count(Class<?> kind) {
		int n = 0;
		for (Sprite s : engine.sprites)
			if (kind.isInstance(s)) n++;
		return n;
	}

	@Test
	public void rendererDrawsRosesPetalsBushesBackgroundAndCrows() {
		assertTrue(engine.fs instanceof CustomSettings);
		assertTrue(count(FlowerEngine.Flower.class) > 0);
		// Exactly one Petal is expected per particle in the settings.
		assertEquals(engine.fs.particleCount, count(FinalEngine.Petal.class));
		assertTrue(count(FlowerEngine.Grass.class) > 0);
		assertEquals(1, count(FlowerEngine.Background.class));
		assertEquals(engine.fs.birdCount, count(LandscapeEngine.Crow.class));

		// Rose flowers must use one of the four rose drawables.
		List<Integer> roses = Arrays.asList(com.fenrovo.flowers.R.drawable.rose1, com.fenrovo.flowers.R.drawable.rose2,
				com.fenrovo.flowers.R.drawable.rose3, com.fenrovo.flowers.R.drawable.rose4);
		for (Sprite s : engine.sprites)
			if (s instanceof FlowerEngine.Flower)
				assertTrue(roses.contains(s.plane.image.resourceId));

		// Petals fall and crows fly left while frames are drawn; every frame draws planes.
		Sprite petal = null, crow = null;
		for (Sprite s : engine.sprites) {
			if (s instanceof FinalEngine.Petal) petal = s;
			if (s instanceof LandscapeEngine.Crow) crow = s;
		}
		// The last petal and the last crow found are tracked; the test fails with a
		// NullPointerException if either is missing.
		float petalY = petal.y, crowX = crow.x;
		int drawCalls = gl.drawCalls();
		frames(5);
		assertTrue(petal.y < petalY);
		assertTrue(crow.x < crowX);
		// More than 500 draw calls in 5 frames means over 100 per frame on average.
		assertTrue(gl.drawCalls() - drawCalls > 5 * 100);
	}

	@Test
	public void skyColoursFollowTheTimeOfDay() {
		// 02:00 lies before the first keyframe (05:00): between the 24:00 and 05:00 colours.
		prefs.edit().putInt("time_of_day", 2 * 3600000).commit();
		frames(1);
		assertEquals(2 * 3600000, engine.timer);
		// 02:00 is 2 h into the 5 h span from 24:00 to 05:00, so c1.blue = 0.3 + 0.1 × 2/5 = 0.34.
		assertEquals(0.3f + 0.1f * 2 / 5, engine.c1.blue, 1e-4);
		// Likewise c2.red = 0.5 × 2/5 = 0.2.
		assertEquals(0.5f * 2 / 5, engine.c2.red, 1e-4);
		// The horizon fader also tints the flowers: 70% of the way from white, then 20% back.
		int tint = Util.colorTransition(0xffffffff, engine.c2.getColor(), .7f);
		assertEquals(Util.colorTransition(tint, 0xffffffff, .2f), engine.flowerColor);

		prefs.edit().putInt("time_of_day", 12 * 3600000).commit();
		frames(1);
		// At noon the expected colour is c1 = (0.2, 0.4, 1.0).
		assertEquals(0.2f, engine.c1.red, 1e-4);
		assertEquals(0.4f, engine.c1.green, 1e-4);
		assertEquals(1.0f, engine.c1.blue, 1e-4);
		// At noon the expected horizon red is 0.8.
		assertEquals(0.8f, engine.c2.red, 1e-4);
	}

	@Test
	public void flowerSizeResizesFlowerBushAndPetalPlanes() {
		prefs.edit().putInt("flower_size", 50).commit();
		// The new size is applied as soon as the commit returns, without drawing a frame.
		assertEquals(50, engine.flowerSize);
		Plane[] plants = engine.drawables.getPlanes(FlowerEngine.Plant.class);
		// four rose models and one bush
		assertEquals(5, plants.length);
		for (Plane p : plants)
			assertEquals(p.origWidth * 2.5f, p.width, 1e-4);
		for (Plane p : engine.drawables.getPlanes(FinalEngine.Petal.class))
			assertEquals(p.origHeight * 2.5f, p.height, 1e-4);
		// getRandom draws only from the class itself, not from its subclasses.
		assertEquals(null, engine.drawables.getRandom(FlowerEngine.Plant.class));
	}

	@Test
	public void savedSettingsLoadBackAndLockedOnesKeepTheirDefault() {
		FlowerSettings saved = new CustomSettings(app);
		saved.load();
		saved.flowerCount = 40;
		saved.birdHuntShots = 7;
		saved.scrollSpeed = 30;
		// The values are saved through one settings object and loaded below through a fresh one.
		saved.save();
		// These two values are written straight to the preferences, bypassing save(). The load
		// must still give the defaults because those settings are locked.
		prefs.edit().putInt("moon_size", 90).putInt("cloud_speed", 90).commit();

		FlowerSettings loaded = new CustomSettings(app);
		loaded.load();
		assertEquals(40, loaded.flowerCount);
		assertEquals(7, loaded.birdHuntShots);
		assertEquals(30, loaded.scrollSpeed);
		assertTrue(loaded.lockedMoonSize);
		assertEquals(app.getResources().getInteger(R.integer.MoonSizeDefault), loaded.moonSize);
		assertEquals(app.getResources().getInteger(R.integer.CloudSpeedDefault), loaded.cloudSpeed);
		// and the running engine took the saved values when the preferences changed
		assertEquals(40, engine.flowerCount);
		assertEquals(loaded.moonSize, engine.ls.moonSize);
	}

	@Test
	public void colourAndRangeRules() {
		// At pct 0 the colour equals from.
		assertEquals(0xff336699, Util.colorTransition(0xff336699, 0xffffffff, 0));
		// Each channel moves 20% of the way to 0xff: 0x33 + (0xff − 0x33) × 0.2 = 51 + 40.8 =
		// 91.8, which rounds to 92 = 0x5c; 0x66 gives 0x85 and 0x99 gives 0xad the same way.
		assertEquals(0xff5c85ad, Util.colorTransition(0xff336699, 0xffffffff, 0.2f));
		// Alpha 0 to 255 at 0.5 is 127.5, which Math.round makes 128 = 0x80. The mask keeps only
		// the alpha byte.
		assertEquals(0x80000000, Util.colorTransition(0x00000000, 0xff000000, 0.5f) & 0xff000000);
		// (2 − 1) / (5 − 1) = 0.25; the next two calls fall outside the range and clamp to 0 and
		// 1.
		assertEquals(0.25f, Util.rangePercent(2, 1, 5), 1e-6);
		assertEquals(0f, Util.rangePercent(0, 1, 5), 1e-6);
		assertEquals(1f, Util.rangePercent(9, 1, 5), 1e-6);
		// a falling range, as the petals' fade near the viewer uses it
		assertEquals(0.5f, Util.invertedRangePercent(2.2f, 2.4f, 2.0f), 1e-5);
		assertFalse(engine.isVisible(0, 0, 1, 1, 1));
	}
}
