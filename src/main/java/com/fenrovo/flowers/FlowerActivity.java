/*
 * Builds the wallpaper's settings screen: a GL preview that runs its own engine, plus controls
 * seeded from that engine's loaded settings. initRenderer creates the engine from engineClass,
 * starts it, and hands it to the renderer and the touch handler. initControls then reads the
 * engine to set each control and to disable the locked ones. Each control writes only its
 * preference key. The engine has been listening on those preferences since start, so it reloads
 * and applies them. Every resume refreshes the bird hunt counters from the engine.
 */
package com.fenrovo.flowers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.glwallpaper.GestureHandler;
import com.fenrovo.opengl.OpenGLRenderer;

/**
 * The settings screen with a live preview of the wallpaper. Each control writes its preference;
 * the engine reloads and applies the settings when a preference changes. A subclass sets
 * fullVersionURL and engineClass before super.onCreate.
 */
public class FlowerActivity extends Activity {
	
	/**
	 * The page that the unlock button opens with ACTION_VIEW.
	 */
	public String fullVersionURL;
	/**
	 * Must be set before onCreate, because initRenderer instantiates it through its no-argument
	 * constructor.
	 */
	public Class<? extends FlowerEngine> engineClass;
	public OpenGLRenderer renderer;
	
	private GLSurfaceView glView;
	private GestureHandler gestureHandler;
	/**
	 * Opened in initControls; every control listener writes through it.
	 */
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Must run first, because initControls and showBirdHuntStats reach the engine through
		// renderer.
		initRenderer();
		initControls();
	}
	
	public void initRenderer() {
		FlowerEngine engine;
		try {
			// Needs an accessible no-argument constructor; otherwise the checked exception is
			// rethrown unchecked and onCreate fails.
			engine = engineClass.newInstance();
		}
		catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// start loads the settings and registers the engine for preference changes before any
		// control is built.
		engine.start(this);
		
		renderer = new OpenGLRenderer(engine);
		glView = findViewById(R.id.glview);
		glView.setRenderer(renderer);
		
		// The preview takes touches like the wallpaper.
		gestureHandler = new GestureHandler(this, engine);
		glView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The handler's onDown returns true, so the view keeps getting the rest of each
				// gesture.
				return gestureHandler.onTouchEvent(event);
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// GLSurfaceView must follow the activity's lifecycle to pause and resume its GL thread.
		glView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		glView.onResume();
		// Re-read on every resume rather than kept in step with the engine.
		showBirdHuntStats();
	}
	
	private void initControls() {
		FlowerEngine engine = (FlowerEngine) renderer.engine;
		FlowerSettings fs = engine.fs;
		prefs = getSharedPreferences(getString(R.string.sharedPrefs), MODE_PRIVATE);
		
		// sky, time and light
		initTimeOfDay(fs.timeOfDay == -1 ? engine.timer : fs.timeOfDay, fs.timeOfDay == -1);
		// Maximums come from integer resources; SeekBar clamps a larger stored value to max.
		initSeekBar(R.id.sbBirdCount, "bird_count", fs.birdCount, getResources().getInteger(R.integer.BirdCountMax), fs.lockedBirdCount);
		initCheckBox(R.id.cbBirdHuntMode, "bird_hunt_mode", fs.birdHuntMode, fs.lockedBirdHuntMode);
		initSeekBar(R.id.sbCloudSpeed, "cloud_speed", fs.cloudSpeed, 100, fs.lockedCloudSpeed);
		initCheckBox(R.id.cbSilhouette, "silhouette", fs.silhouette, fs.lockedSilhouette);
		initCheckBox(R.id.cbHighClouds, "high_clouds", fs.highClouds, fs.lockedHighClouds);
		initCheckBox(R.id.cbLowClouds, "low_clouds", fs.lowClouds, fs.lockedLowClouds);
		
		// moon and sun
		initSeekBar(R.id.sbMoonSize, "moon_size", fs.moonSize, 100, fs.lockedMoonSize);
		initSeekBar(R.id.sbMoonHorizontal, "moon_horizontal", fs.moonHorizontal, 100, fs.lockedMoonHorizontal);
		initSeekBar(R.id.sbMoonVertical, "moon_vertical", fs.moonVertical, 100, fs.lockedMoonVertical);
		// The sun controls pass false, so they are never disabled.
		initCheckBox(R.id.cbSun, "sun", fs.sun, false);
		initSeekBar(R.id.sbSunSpinSpeed, "sun_spin_speed", fs.sunSpinSpeed, 100, false);
		
		// flowers
		initFlowerModels(engine.helper.getFlowerStrings(), fs.flowerModels, fs.lockedFlowerModels);
		initSeekBar(R.id.sbFlowerCount, "flower_count", fs.flowerCount, getResources().getInteger(R.integer.FlowerCountMax), fs.lockedFlowerCount);
		initSeekBar(R.id.sbFlowerRowCount, "flower_row_count", fs.flowerRowCount, getResources().getInteger(R.integer.FlowerRowCountMax), fs.lockedFlowerRowCount);
		initCheckBox(R.id.cbRandomFlowerOrder, "random_flower_order", fs.randomFlowerOrder, fs.lockedRandomFlowerOrder);
		initSeekBar(R.id.sbFlowerSize, "flower_size", fs.flowerSize, 100, fs.lockedFlowerSize);
		initSeekBar(R.id.sbMaxDistance, "max_distance", fs.maxDistance, 100, fs.lockedMaxDistance);
		initSeekBar(R.id.sbGroundAngle, "ground_angle", fs.groundAngle, 100, fs.lockedGroundAngle);
		initSeekBar(R.id.sbGroundLevel, "ground_level", fs.groundLevel, 100, fs.lockedGroundLevel);
		initCheckBox(R.id.cbShowGrass, "show_grass", fs.showGrass, fs.lockedShowGrass);
		initCheckBox(R.id.cbShowBackground, "show_background", fs.showBackground, fs.lockedShowBackground);
		initSeekBar(R.id.sbBackgroundDistance, "background_distance", fs.backgroundDistance, 100, fs.lockedBackgroundDistance);
		initSeekBar(R.id.sbParticleCount, "particle_count", fs.particleCount, getResources().getInteger(R.integer.ParticleCountMax), fs.lockedParticleCount);
		
		// wallpaper
		initSeekBar(R.id.sbScrollSpeed, "scroll_speed", fs.scrollSpeed, 100, fs.lockedScrollSpeed);
		initCheckBox(R.id.cbSwipeScroll, "swipe_scroll", fs.swipeScroll, fs.lockedSwipeScroll);
		
		findViewById(R.id.btnSetWallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Without a live wallpaper chooser this throws ActivityNotFoundException,
					// which is shown as a toast instead of crashing.
					startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(FlowerActivity.this, R.string.liveWallpaperNotSupported, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		findViewById(R.id.btnUnlockSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullVersionURL)));
			}
		});
	}
	
	/**
	 * Max, progress and enabled state are set before the listener, so seeding the bar writes
	 * nothing back. After that, every change, whether from the user or from code, stores the
	 * progress under key.
	 */
	private void initSeekBar(int id, final String key, int value, int max, boolean locked) {
		SeekBar sb = findViewById(id);
		sb.setMax(max);
		sb.setProgress(value);
		sb.setEnabled(!locked);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is ignored. apply writes asynchronously, and the engine's preference
				// listener then reloads all settings.
				prefs.edit().putInt(key, progress).apply();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	/**
	 * Like initSeekBar: setChecked runs before the listener, so only later changes are stored.
	 */
	private void initCheckBox(int id, final String key, boolean value, boolean locked) {
		CheckBox cb = findViewById(id);
		cb.setChecked(value);
		cb.setEnabled(!locked);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});
	}
	
	/**
	 * time_of_day is -1 for real time, else ms since midnight; the seek bar gives the percent of
	 * the day (864000 ms each).
	 */
	private void initTimeOfDay(int time, boolean realTime) {
		final SeekBar sbTimeOfDay = findViewById(R.id.sbTimeOfDay);
		final CheckBox cbRealTime = findViewById(R.id.cbRealTime);
		sbTimeOfDay.setMax(100);
		// Integer division: 12:00, which is 43200000 ms, gives 50, and 23:59 gives 99.
		sbTimeOfDay.setProgress(time / 864000);
		cbRealTime.setChecked(realTime);
		
		// Checked stores -1; unchecked stores the bar's time, so progress 50 stores 43200000.
		cbRealTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putInt("time_of_day", isChecked ? -1 : sbTimeOfDay.getProgress() * 864000).apply();
			}
		});
		
		sbTimeOfDay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// While real time is on, a move writes once, through the checkbox listener, not twice.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Moving the time leaves real time; unchecking the box stores the time.
				if (cbRealTime.isChecked())
					cbRealTime.setChecked(false);
				else
					prefs.edit().putInt("time_of_day", progress * 864000).apply();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	private void initFlowerModels(String[] names, int value, boolean locked) {
		Spinner spn = findViewById(R.id.spnFlowerModels);
		// The names are in model index order, so a spinner position equals the stored model index.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection(value);
		spn.setEnabled(!locked);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also stores the initial selection if the spinner reports it, which writes back
				// the same index.
				prefs.edit().putInt("flower_models", position).apply();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Each line shows a label string, a space and one of the engine's counters.
	 */
	private void showBirdHuntStats() {
		FlowerEngine engine = (FlowerEngine) renderer.engine;
		showStat(R.id.txtBirdHuntShots, R.string.birdHuntShots, engine.birdHuntShots);
		showStat(R.id.txtBirdHuntHits, R.string.birdHuntHits, engine.birdHuntHits);
		showStat(R.id.txtBirdHuntKills, R.string.birdHuntKills, engine.birdHuntKills);
		showStat(R.id.txtBirdHuntDirectKills, R.string.birdHuntDirectKills, engine.birdHuntDirectKills);
	}
	
	/**
	 * A label "Hits" with value 7 shows "Hits 7".
	 */
	private void showStat(int id, int label, int value) {
		((TextView) findViewById(id)).setText(getString(label) + " " + value);
	}
}
