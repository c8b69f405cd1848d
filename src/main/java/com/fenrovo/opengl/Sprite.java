/*
 * A sprite positioned in 3D that holds a Plane, can be sorted by z, steps an optional fade on each
 * tick, and draws its plane shifted by the engine's offsets.
 */
package com.fenrovo.opengl;

import javax.microedition.khronos.opengles.GL10;

public class Sprite implements Comparable<Sprite> {
	
	/**
	 * Writes position, plane and visibility into s; rotation, fade and active are left unchanged.
	 */
	public void copy(Sprite s) {
		s.x = this.x;
		s.y = this.y;
		s.z = this.z;
		s.plane = this.plane;
		s.visible = this.visible;
	}
	

	public float x;
	public float y;
	public float z;

	public float xRot;	
	public float yRot;	
	public float zRot;		
	
	public float fade = 1.0f;
	public float fadeStep = 0.0f;
	
	public Plane plane;

	public boolean visible;

	public boolean active;

	public OpenGLEngine engine;

	public Sprite(OpenGLEngine ogle) {
		engine = ogle;
		active = true;
		z = 0;
	}
	
	public Sprite(OpenGLEngine ogle, Plane newPlane) {
		this(ogle);
		// Registers newPlane in engine.drawables under this sprite's class, the same key
		// generateRandomPlane uses.
		engine.drawables.add(this.getClass(), newPlane);
		plane = newPlane;
	}
	
	public void tick() {
		if (fadeStep != 0f) {
			fade();
		}
	}
	
	public void move(float dir) {
		// Needs a non-null plane.
		x = x - (engine.aspect * dir * 0.5f * z + plane.width);
	}

	// Orders sprites by depth; a null sprite sorts before this one
	@Override
	public int compareTo(Sprite another) {
		int i = 1;
		
		try {
			if (another != null) {
				if (this.z < another.z)
					i = -1;
				else if (this.z > another.z)
					i = 1;
				else 
					i = 0;
			}
		} catch (Exception e) {
			
		}
		return i;
	}
	
	public void generateRandomPlane() {
		plane = engine.drawables.getRandom(this.getClass());
	}

	public void draw(GL10 gl) {
		gl.glLoadIdentity();
		// glLoadIdentity resets the matrix first, so each sprite's translation does not build on
		// the previous sprite's.
		gl.glTranslatef(x - engine.realOffsetX, y - engine.realOffsetY, z);

		plane.draw(gl);
	}

	// Steps the fade value and stops once it reaches 0 or 1
	public void fade() {
		fade+=fadeStep;
		
		// Example: a fade of 0.95 with a step of 0.1 reaches 1.05, which is clamped to 1. The step
		// is then zeroed, so tick stops calling fade.
		if (fadeStep > 0 && fade > 1) {
			fade = 1;
			fadeStep = 0;
		} else if (fadeStep < 0 && fade < 0) {
			fade = 0;
			fadeStep = 0;
		}
	}
}
