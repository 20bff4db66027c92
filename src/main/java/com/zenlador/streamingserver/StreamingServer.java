package com.zenlador.streamingserver;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Static JNI front end to the native GStreamer pipeline; every method forwards to native code
 * loaded in the static block.
 */
public class StreamingServer {
private static native void nativeInit(); // Initialize native code, build pipeline, etc
	private static native void nativeFinalize(); // Destroy pipeline and shutdown native code
	private static native void nativeSurfaceInit(Object surface); //setting video player surface
	private static native void nativeSurfaceFinalize(); //stopping video player surface
	private static native void nativeSetUri(String uri); //setting the uri for video player
	private static native boolean nativeSendFrame1(ByteBuffer data, int size);
	private static native void nativePlayVideo();  //play pipeline for video player
	private static native void nativeStopVideo(); //suspend pipeline for video player
	private static native void nativePlay();
	private static native void nativeStop();
	private static native boolean nativeSendFrame(byte[] data);
	private static native boolean nativeSendAudioFrame(byte[] data);
	private static native boolean nativeSendAudioFrame1(ByteBuffer data, int size);
	private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
	
	private static native void nativeConfigure(int streamtype, int codectype, int camerawidth, int cameraheight, int cameraorientation, int videowidth,
			int videoheight,int bitstream, int serviceport, String servicename, boolean audioenable, int audiocodec);
	private static native boolean nativeChangeCameraSize(int width, int height);
	private static long native_custom_data; // Native code will use this to keep private data
	private static final String TAG = "StreamingPServer";

	public enum StreamingServerAudioCodec {G726, G711};
	public enum StreamingServerPlayer {HTTP, RTSP};
	public enum StreamingServerCodec {MJPEG, H264};
	public enum CameraPosition {front, back};
	public enum CameraOrientation {
		/**
		 * The ints are the values handed to native code as the orientation; their order and
		 * numbers must match what it expects.
		 */
		none(0), clockwise(1), rotate180(2), counterclockwise(3), horizontalflip(4), verticalflip(5), upperleftdiagonal(6), upperrightdiagonal(7);
		int orientation;
		
		private CameraOrientation(int x) { this.orientation = x; }
		int orientation() { return orientation; } 
	};

	/**
	 * GStreamer is initialised first, and nativeInit is skipped if that throws; returns false if
	 * either step throws.
	 */
	public static boolean initialize (Context context)
	{
		boolean result = false;
		try {
		    GStreamer.init(context);
		    
		} catch (Exception e) {
			Log.e(TAG, "Could not initialize Gstreamer"+ e.getMessage ());
			return result;
		}
		
		try {
			nativeInit();
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Could not initialize Streaming Server"+ e.getMessage ());
			
		}
		
		return result; // this might fail so we check the return code
	}
	
	public static boolean write(byte[] frame)
	{
		
		return nativeSendFrame(frame);
	}

	/**
	 * The size sent is frame.limit(), so the limit must mark the end of the data, e.g. after
	 * flip().
	 */
	public static boolean write(ByteBuffer frame)
	{
		
		return nativeSendFrame1(frame,frame.limit());
	}
	
	/**
	 * Same rule as write(ByteBuffer): limit() is the byte count.
	 */
	public static boolean writeAudio(ByteBuffer frame)
	{
		
		return nativeSendAudioFrame1(frame,frame.limit());
	}

	public static boolean writeAudio(byte[] frame)
	{
		return nativeSendAudioFrame(frame);
	}
	
	public static void play() {
		nativePlay();
	}

	public static void stop() {
		nativeStop();
	}
	/**
	 * Enums become ints: HTTP 0, RTSP 1; MJPEG 0, H264 1; G726 0, G711 1. servicePort comes before
	 * serviceName in the native call.
	 */
	public static void configure(StreamingServerPlayer playerType, StreamingServerCodec codecType, int cameraWidth, int cameraHeight, int cameraOrientation, int videoWidht,
			int videoHeight,int bitStream, String serviceName, int servicePort, boolean audioenable, StreamingServerAudioCodec audiocodecType) {
		
		int playerint = (playerType.equals(StreamingServerPlayer.HTTP) ? 0 : 1);
		int codecint = (codecType.equals(StreamingServerCodec.MJPEG) ? 0 : 1);
		int audiocodecint = (audiocodecType.equals(StreamingServerAudioCodec.G726) ? 0 : 1);
		nativeConfigure(playerint, codecint, cameraWidth, cameraHeight, cameraOrientation, videoWidht, videoHeight, bitStream, servicePort, serviceName, audioenable, audiocodecint);
	}

	public static void addVideoPlayerSurface(Object surface) {
		  nativeSurfaceInit(surface);
		}
	
	public static void startVideoPlayer(String uri) {
		nativeSetUri(uri);
		nativePlayVideo();
	}

	/**
	 * The pipeline is stopped before its surface is released.
	 */
	public static void stopVideoPlayer() {
		nativeStopVideo();
		nativeSurfaceFinalize();
	}

	public static boolean changeCameraSize(int width, int height) {
		return nativeChangeCameraSize(width, height);
	}
	public void onGStreamerInitialized () {
		
		Log.i (TAG, "GStreamer initialized.");
	}
	
	
	
	private void setMessage(final String message) {
	}

	static {
		// The vendor encoder libraries load on every device except "astar-uarmmid"; isA33() tests
		// the same name.
		if (!android.os.Build.DEVICE.equals("astar-uarmmid"))
		{
			System.loadLibrary("ion_alloc"); 
			System.loadLibrary("cedarxosal"); 
			System.loadLibrary("cedarv_adapter"); 
			System.loadLibrary("cedarv_base"); 
			System.loadLibrary("ve"); 
			System.loadLibrary("aw_h264enc");  
			System.loadLibrary("cedarv"); 
		}
	
		System.loadLibrary ("gstreamer_android"); // load gstreamer first
		System.loadLibrary ("StreamingServer"); // loads our statically linked JNI lib
	    
	    // Runs only after both libraries are loaded; a failure is logged and class loading still
	    // completes.
	    if (!nativeClassInit()) {
			Log.e(TAG, "Could not initialize StreamingServer class");
		}
	}

    private boolean isA33(){
    	
    	Log.i(TAG, "device"+ Build.DEVICE);
		return Build.DEVICE.equals("astar-uarmmid");
		
	
		
	}
}
