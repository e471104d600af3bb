/*
 * Checks how phone calls turn into work. PHONE_STATE and NEW_OUTGOING_CALL broadcasts must start
 * PRSendService with the dash-free number and a type, and must report each call status to the
 * owner app, while a blocked number starts no service. The manual send screen is tried first with
 * no card stored, then with a card and sendOption 1, where the service opens the screen instead of
 * sending. The last test feeds call states straight into PhoneStateReceiver's state handling for
 * Android 9 and later and for earlier versions, through a subclass that records the inferred
 * events.
 */
package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.ne.pridania.prmessage.BR.PhoneStateReceiver;
import kr.ne.pridania.prmessage.Service.PRSendService;
import kr.ne.pridania.prmessage.UI.ManualSend.PRManualSendActivity;
import kr.ne.pridania.prmessage.UI.block.BlockItem;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class CallsTest {
    @Rule
    public final Host host = new Host();

    /**
     * Broadcasts the state with its number and idles the main looper, so the receiver has finished
     * before the test reads its effects.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        host.context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the explicit broadcasts sent to the owner app's package as "status number" strings,
     * in send order; each one must target ExternRequestProcessReceiver.
     */
    private List<String> ownerCallStatuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(host.context).getBroadcastIntents()) {
            if (intent.getComponent() != null && "kr.ne.pridania.goodtelecom".equals(intent.getComponent().getPackageName())) {
                assertEquals("kr.ne.pridania.BR.ExternRequestProcessReceiver", intent.getComponent().getClassName());
                statuses.add(intent.getStringExtra("callStatus") + " " + intent.getStringExtra("number"));
            }
        }
        return statuses;
    }

    @Test
    public void missedAndEndedOutgoingCallsReportStatusAndStartSending() {
        host.readyToSend("안녕하세요", "", "");

        // Ringing and then idle with no off-hook in between is a missed call, so the service gets
        // the number with type "missed".
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01022223333");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01022223333");
        Intent missed = shadowOf(host.context).getNextStartedService();
        assertEquals("01022223333", missed.getStringExtra("kr.ne.pridania.Service.extra.Number"));
        assertEquals("missed", missed.getStringExtra("kr.ne.pridania.Service.extra.Type"));

        // The outgoing number arrives first, with dashes. Off-hook and then idle end the call, and
        // the service gets the number without dashes and with type "send".
        host.context.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "010-4444-5555"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "010-4444-5555");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "010-4444-5555");
        Intent ended = shadowOf(host.context).getNextStartedService();
        assertEquals("01044445555", ended.getStringExtra("kr.ne.pridania.Service.extra.Number"));
        assertEquals("send", ended.getStringExtra("kr.ne.pridania.Service.extra.Type"));

        // The owner app receives four statuses, two per call, each with the number exactly as the
        // broadcast carried it, so the outgoing one keeps its dashes.
        assertEquals(List.of("onIncomingCallReceived 01022223333", "onMissedCall 01022223333",
                "onOutgoingCallStarted 010-4444-5555", "onOutgoingCallEnded 010-4444-5555"), ownerCallStatuses());
    }

    @Test
    public void blockedNumberStartsNothing() {
        host.readyToSend("안녕하세요", "", "");
        BlockItem item = new BlockItem();
        item.number = "01022223333";
        // Puts the caller's number on the block list, so the missed call below stops at the block
        // check.
        host.db.insertBlockItem(item);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01022223333");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01022223333");

        // No service is started and the last status reads "Block 번호", yet the owner app still got
        // both call statuses, ringing and missed.
        assertNull(shadowOf(host.context).getNextStartedService());
        assertEquals("Block 번호", Preferences.getSendMessage(host.context));
        assertEquals(2, ownerCallStatuses().size());
    }

    @Test
    public void manualSendShowsTheCardAndSendsRegistersOrCancels() throws Exception {
        // Opened before any name card is stored, the screen shows the number and sends nothing.
        PRManualSendActivity empty = Robolectric.buildActivity(PRManualSendActivity.class,
                new Intent().putExtra("params1", "01022223333")).setup().get();
        // With no card stored, the screen still shows the number with dashes; sending fails with a
        // toast and the screen stays open.
        assertEquals("010-2222-3333", ((TextView) empty.findViewById(R.id.sendNumberTextView)).getText().toString());
        empty.findViewById(R.id.sendNameCardBtn).performClick();
        assertEquals(empty.getString(R.string.send_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        CompanyServer server = host.startServer();
        // readyToSend returns the settings it stored. Setting sendOption to 1 and writing it back
        // makes the service open the manual screen instead of sending.
        SendSettings settings = host.readyToSend("안녕하세요", "프리다니아입니다", Host.image(host.context, 64, 48).getAbsolutePath());
        settings.sendOption = 1;
        host.db.updateNameCardSettings(settings);

        // The service is started with a number but no type, and it must answer by starting
        // PRManualSendActivity. That intent is reused for two screens below.
        Robolectric.buildService(PRSendService.class, new Intent("kr.ne.pridania.Service.action.send.NameCard")
                .putExtra("kr.ne.pridania.Service.extra.Number", "01022223333")).create().startCommand(0, 1);
        Intent manual = shadowOf(host.context).getNextStartedActivity();
        assertEquals(PRManualSendActivity.class.getName(), manual.getComponent().getClassName());

        PRManualSendActivity screen = Robolectric.buildActivity(PRManualSendActivity.class, manual).setup().get();
        assertEquals("010-2222-3333", ((TextView) screen.findViewById(R.id.sendNumberTextView)).getText().toString());
        assertEquals("안녕하세요", ((TextView) screen.findViewById(R.id.nameCardTitle)).getText().toString());
        assertEquals("프리다니아입니다", ((TextView) screen.findViewById(R.id.nameCardContent)).getText().toString());
        assertTrue(((ImageView) screen.findViewById(R.id.nameCardImage)).isShown());
        // Sending closes the screen at once, while the MMS and the server's history row arrive
        // later off the main thread.
        screen.findViewById(R.id.sendNameCardBtn).performClick();
        assertTrue(screen.isFinishing());
        Host.idleUntil(() -> server.histories.size() == 1 && host.pdus().size() == 1);
        assertTrue(host.pdus().get(0).contains("01022223333"));

        PRManualSendActivity second = Robolectric.buildActivity(PRManualSendActivity.class, manual).setup().get();
        // Registering the number stores a block item and keeps the screen open; only the cancel
        // button closes it.
        second.findViewById(R.id.registerBlockNumBtn).performClick();
        assertEquals("01022223333", host.db.getBlockItem("01022223333").number);
        assertFalse(second.isFinishing());
        second.findViewById(R.id.cancelBtn).performClick();
        assertTrue(second.isFinishing());
    }

    /** Records which call events PhoneStateReceiver infers. */
    private static class Recorder extends PhoneStateReceiver {
        final List<String> events = new ArrayList<>();
        @Override protected void onIncomingCallReceived(Context c, String n, Date s) { events.add("ringing " + n); }
        @Override protected void onIncomingCallAnswered(Context c, String n, Date s) { events.add("answered " + n); }
        @Override protected void onIncomingCallEnded(Context c, String n, Date s, Date e) { events.add("incomingEnded " + n); }
        @Override protected void onOutgoingCallStarted(Context c, String n, Date s) { events.add("outgoing " + n); }
        @Override protected void onOutgoingCallEnded(Context c, String n, Date s, Date e) { events.add("outgoingEnded " + n); }
        @Override protected void onMissedCall(Context c, String n, Date s) { events.add("missed " + n); }
    }

    @Test
    public void phoneStatesBecomeCallEvents() {
        // Calls the state handlers directly, with a state code and the number a broadcast would
        // carry, so no broadcast or looper is involved.
        Recorder recorder = new Recorder();
        int ringing = TelephonyManager.CALL_STATE_RINGING, offhook = TelephonyManager.CALL_STATE_OFFHOOK, idle = TelephonyManager.CALL_STATE_IDLE;
        recorder.handleCallStateFromPie(host.context, ringing, "1");
        recorder.handleCallStateFromPie(host.context, offhook, "1");
        recorder.handleCallStateFromPie(host.context, idle, "1");
        // Number 1 rings, is answered, and ends as an incoming call. An off-hook with no number
        // then adds no event, and the off-hook with "2" that follows starts an outgoing call,
        // which idle ends. Number 3 rings and goes idle without an answer, which is a missed call.
        recorder.handleCallStateFromPie(host.context, offhook, null);
        recorder.handleCallStateFromPie(host.context, offhook, "2");
        recorder.handleCallStateFromPie(host.context, idle, "2");
        recorder.handleCallStateFromPie(host.context, ringing, "3");
        recorder.handleCallStateFromPie(host.context, idle, "3");
        assertEquals(List.of("ringing 1", "answered 1", "incomingEnded 1", "outgoing 2", "outgoingEnded 2",
                "ringing 3", "missed 3"), recorder.events);

        // Before Android 9 a repeated state is dropped and the saved number is used.
        recorder.events.clear();
        // Earlier path: the second ringing, with 5, repeats the state and is dropped. The off-hook
        // and idle calls carry no number, so both use the saved 4, giving answered and then ended
        // for the same incoming call.
        recorder.handleCallState(host.context, ringing, "4");
        recorder.handleCallState(host.context, ringing, "5");
        recorder.handleCallState(host.context, offhook, null);
        recorder.handleCallState(host.context, idle, null);
        assertEquals(List.of("ringing 4", "answered 4", "incomingEnded 4"), recorder.events);
    }
}
