/*
 * Hosts a two-tab screen (news at position 0, commentary at 1) in a ViewPager and keeps it in step
 * with background work through one broadcast receiver that refreshes the news list, the chat list
 * and the scoreboards. prepare runs on every launch or new intent: it selects a tab, registers
 * that receiver once, and starts GCM registration if none was tried. Registration reads a
 * version-checked ID from the default SharedPreferences or asks GCM for one, then uploads it to
 * the backend. Upload status reaches handleResponse either directly from an AsyncTask or as a
 * BROADCAST_KEY broadcast caught by the static UpdateReceiver. The static helpers keep pause
 * flags, registration state, unread count and user details in the same preferences, and wrap
 * Jackson for JSON.
 */
package com.velretra.cricket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.deprecated.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.map.ObjectMapper;

public class MainActivity extends ActionBarActivity {


    /**
     * Latest registration ID, taken from preferences, GCM or the older registrar; static so the
     * one-argument sendRegistrationIdToBackend can upload it without being passed it.
     */
    static String regid;
    /**
     * Created lazily in both register and registerInBackground, whichever runs first.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Set to this in onCreate and onNewIntent before prepare runs, because the registration
     * callbacks use it for the application context and as the adapter context.
     */
    private MainActivity act;
    /**
     * Extra key for the int status sent with BROADCAST_KEY; UpdateReceiver reads the status back
     * under the same key.
     */
    static String STATUS_CODE = "code";
    /**
     * Set true only when the fallback registrar had no ID and was asked to register.
     */
    static boolean isDeprecated = false;
    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;

    /**
     * These view and adapter fields are not assigned in this class; most updates below check them
     * for null before touching them.
     */
    public NewsAdapter adapter;

    public ListView newsListView;

    public ChatAdapter commentAdapter;

    public ProgressBar commentProgressBar;

    public Button joinChatButton;

    public TextView gcmErrorText;

    /**
     * Created and registered at most once in prepare, while the field is null, and unregistered
     * and cleared in onDestroy.
     */
    public NewNewsUpdateReceiver newNewsUpdateReceiver;

    TextView commentaryScoreBoard, newsScoreBoard;

    public ListView commentListView;

    public ProgressBar pBar;

    static int currentTabPosition;

    static MenuItem searchItem;



    /**
     * Static, so it is shared by every instance; true from prepare or onResume until onPause, and
     * it decides whether an arriving comment resets the unread count.
     */
    static boolean isAppActive = false;

    private ImageView progress;
    private TextView progressText;

    /**
     * Request code given to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9098;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";



    /**
     * Unregisters both receivers and clears the fields, so a later instance's prepare and
     * registerInBackground register fresh ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered with this context;
                // the error is swallowed so the field is still cleared.
                unregisterReceiver(updateReceiver);
            } catch (Throwable er) {
            }
            // The field is static, and clearing it also stops sendRegistrationIdToBackend from
            // broadcasting statuses, because it broadcasts only while a receiver is set.
            updateReceiver = null;
        }

        if(newNewsUpdateReceiver != null) {
            try {
                unregisterReceiver(newNewsUpdateReceiver);
            } catch (Throwable er) {
            }
            newNewsUpdateReceiver = null;
        }
    }


    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the analytics tracker sees each period when the
        // activity is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Intent extra holding the index of the tab to select; prepare also clears the unread count
     * when it is present.
     */
    static final String WHICH_TAB = "tab";


    /**
     * Matches the order of the addTab calls in onCreate: news is added first (0), commentary
     * second (1).
     */
    static final int COMMENTARY_TAB_POSITION = 1;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        act = this;

        final ActionBar actBar = getSupportActionBar();
        // The home button is shown as Up; onOptionsItemSelected handles it as back.
        actBar.setDisplayHomeAsUpEnabled(true);
        actBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.act_bar));

        // The layout must be set before findViewById can return the pager.
        setContentView(R.layout.view_pager);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Tab navigation mode is set before any tab is added.
        actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The order of addTab fixes the positions that WHICH_TAB indexes.
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        mTabsAdapter.addTab(actBar.newTab().setText(R.string.newsFragTitle),
                NewsFrag.class, null);
        mTabsAdapter.addTab(actBar.newTab().setText(R.string.commentaryFragTitle),
                CommentaryFrag.class, null);


        // The launch intent takes the same path as a later onNewIntent.
        prepare(getIntent());

    }

    @Override
    public void onNewIntent(Intent intent) {
        // A relaunch that reuses this instance may carry a new WHICH_TAB; the receiver is not
        // registered twice because the field is already set.
        super.onNewIntent(intent);
        act = this;
        prepare(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that comments arriving in the background count as unread.
        isAppActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Titles show the action a tap will take, read from the stored pause flags; a missing item
        // is skipped.
        MenuItem item = menu.findItem(R.id.pauseNews);
        if(item != null) {
           if( isNewsPaused(getApplicationContext())) {
               item.setTitle(R.string.action_settings_resume_news);
           }
            else {
               item.setTitle(R.string.action_settings_pause_news);
           }
        }

        item = menu.findItem(R.id.pauseCommentary);
        if(item != null) {
            if( isCommentaryPaused(getApplicationContext())) {
                item.setTitle(R.string.action_settings_resume_commentary);
            }
            else {
                item.setTitle(R.string.action_settings_pause_commentary);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home and invite leave this true, which consumes the event; the other cases return the
        // superclass result.
        boolean flag = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                // Up behaves exactly like the back key.
                super.onBackPressed();

                break;
            case R.id.invite:
            {
                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                // nextInt needs a positive bound, so the array must hold at least one message;
                // with three messages the index is 0, 1 or 2.
                String[] array = this.getResources().getStringArray(
                        R.array.inviteFriendMsg);
                Random r = new Random();
                int i1 = r.nextInt(array.length);

                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        array[i1]);
                sharingIntent
                        .putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                this.getString(R.string.inviteFriendsEmailSubject));
                // The chooser lets the user pick which app sends the message.
                startActivity(Intent.createChooser(sharingIntent,
                        this.getString(R.string.inviteFriendsVia)));

            }
            break;
            // The service is started or stopped before the flag changes, and the title then offers
            // the opposite action; commit writes the preference synchronously.
            case R.id.pauseNews: {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                if( isNewsPaused(this.getApplicationContext())) {
                    startService(new Intent(getApplicationContext(), NewsFetcher.class));
                    editor.putBoolean(PAUSE_NEWS, false);
                    item.setTitle(R.string.action_settings_pause_news);
                }
                else {
                    stopService(new Intent(getApplicationContext(), NewsFetcher.class));
                    editor.putBoolean(PAUSE_NEWS, true);
                    item.setTitle(R.string.action_settings_resume_news);
                }
                editor.commit();
                // The superclass runs after the toggle, and its return value becomes the result.
                flag = super.onOptionsItemSelected(item);
            }
            break;

            case R.id.pauseCommentary: {

                // The preference changes only after the server reports no error. Until then the
                // title shows the processing text, and a failed request restores it.
                if( isCommentaryPaused(this.getApplicationContext())) {
                    //Send the request to the server.
                    (new AsyncTask<Void, Void, Map>() {

                        @Override
                        protected void onPreExecute() {
                            item.setTitle(R.string.processing);
                        }

                        @Override
                        protected Map doInBackground(Void... params) {
                            // A null map from the server call takes the logging branch below and
                            // leaves the preference unchanged.
                            return ServerCommunicator.resumeChat(getApplicationContext());
                        }

                        @Override
                        protected void onPostExecute(Map mai) {
                            // The title is first reset to offer resume, so it stays that way
                            // unless the response clears the error.
                            item.setTitle(R.string.action_settings_resume_commentary);
                            //Handle Server response here.
                            if(mai != null) {
                                Log.e("Hi" , "mai is " + mai.toString());
                                // Success needs the response's "error" entry to be false; for
                                // example a response like {"error":false} stores the flag and
                                // flips the title.
                                Boolean inError = (Boolean)mai.get("error");
                                if(!inError){
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(PAUSE_COMMENTARY, false);
                                    editor.commit();
                                    item.setTitle(R.string.action_settings_pause_commentary);
                                }
                            }
                            else {
                                Log.e("Hi" , "mai is null");
                            }
                        }
                    }).execute();
                }
                else {
                    (new AsyncTask<Void, Void, Map>() {

                        @Override
                        protected void onPreExecute() {
                            item.setTitle(R.string.processing);
                        }

                        @Override
                        protected Map doInBackground(Void... params) {
                            return ServerCommunicator.pauseChat(getApplicationContext());
                        }

                        @Override
                        protected void onPostExecute(Map mai) {
                            item.setTitle(R.string.action_settings_pause_commentary);
                            //Handle Server response here.
                            if(mai != null) {
                                Log.e("Hi" , "mai is " + mai.toString());
                                Boolean inError = (Boolean)mai.get("error");
                                if(!inError){
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(PAUSE_COMMENTARY, true);
                                    editor.commit();
                                    item.setTitle(R.string.action_settings_resume_commentary);
                                }
                            }
                            else {
                                Log.e("Hi" , "mai is null");
                            }
                        }
                    }).execute();
                }
                // Runs at once, without waiting for the task, so the superclass sees the item
                // before the server answers.
                flag = super.onOptionsItemSelected(item);
            }
            break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * These keys name values already stored on devices; renaming one makes the getters fall back
     * to their defaults.
     */
    private static final String PAUSE_NEWS = "pauseCric";
    private static final String PAUSE_SCORE = "pauseScore";
    private static final String PAUSE_COMMENTARY = "pauseComent";

    /**
     * False when the flag was never written.
     */
    public static boolean isNewsPaused(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getBoolean(PAUSE_NEWS, false);
    }


    public static boolean isScorePaused(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Default false when never set.
        return prefs.getBoolean(PAUSE_SCORE, false);
    }

    public static boolean isCommentaryPaused(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getBoolean(PAUSE_COMMENTARY, false);
    }



    /**
     * Marks the activity active, selects a tab from the intent, wires the update receiver and
     * starts registration. For example, extras with tab=1 select the commentary tab and reset the
     * unread count to 0; no extras or no tab key select tab 0.
     */
    private void prepare(Intent intent){

        isAppActive = true;

        final Bundle b1 = intent.getExtras();
        if (b1 != null) {
            if(b1.containsKey(WHICH_TAB)) {
                getSupportActionBar().setSelectedNavigationItem(b1.getInt(WHICH_TAB));
                setUnreadCommentCount(getApplicationContext(), 0);
            }
            else {
                getSupportActionBar().setSelectedNavigationItem(0);
            }
        }
        else {
            getSupportActionBar().setSelectedNavigationItem(0);
        }

        // One receiver serves three actions: news, comment and score updates.
        if(newNewsUpdateReceiver == null) {
            newNewsUpdateReceiver = new NewNewsUpdateReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(NewsFetcher.NEW_NEWS_BROADCAST);
            filter.addAction(NewGCMIntentService.NEW_COMMENT_BROADCAST);
            filter.addAction(ScoreFetcher.NEW_SCORE_BROADCAST);
            this.registerReceiver(newNewsUpdateReceiver, filter);
        }

        // register sets the tried flag only when the network is available, so a launch while
        // offline calls it again next time.
        if(!isGCMRegistrationTried(getApplicationContext())) {
            register();
        }
    }

    /**
     * Returns the telephony device ID, read through the phone system service.
     */
    public static String getUserID(Context ctx){
        TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }



    /**
     * Parses a JSON object into a Map with Jackson; JSON booleans come back as Boolean, so
     * {"error":false} maps "error" to Boolean.FALSE. Any failure, including malformed or null
     * input, returns null and, unlike parseList and toJson, logs nothing.
     */
    public static Map parseMap(String json) {
        Map<?, ?> data = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            data = mapper.readValue(json, Map.class);
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * The JSON must be a top-level array; an object or malformed text is logged and gives null.
     */
    public static List parseList(String json) {
        List<?> data = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            data = mapper.readValue(json, List.class);
        } catch (Exception ex) {
            Log.e(TAG, "parseList:" + ex.getMessage());
        }
        return data;
    }

    /**
     * Serialises with Jackson; on any failure the error is logged and null is returned.
     */
    public static String toJson(Object obj) {
        String json = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(obj);
        } catch (Exception ex) {
            Log.e(TAG, "toJson:" + ex.getMessage());
        }

        return json;
    }


//region GCM Registration


    public static String getGCMRegistrationID(Context ctx ){

        // Returns the raw stored ID, without the app-version check that getRegistrationId applies.
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        return prefs.getString(PROPERTY_GCM_REG_ID, null);

    }

    /**
     * Once the ID is uploaded the chat is shown at once; otherwise, with a network, it marks the
     * attempt, checks Play services and either registers anew or re-uploads the stored ID. Upload
     * results come back on the UI thread through handleResponse.
     */
    public void register() {
        boolean uploadedToServer;

        // The uploaded flag is read first; getRegistrationId below may clear it after an app
        // update.
        uploadedToServer = isGCMUploaded(act.getApplicationContext());

        if(uploadedToServer) {
            hideJoinButtonAndShowChat();
        }
        else if(isNetworkAvailable(getApplicationContext())) {
            setGCMRegistrationTried(getApplicationContext());

            // Returns false only when a recoverable-error dialog was shown; the other failures
            // still fall through to registration.
            if(checkPlayServices()) {


                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(act
                            .getApplicationContext());
                }


                // Null when nothing is stored or the app version changed since it was stored; in
                // the second case the uploaded flag is also cleared.
                regid = getRegistrationId(act.getApplicationContext());


                if (regid == null) {
                    // A fresh registration reports its upload status through the broadcast
                    // receiver it registers, not through a return value.
                    registerInBackground();
                } else if (!uploadedToServer) {
                    (new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            // The one-argument overload uploads the static regid just assigned
                            // above.
                            return MainActivity.sendRegistrationIdToBackend(act
                                    .getApplicationContext());
                        }

                        @Override
                        protected void onPostExecute(Integer status) {
                            handleResponse(status);
                        }
                    }).execute();
                } else {
                    hideJoinButtonAndShowChat();
                }
            }
        }

    }

    /**
     * Hides the join button, error text and progress bar, and attaches a ChatAdapter over the
     * application's comment items only when no adapter exists yet.
     */
    private void hideJoinButtonAndShowChat() {
        Log.e("GCM" , "hideJoinButtonAndShowChat is called ");
        if(joinChatButton != null) {
            joinChatButton.setVisibility(View.GONE);
        }
        else {
            Log.e("GCM" , "joinChatButton is null ");
        }
        if(gcmErrorText != null) {
            gcmErrorText.setVisibility(View.GONE);
        }
        else {
            Log.e("GCM" , "gcmErrorText is null ");
        }

        if(commentProgressBar != null) {
            commentProgressBar.setVisibility(View.GONE);
        }
        else {
            Log.e("GCM" , "commentProgressBar is null ");
        }

        if(commentListView != null) {
            if(commentAdapter != null) {
                Log.e("GCM" , "commentAdapter is null ");
            }
            else {
                // The application context must be MyApplication for this cast to succeed.
                List<CommentItem> commentItem = (((MyApplication) getApplicationContext()).comments).getItems();
                act.commentAdapter = new ChatAdapter(act, 0, commentItem);
                act.commentListView.setAdapter(act.commentAdapter);
            }
        }
        else {
            Log.e("GCM" , "commentListView is null ");
        }

    }

    /**
     * Counterpart for a failed upload: shows the join button and error text and hides the progress
     * bar; the chat list is left alone.
     */
    private void showJoinButtonAndErrorMsg() {
        Log.e("GCM" , "showJoinButtonAndErrorMsg is called ");
        if(joinChatButton != null) {
            joinChatButton.setVisibility(View.VISIBLE);
        }
        else {
            Log.e("GCM" , "joinChatButton is null ");
        }
        if(gcmErrorText != null) {
            gcmErrorText.setVisibility(View.VISIBLE);
        }
        else {
            Log.e("GCM" , "gcmErrorText is null ");
        }

        if(commentProgressBar != null) {
            commentProgressBar.setVisibility(View.GONE);
        }
        else {
            Log.e("GCM" , "commentProgressBar is null ");
        }
    }

    /**
     * Only SUCCESS_REG_ID and NETWORK_ERROR change the UI; a status of ERROR (1) or
     * ERROR_UPLOADING_REG_ID (3), or 0 from a missing extra, falls through with no effect.
     */
    private void handleResponse(int status){
        Log.e("GCM" , "handleResponse " + status);
        switch (status){

            case SUCCESS_REG_ID:{
                hideJoinButtonAndShowChat();
            }
            break;

            case NETWORK_ERROR:{
                showJoinButtonAndErrorMsg();
            }
            break;
        }

    }




    @Override
    public void onResume() {
        super.onResume();
        // Marked active again, and the chat adapter is refreshed with comments that arrived while
        // paused.
        isAppActive = true;
        if(commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks Google Play services. The result is false only when a user-recoverable error dialog
     * is shown; a result code of 2, an SDK below Gingerbread, or a non-recoverable error shows a
     * fallback toast and returns true.
     */
    private boolean checkPlayServices() {
        boolean result = true;
        final int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (resultCode == 2 || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                Toast.makeText(getApplicationContext(),
                        R.string.google_play_fallback, Toast.LENGTH_LONG).show();

            } else {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The dialog is tagged with PLAY_SERVICES_RESOLUTION_REQUEST so the result can
                    // be told apart from other requests.
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();

                    result = false;
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.google_play_fallback, Toast.LENGTH_LONG).show();

                }
            }
        }

        return result;
    }




    /**
     * Log tag used by the JSON helpers; the receivers log under the same literal text.
     */
    static final String TAG = "WorldCupCricket";
    /**
     * Preference keys for registration state, all in the default SharedPreferences.
     */
    private static final String PROPERTY_GCM_REG_ID = "velretraCricketGCMRegID";
    private static final String PROPERTY_AUTO_FIX_GCM_ERROR = "autoFixGCMError";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_GCM_UPLOADED = "gcmUploadedToServer";
    private static final String PROPERTY_GCM_REG_TRIED = "velretraCricketGCMRegTried";
    private static final String PROPERTY_SCORE_FETCHER_INTERVAL = "score_fetcher_interval";

    /**
     * Count of commentary items not yet seen.
     */
    private static final String PROPERTY_UNREAD_COMMENTARY = "unresdCmt";
    /**
     * Static so its presence is shared with the static upload method, which broadcasts statuses
     * only while it is set.
     */
    private static UpdateReceiver updateReceiver = null;




    private static final String PROPERTY_USER_PLACE = "place";


    /**
     * Stores the ID together with the current version code, so getRegistrationId can discard it
     * after an app update.
     */
    public static void storeRegistrationId(Context context,
                                           String regId) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_GCM_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Clears the ID and the uploaded flag and records autoFixError. The tried flag is left set, so
     * prepare will not call register again by itself.
     */
    public static void removeRegistrationId(Context context, boolean autoFixError) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_GCM_REG_ID);
        editor.remove(PROPERTY_GCM_UPLOADED);
        editor.putBoolean(PROPERTY_AUTO_FIX_GCM_ERROR, autoFixError);
        editor.commit();
    }

    /**
     * Written by register before it contacts Play services; nothing in this class clears it.
     */
    public static void setGCMRegistrationTried(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_GCM_REG_TRIED, true);

        editor.commit();
    }

    private boolean isGCMRegistrationTried(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getBoolean(PROPERTY_GCM_REG_TRIED, false);
    }

    /**
     * Stored with commit, so a read right after sees the new count.
     */
    public static void setUnreadCommentCount(Context context, int cnt) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_UNREAD_COMMENTARY, cnt);

        editor.commit();
    }


    public static int getUnreadCommentCount(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Defaults to 0 when never set.
        return prefs.getInt(PROPERTY_UNREAD_COMMENTARY, 0);
    }

    /**
     * Set only after a successful upload; cleared by removeRegistrationId or by a version change
     * seen in getRegistrationId.
     */
    public static void setGCMUploaded(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_GCM_UPLOADED, true);

        editor.commit();
    }

    /**
     * Intervals above 20 minutes (1,200,000 ms) are replaced with ScoreFetcher.DELAY, not capped
     * at 20 minutes: 1,500,000 stores DELAY, while 600,000 is stored as is. Zero or negative
     * values are stored unchanged.
     */
    public static void setScoreFetcherInterval(Context context, long time) {
        long time1 = time;
        if (time > 20 * 60 * 1000) {
            time1 = ScoreFetcher.DELAY;
        }
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PROPERTY_SCORE_FETCHER_INTERVAL, time1);

        editor.commit();
    }

    public static long getScoreFetcherInterval(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // ScoreFetcher.DELAY when no interval has been stored.
        return prefs.getLong(PROPERTY_SCORE_FETCHER_INTERVAL, ScoreFetcher.DELAY);
    }

    public static boolean isGCMUploaded(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getBoolean(PROPERTY_GCM_UPLOADED, false);
    }

    /**
     * Default false until removeRegistrationId records a value.
     */
    private boolean isAutoFixGCMError(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getBoolean(PROPERTY_AUTO_FIX_GCM_ERROR, false);
    }

    /**
     * Returns the stored ID, or null when it is missing, blank or stored under another app
     * version.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String registrationId = prefs.getString(PROPERTY_GCM_REG_ID, null);
        if (registrationId == null || registrationId.trim().length() == 0) {
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {

            // Clearing the uploaded flag makes register re-register. For example, an ID stored
            // under version 4, read by version 5, returns null, and the new ID from
            // registerInBackground overwrites it with version 5. The stale ID itself stays stored
            // until then.
            if (prefs.getBoolean(PROPERTY_GCM_UPLOADED, false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(PROPERTY_GCM_UPLOADED);
                editor.commit();
            }

            return null;
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {

        // The receiver is registered before the task starts, so statuses broadcast by the upload
        // or the fallback reach handleResponse.
        if (updateReceiver == null) {
            updateReceiver = new UpdateReceiver();
            registerReceiver(updateReceiver, new IntentFilter(
                    BROADCAST_KEY));
        }

        (new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(act
                                .getApplicationContext());
                    }
                    // Blocking network call on the worker thread; an IOException sets msg, which
                    // turns on the fallback below.
                    regid = gcm.register(SENDER_ID);

                    // A null or empty ID without an exception leaves msg null: nothing is stored
                    // and no fallback runs.
                    if (regid != null && regid.length() > 0) {
                        storeRegistrationId(act.getApplicationContext(),
                                regid);
                        // The return value is dropped here; the status reaches the UI through the
                        // broadcast to the receiver registered above.
                        sendRegistrationIdToBackend(act
                                .getApplicationContext());
                    }

                } catch (IOException ex) {
                    msg = ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // On failure, fall back to the deprecated GCM registrar
                if (msg != null) {
                    try {
                        // These checks throw when the device or manifest does not support the
                        // older registrar; the catch below turns any throwable into an ERROR
                        // broadcast.
                        GCMRegistrar.checkDevice(MainActivity.this);
                        GCMRegistrar.checkManifest(MainActivity.this);
                        regid = GCMRegistrar.getRegistrationId(MainActivity.this);
                        if (regid == null || regid.length() == 0) {
                            isDeprecated = true;

                            // Registration completes asynchronously; nothing in this method stores
                            // the resulting ID.
                            GCMRegistrar.register(MainActivity.this, SENDER_ID);
                        } else {
                            // Save Reg ID to SharedPreference and Server
                            storeRegistrationId(act.getApplicationContext(),
                                    regid);

                            (new AsyncTask<Void, Void, Integer>() {
                                @Override
                                protected Integer doInBackground(Void... params) {
                                    // Sending to server
                                    return MainActivity.sendRegistrationIdToBackend(act
                                            .getApplicationContext());
                                }

                                @Override
                                protected void onPostExecute(Integer status) {
                                    handleResponse(status);
                                }
                            }).execute();
                        }
                    } catch (Throwable er) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_KEY);

                        // handleResponse has no case for ERROR, so this broadcast leaves the UI as
                        // it was.
                        i.putExtra(STATUS_CODE, ERROR);
                        act.getApplicationContext().sendBroadcast(i);
                    }
                }
            }

        }).execute(null, null, null);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // The app's own package is always installed, so a lookup failure is rethrown unchecked
        // instead of returned.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int sendRegistrationIdToBackend(Context context) {
        // If the static regid is null, the overload uploads the stored, version-checked ID.
        return sendRegistrationIdToBackend(context, regid);
    }


    /**
     * Action for registration status broadcasts, used both to send them and in UpdateReceiver's
     * filter.
     */
    static final String BROADCAST_KEY = "gcmRegResponse";

    /**
     * Status codes sent under STATUS_CODE; handleResponse acts only on SUCCESS_REG_ID and
     * NETWORK_ERROR.
     */
    static final int ERROR = 1;

    public static final int ERROR_UPLOADING_REG_ID = 3;

    public static final int SUCCESS_REG_ID = 5;

    public static final int NETWORK_ERROR = 6;

    /**
     * True only when an active network exists and reports itself connected; false when there is
     * none.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Uploads a registration ID and returns a status, broadcasting the same status while
     * updateReceiver is set. It makes a network call, so the callers here run it in
     * doInBackground.
     */
    public static int sendRegistrationIdToBackend(Context context,
                                                  String regID) {
        // Each path below overwrites this value.
        int status = SUCCESS_REG_ID;

        if (!isNetworkAvailable(context)) {
            if (updateReceiver != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_KEY);
                i.putExtra(STATUS_CODE, NETWORK_ERROR);
                context.sendBroadcast(i);
            }
            // Nothing is uploaded and no flag changes, so a later call retries.
            return NETWORK_ERROR;
        }

        Map data;
        if (regID == null) {
            data = ServerCommunicator
                    .uploadRegistrationID(getRegistrationId(context), context);

        } else {
            data = ServerCommunicator.uploadRegistrationID(regID, context);
        }

        // Success needs a map whose "error" entry is false: {"error":false,...} succeeds, while a
        // null map, a missing key or {"error":true} yields ERROR_UPLOADING_REG_ID.
        if (data != null && data.containsKey("error")
                && !(Boolean) data.get("error")) {
            // Set before the broadcast, so a receiver that checks isGCMUploaded already sees true.
            setGCMUploaded(context);

            if (updateReceiver != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_KEY);
                i.putExtra(STATUS_CODE, SUCCESS_REG_ID);
                context.sendBroadcast(i);
            }
            //Process recent commentary if any.
            NewsFetcher.processRecentComments(context, data);

            status = SUCCESS_REG_ID;

        } else {
            if (updateReceiver != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_KEY);

                i.putExtra(STATUS_CODE, ERROR_UPLOADING_REG_ID);
                context.sendBroadcast(i);
            }
            status = ERROR_UPLOADING_REG_ID;

        }

        return status;
    }

    //endregion

    private static final String PROPERTY_USER_NAME = "name";
    /**
     * Stored under the key "name" with commit.
     */
    public static void setUserName(String name, Context ctx) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER_NAME, name);

        editor.commit();
    }

    public static String getUserName(Context ctx) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        // Null until a name has been set.
        return prefs.getString(PROPERTY_USER_NAME, null);
    }

    /**
     * Stored under the key "place".
     */
    public static void setUserPlace(String name, Context ctx) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER_PLACE, name);

        editor.commit();
    }

    public static String getUserPlace(Context ctx) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        return prefs.getString(PROPERTY_USER_PLACE, null);
    }

    /**
     * Shows the keys of the application's score map, each followed by a space; the values are not
     * used and HashMap key order is not fixed. A null map shows a single space, while an empty map
     * leaves the text unchanged because nothing was appended.
     */
    public void refreshScoreCard(Context ctx, TextView scoreBoard) {
        final HashMap<String, String> score = ((MyApplication) ctx).score;
        final StringBuilder sb = new StringBuilder();
        if (score != null) {
            for (String item : score.keySet()) {
                sb.append(item);
                sb.append(" ");
            }
        }
        else {
            sb.append(" ");
        }

        if (sb.length() > 0) {
            scoreBoard.setText(sb.toString());
            // Selecting the TextView lets a marquee-ellipsized label scroll.
            scoreBoard.setSelected(true);
        }
    }

    /* package */class NewNewsUpdateReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action: news refreshes or builds the news list, a comment refreshes
         * the chat once registration is uploaded, and a score refreshes both scoreboards. Unknown
         * actions do nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("WorldCupCricket", "NewNewsUpdateReceiver onReceive");

            if(intent == null) {
                Log.i("WorldCupCricket", "intent is null return");
                return;
            }

            String action = intent.getAction();

            Log.i("WorldCupCricket", "NewNewsUpdateReceiver onReceive action = " + action);
            if(action == null) {
                return;
            }
            else if(NewsFetcher.NEW_NEWS_BROADCAST.equals(action)) {

                // The progress bar is hidden once the first news arrives.
                if(pBar != null && pBar.getVisibility() == View.VISIBLE) {
                    pBar.setVisibility(View.GONE);
                }

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    // The first news broadcast builds the adapter over the application's queue
                    // items; later ones only notify it.
                    List<NewsItem> newsItem =
                            (((MyApplication)context.getApplicationContext()).queue).getItems();
                    adapter = new NewsAdapter(act, 0, newsItem);
                    newsListView.setAdapter(adapter);
                }
            }
            else if(NewGCMIntentService.NEW_COMMENT_BROADCAST.equals(action)){

                // Only while the activity is showing is new commentary not counted as unread.
                if(isAppActive)
                    setUnreadCommentCount(getApplicationContext(), 0);

                // Before the ID is uploaded the chat stays hidden behind the join button, so
                // comments are not shown.
                if(isGCMUploaded(context.getApplicationContext())) {

                    if(commentProgressBar != null && commentProgressBar.getVisibility() == View.VISIBLE){
                        commentProgressBar.setVisibility(View.GONE);
                    }


                    if(commentAdapter != null) {
                        commentAdapter.notifyDataSetChanged();
                        // Scrolls to the last item so the newest comment is visible.
                        commentListView.setSelection(commentListView.getAdapter().getCount() - 1);
                    }
                    else {
                        List<CommentItem> commentItem = (((MyApplication) context.getApplicationContext()).comments).getItems();
                        commentAdapter = new ChatAdapter(act, 0, commentItem);
                        commentListView.setAdapter(commentAdapter);
                        commentListView.setSelection(commentListView.getAdapter().getCount() - 1);
                    }
                }
            }
            else if(ScoreFetcher.NEW_SCORE_BROADCAST.equals(action)){
                // Each scoreboard is refreshed only if it has been set.
                if(newsScoreBoard != null)
                    refreshScoreCard(context.getApplicationContext(), newsScoreBoard);
                if(commentaryScoreBoard != null)
                    refreshScoreCard(context.getApplicationContext(), commentaryScoreBoard);
            }

        }
    }

    /* package */class UpdateReceiver extends BroadcastReceiver {
        /**
         * Receives BROADCAST_KEY statuses from registration and upload. A missing STATUS_CODE
         * extra reads as 0, which handleResponse ignores; an intent without extras is skipped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle myExtras = intent.getExtras();
            if (myExtras != null) {
                handleResponse(myExtras.getInt(STATUS_CODE));
            }
        }
    }
}
