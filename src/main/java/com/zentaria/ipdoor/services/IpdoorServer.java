/*
 * Runs a TCP command server on port 8000 through which peer devices read and change this device's
 * configuration, messages, outputs and VNC service state. getInstance replaces the single instance
 * and stops the previous listener first. start launches ServerThread, which accepts connections
 * and hands each one to a WorkerThread; the worker reads command lines, strips the system id
 * prefix with unsecure and passes the two-letter code to serverCmd. Codes starting with G answer
 * with serialized objects. Codes starting with S are acknowledged with a line and then receive a
 * serialized object filtered by openObjectInput, while a few codes use plain text lines instead.
 * secure and buildSocket give the sending side the matching prefix and socket settings.
 */
package com.zentaria.ipdoor.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zentaria.ipdoor.calllog.IpdoorCallLogs;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.ui.DBData;
import com.zentaria.ipdoor.ui.IpdoorActuatorsConfig;
import com.zentaria.ipdoor.ui.IpdoorBellsConfig;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.IpdoorLogo;
import com.zentaria.ipdoor.ui.IpdoorMessages;
import com.zentaria.ipdoor.ui.IpdoorMessagesInfo;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig;
import com.zentaria.ipdoor.ui.IpdoorPostits;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorRegistrationStatus;
import com.zentaria.ipdoor.ui.IpdoorRingsConfig;
import com.zentaria.ipdoor.ui.IpdoorStreaming;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.IpdoorTargaInfo;
import com.zentaria.ipdoor.ui.IpdoorTargaText;
import com.zentaria.ipdoor.ui.IpdoorVolume;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.utils.IpdoorLog;
import com.zentaria.ipdoor.utils.NetworkUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.onaips.vnc.IVncServer;

public class IpdoorServer {
	
	/**
	 * Both the listening ServerSocket and buildSocket use this port, so a device serves and
	 * reaches peers on the same number.
	 */
	public static final int IPDOOR_SERVER_PORT = 8000;
	
	// iPDOOR PROTOCOL
	public static final String GET_USERNAME_NS = "Gu";
	/**
	 * GU replies with the user name as a serialized String, while Gu (lowercase u) replies with it
	 * as a plain text line. regionMatches is case-sensitive, so the two never collide.
	 */
	public static final String GET_USERNAME = "GU";
	public static final String GET_TEMPERATURE = "GE";
	/**
	 * Excluded from object stream setup in serverCmd, because the reply is the exported network
	 * configuration written as text.
	 */
	public static final String GET_NETWORK_CONFIG = "GK";
	public static final String GET_SYSTEM_CONFIG = "GS";
	public static final String SET_SYSTEM_CONFIG = "SS";
	public static final String GET_BELLS_CONFIG = "GB";
	public static final String SET_BELLS_CONFIG = "SB";
	public static final String GET_TARGA_TEXT = "GX";
	public static final String SET_TARGA_TEXT = "SX";
	public static final String GET_MONITOR_CONFIG = "GO";
	public static final String SET_MONITOR_CONFIG = "SO";
	public static final String GET_PREFERENCES = "GP";
	public static final String GET_PREFERENCES_WITH_RESET = "GW";
	public static final String GET_PREFERENCES_STREAMING = "GZ";
	public static final String GET_POSTITS = "GT";
	public static final String GET_MESSAGES = "GM";
	public static final String GET_TARGA_INFO = "GI";
	public static final String GET_RINGS_CONFIG = "GG";
	public static final String GET_NAT_TYPE = "GN";
	public static final String GET_REGISTRATION_STATUS = "GR";
	public static final String GET_VNC_SERVER = "GV";
	public static final String GET_CALL_LOG = "GC";
	
	public static final String SET_PREFERENCES = "SP";
	public static final String SET_PREFERENCES_STREAMING = "SZ";
	public static final String SET_POSTITS = "ST";
	public static final String SET_RINGS_CONFIG = "SG";
	public static final String SET_RESET_CONFIG = "SF";
	public static final String SET_LOGTRACE = "SA";
	public static final String SET_EARLY_VIDEO_PORT = "SE";
	public static final String SET_DOMAIN_NAME = "SD";
	public static final String SET_VNC_SERVER = "SV";
	/**
	 * Excluded from object input setup, because the configuration arrives as text read from the
	 * raw socket stream.
	 */
	public static final String SET_NETWORK_CONFIG = "SK";
	public static final String SET_LOGOS = "SI";
	public static final String SET_TRANSPORT_PROTOCOL = "SR";
	
	/**
	 * Sets the config_locked preference; while it is true, unsecure rejects commands whose system
	 * id differs from this device's own.
	 */
	public static final String SET_CONFIGURATION_LOCKED = "SL";
	
	
	/**
	 * Starts with neither G nor S, so serverCmd opens no object streams and replies with a text
	 * line such as EA:2:1.
	 */
	public static final String GET_TARGA_ALARM = "EA";
	
	
	/**
	 * Also outside the G/S families; it gets no reply and reboots the device unless it runs as a
	 * mobile monitor.
	 */
	public static final String PLACE_A_REBOOT = "RE";
	
	/**
	 * Outside the G/S families too; the only reply is a single acknowledgment line after the
	 * deletion.
	 */
	public static final String SET_DELETE_MESSAGES = "DM";
	
	public static final String SET_ALARM_STATUS = "SH"; 
	
	public static final String SET_MASTER_BADGE_MODE = "SM";



	/**
	 * Its arguments travel in the command line, e.g. SU:3,1, yet as an S code it still goes
	 * through the object input setup in serverCmd.
	 */
	public static final String SET_OUTPUT = "SU";
	
	
	private static final String TAG = "IpdoorServer";
	/**
	 * Used only by buildSocket: 2 s to connect and 5 s per blocking read on the sending side.
	 * Sockets accepted by ServerThread get no read timeout here.
	 */
	private static final int CONNECT_TOUT = 2000;
	private static final int READ_TOUT = 5000;
	
	private Context context;
	private IpdoorDevice mySelf;
	/**
	 * The single current server; replaced by getInstance(Context, IpdoorDevice) and cleared by
	 * destroy.
	 */
	private static IpdoorServer instance;
	
	private Thread serverThread = null;
	private ServerSocket serverSocket = null;
	/**
	 * Filled asynchronously by VncServerConnection once bindVncServer's binding completes, and
	 * cleared when the service disconnects; null means no usable VNC service yet.
	 */
	public IVncServer vncService = null;
	private VncServerConnection vncServerConnection = null;
	
	
	private IpdoorServer(Context context, IpdoorDevice mySelf){
		this.context=context;
		this.mySelf=mySelf;
	}
	
	/**
	 * Prefixes a command with this device's system_id and a colon, e.g. id 42 and GS give 42:GS,
	 * which is the format unsecure expects on the receiving side.
	 */
	public static String secure(String cmd) {
		return IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id") + ":" + cmd;
	}
	
	/**
	 * Splits at the first colon only, so arguments may contain colons: 42:GM:bob yields GM:bob. A
	 * line without a colon, a non-numeric prefix or a null line throws, and WorkerThread treats
	 * that as a disconnect. The id is compared with system_id only when config_locked is set.
	 */
	private static String unsecure(String secure) throws Exception {
		String tmp[] = secure.split(":", 2);
		if(tmp.length<2)
			throw new Exception();
		int systemId = Integer.parseInt(tmp[0]);
		String cmd = tmp[1];
		if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "config_locked"))
		{
			if(systemId != IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id"))
				throw new Exception();
		}
		return cmd;
	}
	
	/**
	 * Sending-side counterpart of the server. It connects to a peer's port 8000 within the connect
	 * timeout and sets the read timeout, so a read from a silent peer fails after READ_TOUT
	 * instead of waiting indefinitely.
	 */
	public static Socket buildSocket(String serverAddr) throws IOException
	{
		InetSocketAddress sa = new InetSocketAddress(serverAddr, IPDOOR_SERVER_PORT);
		Socket socket = new Socket();
		socket.connect(sa, CONNECT_TOUT);
		socket.setSoTimeout(READ_TOUT);
		return socket;
	}
	
	/**
	 * Reads objects whose classes are this program's, java.lang's or java.util's, or arrays of
	 * them or of primitives; any other class that a peer names fails with InvalidClassException
	 * before it is loaded.
	 */
	public static ObjectInputStream openObjectInput(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// resolveClass runs for each class descriptor in the stream, so the classes of
				// nested fields and elements are checked as well as the top-level class.
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array && n.length() == 1) {
			return true;
		}
		if (array && n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.zentaria.ipdoor.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}
	
	/**
	 * Terminating the previous instance first closes its ServerSocket and unbinds VNC, which frees
	 * port 8000 before the new instance's start binds it again. Without that, ServerThread would
	 * hit a BindException, which reboots the device unless it is a mobile monitor.
	 */
	public static IpdoorServer getInstance(Context context, IpdoorDevice mySelf){
		if(instance!=null)
			instance.terminate();
		instance = new IpdoorServer(context, mySelf);
		return instance;
	}
	
	/**
	 * Only drops the static reference; the listener thread and the VNC binding are left as they
	 * are, so terminate must be called first to stop them.
	 */
	public void destroy()
	{
		instance = null;
	}
	
	public static IpdoorServer getInstance()
	{
		return instance;
	}
	
	public void setSelf(IpdoorDevice mySelf)
	{
		this.mySelf = mySelf;
	}
	
	/**
	 * Stops in a fixed order: unbind the VNC service, close the server socket, then wait for
	 * ServerThread to finish. The finally block clears both fields even if join is interrupted or
	 * close fails, so a later start creates a fresh thread.
	 */
	public void terminate(){
		Log.i("Ipdoor", "Stop IpdoorServer Network");
		if(vncServerConnection!=null)
		{
			if(context!=null)
				context.unbindService(vncServerConnection);
			vncServerConnection = null;
			vncService = null;
		}
		if(serverThread != null && serverSocket != null)
		{
			try
			{
				// Closing the socket makes the accept blocked in ServerThread throw, which ends
				// its loop and lets join return.
				serverSocket.close();
				serverSocket = null;
				if(serverThread == null)
					return;
				// Blocks the caller until the accept loop has exited; worker threads already
				// handling clients are not waited for.
				serverThread.join();
				serverThread = null;
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				serverSocket = null;
				serverThread = null;
			}
		}
	}
	
	/**
	 * Does nothing while serverThread is set, so repeated calls never start a second listener on
	 * the same port.
	 */
	public void start(){
		Log.i("Ipdoor", "Start IpdoorServer Network");
		if(serverThread == null)
		{
			serverThread = new Thread(new ServerThread());
			serverThread.start();
		}
	}
	
	/**
	 * Tearing everything down before starting ensures the port is released before the new
	 * ServerThread binds it.
	 */
	public void restart() {
		Log.i("Ipdoor", "Restart IpdoorServer Network");
		terminate();
		start();
	}
	
	/**
	 * Handles one command on an accepted socket. It sets up the streams that the command family
	 * needs, dispatches on the two-letter code (Targa-only codes first, then the shared chain) and
	 * finally closes the streams. Arguments, where present, start at index 3, after the code and
	 * one separator character.
	 */
	private void serverCmd(String cmd, Socket client) throws IOException {
        Log.d(TAG, cmd);
        if (cmd != null && client!=null) {
            OutputStream outputStream = client.getOutputStream();
            InputStream inputStream = client.getInputStream();
            ObjectOutputStream out = null;
            ObjectInputStream in = null;
            OutputStreamWriter osw =  new OutputStreamWriter(outputStream);
            
            // Auto-flush makes each println leave immediately, so every acknowledgment line
            // reaches the peer without an explicit flush.
            PrintWriter pout = new PrintWriter(new BufferedWriter(osw),  
            	        true);  
    	    // Reply objects need an ObjectOutputStream; Gu and GK are excluded because they answer
    	    // in plain text through osw and pout.
    	    if(cmd.regionMatches(0, "G", 0, 1) && !cmd.regionMatches(0, GET_USERNAME_NS, 0, 2) && !cmd.regionMatches(0, GET_NETWORK_CONFIG, 0, 2))
    	    {
                try {
                    out = new ObjectOutputStream(outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
    	    }
    	    else if(cmd.regionMatches(0, "S", 0, 1))
    	    {
                // First acknowledgment: a line holding a carriage return. It is written before the
                // ObjectInputStream is built, because that constructor blocks while reading the
                // peer's serialization header.
                pout.println("\r");
                // SK carries text rather than objects and reads the raw stream later. Every other
                // S code, including those whose arguments are in the command line, needs the peer
                // to send a serialization header at this point.
                if(!cmd.regionMatches(0, SET_NETWORK_CONFIG, 0, 2))
                {
	                try {
	                    in = openObjectInput(inputStream);
	                } catch (StreamCorruptedException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
                }
    	    }
    	    
    	    //////////////////////////////////////////////
    	    // Only Targa section
    	    if(Static.applType==0) {
    	    	// These codes appear only in this branch, so when applType is not 0 they pass
    	    	// through the later chain unmatched and get no reply.
    	    	if(cmd.regionMatches(0, GET_MESSAGES, 0, 2)) {
    	    		// The user name is everything after the code and separator, e.g. GM:bob gives
    	    		// bob; a reply is only produced when mySelf is set.
    	    		String userName = cmd.substring(3);
	        		IpdoorMessages messages = new IpdoorMessages();
	            	messages.setUsername(userName);
	            	if(mySelf==null)
	            		return;
	            	messages.setMySelf(mySelf.id);
	            	messages.getFromDB();
                    try {
                        out.writeObject(messages);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
	            } else if(cmd.regionMatches(0, GET_TARGA_INFO, 0, 2)) {
	        		String userName = cmd.substring(3);
	        		IpdoorMessages messages = new IpdoorMessages();
	            	messages.setUsername(userName);
	            	if(mySelf==null)
	            		return;
	            	messages.setMySelf(mySelf.id);
	            	messages.getFromDB();
	            	IpdoorMessagesInfo ipdoorMessagesInfo = messages.getInfo();
	            	IpdoorTargaInfo ipdoorTargaInfo = new IpdoorTargaInfo();
	            	ipdoorTargaInfo.messages = ipdoorMessagesInfo;
	            	HardwareManager hardwareManager = HardwareManager.getInstance();
	            	// The alarm state is hardware input 2; with no HardwareManager, the reply
	            	// reports no alarm.
	            	boolean alarm = (hardwareManager==null) ? false : hardwareManager.getInputStatus(2);
	            	ipdoorTargaInfo.alarm = alarm;
                    try {
                        out.writeObject(ipdoorTargaInfo);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
	            } else if(cmd.regionMatches(0, SET_DELETE_MESSAGES, 0, 2)) {
	            	// The message id follows the code, e.g. DM:15. The message is looked up before
	            	// deletion so that its bell can be notified afterwards. deleteFromDB runs even
	            	// when the lookup finds nothing, and in that case only the notification is
	            	// skipped.
	            	int msgId = Integer.parseInt(cmd.substring(3));
	            	IpdoorMessages messages = new IpdoorMessages();
		    		messages.getFromDB(1);
	    			IpdoorMessages.IpdoorMessage message = messages.findReadById(msgId);
	    			messages.deleteFromDB(context, msgId);
	    			if(message!=null)
	    				IpdoorMessages.notifyDeleteMessage(message.bell);
	        		pout.println("\r");
	            } else if(cmd.regionMatches(0, GET_TARGA_ALARM, 0, 2)) {
	            	HardwareManager hardwareManager = HardwareManager.getInstance();
	            	boolean alarm = (hardwareManager==null) ? false : hardwareManager.getInputStatus(2);
	            	// Text reply carrying the input number and its state, e.g. EA:2:1 when input 2
	            	// is active and EA:2:0 otherwise.
	            	String response = GET_TARGA_ALARM+":2:" + (alarm ? "1" : "0");
	            	osw.write(response + "\n");
	            	osw.flush();
	            } else if(cmd.regionMatches(0, GET_CALL_LOG, 0, 2)) {
	        		String userName = cmd.substring(3);
		            IpdoorCallLogs callLogs = new IpdoorCallLogs();
		            callLogs.setUsername(userName);
	            	if(mySelf==null)
	            		return;
		            callLogs.setMySelf(mySelf.id);
		            callLogs.getFromDB();
                    try {
                        out.writeObject(callLogs);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
	        	}
    	    }
            // Writes mySelf.userName as a serialized String through the object stream opened
            // above.
            if(cmd.regionMatches(0, GET_USERNAME, 0, 2)) {
                try {
                    out.writeObject(mySelf.userName);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(cmd.regionMatches(0, GET_USERNAME_NS, 0, 2)) {
            	// Plain text variant: the name followed by a newline, with no serialization
            	// header.
            	osw.write(mySelf.userName + "\n");
            	osw.flush();
            } else if(cmd.regionMatches(0, GET_TEMPERATURE, 0, 2)) {
            	String temp = "";
            	HardwareManager hardwareManager = HardwareManager.getInstance();
            	// The value -10000.0 leaves the reply empty. Any other reading is formatted with
            	// at most one decimal, e.g. 21.46 gives 21.5 and 20.0 gives 20.
            	if(hardwareManager!=null && hardwareManager.getTemperature()!=-10000.0) {
                	DecimalFormat df = new DecimalFormat("#.#");
            		temp = df.format(hardwareManager.getTemperature());
            	}
                try {
                    out.writeObject(temp);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            	
            } else if(cmd.regionMatches(0, GET_SYSTEM_CONFIG, 0, 2)) {
	        	try {
	        		IpdoorSystemConfig config = new IpdoorSystemConfig();
	        		config.getFromDB();
                    out.writeObject(config);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(cmd.regionMatches(0, SET_SYSTEM_CONFIG, 0, 2)) {
	        	try {
	        		// Reads the peer's system configuration, acknowledges it a second time and
	        		// saves it. It then refreshes the monitor screen and, when Static.targa
	        		// exists, its bells and proxy, before applying any pending display name.
	        		IpdoorSystemConfig ipdoorSystemConfig = (IpdoorSystemConfig) in.readObject();
	        		pout.println("\r");
	    			ipdoorSystemConfig.saveToDB();
	    			MonitorActivity monitor = MonitorActivity.getInstance();
	    			if(monitor!=null) {
	    				monitor.refreshAfterReconfig();
	    			}
	        		if(Static.targa!=null) {
	        			Static.targa.refreshBells();
	        			Static.targa.refreshIpdoorProxy();
	        		}
	    			// A non-empty pending my_default_display_name replaces the name of each device
	    			// entry that isMe. The configuration is re-exported only when a name actually
	    			// changes.
	    			boolean reExport=false;
	    			String myDefaultDisplayName = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS,
	    					"my_default_display_name");
	    			if(myDefaultDisplayName!=null && !myDefaultDisplayName.equals(""))
	    			{
	    				for(IpdoorSystemConfig.SystemConfigDevice systemDevice : ipdoorSystemConfig.devices)
	    				{
	    					if(systemDevice.isMe())
	    					{
	    						if(!systemDevice.displayName.equals(myDefaultDisplayName))
	    						{
	    							systemDevice.displayName = myDefaultDisplayName;
	    							reExport=true;
	    						}
	    					}
	    				}
	    				if(reExport)
	    				{
	    					// The version is raised once before distribution, so every receiver
	    					// gets the same newer number. The self entry is saved locally again,
	    					// and other own, non-foreign Ipdoor devices receive the configuration
	    					// over the network. An IOException for one device is logged, and the
	    					// loop continues with the next device.
	    					synchronized(ipdoorSystemConfig)
	    					{
	    						ipdoorSystemConfig.version++;
	    						for(IpdoorSystemConfig.SystemConfigDevice systemDevice : ipdoorSystemConfig.devices)
		    					{
		    						try
		    						{
		    							if(systemDevice.isMe())
		        							ipdoorSystemConfig.saveToDB();
			    						else if(systemDevice.isIpdoorDevice() && !systemDevice.isForeignIpdoorDevice())
			    						{
			    							ipdoorSystemConfig.send(systemDevice.getAddress());
			    						}
		    						}
		    						catch(IOException e)
			    					{
			    						e.printStackTrace();
			    					}
		    					}
	    					}
	    				}
	    				// Cleared whenever it was non-empty, whether or not a name changed, so the
	    				// override is applied only once.
	    				IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS,
    							"my_default_display_name", "");
	    			}
	    			
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_BELLS_CONFIG, 0, 2)) {
	        	try {
	        		IpdoorBellsConfig config = new IpdoorBellsConfig();
	        		config.getFromDB();
                    out.writeObject(config);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            	
            } else if(cmd.regionMatches(0, SET_BELLS_CONFIG, 0, 2)) {
	        	try {
	        		// Same acknowledgment pattern as SS; after saving, only the bells of
	        		// Static.targa are refreshed.
	        		IpdoorBellsConfig ipdoorBellsConfig = (IpdoorBellsConfig) in.readObject();
	        		pout.println("\r");
	    			ipdoorBellsConfig.saveToDB();
	    			if(Static.targa!=null)
	    				Static.targa.refreshBells();
	        	} catch (StreamCorruptedException e) {  
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, SET_LOGOS, 0, 2)) {
            	try {
            		// Saves the received logo, then briefly shows the preview on a Targa, but only
            		// when it has no calls in progress.
            		IpdoorLogo logo = (IpdoorLogo) in.readObject();
            		pout.println("\r");
            		logo.saveToDest(context);
            		if(Static.isIpdoorTarga() && LinphoneManager.getLc().getCallsNb()==0)
            		{
            			if(TargaActivity.getInstance()!=null)
            			{
            				TargaActivity.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TargaActivity.getInstance().showPreview(true);
								}});
            				// The preview is hidden again 500 ms later. The task cancels its own
            				// Timer, so the timer thread ends after this single run.
            				final Timer t = new Timer();
            				t.schedule(new TimerTask() {
								@Override
								public void run() {
									t.cancel();
									TargaActivity.getInstance().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											TargaActivity.getInstance().showPreview(false);
										}});
								}
            				}, 500);
            			}
            		}
            	} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, SET_EARLY_VIDEO_PORT, 0, 2)) {
            	// Applies only on devices that are not a Targa.
            	if(!Static.isIpdoorTarga())
            	{
            		IpdoorConfig ipc = IpdoorConfig.getInstance();
            		String ip = null;
            		// Finds this device's own address. With addressMode 1 it comes from the
            		// contact row whose host name is myHostName; otherwise it comes from wlan0
            		// when wifiMode is 1 or from eth0 when wifiMode is 0. Other wifiMode values
            		// leave it empty.
            		if(ipc.addressMode==1)
            		{
            			Cursor cursor = Static.dataBase.query("contact", new String[]{"_id", "contact_host_name", "contact_ip_addr"},
		            			"contact_host_name=?", new String[]{String.valueOf(ipc.myHostName)}, null, null, null);
		            	if(cursor.moveToFirst()) {
		            		ip = cursor.getString(cursor.getColumnIndex("contact_ip_addr"));
		            	}
		            	cursor.close();
            		}
            		else
            		{
            			if(ipc.wifiMode==1)
            				ip = NetworkUtils.getIPAddress(true, "wlan0");
            			if(ipc.wifiMode==0)
            				ip = NetworkUtils.getIPAddress(true, "eth0");
            		}
            		if(ip==null)
            			ip = "";
            		// Ignore the command when it comes from this device's own address
            		if(!ip.equals(client.getInetAddress().getHostAddress()))
            		{
		            	// The port follows the code, e.g. SE:5000 sets 5000, and a non-numeric
		            	// argument sets 0 instead. Either way, the finally block restarts the
		            	// early video stream of the current call, if there is one.
		            	String pars = cmd.substring(3);
		               	LinphoneCore mLc = LinphoneManager.getLc();
		               	if(mLc !=null) {
		               		try {
		               			mLc.setEarlyVideoPort(Integer.valueOf(pars));
		               		} catch (NumberFormatException e) {
		               			mLc.setEarlyVideoPort(0);
		               			e.printStackTrace();
		               		} finally {
		               			if(mLc.getCurrentCall()!=null)
		               				mLc.getCurrentCall().restartEarlyVideoStream();
		               		}
		               	}
            		}
            	}
            } else if(cmd.regionMatches(0, PLACE_A_REBOOT, 0, 2)) {
            	// Nothing is sent back; the reboot happens unless this is a mobile monitor.
            	if(!Static.isIpdoorMobileMonitor())
            		Utils.rebootDevice();
            } else if(cmd.regionMatches(0, GET_MONITOR_CONFIG, 0, 2)) {
	        	try {
	        		IpdoorMonitorConfig config = new IpdoorMonitorConfig();
	        		config.getFromDB();
                    out.writeObject(config);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            	
            } else if(cmd.regionMatches(0, SET_MONITOR_CONFIG, 0, 2)) {
	        	try {
	        		IpdoorMonitorConfig ipdoorMonitorConfig = (IpdoorMonitorConfig) in.readObject();
	        		pout.println("\r");
	    			// A null object is acknowledged but not saved, and the monitor screen is not
	    			// refreshed.
	    			if(ipdoorMonitorConfig==null)
	    				return;
	    			ipdoorMonitorConfig.saveToDB();
	    			MonitorActivity monitor = MonitorActivity.getInstance();
	    			if(monitor!=null) {
	    				monitor.refreshAfterReconfig();
	    			}
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_PREFERENCES, 0, 2)) {
	        	try {
	        		IpdoorPreferences preferences = new IpdoorPreferences();
	        		preferences.getModifiableFromDB();
                    out.writeObject(preferences);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            	
            } else if(cmd.regionMatches(0, GET_PREFERENCES_STREAMING, 0, 2)) {
	        	try {
	        		IpdoorPreferences preferences = new IpdoorPreferences();
	        		// Loads the enable_rtsp entry of the streaming group, passing false, and sends
	        		// that preferences object; SZ saves it back and switches streaming to the
	        		// saved value.
	        		preferences.getFromDBOR(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING, "enable_rtsp", false);
                    out.writeObject(preferences);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(cmd.regionMatches(0, SET_PREFERENCES_STREAMING, 0, 2)) {
	        	try {
	        		IpdoorPreferences preferences = (IpdoorPreferences) in.readObject();
	        		pout.println("\r");
	    			if(preferences!=null)
	    			{
	    				preferences.saveToDB();
	    				IpdoorStreaming.setEnabled(preferences.getBoolean("enable_rtsp"));
	    			}
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_PREFERENCES_WITH_RESET, 0, 2)) {
	        	try {
	        		// Resets the stored preferences, reloads them all and applies them with
	        		// setConf. It then reloads only the modifiable subset, so the reply carries
	        		// the same selection as GP.
	        		DBData.resetPreferences(Static.dataBase, true);
	        		IpdoorPreferences preferences = new IpdoorPreferences();
	        		preferences.getFromDB();
	    			preferences.setConf();

	        		preferences.getModifiableFromDB();
                    out.writeObject(preferences);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            	
            } else if(cmd.regionMatches(0, SET_PREFERENCES, 0, 2)) {
	        	try {
	        		IpdoorPreferences preferences = (IpdoorPreferences) in.readObject();
	        		pout.println("\r");
	    			if(preferences==null)
	    				return;
	    			preferences.saveToDB();
	    			// setConf is called after saveToDB, so it acts on the values just received.
	    			preferences.setConf();
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_POSTITS, 0, 2)) {
	        	try {
	        		IpdoorPostits postits = new IpdoorPostits();
	        		// The contact id follows the code, e.g. GT:12. A non-numeric id throws
	        		// NumberFormatException, which escapes this handler and ends the connection in
	        		// WorkerThread.
	        		int contactId = Integer.parseInt(cmd.substring(3));
	        		postits.getFromDBForContact(contactId);
                    out.writeObject(postits);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
	        } else if(cmd.regionMatches(0, SET_POSTITS, 0, 2)) {
	        	try {
	        		IpdoorPostits postits = (IpdoorPostits) in.readObject();
	        		pout.println("\r");
	    			if(postits==null)
	    				return;
	    			postits.saveToDB();
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_TARGA_TEXT, 0, 2)) {
	        	try {
	        		IpdoorTargaText text = new IpdoorTargaText();
	        		text.readFromDB();
                    out.writeObject(text);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
	        } else if(cmd.regionMatches(0, SET_TARGA_TEXT, 0, 2)) {
	        	try {
	        		IpdoorTargaText text = (IpdoorTargaText) in.readObject();
	        		pout.println("\r");
	    			if(text==null)
	    				return;
	    			text.saveToDB();
	    			if(Static.targa!=null)
	    				Static.targa.refreshText();
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_RINGS_CONFIG, 0, 2)) {
	        	try {
	        		IpdoorRingsConfig rings = new IpdoorRingsConfig();
	        		rings.readFromDB();
                    out.writeObject(rings);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(cmd.regionMatches(0, SET_RINGS_CONFIG, 0, 2)) {
	        	try {
	        		IpdoorRingsConfig rings = (IpdoorRingsConfig) in.readObject();
	        		pout.println("\r");
	    			if(rings==null)
	    				return;
	    			rings.saveToDB();
	    			if(LinphoneManager.getInstance()!=null)
	    				IpdoorVolume.setVolumePerc(2, rings.volumePerc);
	                MonitorActivity monitor = MonitorActivity.getInstance();
	                if(monitor!=null) {
	                	monitor.refreshRings();
	                }
	        	} catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(cmd.regionMatches(0, GET_NETWORK_CONFIG, 0, 2)) {
            	// The network configuration goes out as text through pout, since no object stream
            	// was opened for GK.
            	String networkConfig = ConfigImportExport.exportNetworkConfig(null);
            	pout.print(networkConfig);
            	pout.flush();
            } else if(cmd.regionMatches(0, SET_NETWORK_CONFIG, 0, 2)) {
        		// Reads the body as text from the raw socket stream and imports it; no
        		// acknowledgment beyond the initial line is sent.
        		String networkConfig = Utils.readTextInputStream(inputStream);
            	ConfigImportExport.importNetworkConfig(networkConfig, null);
            } else if(cmd.regionMatches(0, SET_OUTPUT, 0, 2)) {
            	// The arguments are index,value, e.g. SU:3,1 gives par[0]=3 and par[1]=1.
            	String pars = cmd.substring(3);
            	String par[] = pars.split(",");
            	boolean done=false;
            	if(Static.isIpdoorTarga() && Static.targa!=null)
            	{
            		// On a Targa, an actuator at that index that is mapped to a relay device
            		// (relayId other than -1) is switched by an HTTP request to that device, and
            		// par[1] is not used.
            		IpdoorActuatorsConfig.IpdoorActuator actuator = Static.targa.ipdoorActuators.getByIndex(Integer.parseInt(par[0]));
            		Log.i("Ipdoor", "Setting relay: " + (actuator!=null ? actuator.name : null));
            		if(actuator!=null && actuator.relayId!=-1)
            		{
            			if(Static.targa.devices!=null)
	            		{
		            		IpdoorDevice device = Static.targa.devices.getById(actuator.relayId);
		            		if(device!=null)
		            		{
		        		   		new IpdoorHttpClient(device).execute();
		        		   		done=true;
		            		}
		            		else
		            			Log.e("Ipdoor", "Relay id " +actuator.relayId +" not found");
	            		}
            		}
            	}
            	// When no relay request was made, the local hardware output par[0] is set to
            	// par[1].
            	if(!done)
            	{
            		HardwareManager.getInstance().setOutput(Integer.parseInt(par[0]), Integer.parseInt(par[1]));
            	}
            } else if(cmd.regionMatches(0, SET_ALARM_STATUS, 0, 2)) {
            	// The arguments are state,input: SH:1,2 simulates input 2 becoming active, and any
            	// first value other than 1 means inactive. The command is echoed back as a text
            	// line.
            	String pars = cmd.substring(3);
            	String par[] = pars.split(",");
            	boolean z = (Integer.parseInt(par[0])==1);
            	int inputIndex = Integer.parseInt(par[1]);
            	HardwareManager.getInstance().simulateInputActivation(inputIndex, z);
               	osw.write(cmd + "\n");
               	osw.flush();
           } else if(cmd.regionMatches(0, GET_NAT_TYPE, 0, 2)) {
            	try {
            		// Everything after the code is passed to detectNatType, and the result is
            		// returned as a serialized Integer.
            		Integer natType = LinphoneManager.getLc().detectNatType(cmd.substring(3));
                    out.writeObject(natType);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
         	
           } else if(cmd.regionMatches(0, GET_REGISTRATION_STATUS, 0, 2)) {
        	   // Sends the current registration status object unchanged.
        	   IpdoorRegistrationStatus status = IpdoorRegistrationStatus.getInstance();
			   out.writeObject(status);
 			   out.flush();
           } else if(cmd.regionMatches(0, SET_RESET_CONFIG, 0, 2)) {
        	   // SF:7 sets system_config_version to 7 and deletes every contact row, then
        	   // refreshes the monitor and the Targa bells. No reply is written.
        	   int version = Integer.parseInt(cmd.substring(3));
        	    IpdoorPreferences pref = new IpdoorPreferences();
        	    pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
        	    pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version", version);
        	    Static.dataBase.delete("contact", null, null);
        	    
        	    MonitorActivity monitor = MonitorActivity.getInstance();
				if(monitor!=null) {
					monitor.refreshAfterReconfig();
				}
				if(Static.targa!=null) {
					Static.targa.refreshBells();
				}
           } else if(cmd.regionMatches(0, SET_VNC_SERVER, 0, 2)) {
	        	// bindService delivers its connection callback asynchronously, so right after a
	        	// first bind vncService may still be null and the command ends without effect.
	        	// Once bound, SV:1 starts the server and any other number stops it.
	        	if(vncService==null)
	        		bindVncServer();
	        	if(vncService==null)
	        		return;
	        	int status = Integer.parseInt(cmd.substring(3));
	        	try {
		        	if(status==1)
		        		vncService.start();
		        	else
		        		vncService.stop();
	        	} catch (RemoteException e) {
					e.printStackTrace();
				}
           } else if(cmd.regionMatches(0, GET_VNC_SERVER, 0, 2)) {
	        	// Follows the same binding rule as SV. Once bound, the reply is Integer 1 when the
	        	// VNC server is running and 0 otherwise.
	        	if(vncService==null)
	        		bindVncServer();
	        	if(vncService==null)
	        		return;
	        	try {
	        		Integer vncServerStatus = (vncService.isRunning() ? 1 : 0);
                    out.writeObject(vncServerStatus);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
				}
           } else if(cmd.regionMatches(0, SET_MASTER_BADGE_MODE, 0, 2)) {
            	// Only the exact argument 0 means false; SM:1 or any other text means true.
            	boolean val = cmd.substring(3).equals("0") ? false : true;
            	if(Static.targa!=null)
            		Static.targa.nfcMasterConf(val);
           } else if(cmd.regionMatches(0, SET_DOMAIN_NAME, 0, 2)) {
	 		  	// Stores the argument as domain_name in the IPDOOR preference group and applies it
	 		  	// with setConf.
	 		  	String domainName = cmd.substring(3);
	 		  	IpdoorPreferences preferences = new IpdoorPreferences();
	        	preferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
	        	preferences.setString("domain_name", domainName);
	    		preferences.setConf();
          } else if(cmd.regionMatches(0, SET_TRANSPORT_PROTOCOL, 0, 2)) {
	 		  	// A missing or non-numeric argument leaves 0, e.g. SR:1 stores 1 and SR:x stores 0
	 		  	// under PREFERENCE_USE_SIP_TCP.
	 		  	int val=0;
	 		  	try{
	 		  		val = Integer.parseInt(cmd.substring(3));
	 		  	}
	 		  	catch(Exception e)
	 		  	{
	 		  		// keep the default value
	 		  	}
	 		  	IpdoorPreferences preferences = new IpdoorPreferences();
	        	preferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
	        	preferences.setInteger(IpdoorPreferences.PREFERENCE_USE_SIP_TCP, val);
	    		preferences.setConf();
        } 
          else if(cmd.regionMatches(0, SET_CONFIGURATION_LOCKED, 0, 2)) {
 		  	// Parsed the same way as SR; the value goes to config_locked, which unsecure reads as
 		  	// a boolean to decide whether to compare system ids. setConf is not called here.
 		  	int val=0;
 		  	try{
 		  		val = Integer.parseInt(cmd.substring(3));
 		  	}
 		  	catch(Exception e)
 		  	{
 		  		// keep the default value
 		  	}
 		  	IpdoorPreferences preferences = new IpdoorPreferences();
        	preferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
        	preferences.setInteger("config_locked", val);
         } 
          else if(cmd.regionMatches(0, SET_LOGTRACE, 0, 2)) {
        	  // Starts a ReportSender with mode 2; nothing is sent back to the peer.
        	  new ReportSender(context, 2).send();
        	  
          }
            // Mirrors the setup at the top: the object stream exists only for G codes other than
            // Gu and GK, and the object input only for S codes other than SK.
            if(cmd.regionMatches(0, "G", 0, 1) && !cmd.regionMatches(0, GET_USERNAME_NS, 0, 2) && !cmd.regionMatches(0, GET_NETWORK_CONFIG, 0, 2))
            {
	            try {
	                out.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
            }
            else if(cmd.regionMatches(0, "S", 0, 1) && !cmd.regionMatches(0, SET_NETWORK_CONFIG, 0, 2))
            {
            	try {
	                in.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
            	
            }
            // Closing a socket's input or output stream closes the socket itself. After a normal
            // return, the next readLine in WorkerThread therefore fails and that connection ends.
            pout.close();
            osw.close();
            inputStream.close();
            outputStream.close();
        }
    }
	
	/**
	 * Owns the listening socket: it accepts connections on port 8000 and starts one WorkerThread
	 * per client, so a slow command does not hold up other peers.
	 */
	private class ServerThread implements Runnable {
        public void run() {
            Log.d(TAG, "Thread started");
            try {
            	serverSocket = new ServerSocket(IPDOOR_SERVER_PORT);
                Socket client;
                // accept blocks until a client arrives; the close in terminate makes it throw
                // IOException, which ends the loop.
                while ((client = serverSocket.accept()) != null) {
                    Log.d(TAG, "Connected");
                    new Thread(new WorkerThread(client)).start();
                }
            } catch (BindException e) {
            	e.printStackTrace();
            	// A port already in use makes the device log the reason and reboot, except on a
            	// mobile monitor, where only the stack trace is printed.
            	if(!Static.isIpdoorMobileMonitor())
            	{
                    IpdoorLog.getInstance().add(2, "Server Socket bind exception. Reboot.");
            		Utils.rebootDevice();
            	}
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads newline-terminated command lines from one client and runs them in order until one
         * fails or the socket is gone.
         */
        private class WorkerThread implements Runnable {
            private Socket client;
            public WorkerThread(Socket client){
                this.client = client;             
            }
            public void run(){
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    boolean connected=true;
                    while(connected)
                    {
                    	try
                    	{
                    		String tmp = in.readLine(); 
                    		// A null line at end of stream, a missing colon or a wrong system id
                    		// while locked all throw here. Any exception, including one from
                    		// serverCmd, ends the loop.
                    		String cmd = unsecure(tmp);
                    		if(cmd!=null)
                    			serverCmd(cmd, client);
                    		else
                    			connected=false;
                    	}
                        catch(Exception e)
                    	{
                    		connected=false;
                    		Log.d(TAG, "Disconnected");
                    	}
                    }
                    // Reached once the loop ends, closing the client whether or not serverCmd
                    // already closed its streams.
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	/**
	 * Binds at most once: a call while vncServerConnection is set returns false without binding
	 * again. The intent targets the ServerManager service in the org.onaips.vnc package with
	 * remote_binding set, and vncService stays null until onServiceConnected runs.
	 */
	public boolean bindVncServer() {
		boolean ret=false;
		if(vncServerConnection==null)
		{
			vncServerConnection = new VncServerConnection();
			Intent i = new Intent();
			i.setClassName("org.onaips.vnc", "org.onaips.vnc.ServerManager");
			i.putExtra("remote_binding", "true");
			ret = context.bindService(i, vncServerConnection, Context.BIND_AUTO_CREATE);
			Log.d(getClass().getSimpleName(), "bindService()");
		}
		return ret;
	}
	
	/**
	 * Returns true only when vncService was already available and the remote start or stop call
	 * did not throw. A call that triggers the first bind may return false, because the binding
	 * completes later.
	 */
	public boolean setVNC(boolean start)
	{
		boolean z=false;
		if(vncService==null)
			bindVncServer();
		if(vncService!=null)
        	try
        	{
	        	if(start)
	        		vncService.start();
	        	else
	        		vncService.stop();
	        	z=true;
        	}
        	catch (RemoteException e)
        	{
        		e.printStackTrace();
        	}
		return z;
	}	
 
    /**
     * Bridges Android's binding callbacks to vncService; the callbacks arrive on the main thread,
     * while serverCmd reads the field from worker threads.
     */
    private class VncServerConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder boundService ) {
            // Wraps the binder in the IVncServer proxy that SV, GV and setVNC call.
            vncService = IVncServer.Stub.asInterface((IBinder) boundService);
            Log.d(getClass().getSimpleName(), "onServiceConnected()");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared when the service goes away. vncServerConnection stays set, so bindVncServer
            // does not bind again, and Android reconnects this same connection when the service
            // restarts, which sets vncService again.
            vncService = null;
            Log.d(getClass().getSimpleName(), "onServiceDisconnected");
        }
    }
 
}
