package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.ConfigImportExport;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.ui.TestDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	AndroidHost host = new AndroidHost();

	@After
	public void stop() {
		host.shutdown();
		TestDevice.as("t");
	}

	@Test
	public void launcherOpensTheDoorStationAndItsServicesAnswer() throws Exception {
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.find(TargaActivity.class) != null));
		Object config = ConfigImportExport.makeIpdoorReadRequest("127.0.0.1", "GS");
		assertTrue(config instanceof IpdoorSystemConfig);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8001/api/config/system").openConnection();
		assertEquals(401, c.getResponseCode());
	}

	@Test
	public void dtmfReachesTheDoorStation() throws Exception {
		TestDevice.installed();
		TestDevice.setting("ipdoor_maintenance", "allow_unknow_calls", 1);
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity));
		DatagramSocket s = new DatagramSocket();
		s.setSoTimeout(200);
		send(s, "INVITE c2 sip:visitor@127.0.0.1");
		assertTrue("the door station answers", host.until(20000, () -> received(s).equals("ACCEPT c2")));
		send(s, "DTMF c2 1");
		assertTrue(host.until(10000, () -> ShadowLog.getLogsForTag("Ipdoor").stream().anyMatch(l -> l.msg.equals("dtmf 49"))));
		s.close();
	}

	private static void send(DatagramSocket s, String m) throws Exception {
		s.send(new DatagramPacket(m.getBytes(), m.length(), InetAddress.getLoopbackAddress(), 5060));
	}

	private static String received(DatagramSocket s) {
		try {
			DatagramPacket p = new DatagramPacket(new byte[200], 200);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void launcherOpensTheMonitorAndAnIncomingCallReachesIt() throws Exception {
		TestDevice.as("m");
		TestDevice.installed();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		MonitorActivity monitor = (MonitorActivity) host.top();
		DatagramSocket s = new DatagramSocket();
		byte[] invite = "INVITE c1 sip:visitor@127.0.0.1".getBytes();
		s.send(new DatagramPacket(invite, invite.length, InetAddress.getLoopbackAddress(), 5060));
		assertTrue(host.until(20000, () -> LinphoneManager.getLc().getCallsNb() == 1
				&& monitor.findViewById(R.id.monitor_answer).getVisibility() == View.VISIBLE));
		byte[] answer = new byte[100];
		DatagramPacket p = new DatagramPacket(answer, answer.length);
		s.setSoTimeout(2000);
		s.receive(p);
		assertEquals("RINGING c1", new String(p.getData(), 0, p.getLength()));
		s.close();
	}
}
