/*
 * Adapts AsyncTask to a plain callback class: subclasses override the three hooks, and each
 * execute wraps them in a new AsyncTask. onPreExecute runs on the calling thread before the
 * background work starts.
 */
package com.valdavio.littleant.utils;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread, then onPostExecute with its result on the main thread.
 */
public abstract class ExAsyncTask<T> {

    public void onPreExecute() {
    }

    public abstract T doInBackground();

    public void onPostExecute(T result) {
    }

    public void execute() {
        // A new AsyncTask is made on every call, so calling execute twice runs the work twice.
        new AsyncTask<Void, Void, T>() {
            @Override
            protected void onPreExecute() {
                ExAsyncTask.this.onPreExecute();
            }

            @Override
            protected T doInBackground(Void... voids) {
                return ExAsyncTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(T result) {
                ExAsyncTask.this.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
