/*
 * Holds an RGBA colour as floats and packs it into one ARGB int.
 */
package com.fenrovo.opengl;

/**
 * A colour with components from 0 to 1.
 */
public class Interval {
	public float red;
	public float green;
	public float blue;
	public float alpha;

	/**
	 * Red 1 and alpha 1 give 0xFFFF0000.
	 */
	public int getColor() {
		return Math.round(alpha * 255) << 24 | Math.round(red * 255) << 16
				| Math.round(green * 255) << 8 | Math.round(blue * 255);
	}
}
