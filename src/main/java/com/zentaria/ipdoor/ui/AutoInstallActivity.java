/*
 * Lists auto-addressed devices and lets the user complete or abort auto-install. If this device
 * has no identity yet (getMySelf is null), onCreate stops the hardware manager and registers for
 * full auto-addressing; otherwise it registers for monitoring only. updateDeviceList hands new
 * lists to the UI thread for the adapter. Done and Abort run AutoInstallTask on the thread pool,
 * and onDestroy aborts locally and reinitializes the hardware manager.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServices;
import com.zentaria.ipdoor.ui.IpdoorConfig.AutoDevice;
import com.zentaria.ipdoor.ui.IpdoorConfig.AutoDevices;

public class AutoInstallActivity extends ListActivity implements
		android.view.View.OnClickListener {
	Button doneBtn;
	Button abortBtn;
	AutoAddressDevicesAdapter adapter = null;
	/**
	 * Null until the first updateDeviceList call; the adapter then reports zero rows.
	 */
	AutoDevices devices = null;
	private Handler handler;
	IpdoorServices ipdoorService = null;

	@Override
	public void onDestroy() {
		// Runs on every destroy, whichever branch onCreate took, pairing with
		// finalizeHardwareManager in the unconfigured branch.
		IpdoorConfig.getInstance().autoAddressAbortLocally();
		IpdoorServices.getInstance().initializeHardwareManager();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back never finishes this screen; leaving is left to the tasks started by Done and Abort.
		if (IpdoorPreferences.Pref.getInteger(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
				IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	@Override
	public void onResume() {
		if (IpdoorPreferences.Pref.getInteger(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
				IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate on the UI thread, so updateDeviceList's posted runnables run there.
		handler = new Handler();

		setContentView(R.layout.auto_install_list);
		adapter = new AutoAddressDevicesAdapter();

		setListAdapter(adapter);

		doneBtn = (Button) findViewById(R.id.auto_install_done);
		doneBtn.setOnClickListener(this);
		abortBtn = (Button) findViewById(R.id.auto_install_abort);
		abortBtn.setOnClickListener(this);

		// With no stored identity, the hardware manager is stopped before full auto-addressing
		// begins.
		if (IpdoorDevices.getMySelf(this) == null) {
			Toast.makeText(
					this,
					getString(R.string.device_not_configured_activating_auto_install),
					Toast.LENGTH_LONG).show();
			IpdoorServices.getInstance().finalizeHardwareManager();
			IpdoorConfig.getInstance().setAutoAddressActivity(this);
		} else {
			Toast.makeText(
					this,
					getString(R.string.device_configured_activating_auto_install_monitoring),
					Toast.LENGTH_LONG).show();
			IpdoorConfig.getInstance()
					.setAutoAddressActivityForMonitoringOnly(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == doneBtn) {
			AutoInstallTask task = new AutoInstallTask(this,
					AutoInstallTask.DO_DONE);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if (v == abortBtn) {
			// The static flag is set on the UI thread before the background abort starts.
			Static.autoAddressDoneLocally = true;
			AutoInstallTask task = new AutoInstallTask(this,
					AutoInstallTask.DO_ABORT);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Both the field swap and notifyDataSetChanged run inside the posted runnable, so the adapter
	 * never sees the list change off the UI thread.
	 */
	void updateDeviceList(final AutoDevices devices) {
		handler.post(new Runnable() {
			public void run() {
				AutoInstallActivity.this.devices = devices;
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * getItem and getItemId return placeholders; getView reads devices directly by position and
	 * reuses convertView when given.
	 */
	class AutoAddressDevicesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devices == null ? 0 : devices.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			AutoDevice device = devices.get(pos);

			LinearLayout container;
			if (convertView == null)
				container = (LinearLayout) inflater.inflate(
						R.layout.auto_install_list_row, null);
			else
				container = (LinearLayout) convertView;

			TextView hostNameField = (TextView) container
					.findViewById(R.id.host_name);
			hostNameField.setText(device.hostName);

			TextView addressField = (TextView) container
					.findViewById(R.id.address);
			addressField.setText(device.address);

			ImageView deviceField = (ImageView) container
					.findViewById(R.id.device_icon);
			// Type 1 gets the monitor icon; any other type gets the doorbell.
			if (device.type == 1)
				deviceField.setImageDrawable(getResources().getDrawable(
						R.drawable.monitor));
			else
				deviceField.setImageDrawable(getResources().getDrawable(
						R.drawable.doorbell));

			ImageView selectorField = (ImageView) container
					.findViewById(R.id.device_selector);
			// Only the row for this device carries the selector mark.
			if (device.isMe())
				selectorField.setImageDrawable(getResources().getDrawable(
						R.drawable.selector));
			else
				selectorField.setImageDrawable(null);

			return container;
		}
	}

	/*
	 * ************************************************** *
	 * 
	 * AutoInstallTask
	 * 
	 * ************************************************** *
	 */
	class AutoInstallTask extends DialogAsyncTask {
		int status = 0;
		int action = DO_ABORT;
		static final int DO_ABORT = 0;
		static final int DO_DONE = 1;

		AutoInstallTask(Activity activity, int action) {
			this.activity = activity;
			this.action = action;
			init(activity.getString(R.string.wait),
					activity.getString(R.string.installing), 0);

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only DO_DONE completes auto-addressing; any other action aborts it.
			if (action == DO_DONE)
				IpdoorConfig.getInstance().autoAddressDoneLocally();
			else
				IpdoorConfig.getInstance().autoAddressAbortLocally();

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// After terminate(), the activity closes only if the device now has an identity;
			// otherwise it stays open.
			terminate();
			if (IpdoorDevices.getMySelf(activity) != null)
				AutoInstallActivity.this.finish();
		}
	}
}
