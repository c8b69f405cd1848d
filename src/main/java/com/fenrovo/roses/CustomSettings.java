/*
 * Settings subclass whose load and save hooks only pass the preferences through to the parent and
 * add no stored values of their own.
 */
package com.fenrovo.roses;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrovo.flowers.FlowerSettings;

public class CustomSettings extends FlowerSettings
{
	public CustomSettings(Context c)
	{
		super(c);
	}
	
	@Override
	public void loadCustom(SharedPreferences prefs)
	{
		super.loadCustom(prefs);

	}

	@Override
	public void saveCustom(SharedPreferences.Editor ed)
	{
		super.saveCustom(ed);
	}
}
