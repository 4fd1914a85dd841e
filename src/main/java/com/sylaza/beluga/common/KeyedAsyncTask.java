package com.sylaza.beluga.common;

import android.os.AsyncTask;

/**
 * An extension of AsyncTask that runs tasks with a given key sequentially.
 * That is, two tasks with the same key executed on the same KeyedAsyncTaskExecutor
 * will not run in parallel in separate threads; one will finish before the other starts.
 * Tasks with different keys will be run in parallel.
 *
 * This class mimics AsyncTask; see AsyncTask for information on how to implement
 * its methods.
 */
public abstract class KeyedAsyncTask extends AsyncTask<Void, Void, Void> {
  /**
   * These hooks are package-private so the executor can drive the protected AsyncTask callbacks
   * from its own wrapper task.
   */
  void callOnPreExecute() {
    onPreExecute();
  }

  Void callDoInBackground(Void... params) {
    return doInBackground(params);
  }

  void callOnPostExecute(Void result) {
    onPostExecute(result);
  }
}
