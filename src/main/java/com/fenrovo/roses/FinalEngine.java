/*
 * Rose scene engine: falling petal particles, bush grass rows set by the ground angle, lighter
 * flower colors and plant heights that rise with depth. Setup runs once: init assigns the petal
 * images, then base init and tuning values. initParticles builds one plane per petal image, and
 * emitParticles replaces all petal sprites while those planes exist. Each Petal drifts with its
 * own base velocity, wraps sideways when it leaves view, and restarts at the top once it drops
 * below the plant line from getPlantY.
 */
package com.fenrovo.roses;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.fenrovo.flowers.FlowerEngine;
import com.fenrovo.opengl.Image;
import com.fenrovo.opengl.OpenGLEngine;
import com.fenrovo.opengl.Plane;
import com.fenrovo.opengl.Sprite;
import com.kaleghis.game.Util;

import javax.microedition.khronos.opengles.GL10;

public class FinalEngine extends FlowerEngine
{
	public FinalEngine()
	{
		// The helper supplies the flower, background and grass images.
		registerHelper(new FinalHelper());
	}

	@Override
	public void createSettings(Context c)
	{
		registerSettings(new CustomSettings(c));
	}

	@Override
	public void init(GL10 gl)
	{
		// The initialized guard makes later calls skip the whole setup.
		if(!initialized)
		{
			float petalSize = 0.5f;
			imgParticles = new Image[]
			{
					new Image(com.fenrovo.flowers.R.drawable.petal1, petalSize, petalSize, Bitmap.Config.ARGB_4444),
					new Image(com.fenrovo.flowers.R.drawable.petal2, petalSize, petalSize, Bitmap.Config.ARGB_4444),
			};
			
			super.init(gl);
			// These are assigned after super.init, so they are the values left in place.
			fs.swayLevel = 10;
			maxHorizonLevel = 0.5f;
		}
	}
	
	@Override
	public void initParticles(GL10 gl)
	{
		if(imgParticles == null)
			return;
		
		// Old petal planes are cleared first, so repeated calls do not pile up models.
		drawables.clear(gl, Petal.class);
		for(int i = 0; i < imgParticles.length; i++)
		{
			// Each bitmap is recycled once its plane is built from it. The plane is particleSize
			// times the image's width and height.
			Bitmap bmpTmp = loadBitmap(imgParticles[i].resourceId, -2, imgParticles[i].config);
			drawables.add(Petal.class, new Plane(gl, bmpTmp, particleSize * imgParticles[i].width, particleSize * imgParticles[i].height, 1, 1));
			bmpTmp.recycle();
		}
	}

	@Override
	public void emitParticles()
	{
		removeSprites(Petal.class);
		if(drawables.getModelCount(Petal.class) > 0)
		{
			synchronized (this) {
				for (int i = 0; i < fs.particleCount; i++) {
					Particle particle = new Petal(this);
					particle.init();
					// This replaces init's top-of-view y with a random height in the upper half,
					// from 0.5 to 1.0. The first batch therefore starts spread out instead of all
					// at the top.
					particle.y = getY(rand.nextFloat() * 0.5f + 0.5f, particle.z, particle.plane.height);
					sprites.add(particle);
				}
			}
		}	
	}

	@Override
	public void doubleTap(float x, float y) {
		rearrangeFlowers();
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);
	}

	@Override
	public void setFlowerSize() {
		super.setFlowerSize();
		// Petal scale is 0.5 + 4 × flowerSize/100 of the original size. For example, 0 gives 0.5×,
		// 50 gives 2.5× and 100 gives 4.5×.
		for(Plane plane : drawables.getPlanes(Petal.class))
			plane.setSize(plane.origWidth * 0.5f + 4 * plane.origWidth * (fs.flowerSize / 100.0f),
					      plane.origHeight * 0.5f + 4 * plane.origHeight * (fs.flowerSize / 100.0f));
	}
	
	@Override
	public void setGroundAngle()
	{
		super.setGroundAngle();
		// The row count is 10% of groundAngle, truncated, so 45 gives 4 rows. plantGrass computes
		// the same value again before planting.
		fs.grassRowCount = (int)(0.1f * groundAngle);
		Log.d("roses", "grass row count: " + fs.grassRowCount);
		plantGrass();
	}
	
	@Override
	public void initFlowerDraw()
	{
		super.initFlowerDraw();
		// Outside silhouette mode, the flower color is blended 20% toward opaque white.
		if(!fs.silhouette)
			flowerColor = Util.colorTransition(flowerColor, 0xffffffff, 0.2f);
	}
	
	@Override
	public void plantGrass()
	{
		// Spacing and row count are set before the base plantGrass runs.
		grassXDistance = 0.6f;
		fs.grassRowCount = (int)(0.1f * groundAngle);
		Log.d("roses", "grass row count: " + fs.grassRowCount);
		super.plantGrass();
	}
	
	@Override
	public float getPlantY(Sprite sprite)
	{
		// Plant height is interpolated by depth. With |z| = startZ, pc is 0 and the result is yMin
		// at ground level. With |z| = plantMaxDistance, pc is 1 and the result is yMax, whose
		// horizon is raised by maxHorizonLevel times the groundAngle percent.
		float yMax = getY(groundLevel + maxHorizonLevel * (fs.groundAngle / 100.0f), - plantMaxDistance - startZ, sprite.plane);
		float yMin = getY(groundLevel, startZ, sprite.plane);
		float pc = (Math.abs(sprite.z) - startZ) / (plantMaxDistance - startZ);
		return yMin + pc * (yMax - yMin);
	}
	
	public class Petal extends Particle
	{
		public double xDir;
		public double yDir;
		public double zDir;
		public double xBaseDir;
		public double yBaseDir;
		public double zBaseDir;
		/**
		 * swaySpeed and swayOffset set the rotation angle in draw.
		 */
		public double swaySpeed;
		public long swayOffset;
		public double sway;
		
		public Petal(OpenGLEngine ogle)  
		{
			super(ogle);
		}
		
		@Override
		public void tick() 
		{
			super.tick();
			sway = Math.sin(millis * swaySpeed * 0.01);
			
			// Base directions are per-tick steps scaled by tf.
			x += xBaseDir * tf;
			y += yBaseDir * tf;
			z += zBaseDir * tf;
			
			// Off-screen petals wrap to the opposite side; landed petals restart at the top
			if(!isVisible(this))
			{
				// The petal is placed half a petal past the view edge at its depth, on the side
				// opposite the one it left by.
				if(x < realOffsetX)
					x = realOffsetX + Math.abs(z) * aspect * VIEW_SLOPE + plane.width * 0.5f;
				else
					x = realOffsetX - Math.abs(z) * aspect * VIEW_SLOPE - plane.width * 0.5f;
			}
			else if(y < getPlantY(this))
				init();
		}
		
		@Override
		public void init() 
		{
			generateRandomPlane();
			// z falls between -1.2·startZ and -(plantMaxDistance + 1.2·startZ).
			z = - plantMaxDistance * rand.nextFloat() - 1.2f * startZ;
			x = realOffsetX + getX(rand.nextFloat(), z, 0);
			y = getY(1.0f, z, plane.height);
			// Horizontal drift is in [-0.005, 0.005), the fall is a fixed -0.01 and there is no
			// depth motion.
			xBaseDir = (rand.nextFloat() * 0.01f - 0.005f);
			yBaseDir = -0.01f;
			zBaseDir = 0.0;
			swayOffset = rand.nextInt(1000000);
			// swaySpeed lies in [0.1, 0.2), and swayOffset desynchronizes the petals' rotations.
			swaySpeed = rand.nextDouble() * 0.1 + 0.1;
		}
		
		@Override
		public void draw(GL10 gl) 
		{
			gl.glLoadIdentity();
			// Translating 0.05 forward, rotating about x, then translating back swings the petal
			// around a point in front of it. With millis 1000, offset 0 and speed 0.15, the angle
			// is 150°.
			gl.glTranslatef(x - realOffsetX, y, z + 0.05f);
			gl.glRotatef((float)((millis + swayOffset) * swaySpeed) % 360, 1, 0, 0);
			gl.glTranslatef(0, 0, -0.05f);
			gl.glRotatef((float)((millis + swayOffset) * swaySpeed) % 360, 0, 1, 0);
	        plane.setColor(flowerColor);
	        // Alpha is computed from -z over the range startZ·0.6 to startZ·0.5.
	        plane.alpha = Util.invertedRangePercent(- z, startZ * 0.6f, startZ * 0.5f);
			plane.draw(gl);
		}
	}
}
