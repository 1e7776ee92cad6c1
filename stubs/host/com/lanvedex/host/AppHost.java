package com.lanvedex.host;

import android.app.Activity;
import android.view.View;

import com.lanvedex.androidapp.HMIParentActivity;
import com.lanvedex.androidapp.ParentActivity;
import com.lanvedex.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host part (README): Robolectric stands in for the phone. It starts the stand-in backend,
 * sends the launcher intent to the launcher activity, lets the splash hand over, prints what the screen then shows
 * and saves a screenshot under target/screens. With -Dcar=true the mySpin stand-in reports a car connected first.
 * Not part of the plain test run (its name matches no test pattern).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppHost {

	@Test
	public void start() throws Exception {
		Device device = Device.boot();
		device.launch();
		System.out.println(device.screen());
		final Class<?> target = Boolean.getBoolean("car") ? HMIParentActivity.class : ParentActivity.class;
		device.runUntil(() -> target.isInstance(device.current()), 30000);
		device.run(8000);
		Activity shown = device.current();
		View prompt = shown.findViewById(R.id.hmi_button_continue);
		if (prompt != null && prompt.isShown()) {
			// Logged out, the car shows its sign-in prompt first: the driver taps Continue.
			System.out.println(device.screen());
			prompt.performClick();
			device.run(3000);
		}
		System.out.println(device.screen());
		System.out.println("Screenshot: " + device.screenshot(Boolean.getBoolean("car") ? "start-car" : "start")
				+ " (" + shown.getClass().getSimpleName() + ")");
	}
}
