package com.lanvedex.host;

import com.lanvedex.standin.BackendServer;

import java.lang.reflect.Method;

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

	/**
	 * The app's statics outlive a test as a process would not: the app is left as the system ends its process, its
	 * screens and services closed while the test's environment still stands.
	 */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			// Device.class here is the runner's own copy; the test's Device, whose static last
			// holds the device, lives in the sandbox's loader and is reached through it.
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Device.class.getName())
					.getMethod("closeLast").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			super.afterTest(method, bootstrappedMethod);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.lanvedex.standin").build();
	}
}
