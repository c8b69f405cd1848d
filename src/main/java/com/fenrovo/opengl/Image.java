package com.fenrovo.opengl;

import android.graphics.Bitmap;

/**
 * A drawable resource with the size of the plane that shows it.
 */
public class Image {
	public int resourceId;
	public float width;
	public float height;
	public Bitmap.Config config;

	public Image(int res, float w, float h, Bitmap.Config c) {
		resourceId = res;
		width = w;
		height = h;
		config = c;
	}

	// The two leading values are not used.
	public Image(int unused1, int unused2, int res, float w, float h) {
		this(res, w, h, null);
	}
}
