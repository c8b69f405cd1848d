package com.fenrovo.opengl;

import java.util.ArrayList;

/**
 * A colour that changes over the day. Keyframes are added in ascending hours, the last at 24;
 * colours between keyframes are linear, and the hours before the first keyframe run from the
 * last keyframe (taken as hour - 24) to the first.
 */
public class DayFader {
	public Interval interval = new Interval();

	private ArrayList<float[]> keys = new ArrayList<float[]>();

	public void add(float hour, float r, float g, float b, float a) {
		keys.add(new float[] {hour, r, g, b, a});
	}

	// The colour at ms since midnight becomes the current value, interval
	public void setValue(int ms) {
		float hour = ms / 3600000f;
		int next = 0;
		while (next < keys.size() - 1 && keys.get(next)[0] < hour) next++;
		float[] to = keys.get(next);
		float[] from = keys.get(next == 0 ? keys.size() - 1 : next - 1);
		float fromHour = next == 0 ? from[0] - 24 : from[0];
		float pct = (hour - fromHour) / (to[0] - fromHour);
		interval.red = from[1] + (to[1] - from[1]) * pct;
		interval.green = from[2] + (to[2] - from[2]) * pct;
		interval.blue = from[3] + (to[3] - from[3]) * pct;
		interval.alpha = from[4] + (to[4] - from[4]) * pct;
	}

	// Sets the current value as setValue does and copies it into out
	public void getColor(int ms, Interval out) {
		setValue(ms);
		out.red = interval.red;
		out.green = interval.green;
		out.blue = interval.blue;
		out.alpha = interval.alpha;
	}
}
