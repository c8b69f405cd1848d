package com.fenrovo.stubs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.fenrovo.glwallpaper.GLWallpaperService;
import com.fenrovo.opengl.OpenGLRenderer;
import com.fenrovo.opengl.Sprite;
import com.fenrovo.roses.FinalEngine;
import com.fenrovo.roses.GLActivity;
import com.fenrovo.roses.GLWallpaper;
import com.fenrovo.roses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/**
 * The start (mvn -q test -Dtest=Start): stands in for the Android host, which this machine lacks.
 * It starts GLActivity under Robolectric, drives its preview's renderer with CountingGL at 60
 * frames a second, moves the time of day and double-taps the preview, then creates the live
 * wallpaper service's engine, hands it a launcher offset and a tap, and draws frames. After each
 * step it prints what the scene holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final CountingGL gl = new CountingGL();

	@Test
	public void run() {
		GLActivity activity = Robolectric.buildActivity(GLActivity.class).setup().get();
		OpenGLRenderer renderer = activity.renderer;
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 800);
		frames(renderer, 100, "activity preview");

		SeekBar timeOfDay = activity.findViewById(R.id.sbTimeOfDay);
		for (int percent : new int[] {10, 50, 85}) {
			timeOfDay.setProgress(percent);
			frames(renderer, 50, "activity, time of day at " + percent + "% of the day");
		}

		View preview = activity.findViewById(R.id.glview);
		tap(preview, 240, 600);
		SystemClock.sleep(100);
		tap(preview, 240, 600);
		frames(renderer, 100, "activity after a double tap on the preview");

		GLWallpaperService service = Robolectric.setupService(GLWallpaper.class);
		GLWallpaperService.GLEngine wallpaper = (GLWallpaperService.GLEngine) service.onCreateEngine();
		wallpaper.onCreate(wallpaper.getSurfaceHolder());
		wallpaper.onVisibilityChanged(true);
		wallpaper.renderer.onSurfaceCreated(gl, null);
		wallpaper.renderer.onSurfaceChanged(gl, 480, 800);
		frames(wallpaper.renderer, 100, "wallpaper");
		wallpaper.onOffsetsChanged(0.5f, 0, 0.25f, 0, 240, 0);
		frames(wallpaper.renderer, 100, "wallpaper at launcher offset 0.5");
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 200, 0);
		wallpaper.onTouchEvent(down);
		wallpaper.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		frames(wallpaper.renderer, 100, "wallpaper after a tap");
	}

	private void frames(OpenGLRenderer renderer, int count, String step) {
		int before = gl.drawCalls();
		for (int i = 0; i < count; i++) {
			SystemClock.sleep(16);
			renderer.onDrawFrame(gl);
		}
		FinalEngine engine = (FinalEngine) renderer.engine;
		Map<String, Integer> kinds = new TreeMap<String, Integer>();
		synchronized (engine) {
			for (Sprite s : engine.sprites)
				kinds.merge(s.getClass().getSimpleName(), 1, Integer::sum);
		}
		System.out.println("== " + step);
		System.out.printf("   time %02d:%02d  sky top #%08x  horizon #%08x  offset %.2f%n",
				engine.timer / 3600000, engine.timer / 60000 % 60, engine.c1.getColor(),
				engine.c2.getColor(), engine.realOffsetX);
		System.out.println("   sprites " + kinds + "  draw calls per frame " + (gl.drawCalls() - before) / count
				+ "  bird hunt shots " + engine.birdHuntShots);
	}

	private void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
