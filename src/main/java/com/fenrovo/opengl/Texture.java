/*
 * Creates one GL texture name, binds it, sets linear minifying and magnifying filters, and uploads
 * the bitmap as level 0 of the bound 2D texture. Texture coordinates, if given, are kept in a
 * direct float buffer next to the id.
 */
package com.fenrovo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap uploaded to the GL context.
 */
public class Texture {
	public int textureId;
	// used instead of the plane's own coordinates when set
	public FloatBuffer textureCoordinates;

	/**
	 * The GL context must be current on the calling thread, and the new texture is still bound
	 * when the constructor returns.
	 */
	public Texture(GL10 gl, Bitmap bmp) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		textureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
	}

	public void setTextureCoordinates(float[] coords) {
		textureCoordinates = floatBuffer(coords);
	}

	/**
	 * Allocates four bytes per float in native byte order, as GL reads client arrays. The position
	 * is reset to 0 after the put so reads start at the first value.
	 */
	static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
