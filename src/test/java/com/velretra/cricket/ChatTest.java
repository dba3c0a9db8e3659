/*
 * Drives the chat side of the running app end to end: joining through GCM registration, posting
 * and showing comments, pausing commentary, and how a gcmError from the backend is handled. Each
 * test launches MainActivity through RunningApp, steers the network and the backend's answers,
 * then settles background work before checking stored state, views and backend records. The
 * teardown resets the backend status, the network and the stored GCM error, so no test inherits a
 * failure from the one before.
 */
package com.velretra.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ChatTest extends RunningApp {

    /**
     * Runs after every test so that a 503 status, a dropped network or a stored gcmError left by
     * one test cannot fail the next.
     */
    @After
    public void clearGCMError() {
        Start.backend.setStatus(200);
        network(true);
        ServerCommunicator.clearGCMError(app);
    }

    /**
     * Joined means the stored id is non-null and matches what the backend holds for this device,
     * the upload flag is set and the join button is hidden.
     */
    private void assertJoined(MainActivity activity) {
        String id = MainActivity.getRegistrationId(app);
        assertNotNull(id);
        assertEquals(id, Start.backend.registrationId(Start.DEVICE));
        assertTrue(MainActivity.isGCMUploaded(app));
        assertEquals(View.GONE, activity.joinChatButton.getVisibility());
    }

    @Test
    public void joinRegistersUploadsTheIdAndShowsTheChatWithRecentComments() throws Exception {
        ServerCommunicator.broadcastComment(new CommentItem("other", "Great match", "Ann", "Pune", 1L), app);
        network(false);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, activity.joinChatButton.getVisibility());

        // Only after the network returns does the click succeed; settling waits for registration
        // and upload before the joined checks.
        network(true);
        activity.joinChatButton.performClick();
        Start.settle();
        assertJoined(activity);
        // Index 1 is the Commentary tab, where the comment broadcast before joining must now
        // appear as a row with title, name and place.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(Start.screen(activity).contains("row:\nGreat match\nAnn\nPune"));
    }

    @Test
    public void whenGcmFailsTheOldRegistrarDeliversTheIdToGCMIntentService() throws Exception {
        // With the GCM client marked unavailable, launching must still end joined, which per the
        // test's name goes through the older registrar.
        GoogleCloudMessaging.unavailable = true;
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertJoined(activity);

        // A registration error reaches the app as status 1.
        app.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setClass(app, GCMIntentService.class).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        Start.settle();
        // The status broadcast is the last intent sent, so only the newest broadcast is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("gcmRegResponse", status.getAction());
        assertEquals(1, status.getIntExtra("code", 0));
    }

    @Test
    public void postingAsksNameAndPlaceOnceThenShowsAndSendsTheComment() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        EditText box = (EditText) activity.findViewById(R.id.typeBox);
        // Whitespace-only text counts as empty: clicking send opens no dialog.
        box.setText("   ");
        activity.findViewById(R.id.sendButton).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        box.setText("What a catch");
        // The keyboard's done action sends like the button does; the main looper is idled so the
        // name and place dialog has been shown before it is looked up.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.userNameBox);
        // Confirming with an empty name keeps the dialog open and turns the name box's hint red
        // instead of posting.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getResources().getColor(android.R.color.holo_red_light), name.getCurrentHintTextColor());
        assertTrue(dialog.isShowing());

        name.setText("Ravi");
        ((EditText) dialog.findViewById(R.id.userPlaceBox)).setText("Chennai");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(dialog.isShowing());
        CommentItem posted = app.comments.getItems().getLast();
        // The posted comment carries the typed text, name, place and this device's id, in that
        // order in the expected string.
        assertEquals("What a catch Ravi Chennai " + Start.DEVICE, posted.getTitle() + " " + posted.getName()
                + " " + posted.getLocation() + " " + posted.getUserID());
        // The list adapter's count equals the app's comment count, the backend's stored comments
        // include the title, and the input box is emptied after sending.
        assertEquals(app.comments.size(), activity.commentListView.getAdapter().getCount());
        assertTrue(Start.backend.comments().values().toString().contains("title=What a catch"));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void aReusedRowTakesOnlyTheNewSideInParamsOfItsOwn() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        app.comments.add(new CommentItem("other", "Theirs", "Ann", "Pune", 1L));
        app.comments.add(new CommentItem(Start.DEVICE, "Mine", "Ravi", "Chennai", 2L));
        ViewGroup list = activity.commentListView;
        int last = app.comments.size() - 1;
        // Two fresh rows are built, one for this device's comment and one for another user's, then
        // each is passed back as the recycled view for the other comment.
        View mine = activity.commentAdapter.getView(last, null, list);
        View theirs = activity.commentAdapter.getView(last - 1, null, list);
        activity.commentAdapter.getView(last - 1, mine, list);
        activity.commentAdapter.getView(last, theirs, list);
        RelativeLayout.LayoutParams left =
                (RelativeLayout.LayoutParams) mine.findViewById(android.R.id.text1).getLayoutParams();
        RelativeLayout.LayoutParams right =
                (RelativeLayout.LayoutParams) theirs.findViewById(android.R.id.text1).getLayoutParams();
        // Distinct params objects are required: if both rows shared one, a rule set for one side
        // would show up on the other.
        assertNotSame(left, right);
        // After the swap, the row that first showed this device's comment now shows the other
        // user's and must align left only; the other row must align right only, so each rule of
        // the previous side has been cleared.
        assertEquals(RelativeLayout.TRUE, left.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(0, left.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(RelativeLayout.TRUE, right.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(0, right.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
    }

    @Test
    public void newsFetcherLoadsRecentCommentaryIntoAnEmptyChat() throws Exception {
        // The comment is on the backend before any activity runs; marking the id as uploaded and
        // settling is enough for it to land last in app.comments.
        ServerCommunicator.broadcastComment(new CommentItem("other", "Recent one", "Ann", "Pune", 5L), app);
        MainActivity.setGCMUploaded(app);
        Start.settle();
        assertEquals("Recent one", app.comments.getItems().getLast().getTitle());
    }

    @Test
    public void pauseCommentaryShowsProcessingThenFollowsTheBackend() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem pause = menu.findItem(R.id.pauseCommentary);

        // Right after the tap the item reads as processing, and it changes only once the backend
        // call has settled.
        activity.onOptionsItemSelected(pause);
        assertEquals(activity.getString(R.string.processing), pause.getTitle());
        Start.settle();
        assertEquals(activity.getString(R.string.action_settings_resume_commentary), pause.getTitle());
        assertTrue(MainActivity.isCommentaryPaused(app));
        assertTrue(Start.backend.isPaused(Start.DEVICE));

        // A second tap reverses the pause both in the app's setting and on the backend.
        activity.onOptionsItemSelected(pause);
        Start.settle();
        assertEquals(activity.getString(R.string.action_settings_pause_commentary), pause.getTitle());
        assertFalse(MainActivity.isCommentaryPaused(app));
        assertFalse(Start.backend.isPaused(Start.DEVICE));
    }

    @Test
    public void failedAnswersFromTheBackendHoldNoConnection() throws Exception {
        // Every backend call first gets a 503, and three such calls must each return null.
        Start.backend.setStatus(503);
        // The calls run on their own thread with a ten-second limit, so a call that blocks after
        // earlier failed answers fails the test instead of hanging it.
        FutureTask<Map> calls = new FutureTask<Map>(() -> {
            for (int i = 0; i < 3; i++) {
                assertNull(ServerCommunicator.pauseChat(app));
            }
            // Once the backend answers 200 again, the fourth call must return a map and pause the
            // device on the backend.
            Start.backend.setStatus(200);
            return ServerCommunicator.pauseChat(app);
        });
        new Thread(calls, "backend-calls").start();
        assertNotNull(calls.get(10, TimeUnit.SECONDS));
        assertTrue(Start.backend.isPaused(Start.DEVICE));
    }

    @Test
    public void aNetworkLostWhileJoiningShowsTheErrorAndTheJoinButton() throws Exception {
        network(false);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        network(true);
        activity.joinChatButton.performClick();
        // The network drops after the click but before background work settles, so the upload
        // fails mid-join.
        network(false);
        Start.settle();
        assertEquals(View.VISIBLE, activity.gcmErrorText.getVisibility());
        assertEquals(View.VISIBLE, activity.joinChatButton.getVisibility());
        assertFalse(MainActivity.isGCMUploaded(app));
    }

    @Test
    public void aStoredIdFromAnotherAppVersionCountsAsAbsent() {
        // The stored id reads back while the package version is unchanged.
        MainActivity.storeRegistrationId(app, "id-1");
        MainActivity.setGCMUploaded(app);
        assertEquals("id-1", MainActivity.getRegistrationId(app));
        // Raising the package's versionCode to 2 makes the same stored id read as null and the
        // upload flag as false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertNull(MainActivity.getRegistrationId(app));
        assertFalse(MainActivity.isGCMUploaded(app));
    }

    @Test
    public void aGcmErrorFixesOrDropsTheRegistrationUnlessTheAnswerIsAnErrorAndANewIdClearsIt() throws Exception {
        Map<String, Object> gcmError = new HashMap<String, Object>();
        gcmError.put("code", 1);
        gcmError.put("id", "id-2");
        // Error code 1 carries a replacement id.
        Start.backend.setGCMError(Start.DEVICE, gcmError);
        // A failed upload (no id to save) leaves the gcmError alone.
        assertEquals(MainActivity.ERROR_UPLOADING_REG_ID, MainActivity.sendRegistrationIdToBackend(app, null));
        // The failed upload stores no id and leaves the flag unset, and the gcmError is still
        // waiting on the backend.
        assertNull(MainActivity.getGCMRegistrationID(app));
        assertFalse(MainActivity.isGCMUploaded(app));

        // Fetching recent comments applies code 1: the id from the error becomes the stored
        // registration id, and the next answer no longer carries a gcmError.
        assertNotNull(ServerCommunicator.getRecentComments(app));
        assertEquals("id-2", MainActivity.getRegistrationId(app));
        assertFalse(ServerCommunicator.getRecentComments(app).containsKey("gcmError"));

        MainActivity.setGCMUploaded(app);
        // Code 2 drops the registration: after the next fetch no GCM id is stored and the upload
        // flag is cleared.
        gcmError.put("code", 2);
        Start.backend.setGCMError(Start.DEVICE, gcmError);
        ServerCommunicator.getRecentComments(app);
        assertNull(MainActivity.getGCMRegistrationID(app));
        assertFalse(MainActivity.isGCMUploaded(app));

        // Joining again saves a new id, which replaces the one the error was about.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Launching joins again and stores a fresh id; after one more fetch the old code 2 error
        // must not undo that join.
        ServerCommunicator.getRecentComments(app);
        assertJoined(activity);
    }
}
