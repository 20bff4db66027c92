/*
 * Lazily creates one shared holder of the app's files directory path and builds the pause sound's
 * full path inside it.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;

public class IpdoorSounds 
{
	static IpdoorSounds instance = null;

	static IpdoorSounds getInstance(Context c)
	{
		if (instance == null)
			instance = new IpdoorSounds(c);
		return instance;
	}
	
	String basePath; 
	IpdoorSounds(Context c)
	{
		basePath = c.getFilesDir().getAbsolutePath(); 
	}

	String getPauseSound()
	{
		return basePath + "/toy_mono.wav";
	}
}
