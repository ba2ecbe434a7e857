/*
 * executeOnThreadPool hands the task and its params to AsyncTaskDiskEx.THREAD_POOL_EXECUTOR from
 * Ice Cream Sandwich on. On older releases it calls execute with the same params.
 */
package com.zalnetix.SharedAlbumViewer.Utils;

import android.os.Build;

/**
 * Convenience class to generalize on thread pools.
 * 
 */
public abstract class ThreadPoolAsyncTaskDisk<Params, Progress, Result> extends
		AsyncTaskDiskEx<Params, Progress, Result> {

	public void executeOnThreadPool(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			executeOnExecutor(AsyncTaskDiskEx.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

}
