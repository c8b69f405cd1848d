package com.fenrovo.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs an engine on a GL surface. Each call holds the engine's lock.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {
	public OpenGLEngine engine;

	public OpenGLRenderer(OpenGLEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		synchronized (engine) {
			engine.init(gl);
		}
	}

	// The settings are applied once the surface has a size; sprites such as crows need it.
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		synchronized (engine) {
			engine.setSize(gl, w, h);
			engine.applySettings();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (engine) {
			engine.tick();
			engine.draw(gl);
		}
	}
}
