package com.lanvedex.host;

import com.lanvedex.standin.BackendServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host here, with the stand-in backend running on this machine before the app starts (as a
 * phone finds its backend up). The backend's classes stay outside Robolectric's sandboxes, so one backend with one
 * state serves every test of the run, and a test's own calls to it reach that state.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		BackendServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.lanvedex.standin").build();
	}
}
