/*
 * Exercises the news side: feeds served from files for each host are fetched into app.queue, shown
 * as rows, shared and opened; the score feed fills both score boards; and the fetchers' pausing,
 * alarms, notifications and back-off are checked. Each test writes feed files, launches or starts
 * a fetcher service, then settles before checking the queue, views, alarms and notifications. The
 * last test checks CircularQueue on its own, with no app running.
 */
package com.velretra.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileWriter;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class NewsTest extends RunningApp {
    /**
     * Host names whose feed files the tests write; a file is read in place of that site's feed.
     */
    static final String CRICBUZZ = "live-feeds.cricbuzz.com", BBC = "feeds.bbci.co.uk";
    static final String SCORES = "static.cricinfo.com";
    /**
     * Millisecond spans used to date items relative to now.
     */
    static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

    static Date ago(long millis) {
        return new Date(System.currentTimeMillis() - millis);
    }

    @Test
    public void newsFromTheFeedsShowsAsRowsAndATapOpensTheLink() throws Exception {
        Date date = ago(HOUR);
        feed(BBC, item("India win pic.twitter.com/x", "http://feeds.bbci.co.uk/1", "By six wickets", date));
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        // The expected date text is produced by NewsItem itself, so the check holds in any locale
        // or time zone.
        String shown = new NewsItem(null, null, null, date).getDate();
        // The title shows with its trailing link token removed and the space before it kept, then
        // the description, a blank line, the date and the share control.
        assertTrue(Start.screen(activity).endsWith("row:\nIndia win \nBy six wickets\n\n" + shown + " [Share]"));
        View row = activity.newsListView.getChildAt(0);
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.content)).getText();
        // The row's content text begins with a bold span.
        assertEquals(Typeface.BOLD, text.getSpans(0, 1, StyleSpan.class)[0].getStyle());
        // The loading spinner is hidden once the rows are in.
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_loading).getVisibility());

        row.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://feeds.bbci.co.uk/1", view.getDataString());
    }

    @Test
    public void theRowsFollowAChangedNewsList() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.adapter.changeList(Arrays.asList(new NewsItem("One", null, null, null),
                new NewsItem("Two", null, null, null)));
        activity.adapter.notifyDataSetChanged();
        assertTrue(Start.screen(activity).endsWith("row:\nOne [Share]\n  row:\nTwo [Share]"));
    }

    @Test
    public void shareOffersTheInstalledSocialAppsAndSendsTheFilledTemplate() throws Exception {
        feed(BBC, item("India win", "http://feeds.bbci.co.uk/1", "By six wickets", null));
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        View share = activity.newsListView.getChildAt(0).findViewById(R.id.shareIcon);
        share.performClick();
        // With no app able to take a plain-text send, tapping share shows the no-client message
        // instead of a chooser.
        assertEquals(activity.getString(R.string.noEmailClient),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Three handlers are registered for plain-text sends, but the chooser offers only two of
        // them.
        for (String app : new String[] {"Twitter", "Messages", "WhatsApp"}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, handler(app));
        }
        share.performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, chooser.getAdapter().getCount());
        chooser.clickOnItem(0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        // The first offered handler receives the short form, title then the source link, with no
        // description.
        assertEquals("Twitter", shared.getPackage());
        assertEquals("India win Source: http://feeds.bbci.co.uk/1", shared.getStringExtra(Intent.EXTRA_TEXT));

        share.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shared = shadowOf(activity).getNextStartedActivity();
        // The second offered handler is the third one registered and receives the long form:
        // title, description and source, each on its own line.
        assertEquals("WhatsApp", shared.getPackage());
        assertEquals("India win\nBy six wickets\nSource: http://feeds.bbci.co.uk/1",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Builds a resolvable handler whose package, activity and label all derive from the given
     * name, so the shared intent's package shows which choice was taken.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = name;
        info.activityInfo.applicationInfo.nonLocalizedLabel = name;
        return info;
    }

    @Test
    public void scoresFromTheScoreFeedShowInBothTabs() throws Exception {
        feed(SCORES, item("India 300/7 v Pakistan", "http://static.cricinfo.com/1", null, null));
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The score board text is the feed item's title followed by one space, and both tabs show
        // the same text.
        assertEquals("India 300/7 v Pakistan ", activity.newsScoreBoard.getText().toString());
        assertEquals("India 300/7 v Pakistan ", activity.commentaryScoreBoard.getText().toString());
    }

    @Test
    public void pauseNewsStopsTheFetcherUntilResumed() throws Exception {
        feed(BBC, item("India win", "http://feeds.bbci.co.uk/1", null, null));
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem pause = menu.findItem(R.id.pauseNews);

        activity.onOptionsItemSelected(pause);
        // Pausing stops the NewsFetcher service and turns the item's title into the resume label.
        assertEquals(NewsFetcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.action_settings_resume_news), pause.getTitle());
        // While paused, a start of the fetcher (a pending alarm) reads nothing and sets no alarm.
        app.queue.getItems().clear();
        while (shadowOf(alarms()).getNextScheduledAlarm() != null) {
        }
        app.startService(new Intent(app, NewsFetcher.class));
        Start.settle();
        // A start while paused adds nothing to the queue and schedules no new alarm.
        assertEquals(0, app.queue.size());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        activity.onOptionsItemSelected(pause);
        // Resuming starts the fetcher again and turns the title back to the pause label.
        assertEquals(NewsFetcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.action_settings_pause_news), pause.getTitle());
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void fetchKeepsNewTitlesOfTheLastWeekAndNotifiesBreakingNewsAfterTheFirstFill() throws Exception {
        // One host serves text that is not a feed, and the other host's items must still be read.
        try (FileWriter broken = new FileWriter(new File(feeds.getRoot(), CRICBUZZ + ".xml"))) {
            broken.write("not a feed");
        }
        // Of the three items, the one eight days old is outside the last week and dropped; the
        // undated item and the one from an hour ago are kept, which gives a queue of 2.
        Object[] old = item("India out of form", "http://feeds.bbci.co.uk/1", null, ago(8 * DAY));
        Object[] undated = item("Squads named", "http://feeds.bbci.co.uk/2", null, null);
        Object[] recent = item("Kohli out for 99", "http://feeds.bbci.co.uk/3", null, ago(HOUR));
        feed(BBC, old, undated, recent);
        Start.settle();
        assertEquals(2, app.queue.size());
        assertTrue(app.queue.contains(new NewsItem("Squads named", null, null, null)));
        assertTrue(app.queue.contains(new NewsItem("Kohli out for 99", null, null, null)));
        // The first fill raises no notification but schedules the next fetch alarm.
        assertEquals(0, shadowOf(notifications()).size());
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // The same feed plus one new item; only that new item is added, which gives 3, and it goes
        // to the front of the queue.
        feed(BBC, old, undated, recent, item("Smith out lbw", "http://feeds.bbci.co.uk/4", null, ago(HOUR)));
        app.startService(new Intent(app, NewsFetcher.class));
        Start.settle();
        assertEquals(3, app.queue.size());
        assertEquals("Smith out lbw", app.queue.getItems().getFirst().getTitle());
        // A new item after the first fill raises the breaking-news notification with tag
        // notifyBreakingNews1 and id 10.
        assertNotNull(shadowOf(notifications()).getNotification("notifyBreakingNews1", 10));
    }

    @Test
    public void scoresKeepWorldCupMatchesAndNotifyTheFirstNewScoreAfterTheFirstFill() throws Exception {
        feed(SCORES, item("Surrey 210/4 v Kent", "http://static.cricinfo.com/1", null, null),
                item("India 250/3 v UAE", "http://static.cricinfo.com/2", null, null));
        Start.settle();
        // Only the match that the test's name counts as a World Cup match is kept, keyed by its
        // title.
        assertEquals("[India 250/3 v UAE]", app.score.keySet().toString());
        assertEquals(0, shadowOf(notifications()).size());

        feed(SCORES, item("India 280/4 v UAE", "http://static.cricinfo.com/2", null, null));
        app.startService(new Intent(app, ScoreFetcher.class));
        Start.settle();
        // A changed score for the kept match raises the notification tagged notifyBreakingScore
        // with id 11 and holds the interval at DELAY.
        assertNotNull(shadowOf(notifications()).getNotification("notifyBreakingScore", 11));
        assertEquals(ScoreFetcher.DELAY, MainActivity.getScoreFetcherInterval(app));
        // No new score: the interval grows.
        app.startService(new Intent(app, ScoreFetcher.class));
        Start.settle();
        // A fetch with no new score doubles the interval, from DELAY to 2 * DELAY.
        assertEquals(2 * ScoreFetcher.DELAY, MainActivity.getScoreFetcherInterval(app));
    }

    @Test
    public void theNewsQueueKeepsTheHundredNewest() {
        CircularQueue queue = new CircularQueue(100);
        // Adds 101 items, n0 to n100, to a queue of capacity 100.
        for (int i = 0; i <= 100; i++) {
            queue.add(new NewsItem("n" + i, null, null, null));
        }
        assertEquals(100, queue.size());
        // The newest item is first, and the oldest, n0, is the one pushed out.
        assertEquals("n100", queue.getItems().getFirst().getTitle());
        // contains must match a new item that carries only the title, so the queue's check cannot
        // go by object identity.
        assertFalse(queue.contains(new NewsItem("n0", null, null, null)));
        assertTrue(queue.contains(new NewsItem("n1", null, null, null)));
    }
}
