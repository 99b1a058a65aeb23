/*
 * Keeps posted actions in a priority queue ordered by due time and runs them on one daemon thread
 * that the constructor starts. The queue's monitor guards both the queue and the sequence counter,
 * and it wakes the thread when work is added. Listeners are copied under their own lock and called
 * after each action.
 */
package com.uzmap.pkg.uzkit.analysis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Runs posted actions one after another on a single background thread, each at its time. After
 * every action it ran, the loop tells its listeners through onLoop.
 */
public class LoopScheduler {

	public interface LoopListener {
		void onLoop();
	}

	private static final class Task implements Comparable<Task> {
		final Runnable action;
		final long when;
		final long seq;

		Task(Runnable action, long when, long seq) {
			this.action = action;
			this.when = when;
			this.seq = seq;
		}

		@Override
		public int compareTo(Task other) {
			// Earlier time first; actions due at the same time keep the order they were posted in.
			if (when != other.when) {
				return when < other.when ? -1 : 1;
			}
			return seq < other.seq ? -1 : (seq == other.seq ? 0 : 1);
		}
	}

	private final PriorityQueue<Task> queue = new PriorityQueue<Task>();

	private final List<LoopListener> listeners = new ArrayList<LoopListener>();

	private long seq;

	public LoopScheduler() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "UZ-Analysis-Loop");
		thread.setDaemon(true);
		thread.start();
	}

	public void addListener(LoopListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void post(Runnable action) {
		postDelayed(action, 0);
	}

	public void postDelayed(Runnable action, long delay) {
		synchronized (queue) {
			// A negative delay counts as 0. The sequence number breaks ties, so actions due in the
			// same millisecond run in posting order. notifyAll wakes the loop so that a new,
			// earlier task does not wait out the current sleep.
			queue.add(new Task(action, now() + Math.max(0, delay), seq++));
			queue.notifyAll();
		}
	}

	private void loop() {
		while (true) {
			Task task;
			synchronized (queue) {
				task = queue.peek();
				// wait(0) sleeps until a post notifies. A positive wait sleeps until the head task
				// is due, and the head is then checked again, because a post may have put an
				// earlier task first.
				long wait = task == null ? 0 : task.when - now();
				if (task == null || wait > 0) {
					try {
						queue.wait(wait);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				queue.poll();
			}
			try {
				// The action runs outside the lock, so it can post more tasks. A RuntimeException
				// is logged and the loop goes on.
				task.action.run();
			} catch (RuntimeException e) {
				Log.e("LoopScheduler", "action failed", e);
			}
			LoopListener[] current;
			synchronized (listeners) {
				// The copy lets a listener add listeners while it is being called.
				current = listeners.toArray(new LoopListener[0]);
			}
			for (LoopListener listener : current) {
				listener.onLoop();
			}
		}
	}

	private static long now() {
		// Monotonic milliseconds, so changes to the wall clock do not move due times.
		return System.nanoTime() / 1000000;
	}
}
