package com.fenrovo.opengl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the shared preferences named by the sharedPrefs string. Subclasses chain
 * loadCustom, saveCustom and loadDefaults.
 */
public class Settings {
	public Context context;

	public Settings(Context context) {
		this.context = context;
	}

	public SharedPreferences getPreferences() {
		return context.getSharedPreferences(context.getString(R.string.sharedPrefs), Context.MODE_PRIVATE);
	}

	public void load() {
		loadCustom(getPreferences());
		loadDefaults();
	}

	public void save() {
		SharedPreferences.Editor editor = getPreferences().edit();
		saveCustom(editor);
		editor.commit();
	}

	public void loadCustom(SharedPreferences prefs) {
	}

	public void saveCustom(SharedPreferences.Editor editor) {
	}

	// Resets the settings whose controls the freeControls string does not name
	public void loadDefaults() {
	}
}
