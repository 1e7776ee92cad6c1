/*
 * Stand-in for the New Relic Android agent, which no registry serves: starting it does nothing.
 */
package com.newrelic.agent.android;

import android.content.Context;

public class NewRelic {

    private NewRelic() {
    }

    /**
     * The token is ignored in this stub; the real agent keeps it to identify the app when it
     * reports.
     */
    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public void start(Context context) {
    }
}
