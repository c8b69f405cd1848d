package com.fenrovo.roses;

import com.fenrovo.glwallpaper.GLWallpaperService;

public class GLWallpaper extends GLWallpaperService
{
	@Override
	public void onCreate()
	{
		// Set before super.onCreate, as GLActivity sets its engineClass.
		engineClass = FinalEngine.class;
		super.onCreate();
	}
}
