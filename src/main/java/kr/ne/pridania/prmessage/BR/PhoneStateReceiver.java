/*
 * Converts telephony broadcasts into six call events for subclasses by tracking the previous call
 * state in static fields. onReceive either records the dialled number from a NEW_OUTGOING_CALL
 * broadcast, or maps the EXTRA_STATE string to a TelephonyManager state. It hands that state to
 * handleCallStateFromPie on API 28 and later, or to handleCallState before that. Both handlers
 * read lastState, isIncoming and callStartTime to classify the transition, fire the matching
 * abstract callback, and then store the new state, so the result depends on the order in which
 * broadcasts arrive.
 */
package kr.ne.pridania.prmessage.BR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

/**
 * Broadcast receiver to detect incoming and outgoing calls.
 * */
public abstract class PhoneStateReceiver extends BroadcastReceiver {
    private static final String TAG = PhoneStateReceiver.class.getSimpleName();
    /**
     * Public and static, so every receiver instance in the process shares it and outside code can
     * read it. It starts at IDLE, so the first RINGING or OFFHOOK counts as a change.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    /**
     * Holds the number from the last NEW_OUTGOING_CALL broadcast or, before Pie, from the last
     * ringing call. The pre-Pie handler reports this value instead of the number passed in for
     * OFFHOOK and IDLE.
     */
    private static String savedNumber;

    public void handleCallState(Context context, int state, String number) {
        if (lastState == state)   //No change, debounce extras
        {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:   //전화가 울릴때
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:   //전화를 받았을 때
                //Transition of ringing->offhook are pickups of incoming calls
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    // OFFHOOK reached from IDLE counts as an outgoing call, and the number
                    // reported is whatever savedNumber holds, normally set by an earlier
                    // NEW_OUTGOING_CALL broadcast.
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }

                break;

            case TelephonyManager.CALL_STATE_IDLE:  //END CALL
                //Went to idle from ringing
                // 부재중이면
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Example: RINGING then IDLE fires onMissedCall with the ringing start time.
                    // RINGING, then OFFHOOK, then IDLE instead reaches the isIncoming branch and
                    // fires onIncomingCallEnded.
                    onMissedCall(context, savedNumber, callStartTime);

                } else if (isIncoming) {    // 착신호일 때 ( 받은 호전화 )
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());

                } else {    // 발신호일 때 ( 걸은 전화 )
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());

                }
                break;
            default:
                break;
        }
        // Stored only after the callbacks, so lastState still holds the previous state while they
        // run.
        lastState = state;
    }

    public void handleCallStateFromPie(Context context, int state, String number) {

        Log.d(TAG, "onCallStateChangedFromPie state : " + state+ ", number : " + number);

        // Returns before lastState is updated, so a broadcast without a number leaves the previous
        // state in place for the next one.
        if(number == null) {
            return;
        }
        // Unlike handleCallState, there is no same-state check here, so a repeated state fires its
        // callback again. Every callback gets the number from this broadcast rather than
        // savedNumber.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:   //전화가 울릴때
                isIncoming = true;
                callStartTime = new Date();
                onIncomingCallReceived(context, number, callStartTime);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:   //전화를 받았을 때
                //Transition of ringing->offhook are pickups of incoming calls
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, number, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, number, callStartTime);
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:  //END CALL
                //Went to idle from ringing
                // 부재중이면
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, number, callStartTime);
                } else if (isIncoming) {    // 착신호일 때 ( 받은 호전화 )
                    onIncomingCallEnded(context, number, callStartTime, new Date());
                } else {    // 발신호일 때 ( 걸은 전화 )
                    onOutgoingCallEnded(context, number, callStartTime, new Date());
                }
                break;
            default:
                break;
        }
        lastState = state;
        Log.d(TAG, "lastState : " + lastState);
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast with no extras is dropped here, because both branches below read from
        // getExtras().
        if(intent == null ||intent.getExtras() == null) {
            Log.e(TAG, "onReceive intent is null" );
            return;
        }

        // A null action or a missing EXTRA_STATE throws a NullPointerException on the equals calls
        // below; the catch logs it and the broadcast is ignored.
        try {
            String action = intent.getAction();

            if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
                //Outgoing call
                savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
                // No callback fires here; the pre-Pie OFFHOOK handling later reads this number.
                Log.d(TAG, "NEW_OUTGOING_CALL savedNumber = " + savedNumber);
            } else{
                //Phone state change
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                Log.e(TAG, "PhonecallReceiver EXTRA_STATE : " + stateStr + ", number : " + number);

                // Unknown state strings stay CALL_STATE_IDLE and are handled as a call end.
                int state = TelephonyManager.CALL_STATE_IDLE;
                if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    state = TelephonyManager.CALL_STATE_IDLE;
                    Log.d(TAG, "CALL_STATE_IDLE");
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                    Log.d(TAG, "EXTRA_STATE_OFFHOOK");
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    state = TelephonyManager.CALL_STATE_RINGING;
                    Log.d(TAG, "CALL_STATE_RINGING");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handleCallStateFromPie(context, state, number);
                } else {
                    handleCallState(context, state, number);
                }
            }
        }
        catch(Exception e){
            Log.e(TAG, "onReceive " + e.getMessage());
        }
    }


    //Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    /**
     * start is the time OFFHOOK was reached, not when ringing began, because OFFHOOK resets
     * callStartTime.
     */
    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    /**
     * start is the time RINGING was seen; no end time is passed.
     */
    protected abstract void onMissedCall(Context ctx, String number, Date start);

}
