// Stand-in of the Facebook SDK class com.facebook.GraphRequestAsyncTask, for a build without the
// real SDK. Returned by GraphRequest.executeAsync; cancelling it drops the callback.
package com.facebook;

import okhttp3.Call;

public class GraphRequestAsyncTask {
    private boolean cancelled;
    private boolean finished;
    private Call call;

    GraphRequestAsyncTask() {
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    /** Like AsyncTask.cancel: false when the task already finished or was cancelled before. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        Call c;
        synchronized (this) {
            if (cancelled || finished) {
                return false;
            }
            cancelled = true;
            c = call;
        }
        if (c != null && mayInterruptIfRunning) {
            c.cancel();
        }
        return true;
    }

    synchronized void attach(Call c) {
        call = c;
        if (cancelled) {
            c.cancel();
        }
    }

    /** Marks the task finished; true if the callback may still run (not cancelled). */
    synchronized boolean finish() {
        finished = true;
        return !cancelled;
    }
}
