package com.fenrovo.opengl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * The base of the scene: settings, sprites and the planes they draw, a perspective of 45
 * degrees vertical field of view, and the scroll offsets. Ticking, drawing and changes to the
 * sprites from other threads hold the engine's lock.
 */
public class OpenGLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
	// tan(22.5°): half the view height at depth 1
	public static final float VIEW_SLOPE = 0.415f;
	// ms of one frame at the nominal 60 frames per second, where tf is 1
	public static final float FRAME_MS = 1000f / 60f;

	public Drawables drawables = new Drawables();
	public ArrayList<Sprite> sprites = new ArrayList<Sprite>();
	public Context context;
	public Settings settings;
	public Random rand = new Random();

	public float aspect;
	public int width, height;
	public boolean orientationChanged;
	public boolean initialized;
	public float farZ = 1000;

	public float tf = 1;
	public float offsetX, offsetY;
	public float realOffsetX, realOffsetY;

	public boolean benchmark;
	public int maxBenchmarks;

	private long lastTick;
	private int benchmarkFrames;
	private long benchmarkStart;

	// Preference changes arrive on another thread than the frames, so they take the lock.
	private final SharedPreferences.OnSharedPreferenceChangeListener lockedListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			synchronized (OpenGLEngine.this) {
				OpenGLEngine.this.onSharedPreferenceChanged(prefs, key);
			}
		}
	};

	public void start(Context c) {
		context = c;
		createSettings(c);
		loadSettings();
		settings.getPreferences().registerOnSharedPreferenceChangeListener(lockedListener);
	}

	public void createSettings(Context c) {
		registerSettings(new Settings(c));
	}

	public void registerSettings(Settings s) {
		settings = s;
	}

	public void loadSettings() {
		settings.load();
	}

	public void applySettings() {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		loadSettings();
		applySettings();
	}

	public void init(GL10 gl) {
	}

	public void setSize(GL10 gl, int w, int h) {
		float newAspect = (float) w / h;
		orientationChanged = newAspect != aspect;
		width = w;
		height = h;
		aspect = newAspect;
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45, aspect, 0.1f, farZ);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void tick() {
		long now = SystemClock.uptimeMillis();
		// A long pause counts as a few frames, so nothing jumps when drawing resumes.
		tf = lastTick == 0 ? 1 : Math.min(now - lastTick, 100) / FRAME_MS;
		lastTick = now;

		float ease = Math.min(1f, 0.1f * tf);
		realOffsetX += (offsetX - realOffsetX) * ease;
		realOffsetY += (offsetY - realOffsetY) * ease;

		for (int i = 0; i < sprites.size(); i++) {
			sprites.get(i).tick();
		}
	}

	public void draw(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		if (benchmark) {
			long now = SystemClock.uptimeMillis();
			if (benchmarkFrames == 0) benchmarkStart = now;
			if (++benchmarkFrames > maxBenchmarks) {
				Log.d("opengl", "ms per frame: " + (float) (now - benchmarkStart) / maxBenchmarks);
				benchmarkFrames = 0;
			}
		}
	}

	// Draws the sprites far to near
	public void drawSprites(GL10 gl) {
		Collections.sort(sprites);
		for (int i = 0; i < sprites.size(); i++) {
			sprites.get(i).draw(gl);
		}
	}

	public void clearTexture(GL10 gl, Texture t) {
		clearTexture(gl, t.textureId);
	}

	public void clearTexture(GL10 gl, int textureId) {
		gl.glDeleteTextures(1, new int[] {textureId}, 0);
	}

	public void setOffset(float x, float y) {
	}

	public void touch(float x, float y) {
	}

	public void doubleTap(float x, float y) {
	}

	public Bitmap loadBitmap(int res, int unused) {
		return loadBitmap(res, unused, Bitmap.Config.ARGB_8888);
	}

	public Bitmap loadBitmap(int res, int unused, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), res, options);
	}

	// World x of the screen fraction pct (0 left, 1 right) at depth z, shifted by half of w
	public float getX(float pct, float z, float w) {
		return (2 * pct - 1) * Math.abs(z) * aspect * VIEW_SLOPE + w / 2;
	}

	public float getX(float pct, float z, Plane p) {
		return getX(pct, z, p.width);
	}

	// World y of the screen fraction pct (0 bottom, 1 top) at depth z; h/2 puts a bottom edge on it
	public float getY(float pct, float z, float h) {
		return (2 * pct - 1) * Math.abs(z) * VIEW_SLOPE + h / 2;
	}

	public float getY(float pct, float z, Plane p) {
		return getY(pct, z, p.height);
	}

	public boolean isVisible(Sprite s) {
		return isVisible(s.x, s.y, s.z, s.plane.width, s.plane.height);
	}

	public boolean isVisible(float x, float y, float z, float w, float h) {
		return z < 0
				&& Math.abs(x - realOffsetX) - w / 2 < -z * aspect * VIEW_SLOPE
				&& Math.abs(y - realOffsetY) - h / 2 < -z * VIEW_SLOPE;
	}
}
