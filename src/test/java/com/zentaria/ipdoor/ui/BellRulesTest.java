package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a bell press rests on: time bands and which contacts of a bell are rung. */
@RunWith(RobolectricTestRunner.class)
public class BellRulesTest {
	@Test
	public void timeBandsWrapPastMidnightAndKeepToTheirDays() {
		IpdoorTimeBands bands = new IpdoorTimeBands();
		bands.fromStr("127;22:0-6:0,2;8:5-17:30");
		assertEquals("127;22:0-6:0,2;8:5-17:30", bands.toStr());
		assertTrue(bands.isInTimeBand(0, 23 * 60 + 30, Calendar.SUNDAY));
		assertTrue(bands.isInTimeBand(0, 5 * 60, Calendar.SUNDAY));
		assertFalse(bands.isInTimeBand(0, 12 * 60, Calendar.SUNDAY));
		assertTrue("mask 2 is Monday", bands.isInTimeBand(1, 12 * 60, Calendar.MONDAY));
		assertFalse(bands.isInTimeBand(1, 12 * 60, Calendar.TUESDAY));
		assertFalse(bands.isInTimeBand(1, 17 * 60 + 31, Calendar.MONDAY));
		bands.fromStr("");
		assertTrue("no bands: always", bands.isInTimeBands());
	}

	@Test
	public void aBellRingsOnlyTheMonitorsInsideTheirBandsAndPulsesItsKeys() {
		IpdoorSystemConfig.SystemConfigDevice hall = TestDevice.doorWithMonitor();
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		IpdoorSystemConfig.SystemConfigDevice kitchen = system.addDevice(
				org.robolectric.RuntimeEnvironment.getApplication(), 2, 1, "android-kitchen", "127.0.0.1", 1, 0, "ipdoor", "", 5072, "", "", "", 0);
		system.saveToDB();
		int otherDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7; // tomorrow's bit
		IpdoorBellsConfig bells = new IpdoorBellsConfig();
		IpdoorBellsConfig.IpdoorBellConfig bell = new IpdoorBellsConfig.IpdoorBellConfig(1, "Hall");
		bell.contacts.add(new ContactWithTimeBands(hall.index, "", -1));
		bell.contacts.add(new ContactWithTimeBands(kitchen.index, (1 << otherDay) + ";0:0-23:59", -1));
		bell.contacts.add(new ContactWithTimeBands(-3, "", -1));
		bells.bells.add(bell);
		bells.saveToDB();

		Contacts contacts = new Contacts();
		contacts.getMonitorsForBellFromDB(1);
		assertEquals(1, contacts.items.size());
		assertEquals(hall.userName, contacts.items.get(0).userName);
		assertEquals(Arrays.asList(3), Contacts.getKeyDevicesForBellFromDB(1));
	}
}
