/*
 * Fetches a user's call logs from a door device in the background, then hands them to the screen.
 * doInBackground opens a socket to the device address and sends one request line naming the user.
 * It then reads back a single serialized IpdoorCallLogs. The inherited status field carries any
 * failure across to onPostExecute, which shows a warning or passes the logs to MonitorActivity.
 */
package com.zentaria.ipdoor.calllog;

import android.app.Activity;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.ui.DialogAsyncTask;
import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.MonitorActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class GetCallLogsTask extends DialogAsyncTask {
    IpdoorDevice device;
    String address;
    int tableId = 0;
    IpdoorCallLogs callLogs;
    String userName;

    /**
     * The address is taken from the device once, here; if it is null, doInBackground fails at once
     * without opening a socket.
     */
    public GetCallLogsTask(String message, String title, IpdoorDevice device, Activity activity, String userName) {
        this.activity = activity;
        init(message, title, 500);
        this.device = device;
        this.address = device.getAddress();
        this.userName = userName;
    }

    IpdoorCallLogs getCallLogs() {
        return callLogs;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        if (address == null) {
            status = 1;
        } else {
            Socket socket = null;
            try {
                socket = IpdoorServer.buildSocket(address);
                // The writer autoflushes, so println sends the request immediately.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                // The request is "GC?" plus the user name and a carriage return, passed through
                // IpdoorServer.secure before sending.
                out.println(IpdoorServer.secure("GC?" + userName + "\r"));

                ObjectInputStream ois = new ObjectInputStream(socket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(IpdoorCallLogs.class.getName())
                                && !name.equals(IpdoorCallLog.class.getName())
                                && !name.equals(ArrayList.class.getName())
                                && !name.equals(byte[].class.getName())) {
                            throw new InvalidClassException(name, "unexpected class in call log data");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Exactly one object is read, and the cast assumes the top-level object is
                // IpdoorCallLogs.
                callLogs = (IpdoorCallLogs) ois.readObject();

                ois.close();
                out.close();
                socket.close();
            } catch (IOException io) {
                status = 1;
            } catch (ClassNotFoundException cnf) {
                status = 1;
            } finally {
                // The socket is closed here on every path; after a normal run it is already
                // closed, and closing it again has no effect.
                if (socket != null)
                    try {
                        socket.close();
                    } catch (IOException e) {
                    } // finally
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // terminate runs before either branch, whatever the outcome.
        terminate();
        if (status == 1) {
            doWarning(errorString + " " + activity.getString(R.string.dont_answer));
        } else {
            // activity must be a MonitorActivity, or this cast throws.
            MonitorActivity act = (MonitorActivity) activity;
            act.updateCallLog(callLogs);
        }
    }
}
