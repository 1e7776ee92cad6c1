/*
 * A callback pair: requestedFor names the request whose JSON reply or numeric error the caller
 * receives.
 */
package com.lanvedex.androidapp;

import org.json.JSONObject;

/**
 * Receives the outcome of a network request. Error codes are those of NetworkAction.
 */
public interface Waiter {
    void executionCompleted(String requestedFor, JSONObject data);
    void executionError(String requestedFor, int errorCode);
}
