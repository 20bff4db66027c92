/*
 * Shows a live preview from camera 0 on a TextureView, borrowing the camera from the streaming
 * service while the view is visible. onCreate sizes the view to the 640 by 480 aspect at full
 * display height and, on A33 devices, flips it horizontally. Once the surface exists, the
 * streaming service is told to release the camera and this activity opens it at that preview size.
 * When the surface is destroyed, the preview stops, the camera is released and the streaming
 * service acquires it again. The camera is held only between those two callbacks.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentaria.ipdoor.R;

import java.io.IOException;

public class MirrorActivity extends Activity implements TextureView.SurfaceTextureListener
{
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;
	
	private TextureView mTextureView;
	private Button backBtn;
	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mirror_layout);
		
		mTextureView = (TextureView) findViewById(R.id.mirror_surface);
		mTextureView.setSurfaceTextureListener(this);
		
		int h = this.getResources().getDisplayMetrics().heightPixels;
		// Keeps the 4:3 preview aspect: a height of 720 gives 720*640/480 = 960. Multiplying
		// before dividing keeps integer division from losing precision.
		int w = h * PREVIEW_WIDTH / PREVIEW_HEIGHT;
		
		ViewGroup.LayoutParams layout = mTextureView.getLayoutParams();
		layout.width = w;
		mTextureView.setLayoutParams(layout);

		// mirror the preview horizontally
		if(Static.isA33())
		{
			Matrix matrix = new Matrix();
			matrix.setScale(-1, 1);
			// Scaling x by -1 moves the image to negative x; shifting it by the view width brings
			// the flipped image back into view.
			matrix.postTranslate(w, 0);
			mTextureView.setTransform(matrix);
		}
		
		backBtn = (Button) findViewById(R.id.mirror_exit_button);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MirrorActivity.this.finish();
			}
		});
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		if(IpdoorApplication.getInstance().getStreamingService() != null)
			IpdoorApplication.getInstance().getStreamingService().releaseCamera(true);

		// Opened only after the streaming service has let go, because Camera.open fails while
		// another user still holds the camera.
		mCamera = Camera.open(0);
		
		Camera.Parameters param = mCamera.getParameters();
		param.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
		mCamera.setParameters(param);
		
		try
		{
			mCamera.setPreviewTexture(surface);
			mCamera.startPreview();
		}
		catch (IOException ioe)
		{
			// On failure the preview stays blank, but the camera stays open until the surface is
			// destroyed.
			ioe.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		mCamera.stopPreview();
		mCamera.release();
		if(IpdoorApplication.getInstance().getStreamingService() != null)
			IpdoorApplication.getInstance().getStreamingService().acquireCamera();

		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{

	}
}
