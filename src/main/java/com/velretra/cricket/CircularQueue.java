package com.velretra.cricket;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Holds at most size news items, adding new ones at the head. queuedTitles mirrors the titles of
 * queued items for contains.
 */
public class CircularQueue {
	private LinkedList<NewsItem> queue;
	private HashSet<String> queuedTitles;
	private int size;

	public CircularQueue(int size) {
		this.size = size;
		this.queue = new LinkedList<NewsItem>();
		this.queuedTitles = new HashSet<String>();
	}

	public LinkedList<NewsItem> getItems() {
		return this.queue;
	}

	public synchronized void add(NewsItem item) {
		if (queue.size() >= this.size) {
			NewsItem n = queue.pollLast();
			if (n != null)
				queuedTitles.remove(n.getTitle());
		}
		queue.addFirst(item);
		queuedTitles.add(item.getTitle());
	}

	public boolean contains(NewsItem item) {
		// Items are matched by title only.
		return queuedTitles.contains(item.getTitle());
	}

	public int size() {
		return queue.size();
	}
}
