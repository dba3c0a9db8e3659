/*
 * Launches MainActivity under Robolectric against the local feed proxy and chat backend, runs to
 * completion the work Robolectric leaves queued, and prints a text rendering of the shown tab.
 * host must run before the activity is built, because it installs the AsyncTask executor and sets
 * the proxy and backend properties. settle then repeats rounds of started services, queued
 * background work, newly started threads and the main looper until nothing is pending. host fills
 * backgroundTasks and settle drains it; screen and describe walk the action bar and the current
 * page's view tree.
 */
package com.velretra.cricket;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.ChatBackend;
import server.FeedSites;

/**
 * The start: runs the app in its host, Robolectric, as a user starts it from the launcher, and
 * prints what the screen shows. Run it with {@code mvn test -Dtest=Start -Dfeeds=FOLDER}, where
 * FOLDER holds the feed sites' RSS files, one per host (feeds.bbci.co.uk.xml,
 * static.cricinfo.com.xml, ...); without it every feed answers 404. The app reaches the feed
 * sites and the chat backend only through their replacements in stubs/.
 * <p>
 * It also does the host's part that Robolectric leaves out: it runs the services the app starts
 * and the AsyncTasks' background work, and waits for the fetch threads. The tests use that part
 * too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String DEVICE = "device-1";

    /** One backend for the process: ServerCommunicator reads its address once. */
    static ChatBackend backend;

    /** AsyncTasks' background work, run by settle() as a device runs it: after the screen is up. */
    private static final List<Runnable> backgroundTasks = new ArrayList<Runnable>();

    @Test
    public void start() throws Exception {
        String feeds = System.getProperty("feeds");
        host(feeds == null ? null : new File(feeds));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so whatever those
        // callbacks start is only queued by the time settle runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        System.out.println(screen(activity));
    }

    /** Starts the feed sites and the backend, points the app at them and gives the device an id. */
    static void host(File feeds) throws Exception {
        // Created once per JVM: later host calls keep the first server, the property naming its
        // port, and the state it has collected.
        if (backend == null) {
            backend = new ChatBackend();
            System.setProperty("cricket.backend", backend.url());
        }
        // Each call starts another proxy on a fresh port and repoints the proxy properties at it,
        // so the newest folder serves.
        new FeedSites(feeds).useAsProxy();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        // Drops work left by an earlier test before AsyncTask is pointed at the list, where
        // execute now only queues the background part.
        backgroundTasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
    }

    /**
     * Runs the started services and the AsyncTasks' background work and waits for the fetch
     * threads, then delivers what they posted to the main thread, until nothing is left.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void settle() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        do {
            // A snapshot of live threads, so the join below waits only for threads started during
            // this round.
            Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                // Each started intent must name its component class, as GCMRegistrar.register does
                // with setClassName, because the class is loaded by that name.
                Class cls = Class.forName(intent.getComponent().getClassName());
                // IntentService work runs on this thread through handleIntent; any other service
                // gets one onStartCommand with flags 0 and start id 1, and each is destroyed
                // after.
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1).destroy();
                }
            }
            // Taking from the front runs jobs in queue order and also picks up jobs that a running
            // job queues.
            while (!backgroundTasks.isEmpty()) {
                backgroundTasks.remove(0).run();
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only default-named threads are joined: the feed-sites daemon loops on accept
                // forever, so joining it would hang settle.
                if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                    thread.join();
                }
            }
            // Delivers what the round posted to the main thread, such as onPostExecute, which may
            // start services or queue tasks for the loop test below.
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null || !backgroundTasks.isEmpty());
    }

    /** The tab names, the selected one in brackets, then what the shown tab shows. */
    static String screen(MainActivity activity) {
        StringBuilder sb = new StringBuilder("Tabs:");
        ActionBar bar = activity.getSupportActionBar();
        // For tabs A and B with B selected, the line reads "Tabs: A [B]".
        for (int i = 0; i < bar.getTabCount(); i++) {
            String name = bar.getTabAt(i).getText().toString();
            sb.append(i == bar.getSelectedNavigationIndex() ? " [" + name + "]" : " " + name);
        }
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + activity.mViewPager.getCurrentItem());
        describe(page.getView(), sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Order matters: ListView is a ViewGroup, and EditText and Button are TextViews, so each
        // is tested before its parent class.
        if (view instanceof ListView) {
            ListAdapter rows = ((ListView) view).getAdapter();
            // Rows come from the adapter with no recycled view, so every row is rendered even if
            // the list never laid it out.
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                sb.append("\n  row:");
                describe(rows.getView(i, null, (ListView) view), sb);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        } else if (view instanceof EditText) {
            sb.append("\n[input: ").append(((EditText) view).getHint()).append(']');
        } else if (view instanceof Button) {
            sb.append("\n[").append(((Button) view).getText()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('\n').append(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            sb.append(" [").append(view.getContentDescription()).append(']');
        } else if (view instanceof ProgressBar) {
            sb.append("\n(loading)");
        }
    }
}
