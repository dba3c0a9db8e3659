/*
 * Holds one news entry as immutable text, ready for a list row: title, link, description and a
 * display date. The Date is formatted once, when the item is built, so showing a row never formats
 * it again.
 */
package com.velretra.cricket;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One feed entry as the News tab shows it. The date is kept as the text the row shows, or null
 * when the entry has none.
 */
public class NewsItem {

	private final String title;
	private final String link;
	private final String description;
	private final String date;

	public NewsItem(String title, String link, String description, Date date) {
		this.title = title;
		this.link = link;
		this.description = description;
		// A new formatter per item uses the default locale and time zone and gives a month
		// abbreviation, an unpadded day, a four-digit year, then 12-hour time with an AM/PM
		// marker; a null date stays null rather than becoming text.
		this.date = date == null ? null : new SimpleDateFormat("MMM d, yyyy h:mm a").format(date);
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	/**
	 * The feeds carry no tags, so there are none to bold.
	 */
	public String getTag() {
		return null;
	}
}
