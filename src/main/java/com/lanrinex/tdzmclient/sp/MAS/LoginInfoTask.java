/*
 * Wraps SdkHttpTask so that at most one POST is tracked at a time. Each doRequest cancels any task
 * still tracked, starts a new one, and relays its response or cancellation to the caller's
 * listener. doCancel cancels whatever is still tracked.
 */
package com.lanrinex.tdzmclient.sp.MAS;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class LoginInfoTask {
    private static final String TAG = "TokenInfoTask";

    private SdkHttpTask sSdkHttpTask;

    public static LoginInfoTask newInstance() {
        return new LoginInfoTask();
    }

    public void doRequest(Context context, final SdkHttpListener listener,
                          String url, ArrayList<NameValuePair> keyValueArray) {
        if (sSdkHttpTask != null) {
            sSdkHttpTask.cancel(true);
        }

        // The task is captured as a final local so the callbacks can compare it with the field. A
        // superseded task's late callback then leaves a newer pending task in place.
        final SdkHttpTask task = new SdkHttpTask(context);
        sSdkHttpTask = task;
        sSdkHttpTask.doPost(new SdkHttpListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse=" + response);
                listener.onResponse(response);
                // Cleared after a response or cancel of the latest request, so doCancel returns
                // false when nothing is pending.
                if (sSdkHttpTask == task)
                    sSdkHttpTask = null;
            }

            @Override
            public void onCancelled() {
                listener.onCancelled();
                if (sSdkHttpTask == task)
                    sSdkHttpTask = null;
            }
        }, keyValueArray, url);

        Log.d(TAG, "doRequest completed, url=" + url);
    }

    public boolean doCancel() {
        boolean isCancelled = false;
        if (sSdkHttpTask != null) {
            isCancelled = sSdkHttpTask.cancel(true);
        }

        return isCancelled;
    }

}
