package org.linphone;

import static org.junit.Assert.assertTrue;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.ui.TargaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	AndroidHost host = new AndroidHost();

	@After
	public void stop() {
		host.shutdown();
	}

	@Test
	public void launcherOpensTheDoorStation() {
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(15000, () -> host.find(TargaActivity.class) != null));
		System.out.println("TOP " + host.top());
	}
}
