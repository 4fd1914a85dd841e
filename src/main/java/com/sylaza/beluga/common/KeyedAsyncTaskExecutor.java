package com.sylaza.beluga.common;

import android.os.AsyncTask;
import android.os.Build;

import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.debug.Tracer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.Map;

/**
 * An executor of KeyedAsyncTasks: Task execution is serialized by key; two tasks with the
 * same key will not run in parallel.
 */
public class KeyedAsyncTaskExecutor {
  private String TAG = KeyedAsyncTaskExecutor.class.getSimpleName();
  /**
   * Per-key queue. At most one WrapperTask runs for a key at a time.
   */
  private class TaskList {
    private final KeyedAsyncTaskExecutor executor;
    private final LinkedList<KeyedAsyncTask> tasks = Lists.newLinkedList();
    private final Object key;

    // The AsyncTask that is currently running, or null if none are running.
    private WrapperTask wrapperTask;

    TaskList(KeyedAsyncTaskExecutor executor, Object key) {
      this.executor = executor;
      this.key = key;
    }

    /**
     * Runs the next task in the queue, or if possible, stops tracking this task list altogether
     * as it is no longer in use.
     */
    void runNextTask() {
      // While a wrapper is running, new tasks only queue. onPostExecute clears the wrapper and
      // calls this again.
      if (wrapperTask == null) {
        if (tasks.isEmpty()) {
          // Drops the key once its queue drains, so the map does not grow. A later execute creates
          // a fresh list.
          executor.tasks.remove(key);
        } else {
          wrapperTask = new WrapperTask(this, key);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wrapperTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            wrapperTask.execute();
          }
        }
      }
    }
  }

  /**
   * Executes the given task after other tasks with the same key finish.
   */
  public void execute(Object key, KeyedAsyncTask task) {
    // The map is not synchronized. This relies on execute and onPostExecute both running on the UI
    // thread, which AsyncTask.execute requires.
    TaskList list = tasks.get(key);
    if (list == null) {
      list = new TaskList(this, key);
      tasks.put(key, list);
    }
    list.tasks.add(task);
    list.runNextTask();
  }

  private final Map<Object, TaskList> tasks = Maps.newHashMap();

  private class WrapperTask extends AsyncTask<Void, Void, Void> {
    private final TaskList taskList;
    private final Object key;

    /**
     * The keyed task currently being run by this wrapper.
     */
    private KeyedAsyncTask currentTask;

    WrapperTask(TaskList taskList, Object key) {
      this.taskList = taskList;
      this.key = key;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The task is taken off the queue on the UI thread, before background work starts.
      currentTask = taskList.tasks.poll();
      currentTask.callOnPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      Tracer.initCurrentTrace(3L);
      Tracer subTracer = Tracer.startTracer("Tracer " + key);
      try {
        return currentTask.callDoInBackground(params);
      } finally {
        subTracer.stop();
        BLog.i(TAG, "Thread trace:\n" + Tracer.getFormattedThreadTrace());
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Cleared before the task's post-execute runs. If that callback queues another task with
      // this key, it starts there, and the runNextTask below does nothing.
      taskList.wrapperTask = null;
      currentTask.callOnPostExecute(result);
      // Starts the next queued task for this key, or removes the key.
      taskList.runNextTask();
    }
  }
}
