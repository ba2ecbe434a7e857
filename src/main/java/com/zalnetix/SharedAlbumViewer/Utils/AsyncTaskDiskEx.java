package com.zalnetix.SharedAlbumViewer.Utils;

import android.os.AsyncTask;

/**
 * Base of ThreadPoolAsyncTaskDisk. execute, executeOnExecutor and THREAD_POOL_EXECUTOR come from
 * android.os.AsyncTask.
 */
public abstract class AsyncTaskDiskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
