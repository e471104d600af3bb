/*
 * Runs a Runnable on an AsyncTask background thread, then runs a callback on the main thread. A
 * non-cancelable spinner dialog appears only if the work is still running 500 ms after it starts.
 * One ProgressDialog is created lazily and shared by every task from this instance, and each run
 * replaces its message. The Handler binds to the constructing thread's Looper, so the constructor
 * must run on the main thread.
 */
package kr.ne.pridania.prmessage.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

public class ProgressTask {

    private final Activity activity;
    private final Handler handler;
    private ProgressDialog dialog;

    public ProgressTask(final Activity activity) {
        this.activity = activity;
        this.handler = new Handler();
    }

    public void runWithProgress(final Runnable task, final Runnable callback, int messageId) {
        new BackgroundTask(messageId, callback).execute(new Runnable[]{task});
    }

    private Runnable showDialogRunnable = new Runnable() {

        @Override
        public void run() {
            if (dialog != null)
                dialog.show();
        }
    };

    private class BackgroundTask extends AsyncTask<Runnable, Void, Void> {

        final Runnable callback;

        public BackgroundTask(int messageId, Runnable callback) {
            this.callback = callback;
            if (dialog == null) {
                dialog = createDialog();
            }
            dialog.setMessage(ProgressTask.this.activity.getText(messageId));
        }

        private ProgressDialog createDialog() {
            ProgressDialog dialog = new ProgressDialog(ProgressTask.this.activity);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        protected Void doInBackground(Runnable... params) {
            if (params != null) {
                try {
                    for (int i = 0; i < params.length; i++) {
                        params[i].run();
                    }
                } finally {
                    // Cancelling the pending show when the work ends keeps fast tasks from
                    // flashing the dialog. If it was already shown, onPostExecute dismisses it.
                    handler.removeCallbacks(showDialogRunnable);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the activity is finishing, neither the dismiss nor the callback runs.
            if (activity.isFinishing())
                return;

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (callback != null) {
                callback.run();
            }
        }

        @Override
        protected void onPreExecute() {
            // 작업이 500ms 이상 걸릴 때만 다이얼로그 표시
            handler.postDelayed(showDialogRunnable, 500);

        }

    }

}
