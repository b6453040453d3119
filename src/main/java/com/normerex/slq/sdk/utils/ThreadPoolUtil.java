package com.normerex.slq.sdk.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 这是一个线程池的工具类
 * 
 */
public class ThreadPoolUtil {
	/**
	 * The unit is seconds (see TimeUnit.SECONDS below), so idle threads above the core count live
	 * about 2.8 hours.
	 */
	public static final int keepAliveTime = 10000;
	public static final int corePoolSize = 5;
	public static final int maximumPoolSize = 100;
	/**
	 * Bounded at 10. Beyond 5 busy threads, tasks queue first. Only a full queue starts extra
	 * threads, and past 100 threads plus 10 queued, execute throws.
	 */
	public static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
			10);
	/**
	 * Names the threads "thread_util pool:0", ":1", and so on for logs.
	 */
	public static ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger integer = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "thread_util pool:" + integer.getAndIncrement());
		}
	};
	public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
			workQueue, threadFactory);

	private ThreadPoolUtil() {
	}

	/**
	 * 开启一个任务
	 * 
	 * @param r 要执行的任务
	 */
	public static void executor(Runnable r) {
		threadPool.execute(r);
	}
}
