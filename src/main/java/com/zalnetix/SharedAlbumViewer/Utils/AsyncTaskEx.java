package com.zalnetix.SharedAlbumViewer.Utils;

import android.os.AsyncTask;

/**
 * Base of ThreadPoolAsyncTask. execute, executeOnExecutor and THREAD_POOL_EXECUTOR come from
 * android.os.AsyncTask.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
