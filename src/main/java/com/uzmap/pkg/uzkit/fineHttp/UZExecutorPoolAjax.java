/*
 * Runs request tasks on a bounded thread pool and tracks each submitted task in mExecuteList, so
 * tasks can be cancelled by tag or all at once. execute adds a task to the list, afterExecute
 * removes it when it finishes, removeExecute cancels the tasks whose tag matches a key, and
 * termination cancels every listed task. Cancelling casts each listed task to UZHttpRequest, so
 * only such requests may be submitted. Every access to the list locks on the list itself.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class UZExecutorPoolAjax {
	
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * With 4 processors there are 5 core threads and 40 at most. Five tasks run, the next 10
	 * queue, and further tasks add threads up to 40. The 51st concurrent task is then rejected
	 * with an exception from execute.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 10;
	private static final int KEEP_ALIVE = 1;

	/**
	 * Static, so every instance's executor shares this one queue of capacity 10.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "UZ-Ajax-AsyncTask #" + mCount.getAndIncrement());
		}
	};
	
	class AjaxHttpPool extends ThreadPoolExecutor {
		
		private ArrayList<Runnable> mExecuteList = new ArrayList<Runnable>();

		public AjaxHttpPool(int corePoolSize, int maximumPoolSize, 
				long keepAliveTime, TimeUnit unit,
				BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
					workQueue, sThreadFactory);
		}
		
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			synchronized (mExecuteList) {
				// Runs on the worker thread after each task, so the list holds only queued and
				// running tasks.
				mExecuteList.remove(r);
			}
		}
		
		@Override
		public void execute(Runnable command) {
			// Submitting and adding under one lock keeps afterExecute from removing a task before
			// it is listed; a rejected task throws before it is listed.
			synchronized (mExecuteList) {
				super.execute(command);
				mExecuteList.add(command);
			}
		}

		public void removeExecute(Object key) {
			synchronized (mExecuteList) {
				// A null key does nothing. Matches are cancelled first and removed from the list
				// afterwards, leaving only the list entry gone.
				if (key != null) {
					ArrayList<Runnable> shiftList = new ArrayList<Runnable>();
					for (Runnable runnable : mExecuteList) {
						UZHttpRequest request = (UZHttpRequest) runnable;
						if (key.equals(request.getTag())) {
							request.cancel();
							shiftList.add(runnable);
						}
					}
					/**遍历结束后一次性remove，避免在for循环里面直接修改列表*/
					mExecuteList.removeAll(shiftList);
					
					shiftList.clear();
				}
			}
		}

		public void termination() {
			if (mExecuteList != null) {
				synchronized (mExecuteList) {
					for (Runnable runnable : mExecuteList) {
						UZHttpRequest request = (UZHttpRequest) runnable;
						request.cancel();
					}
					// The executor is not shut down, so execute still accepts tasks after this
					// call.
					purge();
					mExecuteList.clear();
				}
			}
		}
	}
	
	private AjaxHttpPool mExePool;

	public UZExecutorPoolAjax() {
		mExePool = new AjaxHttpPool(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
				KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue);
	}

	public void execute(Runnable command) {
		// Null commands are ignored instead of reaching the executor.
		if (null != command) {
			mExePool.execute(command);
		}
	}

	public void removeRequest(Object key) {
		mExePool.removeExecute(key);
	}

	public void shutdown() {
		mExePool.termination();
	}

}
