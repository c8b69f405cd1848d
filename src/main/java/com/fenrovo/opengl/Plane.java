package com.fenrovo.opengl;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad centred on the origin, tinted by its colour and alpha.
 */
public class Plane {
	public float width;
	public float height;
	public float origWidth;
	public float origHeight;
	public float alpha = 1;
	public Image image;
	public Texture texture;

	private float red = 1, green = 1, blue = 1, colorAlpha = 1;
	// Filled in place by setSize, which the engines call on every frame
	private FloatBuffer vertices = Texture.floatBuffer(new float[12]);
	private FloatBuffer textureCoordinates;

	public Plane(GL10 gl, Bitmap bmp, float w, float h, int unused1, int unused2) {
		origWidth = w;
		origHeight = h;
		setSize(w, h);
		textureCoordinates = Texture.floatBuffer(generateTextureCoordinates(true));
		// The bitmap may be null; the texture is then set later.
		if (bmp != null) texture = new Texture(gl, bmp);
	}

	public Plane(GL10 gl, Image img, OpenGLEngine engine) {
		this(gl, engine.loadBitmap(img.resourceId, -2, img.config), img.width, img.height, 1, 1);
		image = img;
	}

	public void setSize(float w, float h) {
		width = w;
		height = h;
		vertices.put(new float[] {
				-w / 2, -h / 2, 0,
				w / 2, -h / 2, 0,
				-w / 2, h / 2, 0,
				w / 2, h / 2, 0 }).position(0);
	}

	public void setColor(int argb) {
		setColor(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
				(argb >>> 24) / 255f);
	}

	public void setColor(float r, float g, float b, float a) {
		red = r;
		green = g;
		blue = b;
		colorAlpha = a;
	}

	/**
	 * Texture coordinates for the corners in vertex order (bottom left, bottom right, top left,
	 * top right). Flipped, the bitmap's first row is at the top of the quad.
	 */
	public float[] generateTextureCoordinates(boolean flipped) {
		float bottom = flipped ? 1 : 0;
		float top = 1 - bottom;
		return new float[] { 0, bottom, 1, bottom, 0, top, 1, top };
	}

	public void draw(GL10 gl) {
		if (texture == null) return;
		// Premultiplied, for the blend function GL_ONE, GL_ONE_MINUS_SRC_ALPHA
		float a = colorAlpha * alpha;
		gl.glColor4f(red * a, green * a, blue * a, a);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
				texture.textureCoordinates != null ? texture.textureCoordinates : textureCoordinates);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
