/*
 * Decides, when it is constructed, whether a device can be called directly on the local network or
 * must be reached through its proxy subscription, and fills sipUrl, stunServer and the local flag
 * with the result. For native and monitor devices it checks the stored proxies, the address and
 * two preferences, then opens a TCP connection and asks the device for its user name; only a
 * matching reply makes it local. Foreign devices are probed with InetAddress.isReachable instead.
 * Every remote outcome takes the identity and STUN server of the first stored proxy, or leaves
 * sipUrl null when none exists. remoteIsLocal separately maps an incoming call back to a known
 * device.
 */
package com.zentaria.ipdoor.services;

import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.IpdoorDevices;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorProxies;
import com.zentaria.ipdoor.ui.Static;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;

public class DeviceLocator
{
	private static final String TAG = DeviceLocator.class.getSimpleName();
    /**
     * Milliseconds, used as the limit for name resolution, connect, socket reads and isReachable
     * alike.
     */
    private static final int LOCATE_TIMEOUT = 3020;
    public String sipUrl = null;
    public String stunServer = null;
    private boolean localDevice = false;
    /**
     * Monitors with a local proxy answer on this port; other native devices are queried on port
     * 8000.
     */
    private static final int LOCAL_PROXY_SERVER_PORT = 8002;
    
    public DeviceLocator(IpdoorDevice d)
    {
    	forceLocalIfNotRegistered = false;
    	device = d;
    	locatorInitialize();
    }
    
    /**
     * Field initializers run before either constructor body, so this is set before
     * locatorInitialize reads it.
     */
    private boolean forceLocalIfNotRegistered = false;
    public DeviceLocator(IpdoorDevice d, boolean forceLocalIfNotRegistered)
    {
    this.forceLocalIfNotRegistered = forceLocalIfNotRegistered;
    	device = d;
    	locatorInitialize();
    }
    
    public boolean
    isLocalDevice()
    {
    	return localDevice;
    }
    
    IpdoorDevice device;
    /**
     * Runs from both constructors after device is assigned; device must be non-null because its
     * user name is read first.
     */
    private void locatorInitialize()
    {
		Log.i(TAG, "Locator called " + device.userName);
    	
    	if (device.isIosMonitor() || device.isMonitorWithLocalProxy() ||
    			(device.isIpdoorDevice() && !device.isForeignIpdoorDevice()))
    	{
    		// When forced, a device with no proxy subscription is taken as local without any
    		// network probe, since there is no remote route to fall back on.
    		if (true == forceLocalIfNotRegistered)
    		{
	    		IpdoorProxies proxies = new IpdoorProxies();
	    		proxies.getFromDB(device.id);
	    		if (proxies.items.isEmpty())
	    		{
	    			Log.i(TAG, "Device has no proxy subscription: device is local");
	    			sipUrl = device.getSipUrl();
	    			stunServer = null;
	    			localDevice = true;
	    			return;
	    		}
    		}

    		// Without an address there is nothing to probe, so the proxy route is used.
    		if (device.getAddress() == null || device.getAddress().length() == 0)
    		{
    			Log.i(TAG, "Device address is null, consider it as non local");
    			itIsNotLocalDevice();
    			return;
    		}

    		// On a fixed device with SIPS enabled, direct calls are not possible, so every device
    		// is treated as remote.
    		if (!Static.isIpdoorMobileMonitor() &&
    				IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, 
				IpdoorPreferences.PREFERENCE_USE_SIPS))
    		{
    			Log.i(TAG, "Using TLS on a fixed device, cannot do direct local calls, consider all other devices to be remote");
    			itIsNotLocalDevice();
    			return;
    		}

    		// On this device type the enable_only_local_devices setting makes every native device
    		// local with no probe.
    		if (Static.isIpdoorTarga() && 1 ==
				IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, 
				"enable_only_local_devices"))
    		{
    			sipUrl = device.getSipUrl();
    			stunServer = null;
    			localDevice = true;
    			return;
    		}

    		Socket clientSocket = null;
    		PrintWriter outServer = null;
    		try
    		{
    			clientSocket = null;
    			outServer = null;
    			
    			Log.i(TAG, "Trying to locate device " + device.getAddress());
    			
    			long start = System.currentTimeMillis();

    			// Resolution waits at most LOCATE_TIMEOUT; an unresolved name throws
    			// UnknownHostException, which is an IOException and lands in the remote branch
    			// below.
    			InetAddress address = new IpdoorDnsResolverAsync(device.getAddress(), LOCATE_TIMEOUT).getByName();
    			
    			long stop = System.currentTimeMillis();
    			Log.d(TAG, "Resolve time: " + (stop - start));

    			String cmd;
    			InetSocketAddress sockaddr = null;
    			// Monitors get "Gu?" plus the user name on port 8002 and answer with a text line;
    			// other devices get "GU" on port 8000 and answer with a serialized String.
    			if (device.isIosMonitor() || device.isMonitorWithLocalProxy())
    			{
        			cmd = "Gu?" + device.userName + "\r";
        			sockaddr = new InetSocketAddress(address, LOCAL_PROXY_SERVER_PORT);
    			}
    			else
    			{
        			cmd = "GU\r";
        			sockaddr = new InetSocketAddress(address, 8000);
    			}
    			clientSocket = new Socket();
    			start = System.currentTimeMillis();
    			clientSocket.connect(sockaddr, LOCATE_TIMEOUT);
    			// Without a read timeout a silent peer would block construction indefinitely.
    			clientSocket.setSoTimeout(LOCATE_TIMEOUT);
    			stop = System.currentTimeMillis();
    			Log.d(TAG, "Connect time: " + (stop - start));
    			start = System.currentTimeMillis();
    			outServer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
    					clientSocket.getOutputStream())), true);
    			outServer.println(IpdoorServer.secure(cmd));

    			String ret;
    			if (device.isIosMonitor() || device.isMonitorWithLocalProxy())
    			{
        			BufferedReader objin = new BufferedReader(
        					new InputStreamReader(clientSocket.getInputStream()));
        			// readLine returns null at end of stream, and equals(null) is false, so an
        			// empty reply counts as remote.
        			ret = objin.readLine();
        			objin.close();
    			}
    			else
    			{
        			// Only java.lang.String may be deserialized; any other class or a proxy throws
        			// InvalidClassException, an IOException, so the device is treated as remote.
        			ObjectInputStream objin = new ObjectInputStream(
        					clientSocket.getInputStream())
        			{
        				@Override
        				protected Class<?> resolveClass(ObjectStreamClass desc)
        						throws IOException, ClassNotFoundException
        				{
        					if (!String.class.getName().equals(desc.getName()))
        					{
        						throw new InvalidClassException(desc.getName(), "Unexpected class in locate reply");
        					}
        					return super.resolveClass(desc);
        				}

        				@Override
        				protected Class<?> resolveProxyClass(String[] interfaces)
        						throws IOException, ClassNotFoundException
        				{
        					throw new InvalidClassException("Unexpected proxy class in locate reply");
        				}
        			};
        			ret = (String) objin.readObject();
        			objin.close();
    			}
    			
    			stop = System.currentTimeMillis();
    			Log.d(TAG, "Read time: " + (stop - start));
    			
    			// The reply must be exactly the stored user name; any other text, for example from
    			// a different host at the same address, means remote.
    			if (device.userName.equals(ret))
    			{
    				Log.i(TAG, "Device username matches: device is local");
    				sipUrl = device.getSipUrl();
    				stunServer = null;
    				localDevice = true;
    			}
    			else
    			{
    				Log.i(TAG, "Device username does not match (" + device.userName + "," + ret + "): device is remote");
    				itIsNotLocalDevice();
    			}
    		}
    		catch (IOException e)
    		{
    			Log.i(TAG, "Cannot connect: device is remote");
    			e.printStackTrace();
    			itIsNotLocalDevice();
    		}
    		catch (ClassNotFoundException e)
    		{
    			itIsNotLocalDevice();
    		}
    		finally
    		{
    			// Runs on every path, so the socket and writer are closed whether the probe
    			// succeeded or threw.
    			if (clientSocket != null)
    			{
    				try
    				{
    					clientSocket.close();
    				}
    				catch (IOException e)
    				{
    					e.printStackTrace();
    				}
    				clientSocket = null;
    			}
    			if (outServer != null)
    			{
    				outServer.close();
    				outServer = null;
    			}
    		}
    	}
    	else // foreign device
    	{
    		Log.i(TAG, "Locate foreign device");
    		locateForeignDevice();
    		return;
    	}
   	}
    
    /**
     * Switches to the proxy route using the first stored subscription. With no subscription sipUrl
     * becomes null and stunServer keeps its current value.
     */
    private void itIsNotLocalDevice()
    {
    	localDevice = false;
    	IpdoorProxies proxies = new IpdoorProxies();
    	proxies.getFromDB(device.id);
    	if (proxies.items.isEmpty())
    	{
    		sipUrl = null;
    		Log.w(TAG, "sipUrl=null and returning");
    		return;
    	}
    	IpdoorProxies.IpdoorProxy p = proxies.items.get(0);
    	sipUrl = p.identity;
    	stunServer = p.stunServer;
    }
    
    /**
     * Unlike the native path, a missing proxy subscription here always means local. Addresses
     * starting with "ForeignIpdoor-" are not probed; a failed or throwing reachability check falls
     * through to the proxy route.
     */
    private void locateForeignDevice()
    {
    	Log.i(TAG, "Trying to locate foreign device");
    	IpdoorProxies proxies = new IpdoorProxies();
    	proxies.getFromDB(device.id);
    	if (proxies.items.isEmpty())
    	{
    		Log.i(TAG, "Device has no proxy subscription: device is local");
    		sipUrl = device.getSipUrl();
    		stunServer = null;
    		localDevice = true;
    		return;
    	}
    	
		if (device.getAddress() != null && device.getAddress().length() != 0 &&
			   !device.getAddress().startsWith("ForeignIpdoor-"))
		{
			Log.i(TAG, "Going to call isReachable " + device.getAddress());
			try {
				// This lookup has no timeout of its own, unlike the resolver used for native
				// devices.
				InetAddress ip = InetAddress.getByName(device.getAddress());
				if (ip.isReachable(LOCATE_TIMEOUT))
				{
					Log.i(TAG, "isReachable returns OK: device is local");
					sipUrl = device.getSipUrl();
					stunServer = null;
					localDevice = true;
					return;
				}
			}
			catch (UnknownHostException e1) {}
			catch (IOException e)  {}
		}
		else
		{
			Log.i(TAG, "No address or device is foreign ipdoor: foreign device is remote");
		}
		
		Log.i(TAG, "Foreign device is remote");
		localDevice = false;
    	// The subscription list is known to be non-empty here because the empty case returned
    	// above.
    	if (proxies.items.size() > 0)
    	{
    		IpdoorProxies.IpdoorProxy p = proxies.items.get(0);
    		sipUrl = p.identity;
        	stunServer = p.stunServer;
    	}
    	else
    		sipUrl =  null;
    }
    
    /**
     * Returns the known device whose user name matches the caller, with its isLocal field set true
     * only when the call's connection data matches that device. Returns null for a null argument,
     * a missing remote address or user name, or no match. The returned object is modified in
     * place.
     */
    public static IpdoorDevice remoteIsLocal(LinphoneCall call, IpdoorDevices localDevices)
    {
    	if (localDevices == null || call == null)
    		return null;
    	
        LinphoneAddress remoteAddress = call.getRemoteAddress();
        if (remoteAddress == null)
        {
        	return null;
        }
        
        String remUser = remoteAddress.getUserName();

        Log.d(TAG, "remoteIsLocal searching for remote address: " + remoteAddress.asString());

        boolean isLocal = false;
        IpdoorDevice remoteDev = null;
        if (remUser != null)
        {
	       	remoteDev = localDevices.getByUserName(remUser);

	       	if (remoteDev != null)
	       	{
		       	String[] conData = call.getConnectionData();
				if (remoteDev.matchesConnectionData(conData))
		       	{
		       		isLocal = true;
		       	}
	       	}
        }
    
       	if (remoteDev != null)
       	{
       		remoteDev.isLocal = isLocal;
       	}

       	return remoteDev;
    }
}
