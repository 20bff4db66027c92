/*
 * Collects device logs and delivers them either through a mail share chooser or by FTP upload to
 * the maintenance server. send first has prepare dump logcat into ipdoor.log on external storage,
 * which leaves report null on failure so nothing is sent, then picks the channel by mode. send2
 * instead uploads an existing file from the app's files directory. Each upload runs on a new
 * thread, and report carries the file from the preparing step to the sending step.
 */
package com.zentaria.ipdoor.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.zentaria.ipdoor.ui.IpdoorHostName;
import com.zentaria.ipdoor.ui.IpdoorMaintenance;
import com.zentaria.ipdoor.ui.IpdoorPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class ReportSender {
	
	public static final int MODE_MAIL = 1;
	public static final int MODE_FTP = 2;
	
	Context context;
	int mode;
	
	File report;

	
	public ReportSender(Context context,int mode) {
		this.context = context;
		this.mode = mode;
	}
	
	public void send() {
		prepare();
		if (this.report == null)
			return;
		// Any mode other than MODE_MAIL, not only MODE_FTP, takes the FTP path.
		if(mode == MODE_MAIL) 
			sendMail();
		else {
			// Android does not allow network access on the main thread, so the upload gets its own
			// thread.
			Thread senderThread = new Thread(new Runnable() {
				@Override
				public void run() {
					sendFTP();
				}
			});
			senderThread.start();
		}
	}
	
	public void send2(String filename) {
		File myFile = new File(this.context.getFilesDir(), filename);
		// A missing file only shows a short toast; nothing is uploaded.
		if (!myFile.exists()){
			CharSequence text = "Log file isn't in the file system";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this.context, text, duration);
			toast.show();
		} else {
			// prepare
			this.report = myFile;
			Thread senderThread = new Thread(new Runnable() {
				@Override
				public void run() {
					sendFTP();
				}
			});
			senderThread.start();
		}
	}
	
	
	void sendMail(){
		Intent mailIntent = new Intent(Intent.ACTION_SEND);

		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ipdoor logcat");
		mailIntent.putExtra(Intent.EXTRA_TEXT, "Ipdoor logcat");
		// The attachment is a file URI pointing to the external-storage log written by prepare.
		Uri uri = Uri.fromFile(this.report);
		mailIntent.putExtra(Intent.EXTRA_STREAM, uri);

		this.context.startActivity(Intent.createChooser(mailIntent, "send report"));
		
	}
	
	void sendFTP(){
		String server = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_SERVER);
		int port = 21;
		String user = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_USER);
		String pass = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_PASSWORD);
		
		FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(server, port);
            ftpClient.login(user, pass);
            // Passive mode makes the client open the data connection to the server.
            ftpClient.enterLocalPassiveMode();
            
            // Binary type sends the log bytes unchanged, without line-ending translation.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            IpdoorHostName hn = new IpdoorHostName(this.context);
            String hName = hn.get();

    		DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    		String date = df.format(Calendar.getInstance().getTime());

            // Files go into /logs, named with the host name, a dash and a timestamp down to the
            // second, so uploads from different devices, or more than a second apart, get distinct
            // names.
            String remoteFile = "/logs/" + hName + "-" + date + ".log";
            InputStream inputStream = new FileInputStream(this.report);

            // storeFile already completes the transfer and reports its result
            boolean done;
            try {
                done = ftpClient.storeFile(remoteFile, inputStream);
            } finally {
                inputStream.close();
            }
            if (done) {
                System.out.println("The second file is uploaded successfully.");
            }
        } catch (IOException ex) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                // Logout and disconnect run only when connect succeeded; an error here is just
                // printed.
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
		
	}
	
	void prepare(){
		Process mLogcatProc = null;
	    BufferedReader reader = null;
	    try
	    {
	        // -d dumps the current buffer and exits, so readLine reaches end of stream; -v time
	        // adds a timestamp to each line.
	        mLogcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});

	        reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
	        StringBuilder log = new StringBuilder();
	        String line;
	        String separator = System.getProperty("line.separator");
	        String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            String logFileName = extStorageDirectory + "/ipdoor.log";
            File myFile = new File(logFileName);
	        // Deleting first means each report holds only the latest dump.
	        if (myFile.exists()) {
	        	myFile.delete();
	        }
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
	        while ((line = reader.readLine()) != null)
	        {
	            log.append(line);
	            myOutWriter.append(line);
	            myOutWriter.append(separator);
	        }
	        
	        myOutWriter.close();
	        fOut.close();
	        
	        this.report = myFile;
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	        // A null report makes send return without sending anything.
	        this.report = null;
	    }
	    finally
	    {
	        if (reader != null)
	        try 
	        {
	            reader.close();
	        }
	        catch (IOException e) 
	        {}
	    }
	}

}
