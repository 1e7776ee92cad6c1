/*
 * Holds the outcome of one network call: an error code and the parsed JSON body, which stay
 * ERROR_NOT_INIT and null until setResponse records them.
 */
package com.lanvedex.androidapp;

import org.json.JSONObject;

public class NetworkAction {
	
	/**
	 * Each nonzero code is a distinct power of two.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_BAD_JSON = 1;
	public static final int ERROR_CLIENT_PROTOCOL = 2;
	public static final int ERROR_IO = 4;
	public static final int ERROR_BAD_ENCODING = 8;
	public static final int ERROR_UNKNOWN = 16;
	public static final int ERROR_NOT_INIT = 32;

	private int errorCode;	
	private String action = "";	
	private JSONObject jsonObject = null;
	
	public NetworkAction(String url) {
		errorCode = ERROR_NOT_INIT;
		action = url;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public JSONObject getJSON() {
		return jsonObject;
	}
	
	/**
	 * Overwrites both values together, so a later call replaces an earlier result.
	 */
	public void setResponse(int errorCode, JSONObject jsonObject) {
		this.errorCode = errorCode;
		this.jsonObject = jsonObject;
	}
}
