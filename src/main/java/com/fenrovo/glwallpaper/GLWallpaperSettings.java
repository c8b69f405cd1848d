/*
 * Loads and saves the scroll speed and swipe scroll settings. A lock flag from a boolean resource
 * makes a setting use its resource default and keeps it out of saves.
 */
package com.fenrovo.glwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrovo.opengl.R;
import com.fenrovo.opengl.Settings;

/**
 * Scrolling settings of the wallpaper. A locked setting takes its resource default instead of a
 * stored preference.
 */
public class GLWallpaperSettings extends Settings
{
	public boolean lockedScrollSpeed;
	public boolean lockedSwipeScroll;

	// percent
	public int scrollSpeed;
	public boolean swipeScroll;
	// percent, set by the engines in init
	public int swayLevel = 100;

	public GLWallpaperSettings(Context context)
	{
		super(context);
	}

	@Override
	public void loadCustom(SharedPreferences prefs)
	{
		super.loadCustom(prefs);

		// Read again on every load, so the resources alone decide what is locked.
		lockedScrollSpeed = context.getResources().getBoolean(R.bool.LockedScrollSpeed);
		lockedSwipeScroll = context.getResources().getBoolean(R.bool.LockedSwipeScroll);

		// A locked setting ignores any stored value.
		if(!lockedScrollSpeed)
			scrollSpeed = prefs.getInt("scroll_speed", context.getResources().getInteger(R.integer.ScrollSpeedDefault));
		else
			scrollSpeed = context.getResources().getInteger(R.integer.ScrollSpeedDefault);

		if(!lockedSwipeScroll)
			swipeScroll = prefs.getBoolean("swipe_scroll", context.getResources().getBoolean(R.bool.SwipeScrollDefault));
		else
			swipeScroll = context.getResources().getBoolean(R.bool.SwipeScrollDefault);
	}

	@Override
	public void saveCustom(SharedPreferences.Editor editor)
	{
		super.saveCustom(editor);

		// Skipping locked keys leaves their stored values untouched.
		if(!lockedScrollSpeed)
			editor.putInt("scroll_speed", scrollSpeed);

		if(!lockedSwipeScroll)
			editor.putBoolean("swipe_scroll", swipeScroll);
	}

	@Override
	public void loadDefaults()
	{
		super.loadDefaults();
		// Runs after loadCustom in Settings.load. Any setting whose control id is not a substring
		// of freeControls reverts to its default, even if it is unlocked.
		if(!context.getResources().getString(R.string.freeControls).contains("sbScrollSpeed"))
			scrollSpeed = context.getResources().getInteger(R.integer.ScrollSpeedDefault);
		if(!context.getResources().getString(R.string.freeControls).contains("cbSwipeScroll"))
			swipeScroll = context.getResources().getBoolean(R.bool.SwipeScrollDefault);
	}
}
