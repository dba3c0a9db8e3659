/*
 * Bounded, oldest-first list of chat comments that drops the oldest entry once the cap is reached.
 */
package com.velretra.cricket;

import java.util.LinkedList;

public class CircularCommentary {
    private LinkedList<CommentItem> queue;
    private int size;

    public CircularCommentary(int size) {
        this.size = size;
        this.queue = new LinkedList<CommentItem>();
    }

    public LinkedList<CommentItem> getItems(){
        return this.queue;
    }

    public synchronized void add(CommentItem item) {
        // With a cap of 100, for example, the 101st add removes the head first.
        if (queue.size() >= this.size) {
            queue.poll();
        }
        queue.add(item);
    }

    public int size(){
        return queue.size();
    }
}
