/*
 * Checks app start end to end on a booted Device: a launcher intent passes from SplashActivity to
 * ParentActivity and then to the server's Featured lists, and closing leaves no queued download
 * check and no activity opened by a splash closed at once.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {

	@Test
	public void launcherIntentLeadsThroughTheSplashToFeaturedListsFromTheServer() {
		Device device = Device.boot();
		assertTrue(device.launch() instanceof SplashActivity);
		assertTrue(device.runUntil(() -> device.current() instanceof ParentActivity, 20000));
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("New Arrivals")
				&& device.screen().contains("Staff Picks"), 20000));
	}

	@Test
	public void leavingEndsTheDownloadCheckAndASplashLeftAtOnceOpensNothing() {
		Device device = Device.started();
		ParentActivity main = (ParentActivity) device.current();
		device.close();
		// hasCallbacks looks for that exact Runnable in the handler's queue, so close must have
		// removed checkDownloads, not merely let it run out.
		assertFalse(main.handler.hasCallbacks(main.checkDownloads));
		assertTrue(device.launch() instanceof SplashActivity); // a later launch: the splash's own timer hands over
		device.close();
		device.run(4000);
		assertNull(device.current());
	}
}
