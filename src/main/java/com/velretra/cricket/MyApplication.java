/*
 * Holds process-wide state shared by the screens: a score map plus news and comment lists capped
 * at 100 entries each. At launch it starts both fetcher services.
 */
package com.velretra.cricket;

import android.app.Application;
import android.content.Intent;

import java.util.HashMap;

public class MyApplication extends Application {

	HashMap<String, String> score = new HashMap<String, String>();
	CircularQueue queue = new CircularQueue(100);
	CircularCommentary comments = new CircularCommentary(100);

	@Override
	public void onCreate() {
	    startService(new Intent(getApplicationContext(), ScoreFetcher.class));
		startService(new Intent(getApplicationContext(), NewsFetcher.class));
	}
}
