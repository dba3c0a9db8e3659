/*
 * Immutable chat comment whose constructor takes the sender ID first; timeStamp is in milliseconds
 * since the epoch, and a value of zero or less makes ChatAdapter omit the time.
 */
package com.velretra.cricket;

public class CommentItem {

	private final String title;
	private final String name;
	private final String location;
	private final long timeStamp;
	private final String uid;

	public CommentItem(String uid, String title, String name, String location,
			long timeStamp) {
		this.title = title;
		this.name = name;
		this.timeStamp = timeStamp;
		this.location = location;
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getUserID() {
		return uid;
	}
}
