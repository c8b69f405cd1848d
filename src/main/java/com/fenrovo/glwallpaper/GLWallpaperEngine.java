package com.fenrovo.glwallpaper;

import android.content.Context;

import com.fenrovo.opengl.OpenGLEngine;

import java.util.Calendar;

/**
 * An engine that runs as a live wallpaper: it keeps the time of day and scrolls with the
 * launcher's offsets.
 */
public class GLWallpaperEngine extends OpenGLEngine {
	// ms since midnight shown by the scene
	public int timer;
	// 1 keeps timer fixed, 2 follows the wall clock
	public int clock = 1;
	public long timeSinceMidnight;
	public long lastMidnight;

	@Override
	public void createSettings(Context c) {
		registerSettings(new GLWallpaperSettings(c));
	}

	public void setLastMidnight() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		lastMidnight = cal.getTimeInMillis();
		timeSinceMidnight = System.currentTimeMillis() - lastMidnight;
	}

	@Override
	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}

	// A swipe across the surface, in pixels
	public void swipe(float x, float y) {
	}
}
