package com.fenrovo.opengl;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An untextured quad with a colour per corner: 0 top left, 1 bottom left, 2 bottom right,
 * 3 top right.
 */
public class Square {
	public float x, y, z;
	public float width, height;

	private float[] colors = new float[16];
	private float opacity = 1;
	// Filled in place, as the colours change on every tick and the size on every draw
	private FloatBuffer colorBuffer = Texture.floatBuffer(new float[16]);
	private FloatBuffer vertices = Texture.floatBuffer(new float[12]);

	public Square(float w, float h) {
		setSize(w, h);
		copyColorsToBuffer();
	}

	public void setSize(float w, float h) {
		width = w;
		height = h;
		vertices.put(new float[] {
				-w / 2, h / 2, 0,
				-w / 2, -h / 2, 0,
				w / 2, -h / 2, 0,
				w / 2, h / 2, 0 }).position(0);
	}

	public void changeColor(int corner, float r, float g, float b, float a) {
		colors[corner * 4] = r;
		colors[corner * 4 + 1] = g;
		colors[corner * 4 + 2] = b;
		colors[corner * 4 + 3] = a;
	}

	// Premultiplies the corner colours by their alpha and the opacity
	public void copyColorsToBuffer() {
		for (int i = 0; i < 16; i += 4) {
			float a = colors[i + 3] * opacity;
			colorBuffer.put(i, colors[i] * a);
			colorBuffer.put(i + 1, colors[i + 1] * a);
			colorBuffer.put(i + 2, colors[i + 2] * a);
			colorBuffer.put(i + 3, a);
		}
	}

	public void setOpacity(float o) {
		opacity = o;
		copyColorsToBuffer();
	}

	public void draw(GL10 gl) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
