/*
 * Runs image downloads one at a time from a static queue shared by all callers. addTask wraps the
 * caller's callback in a pool callback. When a download ends, this callback gives the same result
 * to any other queued requests for the same URI, removes them, clears the busy flag and starts the
 * next task. The inProgress flag and the synchronized executeNextTask keep a second task from
 * starting while one is running, and a loader is shown for each task and hidden when it ends.
 */
package com.garvaro.mobbconnect;

import android.util.Log;

import com.garvaro.app.GarvaroApp;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.methods.HttpGet;

public class BinaryTaskPool {

    static class QueueItem {
        HttpGet requestBase;
        /**
         * The pool callback built in addTask; it becomes the running task's listener.
         */
        RequestCallback callback;
        // The caller's own callback: a waiting item is answered through it, not through its pool
        // callback, which would also start the next task.
        RequestCallback caller;
    }

    private static BinaryTaskPool ourInstance = new BinaryTaskPool();
    private static BinaryRequestTask current;
    private static Boolean inProgress = false;

    static LinkedBlockingQueue<QueueItem> queue = new LinkedBlockingQueue<QueueItem>();

    /**
     * Synchronized so that the empty-or-busy check, the flag update and the poll happen as one
     * step for concurrent callers.
     */
    private static synchronized void executeNextTask(){
        if (queue.isEmpty()||inProgress){
            return;
        }
        setInProgress(true);
        final QueueItem item = queue.poll();
        current = new BinaryRequestTask(item.requestBase);
        current.setOnLoadCompleteListener(item.callback);
        GarvaroApp.showLoader();

        current.execute();
    }

    public static void addTask(HttpGet base, RequestCallback callback){
        // Requests without a URI are dropped silently, because the URI is what duplicates are
        // matched on.
        if (base == null || base.getURI() == null){
            return;
        }
        final QueueItem newItem = new QueueItem();
        newItem.requestBase = base;
        newItem.caller = callback;
        queue.add(newItem);


        final RequestCallback poolCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                callback.onSuccess(response);

                // queued requests for the same URI are answered with this response
                for (Iterator<QueueItem> i = queue.iterator(); i.hasNext(); ) {
                    QueueItem item = i.next();
                    if (item.requestBase.getURI().equals(newItem.requestBase.getURI())){
                        queue.remove(item);
                        // The item that just ran was already polled out, so this loop answers only
                        // waiting duplicates. For example, three queued requests for one URI lead
                        // to one download, and the other two callers receive the same response.
                        if (item != newItem && item.caller != null){
                            item.caller.onSuccess(response);
                        }
                    }
                }
                setInProgress(false);
                GarvaroApp.hideLoader();
                executeNextTask();
            }

            @Override
            public void onError(MobbError error) {
                // The caller's error handler is guarded so that an exception there still lets the
                // pool clear its flag and move on.
                try {
                    callback.onError(error);
                } catch (Exception e) {
                    Log.e("BinaryTaskPool", e.toString());
                }
                for (Iterator<QueueItem> i = queue.iterator(); i.hasNext(); ) {
                    QueueItem item = i.next();
                    if (item.requestBase.getURI().equals(newItem.requestBase.getURI())){
                        queue.remove(item);
                        if (item != newItem && item.caller != null){
                            item.caller.onError(error);
                        }
                    }
                }
                setInProgress(false);
                GarvaroApp.hideLoader();
                executeNextTask();
            }
        };
        // The pool callback must be set before executeNextTask, which may poll this item at once
        // and hand its callback to the new task.
        newItem.callback = poolCallback;


        executeNextTask();
    }


    /**
     * Cancels the running task and drops all waiting requests; resetting the flag lets the next
     * addTask start at once.
     */
    public static void clearQueue(){
        if (current != null){
            current.cancel(true);
        }
        queue.clear();
        setInProgress(false);
    }

    static private synchronized void setInProgress(Boolean progress){
        inProgress = progress;
    }


}
