package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import org.linphone.core.LinphoneCore;

/**
 * Preview surface for a camera or a LinphoneCore. Either the surface or the camera may arrive
 * first, so both surfaceCreated and setCamera try to attach the camera.
 */
public class TargaPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	
	
	/**
	 * True only between surfaceCreated and surfaceDestroyed; setCamera attaches the preview only
	 * while it is set.
	 */
	boolean surfaceOK=false;
    
    TargaActivity targaActivity;
    
    LinphoneCore lc = null;
    
    public TargaPreview(Context context, LinphoneCore lc) {
        super(context);
        
        mCamera = null;
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push buffers were required for camera preview on older Android releases and are ignored
        // on newer ones.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        this.targaActivity = null;
        
        this.lc = lc;
    }

    public TargaPreview(TargaActivity targaActivity) {
        super(targaActivity);
        
        mCamera = null;
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
        this.targaActivity = targaActivity;
        
        lc = null;
    }
    
    /**
     * Attaches the camera at once if the surface already exists, otherwise surfaceCreated does it
     * later. A null camera is only stored.
     */
    void setCamera(Camera camera)
    {
    	mCamera = camera;
    	
    	if(mCamera != null && surfaceOK)
    	{
	    	try 
			{
				mCamera.setPreviewDisplay(mHolder);
				// The activity is notified only after setPreviewDisplay succeeds; an IOException
				// skips the callback.
				if(targaActivity != null)targaActivity.targaPreviewSurfaceReadyCallBack(this);
			} 
			catch (IOException e) 
			{
			     Log.d("Ipdoor", "Error setting camera preview: " + e.getMessage());
			}
    	}
    }

    public void surfaceCreated(SurfaceHolder holder) 
    {
        // The Surface has been created, now tell the camera where to draw the preview.
    	surfaceOK = true;
    	
    	if( lc != null )lc.setPreviewWindow(this);

        if(mCamera != null)
    	{
	    	try 
			{
				mCamera.setPreviewDisplay(holder);
				if(targaActivity != null)targaActivity.targaPreviewSurfaceReadyCallBack(this);
			} 
			catch (IOException e) 
			{
			     Log.d("Ipdoor", "Error setting camera preview: " + e.getMessage());
			}
    	}

    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    	surfaceOK = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
        // The preview is stopped before the display is reset. A failing stopPreview is ignored so
        // the restart still runs.
        if (mHolder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        if(mCamera != null)
    	{
	        // stop preview before making changes
	        try {
	            mCamera.stopPreview();
	        } catch (Exception e){
	          // ignore: tried to stop a non-existent preview
	        }
	        
	        // start preview with new settings
	        try {
	            mCamera.setPreviewDisplay(mHolder);
	            mCamera.startPreview();
	
	        } catch (Exception e){
	            Log.d("Ipdoor", "Error starting camera preview: " + e.getMessage());
	        }
    	}
    }

}
