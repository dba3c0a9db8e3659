/*
 * Gives each test the app in a Robolectric host whose feed sites read from a temporary folder.
 * Before each test it starts the host on that folder and keeps the active network so it can be
 * restored later; after each test it tears down any launched activity and clears the
 * GCM-unavailable flag. Tests call feed to write a host's RSS file, launch to run MainActivity up
 * to resumed and settled, and network to switch connectivity on or off.
 */
package com.velretra.cricket;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app in its host, with the feed sites serving this test's own feed files. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * A new folder per test, so feed files never leak between tests.
     */
    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();

    MyApplication app;
    ActivityController<MainActivity> controller;
    private NetworkInfo network;

    @Before
    public void host() throws Exception {
        Start.host(feeds.getRoot());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Kept so that network(true) can bring back the same connection after network(false)
        // removes it.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void close() {
        // Only tests that called launch have a controller to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Reset here so a test that made GCM unavailable cannot affect the next one.
        GoogleCloudMessaging.unavailable = false;
    }

    MainActivity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup takes the activity through create, start and resume, and settling then finishes
        // the work started at launch before the activity is returned.
        controller.setup();
        Start.settle();
        return controller.get();
    }

    void network(boolean on) {
        // Off sets no active network at all, rather than a disconnected one.
        shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Serves an RSS feed for the host; each item is title, link, description and date. */
    void feed(String host, Object[]... items) throws IOException {
        // Builds an RSS 2.0 document whose channel link points at the given host.
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>t</title><link>http://" + host + "/</link><description>d</description>");
        // US locale keeps day and month names in English whatever the machine's default locale is.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (Object[] item : items) {
            rss.append("<item><title>").append(item[0]).append("</title><link>").append(item[1]).append("</link>");
            // A null description or date leaves that element out of the item entirely, so tests
            // can check undated items.
            if (item[2] != null) {
                rss.append("<description>").append(item[2]).append("</description>");
            }
            if (item[3] != null) {
                rss.append("<pubDate>").append(rfc822.format((Date) item[3])).append("</pubDate>");
            }
            rss.append("</item>");
        }
        // The file is named after the host and replaced on each call, so a later feed call serves
        // a fresh feed in place of the earlier one.
        try (FileWriter out = new FileWriter(new File(feeds.getRoot(), host + ".xml"))) {
            out.write(rss.append("</channel></rss>").toString());
        }
    }

    /**
     * Packs the values in the order that feed reads them by index: title, link, description, date.
     */
    static Object[] item(String title, String link, String description, Date date) {
        return new Object[] {title, link, description, date};
    }
}
