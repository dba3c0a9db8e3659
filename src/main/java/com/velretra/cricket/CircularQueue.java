package com.velretra.cricket;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Holds at most size news items, adding new ones at the head. qMap mirrors the titles of queued
 * items for contains.
 */
public class CircularQueue {
	private LinkedList<NewsItem> queue;
	private HashSet<String> qMap;
	private int size;

	public CircularQueue(int size) {
		this.size = size;
		this.queue = new LinkedList<NewsItem>();
		this.qMap = new HashSet<String>();
	}

	public LinkedList<NewsItem> getItems() {
		return this.queue;
	}

	public synchronized void add(NewsItem str) {
		if (queue.size() >= this.size) {
			NewsItem n = queue.pollLast();
			if (n != null)
				qMap.remove(n.getTitle());
		}
		queue.addFirst(str);
		qMap.add(str.getTitle());
	}

	public boolean contains(NewsItem item) {
		// Items are matched by title only.
		return qMap.contains(item.getTitle());
	}

	public int size() {
		return queue.size();
	}
}
