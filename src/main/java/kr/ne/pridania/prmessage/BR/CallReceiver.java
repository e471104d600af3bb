/*
 * Turns the call lifecycle callbacks of PhoneStateReceiver into status reports through
 * AppHelper.sendCallStatus, and also starts PRSendService with the number and a type tag after an
 * answered incoming call, an outgoing call or a missed call. Each callback logs the event and
 * reports its own name as the status string. Only the three end-of-call paths call sendNameCard,
 * and they call it before the status report.
 */
package kr.ne.pridania.prmessage.BR;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import kr.ne.pridania.prmessage.Service.PRSendService;
import kr.ne.pridania.prmessage.util.AppHelper;

public class CallReceiver extends PhoneStateReceiver {
    private static final String TAG = CallReceiver.class.getSimpleName();

    private void sendNameCard(Context context, String number, String type) {
        // Rejects both a null reference and the four-letter string "null"; either case only logs
        // an error. An empty string is not rejected and is passed on.
        if (number != null && !number.equals("null")) {
            PRSendService.startSendPRMessage(context, "LTE", number, type);
        } else {
            Log.e(TAG,"requestSendNameCard number is null");
        }
    }

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
        Log.d(TAG, ctx.getPackageName() + " onIncomingCallReceived number " + number);
        AppHelper.sendCallStatus(ctx, "onIncomingCallReceived", number );
    }

    //Deals with actual pickup
    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        Log.d(TAG, ctx.getPackageName() + " onIncomingCallAnswered number " + number);
        AppHelper.sendCallStatus(ctx, "onIncomingCallAnswered", number );
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.d(TAG, ctx.getPackageName() + " onIncomingCallEnded number " + number);
        // The type tag is "receive" here, "send" after outgoing calls and "missed" after missed
        // ones.
        sendNameCard(ctx, number, "receive");
        AppHelper.sendCallStatus(ctx, "onIncomingCallEnded", number );
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Log.d(TAG, ctx.getPackageName() +" onOutgoingCallStarted number " + number);
        AppHelper.sendCallStatus(ctx, "onOutgoingCallStarted", number );
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.d(TAG, ctx.getPackageName() + " onOutgoingCallEnded number " + number);
        sendNameCard(ctx, number, "send");
        AppHelper.sendCallStatus(ctx, "onOutgoingCallEnded", number );
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.d(TAG, ctx.getPackageName() + " onMissedCall number " + number);
        sendNameCard(ctx, number, "missed");
        AppHelper.sendCallStatus(ctx, "onMissedCall", number );
    }
}
