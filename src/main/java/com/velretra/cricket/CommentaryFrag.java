/*
 * Builds the chat screen and publishes its list view, join button, error text and score board into
 * MainActivity fields so other code there can update them. Until the device's push registration is
 * uploaded, only a join button shows, which starts registration and hands the progress bar to the
 * activity. After that, the shared comment list from MyApplication is bound to a ChatAdapter and
 * scrolled to the newest entry. Sending, by the send icon or the keyboard's done action, goes
 * through click, which first collects a name and place if none is stored and then calls
 * sendThePost.
 */
package com.velretra.cricket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Map;

public class CommentaryFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a host activity there is nothing to attach the published views to, so no view is
		// created.
		final MainActivity act = (MainActivity) getActivity();
		if (act == null)
			return null;
		final Context ctx = act.getApplicationContext();
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.chat, container, false);
        final EditText chatBox = (EditText) rootView.findViewById(R.id.typeBox);
        chatBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the done action sends; other editor actions return false so the system
                // handles them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    click(chatBox, ctx);
                    return true;
                }
                return false;
            }
        });

        final ProgressBar pBar = (ProgressBar) rootView
				.findViewById(R.id.progressbar_loading_comment);
		// Hidden at first; only the reference is set up here.
		act.gcmErrorText = (TextView) rootView.findViewById(R.id.error);
		act.gcmErrorText.setVisibility(View.INVISIBLE);
		final ImageView send = (ImageView) rootView
                .findViewById(R.id.sendButton);
        send.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        click(chatBox, ctx);
                                    }
                                }
        );
		act.commentListView = (ListView) rootView
				.findViewById(R.id.chatList);
		act.joinChatButton = (Button) rootView
				.findViewById(R.id.joinButton);

		// Registration is not passed display
		// join chat button
		if (!MainActivity.isGCMUploaded(ctx)) {
			act.joinChatButton.setVisibility(View.VISIBLE);
			act.joinChatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.register();
					act.joinChatButton
							.setVisibility(View.INVISIBLE);
					pBar.setVisibility(View.VISIBLE);
                    // This fragment hands the bar to the activity only once registration starts.
                    act.commentProgressBar = pBar;
                    Log.e("wcc", "act.commentProgressBar is set" + (act.commentProgressBar == null));
				}
			});
		} else {
			pBar.setVisibility(View.GONE);
			act.joinChatButton.setVisibility(View.GONE);
			// This is the live list held by the application object, so the adapter shows comments
			// added to it elsewhere once it is notified.
			List<CommentItem> items = ((MyApplication) ctx).comments
					.getItems();
			if (MainActivity.isNewsPaused(ctx))
				Toast.makeText(ctx,
						R.string.pausedAppText,
						Toast.LENGTH_LONG).show();
			else if (items.size() == 0)
				Toast.makeText(ctx,
						R.string.refreshingData,
						Toast.LENGTH_LONG).show();

			act.commentAdapter = new ChatAdapter(act,
					0, items);
			act.commentListView
					.setAdapter(act.commentAdapter);
			// set view to last
            act.commentListView.setSelection(act.commentListView.getAdapter().getCount() - 1);
		}
		
		// init AdMob
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView1);
		// Request for Ads
		AdRequest adRequest = new AdRequest.Builder().build();
		// Load ads into Banner Ads
		mAdView.loadAd(adRequest);
		
		act.commentaryScoreBoard = (TextView) rootView
				.findViewById(R.id.scoreBoard1);
        act.refreshScoreCard(ctx, act.commentaryScoreBoard);
		return rootView;
	}

	private void click(final EditText chatBox,final Context ctx) {
		// Blank or whitespace-only input is ignored.
		if (chatBox.getText().toString().trim().length() != 0) {
			String userName = MainActivity.getUserName(ctx);
			if (userName == null) {

				AlertDialog.Builder b = new AlertDialog.Builder(
						getActivity());
				LayoutInflater layoutInflater = LayoutInflater.from(ctx);
				View promptsView = layoutInflater.inflate(
						R.layout.user_info, null);
				TextView help = (TextView) promptsView
						.findViewById(R.id.privacy);
				final EditText name = (EditText) promptsView
						.findViewById(R.id.userNameBox);
				final EditText place = (EditText) promptsView
						.findViewById(R.id.userPlaceBox);
				help.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = "http://www.terms-host.example/one/terms/";
						if (url != null) {
							ctx.startActivity(new Intent(
									Intent.ACTION_VIEW, Uri.parse(url))
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
				});
				b.setView(promptsView);

				// A null listener here, with the real one attached in onShow, keeps the dialog
				// open when validation fails, because a listener set through the builder would
				// dismiss the dialog on any tap.
				b.setPositiveButton(android.R.string.ok, null);
				b.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				final Dialog d = b.create();
				d.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(final DialogInterface dialog) {
						Button b = ((AlertDialog) dialog)
								.getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String s = name.getText().toString().trim();
								if (s.length() > 0) {
									// The name is saved before the place is checked, so if the
									// place is left empty the name stays stored and a later send
									// skips this dialog.
									MainActivity.setUserName(
											s, ctx);
									s = place.getText()
											.toString().trim();
									if (s.length() > 0) {
										MainActivity.setUserPlace(
												s, ctx);
										// Only when both fields are filled does the pending
										// message go out and the dialog close.
										sendThePost(chatBox,ctx);
										dialog.cancel();
									} else {
										// An empty field is flagged with a red hint rather than a
										// separate message.
										place.setHint(R.string.placeNotSpecified);
										place.setHintTextColor(ctx
												.getResources()
												.getColor(
														android.R.color.holo_red_light));
									}
								} else {
									name.setHint(R.string.nameNotSpecified);
									name.setHintTextColor(ctx
											.getResources()
											.getColor(
													android.R.color.holo_red_light));
								}
							}
						});
					}
				});
				d.show();
			} else
				sendThePost(chatBox,ctx);
		}

	}

	private void sendThePost(final EditText chatBox,final Context ctx) {
        // Hides the keyboard before the list scrolls to the new comment.
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatBox.getWindowToken(), 0);
		List<CommentItem> items = ((MyApplication) ctx).comments
				.getItems();
		if (items != null) {
			final CommentItem comment = new CommentItem(
					MainActivity.getUserID(ctx
							.getApplicationContext()), chatBox.getText()
							.toString(),
					MainActivity.getUserName(ctx), MainActivity
							.getUserPlace(ctx),
					System.currentTimeMillis());
			// The comment is shown locally at once, before the server call, and is not removed if
			// the broadcast fails.
			items.add(comment);
            MainActivity act = (MainActivity)getActivity();
            if (act.commentAdapter != null) {
				act.commentAdapter.notifyDataSetChanged();
            }
			if (act.commentListView != null) {
                act.commentListView.setSelection(act.commentListView
						.getCount() - 1);
            }
			// The network call runs off the main thread, and its result map is only logged.
			new AsyncTask<Void, Void, Map>() {
				@Override
				protected Map doInBackground(Void... param) {
					return ServerCommunicator.broadcastComment(
							comment, ctx);
				}

				@Override
				protected void onPostExecute(Map m) {
					if (m != null)
						Log.e("MAO", "Map is" + m.toString());
					else
						Log.e("MAO", "Map is null");
				}
			}.execute();
		}
		// The box is cleared even when no comment list was available.
		chatBox.setText("");
	}
}
