package com.kaleghis.game;

public class Util {

	/**
	 * Mixes two ARGB colours channel by channel: pct 0 gives from, 1 gives to.
	 */
	public static int colorTransition(int from, int to, float pct) {
		int color = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (from >>> shift) & 0xff;
			int b = (to >>> shift) & 0xff;
			color |= (Math.round(a + (b - a) * pct) & 0xff) << shift;
		}
		return color;
	}

	// 0 at a, 1 at b, clamped to [0, 1]; a may be larger than b
	public static float rangePercent(float v, float a, float b) {
		float pct = (v - a) / (b - a);
		if (pct < 0) return 0;
		if (pct > 1) return 1;
		return pct;
	}

	public static float invertedRangePercent(float v, float a, float b) {
		return 1 - rangePercent(v, a, b);
	}

	public static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	public static float dist(float x1, float y1, float z1, float x2, float y2, float z2) {
		return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
	}
}
