package com.zentaria.ipdoor.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.ui.IpdoorBadges;
import com.zentaria.ipdoor.ui.TestDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The Easy board, as the app's factory makes it on that device, with its GPIO files and NFC reader's port in a folder of the test's. */
@RunWith(RobolectricTestRunner.class)
public class EasyHardwareManagerTest {
	AndroidHost host = new AndroidHost();
	Path gpio;

	@After
	public void tearDown() {
		HardwareManager.destroy();
		host.shutdown();
	}

	private void set(String pin, String level) throws IOException {
		Files.write(gpio.resolve(pin + "/data"), level.getBytes());
	}

	private String level(String pin) {
		try {
			return new String(Files.readAllBytes(gpio.resolve(pin + "/data")));
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void bellsPresenceLightAndBadgesGoThroughTheBoardsFiles() throws Exception {
		gpio = Files.createTempDirectory("gpio");
		for (String pin : new String[] { "PG0", "PG5", "PB2", "PB3", "PH5", "PH4", "PG8", "PG9", "PL9", "PL8", "PG4", "PG1", "PL7" }) {
			Files.createDirectories(gpio.resolve(pin));
			set(pin, pin.matches("PG0|PG5|PB2|PB3|PH5|PH4") ? "1" : "0"); // inputs idle, outputs off
		}
		Path reader = Files.createFile(gpio.resolve("ttyS1"));
		System.setProperty("ipdoor.gpio", gpio + "/");
		System.setProperty("ipdoor.nfc", reader.toString());
		ShadowBuild.setDevice("astar-y3");
		TestDevice.installed();
		IpdoorBadges badges = new IpdoorBadges();
		badges.add(new IpdoorBadges.IpdoorBadge(badges.getId(), "000102030405060708090A0B0C0D0E0F", false, 1, 0));
		badges.saveToDB();
		List<String> events = new CopyOnWriteArrayList<>();
		HardwareManager board = HardwareManager.create();
		board.setListener(new HardwareManager.HardwareEventListener() {
			@Override
			public void onBellButtonPressed(int button, boolean pressed) {
				events.add("bell " + button + " " + pressed);
			}

			@Override
			public void onProximitySensorChanged(int value) {
				events.add("presence " + value);
			}
		});
		assertTrue(board.initialize());
		assertEquals("the reader is powered", "1", level("PG1"));
		set("PB2", "0");
		assertTrue("bell 1's line drops", host.until(10000, () -> events.contains("bell 0 true")));
		set("PG0", "0");
		((EasyHardwareManager) board).inputEvent(1012); // the proximity sensor's key
		assertTrue(events.contains("presence 1"));
		assertEquals("someone in the dark gets the light", "1", level("PL9"));
		byte[] block = new byte[16];
		for (int i = 0; i < 16; i++)
			block[i] = (byte) i;
		Files.write(reader, block, StandardOpenOption.APPEND);
		assertTrue("a known badge opens door 1", host.until(5000, () -> level("PG8").equals("1")));
	}
}
