package com.fenrovo.opengl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * The planes that sprites draw, registered under the sprite class that uses them.
 */
public class Drawables {
	private Map<Class<?>, ArrayList<Plane>> planes = new LinkedHashMap<Class<?>, ArrayList<Plane>>();
	private Random rand = new Random();

	public void add(Class<?> c, Plane plane) {
		ArrayList<Plane> list = planes.get(c);
		if (list == null) {
			list = new ArrayList<Plane>();
			planes.put(c, list);
		}
		list.add(plane);
	}

	// Drops the planes registered under c and deletes their textures
	public void clear(GL10 gl, Class<?> c) {
		ArrayList<Plane> list = planes.remove(c);
		if (list == null) return;
		for (Plane plane : list) {
			if (plane.texture != null)
				gl.glDeleteTextures(1, new int[] {plane.texture.textureId}, 0);
		}
	}

	// A plane registered under exactly c, or null
	public Plane getRandom(Class<?> c) {
		ArrayList<Plane> list = planes.get(c);
		if (list == null || list.isEmpty()) return null;
		return list.get(rand.nextInt(list.size()));
	}

	public int getModelCount(Class<?> c) {
		ArrayList<Plane> list = planes.get(c);
		return list == null ? 0 : list.size();
	}

	// The planes of c and of its subclasses
	public Plane[] getPlanes(Class<?> c) {
		ArrayList<Plane> result = new ArrayList<Plane>();
		for (Map.Entry<Class<?>, ArrayList<Plane>> entry : planes.entrySet()) {
			if (c.isAssignableFrom(entry.getKey())) result.addAll(entry.getValue());
		}
		return result.toArray(new Plane[0]);
	}
}
