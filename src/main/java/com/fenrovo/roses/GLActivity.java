/*
 * Activity that sets the store link and engine class before the base onCreate, then keeps a typed
 * reference to the renderer's engine.
 */
package com.fenrovo.roses;

import android.os.Bundle;

import com.fenrovo.flowers.FlowerActivity;

public class GLActivity extends FlowerActivity
{
	public FinalEngine engine;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		fullVersionURL = "market://details?id=com.fenrovo.rosesfull";
		engineClass = FinalEngine.class;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void initRenderer()
	{
		super.initRenderer();
		// The cast matches the FinalEngine class given as engineClass in onCreate.
		engine = (FinalEngine)renderer.engine;
	}
}
