/*
 * Sends a saved name-card message as an MMS at the end of a chain of asynchronous server steps.
 * sendNameCard wraps one number in an array for sendNameCardMessage. That method checks the
 * message, the network and the user info, then asks for a fresh access token. The token callback
 * stores it in oauthToken and calls checkNameCardEnable, which asks the server whether this user
 * may send. Only a reply with code 200 and namecard_enable 1 starts the MMS thread, counts the
 * send for the periodic check message and posts a history record. Results are reported as status
 * text through Preferences.setSendMessage, not as return values.
 */
package kr.ne.pridania.prmessage.Service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.prmessage.db.CheckMessage;
import kr.ne.pridania.prmessage.db.NameCardMessage;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.network.AccessTokenRequester;
import kr.ne.pridania.prmessage.network.VolleyHttpRequest;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.FileLimits;
import kr.ne.pridania.prmessage.util.ImageResizer;
import kr.ne.pridania.prmessage.util.Preferences;
import kr.ne.pridania.prmessage.util.UserInfo;

import org.json.JSONObject;

public class PRNameCardSender {

    private static final String TAG = PRNameCardSender.class.getSimpleName();

    private final Context context;
    private PrDatabaseHelper dbHelper;
    /**
     * Stays null when AppHelper.getUserInfo throws in the constructor; sendNameCardMessage refuses
     * to go on while it is null.
     */
    private UserInfo userInfo = null;
    /**
     * Set by the token callback in sendNameCardMessage and then read by checkNameCardEnable and
     * sendNameCardHistory, which only run after that assignment.
     */
    private String oauthToken = "";

    public PRNameCardSender(Context context) {
        this.context = context;
        this.dbHelper = new PrDatabaseHelper(context) ;

        try {
            // Any failure is swallowed so construction always succeeds; the missing user is
            // reported later by sendNameCardMessage as a login error.
            userInfo = AppHelper.getUserInfo(context, Preferences.getOwnerAuthority(context));
        }  catch (Exception e) {
        }

        com.klinker.android.logger.Log.setDebug(true);
    }

    /**
     * Counts every server-approved send and sends a check message to the stored number on every
     * N-th send, where N is the stored check count. With a count of 5, sends 5, 10 and 15 trigger
     * it and the others only advance the counter.
     */
    private void sendPeriodicCheckMsg()  {
        int sentCnt = Preferences.getSendCount(context);
        sentCnt++;
        // The counter is saved before the check record is read, so it advances even when no check
        // message is configured.
        Preferences.setSendCount(context, sentCnt);

        CheckMessage checkMessage = dbHelper.getCheckMessage();
        if (checkMessage == null) {
            Log.e(TAG, "nameCardCheckMsgInfo is null");
            return;
        }

        String phoneNumber = checkMessage.getToNumber();
        String limit_cnt = checkMessage.getCheckCount();

        if (phoneNumber == null || limit_cnt == null) {
            return;
        }

        // Non-numeric text throws NumberFormatException here, which reaches the catch in
        // checkNameCardEnable after the MMS thread has started, so the history post is skipped.
        int nameCardCheckCnt = Integer.parseInt(limit_cnt);
        // Guards the modulo below: a count of zero would throw ArithmeticException, and a negative
        // count is logged and ignored as well.
        if (nameCardCheckCnt > 0) {
            if (sentCnt % nameCardCheckCnt == 0) {
                Log.d(TAG, "Send check PR Check msg. sentCnt : " + sentCnt);
                //send real Check MSG
                String fromNumber = userInfo.phoneNumber;
                // The timestamp string is stored in the check record and also passed as the first
                // Message argument, so the record and the sent message share one value.
                String messageId = String.valueOf(System.currentTimeMillis());

                dbHelper.upsertCheckMessage(null, null, messageId);

                Settings options = new Settings();
                options.setUseSystemSending(true);
                Transaction sender = new Transaction(context, options);

                Message data = new Message(messageId, phoneNumber, fromNumber);
                sender.sendNewMessage(data, 0);
            }
        } else {
            Log.e(TAG, "limit_cnt abnormal : " + nameCardCheckCnt);
        }
    }

    /**
     * Posts a JSON record of the send with the user, company, title, message and token. Only
     * numbers[0] is reported even when several recipients were passed. The response is ignored and
     * any failure is only logged.
     */
    private void sendNameCardHistory(final String numbers[], NameCardMessage nameCardMsgInfo) {
        Log.d(TAG, "sendNamecardHistory");

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userid", userInfo.userId);
            jsonRequest.put("recipient", numbers[0]);
            jsonRequest.put("company", userInfo.companyName);
            jsonRequest.put("title", nameCardMsgInfo.title);
            jsonRequest.put("message", nameCardMsgInfo.message);
            jsonRequest.put("oauth_token", oauthToken);

            VolleyHttpRequest httpRequest = new VolleyHttpRequest(context, 4, jsonRequest);
            httpRequest.send(new VolleyHttpRequest.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "error sendNamecardHistory " + e.getMessage());
        }
    }

        /**
         * Builds and sends the message on a new thread, so the image resizing and sending do not
         * run on the thread that delivered the server response.
         */
        private void sendRealMms(final String[] numbers, final NameCardMessage nameCardMsgInfo) {
        new Thread(new Runnable() {
            public void run() {
                Settings options = new Settings();
                options.setUseSystemSending(true);
                Transaction sender = new Transaction(context, options);

                // The title goes in as the Message subject argument and the body as its text, with
                // every number in the array as a recipient.
                Message data = new Message(nameCardMsgInfo.message, numbers, nameCardMsgInfo.title);

                try {
                    String imgFilePath = nameCardMsgInfo.imgUri;

                    // The image is optional. With no path, with empty resize output or with an
                    // exception while reading, the message still goes out as text.
                    if (imgFilePath != null && !imgFilePath.isEmpty()) {
                        File imageFile = new File(nameCardMsgInfo.imgUri);
                        ImageResizer imageResizer = new ImageResizer(context, Uri.fromFile(imageFile));
                        // Scales the picture to fit within 1280 by 1280 and to stay 5000 bytes
                        // under FileLimits.maxFileSize before it is decoded back into a Bitmap.
                        byte[] imageReadBytes = imageResizer.resizeToBytes(imageResizer.getWidth(), imageResizer.getHeight(), 1280, 1280, FileLimits.maxFileSize - 5000);

                        if (imageReadBytes != null && imageReadBytes.length > 0) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageReadBytes, 0, imageReadBytes.length);
                            data.setImage(bitmap);
                        } else {
                            Log.e(TAG, "<<<<<<<<<<<<<<<<<<<<< sendRealMMS Image process error >>>>>>>>>>>>>>>>>> ");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendRealMMS error " + e.getMessage());
                }

                sender.sendNewMessage(data, 0);
                // "OK" is written once sendNewMessage returns; it does not wait for any delivery
                // result.
                Preferences.setSendMessage(context, "OK");
            }
        }).start();
    }

    /**
     * Asks the server whether this user may send name cards, using the token that
     * sendNameCardMessage stored in oauthToken.
     */
    private void checkNameCardEnable(final String[] numbers, final NameCardMessage nameCardMsgInfo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userInfo.userId);
        params.put("oauth_token", oauthToken);

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(context, 5, params);
        httpRequest.send(new VolleyHttpRequest.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // Both values default to 0, so a reply missing either key is treated as a
                    // refusal.
                    int code = 0;
                    int namecard_enable = 0;

                    JSONObject jsonResonse = new JSONObject(response);
                    Log.d(TAG, "REQUEST_CHECK_NAMECARD_ENABLE = " + jsonResonse.toString(2));

                    if(jsonResonse.has("code")) {
                        code = jsonResonse.getInt("code");
                    }

                    if(jsonResonse.has("namecard_enable")) {
                        namecard_enable = jsonResonse.getInt("namecard_enable");
                    }

                    if (code == 200) {
                        if (namecard_enable == 1) {
                            // The MMS starts on its own thread first; the check-message count and
                            // the history post then run on this callback's thread.
                            sendRealMms(numbers, nameCardMsgInfo);

                            sendPeriodicCheckMsg();
                            sendNameCardHistory(numbers, nameCardMsgInfo);
                        } else {
                            Log.d(TAG, "checkNameCardEnable can not send PR Message by Server Disable");
                            Preferences.setSendMessage(context, "서버 - 발신 권한 없음");
                        }
                    } else {
                        Log.d(TAG, "checkNameCardEnable can not send PR Message by Code Error");
                        Preferences.setSendMessage(context, "서버 - 발신 권한 없음");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error REQUEST_CHECK_NAMECARD_ENABLE " + e.getMessage());
                }
            }
        });
    }

    public void sendNameCard(String number, NameCardMessage nameCardMessage) {
        String[] numbers = new String[1];
        numbers[0] = number;

        sendNameCardMessage(numbers, nameCardMessage);
    }

    public void sendNameCardMessage(final String[] numbers, final NameCardMessage nameCardMessage) {
        // A message with no title is rejected before any network call, and a status text is stored
        // for the UI.
        if (nameCardMessage == null || nameCardMessage.title == null || nameCardMessage.title.isEmpty()) {
            Log.e(TAG, "sendNameCardMessage nameCardMsgInfo is abnormal data");
            Preferences.setSendMessage(context, "PR 메시지 설정 오류");
            return;
        }

        if (!AppHelper.isKoreaNetwork(context)) {
            Log.d(TAG, "isKoreaNetwork false");
            Preferences.setSendMessage(context, "네트워크 오류");
            return;
        }

        if (userInfo == null) {
            Log.e(TAG, "CommUtils.getUserInfo is null");
            Preferences.setSendMessage(context, "로그인 오류");
            return;
        }

        // Each send asks for a new token. On failure, or on an exception thrown in the callback,
        // the flow ends with no status text written.
        AccessTokenRequester.requestNewAccessToken(context, TAG, new AccessTokenRequester.AccessTokenCallback() {
            @Override
            public void onResult(boolean isSuccess, String token) {
                try {
                    if (isSuccess) {
                        oauthToken = token;

                        checkNameCardEnable(numbers, nameCardMessage);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
