/*
 * Runs background tasks on one shared pool that is built on the first execute call and rebuilt
 * whenever the current executor has been shut down.
 */
package com.peltanex.tunnel;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SharedExecutor {
	private static LazyThreadPool pool = new LazyThreadPool(3, 3, 5000L);

	public static LazyThreadPool getPool() {
		return pool;
	}

	public static class LazyThreadPool	{
		private final int corePoolSize, maxPoolSize;
		private ThreadPoolExecutor executor;
		private final long keepAliveMillis;
		public LazyThreadPool(int corePoolSize,int maxPoolSize,long keepAliveMillis) {
			this.corePoolSize=corePoolSize;
			this.maxPoolSize=maxPoolSize;
			this.keepAliveMillis=keepAliveMillis;
		}
		private synchronized void ensureExecutor() {
			if(executor==null || executor.isShutdown()){
				// Three core and three maximum threads with a 5000 ms keep-alive. The queue is
				// unbounded, so while the executor runs, tasks wait in line and never reach the
				// discard policy.
				executor=new ThreadPoolExecutor(corePoolSize,maxPoolSize,keepAliveMillis,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>(),Executors.defaultThreadFactory(),new ThreadPoolExecutor.DiscardPolicy());
			}
		}
		public void execute(Runnable command){
			ensureExecutor();
			executor.execute(command);
		}
	}
}
