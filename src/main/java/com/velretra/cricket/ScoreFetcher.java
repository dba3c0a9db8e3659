/*
 * Runs as a started service that, unless scores are paused, reads one live-score RSS feed on a
 * background thread and stores each new entry whose title names a World Cup opponent in the
 * application's score map, keyed by title with the link as value. New scores trigger
 * NEW_SCORE_BROADCAST and, after the first load, one notification. The thread then adjusts a
 * stored polling interval, and the service sets a one-shot alarm from that interval to start
 * itself again before stopping.
 */
package com.velretra.cricket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreFetcher extends Service {
	
	private static final int REQUEST_CODE = 2001;

	// avoid block reading in case server did not respond
	private static final int CONNECTION_TIMEOUT = 30000;

	// Define the timeout for reading from the API
	private static final int READ_TIMEOUT = 60000; // milliseconds

	/**
	 * Two minutes in ms, used as the minimum alarm delay and as the step by which the stored
	 * interval grows.
	 */
	static final long DELAY = 120000;
	static final String NEW_SCORE_BROADCAST = "new_cricket_score";
	
	/**
	 * Applied to the lowercased title, it needs "v" and whitespace before a team name or code, as
	 * a whole word; "australia 250/6 v india" matches through " v india".
	 */
	private static final Pattern WORLD_CUP_TEAM_PATTERN = Pattern.compile("(?:^|\\s)(" +
			"v\\s+india|v\\s+pakistan|v\\s+australia|v\\s+west indies|v\\s+south africa|v\\s+england|v\\s+ireland|v\\s+sri lanka|" +
			"v\\s+bangladesh|v\\s+new zealand|v\\s+zimbabwe|v\\s+afghanistan|v\\s+scotland|v\\s+united arab emirates|v\\s+aus|" +
			"v\\s+nz|v\\s+afg|v\\s+ban|v\\s+sco|v\\s+sl|v\\s+eng|v\\s+ind|v\\s+ire|v\\s+sa|v\\s+uae|v\\s+wi|v\\s+zim|v\\s+pak" +
			")(?:$|\\s|\\.|\\?)");

	static final String SCORE_LINK = "http://static.cricinfo.com/rss/livescores.xml";

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		Log.i("WorldCupCricket", "ScoreFetcher: onStartCommand");
		if (MainActivity.isScorePaused(getApplicationContext())) {
			stopSelf();
		} else {
			final Context context = getApplicationContext();
			if (MainActivity.isNetworkAvailable(getApplicationContext())) {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						MyApplication myApp = (MyApplication) context;
						
						// Map size before this run; zero marks a first load, which sends no
						// notification and leaves the stored interval unchanged.
						int initialQueueSize = myApp.score.size();

						Intent home = new Intent(context, MainActivity.class);
						PendingIntent pendingIntent = PendingIntent
								.getActivity(context, -50, home,
										PendingIntent.FLAG_UPDATE_CURRENT);
						Intent newScoreBroadcastIntent = new Intent();
						newScoreBroadcastIntent.setAction(NEW_SCORE_BROADCAST);
						HttpURLConnection conn = null;
						boolean isNewScore = false;
						
						try {
							SyndFeedInput input = new SyndFeedInput();
							conn = (HttpURLConnection) new URL(SCORE_LINK)
									.openConnection();
							conn.setConnectTimeout(CONNECTION_TIMEOUT);
							conn.setReadTimeout(READ_TIMEOUT);
							XmlReader reader = new XmlReader(conn);

							SyndFeed feed = input.build(reader);
							for (Object entryObj : feed.getEntries()) {
								SyndEntry entry = (SyndEntry) entryObj;
								String title = entry.getTitle();
								// Titles already in the map are skipped, so an entry whose title
								// text changes counts as new.
								if (!myApp.score.containsKey(title)) {
									Matcher matcher = WORLD_CUP_TEAM_PATTERN.matcher(title.toLowerCase());
									if (matcher.find()) {
										myApp.score.put(title, entry.getLink());
										
										// Only the first new title of a run sets isNewScore and
										// may raise a notification.
										if (!isNewScore) {
											isNewScore = true;
											
											// notifyScore : notifyBreakingScore
											if (initialQueueSize > 0) {
												NewGCMIntentService.sendNotification(context,
														"notifyBreakingScore",
														11, title,
														title, title,
														pendingIntent, false, true);
											}
										}
									}
								}
							}
						} catch (SocketTimeoutException ste) {
							Log.e("WorldCupCricket", "score: " + ste.getMessage(), ste);
						} catch (UnknownHostException uhe) {
							Log.e("WorldCupCricket", "score: " + uhe.getMessage(), uhe);
						} catch (Throwable t) {
							Log.e("WorldCupCricket", "score: " + t.getMessage(), t);
						} finally {
							if (conn != null) {
								conn.disconnect();
							}
						}

						if (isNewScore) {
							Log.i("WorldCupCricket",
									"Broadcasting on new score update");
							context.sendBroadcast(newScoreBroadcastIntent);
						}
						
						// Back-off: a new score resets the interval to 120000 ms, an empty map
						// sets 1200000 ms, and otherwise it grows by 120000 ms per quiet run.
						if (initialQueueSize > 0) {
							if (isNewScore) {
								MainActivity.setScoreFetcherInterval(getApplicationContext(), DELAY);
							} else if (myApp.score.size() == 0) {
								MainActivity.setScoreFetcherInterval(getApplicationContext(), DELAY * 10);
							} else {
								MainActivity.setScoreFetcherInterval(getApplicationContext(),
										MainActivity.getScoreFetcherInterval(ScoreFetcher.this.getApplicationContext()) + DELAY);
							}
						}
					}
				});

				t.start();
			}

			// Read right after the thread starts, so this may be the interval from before the
			// thread's update.
			long delay = MainActivity.getScoreFetcherInterval(getApplicationContext());
			// Intervals below eight minutes fall back to two: stored values 240000 and 360000 ms
			// both give a 120000 ms delay, while 480000 ms is used as is.
			if (delay < 8 * 60 * 1000) {
				delay = DELAY;
			}

			AlarmManager alarmManager = (AlarmManager) this.getSystemService(this.ALARM_SERVICE);

			Intent intentMyIntentService = new Intent(getApplicationContext(),
					ScoreFetcher.class);

			PendingIntent pendingIntentMyIntentService = PendingIntent
					.getService(getApplicationContext(), REQUEST_CODE,
							intentMyIntentService,
							PendingIntent.FLAG_ONE_SHOT);
			// One alarm per run keeps the chain going; with scores paused none is set.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + delay,
					pendingIntentMyIntentService);

			stopSelf();
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
