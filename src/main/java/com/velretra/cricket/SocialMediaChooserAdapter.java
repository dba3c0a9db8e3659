/*
 * Shows a list of apps, each row an icon beside a name. The name list goes to ArrayAdapter, which
 * sets the row count, and getView pairs each name with the icon at the same index.
 */
package com.velretra.cricket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SocialMediaChooserAdapter extends ArrayAdapter<String> {
	private List<String> appName = new ArrayList<String>();
	private List<Drawable> appIcon = new ArrayList<Drawable>();
	
	public SocialMediaChooserAdapter(Context activity, List<String> appName, List<Drawable> appIcon) {
		super(activity,R.layout.email_chooser_item,appName);
		// Icons must be at least as many as names, because rows are counted from names but each
		// row reads the icon at its own position.
		this.appName = appName;
		this.appIcon = appIcon;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused; only new rows are inflated.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.email_chooser_item, parent, false);
		}

		ImageView pic = (ImageView) view.findViewById(R.id.contactPic);

		TextView name = (TextView) view.findViewById(R.id.contactName);
		
		name.setText(appName.get(position));
		pic.setImageDrawable(appIcon.get(position));
		return view;
	}
}
