package com.fenrovo.glwallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.fenrovo.opengl.OpenGLRenderer;

/**
 * Runs an engine of engineClass as a live wallpaper. A subclass sets engineClass before
 * super.onCreate.
 */
public class GLWallpaperService extends WallpaperService {
	public Class<? extends GLWallpaperEngine> engineClass;
	
	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}
	
	public class GLEngine extends Engine {
		public GLWallpaperEngine engine;
		public OpenGLRenderer renderer;
		public WallpaperSurfaceView glView;
		public GestureHandler gestureHandler;
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			try {
				engine = engineClass.newInstance();
			}
			catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			engine.start(GLWallpaperService.this);
			
			renderer = new OpenGLRenderer(engine);
			glView = new WallpaperSurfaceView(GLWallpaperService.this);
			glView.setRenderer(renderer);
			
			gestureHandler = new GestureHandler(GLWallpaperService.this, engine);
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) 
				glView.onResume();
			else 
				glView.onPause();
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			synchronized (engine) {
				engine.setOffset(xOffset, yOffset);
			}
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			gestureHandler.onTouchEvent(event);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			glView.onPause();
			glView.detach();
		}
		
		/**
		 * Draws on the wallpaper's surface: the view takes the wallpaper's holder for its own, so
		 * the surface's callbacks reach its GL thread. It is never in a window.
		 */
		public class WallpaperSurfaceView extends GLSurfaceView {
			public WallpaperSurfaceView(Context context) {
				super(context);
			}
			
			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}
			
			// Ends the GL thread, as leaving a window would.
			public void detach() {
				onDetachedFromWindow();
			}
		}
	}
}
