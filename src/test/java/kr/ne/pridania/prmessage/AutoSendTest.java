/*
 * Runs PRSendService end to end under Robolectric and checks what it produced: the history rows on
 * the test CompanyServer and the MMS PDUs that Host.pdus reads from the cache directory. Each test
 * starts from Host's signed-in user. The send helper goes through the public start method and then
 * builds the service from the intent that call queued, since Robolectric records started services
 * without running them. The tests cover a name card with a resized picture plus the periodic check
 * message, a user the server refuses, and the foreground notification with its time limit.
 */
package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.File;
import java.time.Duration;

import kr.ne.pridania.prmessage.Service.PRSendService;
import kr.ne.pridania.prmessage.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class AutoSendTest {
    @Rule
    public final Host host = new Host();

    /**
     * Asserts that the start helper accepts the request, takes the started-service intent it
     * recorded, and runs create and one start command with start id 1.
     */
    private ServiceController<PRSendService> send(String number) {
        assertTrue(PRSendService.startSendPRMessage(host.context, "LTE", number, "receive"));
        Intent started = shadowOf(host.context).getNextStartedService();
        return Robolectric.buildService(PRSendService.class, started).create().startCommand(0, 1);
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void sendsNameCardMmsAndEveryNthTheCheckMessage() throws Exception {
        CompanyServer server = host.startServer();
        // A 2000 x 1500 picture must be scaled down; the expected 1280 x 960 below is a factor of
        // 0.64 on both sides, so the 4:3 shape is kept.
        host.readyToSend("안녕하세요", "프리다니아입니다", Host.image(host.context, 2000, 1500).getAbsolutePath());
        // The check message goes to 01099998888 with a count of "2", so only the second send in
        // this test also triggers it.
        host.db.upsertCheckMessage("01099998888", "2", null);

        send("010-2222-3333");
        Host.idleUntil(() -> server.histories.size() == 1 && host.pdus().size() == 1);
        // The number was given with dashes; the server's history row and the PDU must both carry
        // it with the dashes removed.
        assertEquals("01022223333", server.histories.get(0).optString("recipient"));
        assertEquals("user1", server.histories.get(0).optString("userid"));
        String pdu = host.pdus().get(0);
        assertTrue(pdu.contains("01022223333"));
        // The PDU is raw bytes read as ISO-8859-1, so Korean text is looked up through its UTF-8
        // bytes in the same encoding.
        assertTrue(pdu.contains(Host.latin("안녕하세요")));
        assertTrue(pdu.contains(Host.latin("프리다니아입니다")));
        // Finds the JPEG start-of-image marker in the PDU and decodes only the bounds from that
        // offset, which measures the attachment without decoding its pixels.
        int jpeg = pdu.indexOf("\u00ff\u00d8\u00ff");
        assertTrue(jpeg > 0);
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] bytes = pdu.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        android.graphics.BitmapFactory.decodeByteArray(bytes, jpeg, bytes.length - jpeg, bounds);
        assertEquals(1280, bounds.outWidth);
        assertEquals(960, bounds.outHeight);

        // The second send is the check count's multiple: the check message goes out too.
        send("01044445555");
        // Three PDUs in all: the first name card, the second name card, and the check message,
        // whose recipient is checked next.
        Host.idleUntil(() -> server.histories.size() == 2 && host.pdus().size() == 3);
        assertTrue(host.pdus().stream().anyMatch(p -> p.contains("01099998888")));
        assertEquals("OK", Preferences.getSendMessage(host.context));
    }

    @Test
    public void userWithoutSendPermissionGetsNoMms() throws Exception {
        CompanyServer server = host.startServer();
        // With sending disabled for user1 on the server, the service stops at the permission
        // check: the status text is the refusal, and no PDU or history row appears.
        server.setNamecardEnable("user1", false);
        host.readyToSend("안녕하세요", "", "");

        send("01022223333");
        Host.idleUntil(() -> "서버 - 발신 권한 없음".equals(Preferences.getSendMessage(host.context)));
        assertTrue(host.pdus().isEmpty());
        assertTrue(server.histories.isEmpty());
    }

    @Test
    public void serviceRunsInForegroundAndStopsWhenItsTimeRunsOut() {
        host.readyToSend("", "", "");
        // Started with only the action and no number, the service must still go to the foreground
        // with the PR message notification.
        ServiceController<PRSendService> service = Robolectric.buildService(PRSendService.class,
                new Intent("kr.ne.pridania.Service.action.send.NameCard")).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("PR 메시지", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.context.getString(R.string.pr_send), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Still running after 29 seconds and stopped by itself after 31, so the service's own time
        // limit lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
