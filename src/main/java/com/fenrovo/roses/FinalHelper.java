/*
 * Supplies the rose scene's images: three flower-choice labels, four rose images for the first two
 * choices and none for the third, a fixed forest background and one bush grass image.
 */
package com.fenrovo.roses;

import android.graphics.Bitmap;

import com.fenrovo.flowers.FlowerImage;
import com.fenrovo.flowers.Helper;
import com.fenrovo.opengl.Image;

public class FinalHelper extends Helper
{

	@Override
	public String[] getFlowerStrings()
	{
		// getFlowerImages uses these labels' positions as its index.
		return new String [] {"All", "Just Flowers", "Just Blowballs"};
	}
	
	@Override
	public Image[] getFlowerImages(int index)
	{
		// An index past the end is clamped to the last entry, which returns no images.
		if(index >= getFlowerStrings().length)
			index = getFlowerStrings().length - 1;
		
		// Only the first two entries have flower models; there are no blowballs
		if(index > 1)
			return new Image[0];
		
		// All four roses share the same size and parameters; only the drawable differs.
		Image flower1 = new FlowerImage(com.fenrovo.flowers.R.drawable.rose1, 0.3f, 0.6f, Bitmap.Config.ARGB_4444, 80.0, 0, 0.0002f);
		Image flower2 = new FlowerImage(com.fenrovo.flowers.R.drawable.rose2, 0.3f, 0.6f, Bitmap.Config.ARGB_4444, 80.0, 0, 0.0002f);
		Image flower3 = new FlowerImage(com.fenrovo.flowers.R.drawable.rose3, 0.3f, 0.6f, Bitmap.Config.ARGB_4444, 80.0, 0, 0.0002f);
		Image flower4 = new FlowerImage(com.fenrovo.flowers.R.drawable.rose4, 0.3f, 0.6f, Bitmap.Config.ARGB_4444, 80.0, 0, 0.0002f);

		return new Image [] {flower1, flower2, flower3, flower4};
	}
	
	@Override
	public Image getBackgroundImage(int index)
	{
		// The index is ignored, so every choice gets the same background.
		return new Image(0, 0, com.fenrovo.flowers.R.drawable.forest, 1, 0.5f);
	}

	@Override
	public Image[] getGrassImages()
	{
		return new Image[]
		{
			new Image(com.fenrovo.flowers.R.drawable.bush, 0.7f, 0.35f, Bitmap.Config.ARGB_4444),
		};
	}
}
