/*
 * Base for request managers that keep an optional Context, share one static Handler for posting
 * actions, and hold two atomic per-worker flags that subclasses clear through resetStateFlag.
 */
package com.sohu.daylily.http;

import android.content.Context;
import android.os.Handler;

import com.sohu.http.center.tools.HttpLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 具备上下文传递能力的网络请求管理类
 * 
 * 
 */
public abstract class BaseContextManager {
	protected Context context;
	/**
	 * Created once when the class loads; the no-argument Handler binds to the loading thread's
	 * Looper, so postToHandler runs actions on that thread.
	 */
	public static Handler handler = new Handler();
	/**
	 * One flag per worker index; only 0 and 1 exist, so resetStateFlag with any other index
	 * throws.
	 */
	protected AtomicBoolean[] stateFlags = new AtomicBoolean[] {
			new AtomicBoolean(false), new AtomicBoolean(false) };

	/**
	 * 切换到UI线程执行runnable
	 * 
	 * @param action
	 */
	public final void postToHandler(Runnable action) {
		handler.post(action);
	}

	public Context getContext() {
		return context;
	}

	protected BaseContextManager() {

	}

	public BaseContextManager(Context context) {
		this.context = context;
	}

	protected abstract String getTag();

	/**
	 * 是否需要请求被拒绝
	 * 
	 * @return
	 */
	protected boolean rejectIfCanceled(DaylilyRequest request) {
		if (request.isCanceled()) {
			HttpLog.debug(request, "request " + request + " canceled");
			return true;
		}
		return false;
	}

	protected void resetStateFlag(int workerIndex) {
		stateFlags[workerIndex].set(false);
	}

}
