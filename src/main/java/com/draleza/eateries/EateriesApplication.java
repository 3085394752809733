package com.draleza.eateries;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises Universal Image Loader once, before any screen asks for it.
 */
public class EateriesApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity is created, so every screen finds the shared image loader
		// already configured.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
