/*
 * Runs as a started service that, unless news is paused, reads the listed RSS feeds on a
 * background thread, appends unseen items to the application's shared news queue and sends
 * NEW_NEWS_BROADCAST for each feed that added something. On a first load it may also fetch recent
 * commentary and pass it to processRecentComments, which fills the application's comment list.
 * After starting the thread it sets a one-shot alarm for its own next start and stops itself, so
 * polling continues as a chain of alarm-driven starts. It reads and writes the queue, score and
 * comments collections held by MyApplication.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsFetcher extends Service {

	/**
	 * Base rescheduling delay: 10 * 60 * 1000 ms is ten minutes, doubled in onStartCommand under
	 * one condition.
	 */
	private static final long DELAY = 10 * 60 * 1000;

	/**
	 * Request code for the self-restart PendingIntent; ScoreFetcher uses 2001.
	 */
	private static final int REQUEST_CODE = 2000;

	// avoid block reading in case server did not respond
	private static final int CONNECTION_TIMEOUT = 30000;

	// Define the timeout for reading from the API
	private static final int READ_TIMEOUT = 60000; // milliseconds

	/**
	 * Action of the broadcast sent after a feed adds items to the queue; the intent carries no
	 * extras.
	 */
	static final String NEW_NEWS_BROADCAST = "new_cricket_news";

	/**
	 * Matches a listed word only as a whole word: it must follow the start or whitespace and be
	 * followed by the end, whitespace, a period or a question mark. Matching is case-sensitive, so
	 * "Kohli out." matches while "outfield" and "OUT" do not.
	 */
	private static final Pattern TAG_PATTERN = Pattern
			.compile("(?:^|\\s)(out|six|four|boundary|won|fifty|hundred|century|lbw|lost)(?:$|\\s|\\.|\\?)");

	/**
	 * Feeds are polled in array order; the index is appended to each feed's notification tag, and
	 * titles from the feed containing twitrss.me are trimmed.
	 */
	static final String NEWS_LINK[] = {
			"http://live-feeds.cricbuzz.com/CricbuzzFeed?format=xml",
			"http://feeds.bbci.co.uk/sport/0/cricket/rss.xml",
			"http://www.rediff.com/rss/cricket.xml",
			"https://twitrss.me/twitter_user_to_rss/?user=cricketworldcup",
			"http://www.espncricinfo.com/rss/content/story/feeds/509587.xml" };
	
	/**
	 * Case-insensitive and dot-matches-newline. Removes script, noscript and style blocks with
	 * their content, HTML comments, and single tags; the blocks are tried before a single tag.
	 */
	private static final Pattern stripHtmlTagsPattern = Pattern.compile("(?is)<Script[^>]*?>.*?<\\/script>|<noscript>[^>]*?>.*?<\\/noscript>|<style[^>]*?>.*?<\\/style>|<!--.*?-->|<[\\/\\!]*?[^<>]*?>");
	
	/**
	 * Deletes every match and keeps the text between tags, so "<p>Hi <b>there</b></p>" becomes "Hi
	 * there".
	 */
	public static String stripHTMLTags(String htmlText) {
		return stripHtmlTagsPattern.matcher(htmlText).replaceAll("");
	}


	@Override
	public void onCreate() {

	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// When news is paused nothing is fetched and no alarm is set, so the chain of restarts
		// ends here.
		if (MainActivity.isNewsPaused(getApplicationContext())) {
			stopSelf();
		} else {
			long delay = DELAY;

			final Context context = getApplicationContext();
			MyApplication myApp = (MyApplication) context;
			// With news already queued but no scores, the wait doubles: 600000 ms becomes 1200000
			// ms, twenty minutes.
			if (myApp.queue.size() > 0 && myApp.score.size() == 0) {
				delay *= 2;
			}

			// Without a network the thread is skipped but the alarm below is still set, so polling
			// resumes later.
			if (MainActivity.isNetworkAvailable(getApplicationContext())) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						MyApplication myApp = (MyApplication) context;
						// Queue size before this run; zero marks a first load, for which no
						// breaking-news notifications are sent.
						int initialQueueSize = myApp.queue.size();

						// Commentary is requested only on a first load with no comments yet, a GCM
						// upload recorded and commentary not paused.
						if (initialQueueSize == 0 && myApp.comments.size() == 0
								&& MainActivity.isGCMUploaded(context)
								&& !MainActivity.isCommentaryPaused(getApplicationContext())) {
							Log.i("WorldCupCricket",
									"Lets fetch recent commentary");
							Map commentResponse = ServerCommunicator
									.getRecentComments(context);
							// Rechecked after the network call so comments are added only while
							// the list is still empty.
							if (commentResponse != null
									&& myApp.comments.size() == 0) {
								processRecentComments(context, commentResponse);
							}
						}

						// Notifications open MainActivity through this intent; FLAG_UPDATE_CURRENT
						// refreshes an existing PendingIntent with the same request code.
						Intent home = new Intent(context, MainActivity.class);
						PendingIntent pendingIntent = PendingIntent
								.getActivity(context, -50, home,
										PendingIntent.FLAG_UPDATE_CURRENT);
						Intent newNewsBroadcastIntent = new Intent();
						newNewsBroadcastIntent.setAction(NEW_NEWS_BROADCAST);

						ArrayList<NewsItem> tempQueue = new ArrayList<NewsItem>();
						// Cutoff is seven days before now; entries published on or before it are
						// skipped, while entries with no date are kept.
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.DATE, -7); // one week back
						Date beforeDate = cal.getTime();

						for (int i = 0; i < NEWS_LINK.length; i++) {
							String newsLink = NEWS_LINK[i];
							boolean isNewNews = false;
							boolean isTwitter = newsLink.contains("twitrss.me");

							HttpURLConnection conn = null;
							// Each feed has its own try, so one failing feed does not stop the
							// rest; items gathered before a failure still reach the queue below.
							try {
								SyndFeedInput input = new SyndFeedInput();

								conn = (HttpURLConnection) new URL(newsLink)
										.openConnection();

								conn.setConnectTimeout(CONNECTION_TIMEOUT);
								conn.setReadTimeout(READ_TIMEOUT);

								XmlReader reader = new XmlReader(conn);

								SyndFeed feed = input.build(reader);

								// A fresh list per feed, so only this feed's new items are
								// appended and broadcast for it.
								tempQueue = new ArrayList<NewsItem>();

								for (Object entryObj : feed.getEntries()) {
									SyndEntry entry = (SyndEntry) entryObj;
									Date date = entry.getPublishedDate();

									if (date != null && !date.after(beforeDate)) {
										continue;
									}

									String categoryId = getLastPath(entry
											.getLink());
									String title = entry.getTitle();

									if (isTwitter) {
										title = filterTwitterTitle(title);
									}

									String desc = null;
									if (entry.getDescription() != null) {
										desc = stripHTMLTags(entry.getDescription().getValue());
									}

									NewsItem newItem = new NewsItem(title,
											entry.getLink(), desc, date);
									
									// The queue's contains decides what counts as already seen.
									if (myApp.queue.contains(newItem) == false) {
										if (!isNewNews) {
											isNewNews = true;
										}

										// notifyTag : notifyBreakingNews
										if (initialQueueSize > 0) {
											// Only titles containing a TAG_PATTERN word raise a
											// notification, tagged with this feed's index i.
											boolean hasTag = findTag(title);
											if (hasTag) {
												NewGCMIntentService
														.sendNotification(
																context,
																"notifyBreakingNews" + i,
																10, title,
																title, desc,
																pendingIntent,
																false, true);
											}
										}

										// Inserting at index 0 reverses the feed's order, so the
										// feed's last new entry is appended to the queue first.
										tempQueue.add(0, newItem);
									}
								}
							} catch (SocketTimeoutException ste) {
								Log.e("WorldCupCricket",
										newsLink + ste.getMessage(), ste);
							} catch (UnknownHostException uhe) {
								Log.e("WorldCupCricket",
										newsLink + uhe.getMessage(), uhe);
							} catch (Throwable t) {
								Log.e("WorldCupCricket",
										newsLink + t.getMessage(), t);
							} finally {
								if (conn != null) {
									conn.disconnect();
								}
							}

							// One broadcast per feed that yielded new items, sent after they are
							// all in the queue.
							if (isNewNews) {
								for (NewsItem finalItem : tempQueue) {
									myApp.queue.add(finalItem);
								}

								Log.i("WorldCupCricket",
										"Broadcasting on new upcoming news");
								context.sendBroadcast(newNewsBroadcastIntent);
							}
						}

					}
				});
				t.start();
			}

			// Rescheduling happens at once, not after the thread finishes, so the next start is
			// due delay ms after this one whether or not the fetch completed.
			AlarmManager alarmManager = (AlarmManager) this
					.getSystemService(this.ALARM_SERVICE);

			Intent intentMyIntentService = new Intent(getApplicationContext(),
					NewsFetcher.class);

			// FLAG_ONE_SHOT makes the PendingIntent usable once; each run creates a new one for
			// the next alarm.
			PendingIntent pendingIntentMyIntentService = PendingIntent
					.getService(getApplicationContext(), REQUEST_CODE,
							intentMyIntentService,
							PendingIntent.FLAG_ONE_SHOT);
			// ELAPSED_REALTIME counts time since boot but does not wake a sleeping device; the
			// alarm fires when the device next wakes.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + delay,
					pendingIntentMyIntentService);

			// Stopping the service does not stop the fetch thread, which keeps running in the
			// process.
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

	/**
	 * Copies comments from a server response into myApp.comments. The "comments" value must be a
	 * map of maps; an inner map without title, name or userID is skipped, timeStamp defaults to 0
	 * and location to null. A timeStamp that is not a number string throws NumberFormatException.
	 */
	public static void processRecentComments(Context context,
			Map commentResponse) {
		Object commentsObj = commentResponse.get("comments");
		if (commentsObj != null) {
			MyApplication myApp = (MyApplication) context;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> comments = (HashMap<String, Object>) commentsObj;

			// Values come in HashMap iteration order, which is unspecified, so comments are not
			// added in any server order.
			for (Object commentObj : comments.values()) {
				HashMap<String, Object> comment = (HashMap<String, Object>) commentObj;

				String title = null;
				Object tempObj = comment.get("title");

				if (tempObj != null) {
					title = tempObj.toString();
				} else {
					continue;
				}

				String name = null;
				tempObj = comment.get("name");

				if (tempObj != null) {
					name = tempObj.toString();
				} else {
					continue;
				}

				String uid = null;
				tempObj = comment.get("userID");

				if (tempObj != null) {
					uid = tempObj.toString();
				} else {
					continue;
				}

				long timeStamp = 0;
				tempObj = comment.get("timeStamp");

				if (tempObj == null) {
					timeStamp = 0;
				} else {
					timeStamp = Long.valueOf(tempObj.toString());
				}

				String location = null;
				tempObj = comment.get("location");

				if (tempObj == null) {
					location = null;
				} else {
					location = tempObj.toString();
				}

				myApp.comments.add(new CommentItem(uid, title, name, location,
						timeStamp));
			}

			Log.i("WorldCupCricket",
					"Total recent upcoming comment: "
							+ myApp.comments.size());

			// Checks the whole list, not just this call's additions, so a broadcast is sent
			// whenever the list holds anything.
			if (myApp.comments.size() > 0) {
				Log.i("WorldCupCricket",
						"Broadcasting on recent upcoming comment");
				Intent newCommentBroadcastIntent = new Intent();
				newCommentBroadcastIntent
						.setAction(NewGCMIntentService.NEW_COMMENT_BROADCAST);
				context.sendBroadcast(newCommentBroadcastIntent);
			}
		}
	}

	private String getLastPath(String url) {
		String path;
		int idx = url.indexOf("?");
		if (idx != -1) {
			path = url.substring(0, idx).trim();
		} else {
			path = url;
		}
		String[] arr = path.split("/");
		if (arr.length == 1) {
			return arr[0];
		} else if (arr[arr.length - 1] == "/") {
			if (arr.length == 2) {
				return arr[0];
			} else {
				return arr[arr.length - 2];
			}
		} else {
			return arr[arr.length - 1];
		}
	}

	private String filterTwitterTitle(String title) {
		int foundHttp = title.indexOf("http://");
		if (foundHttp != -1) {
			title = title.substring(0, foundHttp);
		} else {
			foundHttp = title.indexOf("https://");
		}
		if (foundHttp != -1) {
			title = title.substring(0, foundHttp);
		} else {
			foundHttp = title.indexOf("www.");
		}
		if (foundHttp != -1) {
			title = title.substring(0, foundHttp);
		}
		if (title.length() > 65) {
			return new StringBuilder(title.substring(0, 60)).append(" ... ")
					.toString();
		}
		return title;
	}

	/**
	 * True when a tag word occurs anywhere in the title.
	 */
	private boolean findTag(String title) {
		Matcher matcher = TAG_PATTERN.matcher(title);
		return matcher.find();
	}
}
