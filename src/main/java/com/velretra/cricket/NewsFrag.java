/*
 * Builds the news tab's view from the application's shared news queue and stores its list view,
 * adapter, score board text view and, while the queue is empty, its progress bar in fields of the
 * hosting MainActivity. It also shows a toast when news is paused or still loading, starts an ad
 * request and has the activity fill the score board.
 */
package com.velretra.cricket;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class NewsFrag extends Fragment
{

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    MainActivity activity = (MainActivity) getActivity();

    // Returns no view when the fragment is not attached to an activity.
    if(activity == null)
    {
      return null;
    }

    Context context = activity.getApplicationContext();

    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_main, container, false);

      activity.newsListView = (ListView) rootView.findViewById(R.id.homeList);

      List<NewsItem> newsItems = ((MyApplication) context).queue.getItems();

      if (newsItems != null)
      {
        Log.e("wcc", "Array Size" + newsItems.size());
      }
      else
      {
        Log.e("wcc", "Array Size is null");
      }

      if (MainActivity.isNewsPaused(context))
      {
        // app disabled on its own
        Toast.makeText(context, R.string.pausedAppText, Toast.LENGTH_LONG).show();
      }
      else if (newsItems.size() == 0)
      {
        Toast.makeText(context, R.string.refreshingData, Toast.LENGTH_LONG).show();
      }

      // Adapter built on the list returned by the queue, with resource id 0.
      activity.adapter = new NewsAdapter(activity, 0, newsItems);
      activity.newsListView.setAdapter(activity.adapter);

      ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.progressbar_loading);
      // The bar is handed to the activity only while the list is empty; once items exist the
      // activity's pBar field is left as it was.
      if (newsItems != null && newsItems.size() > 0)
      {
        pBar.setVisibility(View.GONE);
      }
      else
      {
        pBar.setVisibility(View.VISIBLE);
        activity.pBar = pBar;
      }

    AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

    activity.newsScoreBoard = (TextView) rootView.findViewById(R.id.scoreBoard);
    activity.refreshScoreCard(context, activity.newsScoreBoard);

    return rootView;
  }
}
