/*
 * Base for API callbacks: subclasses must implement the four-argument executionCompleted, while
 * the two-argument Waiter form only logs an error.
 */
package com.lanvedex.androidapp;

import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONObject;

public abstract class APIWaiter implements Waiter {
	public abstract void executionCompleted(@NonNull String requestedForPath, @NonNull JSONObject data, boolean isCachedData, String tag);
	
	@Override
	public void executionCompleted(String requestedFor, JSONObject data) {
		L.e("execution completed called");
	}
}
