package com.zenlador.streamingserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StreamingServiceTest {
	/** With the stand-in native libraries the pipeline starts, serves HTTP on its port and stops. */
	@Test
	public void startsAndStopsStreaming() throws Exception {
		assertTrue(StreamingServer.initialize(RuntimeEnvironment.getApplication()));
		ServiceController<StreamingService> c = Robolectric.buildService(StreamingService.class, new Intent()).create().startCommand(0, 1);
		StreamingService s = c.get();
		assertNotNull(s.getSurfaceView());
		s.setServicePort(18554);
		s.startStreaming();
		new Socket("127.0.0.1", 18554).close();
		s.stopStreaming();
		c.destroy();
	}
}
