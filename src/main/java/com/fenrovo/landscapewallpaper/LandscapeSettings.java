/*
 * Keeps the landscape wallpaper's scene settings and bird-hunt counters, and moves them between
 * SharedPreferences and public fields. Each load and save hook calls the superclass version first.
 * It then handles its own keys. Boolean resources mark some settings as locked. A locked setting
 * always loads its resource default and is never written back. loadDefaults resets only the
 * settings whose control names do not appear in the freeControls string resource.
 */
package com.fenrovo.landscapewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrovo.glwallpaper.GLWallpaperSettings;

public class LandscapeSettings extends GLWallpaperSettings
{
	//Bird Hunt Stats
	public int birdHuntShots;
	/**
	 * These counters are read and saved with no lock check and default to 0, so they build up
	 * across load and save cycles.
	 */
	public int birdHuntHits;
	public int birdHuntKills;
	public int birdHuntDirectKills;

	/**
	 * Filled from boolean resources on each loadCustom call, not from preferences, so the build's
	 * resources alone decide them.
	 */
	public boolean lockedBirdCount;
	public boolean lockedBirdHuntMode;
	public boolean lockedCloudSpeed;
	public boolean lockedSilhouette;
	public boolean lockedHighClouds;
	public boolean lockedLowClouds;
	public boolean lockedMoonSize;
	public boolean lockedMoonHorizontal;
	public boolean lockedMoonVertical;

	/**
	 * The scene values below are read by loadCustom, written by saveCustom and partly reset by
	 * loadDefaults.
	 */
	public int birdCount;
	public boolean birdHuntMode;
	public int cloudSpeed;
	public int treeModel;
	public boolean silhouette;
	public int timeOfDay;
	public int moonSize;
	public int moonHorizontal;
	public int moonVertical;
	public int sunSpinSpeed;
	public boolean sun;
	public boolean highClouds;
	public boolean lowClouds;
	
	public LandscapeSettings(Context context)
	{
		super(context);
	}

	@Override
	public void loadCustom(SharedPreferences prefs)
	{
		// The superclass keys are handled first, and the lock flags are filled before any branch
		// below reads them.
		super.loadCustom(prefs);

		//load locked variables
		lockedBirdCount = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedBirdCount);
		lockedBirdHuntMode = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedBirdHuntMode);
		lockedCloudSpeed = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedCloudSpeed);
		lockedSilhouette = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedSilhouette);
		lockedHighClouds = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedHighClouds);
		lockedLowClouds = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedLowClouds);
		lockedMoonSize = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedMoonSize);
		lockedMoonHorizontal = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedMoonHorizontal);
		lockedMoonVertical = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.LockedMoonVertical);

		// Counters that have never been saved start at 0.
		birdHuntShots = prefs.getInt("bird_hunt_shots", 0);
		birdHuntHits = prefs.getInt("bird_hunt_hits", 0); 
		birdHuntKills = prefs.getInt("bird_hunt_kills", 0); 
		birdHuntDirectKills = prefs.getInt("bird_hunt_direct_kills", 0);

		Log.d("landscape","loaded settings: "+birdHuntShots);

		// When a setting is locked, the stored value is ignored. For example, with LockedBirdCount
		// true, birdCount becomes BirdCountDefault even if bird_count holds another number.
		if(!lockedBirdCount)
			birdCount = prefs.getInt("bird_count", context.getResources().getInteger(com.fenrovo.opengl.R.integer.BirdCountDefault));
		else
			birdCount = context.getResources().getInteger(com.fenrovo.opengl.R.integer.BirdCountDefault);

		if(!lockedBirdHuntMode)
			birdHuntMode = prefs.getBoolean("bird_hunt_mode", context.getResources().getBoolean(com.fenrovo.opengl.R.bool.BirdHuntModeDefault));
		else
			birdHuntMode = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.BirdHuntModeDefault);

		if(!lockedCloudSpeed)
			cloudSpeed = prefs.getInt("cloud_speed", context.getResources().getInteger(com.fenrovo.opengl.R.integer.CloudSpeedDefault));
		else
			cloudSpeed = context.getResources().getInteger(com.fenrovo.opengl.R.integer.CloudSpeedDefault);

		if(!lockedSilhouette)
			silhouette = prefs.getBoolean("silhouette", context.getResources().getBoolean(com.fenrovo.opengl.R.bool.SilhouetteDefault));
		else
			silhouette = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.SilhouetteDefault);

		// Time of day has no lock flag, so the stored value is always used when present.
		timeOfDay = prefs.getInt("time_of_day", context.getResources().getInteger(com.fenrovo.opengl.R.integer.TimeOfDayDefault));

		if(!lockedMoonSize)
			moonSize = prefs.getInt("moon_size", context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonSizeDefault));
		else
			moonSize = context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonSizeDefault);

		if(!lockedMoonHorizontal)
			moonHorizontal = prefs.getInt("moon_horizontal", context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonHorizontalDefault));
		else
			moonHorizontal = context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonHorizontalDefault);

		if(!lockedMoonVertical)
			moonVertical = prefs.getInt("moon_vertical", context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonVerticalDefault));
		else
			moonVertical = context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonVerticalDefault);

		// These four fall back to literal defaults rather than resources. The high and low cloud
		// values are read here without checking their lock flags.
		sunSpinSpeed = prefs.getInt("sun_spin_speed", 30);

		sun = prefs.getBoolean("sun", true);

		highClouds = prefs.getBoolean("high_clouds", true);

		lowClouds = prefs.getBoolean("low_clouds", true);
	}
	
	@Override
	public void saveCustom(SharedPreferences.Editor editor)
	{
		// Superclass keys go into the same editor before the custom keys.
		super.saveCustom(editor);

		//custom settings:

		editor.putInt("bird_hunt_shots", birdHuntShots);
		editor.putInt("bird_hunt_hits", birdHuntHits);
		editor.putInt("bird_hunt_kills", birdHuntKills);
		editor.putInt("bird_hunt_direct_kills", birdHuntDirectKills);

		Log.d("landscape","saved settings: "+birdHuntShots);

		// A locked key is left out of the editor, so any value stored earlier stays in preferences
		// unchanged.
		if(!lockedBirdCount)
			editor.putInt("bird_count", birdCount);

		if(!lockedBirdHuntMode)
			editor.putBoolean("bird_hunt_mode", birdHuntMode);

		if(!lockedCloudSpeed)
			editor.putInt("cloud_speed", cloudSpeed);

		// Written every time, whatever the lock flags hold.
		editor.putInt("time_of_day", timeOfDay);

		if(!lockedSilhouette)
			editor.putBoolean("silhouette", silhouette);

		if(!lockedMoonSize)
			editor.putInt("moon_size", moonSize);

		if(!lockedMoonHorizontal)
			editor.putInt("moon_horizontal", moonHorizontal);

		if(!lockedMoonVertical)
			editor.putInt("moon_vertical", moonVertical);

		editor.putInt("sun_spin_speed", sunSpinSpeed);

		editor.putBoolean("sun", sun);
		
		// Unlike loadCustom, the save checks the cloud lock flags, so locked cloud values are not
		// written.
		if(!lockedHighClouds)
			editor.putBoolean("high_clouds", highClouds);

		if(!lockedLowClouds)
			editor.putBoolean("low_clouds", lowClouds);
	}

	@Override
	public void loadDefaults()
	{
		// The superclass defaults are applied first, then only four settings are considered for
		// reset.
		super.loadDefaults();
		// contains is a substring test on the resource string. A setting is reset to its resource
		// default only when its control name is absent; a listed control keeps its current value.
		if(!context.getResources().getString(com.fenrovo.opengl.R.string.freeControls).contains("sbBirdCount"))
			birdCount = context.getResources().getInteger(com.fenrovo.opengl.R.integer.BirdCountDefault);
		if(!context.getResources().getString(com.fenrovo.opengl.R.string.freeControls).contains("cbBirdHuntMode"))
			birdHuntMode = context.getResources().getBoolean(com.fenrovo.opengl.R.bool.BirdHuntModeDefault);
		if(!context.getResources().getString(com.fenrovo.opengl.R.string.freeControls).contains("sbTimeOfDay"))
			timeOfDay = context.getResources().getInteger(com.fenrovo.opengl.R.integer.TimeOfDayDefault);
		if(!context.getResources().getString(com.fenrovo.opengl.R.string.freeControls).contains("sbMoonSize"))
			moonSize = context.getResources().getInteger(com.fenrovo.opengl.R.integer.MoonSizeDefault);
	}
}
