package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** The mobile monitor's drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class MobileMonitorTest {
	AndroidHost host = new AndroidHost();

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	@Test
	public void theConfigButtonOpensTheDrawerWhoseItemsOpenTheirScreens() {
		TestDevice.monitorWithDoor();
		TestDevice.as("p");
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivityMobile));
		MonitorActivity monitor = (MonitorActivity) host.top();
		pick(monitor, R.string.about);
		assertTrue(host.until(5000, () -> host.top() instanceof AboutActivity));
		host.top().onBackPressed();
		assertTrue(host.until(5000, () -> host.top() == monitor));
		pick(monitor, R.string.settings);
		assertTrue("the user's own preferences", host.until(5000, () -> host.top() instanceof AdvancedPreferencesActivity
				&& ((android.widget.ExpandableListView) host.top().findViewById(R.id.lvExp)).getExpandableListAdapter().getGroupCount() > 0));
	}

	private void pick(MonitorActivity monitor, int label) {
		monitor.findViewById(R.id.config_button).performClick();
		DrawerLayout drawer = monitor.findViewById(R.id.drawer_layout);
		assertTrue(host.until(3000, () -> drawer.isDrawerOpen(Gravity.LEFT)));
		ListView items = monitor.findViewById(R.id.drawer);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.widget.TextView) items.getAdapter().getView(i, null, items).findViewById(android.R.id.text1)).getText().toString()
					.equals(monitor.getString(label)))
				items.performItemClick(null, i, i);
	}
}
