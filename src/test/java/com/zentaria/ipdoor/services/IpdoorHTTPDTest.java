package com.zentaria.ipdoor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.BoardProcess;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.ui.TestDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** The HTTP API and web configurator on port 8001 of the running door station, as a browser uses them. */
@RunWith(RobolectricTestRunner.class)
public class IpdoorHTTPDTest {
	AndroidHost host = new AndroidHost();
	BoardProcess board;
	byte[] salt;

	@Before
	public void setUp() throws Exception {
		board = new BoardProcess();
		TestDevice.doorWithMonitor();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity && board.said("board connected")));
		String[] login = new String[3];
		assertTrue(host.until(10000, () -> request("POST", "/api/command/login", null, null, login) == 401));
		salt = Base64.getDecoder().decode(JsonParser.parseString(login[0]).getAsJsonObject().get("s").getAsString());
	}

	@After
	public void tearDown() {
		host.shutdown();
		board.stop();
	}

	/** Status of a request made off the main thread while the app runs; answer[0] gets the body, [1] the location. */
	private int request(String method, String path, String authorization, String body, String[] answer) {
		int[] status = new int[1];
		Thread t = new Thread(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8001" + path).openConnection();
				c.setInstanceFollowRedirects(false);
				c.setRequestMethod(method);
				c.setRequestProperty("Content-Type", "text/plain");
				if (authorization != null)
					c.setRequestProperty("Authorization", authorization);
				if (body != null) {
					c.setDoOutput(true);
					c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
				}
				status[0] = c.getResponseCode();
				InputStream in = status[0] < 400 ? c.getInputStream() : c.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (in != null)
					in.transferTo(out);
				answer[0] = out.toString("UTF-8");
				answer[1] = c.getHeaderField("Location");
			} catch (Exception e) {
				status[0] = -1;
			}
		});
		t.start();
		host.until(15000, () -> !t.isAlive());
		return status[0];
	}

	/** The API's encryption as the web page does it: AES-128-CBC, key PBKDF2-SHA1 of the password and the salt, the IV first. */
	private Cipher cipher(int mode, String password, byte[] iv) throws Exception {
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	private String encrypt(String text, String password) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + data.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(data, 0, all, 16, data.length);
		return Base64.getEncoder().encodeToString(all);
	}

	private String decrypt(String text) throws Exception {
		byte[] all = Base64.getDecoder().decode(text);
		byte[] iv = java.util.Arrays.copyOf(all, 16);
		return new String(cipher(Cipher.DECRYPT_MODE, "admin", iv).doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
	}

	private String auth(String password, long skew) throws Exception {
		return "Ipdoor " + encrypt(String.valueOf(System.currentTimeMillis() + skew), password);
	}

	@Test
	public void theApiWantsTheTimeEncryptedWithTheWebPassword() throws Exception {
		String[] answer = new String[2];
		assertEquals("no header", 401, request("GET", "/api/config/system", null, null, answer));
		assertEquals("wrong password", 401, request("GET", "/api/config/system", auth("guess", 0), null, answer));
		assertEquals("a time 30 s off", 401, request("GET", "/api/config/system", auth("admin", 30000), null, answer));
		assertEquals(200, request("POST", "/api/command/login", auth("admin", 0), null, answer));
		String once = auth("admin", 0);
		assertEquals(200, request("GET", "/api/config/system", once, null, answer));
		assertEquals(2, JsonParser.parseString(decrypt(answer[0])).getAsJsonObject().getAsJsonArray("devices").size());
		assertEquals("the same header again", 401, request("GET", "/api/config/system", once, null, answer));
	}

	@Test
	public void theConfigurationsAreReadAndSavedEncrypted() throws Exception {
		String[] answer = new String[2];
		assertEquals(200, request("GET", "/api/config/bells?deviceAddress=127.0.0.2", auth("admin", 0), null, answer));
		JsonArray bells = JsonParser.parseString(decrypt(answer[0])).getAsJsonArray();
		bells.get(0).getAsJsonObject().addProperty("displayName", "Flat 2");
		assertEquals(200, request("POST", "/api/config/bells", auth("admin", 0), encrypt(bells.toString(), "admin"), answer));
		Button bell1 = host.top().findViewById(R.id.targa_bell1);
		assertTrue("the door station shows the new label", host.until(5000, () -> bell1.getText().toString().equals("Flat 2")));
		assertEquals(200, request("GET", "/api/config/system", auth("admin", 0), null, answer));
		JsonObject system = JsonParser.parseString(decrypt(answer[0])).getAsJsonObject();
		system.getAsJsonArray("devices").get(1).getAsJsonObject().addProperty("displayName", "Kitchen");
		assertEquals(200, request("POST", "/api/config/system", auth("admin", 0), encrypt(system.toString(), "admin"), answer));
		IpdoorSystemConfig saved = new IpdoorSystemConfig();
		saved.getFromDB();
		assertEquals("Kitchen", saved.devices.get(1).displayName);
	}

	@Test
	public void aCommandRebootsTheDevice() throws Exception {
		Path log = Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");
		Files.deleteIfExists(log);
		String[] answer = new String[2];
		assertEquals(200, request("POST", "/api/command/reboot", auth("admin", 0), null, answer));
		assertEquals("Bye", answer[0]);
		assertTrue(host.until(5000, () -> Files.exists(log)));
	}

	@Test
	public void theWebConfiguratorIsServedAndTheRestIsRefused() throws Exception {
		String[] answer = new String[2];
		assertEquals(301, request("GET", "/", null, null, answer));
		assertEquals("/webconfigurator/", answer[1]);
		assertEquals(200, request("GET", "/webconfigurator/", null, null, answer));
		assertTrue(answer[0].contains("crypto.subtle"));
		assertEquals(200, request("GET", "/webconfigurator/resources/strings", null, null, answer));
		assertEquals("Save", JsonParser.parseString(answer[0]).getAsJsonObject().get("save").getAsString());
		assertEquals(404, request("GET", "/webconfigurator/missing.html", null, null, answer));
		assertEquals(404, request("GET", "/vnc", null, null, answer));
		assertEquals(404, request("GET", "/api/config/unknown", auth("admin", 0), null, answer));
		assertEquals(405, request("PUT", "/api/config/system", auth("admin", 0), "", answer));
	}
}
