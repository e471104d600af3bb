/*
 * Decides whether a call event should trigger a PR message and then carries it out in a
 * short-lived foreground service. Callers use startSendPRMessage, which normalizes the number and
 * runs checkSendStatus's chain of filters against the stored SendSettings. Only when every filter
 * passes does it start the service with the send action and extras. onStartCommand arms a
 * 30-second stop timer and passes the intent to handleIntent. That either sends the saved message
 * through PRNameCardSender or opens PRManualSendActivity so the user can send it by hand. Each
 * refusing filter stores a short status text through Preferences.setSendMessage.
 */
package kr.ne.pridania.prmessage.Service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Calendar;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.UI.ManualSend.PRManualSendActivity;
import kr.ne.pridania.prmessage.db.CallDuplicateEntry;
import kr.ne.pridania.prmessage.db.CheckDuplicateDays;
import kr.ne.pridania.prmessage.db.MissedCallOption;
import kr.ne.pridania.prmessage.db.NameCardMessage;
import kr.ne.pridania.prmessage.db.NumberOption;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendContactOption;
import kr.ne.pridania.prmessage.db.SendModeOption;
import kr.ne.pridania.prmessage.db.SendOption;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.NotificationContext;
import kr.ne.pridania.prmessage.util.Preferences;

public class PRSendService extends Service {
    private static final String TAG = PRSendService.class.getSimpleName();

    /**
     * Holds at most one timer. startFinishTimer cancels the old one first, so each new start
     * command restarts the 30-second window. In AUTO mode this timer is what stops the service.
     */
    private CountDownTimer timeoutTimer;

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            Log.d(TAG, "cancelCheckCallTimeOut");
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * True when the database returns a block entry for this exact number string, which callers
     * pass in already filtered.
     */
    public static boolean isBlocklisted(Context context, String number) {
        PrDatabaseHelper dbHelper = new PrDatabaseHelper(context);
        boolean result = dbHelper.getBlockItem(number) != null;

        return result;
    }

    /**
     * Returns true when the number may be sent to, and then records a waiting window ending
     * checkDuplicateDays days from now. With 3 days and a call on Monday at 10:00, the entry ends
     * Thursday at 10:00. Calls before then return false, and the first call at or after that time
     * replaces the entry and returns true.
     */
    public static boolean checkDuplicationDay(Context context, SendSettings sendSettings, String number) {
        int checkDuplicateDays = sendSettings.checkDuplicateDays;
        Log.d(TAG, "checkDuplicationDay = " + checkDuplicateDays);

        // With the check switched off, nothing is read or recorded.
        if (sendSettings.checkDuplicateDays == CheckDuplicateDays.NONE.ordinal()) {
            return true;
        } else {
            try {
                PrDatabaseHelper dbHelper = new PrDatabaseHelper(context);
                CallDuplicateEntry callDuplicate = dbHelper.getCallDuplicate(number);

                Calendar calendarNow = Calendar.getInstance();
                long currentCalTime = calendarNow.getTimeInMillis();

                // Adds calendar days to the current time, so the window ends at the same clock
                // time and rolls over month ends.
                calendarNow.add(Calendar.DAY_OF_MONTH, checkDuplicateDays);
                long endTime = calendarNow.getTimeInMillis();

                CallDuplicateEntry callDuplicateEntry = new CallDuplicateEntry();
                callDuplicateEntry.phoneNumber = number;
                callDuplicateEntry.endTime = endTime;

                if (callDuplicate == null) {
                    dbHelper.insertCallDuplicate(callDuplicateEntry);
                    return true;
                } else {
                    // The stored window has ended, so the old entry is replaced with a fresh one
                    // counted from now.
                    if (currentCalTime >= callDuplicate.endTime) {
                        dbHelper.deleteCallDuplicate(number);
                        dbHelper.insertCallDuplicate(callDuplicateEntry);
                        return true;
                    } else {
                        Log.d(TAG, "this number is checkDupDayNum : " + callDuplicate);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checkDuplicationDay " + e.getMessage());
                // A database error counts as a duplicate, so the send is refused.
                return false;
            }

            return false;
        }
    }

    /**
     * from holds the call's network type, compared to the exact strings "VoIP" or "LTE"; any
     * other value passes only under VOIP_LTE.
     */
    public static boolean checkNumberOption(SendSettings sendSettings, String from) {
        int numberOption = sendSettings.numberOption;
        Log.d(TAG, "checkNumberOption = " + numberOption);

        if (numberOption == NumberOption.VOIP_LTE.ordinal()) {
            return true;
        } else if (numberOption == NumberOption.VOIP.ordinal()) {
            if (from.equals("VoIP")) {
                return true;
            }
        } else if (numberOption == NumberOption.LTE.ordinal()) {
            if (from.equals("LTE")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the number may receive a message. When the option is ON, every number
     * passes. Otherwise, numbers found in the phone's contacts are refused. A null cursor counts
     * as no contact, so the number passes.
     */
    public static boolean checkSendContactExistNumber(SendSettings sendSettings, Context context, String number) {
        int sendContactOption = sendSettings.sendContactOption;

        if (sendContactOption == SendContactOption.ON.ordinal()) {
            return true;
        } else {
            // Without READ_CONTACTS the lookup would throw SecurityException, so the send is
            // refused here instead.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "checkSendContactExistNumber permission not granted - " + android.Manifest.permission.READ_CONTACTS);
                return false;
            }

            // The number is URI-encoded so characters such as + or # stay inside the path segment
            // that PhoneLookup matches against contact numbers.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                try {
                    boolean hasContact = cursor.moveToFirst();

                    if (hasContact) {
                        return false;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return true;
    }

    /**
     * type is compared to the exact strings "receive" and "send". RECEIVE_SEND accepts any type,
     * and an unknown mode value accepts none.
     */
    public static boolean checkSendMode(SendSettings sendSettings, String type) {
        int sendMode = sendSettings.sendMode;
        Log.d(TAG, "checkSendMode = " + sendMode);

        if (sendMode == SendModeOption.RECEIVE_SEND.ordinal()) {
            return true;
        } else if (sendMode == SendModeOption.RECEIVE.ordinal()) {
            if (type.equals("receive")) {
                return true;
            }
        } else if (sendMode == SendModeOption.SEND.ordinal()) {
            if (type.equals("send")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the send filters in order and stops at the first failure, storing a short status text
     * for display. from is the call's network type and number the filtered phone number.
     * The duplicate check is last on purpose because it records the send, so a number refused by
     * any earlier filter is not put into a waiting period.
     */
    private static boolean checkSendStatus(Context context, String from, String number, String type) {
        Log.d(TAG, "checkSendStatus from = " + from + " ,number = " + number + " , type = " + type);

        if (!AppHelper.isKoreaNetwork(context)) {
            Log.d(TAG, "checkSendStatus ko isKoreaNetwork false");
            Preferences.setSendMessage(context, "네트워크 오류");
            return false;
        }

        boolean ownerApp = AppHelper.hasUserInfo(context, Preferences.getOwnerAuthority(context));
        if (!ownerApp) {
            Log.d(TAG, "checkSendStatus ownerApp is false");
            Preferences.setSendMessage(context, "로그인 오류");
            return false;
        }

        PrDatabaseHelper dbHelper = new PrDatabaseHelper(context);
        // Loaded once and shared by every filter below, so all of them judge the same settings
        // snapshot.
        SendSettings sendSettings = dbHelper.getNameCardSettings();

        if (isBlocklisted(context, number)) {
            Log.d(TAG, "checkSendStatus number = " + number + " is blocklist number");
            Preferences.setSendMessage(context, "Block 번호");
            return false;
        }

        try {
            if (!checkSendContactExistNumber(sendSettings, context, number)) {
                Log.d(TAG, "checkSendStatus checkSendContactExistNumber is false");
                Preferences.setSendMessage(context, "개인 연락처 전송옵션");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkSendStatus checkSendContactExistNumber is false by exception");
            return false;
        }

        boolean isCheckableNumberOption = checkNumberOption(sendSettings, from);
        if (!isCheckableNumberOption) {
            Log.d(TAG, "checkSendStatus checkNumberOption is false");
            Preferences.setSendMessage(context, "번호 옵션");
            return false;
        }

        // Missed calls are judged only by missedOption, and send mode is not consulted for them.
        if (type.equals("missed")) {
            Log.d(TAG, "missedOption " + sendSettings.missedOption);
            if (sendSettings.missedOption != MissedCallOption.ON.ordinal()) {
                Log.d(TAG, "checkSendStatus missedOption is false");
                Preferences.setSendMessage(context, "부재중 옵션");
                return false;
            }
        } else {
            if (!checkSendMode(sendSettings, type)) {
                Log.d(TAG, "checkSendStatus checkSendMode is false");
                Preferences.setSendMessage(context, "전송 모드");
                return false;
            }
        }

        if (!checkServiceDay(sendSettings)) {
            Log.d(TAG, "checkSendStatus checkServiceDay is false");
            Preferences.setSendMessage(context, "서비스 요일");
            return false;
        }

        if (!checkServiceTime(sendSettings)) {
            Log.d(TAG, "checkSendStatus checkServiceTime is false");
            Preferences.setSendMessage(context, "서비스 시간");
            return false;
        }

        if (!checkDuplicationDay(context, sendSettings, number)) {
            Log.d(TAG, "checkSendStatus checkDuplicationDay is false");
            Preferences.setSendMessage(context, "중복 체크");
            return false;
        }

        Log.e(TAG, "checkSendStatus Every Options OK...");

        return true;
    }

    public static boolean checkServiceDay(SendSettings sendSettings) {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d(TAG, "checkServiceDay Today(1~7, 1:sun, 2:mon...) : " + dayOfWeek);

        // Example: on Wednesday DAY_OF_WEEK is 4, so bit 4 of serviceDays decides the result.
        boolean result = isDayBitSet(sendSettings.serviceDays, dayOfWeek);
        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Compares whole hours, with both ends included. Start 9 and end 18 allow 9:00 through 18:59.
     * A range whose start is after its end matches no hour.
     */
    public static boolean checkServiceTime(SendSettings sendSettings) {
        int startTime = sendSettings.serviceStartTime;
        int endTime = sendSettings.serviceEndTime;
        Log.d(TAG, "checkServiceTime startTime = " + startTime + " , endTime = " + endTime);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Log.d(TAG, "hour (0~23) : " + hour);

        if(startTime <= hour && hour <= endTime) {
            return true;
        }

        return false;
    }

    // serviceDays keeps one bit per Calendar day of week
    private static boolean isDayBitSet(int serviceDays, int dayOfWeek) {
        // Calendar days run from 1 (Sunday) to 7 (Saturday), so bits 1 to 7 are used and bit 0 is
        // never read. For example, 124 (bits 2 to 6) enables Monday through Friday.
        int answer = (serviceDays >>(dayOfWeek)) & 1;

        if (answer == 1) {
            return true;
        }

        return false;
    }

    /**
     * Runs inside the service once the filters have passed. An empty message title returns without
     * stopping the service, which then waits for the 30-second timer.
     */
    private void requestSendNameCard(String number) {
        Log.d(TAG, "requestSendNameCard number = " + number);

        PrDatabaseHelper dbHelper = new PrDatabaseHelper(this);
        SendSettings sendSettings = dbHelper.getNameCardSettings();

        NameCardMessage nameCardMsgInfo = dbHelper.getNameCardMessage();
        if (nameCardMsgInfo == null || nameCardMsgInfo.title.isEmpty()) {
            Log.e(TAG, "requestSendNameCard NameCardMsgInfo is null....");
            return;
        }

        Log.d(TAG, "requestSendNameCard imgFilePath = " + nameCardMsgInfo.imgUri);

        // AUTO sends right away through PRNameCardSender. That sender repeats its own network and
        // login checks before contacting the server.
        if (sendSettings.sendOption == SendOption.AUTO.ordinal()) {
            Log.d(TAG, "requestSendNameCard sendOption is AUTO");

            PRNameCardSender nameCardSender = new PRNameCardSender(this);
            nameCardSender.sendNameCard(number, nameCardMsgInfo);

        } else {
            Log.d(TAG, "requestSendNameCard sendOption is MANUAL");

            Intent intent;
            intent = new Intent(this, PRManualSendActivity.class);
            // The number is the only data passed to the activity, under the key "params1".
            intent.putExtra("params1", number);

            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, which
            // has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Once the activity owns the manual send, the timer is cancelled and the service stops
            // right away.
            cancelTimeout();
            stopSelf();
        }
    }

    /**
     * Runs every filter in the caller's context before any service starts. A true result means
     * only that the service was asked to start, not that a message was sent.
     */
    public static boolean startSendPRMessage(Context context, String from, String number, String type) {
        String filteredNumber = AppHelper.filterPhoneNumber(number);

        boolean checkSendStatus = checkSendStatus(context, from, filteredNumber, type);
        if (checkSendStatus == false) {
            Log.e(TAG, "startActionSendPRMessage checkSendStatus is fail..");
            return false;
        }

        Intent intent = new Intent(context, PRSendService.class);
        intent.setAction("kr.ne.pridania.Service.action.send.NameCard");
        intent.putExtra("kr.ne.pridania.Service.extra.From", from);
        intent.putExtra("kr.ne.pridania.Service.extra.Number", filteredNumber);
        intent.putExtra("kr.ne.pridania.Service.extra.Type", type);

        // From Android O on, a background start must use startForegroundService, and the service
        // then calls startForeground in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        return true;
    }

    private void showForegroundNotification() {
        Notification notification =
                new NotificationContext(this)
                        .createBuilder("service_id")
                        .setContentTitle(getString(R.string.app_name))
                        .setTicker(getString(R.string.app_name))
                        .setContentText(getText(R.string.pr_send))
                        .setSmallIcon(R.drawable.ic_pr_logo)
                        .setOngoing(true)
                        .build();
        startForeground(19762, notification);
    }

    private void startFinishTimer() {
        cancelTimeout();

        // Runs for 30 seconds in one-second ticks that only log, then stops the service.
        timeoutTimer = new CountDownTimer(1000 * 30, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "onTick : " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Log.e(TAG, "startTimerForCRMFinish onFinished");
                stopSelf();
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started with intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "PRSendService onCreate");
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "PRSendService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand PRSendService");

        startFinishTimer();
        handleIntent(intent);

        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed, so an interrupted send is not retried.
        return Service.START_NOT_STICKY;
    }

    /**
     * Null intents and other actions are ignored. Only the number extra is read here, because from
     * and type were already used by the filters before the service started.
     */
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("kr.ne.pridania.Service.action.send.NameCard".equals(action)) {
                String number = intent.getStringExtra("kr.ne.pridania.Service.extra.Number");
                requestSendNameCard(number);
            }
        }
    }
}
