package com.zentaria.ipdoor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkUtilsTest {
	@Test
	public void netmasksConvertBothWays() {
		assertEquals(24, NetworkUtils.netmaskStringToBits("255.255.255.0"));
		assertEquals(20, NetworkUtils.netmaskStringToBits("255.255.240.0"));
		assertEquals("255.255.255.0", NetworkUtils.netmaskBitsToString(24));
		assertEquals("255.255.240.0", NetworkUtils.netmaskBitsToString(20));
		assertEquals("255.255.255.255", NetworkUtils.netmaskBitsToString(32));
		assertEquals("0.0.0.0", NetworkUtils.netmaskBitsToString(0));
	}

	@Test
	public void hexCodesRoundTrip() {
		byte[] b = { 0x0a, (byte) 0xff, 0 };
		assertEquals("0AFF00", NetworkUtils.bytesToHex(b));
		assertArrayEquals(b, NetworkUtils.hexToBytes("0aFF00"));
	}
}
