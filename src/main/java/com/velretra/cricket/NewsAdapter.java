/*
 * Shows news items as list rows whose single text view holds HTML built from the title, the
 * description with its tags in bold, and the date. Each row also has a share icon and a tap that
 * opens the item's link. Rows are recycled through a ViewHolder kept in the view's tag. Sharing
 * narrows the installed ACTION_SEND handlers to four apps by label and offers them in a dialog,
 * and the chosen app receives text filled into a string template. trimTitle cuts trailing
 * boilerplate from titles, both in rows and in shared text.
 */
package com.velretra.cricket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsItem> {
	/**
	 * Used to inflate rows, start activities and build the share dialog.
	 */
	Context ctx;
	List<NewsItem> items;
	// Here we must override the constructor for ArrayAdapter
    // The only variable we care about now is List<NewsItem> objects,
    // because it is the list of objects we want to display.
    public NewsAdapter(Context context, int textViewResourceId, List<NewsItem> objects) {
        super(context, textViewResourceId, objects);
        ctx = context;
        // getView reads rows from this field, and getCount counts them there too.
        items = objects;
    }
    
    /**
     * Caches the row's text and icon views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }
    
    /*
     * We are overriding the getView method here - this is what defines how each
     * list item will look.
     */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
        // First, we need a view...
        if (v == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.items, parent, false);

            // Hold the view objects in an object,
            // that way the don't need to be "re-  finded"
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(R.id.content);
            holder.image = (ImageView) v.findViewById(R.id.shareIcon);

            v.setTag(holder);
        }
        // The holder is read from the tag for both new and recycled rows, so a recycled view must
        // come from this adapter's layout.
        ViewHolder holder = (ViewHolder) v.getTag();
        StringBuilder sb = new StringBuilder();
        String s = items.get(position).getTitle();
        // Clearing first stops a recycled row from keeping a share action that points at its old
        // position.
        holder.image.setOnClickListener(null);
        
        if (s != null) {
        	s = s.trim();
        	if (s.length() > 0) {
        		sb.append("<b>");
        		sb.append(trimTitle(s));
                sb.append("</b>");
                // The share action is attached only when the trimmed title is non-empty; a
                // recycled row's old one was cleared above.
                holder.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						shareItems(ctx, R.string.ShareVia, items.get(position));
					}
				});
        	}
        }
        // The description follows the title on a new line only when a title was written.
        s = items.get(position).getDescription();
        
        if (s != null) {
        	s = s.trim();
        	if (s.length() > 0) {
        		if (sb.length() > 0) {
        			sb.append("<br>");
        		}
        		String tags = items.get(position).getTag();
        		if (tags != null) {
        			tags = tags.trim();
        			if (tags.length() > 0) {
        				// Tags are split on commas without trimming each one, and every occurrence
        				// is wrapped in bold: with tags "India,Kohli", "Kohli leads India" becomes
        				// "<b>Kohli</b> leads <b>India</b>".
        				String[] tagArray = tags.split(",");
        				for (String str : tagArray) {
        					s = s.replace(str, "<b>" + str + "</b>");
        				}
        			}
        		}
        		sb.append("<font color=\"#616161\">");
            	sb.append(s);
            	sb.append("</font>");
        	}
        }
        s = items.get(position).getDate();
    	if (s != null) {
    		s = s.trim();
    		if (s.length() > 0) {
    			if (sb.length() > 0) {
        			sb.append("<br>");
        		}
    			// Together with the break just before it, this puts the date after a blank line,
    			// in doubly reduced grey text.
    			sb.append("<small><small><br>");
    			sb.append("<font color=\"#757575\">");
            	sb.append(s);
            	sb.append("</font>");
            	sb.append("</small></small>");
    		}
    	}
    	// An empty builder sets an empty text, so a recycled row does not show its previous item.
    	if (sb.length() > 0) {
    		holder.text.setText(Html.fromHtml(sb.toString()));
    	} else {
    		holder.text.setText("");
    	}
                
        v.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The position is looked up at tap time from the parent ListView rather than
				// captured, and the cast needs the row to sit directly in a ListView; a null link
				// does nothing.
				ListView lv = (ListView) v.getParent();
				int pos = lv.getPositionForView(v);
				String url = items.get(pos).getLink();
				Log.e("wcc", "Title = " + items.get(pos).getTitle());
				Log.e("wcc", "Desc = " + items.get(pos).getDescription());
				if (url != null) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});

        return v;
	}
	
	/**
	 * Finds activities for a plain-text ACTION_SEND and keeps only those whose label is Facebook,
	 * Twitter, Google+ or WhatsApp, ignoring case. If none match, the dialog shows a message
	 * instead of a list. Otherwise it lists them, and a pick sends the item's text straight to
	 * that package.
	 */
	private void shareItems(final Context act, int titleID, final NewsItem news) {
		//Create the share intent without the target package name as we need to show list of all supported clients 
    	AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(titleID);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        
        sendIntent.setType("text/plain");
        
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        
        List<ResolveInfo> activities = act.getPackageManager().queryIntentActivities(sendIntent,
        		PackageManager.GET_ACTIVITIES | PackageManager.GET_RESOLVED_FILTER);

        if (activities != null) {
        	final List<String> appPkg = new ArrayList<String>();
        	final List<String> appName = new ArrayList<String>();
        	final List<Drawable> appIcon = new ArrayList<Drawable>();
        	for (ResolveInfo r : activities) {
        		String str = r.activityInfo.applicationInfo.loadLabel(act.getPackageManager()).toString();
        		if (str.equalsIgnoreCase("Facebook") || str.equalsIgnoreCase("Twitter") || 
        			str.equalsIgnoreCase("Google+") || str.equalsIgnoreCase("WhatsApp")) {
	        		appPkg.add(r.activityInfo.packageName);
	        		appName.add(str);
	        		appIcon.add(r.activityInfo.applicationInfo.loadIcon(act.getPackageManager()));
        		}
        	}
        	if (appPkg.size() == 0) {
        		b.setMessage(R.string.noEmailClient);
        	} else {
        		// Names and icons are added in the same order as the packages, so the dialog's
        		// which index selects the same entry in all three lists.
        		SocialMediaChooserAdapter adapter = new SocialMediaChooserAdapter(act.getApplicationContext(), appName, appIcon);
        		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
         			public void onClick(DialogInterface dialog, int which) {
        				Intent intent = new Intent(Intent.ACTION_SEND);
        				
        				intent.setPackage(appPkg.get(which));
        				String app = appName.get(which);
        				
        				// A missing title or link leaves an empty string, so the template
        				// placeholders are still replaced.
        				String title = "", url = "";
        				if (news.getTitle() != null) {
        					title = trimTitle(news.getTitle());
        				}
        				if (news.getLink() != null) {
        					url = ctx.getString(R.string.source) + " " + news.getLink();
        				}
        				String subject;
        				// Twitter uses its own template without a description; every other app
        				// gets the fbShareContent template, where $desc is filled or emptied.
        				if (app.equalsIgnoreCase("twitter")) {
        					subject = ctx.getString(R.string.twShareContent).
        							replace("$title", title).
        							replace("$url", url);
        				} else {
        					subject = ctx.getString(R.string.fbShareContent).
        							replace("$title", title).
        							replace("$url", url);
        					if (news.getDescription() != null) {
        						subject = subject.replace("$desc", news.getDescription());
        					} else {
        						subject = subject.replace("$desc", "");
        					}
        				}
        				if (subject != null) {
        					intent.putExtra(Intent.EXTRA_TEXT, subject);
        				}
        				intent.setType("text/plain");
        				
         		        act.startActivity(intent);
        				dialog.cancel();
        			}
        		});
        	}
        } else {
        	b.setMessage(R.string.noEmailClient);
        }
		b.create().show();
	}
	
	/**
	 * Cuts the title at the first "Check them out", then at "pic.twitter"; a match at index 0 is
	 * not cut. For "Great knock Check them out", the first index is 12, which gives "Great knock "
	 * with its trailing space kept.
	 */
	private String trimTitle(String title) {
		if(title != null) {
			int i = title.indexOf("Check them out");
			if (i > 0) {
				title = title.substring(0, i);
			}
			i = title.indexOf("pic.twitter");
			if (i > 0) {
				title = title.substring(0, i);
			}
		}
		return title;
	}
	
	@Override
	public int getCount() {
		// Counts the items field, which changeList replaces, so the count matches the rows getView
		// reads.
		return items.size();
	}

	/**
	 * Only this field is replaced, and getCount follows it. The list held by ArrayAdapter is not
	 * touched.
	 */
	public void changeList(List<NewsItem> objects) {
		items = objects;
	}
}
