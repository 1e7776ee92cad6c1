/*
 * Background IntentService that, on its worker thread, reads a result receiver, command and list
 * name from each queued intent and checks the command against "query".
 */
package com.lanvedex.androidapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

public class QueryService extends IntentService {

	public QueryService() {
		super("QueryService");
	}

	public QueryService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
		String command = intent.getStringExtra("command");
		String listName = intent.getStringExtra("listName");
		// A missing command extra throws here, since equals is called on the extra itself.
		if (command.equals("query"))
		{
		}
	}
}
