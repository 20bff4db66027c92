/*
 * Checks a maintenance server for a newer build of this app, downloads it and opens the system
 * installer, behind a progress dialog. doInBackground calls doRequest to fetch the update list and
 * pick the entry whose URL contains this package name followed by a dot, then downloads that file
 * to a fixed path. onPostExecute closes the dialog and, based on status and apkUrl, shows an
 * error, a "no update" toast or the install intent.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.utils.NetworkUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;

public class CheckUpdateTask extends DialogAsyncTask {

    /**
     * Computed once when the class loads; every download overwrites this one file, and the install
     * intent points at it.
     */
    private static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/ipdoor.apk";

    private String apkUrl;

    public CheckUpdateTask(Activity activity) {
        this.activity = activity;
        apkUrl = null;
        status = 0;
        init(activity.getString(R.string.wait), activity.getString(R.string.verifying_updates), 0, 0);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Any exception, including a failed download after a URL was found, sets status to 1.
        try {
            // Make request.
            apkUrl = doRequest();
            if (apkUrl != null)
                NetworkUtils.downloadFile(apkUrl, DOWNLOAD_PATH);
        } catch (Exception e) {
            status = 1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        terminate();

        // status is checked first, so a found URL whose download failed is reported as a
        // connection error rather than installed.
        if (status == 1) {
            doWarning(activity.getString(R.string.error_connecting_to_update_service));
        } else if (apkUrl == null) {
            Toast.makeText(activity, activity.getString(R.string.no_update_available), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(DOWNLOAD_PATH)), "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    }

    private String doRequest() throws JsonSyntaxException, JsonIOException, UnsupportedEncodingException, IOException {

        String version = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // If the package lookup fails, version stays the empty string.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String hostName = "android-" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        URL requestUrl = new URL("http://"
                + IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE,
                        IpdoorMaintenance.IPDOOR_MAINTENANCE_SERVER_URL) + "?version=" + version + "&hostname=" + hostName + "&format=json");

        InputStreamReader reader = new InputStreamReader(requestUrl.openStream(), "UTF-8");
        ServerResponse response;
        try {
            response = Utils.gson.fromJson(reader, ServerResponse.class);
        } finally {
            // Closes the reader even when Gson fails to parse the body.
            reader.close();
        }

        Update result = null;
        // The last matching entry wins. With package p.q, a URL ending in p.q.apk matches and one
        // ending in p.qx.apk does not. A response without an updates list makes this loop throw,
        // which doInBackground turns into status 1.
        for (Update update : response.updates) {
            if (update.url.contains(activity.getPackageName() + "."))
                result = update;
        }

        return result == null ? null : result.url;
    }

    @SuppressWarnings("unused")
    private static class ServerResponse {
        public List<Update> updates;
    }

    @SuppressWarnings("unused")
    private static class Update {
        String url;
        String type;
        int status;
        String code;
        String urlMC;
        boolean reboot;
        int hour;
        int minute;
        int downloadHour;
        int downloadMinute;
    }
}
