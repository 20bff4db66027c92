/*
 * Manages GCM push registration and reacts to push messages by starting LinphoneService when it is
 * not running. init registers when no id is stored yet; the new id arrives asynchronously in
 * onRegistered, which keeps it in a static field. refreshRegistration unregisters and then relies
 * on onUnregistered to register again, with a static flag carrying that intent across the two
 * callbacks. getPushUriParameters formats the sender id and stored token for the SIP push
 * parameters.
 */
package com.zentaria.ipdoor.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zentaria.ipdoor.ui.Static;

import java.util.Locale;

import org.linphone.LinphoneService;

public class GCMService extends GCMBaseIntentService {

    private static final String TAG = GCMService.class.getSimpleName();
    /**
     * Used both to register and as the app-id in the push parameters.
     */
    private static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
    private static String registrationId;
    private static boolean refreshingRegistration;

    /**
     * checkDevice throws UnsupportedOperationException on devices without GCM, which is logged and
     * ignored. An empty stored id means not yet registered.
     */
    public static void init(Context context) {
        try {
            GCMRegistrar.checkDevice(context);
            registrationId = GCMRegistrar.getRegistrationId(context);
            if (registrationId.equals("")) {
                GCMRegistrar.register(context, SENDER_ID);
                Log.i(TAG, "Registered");
            } else {
                Log.i(TAG, "Already registered");
            }
        } catch (UnsupportedOperationException e) {
            Log.d(TAG, "Device does not support GCM");
        }
    }

    public static void refreshRegistration(Context context) {
        try {
            GCMRegistrar.checkDevice(context);
            // Set before unregister so that onUnregistered registers again; onRegistered stores the
            // new id, as it does for the first registration that init starts.
            refreshingRegistration = true;
            GCMRegistrar.unregister(context);
        } catch (UnsupportedOperationException e) {
            Log.d(TAG, "Device does not support GCM");
        }
    }

    /**
     * For sender S and token T this yields "app-id=S;pn-type=google;pn-tok=T".
     */
    public static String getPushUriParameters() {
        return String.format(Locale.US, "app-id=%s;pn-type=%s;pn-tok=%s", SENDER_ID, "google", registrationId);
    }

    @Override
    protected void onError(Context context, String id) {
        Log.e(TAG, "Error while registering push notification : " + id);
    }

    /**
     * Method called on device unregistered.
     * */
    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(TAG, "Unregistered push notification : " + regId);
        // Only a refresh re-registers, so a plain unregistration leaves the device unregistered.
        if (refreshingRegistration) {
            GCMRegistrar.register(context, SENDER_ID);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(TAG, "Received " + intent);
        // Starts the service only if it is not already running, and marks that start as caused by
        // a push.
        if (LinphoneService.getInstance() == null) {
            Static.startedByPushNotification = true;
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(context, LinphoneService.class);
            context.startService(i);
        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d(TAG, "Registered push notification : " + regId);
        // The id is read back from the registrar rather than taken from regId; clearing the flag
        // stops later unregistrations from re-registering.
        registrationId = GCMRegistrar.getRegistrationId(context);
        refreshingRegistration = false;
    }
}
