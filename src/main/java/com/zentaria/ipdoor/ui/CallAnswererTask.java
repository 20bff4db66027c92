/*
 * Accepts an incoming call in the background while a locating dialog is shown. When the caller is
 * not found as a local device, it first switches to bandwidth profile 2. A toast reports a failed
 * accept.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceLocator;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;

public class CallAnswererTask extends DialogAsyncTask {
    IpdoorDevices devices;
    LinphoneCall call;
    DeviceLocator deviceLocator = null;
    boolean ret = true;

    CallAnswererTask(Activity activity, LinphoneCall call, IpdoorDevices devices) {
        this.activity = activity;
        this.devices = devices;
        init(activity.getString(R.string.locating), activity.getString(R.string.wait), 1000);
        this.call = call;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Stays false when DeviceLocator finds no matching device, so unknown callers also get
        // profile 2.
        boolean remoteIsLocal = false;
        IpdoorDevice d = DeviceLocator.remoteIsLocal(call, devices);
        if (d != null) remoteIsLocal = d.isLocal;
        if (!remoteIsLocal) BandwidthManager.getInstance().setProfile(2);
        // The SDP is processed before the call is accepted.
        call.processSDP();
        ret = LinphoneManager.getInstance().acceptCall(call);
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        terminate();
        // ret starts true and becomes false only when acceptCall fails.
        if (!ret) {
            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.couldnt_accept_call), Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
