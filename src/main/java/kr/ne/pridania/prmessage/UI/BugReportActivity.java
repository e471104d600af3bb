/*
 * Collects a user's problem description, adds account, device, send-setting and message-setting
 * details as an HTML-style text body, and sends it along with a zipped copy of the app log. A
 * send-button click checks the input, reloads user info, builds reportMessage and calls
 * zipAndSend. zipAndSend compresses the log in the first Runnable given to ProgressTask, and the
 * second Runnable then calls authenticateAndSend. With a token, a text message (then a file
 * message), the archive upload and a report record are sent, and the upload's outcome decides the
 * final toast. The fields logFilePath, logFileSize, reportMessage and zipSucceeded carry data
 * between these steps, so each must be set before the step that reads it.
 */
package kr.ne.pridania.prmessage.UI;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.db.NameCardMessage;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendContactOption;
import kr.ne.pridania.prmessage.db.MissedCallOption;
import kr.ne.pridania.prmessage.db.NumberOption;
import kr.ne.pridania.prmessage.db.SendModeOption;
import kr.ne.pridania.prmessage.db.SendOption;
import kr.ne.pridania.prmessage.db.ServiceDay;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.network.AccessTokenRequester;
import kr.ne.pridania.prmessage.network.RequestFacade;
import kr.ne.pridania.prmessage.network.ServerHostResolver;
import kr.ne.pridania.prmessage.network.VolleyHttpRequest;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Preferences;
import kr.ne.pridania.prmessage.util.ProgressTask;
import kr.ne.pridania.prmessage.util.UserInfo;

import org.json.JSONObject;

public class BugReportActivity extends AppCompatActivity {

    private static final String TAG = BugReportActivity.class.getSimpleName();
    private EditText messageInput;
    private RelativeLayout sendButton;
    private UserInfo userInfo;
    private String userId;
    ProgressDialog progressDialog;
    private String reportMessage;
    /**
     * Set to the new archive's absolute path by the zip step and empty until then; sendLogFile,
     * uploadBugReport and sendFileMessage all read it.
     */
    private String logFilePath = "";
    /**
     * Archive size in bytes, captured right after zipping and sent as content_size in the file
     * message.
     */
    private long logFileSize;


    /**
     * Last result toast, kept so showSendResult can cancel it before showing the next one.
     */
    private Toast toast = null;
    private ProgressTask backgroundTask;
    private boolean uploading = false;
    /**
     * Written by the zip Runnable and read by the follow-up Runnable to decide whether to request
     * a token; reset to true at the start of each run.
     */
    boolean zipSucceeded = true;

    /**
     * Removes each non-directory file in the logs directory whose lowercased name ends with
     * "pr_log.txt.zip". Every archive this screen creates matches, whatever its user id or time
     * stamp. Runs before zipping and after every upload outcome.
     */
    private void deleteOldZipFiles() {
        File appLogsPath = AppHelper.getLogsDir(BugReportActivity.this);
        File[] zipFiles = appLogsPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return false;
                }
                // Lowercasing makes the match ignore case, so "ABC_PR_LOG.TXT.ZIP" is removed as
                // well.
                return f.getName().toLowerCase().endsWith("pr_log.txt.zip");
            }
        });

        for (File f : zipFiles) {
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Final step for both upload outcomes and a refused token. It clears the uploading flag,
     * closes the dialog, replaces any toast still showing, deletes the archive and closes the
     * screen, so a later report starts from a new activity.
     */
    private void showSendResult(boolean isSuccess) {
        uploading = false;
        dismissProgress();
        if (toast != null) {
            toast.cancel();
        }
        int msgId = isSuccess ? R.string.sent : R.string.send_fail;
        toast = Toast.makeText(BugReportActivity.this, msgId, Toast.LENGTH_LONG);
        toast.show();

        deleteOldZipFiles();
        finish();
    }

    /**
     * The describe helpers map a stored int back to an enum name by comparing it with ordinal(),
     * so stored values must follow the enum declaration order. Here a value equal to ON's ordinal
     * prints "ON", and any value matching no constant prints "unknown".
     */
    private String describeContactOption(int option) {
        if (option == SendContactOption.OFF.ordinal()) {
            return "OFF";
        }

        return option == SendContactOption.ON.ordinal() ? "ON" : "unknown";
    }

    private String describeMissedOption(int option) {
        if (option == MissedCallOption.OFF.ordinal()) {
            return "OFF";
        }

        return option == MissedCallOption.ON.ordinal() ? "ON" : "unknown";
    }

    /**
     * Three-way case: VOIP, LTE or VOIP_LTE by ordinal, and anything else is "unknown".
     */
    private String describeNumberOption(int option) {
        if (option == NumberOption.VOIP.ordinal()) {
            return "VOIP";
        }
        if (option == NumberOption.LTE.ordinal()) {
            return "LTE";
        }

        return option == NumberOption.VOIP_LTE.ordinal() ? "VOIP_LTE" : "unknown";
    }

    private String describeSendOption(int option) {
        if (option == SendOption.AUTO.ordinal()) {
            return "AUTO";
        }

        return option == SendOption.MANUAL.ordinal() ? "MANUAL" : "unknown";
    }

    private String describeSendMode(int option) {
        if (option == SendModeOption.RECEIVE.ordinal()) {
            return "RECEIVE";
        }
        if (option == SendModeOption.SEND.ordinal()) {
            return "SEND";
        }

        return option == SendModeOption.RECEIVE_SEND.ordinal() ? "RECEIVE_SEND" : "unknown";
    }

    /**
     * Treats serviceDayBits as a mask in which bit n stands for the ServiceDay whose ordinal is n.
     * It appends a one-character Korean day name for each set bit, in Sunday-to-Saturday order. A
     * mask with only the SUN and SAT bits set gives the Sunday character followed by the Saturday
     * character. A mask of 0 gives an empty string.
     */
    private String formatServiceDays(int serviceDayBits) {
        String weekDays = "";
        if (isBitSet(serviceDayBits, ServiceDay.SUN.ordinal())) {
            weekDays = weekDays + "일";
        }
        if (isBitSet(serviceDayBits, ServiceDay.MON.ordinal())) {
            weekDays = weekDays + "월";
        }
        if (isBitSet(serviceDayBits, ServiceDay.TUE.ordinal())) {
            weekDays = weekDays + "화";
        }
        if (isBitSet(serviceDayBits, ServiceDay.WED.ordinal())) {
            weekDays = weekDays + "수";
        }
        if (isBitSet(serviceDayBits, ServiceDay.THU.ordinal())) {
            weekDays = weekDays + "목";
        }
        if (isBitSet(serviceDayBits, ServiceDay.FRI.ordinal())) {
            weekDays = weekDays + "금";
        }
        // Saturday is checked last, so returning here gives the same string as appending and
        // falling through.
        if (isBitSet(serviceDayBits, ServiceDay.SAT.ordinal())) {
            return weekDays + "토";
        }
        return weekDays;
    }

    /**
     * Concatenates five sections: basic info, device, send settings, message settings and send
     * status. Each section opens with a dashed header. Each line ends in "<br>\n", except the
     * device line, which ends only in "\n". It needs userInfo to be loaded already, and it reads
     * the stored settings and name card message through a new PrDatabaseHelper.
     */
    private String buildReportBody() {
        String reportBody = "";
        reportBody = reportBody + "\n<br>------------------- 기본정보 -------------------<br>\n";
        reportBody = reportBody + "ID : " + userInfo.userId + "<br>\n";
        reportBody = reportBody + "번호 : " + userInfo.phoneNumber + "<br>\n";
        reportBody = reportBody + "Company : " + userInfo.companyName + "<br>\n";
        reportBody = reportBody + "앱버전 : " + AppHelper.getVersionName(this) + "<br>\n";

        reportBody = reportBody + "\n<br>------------------- 디바이스정보 -------------------<br>\n";
        int sdkInt = Build.VERSION.SDK_INT;
        reportBody = reportBody + "Android SDK: " + sdkInt +
                ", Release: " + Build.VERSION.RELEASE +
                ", Brand: " + Build.BRAND +
                ", Device: " + Build.DEVICE +
                ", Build-Id: " + Build.ID +
                ", Hardware: " + Build.HARDWARE +
                ", Manufacturer: " + Build.MANUFACTURER +
                ", Model: " + Build.MODEL +
                ", Product: " + Build.PRODUCT + "\n";

        // isIgnoringBatteryOptimizations exists only from API 23 (M), so older devices get no
        // battery line. The printed value is that call's result for this package.
        if (sdkInt >= Build.VERSION_CODES.M) {

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isBatteryOptimizationOn = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            reportBody = reportBody + "배터리최적화 : " + isBatteryOptimizationOn + "<br>\n";
        }

        PrDatabaseHelper dbHelper = new PrDatabaseHelper(this);

        SendSettings op = dbHelper.getNameCardSettings();

        NameCardMessage nameCardMessage = dbHelper.getNameCardMessage();

        reportBody = reportBody + "\n<br>------------------- 전송 설정 -------------------<br>\n";
        reportBody = reportBody + "번호 옵션 : " + describeNumberOption(op.numberOption) + "<br>\n";
        reportBody = reportBody + "전송 모드 : " + describeSendMode(op.sendMode) + "<br>\n";
        reportBody = reportBody + "개인연락처전송옵션 : " + describeContactOption(op.sendContactOption) + "<br>\n";
        reportBody = reportBody + "부재중 옵션 : " + describeMissedOption(op.missedOption) + "<br>\n";
        reportBody = reportBody + "전송 옵션 : " + describeSendOption(op.sendOption) + "<br>\n";
        reportBody = reportBody + "서비스 요일 : " + formatServiceDays(op.serviceDays) + "<br>\n";
        reportBody = reportBody + "서비스 시간 : " + op.serviceStartTime + " ~ " + op.serviceEndTime + "<br>\n";
        reportBody = reportBody + "중복체크 : " + op.checkDuplicateDays + "<br>\n";

        reportBody = reportBody + "\n<br>------------------- 메시지 설정 -------------------<br>\n";
        reportBody = reportBody + "제목 : " + nameCardMessage.title + "<br>\n";
        reportBody = reportBody + "내용 : " + nameCardMessage.message + "<br>\n";
        reportBody = reportBody + "이미지 Uri : " + nameCardMessage.imgUri + "<br>\n";

        reportBody = reportBody + "\n<br>------------------- 전송 상태 -------------------<br>\n";
        reportBody = reportBody + "상태 메시지 : " + Preferences.getSendMessage(this) + "<br>\n";

        reportBody = reportBody + "<br>\n";

        return reportBody;
    }

    /**
     * Clears the field only when the dialog was showing. Once dismissed, repeat calls do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Uploads the archive at logFilePath. The success and failure callbacks both end in
     * showSendResult, which closes the activity. An exception thrown while building the request
     * (for example, a missing file) shows a toast and keeps the screen open for another try.
     */
    private void sendLogFile() {
        try {
            File selectedFile =  new File(this.logFilePath);
            RequestParams params = new RequestParams();
            // The multipart part "uploadFile" keeps the archive's own name, so the server receives
            // "<userId>_<time>_pr_log.txt.zip".
            params.put("uploadFile", selectedFile.getName(), selectedFile);
            params.put("oauth_token", "YOUR_UPLOAD_TOKEN");
            params.put("uploadFolder", "rtc_log/");

            // Posts to the resolved server address plus "/upload/", passing 180000 ms (three
            // minutes) as the last argument.
            RequestFacade.sendRequestWithTimeout(ServerHostResolver.getServerAddress(this) + "/upload/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Percentage is bytesWritten / totalSize * 100, truncated: 512 of 2048 bytes
                    // gives 25. An unknown or zero totalSize stays at 0, and anything above 100 is
                    // clamped, so the dialog never shows more than 100.
                    int percentage = 0;
                    if (totalSize > 0) {
                        double resultData = bytesWritten * 1.0 / totalSize * 100;
                        percentage = (int) resultData;
                    }
                    if(percentage > 100){
                        percentage = 100;
                    }
                    updateProgressMessage(String.format(getString(R.string.sending_percent), percentage));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.e(TAG, "sendLogToServer onSuccess");
                    showSendResult(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG, "sendLogToServer onFailure = " + statusCode);
                    showSendResult(false);
                }
            }, 180000);
        } catch (Exception e) {
            Log.e(TAG, "Error sendLogToServer " + e.getMessage());
            dismissProgress();
            Toast.makeText(BugReportActivity.this, R.string.sending_error, Toast.LENGTH_SHORT).show();
            deleteOldZipFiles();
            uploading = false;
            sendButton.setEnabled(true);
        }
    }

    /**
     * Ignored once the dialog is gone, so progress callbacks after showSendResult leave nothing to
     * update.
     */
    private void updateProgressMessage(String message) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Not cancelable, so the back key cannot close it during zipping or uploading. Each call
     * replaces the field with a new dialog.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.send_ready));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //오류보고서 업로드
    private void uploadBugReport() {
        File selectedFile =  new File(this.logFilePath);
        JSONObject job = new JSONObject();
        try {
            job.put("userid", userInfo.userId);
            job.put("msg", this.reportMessage);
            job.put("logfile", selectedFile.getName());    //file name
            job.put("email", "");
            job.put("package_name", ServerHostResolver.getServerHost(this));
            job.put("rtp_statics", new JSONObject());

            VolleyHttpRequest request = new VolleyHttpRequest(this, 8, job);
            request.send(new VolleyHttpRequest.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    //response 값은 분석하지 않음
                    Log.d(TAG, "uploadBugReport response = " + response);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error uploadBugReport " + e.getMessage());
        }
    }

    /**
     * Creates one ProgressTask for this activity on first use and returns that same instance on
     * later calls.
     */
    ProgressTask getBackgroundTask() {

        if (backgroundTask == null) {
            backgroundTask = new ProgressTask(this);
        }

        return backgroundTask;
    }

    /**
     * The uploading flag blocks a second run while one is in progress. It is cleared by
     * showSendResult, which a failed token request also reaches, or by a failure before the upload.
     */
    private void zipAndSend() {
        if (uploading) {
            Log.d(TAG, "now uploading...");
            return;
        }

        // The dialog, flag and disabled button are set before the background work starts, so a
        // second tap is stopped by both the button and the flag check.
        showProgress();
        zipSucceeded = true;
        uploading = true;
        sendButton.setEnabled(false);

        getBackgroundTask().runWithProgress(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "zipAction background");
                    File appLogsPath = AppHelper.getLogsDir(BugReportActivity.this);
                    List<String> attachedFiles = new ArrayList<>();
                    // Only pr_log.txt is a candidate. A missing file is logged and skipped, so
                    // zipFiles can receive an empty array.
                    attachedFiles.add(appLogsPath + "/pr_log.txt");

                    List<String> fileNames = new ArrayList<>();
                    for (String attachedFile : attachedFiles) {
                        if (new File(attachedFile).exists()) {
                            Log.e(TAG, "file attach " + attachedFile);
                            fileNames.add(attachedFile);
                        } else {
                            Log.e(TAG, "no attach " + attachedFile);
                        }
                    }

                    String[] fileNamesArray = new String[fileNames.size()];
                    fileNamesArray = fileNames.toArray(fileNamesArray);

                    // The time stamp uses the current time on a UTC calendar, and the style value
                    // 4 is passed through to AppHelper.formatDate. The result names the archive
                    // "<userId>_<stamp>_pr_log.txt.zip".
                    Date date = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    cal.setTime(date);
                    String formatedTime = AppHelper.formatDate(cal.getTimeInMillis(), 4);
                    logFilePath = appLogsPath.getAbsolutePath() + "/" + userId + "_" + formatedTime + "_pr_log.txt.zip";
                    // Leftover archives are cleared before writing, and the new path does not
                    // exist yet, so this deletion cannot remove the archive about to be made.
                    deleteOldZipFiles();

                    AppHelper.zipFiles(fileNamesArray, logFilePath);
                    // Read now: the archive is deleted once the upload ends, maybe before the file
                    // message is built.
                    logFileSize = new File(logFilePath).length();

                    zipSucceeded = true;

                } catch (Exception e) {
                    Log.e(TAG, "Error zipAction " + e.getMessage());
                    zipSucceeded = false;
                    uploading = false;
                    BugReportActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            sendButton.setEnabled(true);
                            Toast.makeText(BugReportActivity.this, R.string.bug_report_send_ready_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "zipAction postExecuteTask = " + zipSucceeded);
                if (zipSucceeded) {
                    authenticateAndSend();
                }
            }
        }, R.string.bug_report_zip_ing);
    }


    /**
     * Shifts data right by index and tests the lowest bit. For data 5 (binary 101): index 2 gives
     * 5 >> 2 = 1, which is true, and index 1 gives 2 & 1 = 0, which is false.
     */
    public boolean isBitSet(int data, int index) {
        int mask = data >> index;
        mask &= 1;
        return mask == 1;
    }

    /**
     * Builds a "file" message whose msg is the server address plus "/rtc_log/" plus the archive
     * name. This matches the "rtc_log/" folder that sendLogFile uploads into. The message carries
     * logFileSize as a string. A JSON error drops the message silently, and the response is
     * ignored.
     */
    public void sendFileMessage(final String oauth_token) {

        JSONObject job = new JSONObject();

        try {
            String msg_server = ServerHostResolver.getServerAddress(this);
            File selectedFile =  new File(this.logFilePath);

            job.put("from_user", userId);
            job.put("msg_type", "file");
            job.put("msg", msg_server + "/rtc_log/" + selectedFile.getName());

            job.put("oauth_token", oauth_token);
            job.put("content_size", String.valueOf(logFileSize));  //파일 사이즈
            job.put("message_origin", selectedFile.getName());  //파일 이름
        } catch (Exception e) {
            return;
        }

        VolleyHttpRequest request = new VolleyHttpRequest(this, 7, job);
        request.send(new VolleyHttpRequest.ResponseCallback() {
            @Override
            public void onResponse(String response) {
            }
        });
    }

    /**
     * Sends reportMessage as a "text" message. The file message is sent only from this callback,
     * so it always follows the text message's response. A JSON error here drops both messages.
     */
    public void sendTextMessage(final String oauth_token) {
        JSONObject job = new JSONObject();

        try {
            job.put("from_user", userId);
            job.put("msg_type", "text");
            job.put("msg", reportMessage);

            job.put("oauth_token", oauth_token);

        } catch (Exception e) {
            return;
        }

        VolleyHttpRequest request = new VolleyHttpRequest(this, 7, job);
        request.send(new VolleyHttpRequest.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                sendFileMessage(oauth_token);
            }
        });
    }

    /**
     * Starts the three sends only when a token is obtained; without one the report ends as a
     * failed send. The text and file messages run alongside the direct upload and the report
     * upload, not after them.
     */
    public void authenticateAndSend() {
        AccessTokenRequester.requestNewAccessToken(this, TAG, new AccessTokenRequester.AccessTokenCallback() {
            @Override
            public void onResult(boolean success, String token) {
                if (success) {
                    try {
                        sendTextMessage(token);
                        sendLogFile();
                        uploadBugReport();
                    } catch (Exception e) {
                    }
                } else {
                    showSendResult(false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        try {
            // The owner authority comes from Preferences, where MainActivity stores it once a
            // connected owner app is found.
            userInfo = AppHelper.getUserInfo(this, Preferences.getOwnerAuthority(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result and a failed read both close the activity early.
        if (userInfo == null) {
            Toast.makeText(this, R.string.no_user_info_login, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        userId = userInfo.userId;

        messageInput = (EditText) findViewById(R.id.bugMessage);

        sendButton = (RelativeLayout) findViewById(R.id.sendBtn);
        // Empty input shows a prompt and stops. User info is read again on every click, so a
        // logout in the owner app since the screen opened is caught. Unlike in onCreate, a null
        // here keeps the screen open. If the read throws, the earlier userInfo value is kept.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageInput.getText().toString();
                if (message.length() == 0) {
                    Toast.makeText(BugReportActivity.this, R.string.bug_report_insert_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    userInfo = AppHelper.getUserInfo(BugReportActivity.this, Preferences.getOwnerAuthority(BugReportActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (userInfo == null) {
                    Toast.makeText(BugReportActivity.this, R.string.no_user_info_login, Toast.LENGTH_LONG).show();
                    return;
                }

                // Stored in a field because sendTextMessage and uploadBugReport both read it after
                // zipping. The layout is a fixed header line, the user's text, then the generated
                // body.
                reportMessage = "[오류보고 - PR Message]<br>\n" + message + "\n<br>" + buildReportBody();

                Log.d(TAG, "bugMessage = " + reportMessage);

                zipAndSend();

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
