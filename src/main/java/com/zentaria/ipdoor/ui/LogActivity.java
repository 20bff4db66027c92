/*
 * Lists the rows of the "log" table, newest first, each with its date and code. A background task
 * fills the list after onCreate. Tapping one of the first five rows asks for confirmation and then
 * sends that entry's log file through ReportSender. The files list runs parallel to the displayed
 * rows, so a row position is also its index into files.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.ReportSender;
import com.zentaria.ipdoor.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogActivity extends Activity implements View.OnClickListener  {
    private Button exitBtn;
    private Activity my;
    private ListView ipdoorLogListView;
    private ArrayAdapter<String> listAdapter;
    /**
     * Backs the list adapter and must only be changed on the UI thread; onPostExecute copies the
     * loaded rows into it.
     */
    ArrayList<String> codeList = new ArrayList<String>();
    ArrayList<String> als = new ArrayList<String>();
    ArrayList<String> files = new ArrayList<String>();

	
	@Override
	public void onDestroy()	{
   	 	super.onDestroy();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
   	 	super.onCreate(savedInstanceState);
   	 	setContentView(R.layout.log_activity);
   	 	
   	 	my = this;
   	 
   	 	exitBtn = (Button) findViewById(R.id.text_exit);

   	 	exitBtn.setOnClickListener(this);    	 
   	 	
   	 	ipdoorLogListView = (ListView) findViewById(R.id.ipdoorLogListView);
   	 	
	   	listAdapter = new ArrayAdapter<String>(this,R.layout.log_row,codeList);
	   	// Set the list adapter to the listView
	   	// This is needed by the list view to display each row of data
	   	ipdoorLogListView.setAdapter(listAdapter);
	   	ipdoorLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   
	   			@Override
			   	public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
								// only the five newest entries have a log file
								if (position<=4) {
									UiUtils.showYesNoDialog(LogActivity.this,getResources().getString(R.string.confirm_send_log),getString(R.string.send_log_to_server),getString(R.string.annull),null,null, getResources().getDrawable(R.drawable.tracelog), new Runnable() {
						               @Override
						               public void run() {
											ReportSender r = new ReportSender(my,2);
			   	   			   	   				r.send2(files.get(position));
											 }
						                   });
								} 
			  		}
					
			   	});
	   	new CodesAsyncTask().execute();
   	 }
   	
   	 @Override
		public void onClick(View v)
		{
			if (v == exitBtn) {
				finish();
        	    return;
			}
		}
    
	@Override
	public void onBackPressed() {
		// No call to super here, so Back only reapplies low-profile mode when the hide-system-bar
		// preference is set, and the activity stays open.
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR ) != 0) {
			View decorView = getWindow().getDecorView();
			int uiOptions =View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
	
	@Override
	public void onResume() {
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR ) != 0) {
			View decorView = getWindow().getDecorView();
			int uiOptions =View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}
		super.onResume();
	}
    
    /**
     * Runs the database query off the UI thread and publishes the rows in onPostExecute.
     */
    class CodesAsyncTask extends AsyncTask<Void,Void,Void> {
	
	@Override
	protected void onPostExecute(Void a) {
				    	
		codeList.addAll(als);
	
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
			
		// set up query
		als = getCodes(als);
		return null;
	}
	
}

   	
	/**
	 * Sorted by log_time descending. A file name is built from the timestamp for every row, but
	 * only rows 0-4 show it in their text.
	 */
	private ArrayList<String> getCodes(ArrayList<String> als) {
		Cursor c = Static.dataBase.query("log",new String[] { "log_time", "log_code" },null, null,
		null, null, "log_time DESC");
		int i = 0;
		while (c.moveToNext()) {
			long systime = c.getLong(0);
			long code = c.getLong(1);
			String s = "";
			Date resultdate = new Date(systime);
			// Formats the stored millisecond timestamp as local date and time.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			s = sdf.format(resultdate);
 			if (i>4) {
				als.add("Date: " + s + "\t" + "Code: " + code  + "\n No Log file.");

			} else
				als.add("Date: " + s + "\t" + "Code: " + code  + "\n Log file name: "  + "ipdoorlog_" + systime + ".log");
			files.add("ipdoorlog_" + systime + ".log");
			i++;
		}
		c.close();
		return als;
	}

	
	
}
