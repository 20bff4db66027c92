/*
 * Runs a one-minute periodic task that checks the network and reboots or repairs it when checks
 * keep failing. A minute counter called clock decides which checks run: gateway and interface
 * checks run every 10 minutes, the master-address ping runs every MASTER_ADDRESS_TIMEOUT minutes,
 * and an address check runs every 10 minutes. When a check fails, clock is set back so the same
 * check runs again one minute later. Fail counters survive between runs and lead to restoring eth,
 * rebooting, or leaving the reboot to the hardware watchdog. start() must come before any check
 * runs, and stop() cancels the task without killing the executor.
 */
package com.zentaria.ipdoor.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.RestoreEthActivity;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.IpdoorLog;
import com.zentaria.ipdoor.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectivityChecker {
    public static final String MASTER_ADDRESS = "master_address";
    public static final String GATEWAY_KEEPALIVE = "gateway_keepalive";
    public static final String MASTER_ADDRESS_TIMEOUT = "master_address_timeout";

    private static final int MINUTES_FOR_GATEWAY_CHECK = 10;
    private static final int MINUTES_FOR_NETWORK_CHECK = 10;
    private static final int MINUTES_FOR_DHCP_CHECK = 10;

    Activity act;
    /**
     * A single-thread executor, so runs of the task never overlap and all the counters are touched
     * by one thread.
     */
    private ScheduledThreadPoolExecutor checker;
    private ScheduledFuture<?> tsk;
    private int networkStateFails;
    private int gatewayPingFails;
    private int masterPingFails;
    private boolean gatewayWasReachable;
    /**
     * Minutes elapsed since start, modulo wrap. A check runs when clock is a multiple of its
     * interval.
     */
    private int clock;

    public ConnectivityChecker(Activity act) {
        this.act = act;
        this.checker = new ScheduledThreadPoolExecutor(1);
        this.networkStateFails = 0;
        this.gatewayPingFails = 0;
        this.masterPingFails = 0;
        this.gatewayWasReachable = false;
        this.clock = 0;
    }

    public void start() {
        if (Static.isIpdoorMobileMonitor()) {
            // not checked on mobile monitors
        } else if (IpdoorConfig.getInstance().factoryReset == false && tsk == null) {
            // The tsk null guard stops a second schedule. The first run happens one minute after
            // start.
            tsk = checker.scheduleAtFixedRate(new CheckConnectivityTask(), 1, 1, TimeUnit.MINUTES);
        }
    }

    public void stop() {
        if (tsk != null) {
            // The run in progress is not interrupted. purge() then removes the cancelled task from
            // the queue, and the executor stays usable, so start() can schedule again.
            tsk.cancel(false /* mayInterruptIfRunning */);
            tsk = null;
        }
        if (checker != null) {
            checker.purge();
        }
    }

    private boolean isAddressReachable(String addr) {
        boolean ret = false;
        Process pingProc = null;
        try {
            // Sends a single ping. Exit code 0 counts as reachable, and any exception or other
            // code gives false.
            pingProc = Runtime.getRuntime().exec("ping -c 1 " + addr);
            int returnVal = pingProc.waitFor();
            if (returnVal == 0) {
                ret = true;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The process streams are closed and the process destroyed whether or not the ping
            // succeeded.
            if (pingProc != null) {
                try {
                    pingProc.getInputStream().close();
                    pingProc.getErrorStream().close();
                    pingProc.getOutputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pingProc.destroy();
            }
        }
        return ret;
    }

    /**
     * Falls back through ICMP with a 2 s limit, then a system ping, then TCP connects to port 80
     * and then port 443, each within 2 s. The gateway counts as unreachable only if all of them
     * fail.
     */
    private boolean isGatewayReachable(String gatewaystring) {
        InetAddress gateway;
        boolean ret = true;
        // If no gateway is configured, it is treated as reachable, so the gateway check never
        // fails.
        if (gatewaystring == null || gatewaystring.equals("")) {
            return ret;
        }
        try {
            gateway = InetAddress.getByName(gatewaystring);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // A name that cannot be resolved fails at once, without trying ping or the ports.
            return false;
        }
        try {
            // try reaching the gateway for 2 seconds
            if (gateway.isReachable(2000)) {
                return ret;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isAddressReachable(gatewaystring)) {
            return ret; //everything allright!
        }

        /* after this point the gateway is not replying to ICMP pings */
        try {
            /* maybe port 80 is open */
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(gateway, 80), 2000 /*2 seconds timeout*/);
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                /* maybe port 443 is open */
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(gateway, 443), 2000 /*2 seconds timeout*/);
                socket.close();
            } catch (Exception e2) {
                e2.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    private class CheckConnectivityTask implements Runnable {

        private void restoreNetwork() {
            Log.e("Ipdoor", "IpdoorConnectivityStatus: Trying to restore eth interface.");
            Class c;
            c = RestoreEthActivity.class;
            // Starts RestoreEthActivity from the Activity given to the constructor.
            Intent restore_ntw = new Intent(ConnectivityChecker.this.act, c);
            ConnectivityChecker.this.act.startActivity(restore_ntw);
        }

        private void reboot(String msg) {
            Log.e("Ipdoor", msg);

            /* if the last reboot happened less than an hour ago (and the one
             * before it more than an hour ago), leave the reboot to the watchdog
             */
            boolean rebootAllowed = true;
            // Reads earlier entries logged under code 4, which is the code this method itself logs
            // with below, so they are its earlier reboots.
            List<IpdoorLog.Entry> previuosReboots = IpdoorLog.getInstance().getEntries(4);

            if (!previuosReboots.isEmpty()) {
                long lastTimestamp = previuosReboots.get(previuosReboots.size() - 1).timestamp;
                long distance = System.currentTimeMillis() - lastTimestamp;

                // With a single earlier entry the one before counts as infinitely old, so a reboot
                // within the last hour is enough to skip this one.
                long lastButOne = Long.MAX_VALUE;

                if (previuosReboots.size() > 1) {
                    lastTimestamp = previuosReboots.get(previuosReboots.size() - 2).timestamp;
                    lastButOne = System.currentTimeMillis() - lastTimestamp;
                }

                final long oneHour = (1000 * 60 * 60);

                // Skips the reboot when the last one was within the hour but the one before was
                // over an hour ago. Example: with reboots 20 min and 3 h ago, it skips. With
                // reboots 20 min and 40 min ago, lastButOne is not over an hour, so the reboot
                // goes ahead.
                if (distance > 0 && distance < oneHour && lastButOne > 0 && lastButOne > oneHour) {
                    Log.e("Ipdoor", "Already rebooted less than 1 hour ago, let the watchdog reboot the device");
                    rebootAllowed = false;
                    if (HardwareManager.getInstance() != null) {
                        // Stops watchdog kicking and the audio watchdog, then stops this checker,
                        // so the reboot is left to the hardware watchdog.
                        HardwareManager.getInstance().stopKickingWatchdog();
                    }
                    if (MonitorActivity.getInstance() != null) {
                        MonitorActivity.getInstance().stopService(new Intent(MonitorActivity.getInstance(), AudioWatchdog.class));
                    }
                    ConnectivityChecker.this.stop();
                }
            }

            // Logged whether or not it reboots, so the next call sees this attempt in the history.
            IpdoorLog.getInstance().add(4, msg);
            if (rebootAllowed) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Utils.rebootDevice();
            }
        }

        private boolean networkState(){
            boolean ret = true;

            // Only an A33 device that is not Easy is checked. Any other device always passes.
            if (!Static.isA33() || Static.isEasy()) {
                return ret;
            }

            IpdoorConfig ic = IpdoorConfig.getInstance();

            if (ic != null) {
                // Each line of output that contains "eth" is one element, so the list size stands
                // for the number of interfaces.
                List<String> ifaces = IpdoorConfig.execSystemProc(
                        "busybox ifconfig | busybox grep 'eth'");
                IpdoorPreferences tmpPref = new IpdoorPreferences();
                tmpPref.getFromDB("ipdoor");
                int wifi = tmpPref.getInteger("wifi_mode");

                // The count is checked only when a peer exists. wifi_mode 0 needs at least 2 lines
                // and mode 1 needs at least 1. Any other mode passes.
                if (ic.havePeer()) {
                    /* minimum number of eth interfaces depends on the wifi mode */
                    switch(wifi) {
                        case 0:
                        {
                            if (ifaces.size() < 2) {
                                ret = false;
                            }
                            break;
                        }
                        case 1:
                        {
                            if (ifaces.size() < 1) {
                                ret = false;
                            }
                            break;
                        }
                    }
                }
            } else {
                // With no IpdoorConfig instance the check counts as failed.
                ret = false;
            }
            return ret;
        }

        @Override
        public void run() {
            int prev = clock;
            // Wraps before the increment so clock never overflows. It goes on from 1, and the
            // sequence of multiples stays regular.
            if (clock == Integer.MAX_VALUE - 1) {
                clock = 0;
            }
            clock++;

            if (clock % MINUTES_FOR_GATEWAY_CHECK == 0 &&
                    IpdoorPreferences.Pref.getBoolean(
                            IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY, GATEWAY_KEEPALIVE)) {
                String gatewayip =
                        IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
                                "default_gateway");
                if (!isGatewayReachable(gatewayip)) {
                    // Failures count only after the gateway has been reached at least once, so a
                    // gateway that was never reachable does not lead to a reboot.
                    if (gatewayWasReachable) {
                        gatewayPingFails++;
                        // Setting clock back to prev makes the next run land on the same multiple.
                        // For example, a failure at clock 10 resets it to 9, and the next minute
                        // checks again at 10. The sixth failure in a row reboots the device.
                        clock = prev;
                        if (gatewayPingFails > 5) {
                            String msg = "Gateway not reachable.";
                            Log.e("Ipdoor", msg);
                            IpdoorLog.getInstance().add(5, msg);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Utils.rebootDevice();
                        }
                        return;
                    }
                } else {
                    gatewayPingFails = 0;
                    gatewayWasReachable = true;
                }
            }

            if (clock % MINUTES_FOR_NETWORK_CHECK == 0) {
                boolean ok = networkState();
                Log.i("Ipdoor", "IpdoorConnectivityStatus: checking status.." + ok);
                if (ok == false) {
                    networkStateFails++;
                } else {
                    networkStateFails = 0;
                }
                Log.i("Ipdoor", "IpdoorConnectivityStatus: fails " + networkStateFails);
                // One failure starts RestoreEthActivity and retries next minute. A second failure
                // in a row calls reboot(). Counts above 2 take no action here.
                switch (networkStateFails) {
                    case 1:{
                        restoreNetwork();
                        clock = prev;
                        return;
                    }
                    case 2:{
                        reboot("Rebot duo to network interfaces fail");
                        return;
                    }
                }
            }

            int pingTimeout =
                    IpdoorPreferences.Pref.getInteger(
                            IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY, MASTER_ADDRESS_TIMEOUT);

            if (pingTimeout > 0) {
                String masterip = IpdoorPreferences.Pref.getString(
                        IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY, MASTER_ADDRESS);

                if (!masterip.equals("0.0.0.0") && clock % pingTimeout == 0) {
                    if (!isAddressReachable(masterip)) {
                        masterPingFails++;
                        // Retries every minute, as with the gateway. After six failures in a row
                        // it reboots only if the gateway is also unreachable.
                        clock = prev;
                        if (masterPingFails > 5) {
                            // check first if the gateway is reachable
                            String gatewayip =
                                    IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
                                            "default_gateway");
                            if (!isGatewayReachable(gatewayip)) {
                                String msg = "Reboot due to master unreachable";
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                reboot(msg);
                            } else {
                                // the gateway is reachable but the master is not
                                masterPingFails = 0;
                                // Undoes the earlier clock = prev. The next run then moves past
                                // the multiple and the normal interval starts again.
                                clock++;
                            }
                        }
                    } else {
                        masterPingFails = 0;
                    }
                }
            }

            if (clock % MINUTES_FOR_DHCP_CHECK == 0) {
                IpdoorConfig ic = IpdoorConfig.getInstance();
                // When addressMode is 2 and there is no network address, configure(true) is run
                // again.
                if (ic.addressMode == 2) {
                    if (ic.getNetworkAddressAsString() == null ||
                            ic.getNetworkAddressAsString().equals("")) {
                        ic.configure(true);
                    }
                }
            }
        }
    }
}
