/*
 * Maintenance menu that sends logs, opens TeamViewer QuickSupport when it is installed, and opens
 * a log viewer chosen by the configured orientation. onClick matches the clicked view by identity
 * against each button. sendLog sends at once on a mobile monitor and asks for confirmation
 * everywhere else.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.ReportSender;
import com.zentaria.ipdoor.utils.UiUtils;
import com.zentaria.ipdoor.utils.Utils;

public class MaintenanceActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the activity for the Runnable in sendLog, where this would refer to the Runnable.
     */
    Activity my;
    
    Button logBtn, tvBtn, ipdoorLogBtn, backBtn;
    
    public void onCreate(Bundle b){
    	my = this;
    	super.onCreate(b);
    	setContentView(R.layout.maintenance_activity);
    	
    	logBtn = (Button)findViewById(R.id.btn_log);
    	logBtn.setOnClickListener(this);
    	
    	tvBtn = (Button)findViewById(R.id.btn_tv);
    	// The button is shown and wired only when the package is found, otherwise it is removed
    	// from the layout.
    	if (Utils.isPackageInstalled(this, "com.teamviewer.quicksupport.market")) { 
    	    tvBtn.setVisibility(View.VISIBLE);
    	    tvBtn.setOnClickListener(this);
    	}
    	else tvBtn.setVisibility(View.GONE);
    	
    	ipdoorLogBtn = (Button)findViewById(R.id.btn_ipdoor_log);
    	ipdoorLogBtn.setOnClickListener(this);
    	
    	backBtn = (Button)findViewById(R.id.btn_back);
    	backBtn.setOnClickListener(this);
    }
    
    public void onBackPressed(){
    	// Back closes the screen only when the hide-system-bar preference is 0; otherwise it just
    	// dims the system bars.
    	if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
    		getWindow().getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LOW_PROFILE);
        else finish();
    }
    
    public void onResume(){
    	super.onResume();
    }

    @Override
    public void onClick(View v) {
    	if(v==logBtn) sendLog();
    	
    	if(v==tvBtn) {
    		 ComponentName cn = new ComponentName("com.teamviewer.quicksupport.market", "com.teamviewer.quicksupport.ui.MainActivity");
             Intent i = new Intent();
             i.setComponent(cn);
             startActivity(i);
    	}
    	if (v==ipdoorLogBtn){
    		Class c;
    		// Portrait configuration opens LogActivityTarga, and any other orientation opens
    		// LogActivityMonitor.
    		if (Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
    			c = LogActivityTarga.class;
    		else c = LogActivityMonitor.class;
    		Intent intent = new Intent(this, c);
    		startActivity(intent);
        }
    	
    	if(v==backBtn) finish();
    }  
    
    void sendLog(){
    	// A mobile monitor sends a type 1 report straight away; other setups first show a yes/no
    	// dialog and send a type 2 report only on confirmation.
    	if(Static.isIpdoorMobileMonitor()){
    		ReportSender sender = new ReportSender(my, 1);
    		sender.send();
    	} else
    		UiUtils.showYesNoDialog(this, getResources().getString(R.string.confirm_send_log), getString(R.string.send_log_to_server), getString(R.string.annull), null, null, getResources().getDrawable(R.drawable.tracelog), new Runnable(){
				@Override
				public void run() {
					ReportSender sender = new ReportSender(my, 2);
					sender.send();
				}
        	});
    }
}
