/*
 * Renders chat comments as speech-bubble rows built in code rather than from a layout file.
 * getView picks a side for each comment by comparing its user ID with the device's own ID, which
 * is read once at construction. It then builds an HTML string of title, name, location and time,
 * and reuses recycled rows, re-aligning a row only when its side differs from the comment it last
 * showed. Bubble width is fixed once from the screen width, and each bubble background is a path
 * shape with a small pointer on the speaker's side.
 */
package com.velretra.cricket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<CommentItem> {

	Context ctx;
	List<CommentItem> items;
	private String userID;
	/**
	 * Pixel width of every bubble; -1 means not yet measured, and initialiseTextWidth sets it once
	 * in the constructor before any row is created.
	 */
	private int textWidth = -1;

	static class ViewHolder {
		/**
		 * Side the recycled row is currently laid out for; getView compares it with the new
		 * comment's side to decide whether the alignment must be rebuilt.
		 */
		public boolean wasPrevCommentUserComment = false;
		public TextView text;
		public RelativeLayout rl;
	}

	public ChatAdapter(Context context, int resource, List<CommentItem> objects) {
		super(context, resource, objects);
		ctx = context;
		items = objects;
		userID = MainActivity.getUserID(ctx);
		initialiseTextWidth();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Without the device's own ID no comment can be sorted to a side, so no row is produced.
		if (userID == null)
			return null;

		String currentCommentUserID = items.get(position).getUserID();
		boolean isUserComment = userID.equals(currentCommentUserID);

		View v = convertView;

		// A new row is built already aligned for this comment, so the holder records that side and
		// no re-alignment happens below.
		if (v == null) {
			v = createView(ctx, isUserComment);
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView) v.findViewById(android.R.id.text1);
			holder.wasPrevCommentUserComment = isUserComment;
			v.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) v.getTag();
		String text;
		StringBuilder sb = new StringBuilder();

		text = items.get(position).getTitle();

		if (text != null && text.length() > 0) {
			if (isUserComment)
				sb.append("<font color=\"#616161\">");
			else
				sb.append("<font color=\"#424242\">");
			// Encoding keeps characters such as < or & in user text from being parsed as tags by
			// Html.fromHtml.
			sb.append(TextUtils.htmlEncode(text));
			sb.append("</font>");
		}

		text = items.get(position).getName();

		if (text != null && text.length() > 0) {
			// Name and location each start a new line only when something precedes them, so with
			// an empty title the name becomes the first line.
			if (sb.length() > 0)
				sb.append("<br>");

			sb.append("<small><font color=\"#757575\">");
			sb.append(TextUtils.htmlEncode(text));
			sb.append("</font></small>");
		}

		text = items.get(position).getLocation();

		if (text != null && text.length() > 0) {
			if (sb.length() > 0)
				sb.append("<br>");

			sb.append("<small><font color=\"#757575\">");
			sb.append(TextUtils.htmlEncode(text));
			sb.append("</font></small>");
		}

		// A timestamp of zero or less hides the time, which sits on the same line as the last part.
		long time = items.get(position).getTimeStamp();
		if (time > 0) {
			sb.append("<small><small><small>");
			sb.append("<font color=\"#959595\">");
			sb.append(" &nbsp;&nbsp;");
			sb.append(taskDateFormatString(time, ctx));
			sb.append("</font>");
			sb.append("</small></small></small>");
		}

		if (sb.length() > 0)
			holder.text.setText(Html.fromHtml(sb.toString()));
		else
			holder.text.setText("");

		// A recycled row may have been laid out for the other speaker, for example a left bubble
		// reused for the user's own comment, so its rule, padding, gravity and background are
		// replaced; reuse on the same side leaves them untouched.
		if (isUserComment != holder.wasPrevCommentUserComment) {
			if (isUserComment)
				alignRight(holder.text, holder.rl);
			else
				alignLeft(holder.text, holder.rl);
			holder.wasPrevCommentUserComment = isUserComment;
		}
		return v;
	}

	private void addLeftSideChatBackground(View text) {
		// Left bubble: the body spans x 30 to 1200, with a pointer reaching x 0 at y 100 between y
		// 40 and 140, and PathShape scales this 1200 by 400 space onto the view.
		Path tagBack = new Path();
		tagBack.moveTo(30f, 0f);
		tagBack.lineTo(30f, 40f);
		tagBack.lineTo(0f, 100f);
		tagBack.lineTo(30f, 140f);
		tagBack.lineTo(30f, 600f);
		tagBack.lineTo(1200f, 600f);
		tagBack.lineTo(1200f, 0f);
		tagBack.lineTo(30f, 0f);
		ShapeDrawable s = new ShapeDrawable(new PathShape(tagBack, 1200, 400));
		s.getPaint().setColor(ctx.getResources().getColor(android.R.color.white));
		text.setBackgroundDrawable(s);
	}

	private void addRightSideChatBackground(View text) {
		// Mirror image of the left bubble, with the pointer at x 1200 and the body ending at x
		// 1170, filled with the user-comment colour.
		Path tagBack = new Path();
		tagBack.moveTo(1170f, 0f);
		tagBack.lineTo(1170f, 40f);
		tagBack.lineTo(1200f, 100f);
		tagBack.lineTo(1170f, 140f);
		tagBack.lineTo(1170f, 600f);
		tagBack.lineTo(0f, 600f);
		tagBack.lineTo(0f, 0f);
		tagBack.lineTo(1170f, 0f);
		ShapeDrawable s = new ShapeDrawable(new PathShape(tagBack, 1200, 400));
		s.getPaint().setColor(ctx.getResources().getColor(R.color.userCommentBackground));
		text.setBackgroundDrawable(s);
	}

	private void initialiseTextWidth() {
		if (textWidth == -1) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width;
			// Display.getSize is used only above Honeycomb MR1, and older devices fall back to
			// getWidth.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth();
			}
			// Bubbles take 80 percent of the screen, so a screen 1080 px wide gives 864 px.
			textWidth = (int) (width * 0.80);
		}
	}

	@SuppressLint("NewApi")
	private View createView(Context ctx, boolean alignRight) {
		RelativeLayout rl = new RelativeLayout(ctx);
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.setLayoutParams(param);
		rl.setPadding(10, 10, 10, 10);
		rl.setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
		TextView t = new TextView(ctx);
		RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (alignRight) {
			textViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// The larger right padding keeps the text clear of the right-side pointer; the left
			// variant pads the left side instead.
			t.setPadding(6, 6, 24, 6);
			addRightSideChatBackground(t);
			t.setGravity(Gravity.RIGHT);
		} else {
			textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			t.setPadding(30, 6, 6, 6);
			addLeftSideChatBackground(t);
			t.setGravity(Gravity.LEFT);
		}

		t.setLayoutParams(textViewParam);
		// getView finds the text view again through this ID, both for new and for recycled rows.
		t.setId(android.R.id.text1);
		t.setTextAppearance(ctx, android.R.style.TextAppearance_DeviceDefault_Medium_Inverse);
		t.setTextColor(ctx.getResources().getColor(android.R.color.black));
		t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		rl.addView(t);
		return rl;
	}

	private void alignLeft(TextView t, RelativeLayout rl) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		t.setPadding(24, 6, 6, 6);
		addLeftSideChatBackground(t);
		t.setGravity(Gravity.LEFT);
		t.setLayoutParams(param);
	}

	private void alignRight(TextView t, RelativeLayout rl) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		t.setPadding(6, 6, 24, 6);
		addRightSideChatBackground(t);
		t.setGravity(Gravity.RIGHT);
		t.setLayoutParams(param);
	}

	/**
	 * Picks the shortest useful label by comparing year and day of year in the default time zone.
	 * A time earlier today gives a clock time such as 3:05 PM, another day this year gives month
	 * and day such as Mar 4, and anything older adds the year.
	 */
	public String taskDateFormatString(long t, Context ctx) {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		// The current year and day are read before the calendar is moved to the comment's time,
		// because the same instance is reused.
		cal.setTimeInMillis(t);
		int year = cal.get(Calendar.YEAR);
		int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		String format = "";

		SimpleDateFormat dateFormat;
		if (currentYear == year && currentDayOfYear == dayOfYear) {
			dateFormat = new SimpleDateFormat("h:mm a");
			format += dateFormat.format(cal.getTime());
		} else if (currentYear == year) {
			dateFormat = new SimpleDateFormat("MMM d");
			format += dateFormat.format(cal.getTime());
		} else {
			dateFormat = new SimpleDateFormat("MMM d y");
			format += dateFormat.format(cal.getTime());
		}
		return format;
	}

}
