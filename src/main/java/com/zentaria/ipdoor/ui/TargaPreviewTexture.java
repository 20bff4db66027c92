/*
 * A TextureView that serves as a preview surface, either for a LinphoneCore or for a Camera. When
 * the texture becomes available it mirrors the picture left to right, hands the texture to the
 * LinphoneCore if one was given, marks the surface ready and binds any camera already set.
 * setCamera binds at once only while the surface is ready, and otherwise onSurfaceTextureAvailable
 * does it later, so either call order ends with the camera bound.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

import org.linphone.core.LinphoneCore;

public class TargaPreviewTexture extends TextureView implements TextureView.SurfaceTextureListener {

	
	private Camera mCamera;
	
	/**
	 * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed.
	 */
	private boolean surfaceOK;
	
    private LinphoneCore lc = null;
    
    private TargaActivity targaActivity = null;

    
    /**
     * Linphone mode: lc is set and targaActivity stays null.
     */
    public TargaPreviewTexture(Context context, LinphoneCore lc) {
        super(context);

        mCamera = null;
        
        this.setSurfaceTextureListener(this);
        
        this.lc = lc;
        
        this.targaActivity = null;
    }
    

    /**
     * Activity mode: targaActivity is set and lc stays null.
     */
    public TargaPreviewTexture(TargaActivity targaActivity) {
        super(targaActivity);

        mCamera = null;
        
        this.setSurfaceTextureListener(this);
        
        this.targaActivity = targaActivity;
        
        this.lc = null;
    }


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface has been created, now tell the linphone lib where to draw the preview.
		
		Matrix matrix = new Matrix();
    	// Scaling x by -1 flips the image around x=0 into [-width,0], and the translation moves it
    	// back into view; with width 640, x=10 maps to -10 and then to 630.
    	matrix.setScale(-1,1);
    	matrix.postTranslate(width, 0);
    	
    	this.setTransform(matrix);
    	
		if(lc != null) lc.setPreviewWindow(this.getSurfaceTexture());
    	
    	// Set before the camera check, so a later setCamera call binds the camera directly.
    	surfaceOK = true;

		if(mCamera != null)
    	{
	    	try 
			{
				mCamera.setPreviewTexture(this.getSurfaceTexture());
				if(targaActivity != null) Log.e("Ipdoor", "TRIED TO USE A TEXTURE SURFACE AS REC PREVIEW!!!");
				
			} 
			catch(IOException e) 
			{
			     Log.d("Ipdoor", "Error setting camera preview: " + e.getMessage());
			}
    	}
	}
	
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}
	 

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    	// With the flag cleared, setCamera only stores the camera until a new texture arrives.
    	surfaceOK = false;
		// Returning false means the view does not release the SurfaceTexture itself.
		return false;
	}
	
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	
    void setCamera(Camera camera)
    {
    	mCamera = camera;
    	
    	// Without a ready surface the camera is only stored, and onSurfaceTextureAvailable binds
    	// it later.
    	if(mCamera != null && surfaceOK)
    	{
	    	try 
			{
				mCamera.setPreviewTexture(this.getSurfaceTexture());
				Log.e("Ipdoor", "TRIED TO USE A TEXTURE SURFACE AS REC PREVIEW!!!");
				
			} 
			catch (IOException e) 
			{
			     Log.d("Ipdoor", "Error setting camera preview: " + e.getMessage());
			}
    	}
    }	
    
	
}
