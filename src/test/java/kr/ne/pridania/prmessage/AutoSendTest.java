package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import kr.ne.pridania.prmessage.Service.PRSendService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class AutoSendTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void endedCallSendsNameCardMms() throws Exception {
        ShadowLog.stream = System.out;
        CompanyServer server = host.startServer();
        server.setCheckMsgInfo("user1", "01099998888", "1");
        host.readyToSend("안녕하세요", "프리다니아입니다", "");

        assertTrue(PRSendService.startSendPRMessage(host.context, "LTE", "010-2222-3333", "receive"));
        Intent started = shadowOf(host.context).getNextStartedService();
        Robolectric.buildService(PRSendService.class, started).create().startCommand(0, 1);

        Host.idleUntil(() -> server.histories.size() == 1);
        assertEquals("01022223333", server.histories.get(0).optString("recipient"));
        Host.idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams() != null);
    }
}
