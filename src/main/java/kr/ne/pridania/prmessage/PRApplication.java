/*
 * Application subclass that keeps a static reference to itself, builds one Volley request queue on
 * first use, and at startup starts logcat writing to a rotating file in the app's log directory.
 * getInstance returns null until onCreate has run.
 */
package kr.ne.pridania.prmessage;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;

import kr.ne.pridania.prmessage.util.AppHelper;

public class PRApplication extends Application {

    private RequestQueue requestQueue;

    private static PRApplication instance;

    public static synchronized PRApplication getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            // Built from the application context so that the queue does not hold on to an
            // activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        getRequestQueue().add(req);
    }

    private void initLogcat() {
        // Set up the command and the parameters
        final File logsDir = AppHelper.getLogsDir(this);
        // No log directory, do nothing
        if (logsDir == null) {
            return;
        }
        // If the directory doesn't exist create it
        if (!logsDir.isDirectory()) {
            // The mkdirs result is not checked; if it fails, logcat is still started with a path
            // in the missing directory.
            logsDir.mkdirs();
        }

        // Target File
        final File file = new File(logsDir, "pr_log.txt");

        final String fullFileName = file.getAbsolutePath();
        // logcat -r takes kilobytes, so each file rotates at 4096 KB (4 MB), and -n keeps 2
        // rotated files. The filter "*:D" keeps Debug priority and above from all tags.
        final int fileSize = 4 * 1024;
        final int fileCount = 2;
        final String filterPriority = "D";
        String cmds[] = {
                "logcat",
                "-v",
                "time",
                "-f",
                fullFileName,
                "-r",
                Integer.toString(fileSize),
                "-n",
                Integer.toString(fileCount),
                "*:" + filterPriority
        };


        try {
            // clear old log
            Runtime.getRuntime().exec("logcat -c");
            Runtime.getRuntime().exec(cmds);
        } catch (final Exception anyExceptions) {
            // Do nothing
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // 디버깅용 파일 로그 생성
        initLogcat();
    }

}
