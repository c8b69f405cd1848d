package com.fenrovo.flowers;

import com.fenrovo.opengl.Image;

/**
 * What an app puts into the flower scene: the flower models to choose from, their images, the
 * background and the grass.
 */
public abstract class Helper {

	// The names of the flower models, in the order of their indices
	public abstract String[] getFlowerStrings();
	
	public abstract Image[] getFlowerImages(int index);
	
	public abstract Image getBackgroundImage(int index);
	
	public abstract Image[] getGrassImages();
}
