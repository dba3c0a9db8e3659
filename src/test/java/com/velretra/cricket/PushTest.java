/*
 * Feeds GCM RECEIVE broadcasts into the running app and follows each comment through to the chat
 * list, the app's comment store, the new-commentary broadcast and notifications. The tests vary
 * whether the activity is showing, paused or stopped, and whether commentary is paused, to see
 * which of those outlets a pushed comment reaches.
 */
package com.velretra.cricket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class PushTest extends RunningApp {

    /**
     * Builds a pushed message: t is the comment text, uid the sender, n the name, with a fixed
     * place in l and timestamp in ts.
     */
    private static Intent message(String t, String uid, String n) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("t", t).putExtra("uid", uid).putExtra("n", n).putExtra("l", "Delhi").putExtra("ts", "1000");
    }

    /**
     * Counts every broadcast the app has sent with this action, not only the latest.
     */
    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aPushedCommentReachesTheChatWhileTheAppShows() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        int shown = activity.commentListView.getAdapter().getCount();
        app.sendBroadcast(message("Six!", "other", "Ann"));
        Start.settle();
        // The visible list grows by exactly one row for one push.
        assertEquals(shown + 1, activity.commentListView.getAdapter().getCount());
        CommentItem comment = app.comments.getItems().getLast();
        assertEquals("Six! Ann Delhi other 1000", comment.getTitle() + " " + comment.getName() + " "
                + comment.getLocation() + " " + comment.getUserID() + " " + comment.getTimeStamp());
    }

    @Test
    public void incompleteMessagesAndNoticesAddNothingAndPausedCommentaryOnlyQueues() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        int held = app.comments.size();
        // Leaving out the text, the sender or the name, or marking the message as
        // deleted_messages, must each add no comment.
        app.sendBroadcast(message(null, "other", "Ann"));
        app.sendBroadcast(message("Six!", null, "Ann"));
        app.sendBroadcast(message("Six!", "other", null));
        app.sendBroadcast(message("Six!", "other", "Ann").putExtra("message_type", "deleted_messages"));
        Start.settle();
        assertEquals(held, app.comments.size());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.pauseCommentary));
        Start.settle();
        // The activity is paused after commentary is paused, so the push arrives with nothing on
        // screen.
        controller.pause();
        int broadcasts = sent("new_cricket_commentary");
        app.sendBroadcast(message("Six!", "other", "Ann"));
        Start.settle();
        // The comment is still stored, but no new-commentary broadcast is sent and no notification
        // is posted.
        assertEquals(held + 1, app.comments.size());
        assertEquals(broadcasts, sent("new_cricket_commentary"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void withTheAppHiddenANotificationCountsTheUnreadAndOpensCommentaryWithTheComments() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Pausing and then stopping the activity makes the app treat itself as hidden, so pushes
        // go to a notification.
        controller.pause().stop();
        app.sendBroadcast(message("Six!", "other", "Ann"));
        app.sendBroadcast(message("Four!", "other", "Ann"));
        Start.settle();
        assertEquals(2, MainActivity.getUnreadCommentCount(app));
        Notification notification = shadowOf(notifications()).getNotification("newCommentary", 21);
        // Two pushes give an unread count of 2, and the notification tagged newCommentary with id
        // 21 shows it in its title.
        assertEquals("2 new comments", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens tab 1, Commentary.
        assertEquals(1, open.getIntExtra("tab", 0));

        // Restarting with the notification's intent must select Commentary and list every stored
        // comment.
        controller.restart().newIntent(open).resume();
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(app.comments.size(), activity.commentListView.getCount());
    }
}
