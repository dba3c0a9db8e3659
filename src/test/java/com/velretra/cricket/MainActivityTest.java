/*
 * Checks MainActivity's tabs and menu in the running app: which tab is selected at launch and when
 * a new intent names one, that the up button finishes the activity, and that the invite item
 * offers a share chooser. Screen text marks the selected tab with brackets.
 */
package com.velretra.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class MainActivityTest extends RunningApp {

    @Test
    public void opensWithNewsAndCommentaryTabsAndTheTabThatTheIntentNames() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(Start.screen(activity).startsWith("Tabs: [News] Commentary"));

        // Three unread comments are set first, so the check after the new intent shows that
        // opening the Commentary tab resets the count to zero.
        MainActivity.setUnreadCommentCount(app, 3);
        // The "tab" extra of 1 selects the second tab, Commentary, on an activity that is already
        // running.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("tab", 1));
        assertTrue(Start.screen(activity).startsWith("Tabs: News [Commentary]"));
        assertEquals(0, MainActivity.getUnreadCommentCount(app));

        // The home item, as the up button sends it, must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inviteFriendsOffersARandomInviteWithTheSubject() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.invite));

        // The started activity is a chooser that wraps the send intent as its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The invite text must be one of the entries of the inviteFriendMsg array, and the test
        // accepts any of them.
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.inviteFriendMsg))
                .contains(invite.getStringExtra(Intent.EXTRA_TEXT)));
        assertEquals(activity.getString(R.string.inviteFriendsEmailSubject),
                invite.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
