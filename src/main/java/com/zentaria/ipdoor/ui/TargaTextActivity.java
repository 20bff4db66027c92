/*
 * An activity that edits the four text lines of a banner on the selected device, each with an
 * enable box, a font size and a text. onCreate resolves the device, wires the buttons and fields,
 * and starts GetTextTask, which loads the banner from the local DB or from the device's address
 * and fills the form. Apply copies the form into the shared ipdoorTargaBanner and redraws it; Save
 * applies and then SetTextTask stores the banner locally or sends it. ipdoorTargaBanner stays null
 * until GetTextTask succeeds, so onClick ignores Apply and Save until then.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;

import java.io.File;
import java.io.IOException;

public class TargaTextActivity extends Activity implements View.OnClickListener{
	
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	IpdoorDevice ipdoorDevice;
  	int contactId;
  	
  	IpdoorTargaBanner ipdoorTargaBanner;
  	
  	LinearLayout container;
  	
  	Button saveBtn;
  	Button exitBtn;
  	Button applyBtn;
  	
  	/**
  	 * Index i holds line i+1; apply and GetTextTask both loop over all four.
  	 */
  	CheckBox enable[] = new CheckBox[4];
  	EditText fontET[] = new EditText[4];
  	EditText textET[] = new EditText[4];

  	RelativeLayout roboLayout;
  	
  	@Override 
  	public void onDestroy() {
  		
  		super.onDestroy();
  		
  	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
		systemDevice = Static.listDevices.getSelectedDevice();
		
        // contactId is this device's id, which GetTextTask uses to look the device up again.
        this.ipdoorDevice = IpdoorDevices.getByHostname(systemDevice.hostName);
        this.contactId = ipdoorDevice.id;

        setTitle(getString(R.string.text_configuration)+" "+systemDevice.userName);
    	
    	setContentView(R.layout.targa_text_activity);
    	
        saveBtn = (Button) findViewById(R.id.text_save);
        saveBtn.setOnClickListener(this);
        
        exitBtn = (Button) findViewById(R.id.text_exit);
        exitBtn.setOnClickListener(this);
        
        applyBtn = (Button) findViewById(R.id.text_apply);
        applyBtn.setOnClickListener(this);
        
        container = (LinearLayout)findViewById(R.id.targa_text_layout);
        
        
        
        this.fontET[0] = (EditText) findViewById(R.id.et_font1);
        this.fontET[1] = (EditText) findViewById(R.id.et_font2);
        this.fontET[2] = (EditText) findViewById(R.id.et_font3);
        this.fontET[3] = (EditText) findViewById(R.id.et_font4);
        
        this.textET[0] = (EditText) findViewById(R.id.et_text1);
        this.textET[1] = (EditText) findViewById(R.id.et_text2);
        this.textET[2] = (EditText) findViewById(R.id.et_text3);
        this.textET[3] = (EditText) findViewById(R.id.et_text4);
        
        this.enable[0] = (CheckBox) findViewById(R.id.et_checkBox1);
        this.enable[1] = (CheckBox) findViewById(R.id.et_checkBox2);
        this.enable[2] = (CheckBox) findViewById(R.id.et_checkBox3);
        this.enable[3] = (CheckBox) findViewById(R.id.et_checkBox4);
        
        // The form stays empty until onPostExecute fills it from the loaded banner.
        GetTextTask getTextTask = new GetTextTask(this);
        getTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        
        roboLayout = (RelativeLayout) findViewById(R.id.robo_layout);

        // A logo1.png under img in the app's files directory replaces the built-in background.
        File imgFile = new  File(this.getFilesDir().getAbsolutePath()+"/"+"img/logo1.png");
        if(imgFile.exists())roboLayout.setBackgroundDrawable(Drawable.createFromPath(imgFile.getAbsolutePath()));
        else roboLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.robo_1));
        
        
    }
    
    @Override
    public void onClick(View v) {
    	// Until GetTextTask has loaded the banner there is nothing to apply or save.
    	if(ipdoorTargaBanner == null && v != exitBtn)
    		return;
    	// Applying first makes the saved banner hold the current edits; the activity finishes
    	// straight after starting the task.
    	if(v == saveBtn)
    	{
    		this.apply();
    		
    		SetTextTask setTextTask = new SetTextTask(this);
    		setTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    		
    		this.finish();
    	}
    	else if(v == exitBtn)this.finish();
    	else if(v == applyBtn)this.apply();
    }
    
    
    @Override
    public void onBackPressed() 
    {

    	// While the hide-system-bar preference is nonzero, Back only dims the bars and leaves the
    	// activity open; the exit button still closes it.
    	if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
    	{
			// Dim the system bars.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    	}
    	else
    	{
	    	finish();
    	}
    }
    
    @Override
	public void onResume(){

		// The dimming is set again on every resume.
		if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
		{
			// Dim the system bars.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
    	
		super.onResume();
	}
    
    /**
     * Copies the form into the banner and redraws it. Requires ipdoorTargaBanner, which is set
     * only once GetTextTask has loaded it. An empty or non-numeric font size keeps the line's
     * size, which the field shows again.
     */
    void apply()
    {
    	for(int i=0;i<4;i++)
    	{
    		ipdoorTargaBanner.ipdoorTargaText.enabled[i] = enable[i].isChecked();
    		try {
    			// For example "12" sets size 12, while "" or "abc" throws and the field shows the
    			// old size again.
    			ipdoorTargaBanner.ipdoorTargaText.fontSize[i] = Integer.parseInt(fontET[i].getText().toString());
    		} catch (NumberFormatException e) {
    			fontET[i].setText(""+ipdoorTargaBanner.ipdoorTargaText.fontSize[i]);
    		}
    		ipdoorTargaBanner.ipdoorTargaText.strings[i] = textET[i].getText().toString();
    	}
    	ipdoorTargaBanner.show();
    }

    
    /**
     * Loads the banner in the background; status 0 means success and 1 means no banner could be
     * read.
     */
    class GetTextTask extends DialogAsyncTask
    {
    	int status;
    	
    	GetTextTask(Activity hostActivity){
    		
    		status = 0;
    		
    		activity = hostActivity;
    		
    		init(getString(R.string.wait), getString(R.string.reading_in_progress), 0);
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		IpdoorDevice ipdoorDevice = IpdoorDevices.getByIndex(contactId);
    		
    		// The local device reads its banner from its own DB, while any other device is read
    		// over the network.
    		if(ipdoorDevice.isMe())
    		{
	    		ipdoorTargaBanner = new IpdoorTargaBanner(activity,container);
	    		ipdoorTargaBanner.readFromDB();
    		}
			else
			{
	    		try 
	    		{
	    			String remoteAddress = systemDevice.getAddress();
	    			
	    			if(remoteAddress != null)
	    			{
	    				ipdoorTargaBanner = IpdoorTargaBanner.read(remoteAddress, activity,container);
	    			}
	    			else
	    			{
			    		// A null address means the device cannot be reached, so the form is left
			    		// unfilled.
			    		status = 1;
	    			}
	    		} 
	    		catch (IOException e) 
	    		{
		    		status = 1;
					e.printStackTrace();
				}
	    		catch (ClassNotFoundException e) 
	    		{
		    		status = 1;
					e.printStackTrace();
				}
			} 		

    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void param){
    		terminate();

    		// On failure ipdoorTargaBanner stays null, so the form stays empty and Apply and Save
    		// do nothing.
    		if(status == 1)
    		{
    			doWarning(errorString+" "+getString(R.string.dont_answer));
    		}
    		else
    		{
    			ipdoorTargaBanner.show();
    			
    			for(int i=0;i<4;i++)
    			{
    				enable[i].setChecked(ipdoorTargaBanner.ipdoorTargaText.enabled[i]);
    				fontET[i].setText(""+ipdoorTargaBanner.ipdoorTargaText.fontSize[i]);
    				textET[i].setText(ipdoorTargaBanner.ipdoorTargaText.strings[i]);
    			}
    		}
    	}

    }
    
    /**
     * Stores the applied banner; status 1 marks a failed send.
     */
    class SetTextTask extends DialogAsyncTask
    {
    	int status;
    	
    	SetTextTask(Activity hostActivity){
    		
    		status = 0;
    		
    		activity = hostActivity;
    		
    		init(getString(R.string.wait), getString(R.string.sending_in_progress), 0);
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {

    		// The local device saves to its DB; any other device gets the banner sent to its
    		// address.
    		if(ipdoorDevice.isMe())
    		{
	    		ipdoorTargaBanner.saveToDB();
    		}
			else
			{
	    		try 
	    		{
	    			ipdoorTargaBanner.send(systemDevice.getAddress());
	    		} 
	    		catch (IOException e) 
	    		{
		    		status = 1;
					e.printStackTrace();
				}
			} 		

    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void param){
    		terminate();

    		if(status == 1)
    		{
    			doWarning(errorString+" "+getString(R.string.dont_answer));
    		}
    		else
    		{
    			ipdoorTargaBanner.show();
    		}
    	}

    }
}
