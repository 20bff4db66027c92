/*
 * Static helpers shared by the app: string resource lookup, copying, trimming and reading files, a
 * device reboot, int and boolean conversion, and a package check. Lookups without a Context go
 * through the application instance. deleteFirstLinesFromFile trims a file by copying what remains
 * into a sibling .tmp file and renaming it back; IpdoorLog uses it to cap the call-event log.
 * rebootDevice stops the watchdog kicks and the audio watchdog service before it issues the reboot
 * command.
 */
package com.zentaria.ipdoor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.AudioWatchdog;
import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.MonitorActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class Utils {
	public static final Gson gson = new Gson();
	
	public static String getString(int id) {
		return IpdoorApplication.getInstance().getResources().getString(id);
	}
	
	public static String[] getStringArray(int id) {
		return IpdoorApplication.getInstance().getResources().getStringArray(id);
	}
	
	public static String getString(Context context, String identifier) {
		int resId = context.getResources().getIdentifier(identifier, "string", context.getPackageName());
		// getIdentifier returns 0 when there is no such string, and then the name itself is
		// returned; e.g. "door_open" with no matching resource yields "door_open".
		return resId > 0 ? context.getResources().getString(resId) : identifier;
	}
	
	public static void fileCopy(File src, File dst) throws IOException {
	    // Creates the parent folders and an empty target when it is missing; an existing target is
	    // truncated when FileOutputStream opens it.
	    if (!dst.exists()) {
	    	dst.getParentFile().mkdirs();
	    	dst.createNewFile();
	    }
	    
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            byte[] buf = new byte[1024];
	            int len;
	            // Copies in 1 KiB chunks until read returns -1; the nested finally blocks close
	            // the output and then the input, even on error.
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
	
	public static void deleteFirstLinesFromFile(File file, int numberOfLines) throws IOException {
	    BufferedReader reader = null;
	    int i;
	    String currentLine;
	    BufferedWriter writer = null;
	
	    try {
	        reader = new BufferedReader(new FileReader(file));
	
	        for (i = 0; i < numberOfLines; i++) {
	            if (reader.readLine() == null) {
	                break; // File has less than numberOfLines lines; all lines have been read and discarded.
	            }
	        }
	
	        File tempFile = new File(file.getAbsolutePath() + ".tmp");
	        writer = new BufferedWriter(new FileWriter(tempFile));
	        
	        while ((currentLine = reader.readLine()) != null) { // Copy to the new file
	            // Every line is written with "\n", so other line endings become "\n" and a final
	            // newline is added.
	            writer.append(currentLine + "\n");
	        }
	        // The old file is removed first so that the temp file can take its name.
	        file.delete(); // Remove the old file.
	        tempFile.renameTo(file); // Rename the new file to the filename the original file had.
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        
	        if (writer != null) {
	            try {
	                writer.close();
	            }
	            catch (IOException ioe) { ioe.printStackTrace(); }
	        }
	    }
	}
	
	public static String readTextInputStream(InputStream input) throws IOException {
		BufferedReader reader = null;
	    StringBuilder sb;
	    
	    try {
	    	reader = new BufferedReader(new InputStreamReader(input));
	    	sb = new StringBuilder();
	    	// Lines are joined with "\n" and no newline is added at the end; an empty stream gives
	    	// "".
	    	String line = reader.readLine();
	        if (line != null)
	        	sb.append(line);
	        else return "";
	        
	        while ((line = reader.readLine()) != null)
	            sb.append("\n").append(line);
	    } finally {
	        if (reader != null) reader.close();
	    }
	    
	    return sb.toString();
	}
	
	public static String readTextFile(File input) throws IOException {
		// The stream is closed when readTextInputStream closes its reader.
		FileInputStream fis = new FileInputStream(input);
	    return readTextInputStream(fis);
	}
	
	public static void rebootDevice() {
		if (HardwareManager.getInstance() != null) {
			HardwareManager.getInstance().stopKickingWatchdog();
		}
		
		if (MonitorActivity.getInstance() != null) MonitorActivity.getInstance().stopService(new Intent(MonitorActivity.getInstance(), AudioWatchdog.class));
		
		ArrayList<String> rebootCmd = new ArrayList<String>();
	    
		// From KitKat on, the reboot is requested by starting the REBOOT intent action; older
		// versions run reboot directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			rebootCmd.add("am start -a android.intent.action.REBOOT");
			else rebootCmd.add("reboot");
	    	
	    IpdoorConfig.execSystemProc(rebootCmd);
	}
	
	public static boolean intToBoolean(int n) {
		return n != 0;
	}
	
	public static int booleanToInt(boolean b) {
		return b ? 1 : 0;
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean found = true;

		try {
			// The package counts as installed unless getPackageInfo throws NameNotFoundException.
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}

		return found;
	}
}
