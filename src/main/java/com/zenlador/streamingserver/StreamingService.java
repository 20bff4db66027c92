package com.zenlador.streamingserver;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenlador.network.webserver.MjpegHttpServer;
import com.zenlador.streamingserver.StreamingServer.CameraOrientation;
import com.zenlador.streamingserver.StreamingServer.CameraPosition;
import com.zenlador.streamingserver.StreamingServer.StreamingServerAudioCodec;
import com.zenlador.streamingserver.StreamingServer.StreamingServerCodec;
import com.zenlador.streamingserver.StreamingServer.StreamingServerPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Local bound service that owns the camera, the audio threads and the optional MJPEG HTTP server;
 * it also receives the player SurfaceView's surface callbacks.
 */
public class StreamingService extends Service implements SurfaceHolder.Callback  {

	private static final String TAG = "StreamingService";
	private VideoCamera mVideoCamera = null;
	private boolean mStarted = false;
	private AudioStreamer mAudioStreamer = null;
	private AudioStreamerFromQueue mQueueThread;
	BlockingQueue<byte[]> mAudioQueue;
	private SurfaceView mPlayerSurface = null;
	
	private StreamingServerPlayer mPlayerType = null;
	private StreamingServerCodec mCodecType = null;
	private int mVideoWidth;
	private int mVideoHeight;
	private String mServiceName = null;
	private int mServicePort = 0;
	private StreamingServerAudioCodec mAudioCodecType = null;
	private boolean isAudioEnable;
	private CameraOrientation mCameraOrientation;
	private CameraPosition mCameraPosition;
	private int mBitStream = 0;
	private MjpegHttpServer mHttpServer = null;
	private Lock mLock;
	public StreamingService() {
		super();
		}

	
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	public StreamingService getService() {
            // Return this instance of LocalService so clients can call public methods
            return StreamingService.this;
        }
    }
	
	@Override
	public void onCreate() {
		Log.i(TAG, "Service onCreate");
		
		
		// Defaults used until a setter changes them; setters only take effect at the next
		// startStreaming(), which reads them.
		mPlayerType = StreamingServerPlayer.HTTP;
		mCodecType = StreamingServerCodec.MJPEG;
		mVideoWidth = 320;
		mVideoHeight = 240;
		mBitStream = 100;
		mServiceName = "ipdoor.mjpg";
		mServicePort = 10554;
		isAudioEnable = true;
		mAudioCodecType = StreamingServerAudioCodec.G726;
		mCameraOrientation = CameraOrientation.none;
		mCameraPosition = CameraPosition.back;
		mLock = new ReentrantLock();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i(TAG, "Service onStartCommand. Device is:"+ Build.DEVICE);
		
		// Only the first start creates the camera, the queue and the player surface; later starts
		// just return.
		if (!mStarted) { 
			mLock.lock();
		
			if (intent != null ) {	
				// A missing extra falls back to the back camera.
				mCameraPosition = (CameraPosition)intent.getSerializableExtra("cameraPosition");
				if (mCameraPosition == null) {
					mCameraPosition = CameraPosition.back;
				}
			} else {
				Log.w(TAG, "Intent is null. Camera position default value");
				mCameraPosition = CameraPosition.back;
			}
			Log.i(TAG, "Camera position is:"+ mCameraPosition);
			
			mVideoCamera = new VideoCamera(this,mCameraPosition);
		
			mVideoCamera.initStreaming();
			mAudioQueue = new LinkedBlockingQueue<byte[]>();
			mPlayerSurface = new SurfaceView(this);
			SurfaceHolder mPlayerHolder = mPlayerSurface.getHolder();
			mPlayerHolder.addCallback(this);
			mStarted = true;
			
			mLock.unlock();
		}
		// Redelivering the intent after a restart keeps the chosen camera position.
		return Service.START_REDELIVER_INTENT;
	}
	
	 @Override
    public IBinder onBind(Intent intent) {
		 Log.i(TAG, "Service onBind");
        return mBinder;
    }
	 
	/* IncomingHandler receives messages */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getString("MyString");
		}
	}
	@Override
    public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind() for later binds.
		return true;
	}
    
	/**
	 * Binder handed to clients so they can reach this service.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onRebind(Intent intent) {
		
	}
	@Override
	public void onDestroy() {
		Log.i(TAG, "Service onDestroy");
		if (mAudioStreamer != null)
			mAudioStreamer.terminate();
		mAudioStreamer = null;
		if (mVideoCamera != null)
		{
			mVideoCamera.shouldStream(false);
			mVideoCamera.stopStreaming();
		}
		if (mHttpServer != null) {
			mHttpServer.stop();
			
		}
	
	}
	
	/**
	 * Needs mVideoCamera, so onStartCommand() must have run first.
	 */
	public void startStreaming()
	{
		
		
		Log.i(TAG, "Streaming Service Configuration:\n"+
		"Type:"+ mPlayerType.toString()+
		",Codec:"+ this.mCodecType.toString()+
		",Camera Width:"+ mVideoCamera.getSize().width+
		",Camera height:"+ mVideoCamera.getSize().height +
		",Video:"+ mVideoWidth+"x"+ mVideoHeight+
		",Service Name:" + mServiceName+
		",Service Port:" + mServicePort+
		",Audio Enable:" + isAudioEnable);
		
		StreamingServer.configure(mPlayerType, 
				mCodecType, 
				mVideoCamera.getSize().width, 
				mVideoCamera.getSize().height,
				this.mCameraOrientation.orientation, 
				mVideoWidth, 
				mVideoHeight, 
				mBitStream, 
				mServiceName, 
				mServicePort,
				isAudioEnable,
				mAudioCodecType);
		
		
		// For HTTP the audio flag is cleared after configure() has already received it, and it
		// stays false for later sessions until setAudioEnable(true).
		if (mPlayerType.equals(StreamingServerPlayer.HTTP))
		{
			//TODO: Audio support for HTTP
			isAudioEnable = false;
			if (mHttpServer != null) mHttpServer.stop();
			mHttpServer = new MjpegHttpServer(mServicePort, mServiceName);
			
			// A failed server start is only logged; the pipeline and camera are still started.
			try {
				mHttpServer.start();
			} catch (IOException e) {
				Log.e(TAG, "",e);
			} // start the HTTP mjpeg server( we will spawn threads here)
		}
		StreamingServer.play();
		mVideoCamera.shouldStream(true);
		
		if (mAudioStreamer != null)
			mAudioStreamer.terminate();
		mAudioStreamer = null;
		if (isAudioEnable)
		{
			mAudioStreamer = new AudioStreamer();
			mAudioStreamer.start();
		}
		mQueueThread = null;

	}
	/**
	 * terminate() joins each audio thread, so this blocks until they stop.
	 */
	public void stopStreaming()
	{
		
		mVideoCamera.shouldStream(false);
		mVideoCamera.stopStreaming();
		if (mHttpServer != null) mHttpServer.stop();
		mHttpServer = null;
		if (mAudioStreamer != null)
			mAudioStreamer.terminate();
		mAudioStreamer = null;
		if (mQueueThread != null)
			mQueueThread.terminate();
		mQueueThread = null;

	}
	public void putImage(byte[] data)
	{
		mVideoCamera.putImage(data);
	}
	public void putImage(ByteBuffer data)
	{
		mVideoCamera.putImage(data);
	}
	public void putAudio(byte[] data) {
		
		StreamingServer.writeAudio(data);
		//TODO: possible performance here for direct byte buffer
	}
	public void pushAudio(byte[] data) {
		// Only the first half of data is sent: 1024 bytes gives a full 512-byte direct buffer, and
		// its limit of 512 is the size passed on.
		ByteBuffer buff = ByteBuffer.allocateDirect(data.length/2);
		buff.put(data, 0, data.length/2);
		StreamingServer.writeAudio(buff);
	}
	public void releaseCamera(boolean displayBlackAndWhite)
	{
		mVideoCamera.stopViewing(displayBlackAndWhite);
	}

	/**
	 * Stops the preview first, then tells native code the new frame size; acquireCamera() restores
	 * the camera's own size.
	 */
	public void releaseCamera(int width, int height, boolean displayBlackAndWhite)
	{
		mVideoCamera.stopViewing(displayBlackAndWhite);
		Log.d(TAG,"changing camera frame size to "+ width + "x" + height);
		StreamingServer.changeCameraSize(width, height);
		
	}
	
	/**
	 * Blocks until the recorder thread has released the microphone.
	 */
	public void releaseMicrophone()
	{
		if (mAudioStreamer != null)
			mAudioStreamer.terminate();
		mAudioStreamer = null;
		
	}
	public void acquireCamera()
	{
		Log.d(TAG,"restore camera frame size to "+ mVideoCamera.getSize().width + "x" + mVideoCamera.getSize().height);
		StreamingServer.changeCameraSize(mVideoCamera.getSize().width, mVideoCamera.getSize().height);
		mVideoCamera.startViewing();
		
	}
	/**
	 * Starts a recorder thread only if none is held, so repeated calls start at most one.
	 */
	public void acquireMicrophone()
	{
		if (mAudioStreamer == null) 
		{
			mAudioStreamer = new AudioStreamer();
			mAudioStreamer.start();
		}
		
	}
	public StreamingServerPlayer getPlayerType() {
		return mPlayerType;
	}
	public void setPlayerType(StreamingServerPlayer playerType) {
		this.mPlayerType = playerType;
	}
	public StreamingServerCodec getCodecType() {
		return mCodecType;
	}
	public void setCodecType(StreamingServerCodec codecType) {
		this.mCodecType = codecType;
	}
	public int getVideoWidth() {
		return mVideoWidth;
	}
	public void setVideoWidth(int videoWidth) {
		this.mVideoWidth = videoWidth;
	}
	public int getVideoHeight() {
		return mVideoHeight;
	}
	public void setVideoHeight(int videoHeight) {
		this.mVideoHeight = videoHeight;
	}
	public String getServiceName() {
		return mServiceName;
	}
	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}
	public int getServicePort() {
		return mServicePort;
	}
	public void setServicePort(int servicePort) {
		this.mServicePort = servicePort;
	}
	public SurfaceView getSurfaceView() {
		return mVideoCamera != null ? mVideoCamera.getSurfaceView() : null;
	}
	
	public void useSurfaceView(boolean use) {
		if (mVideoCamera != null )
			mVideoCamera.useSurfaceView(use);
	}
	public boolean isAudioEnable() {
		return isAudioEnable;
	}
	public void setAudioEnable(boolean isAudioEnable) {
		this.isAudioEnable = isAudioEnable;
	}


	public void setBitStream(int mBitStream) {
		this.mBitStream = mBitStream;
	}


	public void setCameraOrientation(CameraOrientation cameraOrientation) {
		this.mCameraOrientation = cameraOrientation;
		
	}


	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}


	public SurfaceView getVideoPlayerSurface() {
		return mPlayerSurface;
	}
	public void startVideoPlayer(String uri, int width, int height) {
		StreamingServer.startVideoPlayer(uri);

	}
	public void stopVideoPlayer() {
		StreamingServer.stopVideoPlayer();

	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Every size or format change hands the current surface to native code again.
		StreamingServer.addVideoPlayerSurface(holder.getSurface());
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the player and releases its native surface before the surface goes away.
		StreamingServer.stopVideoPlayer();
	}


	public StreamingServerAudioCodec getAudioCodecType() {
		return mAudioCodecType;
	}


	public void setAudioCodecType(StreamingServerAudioCodec audioCodecType) {
		this.mAudioCodecType = audioCodecType;
	}
	/**
	 * Throws NullPointerException until onStartCommand() has created the camera.
	 */
	public Camera getCamera(){
		return mVideoCamera.getCameraInstance();
	}
}
