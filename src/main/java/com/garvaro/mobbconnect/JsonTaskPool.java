/*
 * Queues JSON requests on one shared instance and runs them one at a time. addTask wraps the
 * caller's callback so that, when a task finishes, the busy flag is cleared, the loader is hidden
 * and the next queued task starts. The inProgress flag is checked and set inside the synchronized
 * executeNextTask, which keeps two tasks from running together.
 */
package com.garvaro.mobbconnect;

import android.util.Log;

import com.garvaro.activity.ViewSwitcherActivity;
import com.garvaro.app.GarvaroApp;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.methods.HttpRequestBase;

public class JsonTaskPool {

    private static JsonTaskPool ourInstance = new JsonTaskPool();
    private JSONRequestTask current;

    LinkedBlockingQueue<JSONRequestTask> queue = new LinkedBlockingQueue<JSONRequestTask>();

    public static JsonTaskPool getInstance() {
        return ourInstance;
    }

    private Boolean inProgress = false;

    private JsonTaskPool() {
    }

    /**
     * Synchronized so that the check, the flag update and the poll happen as one step.
     */
    private synchronized void executeNextTask(){
        if (queue.isEmpty()||inProgress){
            return;
        }
        setInProgress(true);
        current = queue.poll();
        GarvaroApp.showLoader();
        current.execute();
    }

    private void showErrorMessage(String message) {
        if (GarvaroApp.getContext() instanceof ViewSwitcherActivity) {

        }
    }

    public void addTask(HttpRequestBase base, RequestCallback callback){
        final JSONRequestTask newItem = new JSONRequestTask(base);
        queue.add(newItem);


        final RequestCallback poolCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                callback.onSuccess(response);
                setInProgress(false);
                GarvaroApp.hideLoader();
                executeNextTask();
            }

            @Override
            public void onError(MobbError error) {
                // The caller's error handler is guarded so the pool still moves on if it throws.
                try {
                    callback.onError(error);
                } catch (Exception e) {
                    Log.e("JsonTask error ", e.toString());
                }
                setInProgress(false);
                GarvaroApp.hideLoader();
                showErrorMessage(error.getMessage());
                executeNextTask();
            }
        };
        // The listener is set before executeNextTask, which may start this task at once.
        newItem.setOnLoadCompleteListener(poolCallback);
        executeNextTask();
    }

    /**
     * Waiting tasks are dropped first and then the running one is cancelled; resetting the flag
     * lets the next addTask start at once.
     */
    public void clearQueue(){
        queue.clear();
        if (current != null){
            current.cancel(true);
        }
        setInProgress(false);
    }

    private synchronized void setInProgress(Boolean inProgress){
        this.inProgress = inProgress;
    }


}
