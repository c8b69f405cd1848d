/*
 * Renders an animated landscape wallpaper with OpenGL ES 1.x: a time-of-day gradient sky over a
 * night-sky image, a moon, a spinning sun on an arc, two scrolling cloud layers, flying crows and
 * falling feathers. A millisecond clock since midnight, timer, drives the DayFader color tables in
 * tick. draw then paints everything back to front in a fixed call order, because depth testing is
 * off. Settings arrive through loadSettings followed by applySettings, which pick the clock mode
 * and rebuild the crow flock. In bird hunt mode a tap is matched to the nearest crow on screen, a
 * hit spawns feathers, and the hunt statistics are written back to the settings at most once every
 * ten seconds.
 */
package com.fenrovo.landscapewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.fenrovo.glwallpaper.GLWallpaperEngine;
import com.fenrovo.opengl.DayFader;
import com.fenrovo.opengl.Interval;
import com.fenrovo.opengl.OpenGLEngine;
import com.fenrovo.opengl.Plane;
import com.fenrovo.opengl.Settings;
import com.fenrovo.opengl.Sprite;
import com.fenrovo.opengl.Square;
import com.fenrovo.opengl.Texture;
import com.kaleghis.game.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

public class LandscapeEngine extends GLWallpaperEngine {
	
	/**
	 * Cap checked by getFreeFeather; once featherCount reaches it, an existing feather is recycled
	 * instead of a new one being added.
	 */
	public static int maxFeathers = 100;
	/**
	 * Incremented in Feather.init and decremented in Feather.tick when a feather deactivates.
	 */
	public int featherCount;
	
	public LandscapeSettings ls;
	
	public Texture [] txCrows;
	public Texture landscapeTexture;
	
	public Texture txParticle;
	public Plane sun;
	public Plane sunShine;
	
	public Plane highClouds;
	public Plane moon;
	public Plane moonShine;
	public Plane nightSky;
	
	public Cloud highClouds1;
	public Cloud highClouds2;
	public Cloud lowClouds1;
	public Cloud lowClouds2;
	public Plane lowClouds;
	
	public float [] origCloudVertices;
	
	/**
	 * Added to sunLow to give the lowest sun height that drawSun passes to getY.
	 */
	public float horizonLevel;
	
	// square variables
	public DayFader highCloudFader = new DayFader();
	public DayFader lowCloudFader;
	public Square square;
	/**
	 * dayFader1 to dayFader4 color the four corners of square through changeColor indices 0 to 3
	 * in tick; 1 and 4 hold the same table, while 2 and 3 differ only in blue at keys 16 and 18.
	 */
	public DayFader dayFader1;
	public DayFader dayFader2;
	public DayFader dayFader3;
	public DayFader dayFader4;
	public DayFader sunShineFader;
	
	/**
	 * moonSize mirrors the ls.moonSize last applied, so applySettings resizes the moon only on a
	 * change; fgColor is recomputed on every draw and tints the feathers.
	 */
	public int moonSize, fgColor;
	
	public float sunHigh = 1;
	public float sunLow = 0;
	/**
	 * Crow.init places each crow at a depth between -birdsNearZ and -birdsFarZ and at a height
	 * between getY of birdsMinY and birdsMaxY.
	 */
	public float birdsMaxY = 1f;
	public float birdsMinY = 0.5f;
	public float birdsFarZ = 30;
	public float birdsNearZ = 9;
	public float birdSize = 0.5f;
	
	public boolean enableLandscapeDraw = true;
	
	/**
	 * Bounds of the sun arc in milliseconds since midnight: 18,000,000 and 75,600,000.
	 */
	public int sunRise = 5*60*60*1000;
	public int sunSet = 21*60*60*1000;
	
	public boolean loadTreeModel;
	
	/**
	 * elapsedRealtime of the last stats save; tick saves again once more than 10,000 ms have
	 * passed since then.
	 */
	public long lastBirdHuntSave;

	/**
	 * In-memory hunt counters; they are copied to or from ls only when one side records more
	 * shots, so the larger record wins.
	 */
	public int birdHuntShots, birdHuntHits, birdHuntKills, birdHuntDirectKills;
	
	public int birdCount;
	
	/**
	 * Refreshed from elapsedRealtime at the start of each tick; it feeds the save interval and the
	 * feather sway.
	 */
	public long millis;
	
	/**
	 * Color holders reused on every tick; DayFader.getColor fills one per square corner.
	 */
	public Interval c1 = new Interval(), c2 = new Interval(), c3 = new Interval(), c4 = new Interval();

	public LandscapeEngine() {
		// The fader tables are built here, so they already exist when the first tick reads them.
		initDayFaders();
	}
	
	/**
	 * Each add takes a key running from 5 to 24, then red, green, blue and alpha; tick and draw
	 * query these faders with timer, which is in milliseconds since midnight.
	 */
	private void initDayFaders() {
		// high cloud fader
		highCloudFader.add( 5, 1f, .5f, 0f, 0.6f);
		highCloudFader.add( 9, 0.8f, .3f, .4f, .5f);
		highCloudFader.add( 12, 1f, 1f, 1f, 0f);
		highCloudFader.add( 16, .3f, .2f, .1f, .96f);
		highCloudFader.add( 18, .5f, .0f, .3f, .9f);
		highCloudFader.add( 24f, 0f, 0f, .1f, .8f);
		
		// low cloud fader
		lowCloudFader = new DayFader();
		lowCloudFader.add(  5, .7f, .4f, .5f, .4f);
		lowCloudFader.add( 12, 1f, 1f, 1f, 1f);
		lowCloudFader.add( 15.5f, 1f, 1f, 1f, 1f);
		lowCloudFader.add( 16, 1f, .8f, .6f, .6f);
		lowCloudFader.add( 18, 1f, .5f, .9f, .5f);
		lowCloudFader.add( 22, 1f, .6f, .3f, .4f);
		lowCloudFader.add( 24f, 0f, 1f, 1f, .3f);
		
		// sky color
		dayFader1 = new DayFader();
		dayFader1.add( 5, 0f,  0f,   .4f, 1.0f);
		dayFader1.add(12, .2f,  .4f,  1.0f, 1.0f);
		dayFader1.add(13, 0f,  0f,  .8f, 1.0f);
		dayFader1.add(18, .2f,  .3f,  .7f, 1.0f);
		dayFader1.add(24, 0f,  0f,  .3f, 1.0f);
		
		// sky color
		dayFader4 = new DayFader();
		dayFader4.add( 5, 0f,  0f,   .4f, 1.0f);
		dayFader4.add(12, .2f,  .4f,  1.0f, 1.0f);
		dayFader4.add(13, 0f,  0f,  .8f, 1.0f);
		dayFader4.add(18, .2f,  .3f,  .7f, 1.0f);
		dayFader4.add(24, 0f,  0f,  .3f, 1.0f);
		
		// horizon color
		dayFader2 = new DayFader();
		dayFader2.add( 5, .5f,  0f,  .7f, 1.0f);
		dayFader2.add(12, .8f, .8f,  0.93f, 1.0f);
		dayFader2.add(15, .6f,  .7f,  1.0f, 1.0f);
		dayFader2.add(16, 1.0f, .6f,  .4f, 1.0f);
		dayFader2.add(18, 1.0f, .5f,  .2f, 1.0f);
		dayFader2.add(20, 1.0f, 0f,  .2f, 1.0f);
		dayFader2.add(24, 0f, 0f,  .8f, 1.0f);

		// horizon color
		dayFader3 = new DayFader();
		dayFader3.add( 5, .5f,  0f,  .7f, 1.0f);
		dayFader3.add(12, .8f, .8f,  0.93f, 1.0f);
		dayFader3.add(15, .6f,  .7f,  1.0f, 1.0f);
		dayFader3.add(16, 1.0f, .6f,  .3f, 1.0f);
		dayFader3.add(18, 1.0f, .5f,  .1f, 1.0f);
		dayFader3.add(20, 1.0f, 0f,  .2f, 1.0f);
		dayFader3.add(24, 0f, 0f,  .8f, 1.0f);
		
		// The alpha of the sunshine table is 0 only at keys 12 and 24 and is 1 at 5, 6, 18 and 20.
		sunShineFader = new DayFader();
		sunShineFader.add( 5, 1f, .0f, 0f, 1f);
		sunShineFader.add( 6, 1f, 1f, .0f, 1f);
		sunShineFader.add( 12, 1f, 1f, 1f, 0f);
		sunShineFader.add( 18, 1f, 1f, .0f, 1f);
		sunShineFader.add( 20, 1f, .0f, .0f, 1f);
		sunShineFader.add( 24, 1f, .0f, .0f, .0f);
	}

	@Override
	public void start(Context c) {
		// timer is assigned after super.start, so this 25,200,000 ms start value (7 hours)
		// replaces anything the base sets.
		super.start(c);

		// override default
		timer = 7*60*60*1000;
	}

	@Override
	public void createSettings(Context c) {
		this.registerSettings(new LandscapeSettings(c));
	}
	
	@Override
	public void registerSettings(Settings s) {
		super.registerSettings(s);
		// The cast throws ClassCastException for any other Settings subclass, so createSettings
		// must register a LandscapeSettings.
		ls = (LandscapeSettings) s;
	}
	
	@Override
	public void init(GL10 gl) {
		// With this guard, every GL object below is built only on the first call.
		if (initialized) return;
		
		super.init(gl);
		
		Log.d("wallpaper", "GameEngine.init");
		
		// create background square
		square = new Square(800, 1500);
		// At z -400 the square sits in front of the night sky, which drawSky places at -500.
		square.z = -400;
		
		highClouds1 = new Cloud();
		highClouds2 = new Cloud();
		
		lowClouds1 = new Cloud();
		lowClouds2 = new Cloud();

		// crow texture / plane
		int [] res = new int [] {
				R.drawable.crow1, R.drawable.crow2, R.drawable.crow3, R.drawable.crow3,
				R.drawable.crow4, R.drawable.crow5, R.drawable.crow6,
				R.drawable.crow7, R.drawable.crow8, R.drawable.crow9,
				R.drawable.crow10, R.drawable.crow11, R.drawable.crow12,
				R.drawable.crow13, R.drawable.crow14, R.drawable.crow15,
				R.drawable.crow16, R.drawable.crow17, R.drawable.crow18,
				R.drawable.crow19, R.drawable.crow20
		};
		txCrows = new Texture[res.length];
		// One plane is shared by all crows through drawables. Each frame texture gets its own
		// coordinates generated from this plane, and Crow.draw swaps plane.texture on every frame.
		Plane crowPlane = new Plane(gl, null, birdSize, birdSize, 1, 1);
		drawables.add(Crow.class, crowPlane);
		
		for (int i = 0;i < txCrows.length;i++) {
			Bitmap bmp = this.loadBitmap(res[i], -2,
					Bitmap.Config.ARGB_4444);
			txCrows[i] = new Texture(gl, bmp);
			txCrows[i].setTextureCoordinates(crowPlane.generateTextureCoordinates(true));
			bmp.recycle();
		}
		
		// sun texture
		if (sun == null) {
			Bitmap bmp = this.loadBitmap(R.drawable.sun, -2);
			sun = new Plane( gl, bmp, 100, 100, 1, 1);
			bmp.recycle();
		}
		
		// sunshine texture
		if (sunShine == null) {
			Bitmap bmp = this.loadBitmap(R.drawable.sunshine, -2);
			sunShine = new Plane( gl, bmp, 400, 400, 1, 1);
			bmp.recycle();
		}
		
		// moon texture
		if (moon == null) {
			Bitmap bmp = this.loadBitmap(R.drawable.moon, -2,
					Bitmap.Config.ARGB_4444);
			moon = new Plane( gl, bmp, 40, 40, 1, 1);
			bmp.recycle();
		}
		
		// high cloud texture
		if (highClouds == null) {
			Bitmap bmp = this.loadBitmap(R.drawable.clouds2, -2,
					Bitmap.Config.ARGB_4444);
			highClouds = new Plane( gl, bmp, 400, 400, 1, 1);
			
			highClouds1.x = 0;
			// The two high-cloud copies start 400 apart, the plane's width, so they sit edge to
			// edge.
			highClouds2.x = -400;
			bmp.recycle();
		}
		// low cloud texture
		if (lowClouds == null) {
			Bitmap bmp = this.loadBitmap(R.drawable.c3, -2,
					Bitmap.Config.ARGB_4444);
			lowClouds = new Plane( gl, bmp, 200, 400, 1, 1);
			
			lowClouds1.y = -100;
			// The low-cloud copies start 400 apart vertically, matching the plane's height of 400.
			lowClouds2.y = -500;
			bmp.recycle();
		}
		
		// night sky texture
		if (nightSky == null) {
			Bitmap bmp = this.loadBitmap(R.drawable.nightsky, -2,
					Bitmap.Config.ARGB_4444);
			nightSky = new Plane( gl, bmp, 500, 500, 1, 1);
			bmp.recycle();
		}
		
		Bitmap bmp = this.loadBitmap(R.drawable.feather, -2,
				Bitmap.Config.ARGB_4444);
		// Feathers use a 0.12 by 0.24 plane, registered for the Feather class in the same way as
		// the crow plane.
		drawables.add(Feather.class, new Plane( gl, bmp, 0.12f, 0.24f, 1, 1));
		bmp.recycle();
		
		// Here you can do one-time OpenGL initialization.
		// Called when the surface is created or recreated.

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		
		gl.glShadeModel(GL10.GL_SMOOTH); //Enables Smooth Color Shading			
		gl.glClearDepthf(1.0f); //Depth Buffer Setup		
		// With depth testing off, each draw covers the earlier ones, so the call order in draw
		// decides the layering.
		gl.glDisable(GL10.GL_DEPTH_TEST); //Disables Depth Testing	
 		gl.glEnable(GL10.GL_ALPHA_TEST);				
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		//really nice perspective calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
 
		//Enable the Vertex Buffer States
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	 //Enable Vertex Buffer
		
		initialized = true;
	}
	
	@Override
	public void tick() {
		super.tick();
		
		// elapsedRealtime keeps counting during deep sleep, unlike the uptimeMillis used for the
		// animations.
		millis = SystemClock.elapsedRealtime();
		
		// Stats are saved only in hunt mode, and only after more than 10 s have passed since the
		// last save.
		if (ls.birdHuntMode && millis - lastBirdHuntSave > 10000) {
			saveBirdHuntStats();
		}
		
		// process time variables
		switch (clock) {
		// Clock 2 follows the wall clock and clock 3 adds 60,000 ms per tick. Any other value,
		// such as the 1 that applySettings sets for a fixed time, leaves timer unchanged.
		case 2:
			// start calc
			timeSinceMidnight = System.currentTimeMillis() - lastMidnight;
			// start at start of new day
			if (timeSinceMidnight >= 86400000) {
				// Once a full day has passed since lastMidnight, midnight is recomputed from the
				// calendar, so timer stays below one day.
				setLastMidnight();
				timeSinceMidnight = System.currentTimeMillis() - lastMidnight;
			}
			// The int cast keeps the millisecond count; one day, 86,400,000 ms, is far below
			// Integer.MAX_VALUE.
			timer = (int) timeSinceMidnight;
			break;
		case 3:
			// advance one minute per tick
			timer += 60000;
			// Because the test is strict, timer sits at exactly 86,400,000 for one tick:
			// 86,340,000 + 60,000 stays, and the next tick's 86,460,000 resets to 0.
			if (timer > 86400000) timer = 0;
			break;
		}

		// updates fader values
		highCloudFader.setValue(timer);
		// The high-cloud and sunshine faders advance here; the low-cloud fader advances only in
		// drawClouds.
		sunShineFader.setValue(timer);
		
		// gradients for background square
		dayFader1.getColor(timer, c1);
		dayFader2.getColor(timer, c2);
		dayFader3.getColor(timer, c3);
		dayFader4.getColor(timer, c4);
		
		if (c1 != null) {
			square.changeColor(
				0,
				c1.red, c1.green, c1.blue, c1.alpha);
			square.changeColor(
				1,
				c2.red, c2.green, c2.blue, c2.alpha);
			square.changeColor(
				2,
				c3.red, c3.green, c3.blue, c3.alpha);
			square.changeColor(
				3,
				c4.red, c4.green, c4.blue, c4.alpha);
			square.copyColorsToBuffer();
		}

		// horizontal loop for high clouds
		if (highClouds1.x > 400) highClouds1.x = highClouds2.x - 399.9999f;
		if (highClouds2.x > 400) highClouds2.x = highClouds1.x - 399.9999f;
		// vertical for low clouds
		if (lowClouds1.y > 300) lowClouds1.y = lowClouds2.y - 400;
		if (lowClouds2.y > 300) lowClouds2.y = lowClouds1.y - 400;
		
		// With cloudSpeed 100 the high clouds move 0.45 units and the low clouds 0.88 units per
		// tick; 0 stops both.
		highClouds1.x += ls.cloudSpeed / 100f * 0.45f;
		highClouds2.x += ls.cloudSpeed / 100f * 0.45f;
		
		lowClouds1.y += ls.cloudSpeed / 100f * 0.88f;
		lowClouds2.y += ls.cloudSpeed / 100f * 0.88f;
		
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);

		// Black is kept whenever silhouette is on.
		fgColor = 0xff000000;
		
		if (!ls.silhouette) {
			// From 39,600,000 to 54,000,000 ms inclusive (11:00 to 15:00) feathers are pure white.
			// Otherwise the current dayFader3 color and white go through Util.colorTransition with
			// 0.2.
			if (timer >= 11*60*60*1000 && timer <= 15*60*60*1000) {
				fgColor = 0xffffffff;
			} else {
				int endColor = dayFader3.interval.getColor();
				fgColor = Util.colorTransition(endColor, 0xffffffff, 0.2f);
			}
		}
		
		// The order runs back to front: sky and moon, then the sun, the clouds and finally the
		// sprites.
		if (enableLandscapeDraw) {
			drawInit(gl);
			drawSky(gl);
			drawSun(gl);
			drawClouds(gl);
			drawSprites(gl);
		}
	}
	
	
	
	// init for every draw
	public void drawInit(GL10 gl) {
		// The depth buffer is cleared even though depth testing is disabled in init.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL10.GL_DITHER);
	}
	
	// draw background sky
	public void drawSky(GL10 gl) {
		// The night sky is drawn with blending off, so it replaces the cleared buffer. The ONE,
		// ONE_MINUS_SRC_ALPHA blend function set here is the one used once blending is enabled
		// again.
		gl.glDisable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);
	
		// In landscape the night sky is scaled by aspect from its original size.
		if (width > height) {
			nightSky.setSize(nightSky.origWidth * aspect, nightSky.origHeight * aspect);
		}
		
		// 4.32e7 is 43,200,000 ms, noon. The ratio |timer - noon| / noon is 0 at noon, 0.5 at
		// 06:00 and 18:00, and 1 at midnight; Util.rangePercent then maps it against 0.5 and 1.0.
		float nightBrightness = Util.rangePercent(Math.abs(timer - 4.32e7f) / 4.32e7f, 0.5f, 1.0f);
		nightSky.setColor(nightBrightness, nightBrightness, nightBrightness, 1f);
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, -500);
		nightSky.draw(gl);
		gl.glEnable(GL10.GL_BLEND);
		
		// The moon is drawn after the night sky but before the square, so the square's partial
		// opacity covers it along with the stars.
		drawMoon(gl);
		
		// draw sky square
		gl.glLoadIdentity();
		gl.glTranslatef(square.x, square.y, square.z);
		// The opacity is 1 minus nightBrightness, so the brighter the night sky, the more of it
		// shows through the day gradient.
		square.setOpacity(1f-nightBrightness);
		square.draw(gl);
	}
	
	public void drawMoon(GL10 gl) {
		// A moonSize of 0 hides the moon.
		if (ls.moonSize > 0) {
			gl.glLoadIdentity();
			gl.glTranslatef(ls.moonHorizontal - 100, ls.moonVertical - 100, -370);
			moon.setColor(1f, 0.95f, 0.8f, 1);
			moon.draw(gl);
			gl.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	
	public void drawSun(GL10 gl) {
		if (ls.sun) {
			// The sun is 35% and its halo 110% of the current square width, so both follow the
			// square rebuilt in setSize.
			float sunSize = square.width * 0.35f;
			sun.setSize(sunSize, sunSize);
			float shineSize = square.width * 1.1f;
			sunShine.setSize(shineSize, shineSize);
			
			gl.glLoadIdentity();

			// pct places timer between sunRise and sunSet.
			float pct = Util.rangePercent(timer, sunRise, sunSet);
			float x = getX(pct, square.z, 0);
			float yLow = getY(horizonLevel + sunLow, square.z, sun);
			yLow -= sun.height;
			float yHigh = getY(sunHigh, square.z, sun);
			yHigh -= sun.height;
			// Both ends are first lowered by the sun's height. Then pct 0 or 1 gives yLow, and pct
			// 0.5 gives yHigh, the top of the sine arc.
			float y = (float) (Math.sin(pct * Math.PI) * (yHigh - yLow) + yLow);
			
			gl.glTranslatef(x, y, square.z);

			// The halo is drawn before any rotation, so it never spins; its tint comes from the
			// sunShineFader interval that tick refreshes.
			sunShine.setColor(sunShineFader.interval.getColor());
			sunShine.draw(gl);
			
			// The angle in degrees is uptime × 0.035 × sunSpinSpeed/100, mod 360; a sunSpinSpeed
			// of 100 gives one turn in about 10,286 ms.
			gl.glRotatef((float)
					(SystemClock.uptimeMillis() * 0.035 * (ls.sunSpinSpeed / 100f) % 360), 0, 0, 1);
			// This 0.5 alpha also applies to the second sun draw, which does not reset it.
			sun.alpha = 0.5f;
			sun.draw(gl);
			
			// The matrix is reset and translated again so the first rotation does not carry into
			// the second layer.
			gl.glLoadIdentity();
			gl.glTranslatef(x, y, square.z);
			
			// Width and height each swing between 0.6 and 1.0 of sunSize, at the rates 0.0006 and
			// 0.0005 per ms, so the second layer wobbles out of round.
			sun.setSize(
				sunSize*0.8f + sunSize * 0.2f*(float) Math.sin(SystemClock.uptimeMillis() * 0.0006),
				sunSize*0.8f + sunSize * 0.2f*(float) Math.sin(SystemClock.uptimeMillis() * 0.0005f));
			// The second layer turns the other way at 0.018, about half the speed of the first.
			gl.glRotatef(360 - (float)
					(SystemClock.uptimeMillis() * 0.018 * (ls.sunSpinSpeed / 100f) % 360), 0, 0, 1);
			sun.draw(gl);
	
		}
	}
	
	public void drawClouds(GL10 gl) {
		// Each layer draws only when enabled and built; the null checks cover draws that happen
		// before init.
		if (highClouds1 != null && highClouds2 != null && highClouds != null && ls.highClouds) {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glLoadIdentity();
			// The two copies share this transform except for the x offset; the color is set once
			// and used by both draws.
			gl.glTranslatef(-0, 25, -30);
			gl.glRotatef(65, 1.0f, 0.0f, 0.0f);
			gl.glTranslatef(highClouds1.x, -50, 0);
			highClouds.setColor(
					highCloudFader.interval.red, highCloudFader.interval.green, 
					highCloudFader.interval.blue, highCloudFader.interval.alpha);
			highClouds.draw(gl);
	
			gl.glLoadIdentity();
			gl.glTranslatef(-0, 25, -30);
			gl.glRotatef(65, 1.0f, 0.0f, 0.0f);
			gl.glTranslatef(highClouds2.x, -50, 0);
			highClouds.draw(gl);
		}
		if (lowClouds1 != null && lowClouds2 != null && lowClouds != null && ls.lowClouds) {
			gl.glLoadIdentity();
			gl.glTranslatef(0, 7, -30);
			// After the 68 degree tilt, the -20 degree turn about Z makes the y scroll run at an
			// angle on screen.
			gl.glRotatef(68, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(-20, 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(0, lowClouds1.y, 0);
			// The low-cloud fader advances here on every draw rather than in tick.
			lowCloudFader.setValue(timer);
			lowClouds.setColor(
					lowCloudFader.interval.red, lowCloudFader.interval.green, 
					lowCloudFader.interval.blue, lowCloudFader.interval.alpha);
			
			lowClouds.draw(gl);
	
			gl.glLoadIdentity();
			gl.glTranslatef(0, 7, -30);
			gl.glRotatef(68, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(-20, 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(0, lowClouds2.y, 0);
			lowClouds.draw(gl);
		}
	}
	
	// draw a sprite with an infinite horizontal looping effect
	public void fillDraw(GL10 gl, Sprite s) {
		// Shifts s.x by whole plane widths toward realOffsetX until the sprite is visible. The new
		// x stays on the sprite, so later calls start near the view.
		while (!isVisible(s.x, s.y, s.z, s.plane.width, s.plane.height)) {
			if (s.x < realOffsetX) s.x += s.plane.width;
			else s.x -= s.plane.width;
		}
		gl.glLoadIdentity();
		gl.glTranslatef(s.x - realOffsetX, s.y, s.z);
		s.plane.draw(gl);
		// Copies are added to the left (dir -1) and to the right (dir +1), from counter 1 onward,
		// until one falls out of view.
		for (int i = 0; i < 2;i++) {
			int dir = -1;
			if (i == 1) dir = 1;
			int counter = 1;
			while(isVisible(s.x + s.plane.width * counter * dir, s.y, s.z, s.plane.width, s.plane.height)) {
				gl.glLoadIdentity();
				gl.glTranslatef(s.x - realOffsetX + s.plane.width * counter * dir, s.y, s.z);
				s.plane.draw(gl);
				counter++;
			}
		}
	}
	
	// draw a sprite with an infinite horizontal looping effect
	public void fillDrawPerspective(GL10 gl, Sprite s, float farZ, float farY, float nearZ, float nearY) {
		// The plane's height becomes the depth span and its width keeps the original aspect: farZ
		// 30 and nearZ 9 give 21 tall by 21 × origWidth/origHeight. farZ is forced negative with
		// -Math.abs, so either sign may be passed.
		float wAspect = s.plane.origWidth / s.plane.origHeight;
		float h = Math.abs(farZ) - Math.abs(nearZ);
		s.plane.setSize(h * wAspect, h);
		
		// push object to be back with 1st object in buffer in view on horizon
		while (!isVisible(s.x, farY, -Math.abs(farZ), s.plane.width, s.plane.height)) {
			if (s.x < realOffsetX) s.x += s.plane.width;
			else s.x -= s.plane.width;
		}
		// angle is the slope in degrees from the far point to the near point in the y-z plane.
		// Each copy is tilted by 90 - angle about X and shifted down half its height before it is
		// drawn.
		double angle = Math.atan2(farY - nearY, -farZ - -nearZ) * 180 / Math.PI;
		
		// draw object filling horizon
		for (int i = 0; i < 2;i++) {
			int dir = -1;
			if (i == 1) dir = 1;
			int counter = 0;
			while(isVisible(s.x + s.plane.width * counter * dir, farY, -Math.abs(farZ), s.plane.width, s.plane.height)) {
				gl.glLoadIdentity();
				gl.glTranslatef(s.x - realOffsetX + s.plane.width * counter * dir, farY, -Math.abs(farZ));
				gl.glRotatef(90 - (float) angle, 1, 0, 0);
				gl.glTranslatef(0, -s.plane.height * 0.5f, 0);
				
				s.plane.draw(gl);
				counter++;
			}
		}
	}
	
	@Override
	public void setSize(GL10 gl, int width, int height) {
		// After the base resize, an orientation change replaces square with one 400 × aspect wide
		// and 400 tall, again at z -400.
		super.setSize(gl, width, height);
		
		// recreate square
		if (orientationChanged) {
			// create background square
			square = new Square(400 * aspect, 400);
			square.z = -400;
			
			lowClouds.setSize(400, 400);
			lowClouds.setSize(400, 400);
		}
	}
	
	@Override
	public void loadSettings() {
		
		// The old tree model is read before super.loadSettings refreshes ls, so a change can be
		// detected afterwards.
		int oldTreeModel = ls.treeModel;

		super.loadSettings();
		
		// Saved stats replace the in-memory counters only if they record more shots, so a reload
		// never rolls the counts back.
		if (ls.birdHuntMode && ls.birdHuntShots > birdHuntShots) {
			birdHuntShots = ls.birdHuntShots;
			birdHuntHits = ls.birdHuntHits;
			birdHuntKills = ls.birdHuntKills;
			birdHuntDirectKills = ls.birdHuntDirectKills;
			Log.d("landscape", "loading stats: " + birdHuntShots);
		}
		
		if (ls.treeModel != oldTreeModel) {
			loadTreeModel = true;
		}
	}
	
	@Override
	public void applySettings() {
		super.applySettings();

		// update moon
		if (ls.moonSize != moonSize) {
			// setMoonSize records moonSize only once the moon exists, so this check keeps firing
			// until init has built it.
			setMoonSize();
		}
		
		// set time of day mode
		if (ls.timeOfDay == -1) {
			// A timeOfDay of -1 follows the real clock. Any other value becomes timer directly,
			// and clock 1 leaves it frozen, because tick handles only 2 and 3.
			clock = 2;
		} else {
			timer = ls.timeOfDay;
			clock = 1;
		}
		
		// Before init the flock is not rebuilt and birdCount keeps its old value, so a later call
		// after init builds it.
		if (initialized) {
			setBirdCount();
		}
	}
	
	public void saveBirdHuntStats() {
		if (initialized && ls.birdHuntMode) {
			// The timestamp moves even when nothing is written, so tick waits another 10 s in
			// either case.
			lastBirdHuntSave = millis;
			Log.d("landscape", "saving stats");
			// Written only when the in-memory count has more shots, mirroring the check in
			// loadSettings.
			if (birdHuntShots > ls.birdHuntShots) {
				Log.d("landscape", "shots: " + birdHuntShots);
				ls.birdHuntShots = birdHuntShots;
				ls.birdHuntHits = birdHuntHits;
				ls.birdHuntKills = birdHuntKills;
				ls.birdHuntDirectKills = birdHuntDirectKills;
				ls.save();
			}
		}
	}
	
	@Override
	public void setLastMidnight() {
		// Sums the hour, minute, second and millisecond of the default Calendar. For example,
		// 07:30:15.250 gives 27,015,250 ms, and lastMidnight becomes now minus that.
		Calendar cal = Calendar.getInstance();
		Log.d("twintrees", " H: " + cal.get(Calendar.HOUR_OF_DAY));
		Log.d("twintrees", " M: " + cal.get(Calendar.MINUTE));
		Log.d("twintrees", " S: " + cal.get(Calendar.SECOND));
		Log.d("twintrees", "MS: " + cal.get(Calendar.MILLISECOND));
		timeSinceMidnight = 
			cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
		timeSinceMidnight +=
			cal.get(Calendar.MINUTE) * 60 * 1000;
		timeSinceMidnight +=
			cal.get(Calendar.SECOND) * 1000;
		timeSinceMidnight +=
			cal.get(Calendar.MILLISECOND);
		
		lastMidnight = System.currentTimeMillis() - timeSinceMidnight;
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs,
			String key) {
		
		// Load must come before apply, because applySettings reads the refreshed ls values; any
		// key change triggers both.
		loadSettings();
		applySettings();
	}
	
	public void setMoonSize() {
		if (moon != null) {
			// The moon is 20 larger than the setting: moonSize 40 gives a 60 × 60 plane.
			moon.setSize(ls.moonSize+20, ls.moonSize+20);
			moonSize = ls.moonSize;
		}
	}
	
	public void setBirdCount() {
		// The flock is rebuilt only when the count changes. All existing crows are removed and new
		// ones are created, so their positions and life reset.
		if (txCrows != null && birdCount != ls.birdCount) {
			Log.d("landscape", "birds: " + ls.birdCount);
			birdCount = ls.birdCount;
			removeSprites(Crow.class);
			// Adds under the engine lock, the same lock that removeSprites and getFreeFeather
			// take.
			synchronized(this) {
				for (int i = 0;i < ls.birdCount;i++) {
					Crow c = new Crow(this);
					c.init();
					sprites.add(c);
				}
			}
		}
	}
	
	// clear texture
	@Override
	public void clearTexture(GL10 gl, Texture t) {
		clearTexture(gl, t.textureId);
	}
	
	public void removeSprites(Class<? extends Sprite> c) {
		synchronized(this) {
			// remove matching sprites from drawing buffer
			ArrayList<Sprite> removeList = new ArrayList<Sprite>();
			// Matches are collected first and removed afterwards; removing inside the for-each
			// would throw ConcurrentModificationException.
			for (Sprite s : sprites) {
				if (c.isInstance(s)) removeList.add(s);
			}
			sprites.removeAll(removeList);
			removeList.clear();
		}
	}
	
	// clear texture
	@Override
	public void clearTexture(GL10 gl, int textureId) {
		// clear old texture
		IntBuffer buf = ByteBuffer.allocateDirect(1 * 4).order(ByteOrder.nativeOrder())
				.asIntBuffer();
		// The id is placed in a direct, native-order buffer, the form that GL10 buffer arguments
		// use.
		buf.put(0, textureId);
		gl.glDeleteTextures(1, buf);
		buf.clear();
	}
	
	@Override
	public void setOffset(float xOffset, float yOffset) {
		super.setOffset(xOffset, yOffset);
	}
	
	@Override
	public void touch(float x, float y) {
		super.touch(x, y);
		// Taps shoot only in hunt mode, after the base touch handling.
		if (ls.birdHuntMode) shoot(x, y);
	}
	
	public void shoot(float x, float y) {
		Crow nearest = null;
		// The first crow seeds nearest, and each later crow replaces it only when it is strictly
		// closer in the screen units of screenX and screenY.
		for (Sprite spr : sprites) {
			if (spr instanceof Crow) {
				if (nearest == null) nearest = (Crow) spr;
				if (Util.dist(x, y, screenX(nearest), screenY(nearest)) >
						Util.dist(x, y, screenX(spr), screenY(spr))) {
					nearest = (Crow) spr;
				}
			}
		}
		
		// did we find a bird?
		if (nearest != null) {
			// distance to center
			float dist = Util.dist(x, y, screenX(nearest), screenY(nearest));
			// Taps farther than 0.2 from every crow are ignored and are not counted as shots.
			if (dist < 0.2f) hitCrow(nearest, dist);
		}
	}
	
	public void hitCrow(Crow c, float hit) {
		// Every tap within 0.2 counts as a shot; only those under 0.15 count as hits.
		birdHuntShots++;
		if (hit < 0.15) {
			birdHuntHits++;
			float initialLife = c.life;
			// Damage falls with distance: hit 0 gives 26, more than maxLife 20; hit 0.1 gives 8;
			// hit 0.14 gives about 0.8.
			float damage = (1f - hit * 9f + 0.3f) * 20f;
			// Feathers equal the damage capped at the remaining life, with a minimum of 1. A
			// non-lethal hit keeps a third, truncated by the compound assignment: 8 damage on a
			// full crow gives 8 × 0.33 = 2.64, so 2.
			int feathers = Math.max(Math.min((int) damage, (int) c.life), 1);
			if (feathers < c.life) {
				feathers *= 0.33f;
			}
			c.life -= damage;
			// A kill sheds at least 10 feathers; a centre hit on a full crow gives 20.
			if (c.life <= 0 && feathers < 10) feathers = 10;
			Log.d("landscape", "hit: " + damage + ", c.life: " + c.life
					+ ", feathers: " + feathers);
			
			for (int i = 0;i < feathers;i++) {
				Feather feather = getFreeFeather();
				feather.active = true;
				feather.init(c.z, c.x, c.y);
			}
			if (c.life <= 0) {
				// It counts as a direct kill only when the crow had full life before this shot.
				if (initialLife == Crow.maxLife) birdHuntDirectKills++;
				birdHuntKills++;
				// A dead crow is hidden and frozen for 300 ticks and parked 1000 units right of
				// the view. Afterwards it is off screen, so its tick re-inits it with full life.
				c.deadTimer = 300;
				c.x = realOffsetX + 1000;
			}
		}
	}
	
	public Feather getFreeFeather() {
		// At the cap, the feather with the lowest life is returned, even if still active. Below
		// the cap, the first inactive feather is reused before a new one is added to sprites; the
		// caller's init then bumps featherCount.
		if (featherCount >= maxFeathers) {
			synchronized(this) {
				Feather lowestLife = null;
				for (Sprite s : sprites) {
					if (s instanceof Feather) {
						Feather f = (Feather) s;
						if (lowestLife == null) lowestLife = f;
						if (f.life < lowestLife.life) lowestLife = f;
					}
				}
				return lowestLife;
			}
		} else {
			synchronized(this) {
				for (Sprite s : sprites) {
					if (s instanceof Feather && !s.active) {
						return (Feather) s;
					}
				}
				Feather f = new Feather(this);
				sprites.add(f);
				return f;
			}
		}
	}
	
	public float screenX(Sprite s) {
		// Projects x to a screen fraction: the offset from realOffsetX is divided by aspect,
		// VIEW_SLOPE and the depth -z, so a sprite at realOffsetX gives 0.5.
		return ((s.x - realOffsetX) / aspect / VIEW_SLOPE / -s.z + 1 ) / 2;
	}
	
	/**
	 * Same projection for y, with the sign flipped, so a larger world y gives a smaller value.
	 */
	public float screenY(Sprite s) {
		return (-1 * (s.y - realOffsetY) / VIEW_SLOPE / -s.z + 1 ) / 2;
	}
	
	/**
	 * Position holder for one cloud copy; tick moves x for the high pair and y for the low pair.
	 */
	public class Cloud {
		public float x, y, z;
	}
	
	public class Feather extends Sprite {
		public static final int maxLife = 200;
		public float xDir, yDir,
			zDir,
			xNewDir, yNewDir, zNewDir, rotate;
		public float life;
		public double swaySpeed;
		public double sway;
		public int swayOffset;
		
		public Feather(OpenGLEngine ogle) {
			super(ogle);
		}

		@Override
		public void tick() {
			if (active) {
				super.tick();

				sway = Math.sin(millis * swaySpeed * 0.01);

				// When life crosses 50 during this tick, a 1 in 14 draw calls changeDir, whose
				// life of 2000 lets the feather glide on instead of fading out.
				if (life > 50 && life - tf < 50) {
					if (rand.nextInt(14) == 10) {
						changeDir();
					}
				}
				life -= tf;
				if (life <= 0) {
					active = false;
					featherCount--;
				}

				float xDiff, yDiff, zDiff;

				xDiff = xNewDir - xDir;
				yDiff = yNewDir - yDir;
				zDiff = zNewDir - zDir;

				// The direction eases 1/20 of the way toward its target on each tick, so a target
				// change bends the path over many ticks.
				xDir += xDiff / 20f;
				yDir += yDiff / 20f;
				zDir += zDiff / 20f;

				x += xDir * tf;
				y += yDir * tf;
				z += zDir * tf;
				
				// The feather retires once it comes closer than z -2 to the viewer or leaves the
				// screen.
				if (z > -2 || !isVisible(this)) {
					active = false;
					featherCount--;
				}
			}
		}
		
		public void changeDir() {
			// The destination at z -1 lies past the retire depth of -2, so the feather deactivates
			// before it arrives.
			life = 2000;
			float destX, destZ;
			destZ = -1;
			// left of view?
			if (x < realOffsetX) destX = realOffsetX + getX(rand.nextFloat() * 0.5f,
					destZ, 0);
			// right
			else destX = realOffsetX + getX(rand.nextFloat() * 0.5f + 0.5f,
					destZ, 0);
			// xNewDir is the x part of the unit vector toward the destination in the x-z plane,
			// times 0.02; the feather also moves toward the viewer at 0.025 and sinks slowly.
			float spriteDist = Util.dist(x, z, destX, destZ);
			xNewDir = (-(x - destX) / spriteDist) * 0.02f;
			zNewDir = 0.025f;
			yNewDir = - 0.0043f;
		}

		public void init(float sz, float sx, float sy) {
			generateRandomPlane();
			featherCount++;
			// A fresh feather lives 180 to 229 units of tf.
			life = rand.nextInt(50) + 180;
			rotate = rand.nextFloat() * 360;
			z = sz;
			x = sx;
			y = sy;

			do {
				// Each component is drawn from [-0.025, 0.025) and redrawn until the speed lies
				// between 0.011 and 0.022.
				xDir = rand.nextFloat() * 0.05f - 0.025f;
				yDir = rand.nextFloat() * 0.05f - 0.025f;
				zDir = rand.nextFloat() * 0.05f - 0.025f;
				// make sure direction is reasonable
			} while (Util.dist(0, 0, 0, xDir, yDir, zDir) > .022f ||
					Util.dist(0, 0, 0, xDir, yDir, zDir) < .011f);
			// The first target points down and toward the viewer, and tick eases the start
			// direction toward it.
			xNewDir = 0 ;
			yNewDir = -0.005f;
			zNewDir = 0.007f;
			
			// Each feather gets its own phase and speed, so feathers do not tumble in step.
			swayOffset = rand.nextInt(1000000);
			swaySpeed = rand.nextDouble() * 0.1 + 0.1;
		}

		@Override
		public void draw(GL10 gl) {
			if (plane != null && active) {
				// set perspective
				gl.glLoadIdentity();
				// Translating by +0.05 and then -0.05 around the X rotation puts the pivot 0.05
				// off the plane, giving a swinging flutter.
				gl.glTranslatef(x - realOffsetX, y, z + 0.05f);
				
				gl.glRotatef((float) ((millis + swayOffset)
						* swaySpeed) % 360, 1, 0, 0);
				gl.glTranslatef(0, 0, -0.05f);
				gl.glRotatef((float) ((millis + swayOffset)
						* swaySpeed) % 360, 0, 1, 0);
				gl.glRotatef(rotate, 0, 0, 1);
				
				plane.setColor(fgColor);
				// alpha is invertedRangePercent of life between 50 and 0, times
				// invertedRangePercent of -z between 2.4 and 2.
				plane.alpha = Util.invertedRangePercent(life, 50f, 0f);
				plane.alpha *= Util.invertedRangePercent(-z, 2.4f, 2f);
				plane.draw(gl);
			} else {
				// An inactive or plane-less feather gets a new random plane instead of being
				// drawn.
				generateRandomPlane();
			}
		}
	}
	
	public class Crow extends Sprite {
		public static final float maxLife = 20;
		public int anim;
		public int animOffset;
		float life;
		int deadTimer = 0;
		
		public Crow(OpenGLEngine ogle) {
			super(ogle);
		}

		public void init() {
			generateRandomPlane();
			life = maxLife;
			
			plane.setSize(birdSize, birdSize);
			// With the defaults, z is uniform between -9 and -30; x starts at getX(1f) plus
			// realOffsetX.
			float distZ = Math.abs(birdsFarZ) - Math.abs(birdsNearZ);
			float spriteRelZ = rand.nextFloat() * distZ;
			z = -Math.abs(birdsNearZ) - spriteRelZ;
			x = getX(1f, z, plane) + realOffsetX;
			
			// maxY is lowered by the plane height and y is uniform between minY and maxY.
			float maxY = getY(birdsMaxY, z, plane.height) - plane.height;
			float minY = getY(birdsMinY, z, plane.height);
			float distY = maxY - minY;
			float spriteRelY = rand.nextFloat() * distY;
			// animOffset, set next, starts each crow on a random frame, so the flock does not flap
			// in step.
			y = minY + spriteRelY;
			
			// animated position
			animOffset = rand.nextInt(txCrows.length);
		}

		@Override
		public void tick() {
			// A dead crow only counts down; it neither moves nor animates.
			if (deadTimer > 0) {
				deadTimer--;
			} else {
				// The crow drifts left by birdSize × 0.03 × tf, which is 0.015 per unit of tf with
				// the defaults.
				x -= birdSize * 0.03f * tf;
				// The frame advances 0.028 per ms, mod 20, so anim runs 0 to 19; getAnim adds the
				// offset over all 21 textures.
				anim = (int) (SystemClock.uptimeMillis()
						* 0.028 % (txCrows.length - 1));
				// On leaving the view the crow is re-initialised with full life. When realOffsetX
				// leads offsetX by more than 0.1, it instead starts one plane width beyond
				// getX(0).
				if (!isVisible(x, y, z, plane.width, plane.height)) {
					init();
					
					if (realOffsetX > offsetX
							&& realOffsetX - offsetX > 0.1f) {
						x = getX(0, z, plane) - plane.width + realOffsetX;
					}
				}
			}
		}
		
		public int getAnim() {
			int a = anim + animOffset;
			// anim is below 20 and animOffset below 21, so one subtraction is enough: 15 + 12 = 27
			// wraps to 6.
			while (a >= txCrows.length) {
				a -= txCrows.length;
			}
			return a;
		}
		
		@Override
		public void draw(GL10 gl) {
			if (deadTimer == 0) {
				gl.glLoadIdentity();
				// lift the crow depending on the wing position
				float h = Math.abs(getAnim() - 10) / 10f * (plane.height * 0.35f); 
				// The lift h is 0 at frame 10 and reaches 0.35 × plane height at frames 0 and 20.
				gl.glTranslatef(x - realOffsetX, y + h, z);
				
				plane.texture = txCrows[getAnim()];
				// Crows are always drawn black, unlike feathers, which take fgColor.
				plane.setColor(0xff000000);
				
				plane.draw(gl);
			}
		}
	}
}
