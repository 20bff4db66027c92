/*
 * Reads the streaming preference group from the database and applies it to the application's
 * StreamingService: protocol, port, video and audio codec, resolution, bitrate, service name and
 * camera orientation. setEnabled finds the activity that hosts the streaming layout and posts work
 * to its UI thread, which stops the stream and, when enabled, reconfigures, reattaches the surface
 * view and starts again. configureSystemForStreamingService runs shell setup only on A33 hardware.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.widget.FrameLayout;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.OnvifServer;
import com.zenlador.streamingserver.StreamingServer;
import com.zenlador.streamingserver.StreamingService;

import java.util.ArrayList;

import org.linphone.core.Log;

public class IpdoorStreaming {
	/**
	 * Default ports; the constants below are preference keys, not values, except PROTOCOL_RTSP and
	 * PROTOCOL_HTTP.
	 */
	public static final int PORT_RTSP_DEFAULT = 10555;
	public static final int PORT_HTTP_DEFAULT = 10554;
	public static final String SERVICE_NAME_DEFAULT = "ipdoor.mjpg";
		
	public static final String PROTOCOL = "streaming_protocol";
	public static final String PROTOCOL_RTSP = "rtsp";
	public static final String PROTOCOL_HTTP = "http";
	public static final String BITSTREAM = "streaming_bitstream";
	public static final String PORT_HTTP = "streaming_port_http";
	public static final String PORT_RTSP = "streaming_port_rtsp";
	public static final String SERVICE_NAME = "streaming_service_name";
	public static final String RESOLUTION = "streaming_resolution";
	public static final String CODEC_TYPE = "streaming_codec_type";
	public static final String CODEC_AUDIO_TYPE = "streaming_codec_audio_type";
	public static final String HAS_ENCODER_H264 = "streaming_has_h264";
	public static final String ENABLE_RTSP = "enable_rtsp";
	public static final String ENABLE_AUDIO = "streaming_audio";
	
	public static void configure(){
		StreamingService stream = IpdoorApplication.getInstance().getStreamingService();
		if(stream == null)
			return;
		
		IpdoorPreferences pref = new IpdoorPreferences();
		pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
		
		// Streaming protocol rtsp or http
		if(pref.find(PROTOCOL).stringVal.equals(PROTOCOL_RTSP)){
			stream.setPlayerType(StreamingServer.StreamingServerPlayer.RTSP);
			// A stored port of 0 counts as unset, so 0 falls back to 10555.
			if (pref.find(PORT_RTSP).getInt() != 0) {
				stream.setServicePort(pref.find(PORT_RTSP).getInt());
			}
			else{
				stream.setServicePort(PORT_RTSP_DEFAULT);
			}
		}
		else{
			// Any protocol value other than "rtsp" selects HTTP.
			stream.setPlayerType(StreamingServer.StreamingServerPlayer.HTTP);
			if (pref.find(PORT_HTTP).getInt() != 0) {
				stream.setServicePort(pref.find(PORT_HTTP).getInt());
			}
			else{
				stream.setServicePort(PORT_HTTP_DEFAULT);
			}
		}
		
		// Video codec
		if (pref.getString(CODEC_TYPE).equals("MJPEG"))
			stream.setCodecType(StreamingServer.StreamingServerCodec.MJPEG);
		else
			stream.setCodecType(StreamingServer.StreamingServerCodec.H264);
		
		// Video resolution
		stream.setVideoWidth(resolution2Width(pref.getString(RESOLUTION)));
		stream.setVideoHeight(resolution2Height(pref.getString(RESOLUTION)));
		
		// Video bitrate
		stream.setBitStream(pref.getInteger(BITSTREAM));
		
		stream.setCameraOrientation(StreamingServer.CameraOrientation.none);
		
		// Audio enable
		
		boolean audioEnable = (pref.getInteger(ENABLE_AUDIO)==1);
		// Audio is on only when the stored integer is exactly 1.
		stream.setAudioEnable(audioEnable);
		
		// The audio codec is set only when audio is enabled; null or any name other than "G711"
		// selects G726.
		if(audioEnable){
			String codecName = pref.getString(CODEC_AUDIO_TYPE);
			if(codecName != null && codecName.equals("G711")){
				stream.setAudioCodecType(StreamingServer.StreamingServerAudioCodec.G711);
			}
			else{
				stream.setAudioCodecType(StreamingServer.StreamingServerAudioCodec.G726);
			}
		}
		
		// Service name
		if(pref.find(SERVICE_NAME).getString() != null)
			stream.setServiceName(pref.find(SERVICE_NAME).getString());
		else
			stream.setServiceName(SERVICE_NAME_DEFAULT);
		
		// Camera flip and rotate
		if(Static.isA33())
			stream.setCameraOrientation(StreamingServer.CameraOrientation.none);
		else
			stream.setCameraOrientation(StreamingServer.CameraOrientation.horizontalflip);
		
		// Allow using surfaceview
		stream.useSurfaceView(true);
		
		// The ONVIF server is restarted after the new settings are applied, if an instance exists.
		if(OnvifServer.getInstance() != null)
			OnvifServer.getInstance().restart();
		
	}
	
	public static void setEnabled(final boolean enabled) {
		if(IpdoorApplication.getInstance() == null)
    		return;
		final StreamingService stream = IpdoorApplication.getInstance().getStreamingService();
		if(stream == null)
			return;
		
		Activity activity = null;
		FrameLayout layout = null;
		
		// Targa is checked before Monitor; if neither activity is available, the method does
		// nothing.
		if (Static.isIpdoorTarga() && TargaActivity.getInstance() != null) {
			activity = TargaActivity.getInstance();
			layout = (FrameLayout) TargaActivity.getInstance().findViewById(R.id.targa_streaming_server);
		}
		else if (Static.isIpdoorMonitor() && MonitorActivity.getInstance() != null) {
			activity = MonitorActivity.getInstance();
			layout = (FrameLayout) MonitorActivity.getInstance().findViewById(R.id.monitor_streaming_server);
		}
		
		if (activity == null || layout == null)
			return;
		
		// A final copy is needed so the anonymous Runnable can capture the layout.
		final FrameLayout layout2 = layout;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed stop is only logged, so an enable still goes on to restart the stream.
				try {
					stream.stopStreaming();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (enabled) {
					// configure runs on the UI thread before the surface view is attached, so the
					// new settings apply to this start.
					configure();
					// Removing before adding keeps a repeated enable from adding the same view to
					// the layout twice.
					layout2.removeView(stream.getSurfaceView());
					layout2.addView(stream.getSurfaceView());
					stream.startStreaming();
				}
			}
		});
	}
	
	public static void configureSystemForStreamingService() {
		if(Static.isA33()) {
			ArrayList<String> commands = new ArrayList<String>();
			
			commands.add("busybox chmod 666 /dev/cedar_dev");
			// Incoming TCP traffic on port 554 is redirected to the default RTSP port 10555, even
			// if a different RTSP port is configured.
			commands.add("iptables -A PREROUTING -t nat -p tcp --dport 554 -j REDIRECT --to-port " +
					PORT_RTSP_DEFAULT);
			
			IpdoorConfig.execSystemProc(commands);
			// The commands are logged after they are passed to execSystemProc.
			for(String cmd : commands){
				Log.i("Ipdoor", cmd);
			}
		}		
		
	}
	
	/**
	 * Takes the part after the first "x", so "1280x720" gives 720; null, "abc" or a non-numeric
	 * part throws, is caught, and yields 600.
	 */
	private static int resolution2Height(String resString){
		try{
			String[] resSplit = resString.split("x");
			return Integer.parseInt(resSplit[1]);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 600;
	}
	
	/**
	 * Takes the part before the first "x", so "1280x720" gives 1280; unparsable or null input
	 * yields 800.
	 */
	private static int resolution2Width(String resString){
		try{
			String[] resSplit = resString.split("x");
			return Integer.parseInt(resSplit[0]);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 800;
	}
}
