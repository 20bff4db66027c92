/*
 * Runs the device's HTTP server on port 8001 and routes each request by method and URI. GET
 * requests return web configurator files, UI strings, fonts, images, VNC start and stop pages, the
 * early video SDP and encrypted configuration exports. POST requests import encrypted
 * configuration or run commands, either locally or on another device named by the deviceAddress
 * query parameter. Any URI under /api must carry an "Ipdoor" authorization header holding an
 * encrypted timestamp that is within 20 seconds of the device clock and has not been used before;
 * otherwise the reply is 401 with the server time and a salt. Configuration payloads in both
 * directions are encrypted with the web password and Base64 encoded, and the single instance comes
 * from getInstance.
 */
package com.zentaria.ipdoor.services;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.CryptoUtils;
import com.zentaria.ipdoor.utils.NetworkUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

/**
 * Every request reaches serve, and two pieces of state are shared between requests: usedTokens,
 * written by isAuthorized, and deviceDiscovererListener, set by the discovery start and stop
 * commands.
 */
public class IpdoorHTTPD extends NanoHTTPD {

    /**
     * The server binds only this port. Port 80 is reached only through the iptables redirect that
     * the constructor installs, and mobile monitor builds skip that redirect.
     */
    public static final int PRIMARY_SERVICE_PORT = 8001;
    public static final int SECONDARY_SERVICE_PORT = 80;

    /**
     * isAuthorized checks only URIs with this prefix. Resources, the web configurator, VNC pages
     * and the SDP live outside it and are served without a token.
     */
    private static final String API_URI_BASE = "/api";

    /**
     * Each URI built on this base is both exported on GET and imported on POST, except
     * discovered-devices, device-as-new and registration-status, which are GET only.
     */
    private final static String CONFIG_URI_BASE = API_URI_BASE + "/config";
    public final static String SYSTEM_CONFIG_URI = CONFIG_URI_BASE  + "/system";
    public final static String BELLS_CONFIG_URI = CONFIG_URI_BASE  + "/bells";
    public final static String PREFERENCES_URI = CONFIG_URI_BASE  + "/preferences";
    public final static String STREAMING_PREFERENCES_URI = CONFIG_URI_BASE  + "/streaming-preferences";
    public final static String TARGA_TEXT_URI = CONFIG_URI_BASE  + "/targa-text";
    public final static String NETWORK_CONFIG_URI = CONFIG_URI_BASE  + "/network";
    public final static String DISCOVERED_DEVICES_URI = CONFIG_URI_BASE  + "/discovered-devices";
    public final static String DEVICE_AS_NEW_URI = CONFIG_URI_BASE  + "/device-as-new";
    public final static String REGISTRATION_STATUS_URI = CONFIG_URI_BASE  + "/registration-status";
    public final static String SYSTEM_ID_URI = CONFIG_URI_BASE  + "/system-id";
    public final static String CONFIG_LOCKED_URI = CONFIG_URI_BASE  + "/config-locked";
    public final static String USE_SIP_TCP_URI = CONFIG_URI_BASE  + "/use-sip-tcp";

    /**
     * Command URIs are matched only in the POST branch, so a GET on one of them falls through to
     * 404.
     */
    private final static String COMMAND_URI_BASE = API_URI_BASE + "/command";
    public final static String START_DEVICE_DISCOVERY_URI = COMMAND_URI_BASE + "/start-device-discovery";
    public final static String STOP_DEVICE_DISCOVERY_URI = COMMAND_URI_BASE + "/stop-device-discovery";
    public final static String BROADCAST_SYSTEM_CONFIG_URI = COMMAND_URI_BASE + "/broadcast-system-config";
    public final static String RESET_SYSTEM_CONFIG_URI = COMMAND_URI_BASE + "/reset-system-config";
    public final static String RESET_PREFERENCES_URI = COMMAND_URI_BASE + "/reset-preferences";
    public final static String ADD_NEW_DEVICES_URI = COMMAND_URI_BASE + "/add-new-devices";
    public final static String START_NFC_MASTER_CONFIG_URI = COMMAND_URI_BASE + "/start-nfc-master-config";
    public final static String STOP_NFC_MASTER_CONFIG_URI = COMMAND_URI_BASE + "/stop-nfc-master-config";
    public final static String REBOOT_URI = COMMAND_URI_BASE + "/reboot";

    /**
     * Sits under /api, so a request only reaches executeLogin after its token has passed
     * isAuthorized.
     */
    public final static String LOGIN_URI = COMMAND_URI_BASE + "/login";

    /**
     * These paths start with WEBCONFIGURATOR_URI, so serve must test them before its general
     * /webconfigurator prefix match.
     */
    private final static String RESOURCES_URI_BASE = "/webconfigurator/resources";

    private final static String IMAGES_URI = RESOURCES_URI_BASE + "/img";
    private final static String FONTS_URI = RESOURCES_URI_BASE + "/fonts";
    private final static String STRINGS_URI = RESOURCES_URI_BASE + "/strings";
    private final static String STRING_ARRAYS_URI = RESOURCES_URI_BASE + "/string-arrays";

    private final static String VNC_URI = "/vnc";
    private final static String VNC_STOP_URI = "/vnc_stop";
    private final static String EARLY_VIDEO_SDP_URI = "/early_video.sdp";

    /**
     * Query parameter that names a remote device. getTargetDeviceAddress turns it into null when
     * it is missing or equals this device's own address.
     */
    private final static String DEVICE_ADDRESS_PARAMATER = "deviceAddress";

    private final static String WEBCONFIGURATOR_URI = "/webconfigurator";

    /**
     * When this directory exists on external storage, serveWebConfigurator reads files from it
     * instead of from the APK assets.
     */
    private static final String WEBCONFIGURATOR_FILES_DEBUG_LOCATION = Environment.getExternalStorageDirectory() + "/ipdoor/WebConfigurator/";
    private static final String WEBCONFIGURATOR_FILES_ASSETS_LOCATION = "webconfigurator";

    /**
     * Only the HTML, CSS, JavaScript and icon types come from file extensions. The rest are fixed
     * by the endpoint that uses them.
     */
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";
    private static final String CSS_MIME_TYPE = "text/css; charset=utf-8";
    private static final String JAVASCRIPT_MIME_TYPE = "text/javascript; charset=utf-8";
    private static final String TEXT_MIME_TYPE = "text/plain; charset=utf-8";
    private static final String JSON_MIME_TYPE = "application/json; charset=utf-8";
    private static final String ICON_MIME_TYPE = "image/x-icon";
    private static final String PNG_MIME_TYPE = "image/png";
    private static final String TTF_MIME_TYPE = "application/x-font-ttf";

    /**
     * Bodies for createErrorResponse. They are sent with whatever status the caller passes, so the
     * text and the status can differ, for example "No data" with 400.
     */
    private static final String NOT_FOUND_RESPONSE_BODY = "<html><body><h1>Not found</h1>\n</body></html>\n";
    private static final String NO_DATA_RESPONSE_BODY = "<html><body><h1>No data</h1>\n</body></html>\n";
    private static final String INTERNAL_ERROR_RESPONSE_BODY = "<html><body><h1>Internal error</h1>\n</body></html>\n";
    private static final String UNKNOWN_METHOD_RESPONSE_BODY = "<html><body><h1>Unknown method</h1>\n</body></html>\n";

    /**
     * Measured in milliseconds, so 20000 is 20 seconds. isAuthorized uses it both as the allowed
     * clock skew of a request timestamp and as the age after which used tokens are dropped.
     */
    private static final int MAX_ACCEPTABLE_TIMESTAMP_DELTA = 20000;

    // Tokens accepted within the last MAX_ACCEPTABLE_TIMESTAMP_DELTA, with their times: each is accepted once.
    private final Map<String, Long> usedTokens = new HashMap<String, Long>();

    /**
     * Registered with DeviceDiscoverer at most once while discovery runs.
     * executeStopDeviceDiscovery clears it, so the next start registers a new listener that
     * captures a fresh config.
     */
    private DeviceDiscoverer.Listener deviceDiscovererListener;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static IpdoorHTTPD instance;

    /**
     * Only stores the port; the socket opens when start is called. Being private, it runs only
     * through getInstance.
     */
    private IpdoorHTTPD() {
        super(PRIMARY_SERVICE_PORT);

        // Appends a nat PREROUTING rule that redirects incoming TCP on port 80 to 8001, so
        // browsers can reach the configurator without a port number.
        if (!Static.isIpdoorMobileMonitor()) {
            IpdoorConfig.execSystemProc(String.format("iptables -t nat -A PREROUTING -p tcp --dport %d -j REDIRECT --to-port %d", SECONDARY_SERVICE_PORT, PRIMARY_SERVICE_PORT));
        }
    }

    /**
     * The first call also runs the iptables command in the constructor, so the redirect exists as
     * soon as the instance does.
     */
    public static IpdoorHTTPD getInstance() {
        if (instance == null) {
            instance = new IpdoorHTTPD();
        }
        return instance;
    }

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Stops and starts again. If start fails to bind, the IOException is only printed and the
     * server stays stopped, and no error reaches the caller.
     */
    public void restart() {
        stop();
        try {
            start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Authorization runs before the method is examined, so even an OPTIONS request on an /api URI
     * without a valid header gets 401. Unmatched URIs get 404, and methods other than GET, POST
     * and OPTIONS get 405.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();

        if (!isAuthorized(session)) {
            return createUnauthorizedResponse();
        }

        // Order matters here. STRINGS_URI and STRING_ARRAYS_URI are exact matches tested first,
        // then the font and image prefixes, and only then the general /webconfigurator prefix. For
        // example, "/webconfigurator/resources/fonts/a.ttf" is served as a font, not as a
        // configurator file.
        if (method == Method.GET) {
            if (uri.equals(EARLY_VIDEO_SDP_URI)) {
                return serveEarlyVideoSdp();
            } else if (uri.equals(VNC_URI)) {
                return serveVnc();
            } else if (uri.equals(VNC_STOP_URI)) {
                return serveVncStop();
            } else if (uri.equals(STRINGS_URI)) {
                return serveStrings(session);
            } else if (uri.equals(STRING_ARRAYS_URI)) {
                return serveStringArrays(session);
            } else if (uri.startsWith(FONTS_URI)) {
                return serveFont(session);
            } else if (uri.startsWith(IMAGES_URI)) {
                return serveImage(session);
            } else if (uri.startsWith(WEBCONFIGURATOR_URI)) {
                return serveWebConfigurator(session);
            } else if (uri.equals("/")) {
                return redirectToWebConfigurator(session);
            } else if (uri.equals(SYSTEM_CONFIG_URI)) {
                return serveSystemConfig(session);
            } else if (uri.equals(BELLS_CONFIG_URI)) {
                return serveBellsConfig(session);
            } else if (uri.equals(PREFERENCES_URI)) {
                return servePreferences(session);
            } else if (uri.equals(STREAMING_PREFERENCES_URI)) {
                return serveStreamingPreferences(session);
            } else if (uri.equals(TARGA_TEXT_URI)) {
                return serveTargaText(session);
            } else if (uri.equals(NETWORK_CONFIG_URI)) {
                return serveNetworkConfig(session);
            } else if (uri.equals(DISCOVERED_DEVICES_URI)) {
                return serveDiscoveredDevices(session);
            } else if (uri.equals(DEVICE_AS_NEW_URI)) {
                return serveDeviceAsNew(session);
            } else if (uri.equals(REGISTRATION_STATUS_URI)) {
                return serveRegistrationStatus(session);
            } else if (uri.equals(SYSTEM_ID_URI)) {
                return serveSystemId(session);
            } else if (uri.equals(CONFIG_LOCKED_URI)) {
                return serveConfigLocked(session);
            } else if (uri.equals(USE_SIP_TCP_URI)) {
                return serveUseSipTcp(session);
            }
            return createErrorResponse(Response.Status.NOT_FOUND, NOT_FOUND_RESPONSE_BODY);
        } else if (method == Method.POST) {
            if (uri.equals(SYSTEM_CONFIG_URI)) {
                return acceptSystemConfig(session);
            } else if (uri.equals(BELLS_CONFIG_URI)) {
                return acceptBellsConfig(session);
            } else if (uri.equals(PREFERENCES_URI)) {
                return acceptPreferences(session);
            } else if (uri.equals(STREAMING_PREFERENCES_URI)) {
                return acceptStreamingPreferences(session);
            } else if (uri.equals(TARGA_TEXT_URI)) {
                return acceptTargaText(session);
            } else if (uri.equals(NETWORK_CONFIG_URI)) {
                return acceptNetworkConfig(session);
            } else if (uri.equals(SYSTEM_ID_URI)) {
                return acceptSystemId(session);
            } else if (uri.equals(CONFIG_LOCKED_URI)) {
                return acceptConfigLocked(session);
            } else if (uri.equals(USE_SIP_TCP_URI)) {
                return acceptUseSipTcp(session);
            } else if (uri.equals(START_DEVICE_DISCOVERY_URI)) {
                return executeStartDeviceDiscovery(session);
            } else if (uri.equals(STOP_DEVICE_DISCOVERY_URI)) {
                return executeStopDeviceDiscovery(session);
            } else if (uri.equals(BROADCAST_SYSTEM_CONFIG_URI)) {
                return executeBroadcastSystemConfig(session);
            } else if (uri.equals(RESET_SYSTEM_CONFIG_URI)) {
                return executeResetSystemConfig(session);
            } else if (uri.equals(RESET_PREFERENCES_URI)) {
                return executeResetPreferences(session);
            } else if (uri.equals(ADD_NEW_DEVICES_URI)) {
                return executeAddNewDevices(session);
            } else if (uri.equals(START_NFC_MASTER_CONFIG_URI)) {
                return executeStartNfcMasterConfiguration(session);
            } else if (uri.equals(STOP_NFC_MASTER_CONFIG_URI)) {
                return executeStopNfcMasterConfiguration(session);
            } else if (uri.equals(REBOOT_URI)) {
                return executeReboot(session);
            } else if (uri.equals(LOGIN_URI)) {
                return executeLogin(session);
            }
            return createErrorResponse(Response.Status.NOT_FOUND, NOT_FOUND_RESPONSE_BODY);
        } else if (method == Method.OPTIONS) {
            Response response = new Response("OK");
            return response;
        }

        return createErrorResponse(Response.Status.METHOD_NOT_ALLOWED, UNKNOWN_METHOD_RESPONSE_BODY);
    }

    /**
     * Returns the SDP text from the Linphone core. If there is no core or no SDP yet, the reply is
     * 404 instead.
     */
    private Response serveEarlyVideoSdp() {
        Response res;
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc != null) {
            String str = lc.getEarlyVideoSDP();
            if (str != null) {
                res = new Response(str);
                res.setStatus(Response.Status.OK);
                return res;
            }
        }
        res = createErrorResponse(Response.Status.NOT_FOUND, "<html><body><h1>Early Video SDP not available</h1>\n</body></html>\n");
        return res;
    }

    /**
     * Turns the VNC server on, then builds an HTML page with a link to the web client and a link
     * back to VNC_STOP_URI on port 8001. All three failure checks (no server, setVNC returning
     * false, no config) give the same 404 page.
     */
    private Response serveVnc() {
        Response res;
        IpdoorServer ips = IpdoorServer.getInstance();
        if (ips == null) {
            res = createErrorResponse(Response.Status.NOT_FOUND, "<html><body><h1>VNC Server is not running</h1>\n</body></html>\n");
            return res;
        }
        boolean active = ips.setVNC(true);
        if (!active) {
            res = createErrorResponse(Response.Status.NOT_FOUND, "<html><body><h1>VNC Server is not running</h1>\n</body></html>\n");
            return res;
        }
        IpdoorConfig ipc = IpdoorConfig.getInstance();
        if (ipc == null) {
            res = createErrorResponse(Response.Status.NOT_FOUND, "<html><body><h1>VNC Server is not running</h1>\n</body></html>\n");
            return res;
        }
        String ip = null;
        // With addressMode 1, the IP comes from the contact row whose host name equals this
        // device's own. Otherwise it is read from wlan0 when wifiMode is 1 or from eth0 when
        // wifiMode is 0. With no matching row or any other wifiMode, ip stays null and is
        // concatenated into the links as the text "null".
        if (ipc.addressMode == 1) {
            // Only the first matching row is read, and the cursor is closed whether or not a row
            // was found.
            Cursor cursor = Static.dataBase.query("contact", new String[]{"_id", "contact_host_name", "contact_ip_addr"}, "contact_host_name=?", new String[]{String.valueOf(ipc.myHostName)}, null, null, null);
            if (cursor.moveToFirst()) {
                ip = cursor.getString(cursor.getColumnIndex("contact_ip_addr"));
            }
            cursor.close();
        } else {
            if (ipc.wifiMode == 1) {
                ip = NetworkUtils.getIPAddress(true, "wlan0");
            }
            if (ipc.wifiMode == 0) {
                ip = NetworkUtils.getIPAddress(true, "eth0");
            }
        }
        String URL = "http://" + ip + ":5801/novnc/vnc_auto.html?host=" + ip + "&port=5901&true_color=1";
        String msg = "<html><body><h1>VNC Server is running</h1>\n";
        msg += "<br><a href=" + URL + " target=\"_blank\">Click here</a> to start using it. You will need a HTML5-capable browser thoug.";
        msg += "<br><br>Click <a href=http://" + ip + ":" + PRIMARY_SERVICE_PORT + VNC_STOP_URI + ">Stop VNC Server</a> when you have finish.";
        msg += "</body></html>\n";
        res = new Response(msg);
        res.setStatus(Response.Status.OK);
        return res;
    }

    /**
     * Disables VNC without checking whether it was running, so the page always reports it disabled
     * once an IpdoorServer exists.
     */
    private Response serveVncStop() {
        Response res;
        IpdoorServer ips = IpdoorServer.getInstance();
        if (ips == null) {
            res = createErrorResponse(Response.Status.NOT_FOUND, "<html><body><h1>VNC Server is not running</h1>\n</body></html>\n");
            return res;
        }
        ips.setVNC(false);
        String msg = "<html><body>";
        msg += "<h1>VNC Server is disabled</h1>\n";
        msg += "";
        msg += "</body></html>\n";
        res = new Response(msg);
        res.setStatus(Response.Status.OK);
        return res;
    }

    /**
     * Strips the "/webconfigurator" prefix to get a file path. For example,
     * "/webconfigurator/app.js" becomes "/app.js", and both "/webconfigurator" and
     * "/webconfigurator/" become "/index.html". In the assets branch the path becomes
     * "webconfigurator/app.js".
     */
    private Response serveWebConfigurator(IHTTPSession session) {
        String requestedFileName = session.getUri().substring(WEBCONFIGURATOR_URI.length());
        if (requestedFileName.isEmpty() || requestedFileName.equals("/")) {
            requestedFileName = "/index.html";
        }

        InputStream is;

        try {
            if (!new File(WEBCONFIGURATOR_FILES_DEBUG_LOCATION).exists()) {
                is = IpdoorApplication.getAppContext().getAssets().open(WEBCONFIGURATOR_FILES_ASSETS_LOCATION + requestedFileName);
            } else {
                // Both paths are made canonical, and the request is accepted only if it lies
                // strictly below the base directory plus a separator. For example, "/../x"
                // resolves outside the base and returns 404, and the base directory itself is
                // rejected too.
                File baseDir = new File(WEBCONFIGURATOR_FILES_DEBUG_LOCATION).getCanonicalFile();
                File requestedFile = new File(WEBCONFIGURATOR_FILES_DEBUG_LOCATION + requestedFileName).getCanonicalFile();
                if (!requestedFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
                    return createErrorResponse(Response.Status.NOT_FOUND, NOT_FOUND_RESPONSE_BODY);
                }
                is = new FileInputStream(requestedFile);
            }
        } catch (IOException e) {
            // A missing asset or file opens with an IOException and becomes 404 rather than 500.
            e.printStackTrace();
            return createErrorResponse(Response.Status.NOT_FOUND, NOT_FOUND_RESPONSE_BODY);
        }

        String mimeType;
        // The type comes from the extension of the stripped path, and unknown extensions fall back
        // to HTML. For example, "/logo.png" is sent as text/html.
        if (requestedFileName.endsWith(".html")) {
            mimeType = HTML_MIME_TYPE;
        } else if (requestedFileName.endsWith(".css")) {
            mimeType = CSS_MIME_TYPE;
        } else if (requestedFileName.endsWith(".js")) {
            mimeType = JAVASCRIPT_MIME_TYPE;
        } else if (requestedFileName.endsWith(".ico")) {
            mimeType = ICON_MIME_TYPE;
        } else {
            mimeType = HTML_MIME_TYPE;
        }

        // The open stream is handed to the Response, which streams the body from it.
        Response response = new Response(Response.Status.OK, mimeType, is);
        return response;
    }

    /**
     * Sends a redirect status with a Location header pointing at "/webconfigurator/", which
     * serveWebConfigurator maps to index.html.
     */
    private Response redirectToWebConfigurator(IHTTPSession session) {
        Response res = new Response(Response.Status.REDIRECT, HTML_MIME_TYPE, "<html>Redirected</html>");
        res.addHeader("Location", WEBCONFIGURATOR_URI + "/");
        return res;
    }

    /**
     * Each export uses the same pattern: ConfigImportExport produces a string, and
     * encryptAndEncode turns it into Base64 ciphertext sent as text/plain. The client needs the
     * same web password to read it.
     */
    private Response serveSystemConfig(IHTTPSession session) {
        String msg = ConfigImportExport.exportSystemConfig();
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    /**
     * A null target address means the export is built for this device. Any exception, including
     * one from a remote target, becomes 500.
     */
    private Response serveBellsConfig(IHTTPSession session) {
        String msg;
        try {
            msg = ConfigImportExport.exportBellsConfig(getTargetDeviceAddress(session));
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response servePreferences(IHTTPSession session) {
        String msg;
        try {
            msg = ConfigImportExport.exportPreferences(getTargetDeviceAddress(session));
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveStreamingPreferences(IHTTPSession session) {
        String msg;
        try {
            msg = ConfigImportExport.exportStreamingPreferences(getTargetDeviceAddress(session));
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveTargaText(IHTTPSession session) {
        String msg;
        try {
            msg = ConfigImportExport.exportTargaText(getTargetDeviceAddress(session));
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveNetworkConfig(IHTTPSession session) {
        String msg;
        try {
            msg = ConfigImportExport.exportNetworkConfig(getTargetDeviceAddress(session));
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    /**
     * A null export is treated as a failure here and returns 500 rather than an encrypted null.
     */
    private Response serveDiscoveredDevices(IHTTPSession session) {
        String msg = ConfigImportExport.exportDiscoveredDevices();
        if (msg == null) {
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveDeviceAsNew(IHTTPSession session) {
        String msg = ConfigImportExport.exportDeviceAsNew();
        if (msg == null) {
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveRegistrationStatus(IHTTPSession session) {
        String msg;
        try {
            msg = ConfigImportExport.exportRegistrationStatus(getTargetDeviceAddress(session));
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveSystemId(IHTTPSession session) {
        String msg = ConfigImportExport.exportSystemId();
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveConfigLocked(IHTTPSession session) {
        String msg = ConfigImportExport.exportConfigLocked();
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    private Response serveUseSipTcp(IHTTPSession session) {
        String msg = ConfigImportExport.exportUseSipTcp();
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, encryptAndEncode(msg));
    }

    /**
     * UI strings are returned as plain JSON without encryption, and their URI is outside /api, so
     * no token is needed.
     */
    private Response serveStrings(IHTTPSession session) {
        String msg = ConfigImportExport.exportUIStrings();
        return new Response(Response.Status.OK, JSON_MIME_TYPE, msg);
    }

    private Response serveStringArrays(IHTTPSession session) {
        String msg = ConfigImportExport.exportUIStringArrays();
        return new Response(Response.Status.OK, JSON_MIME_TYPE, msg);
    }

    /**
     * The filename is whatever follows FONTS_URI and its slash, opened from the root of the APK
     * assets. For example, "/webconfigurator/resources/fonts/a.ttf" opens asset "a.ttf". A missing
     * asset gives 500, not 404.
     */
    private Response serveFont(IHTTPSession session) {
        Response res;
        InputStream is;
        String fontFilename = session.getUri().substring(FONTS_URI.length() + 1);
        try {
            is = IpdoorApplication.getAppContext().getAssets().open(fontFilename);
            res = new Response(Response.Status.OK, TTF_MIME_TYPE, is);
        } catch (IOException e) {
            e.printStackTrace();
            res = createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return res;
    }

    private Response serveImage(IHTTPSession session) {
        Response res;
        InputStream is;
        // The part after IMAGES_URI and its slash names a drawable of this package. For example,
        // "/webconfigurator/resources/img/logo" resolves to drawable "logo", always sent as
        // image/png.
        String imageFilename = session.getUri().substring(IMAGES_URI.length() + 1);
        try {
            Uri uri = Uri.parse("android.resource://com.zentaria.ipdoor/drawable/" + imageFilename);
            is = IpdoorApplication.getAppContext().getContentResolver().openInputStream(uri);
            res = new Response(Response.Status.OK, PNG_MIME_TYPE, is);
        } catch (IOException e) {
            e.printStackTrace();
            res = createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return res;
    }

    /**
     * Each import uses the same pattern: getInputData returns the decrypted "postData" field, and
     * null (a missing field or failed decryption) gives 400 "No data". This import has no catch,
     * so exceptions from importSystemConfig leave this method.
     */
    private Response acceptSystemConfig(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            ConfigImportExport.importSystemConfig(inputData);
            response = new Response("OK");
        }
        return response;
    }

    /**
     * The target address picks a local or remote import. Any exception from the import becomes
     * 500, and only a completed import replies OK.
     */
    private Response acceptBellsConfig(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            try {
                ConfigImportExport.importBellsConfig(inputData, getTargetDeviceAddress(session));
            } catch (Exception e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
            response = new Response("OK");
        }
        return response;
    }

    private Response acceptPreferences(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            try {
                ConfigImportExport.importPreferences(inputData, getTargetDeviceAddress(session));
            } catch (Exception e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
            response = new Response("OK");
        }
        return response;
    }

    private Response acceptStreamingPreferences(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            try {
                ConfigImportExport.importStreamingPreferences(inputData, getTargetDeviceAddress(session));
            } catch (Exception e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
            response = new Response("OK");
        }
        return response;
    }

    private Response acceptTargaText(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            try {
                ConfigImportExport.importTargaText(inputData, getTargetDeviceAddress(session));
            } catch (Exception e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
            response = new Response("OK");
        }
        return response;
    }

    private Response acceptNetworkConfig(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            try {
                ConfigImportExport.importNetworkConfig(inputData, getTargetDeviceAddress(session));
            } catch (Exception e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }

            // The OK reply is held back for 5000 ms after importNetworkConfig returns. An
            // interrupt only cuts the wait short, and OK is still sent.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = new Response("OK");
        }
        return response;
    }

    /**
     * Only a NumberFormatException from importSystemId becomes 500. Other exceptions are not
     * caught here.
     */
    private Response acceptSystemId(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            try {
                ConfigImportExport.importSystemId(inputData);
            } catch (NumberFormatException e) {
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
            response = new Response("OK");
        }
        return response;
    }

    private Response acceptConfigLocked(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            ConfigImportExport.importConfigLocked(inputData);
            response = new Response("OK");
        }
        return response;
    }

    private Response acceptUseSipTcp(IHTTPSession session) {
        Response response;
        String inputData = getInputData(session);
        if (inputData == null) {
            response = createErrorResponse(Response.Status.BAD_REQUEST, NO_DATA_RESPONSE_BODY);
        } else {
            ConfigImportExport.importUseSipTcp(inputData);
            response = new Response("OK");
        }
        return response;
    }

    /**
     * Loads the system config from the database, publishes it through Static, registers the
     * listener if none is registered, and then refreshes discovery. Calling this again while the
     * listener exists keeps the listener and its captured config, and only refreshes.
     */
    private Response executeStartDeviceDiscovery(IHTTPSession session) {
        final IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
        systemConfig.getFromDB();
        Static.setSystemConfig(systemConfig);

        if (deviceDiscovererListener == null) {
            deviceDiscovererListener = new DeviceDiscoverer.Listener() {
                @Override
                public void onDeviceAdded() {
                    int currentSystemConfigVersion = systemConfig.version;
                    IpdoorSystemConfig mostUpToDateConfig = DeviceDiscoverer.getInstance().getMostUpToDateSystemConfig(IpdoorApplication.getAppContext(), systemConfig);
                    Static.setSystemConfig(mostUpToDateConfig);

                    if (mostUpToDateConfig.version > currentSystemConfigVersion) {
                        mostUpToDateConfig.saveToDB();
                    }
                }
            };

            DeviceDiscoverer.getInstance().addListener(deviceDiscovererListener);
        }

        DeviceDiscoverer.getInstance().refresh();
        return new Response("OK");
    }

    /**
     * Stops discovery and drops the listener. Setting the field to null lets the next start
     * register a listener with a newly loaded config.
     */
    private Response executeStopDeviceDiscovery(IHTTPSession session) {
        DeviceDiscoverer.getInstance().stop();
        DeviceDiscoverer.getInstance().removeListener(deviceDiscovererListener);
        deviceDiscovererListener = null;
        return new Response("OK");
    }

    /**
     * Reads the current system config from the database at each call, so the broadcast sends what
     * is stored rather than what Static holds.
     */
    private Response executeBroadcastSystemConfig(IHTTPSession session) {
        IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
        systemConfig.getFromDB();
        ConfigImportExport.broadcastSystemConfig(systemConfig);
        return new Response("OK");
    }

    private Response executeResetSystemConfig(IHTTPSession session) {
        IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
        systemConfig.getFromDB();
        ConfigImportExport.resetSystemConfig(systemConfig);
        return new Response("OK");
    }

    private Response executeResetPreferences(IHTTPSession session) {
        String destinationAddress = getTargetDeviceAddress(session);
        try {
            ConfigImportExport.resetPreferences(destinationAddress);
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
        }
        return new Response("OK");
    }

    /**
     * Merges the discovered devices into a freshly loaded system config and passes both to
     * addNewDevices.
     */
    private Response executeAddNewDevices(IHTTPSession session) {
        IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
        systemConfig.getFromDB();
        DeviceDiscoverer.SystemDevices systemDevices = DeviceDiscoverer.getInstance().merge(IpdoorApplication.getAppContext(), systemConfig);
        ConfigImportExport.addNewDevices(systemConfig, systemDevices, true);
        return new Response("OK");
    }

    /**
     * With no remote target, the local targa starts NFC master configuration if it exists. If it
     * does not exist, OK is still returned. A remote target is sent the request string instead,
     * and a send failure becomes 500.
     */
    private Response executeStartNfcMasterConfiguration(IHTTPSession session) {
        String destinationAddress = getTargetDeviceAddress(session);
        if (destinationAddress == null) {
            if (Static.targa != null) {
                Static.targa.nfcMasterConf(true);
            }
        } else {
            try {
                final String request = "SM?1";
                ConfigImportExport.makeIpdoorSendRequest(destinationAddress, request, null);
            } catch (IOException e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
        }
        return new Response("OK");
    }

    /**
     * Mirrors the start command with the stop flag and its own request string. It uses the
     * two-argument makeIpdoorSendRequest.
     */
    private Response executeStopNfcMasterConfiguration(IHTTPSession session) {
        String destinationAddress = getTargetDeviceAddress(session);
        if (destinationAddress == null) {
            if (Static.targa != null) {
                Static.targa.nfcMasterConf(false);
            }
        } else {
            try {
                final String request = "SM?0";
                ConfigImportExport.makeIpdoorSendRequest(destinationAddress, request);
            } catch (IOException e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
        }
        return new Response("OK");
    }

    /**
     * With no remote target, this device reboots and the body is "Bye". Otherwise the request is
     * sent to the target and the reply is "OK", or 500 if sending fails.
     */
    private Response executeReboot(IHTTPSession session) {
        String destinationAddress = getTargetDeviceAddress(session);
        if (destinationAddress == null) {
            Utils.rebootDevice();
        } else {
            try {
                ConfigImportExport.makeIpdoorSendRequest(destinationAddress, "RE");
            } catch (IOException e) {
                e.printStackTrace();
                return createErrorResponse(Response.Status.INTERNAL_ERROR, INTERNAL_ERROR_RESPONSE_BODY);
            }
        }
        return destinationAddress == null ? new Response("Bye") : new Response("OK");
    }

    /**
     * Does no work of its own. Because LOGIN_URI is under /api, an empty 200 here only confirms
     * that the token passed isAuthorized.
     */
    private Response executeLogin(IHTTPSession session) {
        return new Response(Response.Status.OK, TEXT_MIME_TYPE, "");
    }

    /**
     * Returns true for any URI outside /api. For /api, the header must be "Ipdoor " followed by
     * Base64 ciphertext of a millisecond timestamp, decrypted with the web password. For example,
     * with now = 1,000,000, t = 985,000 gives a delta of 15,000 and is accepted, while t = 975,000
     * gives 25,000 and is rejected. Any decode, decrypt or parse exception also returns false.
     */
    private boolean isAuthorized(IHTTPSession session) {
        if (session.getUri().startsWith(API_URI_BASE)) {
            // The header is looked up under its lowercase name.
            String authValue = session.getHeaders().get("authorization");
            if (authValue == null || !authValue.startsWith("Ipdoor ")) {
                return false;
            }
            try {
                String encryptedTimestamp = authValue.substring("Ipdoor ".length());
                long receivedTimestamp = Long.parseLong(decodeAndDecrypt(encryptedTimestamp));
                long currentTimestamp = new Date().getTime();
                if (Math.abs(currentTimestamp - receivedTimestamp) > MAX_ACCEPTABLE_TIMESTAMP_DELTA) {
                    return false;
                }
                // First drops tokens recorded more than 20 s from now. Dropping them cannot let a
                // token be reused, because such a token already fails the timestamp check above.
                // put then returns non-null when the same ciphertext string was accepted before,
                // and that repeat is rejected.
                synchronized (usedTokens) {
                    Iterator<Long> times = usedTokens.values().iterator();
                    while (times.hasNext()) {
                        if (Math.abs(currentTimestamp - times.next()) > MAX_ACCEPTABLE_TIMESTAMP_DELTA) {
                            times.remove();
                        }
                    }
                    if (usedTokens.put(encryptedTimestamp, receivedTimestamp) != null) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the form body and decrypts its "postData" field. Any exception, including a missing
     * field, bad Base64 or a wrong password, is printed and yields null, which callers turn into
     * 400.
     */
    private String getInputData(IHTTPSession session) {
        String result = null;
        try {
            final Map<String, String> requestBody = new HashMap<String, String>();
            session.parseBody(requestBody);
            String inputData = requestBody.get("postData");
            result = decodeAndDecrypt(inputData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the parameter is missing or equals this device's own network address, and
     * callers treat null as "act locally". Any other value is passed on unchanged as the remote
     * target.
     */
    private String getTargetDeviceAddress(IHTTPSession session) {
        String address = session.getParms().get(DEVICE_ADDRESS_PARAMATER);
        if (address == null || address.equals(IpdoorConfig.getInstance().getNetworkAddressAsString())) {
            address = null;
        }
        return address;
    }

    /**
     * The body goes through the single-argument Response constructor, and the status is set
     * afterwards, so every error shares that constructor's content type.
     */
    private Response createErrorResponse(Response.Status status, String message) {
        Response res = new Response(message);
        res.setStatus(status);
        return res;
    }

    /**
     * The 401 body is JSON holding the server's current time in milliseconds and the cached salt
     * in Base64 without line wraps, along with the "Ipdoor" challenge header.
     */
    private Response createUnauthorizedResponse() {
        final String authenticationParams = String.format("{\"t\":%d, \"s\":\"%s\"}", new Date().getTime(), Base64.encodeToString(CryptoUtils.getCachedSalt(), Base64.NO_WRAP));
        Response response = new Response(Response.Status.UNAUTHORIZED, JSON_MIME_TYPE, authenticationParams);
        response.addHeader("WWW-Authenticate", "Ipdoor");
        return response;
    }

    /**
     * The web password is read from preferences on every call, so a changed password applies from
     * the next request on. NO_WRAP keeps the ciphertext on one line.
     */
    private String encryptAndEncode(String message) {
        final String password = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorPreferences.PREFERENCE_PASSWORD_WEB);
        return Base64.encodeToString(CryptoUtils.encrypt(message, password), Base64.NO_WRAP);
    }

    /**
     * The inverse of encryptAndEncode, using the same preference. Decoding or decryption failures
     * are thrown to the caller, and isAuthorized and getInputData catch them.
     */
    private String decodeAndDecrypt(String message) {
        final String password = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorPreferences.PREFERENCE_PASSWORD_WEB);
        return CryptoUtils.decrypt(Base64.decode(message, Base64.NO_WRAP), password);
    }

}
