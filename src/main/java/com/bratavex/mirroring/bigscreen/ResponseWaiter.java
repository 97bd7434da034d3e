/*
 * Runs an OkHttp call on a worker thread while another thread blocks for its result with a time
 * limit. run executes the call and passes the outcome, or null on failure, to setResponse; unless
 * BrowserWebClient.verboseFlag is set, it then cancels the call and closes the response body.
 * awaitResponse waits on the same monitor until the result is marked received or its deadline
 * passes, returning null on timeout, failure or interrupt.
 */
package com.bratavex.mirroring.bigscreen;

import android.util.Log;

import com.bratavex.android.utils.DebugFlags;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

class ResponseWaiter implements Runnable {

    public static final String TAG = ResponseWaiter.class.getSimpleName();
    private static boolean debugEnabled = DebugFlags.isDebugEnabled();
    private final Request request;
    private final Call call;
    private Response response = null;
    private boolean responseReceived = false;

    ResponseWaiter(Request request, Call call) {
        this.request = request;
        this.call = call;
    }

    /**
     * Sets the flag as well as the value because a failed call stores null, and only the flag then
     * ends the wait; notifyAll wakes every thread blocked in awaitResponse.
     */
    private void setResponse(Response response) {
        synchronized (this) {
            this.response = response;
            this.responseReceived = true;
            this.notifyAll();
        }
    }

    public Response awaitResponse(boolean isNotBackgroundRequest) {
        synchronized (this) {
            long start;
            String method = request.method();
            // start holds the deadline, not a start time: a foreground GET waits 20 + 30 = 50
            // seconds, a background GET 20 + 10 = 30, and any other method 20.
            int interruptedMs = 30 * 1000;
            // Only GET requests get the extra waiting time
            start = System.currentTimeMillis() + (20 * 1000L) + ("GET".equals(method) ? (isNotBackgroundRequest ? interruptedMs : 10 * 1000) : 0);

            while (response == null && System.currentTimeMillis() < start && !responseReceived) {
                try {
                    // Waits for the time left until the deadline and rechecks it, so spurious
                    // wakeups are harmless.
                    this.wait(Math.max(1L, start - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    if (debugEnabled) {
                        Log.w(TAG, "Error waiting on " + request.url().url(), e);
                    }
                    // Restores the interrupt flag that the wait cleared, then stops waiting and
                    // returns whatever response is set, possibly null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return response;
        }
    }

    @Override
    public void run() {

        Thread.currentThread().setName("WaitForResponse");
        Response tmpResponse = null;
        try {

            try {
                tmpResponse = call.execute();
            } catch (Throwable t) {
                if (debugEnabled) Log.w(TAG, "Error making request " + request.url().url(), t);
            }
            // Called even when execute threw, so a waiter wakes at once with null instead of
            // holding out to its deadline.
            setResponse(tmpResponse);

            try {
                if (BrowserWebClient.verboseFlag) {
                    return;
                }

                try {
                    call.cancel();
                } catch (Throwable t) {
                    if (debugEnabled)
                        Log.w(TAG, "Error consuming head request for " + request.url().url(), t);
                }

                if (tmpResponse != null) {
                    try {
                        tmpResponse.body().close();
                    } catch (Throwable t) {
                        if (debugEnabled) Log.w(TAG, "Errro closing response", t);
                    }
                }
            } catch (Throwable t) {
                if (debugEnabled) Log.w(TAG, "Error clearing response.", t);
            }
        } catch (Throwable t) {
            if (debugEnabled)
                Log.w(TAG, "Error running wait for response.", t);

            // Covers a throw before setResponse ran, so no waiter is left blocked until its
            // deadline.
            if (!responseReceived) {

                setResponse(tmpResponse);
            }
        }
    }
}
