/*
 * Takes push messages handed over by a wakeful broadcast receiver and filters them by their GCM
 * message type. Regular messages that carry text, user id and name become a comment appended to
 * the application's shared comment list. It then takes one of three outcomes: nothing more when
 * commentary is paused, a broadcast when MainActivity reports itself active, or otherwise a
 * counted notification that opens the commentary tab. The static sendNotification helper builds
 * and posts that notification with sound and vibration defaults, and the wake lock is released at
 * the end of every normally returning path.
 */
package com.velretra.cricket;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * IntentService runs onHandleIntent on a worker thread and handles queued intents one at a time.
 */
public class NewGCMIntentService extends IntentService {
    
	/**
	 * Paired with the tag "newCommentary" when posting, so each new comment notification replaces
	 * the one already shown instead of stacking.
	 */
	final static int COMMENTARY_NOTIFICATION_REQUEST_CODE = 21;

	/**
	 * Action of the broadcast sent while the app is active; a receiver must filter on this exact
	 * string to refresh the commentary.
	 */
	final static String NEW_COMMENT_BROADCAST = "new_cricket_commentary";
	
    public NewGCMIntentService() {
        super("NewGCMIntentService");
        Log.i("WorldCupCricket", "NewGCMIntentService init");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// An intent with no extras is only logged, and control falls through to the wake-lock
    	// release.
    	if (intent == null || intent.getExtras() == null || intent.getExtras().isEmpty()) {
    		Log.i("WorldCupCricket", "NewGCMIntentService-> null or empty bundle");
    	} else {//process comment push
	        Bundle extras = intent.getExtras();
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
	        String messageType = gcm.getMessageType(intent);
	
	        if (messageType == null) {
	            Log.i("WorldCupCricket", "NewGCMIntentService-> null messageType. So lets return. " + extras.toString());
	        } else {//valid messageType
	            Log.i("WorldCupCricket", "NewGCMIntentService-> messageType: " + messageType);
	            
	            // Send-error and deleted types are only logged; only MESSAGE_TYPE_MESSAGE goes on
	            // to build a comment.
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	                Log.i("WorldCupCricket", "NewGCMIntentService-> Send error: " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	                Log.i("WorldCupCricket", "NewGCMIntentService-> Deleted messages on server: " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {//A regular message arrives. Deal with it.	
	            	Log.i("WorldCupCricket", "NewGCMIntentService-> lets process comment: " + extras.toString());
	            	
	                String commentText, commentUserID, commentName, commentLocation;
	                long ts;
	                
	                commentText = extras.getString("t");
	                commentUserID = extras.getString("uid");
	                commentName = extras.getString("n");
	                
	                // All three of text, uid and name must be present; a message missing any of
	                // them is dropped without a log line.
	                if (commentText != null && commentUserID != null && commentName != null) {
		                
		                commentLocation = extras.getString("l");//optional field
		                
		                // A missing ts leaves the timestamp at 0.
		                String tsString = extras.getString("ts");
		                ts = 0;
		                if (tsString != null) {
		                	ts = Long.valueOf(tsString);
		                }
	                
	                	MyApplication myApp = (MyApplication)getApplicationContext();
	                	
		                // The comment is queued before the branch below, so it is kept in all
		                // three cases, including while commentary is paused.
		                myApp.comments.add(new CommentItem(commentUserID, commentText, commentName, commentLocation, ts));
		                
		                //process comment here
		                if (MainActivity.isCommentaryPaused(getApplicationContext())) {
		                	Log.i("WorldCupCricket", "NewGCMIntentService-> commentary is paused. so dont broad cast and notify but adding it to commentary queue: " + extras.toString());	
		                } else if (MainActivity.isAppActive) {
		                	//lets broadcast - so that commentary is updated.
		                	Log.i("WorldCupCricket", "Broadcasting on new upcoming comment");
		                	
		                	Intent newCommentBroadcastIntent = new Intent();
					    	newCommentBroadcastIntent.setAction(NEW_COMMENT_BROADCAST);
					    	sendBroadcast(newCommentBroadcastIntent);
		                } else {
		                	Intent i = new Intent(getApplicationContext(), MainActivity.class);
			            	Bundle b = new Bundle();
			            	
	                        b.putInt(MainActivity.WHICH_TAB, MainActivity.COMMENTARY_TAB_POSITION);
	                        i.putExtras(b);
	                        
	                        // The unread counter grows only on this notification path; if it
	                        // stored 2, it becomes 3, and "$count" in the title resource is
	                        // replaced by "3".
	                        int unreadComment = MainActivity.getUnreadCommentCount(getApplicationContext()) + 1;
	                        MainActivity.setUnreadCommentCount(getApplicationContext(), unreadComment);
	                        
	                		String commentNotificationTitle = getApplicationContext().getString(R.string.commentaryNotificationTitle).replace("$count", String.valueOf(unreadComment));
	                		
	                		// FLAG_UPDATE_CURRENT keeps one pending intent for this request code
	                		// and refreshes its extras, so tapping always opens the commentary
	                		// tab.
	                		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), -60 , i, PendingIntent.FLAG_UPDATE_CURRENT);
	                		
	                		// Not ongoing and auto-cancelled, so the notification disappears once
	                		// tapped.
	                		sendNotification(getApplicationContext(), "newCommentary", COMMENTARY_NOTIFICATION_REQUEST_CODE, commentNotificationTitle,
			                    commentNotificationTitle, commentText, pIntent, false, true);
		                }
		            }
	            }
	        }
    	}
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
    /**
     * Builds a notification from the given texts and posts it under the tag id and number
     * notificationId, so a later call with the same pair replaces it. A null text gives a
     * title-only notification, a null ticker falls back to the title, and a null pIntent is
     * replaced by one wrapping an empty intent, so a content intent is always set.
     */
    @SuppressLint("InlinedApi")
	public static void sendNotification(Context ctxt, String id, int notificationId, String title, String tickerText, 
		    String text, PendingIntent pIntent, boolean isOnGoing, boolean autoCancel) {
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctxt).
    		setSmallIcon(R.drawable.ic_launcher);
    	mBuilder.setContentTitle(title);
    	
    	if (text != null) {
	    	mBuilder.setContentText(text);
	    	mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    	}
    	if (tickerText == null) {
    		mBuilder.setTicker(title);
    	} else {
    		mBuilder.setTicker(tickerText);
    	}
    	mBuilder.setAutoCancel(autoCancel);
    	// When a notification with the same tag and id is already showing, an update does not play
    	// sound or vibrate again.
    	mBuilder.setOnlyAlertOnce(true);
    	
    	mBuilder.setOngoing(isOnGoing);
    	mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    	
    	if (pIntent == null) {
    		Intent resultIntent = new Intent();
    		pIntent = PendingIntent.getActivity(ctxt, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	mBuilder.setContentIntent(pIntent);
    	NotificationManager mNotifyMgr = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
    		try {
    			mNotifyMgr.notify(id, notificationId , mBuilder.build());
    		} catch (Exception e) {
    			// Failures while posting the notification are ignored
    		}
    }
}
