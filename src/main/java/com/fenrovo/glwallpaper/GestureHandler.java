package com.fenrovo.glwallpaper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches on a surface into the engine's gestures, for the wallpaper and for the
 * activity's preview alike. Taps are handed over as fractions of the surface (0..1, y from the
 * top), swipes in pixels (a finger moving right or down is positive).
 */
public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	public GLWallpaperEngine engine;
	private GestureDetector detector;
	
	public GestureHandler(Context context, GLWallpaperEngine engine) {
		this.engine = engine;
		detector = new GestureDetector(context, this);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
	
	// Taking the down event makes a view hand over the rest of the gesture.
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		synchronized (engine) {
			engine.touch(e.getX() / engine.width, e.getY() / engine.height);
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		synchronized (engine) {
			engine.doubleTap(e.getX() / engine.width, e.getY() / engine.height);
		}
		return true;
	}
	
	// distanceX/Y is the last position minus the new one.
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		synchronized (engine) {
			engine.swipe(-distanceX, -distanceY);
		}
		return true;
	}
}
