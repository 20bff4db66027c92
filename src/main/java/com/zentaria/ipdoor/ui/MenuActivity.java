/*
 * Builds the settings menu screen and sends each button to another screen, a dialog or a device
 * action. onCreate reads stored preferences and the device-type checks in Static to choose the
 * screen orientation, the background and which buttons show, then registers itself as the one
 * click listener. onClick tells buttons apart by comparing the clicked view with each button
 * field. The static helpers take any Context, so other screens can reach the same targets. Some
 * targets sit behind a password dialog whenever a stored password is non-empty. onResume acts once
 * on auto-address flags that are set outside this class.
 */
package com.zentaria.ipdoor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.ReportSender;
import com.zentaria.ipdoor.utils.UiUtils;
import com.zentaria.ipdoor.utils.Utils;

@SuppressLint("NewApi")
public class MenuActivity extends Activity implements View.OnClickListener
{
	IpdoorDashboard dashboard;
	
	Button netInstallBtn;
	Button sysConfigBtn;
	Button backBtn;
	Button exitBtn;
	Button rotateBtn;
	Button cardsBtn;
	Button themeBtn;
	Button postitBtn;
	Button musicBtn;
	Button updateBtn;
	Button maintBtn;
	Button rebootBtn;
	/**
	 * Same object as this; the log-sending runnable uses it to hand the activity to ReportSender.
	 */
	Activity my;
	/**
	 * Current theme number: forced to 5 on mobile monitors, otherwise read from the stored
	 * preference; the theme button cycles it through 1 to 4.
	 */
	int theme;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		my = this;
		// Publishes this instance globally; onDestroy clears it only if no newer menu has replaced
		// it since.
		Static.menu = this;
		
		setContentView(R.layout.menu_activity);
		// Only mobile monitors apply the stored orientation here: the portrait and landscape
		// settings lock the screen, and any other stored value lets the sensor decide.
		if(Static.isIpdoorMobileMonitor())
		{
			int uiRot = (int)IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);
			if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		if(Static.isIpdoorMobileMonitor())theme = 5;
		else theme = (int)IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_THEME);

		dashboard = (IpdoorDashboard)findViewById(R.id.menu_dashboard);
		// Application type 0 ignores the theme and shows plain black; otherwise themes 1 to 5 pick
		// a drawable, and any other value leaves the layout's own background in place.
		if(Static.applType == 0)
		{
			dashboard.setBackgroundDrawable(null);
			dashboard.setBackgroundColor(Color.BLACK);
		}
		else
		{
			switch(theme)
			{
				case 1:	dashboard.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_blue));	break;
				case 2:	dashboard.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_red));	break;
				case 3:	dashboard.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_green));	break;
				case 4:	dashboard.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_yellow));	break;
				case 5:	dashboard.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_mobile));	break;
			}
		}
		
		// Every button gets this activity as its listener; visibility then depends on the device
		// type checks in Static.
		netInstallBtn = (Button) findViewById(R.id.menu_net_install);
		netInstallBtn.setOnClickListener(this);
		if(Static.isIpdoorMobileMonitor()) netInstallBtn.setVisibility(View.GONE);
		sysConfigBtn = (Button) findViewById(R.id.menu_sys_config);
		sysConfigBtn.setOnClickListener(this);
		postitBtn = (Button) findViewById(R.id.menu_postit);
		postitBtn.setOnClickListener(this);
		if(Static.isIpdoorTarga()) postitBtn.setVisibility(View.GONE);
		musicBtn = (Button) findViewById(R.id.menu_music);
		musicBtn.setOnClickListener(this);
		if(Static.isIpdoorTarga()) musicBtn.setVisibility(View.GONE);
		exitBtn = (Button) findViewById(R.id.menu_exit);
		exitBtn.setOnClickListener(this);
		if(!Static.isIpdoorMobileMonitor()) exitBtn.setVisibility(View.GONE);
		backBtn = (Button) findViewById(R.id.menu_back);
		backBtn.setOnClickListener(this);
		
		rotateBtn = (Button) findViewById(R.id.menu_rotate);
		rotateBtn.setOnClickListener(this);
		// The rotate button shows only on Targa and mobile monitors, and only the mobile monitor
		// gets a label naming the current mode.
		if(Static.isIpdoorTarga()) rotateBtn.setVisibility(View.VISIBLE);
		else if(Static.isIpdoorMobileMonitor()) rotateBtn.setVisibility(View.VISIBLE);
		else rotateBtn.setVisibility(View.GONE);
		if(Static.isIpdoorMobileMonitor())
		{
			int uiRot = (int)IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);
			updateRotateBtnText(uiRot);
		}
		cardsBtn = (Button) findViewById(R.id.menu_cards);
		cardsBtn.setOnClickListener(this);
		themeBtn = (Button) findViewById(R.id.menu_theme);
		themeBtn.setOnClickListener(this);
		if(Static.isIpdoorTarga() || Static.isIpdoorMobileMonitor()) themeBtn.setVisibility(View.GONE);
		
		// The cards button is hidden unconditionally, whatever the device type.
		cardsBtn.setVisibility(View.GONE);
		
		// While the config reports a factory reset, each creation of this menu on a non-mobile
		// device opens the setup wizard: a portrait configuration gets the Targa wizard and any
		// other gets the monitor wizard.
		if(IpdoorConfig.getInstance() != null)
		{
			if(IpdoorConfig.getInstance().factoryReset)
			{
				if(!Static.isIpdoorMobileMonitor())
				{
					Class<?>cls = WizardTargaActivity.class;
					if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)cls = WizardTargaActivity.class;
					else cls = WizardMonitorActivity.class;
					Intent intent = new Intent(this, cls);
					startActivity(intent);
				}
			}
		}

		updateBtn = (Button) findViewById(R.id.menu_update);
		updateBtn.setOnClickListener(this);
		// Update shows only on a mobile monitor where the named companion package is not
		// installed.
		if(Static.isIpdoorMobileMonitor() && !Utils.isPackageInstalled(this, "com.zentaria.ipdoormc"))
			updateBtn.setVisibility(View.VISIBLE);
		else
			updateBtn.setVisibility(View.GONE);
		
		maintBtn = (Button) findViewById(R.id.menu_maint);
		maintBtn.setOnClickListener(this);
		
		rebootBtn = (Button) findViewById(R.id.menu_reboot);
		// Reboot is hidden on mobile monitors but still gets the listener.
		if(Static.isIpdoorMobileMonitor())rebootBtn.setVisibility(View.GONE);
		rebootBtn.setOnClickListener(this);
	}

	/**
	 * Uses the same three-way mapping as onCreate, so any stored value other than portrait or
	 * landscape reads as automatic.
	 */
	void updateRotateBtnText(int uiRot)
	{
		if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)rotateBtn.setText(this.getString(R.string.vertical));
		else if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)rotateBtn.setText(this.getString(R.string.horizontal));
		else rotateBtn.setText(this.getString(R.string.automatic));
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the static reference if it still points at this menu, so no destroyed activity stays reachable.
		if(Static.menu == this) Static.menu = null;
	}
	
	/**
	 * With the hide-system-bar preference set, the hardware back key never closes the menu and
	 * only dims the system bars again; the on-screen back button still finishes it.
	 */
	public void onBackPressed()
	{
		if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else
			finish();
	}

	public void onResume()
	{
		super.onResume();
		
		// Applied on every resume, so coming back from another screen dims the bars again.
		if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		// Each flag is cleared before it is acted on, so the action happens once. A remote
		// auto-address closes the menu, and the local check below still runs in the same call.
		if(Static.autoAddressDoneFromRemote)
		{
			Static.autoAddressDoneFromRemote = false;
			finish();
		}
		
		if(Static.autoAddressDoneLocally)
		{
			Static.autoAddressDoneLocally = false;
			// A local auto-address opens the config list directly, skipping the password prompt
			// that startSysConfigActivity applies.
			Class<?>cls = IpdoorSystemConfigListActivityTarga.class;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)cls = IpdoorSystemConfigListActivityTarga.class;
			else cls = IpdoorSystemConfigListActivityMonitor.class;
			Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v == netInstallBtn)
		{
			Class<?>cls = InstallActivityTarga.class;
			if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)cls = InstallActivityTarga.class;
			else cls = InstallActivityMonitor.class;
			Intent intent = new Intent(this, cls );
			// A null or empty install password opens the install screen at once; otherwise the
			// password dialog gates it.
			String pwd = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorPreferences.PREFERENCE_PASSWORD_INSTALL);
			if(pwd == null || pwd.length() == 0)
			{
				startActivity(intent);
			}
			else
			{
				passwdDialg(pwd, intent, this);
			}
		}
		else if(v == sysConfigBtn)
		{
			startSysConfigActivity(this);
		}
		else if(v == exitBtn) startExit(this);
		else if(v == backBtn)
		{
			finish();
		}
		else if(v == rotateBtn)
		{
			// Targa toggles between the portrait and landscape settings, locking portrait as
			// reverse portrait, and leaves the label as it is. Other devices step the stored value
			// by one modulo 3 (2 becomes 0), cycle through three values, reapply the orientation
			// and refresh the label.
			int uiRot = (int)IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);
			if(Static.isIpdoorTarga())
			{
				if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
				{
					uiRot = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE;
				}
				else
				{
					uiRot = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT;
				}
				IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION, uiRot);
				setRequestedOrientation(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				uiRot += 1;
				uiRot %= 3;
				IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION, uiRot);
				if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if(uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				updateRotateBtnText(uiRot);
			}
		}
		else if(v == postitBtn)
		{
			startPostIt(this);
		}
		else if(v == musicBtn)
		{
			startMusic(this);
		}
		else if(v == themeBtn)
		{
			// Cycles 1 to 4: a 4 steps to 5 and wraps to 1, and a starting 5 also wraps to 1.
			// After saving, the menu finishes and starts the colour subclass for the new theme,
			// whose onCreate draws the background from the saved preference.
			theme += 1;
			if(theme > 4)theme = 1;
			IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_THEME, theme);
			Class<?>cls = MenuActivityBlu.class;
			switch(theme)
			{
				case 1: cls = MenuActivityBlu.class;	break;
				case 2: cls = MenuActivityRed.class;	break;
				case 3: cls = MenuActivityGreen.class;	break;
				case 4: cls = MenuActivityYellow.class;	break;
			}
			finish();
			System.gc();
			Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		else if(v == updateBtn)
		{
			// Runs on the shared thread pool, so it does not queue behind other AsyncTasks on the
			// serial executor.
			CheckUpdateTask task = new CheckUpdateTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else if(v == maintBtn)
		{
			Class<?>cls = MaintenanceActivityTarga.class;
			// Picked by Static.isIpdoorMonitor rather than by configured orientation, unlike the
			// other targets.
			if(Static.isIpdoorMonitor())cls = MaintenanceActivityMonitor.class;
			else cls = MaintenanceActivityTarga.class;
			Intent intent = new Intent(this, cls);
			startActivity(intent);
		}
		else if(v == rebootBtn)
		{
			// The device reboots only after the user confirms; cancelling does nothing.
			UiUtils.showYesNoDialog(
					this,
					getString(R.string.confirm_reboot),
					getString(R.string.reboot),
					getString(R.string.annull),
					getResources().getDrawable(R.drawable.reboot_small),
					getResources().getDrawable(R.drawable.badge_delete),
					null,
					new Runnable()
					{
						public void run()
						{
							Utils.rebootDevice();
						}
					});
		}
	}
	
	/**
	 * Shows a password prompt that cannot be cancelled. OK starts the intent from ctx only when
	 * the typed text equals password exactly. The dialog closes either way, so a wrong entry just
	 * dismisses it with no message.
	 */
	static void passwdDialg(final String password, final Intent intent, final Context ctx)
	{
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.password_dialog);
		dialog.setCancelable(false);
		Button okBtn = (Button)dialog.findViewById(R.id.ok_btn);
		final EditText editText = (EditText)dialog.findViewById(R.id.passwd);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if(editText.getText().toString().equals(password))
				{
					ctx.startActivity(intent);
				}
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Mobile monitors send the report at once, passing 1 to ReportSender; other devices ask first
	 * and send with 2 only after confirmation.
	 */
	void sendLog()
	{
		if(Static.isIpdoorMobileMonitor())
		{
			ReportSender sender = new ReportSender(my, 1);
			sender.send();
		}
		else
		{
			UiUtils.showYesNoDialog(
				this,
				this.getResources().getString(R.string.confirm_send_log),
				this.getString(R.string.send_log_to_server),
				this.getString(R.string.annull),
				null,
				null,
				this.getResources().getDrawable(R.drawable.tracelog),
				new Runnable()
				{
					public void run()
					{
						ReportSender sender = new ReportSender(my, 2);
						sender.send();
					}
				});
		}
	}

	
	/**
	 * Static, so other screens can open the config list behind the same gate. A portrait
	 * configuration uses the Targa list and any other uses the monitor list. This path checks the
	 * config password, not the install one.
	 */
	public static void startSysConfigActivity(Context pckContext)
	{
		Class<?>cls = IpdoorSystemConfigListActivityTarga.class;
		if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)cls = IpdoorSystemConfigListActivityTarga.class;
		else cls = IpdoorSystemConfigListActivityMonitor.class;
		Intent intent = new Intent(pckContext, cls);
		String pwd = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorPreferences.PREFERENCE_PASSWORD_CONFIG);
		if(pwd == null || pwd.length() == 0)
		{
			pckContext.startActivity(intent);
		}
		else
		{
			passwdDialg(pwd, intent, pckContext);
		}
	}
	
	/**
	 * The confirmation cannot be dismissed by back or by an outside touch. Yes closes it and quits
	 * the whole application through IpdoorApplication; no only closes it.
	 */
	public static void startExit(Context ctx)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.exit_confirm);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				IpdoorApplication.getInstance().quit();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * Needs this device's own entry from IpdoorDevices, whose id goes into the contactId extra.
	 * Without that entry, a dismissable notice asks the user to configure first and nothing opens.
	 */
	public static void startPostIt(Context ctx)
	{
		Class<?>cls = PostitActivityTarga.class;
		if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT) cls = PostitActivityTarga.class;
		else cls = PostitActivityMonitor.class;
		Intent intent = new Intent(ctx, cls );
		IpdoorDevice ipdd = IpdoorDevices.getMySelf(ctx);
		if(ipdd != null)
		{
			int id = ipdd.id;
			intent.putExtra("contactId", id);
			ctx.startActivity(intent);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.configure_before);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}
	
	/**
	 * Same flow as startPostIt, but opens the rings screen for the device's own id.
	 */
	public static void startMusic(Context ctx)
	{
		Class<?>cls = RingsActivityTarga.class;
		if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)cls = RingsActivityTarga.class;
		else cls = RingsActivityMonitor.class;
		Intent intent = new Intent(ctx, cls );
		IpdoorDevice ipdd = IpdoorDevices.getMySelf(ctx);
		if(ipdd != null)
		{
			int id = ipdd.id;
			intent.putExtra("contactId", id);
			ctx.startActivity(intent);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.configure_before);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}
}
