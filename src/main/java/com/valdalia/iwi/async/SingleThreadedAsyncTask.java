package com.valdalia.iwi.async;

import android.os.Handler;
import android.os.Looper;

import com.valdalia.iwi.util.IWILOG;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Like AsyncTask, but every task of every subclass runs on one shared worker thread, in the order
 * execute was called. execute may be called from any thread; onPostExecute always runs on the main
 * thread. When doInBackground throws, the error is logged and onPostExecute is not called.
 */
public abstract class SingleThreadedAsyncTask<Params, Progress, Result> {

	private static final String TAG = SingleThreadedAsyncTask.class.getSimpleName();

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SingleThreadedAsyncTask");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected abstract Result doInBackground(Params... params) throws Exception;

	protected void onPostExecute(Result result) {
	}

	public final void execute(final Params... params) {
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				final Result result;
				try {
					result = doInBackground(params);
				}
				catch (Exception e) {
					IWILOG.e(TAG, SingleThreadedAsyncTask.this.getClass().getSimpleName() + " failed: " + e);
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
