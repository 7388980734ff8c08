package com.velbevik.view.component.police;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A button that runs its task on a click: validate, onStart, performRequest off the UI thread,
 * then onResult. The button stays disabled while the request runs.
 */
public class WaitingButton extends FrameLayout implements View.OnClickListener {

    public interface WaitingTask {
        boolean validate();

        void onStart();

        Object performRequest();

        // The result of performRequest; the return value is not used by the button.
        boolean onResult(Object result);
    }

    private WaitingTask task;

    public WaitingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setWaitingTask(WaitingTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        if (task == null || !task.validate()) return;
        final WaitingTask running = task;
        running.onStart();
        setEnabled(false);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return running.performRequest();
            }

            @Override
            protected void onPostExecute(Object result) {
                setEnabled(true);
                running.onResult(result);
            }
        }.execute();
    }
}
