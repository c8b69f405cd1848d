/*
 * Drives a flower-field live wallpaper on top of the landscape engine: it loads flower, grass,
 * particle and background planes, lays them out as sprites and draws them every frame. Settings
 * flow in through fs, and applySettings, draw and setSize compare them with cached copies
 * (flowerCount, flowerModels, flowerSize and others), replanting or reloading only what changed.
 * Planting places plants in rows that recede from startZ towards plantMaxDistance. The draw
 * methods of Grass and Flower wrap off-screen plants to the far end of their row, so a finite set
 * appears to fill endless scrolling. A double tap starts a timed "travel" in which flowers move
 * towards the camera, and rearrangeFlowers hides and replants flowers with a slide animation.
 */
package com.fenrovo.flowers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import com.fenrovo.landscapewallpaper.LandscapeEngine;
import com.fenrovo.opengl.Image;
import com.fenrovo.opengl.OpenGLEngine;
import com.fenrovo.opengl.Plane;
import com.fenrovo.opengl.Settings;
import com.fenrovo.opengl.Sprite;
import com.kaleghis.game.Util;

import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

public class FlowerEngine extends LandscapeEngine {

	/**
	 * Particle images, scaled by particleSize when initParticles turns them into planes.
	 */
	public Image[] imgParticles;
	public Image imgBackground;
	public Helper helper;
	
	public int flowerCount, particleCount;
	public float plantXDistance;
	public int flowerRowCount;
	public int flowerSize;
	public FlowerSettings fs;
	public float lastOffsetX;
	
	/**
	 * Cached model indices, -1 until the first load, so the first draw always loads flowers and,
	 * if enabled, the background.
	 */
	public int flowerModels = -1;
	public int backgroundModel = -1;
	public Plane ground;
	
	/**
	 * Depth magnitude of the nearest plant row; positions use -abs(startZ), so a sign change here
	 * does not move plants behind the camera.
	 */
	public float startZ = 4.0f;
	public int oldMaxDistance;
	public float maxGroundLevel = 0.0f;
	public float minGroundLevel = -0.3f;
	public float maxHorizonLevel = 0.5f;
	public float groundAngle;
	public float groundLevel;
	
	public long travelStartTime = 0;
	public boolean travelling;
	public boolean travellingStopping;
	public float plantFarY;
	public boolean drawGround = true;
	
	public float particleSize; 
	public int flowerColor;
	public boolean randomFlowerOrder;
	public float flowerSlideSpeed = 0.05f;
	public float flowerSlideFactor = -1;
	public boolean rearranging;
	public boolean rearrangeSlideUp;
	public boolean rearrangeSlideDown;
	public float plantMaxDistance;
	public float grassXDistance;
	public boolean flowerFillScreen = true;
	public boolean flowerRandomRowOffset = true;
	public boolean enableFlowerDraw = true;
	public boolean horizonFarthestFlower = true;
	public boolean flowersInitialized;
	/**
	 * Plant with the most negative z, used for the horizon and the background offset; null when no
	 * plants exist.
	 */
	public Plant farthestPlant;
	
	
	
	
	public void registerHelper(Helper helper) {
		this.helper = helper;
	}
	
	
	@Override
	public void start(Context context) {
		// farZ is set after the base start and set again in setSize before super.setSize.
		super.start(context);
		
		farZ = 1000;
	}

	
	public void createSettings(Context context) {
		registerSettings(new FlowerSettings(context));
	}
	
	public void registerSettings(Settings settings) {
		super.registerSettings(settings);
		
		fs = (FlowerSettings)settings;
	}

	@Override
	public void init(GL10 gl) {
		// Guards against repeated init calls so drawables are not rebuilt twice.
		if (initialized) 
			return;
		
		Log.d("flowers", "init");
		super.init(gl);
		
		if (particleSize == 0) particleSize = .14f;
		initParticles(gl);
		
		Image[] imgGrassPlanes = helper.getGrassImages();
		if (imgGrassPlanes.length > 0) {
			drawables.clear(gl, Grass.class);
			for (int i=0;i<imgGrassPlanes.length;i++) {
				// Each bitmap is recycled once its Plane is built, so only one bitmap is held at a
				// time.
				Bitmap bmp = loadBitmap(imgGrassPlanes[i].resourceId, -2, imgGrassPlanes[i].config);
				drawables.add(Grass.class,
						new Plane(gl, bmp, imgGrassPlanes[i].width, imgGrassPlanes[i].height, 1, 1));
				bmp.recycle();
			}
		}
		
		Bitmap bmp = loadBitmap(R.drawable.ground, -2);
		ground = new Plane(gl, bmp, 10, 10, 1, 1);
		bmp.recycle();
		
		birdsMaxY = 1;
		birdsMinY = 0.5f;
		birdsNearZ = 15;
		birdsFarZ = 50;
		
		initialized = true;
		// Overrides any stored sway setting with 80 every time init completes.
		fs.swayLevel = 80;
	}
	
	public void initParticles(GL10 gl) {
		if (imgParticles != null) {
			drawables.clear(gl, Particle.class);
			for (int i=0;i<imgParticles.length;i++) {
				Bitmap bmp = loadBitmap(imgParticles[i].resourceId, -2, imgParticles[i].config);
				drawables.add(Particle.class,
					new Plane(gl, bmp, imgParticles[i].width * particleSize, imgParticles[i].height * particleSize, 1, 1));
				bmp.recycle();
			}
		}
	}
	
	public void initSprites() {
		// Replants only after init and only when a particle, flower or row count differs from the
		// values used last time.
		if ((!initialized)
				|| (particleCount==fs.particleCount && flowerCount==fs.flowerCount 
					&& flowerRowCount==fs.flowerRowCount))
			return;

		// Scroll offsets restart at zero, so the new layout is built around the origin.
		offsetX = offsetY = realOffsetX = 0;
		flowerCount = fs.flowerCount;
		flowerRowCount = fs.flowerRowCount;
		particleCount = fs.particleCount;
				
		plantGrass();
		plantFlowers();
		emitParticles();
		initBackground();
	}
	
	public void plantFlowers() {
		if (!flowersInitialized) return;
		
		Log.d("flowers", "plant flowers");
		removeSprites(Flower.class);
		// A flower model choice without models (such as "Just Blowballs" here) plants none.
		if (drawables.getModelCount(Flower.class) == 0) {
			farthestPlant = getFarthest();
			return;
		}
		
		int row = 0;
		int col = 0;
		// Grid layout uses a square of floor(sqrt(flowerCount)) per side, e.g. 10 flowers gives a
		// 3 by 3 grid of 9.
		int max = (int)Math.sqrt(fs.flowerCount);

		int total;
		int rowCount = max;
		int colCount = max;
			
		float distanceAdd;
		// Example: colCount 3 and aspect 0.6 give 1/3*0.6*0.83*1.8, about 0.299.
		plantXDistance = (float)(1f/colCount * aspect * 0.415*2 * 1.8f);
		
		plantMaxDistance = getMaxDistance();
		
		randomFlowerOrder = fs.randomFlowerOrder;
		if (!fs.randomFlowerOrder) {
			if (!flowerFillScreen) {
				distanceAdd = plantMaxDistance / rowCount;
				
				float totalDistance = 0;
				synchronized (this) {
					for (int i = 0; i < rowCount*colCount; i++) {
						Flower f = new Flower(this);
						f.init();
						// z is set before totalDistance grows, so the first flower sits exactly at
						// startZ.
						f.z = -(Math.abs(startZ) + totalDistance);
						// The step is zero for row 0, so that whole row shares one depth; later
						// rows advance by row*2/rowCount times distanceAdd per flower.
						float d = row*2f / rowCount;
						totalDistance += d*distanceAdd;
						
						// Multiplying by the negative z spreads columns wider the farther the
						// flower is.
						f.x = plantXDistance
								* (col - colCount / 2f) * f.z;
						f.row = row;
		
						f.swayOffset = rand.nextInt(1000);
						f.active = true;
						
						sprites.add(f);
						col++;
						if (col >= colCount) {
							col = 0;
							row++;
						}
		
					}
					Collections.sort(sprites);
				}			
			} 
			else {
				total = 0;
				rowCount = fs.flowerRowCount;
				float totalDistance = 0;
				distanceAdd = findDistance(rowCount);
				plantXDistance = 0.8f;
				
				synchronized (this) {
					for (row = 0; row < rowCount; row++) {
						// Row offsets from startZ grow as 0, d, 3d, 6d..., which is the same sum
						// findDistance matched to plantMaxDistance.
						totalDistance += row*distanceAdd;
						col = 0;
						float randOffsetX = 0;
						Flower f;
						do {
							f = new Flower(this);
							f.init();
							f.z = -(Math.abs(startZ) + totalDistance);
		
							// Each row gets one random phase in [0, plane width) so rows do not
							// line up.
							if (flowerRandomRowOffset && randOffsetX == 0) {
								randOffsetX = rand.nextFloat() * f.plane.width;
							}

							// getX(0, ...) is taken as the left view edge at this depth; the first
							// flower starts half a plane left of it and each next one
							// plane.width*plantXDistance further right.
							f.x = -randOffsetX + realOffsetX + (getX(0, f.z, f.plane) - f.plane.width*.5f) 
								+ col*f.plane.width*plantXDistance;
		
							f.row = row;
							f.swayOffset = rand.nextInt(1000);
							f.active = true;
							col++;

							sprites.add(f);
							total++;
						} 
						while (col == 1 || isVisible(f)); // position first flower always, if out of sight, our algorithm won't work
					}
					Collections.sort(sprites);
				}	
				Log.d("flowers", "total flower count: " + total);
			} 
		} 
		else {
			// random positions between the start point and the max distance
			synchronized (this) {
				for (int i = 0; i < fs.flowerCount; i++) {
					Flower f = new Flower(this);
					f.init();
					// Depth is uniform between startZ and startZ plus plantMaxDistance.
					f.z = -(rand.nextFloat() * plantMaxDistance + Math.abs(startZ));
					if (i == 0) {
						// The first flower is pinned just behind startZ, so one flower is always
						// at the front depth.
						f.z = -Math.abs(startZ) - 0.001f;
					}
					// x spans the view width at this depth plus one plane width, centred on the
					// camera offset.
					f.x = realOffsetX + (rand.nextFloat() - 0.5f) * (-f.z * aspect * VIEW_SLOPE*2 + f.plane.width);
					f.y = getY(0.09f, f.z, f.plane.height);
					f.swayOffset = rand.nextInt(1000);
					f.active = true;
					sprites.add(f);
				}
				Collections.sort(sprites);
			}
		}

		farthestPlant = getFarthest();		
	}


	public void plantGrass() {
		Log.d("flowers", "planting grass");
		// With grass disabled, existing Grass sprites are left in place.
		if (!fs.showGrass) return;
		
		int row;
		
		removeSprites(Grass.class);
		
		if (fs.grassRowCount > 0) {
			int total = 0;
			int rowCount = fs.grassRowCount;
			float totalDistance = 0;
			float distanceAdd = findDistance(rowCount);
			// A zero spacing falls back to 1, which puts planes edge to edge.
			if (grassXDistance == 0) 
				grassXDistance = 1f;
			
			synchronized (this) {
				for (row = 0; row < rowCount; row++) {
					totalDistance += row*distanceAdd;
					int col = 0;
					float randOffsetX = 0;
					Grass g;
					do {
						g = new Grass(this);
						g.z = -(Math.abs(startZ) + totalDistance);
						g.generateRandomPlane();
	
						if (randOffsetX == 0) {
							randOffsetX = rand.nextFloat() * g.plane.width;
						}
						
						g.x = -randOffsetX + realOffsetX + (getX(0, g.z, g.plane) - g.plane.width*.5f) 
							+ col*g.plane.width*grassXDistance;
	
						g.row = row;
						g.swayOffset = rand.nextInt(1000);
						// Sway speed is random in [0.005, 0.025).
						g.swaySpeed = rand.nextFloat() * 0.02f + 0.005f;
						g.active = true;
						col++;
	
						sprites.add(g);
						total++;
					} 
					while (col == 1 || isVisible(g)); // position first grass plane always, if out of sight, our algorithm won't work
				}
			}	
			Log.d("flowers", "total grass count: " + total);
		} 
		else {
			// With no grass rows, one plane at startZ is added; Grass.draw fills the screen with
			// it.
			Grass g = new Grass(this);
			g.generateRandomPlane();
			g.z = -startZ;
			g.x = 0;
			synchronized (this) {
				sprites.add(g);			
			}
		}
	}
	
	
	public Plant getFarthest() {
		Plant farthest = null;
		
		for (Sprite s: sprites) {
			if (s instanceof Plant) {
				Plant p = (Plant)s;
				if (farthest == null) {
					farthest = p;
				}
				// Strict comparison keeps the first plant found when depths tie.
				if (p.z < farthest.z) {
					farthest = p;
				}
			}
		}
		return farthest;
	}
	
	/**
	 * Searches steps 0.1 to about 4.9 for the one whose triangular sum over rows,
	 * step*(0+1+...+rowCount-1), lies closest to plantMaxDistance. Example: rowCount 3 and
	 * plantMaxDistance 1.5 give a sum of 3*step, so step 0.5 wins. If no step beats a sum of zero,
	 * it returns 0.
	 */
	public float findDistance(int rowCount) {
		float totalDistance = 0;
		float distanceAdd = 0f;
		float closestTotalDistance = 0;
		
		// find closest match to max total distance:
		for (float testDistance = .1f; testDistance < 5; testDistance += .1f) {
			totalDistance = 0;
			for (int i = 0; i < rowCount; i++) {
				totalDistance += i * testDistance;
			}
			if (Math.abs(totalDistance - plantMaxDistance) < Math.abs(closestTotalDistance - plantMaxDistance)) {
				closestTotalDistance = totalDistance;
				distanceAdd = testDistance; 
			}
		}
		return distanceAdd;
	}
	
	public void emitParticles() {
		removeSprites(Particle.class);
		
		// Without particle models no particles are spawned, even if particleCount is above zero.
		if (drawables.getModelCount(Particle.class) > 0) {
			synchronized (this) {
				for (int i = 0; i < fs.particleCount; i++) {
					Particle p = new Particle(this);
					p.init();
					sprites.add(p);			
				}
			}			
		}
	}
	
	public void initBackground() {
		if (imgBackground == null) return;
		
		removeSprites(Background.class);
		
		Background background = new Background(this);
		background.generateRandomPlane();
		// Sits at the far planting depth; Background.init moves it further back on each draw.
		background.z = -plantMaxDistance;
		background.x = 0;
		background.y = 0;
		
		customInitBackground(background);
		
		synchronized (this) {
			sprites.add(background);			
		}		
	}
	
	/**
	 * Empty hook, called before the background is added to the sprites, for subclasses to adjust
	 * it.
	 */
	public void customInitBackground(Background background) {
		
	}

	
	public void setSize(GL10 gl, int w, int h) {
		Log.d("flowers", "set size");
		farZ = 1000;
		
		super.setSize(gl, w, h);

		// shrink the backdrop and shift it up
		if (orientationChanged) {
			// The backdrop shrinks to 90% height and moves up by a tenth of its height; plants are
			// then relaid for the new aspect.
			square.setSize(square.width, square.height * .90f);
			square.y = square.height * .1f;
			
			plantGrass();
			plantFlowers();
		}
	}

	
	public void loadFlowers(GL10 gl) {
		// Cleared while the models are swapped, so plantFlowers returns early during the reload.
		flowersInitialized = false;
		
		drawables.clear(gl, Flower.class);
		
		Image[] imgs = helper.getFlowerImages(fs.flowerModels);
		for (int i=0;i<imgs.length;i++) {
			drawables.add(Flower.class, new Plane(gl, imgs[i], this));
		}
		
		flowersInitialized = true;
		// setFlowerSize may already replant, and the calls below plant again with the new models.
		setFlowerSize();
		plantGrass();
		plantFlowers();
		emitParticles();

		// Recorded last, so draw stops reloading only once the load has finished.
		flowerModels = fs.flowerModels;
	}

	
	public void loadBackground(GL10 gl) {
		drawables.clear(gl, Background.class);
		
		imgBackground = helper.getBackgroundImage(fs.backgroundModel);
		if (imgBackground != null) {
			// The plane is built at 100 times the image size; Background.init resizes it on each
			// draw.
			Bitmap bmp = loadBitmap(imgBackground.resourceId, -2, Bitmap.Config.ARGB_4444);
			drawables.add(Background.class, new Plane(gl, bmp, 100*imgBackground.width, 100*imgBackground.height, 1, 1));
			bmp.recycle();
			
			backgroundModel = fs.backgroundModel;
			initBackground();
		}
		else {
			// No image for the model turns the background setting off, which also stops draw from
			// retrying the load.
			fs.showBackground = false;
		}
	}
	
	
	public void tick() {
		super.tick();

		// Captures the offset after the base tick, so Particle.tick can detect camera movement
		// since the last frame.
		lastOffsetX = realOffsetX;
		// Five seconds after a double tap, one front flower is chosen as the stop marker;
		// travellingStopping ensures this happens once per trip.
		if (travelling && SystemClock.uptimeMillis() - travelStartTime > 5000 && !travellingStopping) {
			setFrontFlower();
			travellingStopping = true;
		}
		
		if (rearranging) {
			rearrangeFlowers();
		}
	}

	/**
	 * Picks the flower that is nearest to the camera but still beyond startZ; Flower.tick ends the
	 * trip when that flower reaches startZ.
	 */
	public void setFrontFlower() {
		Flower front = null;
		
		for (Sprite s: sprites) {
			if (s instanceof Flower) {
				Flower f = (Flower)s;
				if (Math.abs(f.z) > Math.abs(startZ)) { // this flower is farther than start point
					if (front == null) {
						front = f;
					}
					if (Math.abs(f.z) < Math.abs(front.z)) {
						front = f;
					}
				}
			}
		}
		if (front != null) {
			front.frontPlant = true;
		}
	}
	
	public void removeCloseFlowers() {
		for (Sprite s : sprites) {
			if (s instanceof Flower) {
				if (!((Flower)s).frontPlant) {
					if (Math.abs(s.z) < Math.abs(startZ)) {
						// reset to the back!
						s.z = -(Math.abs(startZ) + (rand.nextFloat()*.5f + .5f) * Math.abs(plantMaxDistance));
						s.fade = 0;
						s.fadeStep = .05f;
					}
				}
			}
		}
	}
	
	
	
	public void draw(GL10 gl) {
		// Benchmarking is switched on with 100 samples on every frame.
		benchmark = true;
		maxBenchmarks = 100;
		
		if (flowerModels != fs.flowerModels) {
			loadFlowers(gl);
		}
		if (fs.showBackground && fs.backgroundModel != backgroundModel) {
			loadBackground(gl);
		}		
		
		initFlowerDraw();
		
		// The base landscape drawing is turned off here; the sky, sun, clouds, ground and sprites
		// are drawn below in back-to-front order.
		enableLandscapeDraw = false;
		super.draw(gl);
		
		if (!enableFlowerDraw) return;
		

		drawInit(gl);
		drawSky(gl);
		drawSun(gl);
		drawClouds(gl);
		if (drawGround) {
			drawGround(gl);
		}
		drawSprites(gl);
	}
	
	public void customDraw(GL10 gl, Sprite s) {
		
	}

	public void initFlowerDraw() {
		// groundAngle 50 gives plantFarY 0.25.
		plantFarY = (fs.groundAngle / 100f) * 0.5f;
		
		// Maps the 0 to 100 setting onto minGroundLevel..maxGroundLevel; 50 gives -0.3 + 0.5*0.3 =
		// -0.15.
		float groundLevelSpan = maxGroundLevel - minGroundLevel;
		groundLevel = (fs.groundLevel / 100f) * groundLevelSpan;
		groundLevel += minGroundLevel;
		
		if (horizonFarthestFlower) {
			if (farthestPlant != null) {
				// The horizon is the fraction of screen height at the farthest plant's depth where
				// its bottom edge lies.
				horizonLevel = getYPercent(getPlantY(farthestPlant) - farthestPlant.plane.height * 0.5f, farthestPlant.z);
			}
			else {
				horizonLevel = 0f;
			}
		}
		else {
			// With groundAngle 50 and maxHorizonLevel 0.5, angle is 0.5*0.5 - 0 = 0.25.
			float angle = (1f-(fs.groundAngle / 100f))*0.5f - (maxHorizonLevel-0.5f);
			float yNearAngle = getY(angle, -Math.abs(startZ), 0);
			float yLevelCorr = groundLevel*(Math.abs(startZ) + Math.abs(plantMaxDistance)) * VIEW_SLOPE*2;
			float yAngleCorr = (Math.abs(startZ) + Math.abs(plantMaxDistance))*angle * VIEW_SLOPE*2f;	
			horizonLevel = getYPercent(yNearAngle + yLevelCorr - yAngleCorr, Math.abs(startZ) + Math.abs(plantMaxDistance));
		}
		
		birdsMinY = horizonLevel + 0.2f;
		
		flowerColor = dayFader2.interval.getColor();
		if (fs.silhouette) {
			flowerColor = Color.BLACK;
		}
		else {
			// Within this timer window, percent is the distance from 43200000 divided by 4.32E07,
			// so it is 0 at the midpoint and 0.5 at either bound.
			if (timer > 21600000 && timer < 64800000) {
				int offset = Math.abs(timer - 43200000);
				float percent = offset / 4.32E07f;
				flowerColor = Util.colorTransition(Color.WHITE, flowerColor, percent);
			}		
			// A fixed 0.7 blend with white follows, whether or not the window applied.
			flowerColor = Util.colorTransition(Color.WHITE, flowerColor, .7f);
		}	
		
		square.z = -10;
		float modifier = 1f-horizonLevel;
		// A horizon below the screen bottom would make modifier exceed 1, so the backdrop height
		// is capped at 10.
		if (modifier > 1) modifier = 1;
		square.setSize(10 * aspect, 10*modifier);
		square.y = getY(horizonLevel, square.z, square.height);
	}
	
	
	/**
	 * First call starts the sequence and returns: flowers slide down. Later calls from tick wait
	 * until no flower is sliding, then replant, start the new flowers fully slid down and slide
	 * them up. A last idle pass clears rearranging.
	 */
	public void rearrangeFlowers() {
		if (!rearranging) {
			rearranging = true;
			rearrangeSlideDown = true;
			rearrangeSlideUp = false;
			
			synchronized (this) {
				for (Sprite s : sprites) {
					if (s instanceof Flower) {
						((Flower) s).slideDir = flowerSlideSpeed;
					}
				}
			}
			return;
		}
		
		boolean isSliding = false;
		
		synchronized (this) {
			for (Sprite s : sprites) {
				if (s instanceof Flower) {
					if (((Flower)s).slideDir != 0) {
						isSliding = true;
					}
					else {
						if (rearrangeSlideDown) {
							// A flower that has finished sliding down is hidden until the replant
							// replaces it.
							s.active = false;
						}
					}
				}
			}
		}
		
		if (!isSliding) {
			if (rearrangeSlideDown) {
				plantFlowers();
				rearrangeSlideDown = false;
				rearrangeSlideUp = true;
				
				synchronized (this) {
					for (Sprite s : sprites) {
						if (s instanceof Flower) {
							((Flower)s).slide = 1f;
							((Flower)s).slideDir = -flowerSlideSpeed;
						}
					}
				}
				
				synchronized (this) {
					Collections.sort(sprites);	
				}			
			}
			else {
				rearranging = false;
			}
		}
	}
	
	
	public void drawGround(GL10 gl) {
		// Ground height scales with horizonLevel, so a horizon at 0 gives a flat ground plane.
		ground.setSize(aspect*10, horizonLevel*10 * VIEW_SLOPE*2);
		float y = getY(0, 10, ground.height);
		gl.glLoadIdentity();
		gl.glTranslatef(0, y, -10);
		ground.setColor(flowerColor);
		ground.draw(gl);
	}
	
	public float getFlowerY(Flower f) {
		return getPlantY(f);
	}
	
	public float getPlantY(Sprite p) {
		// Same horizon slope as initFlowerDraw: y starts from the near row and shifts linearly
		// with depth by groundLevel minus angle, so a depth-dependent rise or fall forms the
		// tilted ground.
		float angle = (1f-(fs.groundAngle / 100f))*0.5f - (maxHorizonLevel-0.5f);
		float yNearAngle = getY(angle, -Math.abs(startZ), p.plane.height);
		float yLevelCorr = groundLevel*Math.abs(p.z) * VIEW_SLOPE*2;
		float yAngleCorr = Math.abs(p.z)*angle * VIEW_SLOPE*2f;	
		return 0 + yNearAngle + yLevelCorr - yAngleCorr;
	}
	
	public Flower getMostRight(int row) {
		return (Flower)getMostRight(Flower.class, row);
	}	
	
	public Flower getMostLeft(int row) {
		return (Flower)getMostLeft(Flower.class, row);
	}
	
	public Plant getMostRight(Class<? extends Sprite> c, int row) {
		Plant mostRight = null;
		for (Sprite s : sprites) {
			// Only active sprites count, so flowers hidden during rearranging are skipped.
			if (s != null && s.active && c.isInstance(s)) {
				Plant p = (Plant)s;
				if (p.row == row) {
					if (mostRight == null) mostRight = p; 
					if (p.x > mostRight.x) {
						mostRight = p;
					}
				}
			}
		}
		return mostRight;
	}	
	
	public Plant getMostLeft(Class<? extends Sprite> c, int row) {
		Plant mostLeft = null;
		for (Sprite s : sprites) {
			if (s != null && s.active && c.isInstance(s)) {
				Plant f = (Plant)s;
				if (f.row == row) {
					if (mostLeft == null) mostLeft = f; 
					if (f.x < mostLeft.x) {
						mostLeft = f;
					}
				}
			}
		}
		
		return mostLeft;
	}
	
	public Flower getFarthest(int row, int direction) {
		Flower f = null;
		
		for (Sprite s : sprites) {
			if (s instanceof Flower) {
				if (((Flower)s).row == row) {
					if (f == null) f = (Flower)s;
					
					if (direction > 0) {
						if (s.x > f.x) {
							f = (Flower)s;
						}
					}
					else {
						if (s.x < f.x) {
							f = (Flower)s;
						}
					}
				}
			}
		}
		
		return f;
	}
	
	
	public void loadSettings() {
		Log.d("flowers", "load settings");
		// Captured before the base reload so applySettings can detect a changed max distance.
		oldMaxDistance = fs.maxDistance;
		
		super.loadSettings();
	}
	
	public void applySettings() {
		if (!initialized) return;

		Log.d("flowers", "apply settings");
		super.applySettings();
		
		// Counts are checked before size, so a count change and a size change can each trigger
		// planting.
		initSprites();
		
		if (fs.flowerSize != flowerSize) {
			setFlowerSize();
		}

		if (randomFlowerOrder != fs.randomFlowerOrder || oldMaxDistance != fs.maxDistance) {
			plantFlowers();
		}

		if (groundAngle != fs.groundAngle) {
			setGroundAngle();
		}
	}
	
	public void setGroundAngle() {
		groundAngle = fs.groundAngle;
	}
	
	public void setOffset(float xOffset, float yOffset) {
		if (!fs.swipeScroll) {
			// Offsets from the launcher are scaled by 5 and by the scroll speed percent; in swipe
			// mode they are ignored.
			super.setOffset(xOffset*5*(fs.scrollSpeed/100f), yOffset*5*(fs.scrollSpeed/100f));
		}
	}
	
	public void swipe(float swipeX, float swipeY) {
		if (fs.swipeScroll) {
			// Swipes are clamped to 300 pixels; 300 at scroll speed 100 moves the offset by 2.5.
			if (swipeX > 300) swipeX = 300;
			if (swipeX < -300) swipeX = -300;
			offsetX -= swipeX / 600f*5 * (fs.scrollSpeed/100f);
			offsetY -= swipeY / 600f*5 * (fs.scrollSpeed/100f);
		}
	}
	
	
	public void doubleTap(float x, float y) {
		super.doubleTap(x, y);
		
		travelStartTime = SystemClock.uptimeMillis();
		travelling = true;
	}
	

	
	public boolean isVisible(float x, float y, float z, float w, float h) {
		return isVisible(x, y, z, w, h, realOffsetX, 0);
	}
	
	/**
	 * The visible half-width at depth z is -z*aspect*0.5; example: z -4 and aspect 0.6 give bounds
	 * of plus or minus 1.2, so a 0.4 wide sprite at x 1.3 still shows because its left edge is
	 * 1.1. Any z of zero or more is hidden.
	 */
	public boolean isVisible(float x, float y, float z, float w, float h, float offsx, float offsy) {
		return (z < 0)
				&& x-offsx + w*0.5f > aspect * z * 0.5f
				&& x-offsx - w*0.5f < -z * aspect * 0.5f;
	}
	
	
	public float getMaxDistance() {
		// Example: a resource value of 20000 and maxDistance 50 give 20 * 0.5 = 10.
		return (Math.abs(context.getResources().getInteger(
				R.integer.MaxDistance)) / 1000f) * (fs.maxDistance / 100f);
	}
	
	public float getYPercent(float y, float z) {
		// Returns 0 at the view bottom and 1 at the top for depth z; e.g. bottom -2, top 2 and y 0
		// give 0.5.
		float yTop = getY(1, z, 0);
		float yBottom = getY(0, z, 0);
		float yRange = yTop - yBottom;
		return (y - yBottom) / yRange;
	}
	
	public void setFlowerSize() {
		synchronized (this) {
			Plane[] planes = drawables.getPlanes(Plant.class);
			for (Plane p : planes) {
				// Size scales by 0.5 + 4*flowerSize/100: 0 gives half size, 50 gives 2.5 times,
				// 100 gives 4.5 times the original.
				p.setSize(p.origWidth * 0.5f
						+ p.origWidth * 4f * (fs.flowerSize / 100f), 
						p.origHeight * 0.5f
						+ p.origHeight * 4f * (fs.flowerSize / 100f));
			}

			// Relayout is needed because row spacing depends on plane width.
			if (fs.flowerRowCount > 0 || fs.grassRowCount > 0) {
				plantGrass();
				plantFlowers();
			}
			flowerSize = fs.flowerSize;
		}
	}
	
	
	public class Background extends Sprite {
		public float offset = 0;
		
		public Background(OpenGLEngine engine) {
			super(engine);
		}
		
		public void draw(GL10 gl) {
			if (!fs.showBackground) return;
			
			init();
			
			gl.glEnable(GL10.GL_BLEND);
			
			// Blending with source factor ONE treats the texture colour as premultiplied by alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			plane.setColor(flowerColor);
			fillDraw(gl, this);
		}
		
		public void init() {
			// Placed backgroundDistance behind the far planting depth.
			z = -startZ - Math.abs(plantMaxDistance) - Math.abs(fs.backgroundDistance);
			// The plane is sized to cover the view width at 100 units beyond the planting depth,
			// scaled by the image's width and height factors.
			float max = -startZ - Math.abs(plantMaxDistance) - 100;
			plane.setSize(Math.abs(max) * aspect * VIEW_SLOPE*2 * imgBackground.width,
					Math.abs(max) * aspect * VIEW_SLOPE*2 * imgBackground.height);
			y = getY(horizonLevel, z, plane);
			// farthestPlant must be set before a background draws, since offset is measured in its
			// plane heights.
			y += offset*farthestPlant.plane.height;
		}
	}

	
	public class Particle extends Sprite {
		public long swayOffset;
		public double swaySpeed, sway;
		public double xDir, yDir, zDir, xBaseDir, yBaseDir, zBaseDir;

		
		public Particle(OpenGLEngine engine) {
			super(engine);
		}

		public void tick() {
			super.tick();
			
			// sway stays within -1..1 and becomes a tilt of up to 20 degrees in draw.
			sway = Math.sin((millis + swayOffset) * swaySpeed);
			x += xBaseDir*tf;
			y += yBaseDir*tf;
			z += zBaseDir*tf;
			
			// With startZ 4, a particle closer than z -2 respawns at z -35.
			if (z > -startZ*0.5f) {
				init(-35);
			}
			else {
				// synch move with camera
				if (!isVisible(this) && realOffsetX != lastOffsetX) {
					// The sign of the camera movement times the view width at this depth moves the
					// particle to the side the camera is heading; e.g. z -10, aspect 0.6 and a
					// move to the right shift x by 6.
					x -= Math.abs(realOffsetX - lastOffsetX)/(realOffsetX - lastOffsetX) * (z * aspect);
				}
			} 
		}
		
		public void init() {
			init(0);
		}
		
		public void init(float sz) {
			generateRandomPlane();
			z = sz;
			if (z == 0) {
				// A zero depth means "pick one", giving a random z in (-23, -3].
				z = rand.nextFloat() * -20 - 3;
			}
			x = realOffsetX + getX(rand.nextFloat(), z, 0);
			y = getY(rand.nextFloat()*0.3f + 0.4f, z, 0);
			float destZ = -1;
			float destX = realOffsetX + getX(rand.nextFloat(), destZ, 0);
			float destY = getY(rand.nextFloat() * 0.5f + 0.4f, destZ, 0);
			
			float dist = Util.dist(x, y, z, destX, destY, destZ);
			
			// Unit vector towards a random point at z -1, then scaled to 0.03 per tick-time unit.
			xBaseDir = (destX - x) / dist;
			yBaseDir = (destY - y) / dist;
			zBaseDir = (destZ - z) / dist;
			
			xBaseDir *= 30f/1000f;
			yBaseDir *= 30f/1000f;
			zBaseDir *= 30f/1000f;
			
			swayOffset = rand.nextInt(1000000);
			
			swaySpeed = rand.nextDouble()*0.001 + 0.001;
		}
		
		public void draw(GL10 gl) {
			gl.glLoadIdentity();
			// The shift up by 0.7, the rotation and the shift down by 0.7 pivot the sway about a
			// point 0.7 above the particle.
			gl.glTranslatef(x - realOffsetX, y + 0.7f, z);
			float realSway = (float)(sway * 20);
			gl.glRotatef(realSway, 0, 0, 1);
			gl.glTranslatef(0, -0.7f, 0);

			plane.setColor(flowerColor);
			// Alpha depends on where -z lies between startZ*0.6 and startZ*0.5, which is 2.4 and
			// 2.0 for startZ 4.
			plane.alpha = Util.invertedRangePercent(-z, startZ*0.6f, startZ * 0.5f);
			plane.draw(gl);
		}
	}

	
	public class Plant extends Sprite {
		public int row;
		public double swaySpeed;
		public double swayLevelX;
		public double swayLevelZ;
		public double swayX, swayZ;
		public double swayOffset;
		public boolean frontPlant;
		
		public Plant(OpenGLEngine engine) {
			super(engine);
		}
	}

	public class Grass extends Plant {
		
		public Grass(OpenGLEngine engine) {
			super(engine);
		}
		
		/**
		 * The copy shares this plane object and is moved right by offsetX plane widths.
		 */
		public Grass copyAndOffsetX(int offsetX) {
			Grass g = new Grass(engine);
			g.x = x;
			g.y = y;
			g.z = z;
			g.plane = plane;
			
			g.x = g.x + (offsetX * plane.width);
			return g;
		}
		
		public void draw(GL10 gl) {
			if (!fs.showGrass) return;
			
			if (active) {
				if (fs.grassRowCount > 0) {
					if (isVisible(x, y, z, plane.width, plane.height)) {
						gl.glLoadIdentity();
						gl.glTranslatef(x - realOffsetX, getPlantY(this), z);
						
						visible = true;
						plane.setColor(flowerColor);
						plane.alpha = fade;
						plane.draw(gl);
					} 
					else {
						// Grass that leaves on the left while the camera moves right is placed one
						// spacing past the rightmost active grass of its row, and the reverse when
						// the camera moves left.
						if (realOffsetX < offsetX) {
							if (x - realOffsetX < 0) {
								Grass right = (Grass)getMostRight(Grass.class, row);
								if (right != this) {
									x = right.x + plane.width*grassXDistance;
								}	
							} 
						} else if (realOffsetX > offsetX) {
							if (x - realOffsetX > 0) {
								Grass left = (Grass)getMostLeft(Grass.class, row);
								if (left != this) {
									x = left.x - plane.width*grassXDistance;
								}
							}
						}
					}
				}
				else {
					y = getPlantY(this);
					plane.setColor(flowerColor);
					fillDraw(gl, this);
				}
			}
		}
	}
	
	public class Flower extends Plant {
		
		public float slide;
		public float slideDir;
		
		public Flower(OpenGLEngine engine) {
			super(engine);
		}
		
		public void init() {
			generateRandomPlane();
			if (plane.image!=null && plane.image instanceof FlowerImage) {
				swayLevelX = ((FlowerImage)plane.image).swayLevelX;
				swayLevelZ = ((FlowerImage)plane.image).swayLevelZ;
				swaySpeed = ((FlowerImage)plane.image).swaySpeed;
				// Jitters the image's sway speed by up to 10 percent either way.
				swaySpeed += (rand.nextDouble() - 0.5) * (swaySpeed * .2);
			}
			else {
				swayLevelX = 30;
				swayLevelZ = 10;
				swaySpeed = 0.002;
			}
		}

		public void tick() {
			super.tick();
			
			if (slideDir != 0) {
				// slide runs from 0 (in place) to 1 (lowered) and stops at either end by clearing
				// slideDir.
				slide += slideDir*tf;
				if (slideDir > 0 && slide >= 1) {
					slide = 1f;
					slideDir = 0;
				}
				else if (slideDir < 0 && slide <= 0) {
					slide = 0f;
					slideDir = 0;
				}
			}
			
			swayZ = Math.sin(millis * swaySpeed + swayOffset) * swayLevelZ;
			swayX = Math.sin(millis * swaySpeed + swayOffset) * swayLevelX;
			
			if (travelling) {
				z += 0.1f;
				if (frontPlant && Math.abs(z) <= Math.abs(startZ)) {
					z = -Math.abs(startZ);
					// These are the engine's travel flags, so reaching the front flower ends
					// travel for all flowers.
					travelling = false;
					travellingStopping = false;
					removeCloseFlowers();
					frontPlant = false;
				}
				else if (Math.abs(z) < Math.abs(startZ) || !isVisible(this)) {
					// Flowers that pass startZ or leave the view reappear at the far depth, at a
					// random x within the view, fading in.
					z = -(Math.abs(startZ) + Math.abs(plantMaxDistance));
					// set flower at offsetX + draw position offset
					x = realOffsetX + (rand.nextFloat() - 0.5f) * z * aspect * VIEW_SLOPE*2;
					fade = 0;
					fadeStep = 0.1f;
				}
			}
		}
		
		public void draw(GL10 gl) {	
			if (!active) return;
			
			gl.glLoadIdentity();
			// Moves to the plant's base, half a plane below its centre, so the rotations below
			// pivot at the bottom edge; slide with flowerSlideFactor -1 lowers a 0.4 high flower
			// by 1.2.
			gl.glTranslatef(x - realOffsetX, getFlowerY(this)+slide*(flowerSlideFactor-plane.height*0.5f) - plane.height*0.5f, z);
			// Sway is halved when width exceeds height.
			if (width > height) {
				gl.glRotatef((float)(swayX * 0.5 * (fs.swayLevel/100.0)), 1, 0, 0);
				gl.glRotatef((float)(swayZ * 0.5 * (fs.swayLevel/100.0)), 0, 0, 1);				
			}
			else {
				gl.glRotatef((float)(swayX * (fs.swayLevel/100.0)), 1, 0, 0);
				gl.glRotatef((float)(swayZ * (fs.swayLevel/100.0)), 0, 0, 1);
			}
			gl.glTranslatef(0, plane.height*0.5f + slide*(flowerSlideFactor - plane.height*0.5f), 0);
			
			if (!fs.randomFlowerOrder) {
				if (isVisible(x, y, z, plane.width, plane.height)) {
					visible = true;
					plane.setColor(flowerColor);
					plane.alpha = fade;
					plane.draw(gl);
				} else {
					if (flowerFillScreen) {
						if (realOffsetX < offsetX) {
							if (x - realOffsetX < 0) {
								Flower right = getMostRight(row);
								if (right != this) {
									// In fill mode, spacing is plane width times plantXDistance,
									// matching plantFlowers; in grid mode it is plantXDistance
									// times depth.
									x = right.x + plane.width*plantXDistance;
								}	
							} 
						} else if (realOffsetX > offsetX) {
							if (x - realOffsetX > 0) {
								Flower left = getMostLeft(row);
								if (left != this) {
									x = left.x - plane.width*plantXDistance;
								}
							}
						}						
					}
					else {
						if (realOffsetX < offsetX) {
							if (x - realOffsetX < 0) {
								Flower right = getMostRight(row);
								if (right != this) {
									x = right.x + plantXDistance*-z;
								}	
							} 
						} else if (realOffsetX > offsetX) {
							if (x - realOffsetX > 0) {
								Flower left = getMostLeft(row);
								if (left != this) {
									x = left.x - plantXDistance*-z;
								}
							}
						}
					}
				}
			} 
			else {
				if (isVisible(x, y, z, plane.width, plane.height)) {
					visible = true;
					plane.setColor(flowerColor);
					plane.alpha = fade;
					plane.draw(gl);
				} else {
					// During travel, off-screen flowers are handled by tick, so they are not
					// wrapped here.
					if (!travelling) {
						// if it exits go to the other end
						if (realOffsetX < offsetX) {
							// The flower jumps just past the view edge in the direction the camera
							// is moving, at its own depth.
							x = realOffsetX + Math.abs(z) * aspect * VIEW_SLOPE
									+ plane.width * 0.5f;
						} else {
							x = realOffsetX - Math.abs(z) * aspect * VIEW_SLOPE
									- plane.width * 0.5f;
						}
					}
				}
			}
		}
	}
}
