/*
 * Exports an IpdoorSystemConfig in the background behind a spinner dialog, then reports back to
 * the calling activity. When the use_mqtt preference is off, doInBackground saves the config
 * locally and sends it over a socket to each connected ipdoor device. When it is on,
 * doInBackground saves locally and starts a multicast notifier. onPostExecute closes the dialog
 * and picks one of three outcomes from status and finishOnComplete.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.services.Multicaster;

import java.io.IOException;

public class IpdoorSystemConfigExportTask extends DialogAsyncTask
{
  IpdoorSystemConfig ipdoorSystemConfig;
  DeviceDiscoverer.SystemDevices systemDevices;
  /**
   * Holds the message of the latest IOException; a later device failure overwrites an earlier one.
   */
  String warning = "";
  /**
   * When true and no error occurred, the activity is closed after export instead of being
   * refreshed.
   */
  boolean finishOnComplete = false;
  
  IpdoorSystemConfigExportTask(String title, String message, IpdoorSystemConfig ipdoorSystemConfig, DeviceDiscoverer.SystemDevices systemDevices, Activity activity)
  {
    this.activity = activity;
    init(title, message, ProgressDialog.STYLE_SPINNER); // Generate a SPINNER
    this.ipdoorSystemConfig = ipdoorSystemConfig;
    this.systemDevices = systemDevices;
    finishOnComplete = false;
  }
  
  IpdoorSystemConfigExportTask(String title, String message, IpdoorSystemConfig ipdoorSystemConfig, DeviceDiscoverer.SystemDevices systemDevices, Activity activity, boolean finishOnComplete)
  {
    this.activity = activity;
    init(title, message, ProgressDialog.STYLE_SPINNER); // Generate a SPINNER
    this.ipdoorSystemConfig = ipdoorSystemConfig;
    this.systemDevices = systemDevices;
    this.finishOnComplete = finishOnComplete;
  }

  @Override
  protected Void doInBackground(Void... args)
  {
    // The whole export, including the three-second pause, runs while holding the config's monitor,
    // so other code locking the same object waits.
    synchronized(ipdoorSystemConfig)
    {
      boolean useMqtt = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_mqtt");
      if (!useMqtt)
      {
        // Export to all connected devices
        for (DeviceDiscoverer.SystemDevices.SystemDevice device : systemDevices.devices)
          try
          {
            // Each device is tried inside the loop body, so one failing send does not stop the
            // remaining devices.
            if (device.isMe())
              ipdoorSystemConfig.saveToDB();
            else if (device.isIpdoorDevice() && !device.isForeignIpdoorDevice() && device.isConnected)
              ipdoorSystemConfig.send(device.getAddress());
          }
          catch (IOException e1)
          {
            warning = e1.getMessage();
            status = 1;
          }
      }
      else
      {
        // Save configuration on local database
        ipdoorSystemConfig.saveToDB();
        
        // Export over multicast
        Multicaster.MulticastNotifier notifier = Multicaster.createNotifier(ipdoorSystemConfig);
        if (notifier != null)
          notifier.start();
      }
      
      // Sleep a few seconds
      try
      {
        Thread.sleep(3000); // 3 seconds
      }
      catch (InterruptedException e)
      { e.printStackTrace(); }
    }

    // Unused
    return null;
  }
  
  @Override
  protected void onPostExecute(Void arg)
  {
    terminate();
    // status becomes 1 only in the non-MQTT branch; the failure and refresh paths require activity
    // to be an IpdoorSystemConfigExportActivity.
    if (status == 1)
      ((IpdoorSystemConfigExportActivity)activity).exportConfigFailure(warning);
    else if (finishOnComplete)
      activity.finish();
    else
      ((IpdoorSystemConfigExportActivity)activity).refreshAfterExport();
  }
}
