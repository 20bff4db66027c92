/*
 * Holds process-wide state and helpers shared by the UI classes through public static fields and
 * methods. The application type and subtype fields drive the type predicates, which in turn pick
 * the screen orientation and audio mode. Device-model checks compare Build.DEVICE with fixed
 * names. A single database handle is opened on demand and kept open until disconnectDB. The
 * microphone and audio calls are passed to the application's streaming service when one exists,
 * and a system configuration object is created lazily.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zenlador.streamingserver.StreamingService;

import org.linphone.core.LinphoneCall;

public class Static {
	 public static final int APPL_TYPE_TARGA = 0;
	 public static final int APPL_TYPE_MONITOR = 1;
	 public static final int APPL_TYPE_LINPHONE = 2;
	 
	public static int IPDOOR_PORTRAIT = 0;
	public static int IPDOOR_LANDSCAPE = 1;

    public static final int APPL_SUB_TYPE_ANY = 0;
    public static final int APPL_SUB_TYPE_MONITOR_STANDARD = 1;
    public static final int APPL_SUB_TYPE_MONITOR_MOBILE = 2;
	
	public static String VER;
	/**
	 * A static int starts at 0, which equals APPL_TYPE_TARGA, so isIpdoorTarga and isIpdoorDevice
	 * return true until this is assigned.
	 */
	public static int applType;
	public static int applSubType;
	public static String devType; // m=monitor
	
	public static long lastUncaughtExceptionTime;
	public static SQLiteDatabase dataBase;
	
	private static DBData db = null;
    private static IpdoorSystemConfig ipdoorSystemConfig = null;
	
	public static DeviceDiscoverer.SystemDevices listDevices = null;

    public static TargaActivity targa = null;
    public static MenuActivity menu = null;

    public static boolean autoAddressDoneFromRemote = false;
    public static boolean autoAddressDoneLocally = false;
    public static boolean autoAddressAbort = false;

    public static LinphoneCall call = null;
    public static boolean scheduleReboot = false;
    public static boolean useVideoAsScreenSaver = false;
    public static boolean startedByPushNotification = false;
	
	public static boolean isIpdoorMonitor(){
		return applType==APPL_TYPE_MONITOR;
	}

	public static boolean isIpdoorDevice(){
		return applType==APPL_TYPE_MONITOR || applType==APPL_TYPE_TARGA;
	}

	/**
	 * Both checks are needed, because the subtype values only have meaning when the type is
	 * monitor.
	 */
	public static boolean isIpdoorMobileMonitor(){
		return applType==APPL_TYPE_MONITOR && applSubType==APPL_SUB_TYPE_MONITOR_MOBILE;
	}

	public static boolean isIpdoorStandardMonitor(){
		return applType==APPL_TYPE_MONITOR && applSubType==APPL_SUB_TYPE_MONITOR_STANDARD;
	}

	public static boolean isIpdoorTarga(){
		return applType==APPL_TYPE_TARGA;
	}

    /**
     * DEVICE PECULIARITIES - BEGIN
     */

    public static boolean isRK29()
    {
        if( Build.DEVICE.equals("rk29sdk") )
        {
            return true;
        }
        return false;
    }
    
    public static boolean isA33()
    {
        // Either of the two device names counts as A33.
        if( Build.DEVICE.equals("astar-uarmmid") || Build.DEVICE.equals("astar-y3") )    // 2 A33 systems in same time
        {
            return true;
        }
        return false;
    }
    
    public static boolean isGXV3275()
    {
        if( Build.DEVICE.equals("GXV3275") || Build.DEVICE.equals("GXV3240")  )
        {
            return true;
        }
        return false;
    }
    

    /**
     * devType is only read when isA33 is true, because && short-circuits; on such a device a null
     * devType throws a NullPointerException.
     */
    public static boolean isMonitorHera()
    {
        if( isA33() && devType.equals("m") )
        {
        	return true;
        }
        return false;
    }
    
    
    public static boolean isFirstSeriesA33()
    {
        if( Build.DEVICE.equals("astar-uarmmid") )
        {
            return true;
        }
        return false;
    }
    
    
    public static boolean isEasy()
    {
        if( Build.DEVICE.equals("astar-y3") )
        {
            return true;
        }
        return false;
    }
    /**
     * DEVICE PECULIARITIES - END
     */

	public static boolean isIpdoorFixedDevice(){
		// The mobile monitor is excluded, so only the targa and the standard monitor count as
		// fixed devices.
		return isIpdoorTarga() || isIpdoorStandardMonitor();
	}

	/**
	 * Every type other than targa gets landscape; on a targa any stored value other than the
	 * portrait constant also gives landscape.
	 */
	public static int getIpdoorConfigOrientation() {
		//MENU ORIENTATION is always LANDSCAPE, we read TARGA orientation on demand
		return isIpdoorTarga() ?
				(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION)==IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT ? IPDOOR_PORTRAIT : IPDOOR_LANDSCAPE)
				: IPDOOR_LANDSCAPE;
	}
	
    /**
     * Guarded by db, so repeated calls reuse the first helper and writable database instead of
     * opening another.
     */
    public static void connectDB(Context ctx)
    {
        if(db == null)
        {
            db = new DBData(ctx);
            dataBase = db.getWritableDatabase();
        }
    }
    
    /**
     * After the close, db is null, so the next connectDB opens a fresh database and reassigns
     * dataBase.
     */
    public static void disconnectDB()
    {
    	if( db!= null )
    	{
    		dataBase.close();
    		db = null;
    	}
    }
    
    public static int dp2px(int dp, Context cont){
        int px = 0;
        Resources r = cont.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // densityDpi is cast to float so the division is not truncated; at 240 dpi the factor is
        // 1.5, so 10 dp gives 15 px, and the int cast drops any fraction.
        px = (int) (((float)dp) * ((float)dm.densityDpi / 160 ));
        return px;
    } 

    public static int px2dp(float px, Context cont){
        int dp = 0;
        Resources r = cont.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // This is the inverse of dp2px: 15 px at 240 dpi divides by 1.5 to give 10 dp, truncated
        // toward zero.
        dp = (int) (px / ((float)dm.densityDpi / 160 ));
        return dp;
    } 
    
    /*
     * Given rotation, detect if the default orientation of the device is portrait or landscape.
     */
    public static int getDeviceDefaultOrientation(Activity act) {
    	Configuration config = act.getResources().getConfiguration();
    	int lRotation = act.getWindowManager().getDefaultDisplay().getRotation();

    	// When the rotation is 0 or 180 and the configuration is landscape, or the rotation is 90
    	// or 270 and it is portrait, the natural orientation is landscape; every other pairing
    	// gives portrait.
    	return (((lRotation == Surface.ROTATION_0 || lRotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
               ((lRotation == Surface.ROTATION_90 || lRotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) ?
                  Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }   
    
    // ----------------------------------------------------------------------------------

    public static boolean callFromBackground;
    
    /**
     * Only the mobile monitor uses normal mode; the targa and the standard monitor use
     * in-communication mode.
     */
    public static int getDefaultAudioMode()
    {
    	// mobile monitor uses normal mode, other devices in-communication mode
    	return Static.isIpdoorMobileMonitor() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
    }

    /*
     * Not done on RK29 devices.
     */
    public  static void acquireMicrophone()
    {
        // On RK29 the method returns before the streaming service is even looked up.
        if (Static.isRK29()) return;

        // When the application has no streaming service yet, this call and the three after it do
        // nothing and report no error.
        StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
        if (ss != null)
          ss.acquireMicrophone();
    }

    public static void putAudio(byte[] array)
    {
        StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
        if (ss != null)
         ss.putAudio(array);
    }
            
    public static void releaseMicrophone()
    {
        StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
        if (ss != null)
          ss.releaseMicrophone();
    }
    
    public static void pushAudio(byte[] array)
    {
        StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
        if (ss != null)
          ss.pushAudio(array);
    }

    // ----------------------------------------------------------------------------------------------------    

    public static IpdoorSystemConfig getSystemConfig() {
        // A new default config is created on the first call. Passing null to setSystemConfig makes
        // the next call create a new one.
        if (ipdoorSystemConfig == null)
            ipdoorSystemConfig = new IpdoorSystemConfig();
        return ipdoorSystemConfig;
    }   
    
    public static void setSystemConfig(IpdoorSystemConfig ipdoorSystemConfig)
    {
        Static.ipdoorSystemConfig = ipdoorSystemConfig;
    }
    
}
