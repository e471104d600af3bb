/*
 * Tests of the app's rule checks and small helpers, run with the ko-rKR qualifier so that resource
 * strings resolve to the Korean text the assertions compare. They cover the static send filters in
 * PRSendService and the phone-number, file-name and date formatting in AppHelper. They also cover
 * batch deletion of blocked numbers and the failure and success paths of the HTTP request and
 * access-token classes. Database and preference state comes from the Host rule, and a test that
 * needs the server starts it through host.startServer.
 */
package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kr.ne.pridania.prmessage.Service.PRSendService;
import kr.ne.pridania.prmessage.UI.block.BlockItem;
import kr.ne.pridania.prmessage.db.CallDuplicateEntry;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.network.AccessTokenRequester;
import kr.ne.pridania.prmessage.network.VolleyHttpRequest;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Preferences;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class RulesTest {
    @Rule
    public final Host host = new Host();

    /**
     * Sets only the two fields the filter test varies; every other field keeps SendSettings'
     * defaults.
     */
    private static SendSettings settings(int numberOption, int sendMode) {
        SendSettings settings = new SendSettings();
        settings.numberOption = numberOption;
        settings.sendMode = sendMode;
        return settings;
    }

    @Test
    public void numberOptionAndSendModeFilters() {
        // numberOption 0 accepts only VoIP calls and 1 only LTE calls, while 2 accepted even a
        // type named other.
        assertTrue(PRSendService.checkNumberOption(settings(0, 0), "VoIP"));
        assertFalse(PRSendService.checkNumberOption(settings(0, 0), "LTE"));
        assertTrue(PRSendService.checkNumberOption(settings(1, 0), "LTE"));
        assertFalse(PRSendService.checkNumberOption(settings(1, 0), "VoIP"));
        assertTrue(PRSendService.checkNumberOption(settings(2, 0), "other"));

        // sendMode 0 passes received calls and 1 outgoing ones; mode 2 is checked here only with
        // an outgoing call.
        assertTrue(PRSendService.checkSendMode(settings(0, 0), "receive"));
        assertFalse(PRSendService.checkSendMode(settings(0, 0), "send"));
        assertTrue(PRSendService.checkSendMode(settings(0, 1), "send"));
        assertFalse(PRSendService.checkSendMode(settings(0, 1), "receive"));
        assertTrue(PRSendService.checkSendMode(settings(0, 2), "send"));
    }

    @Test
    public void serviceDayBitsAndHoursFilters() {
        // Bits 1 to 7 of serviceDays follow Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7), so
        // today's bit alone passes. 0xFE sets bits 1 to 7; with today's bit cleared, every other
        // day is set and the check fails. On a Tuesday (3) that value is 0xFE & ~0x08 = 0xF6.
        Calendar now = Calendar.getInstance();
        SendSettings settings = new SendSettings();
        settings.serviceDays = 1 << now.get(Calendar.DAY_OF_WEEK);
        assertTrue(PRSendService.checkServiceDay(settings));
        settings.serviceDays = 0xFE & ~(1 << now.get(Calendar.DAY_OF_WEEK));
        assertFalse(PRSendService.checkServiceDay(settings));

        // A window whose start and end both equal the current hour accepts it, while a window
        // starting one hour from now and ending at 24 rejects it.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        settings.serviceStartTime = hour;
        settings.serviceEndTime = hour;
        assertTrue(PRSendService.checkServiceTime(settings));
        settings.serviceStartTime = hour + 1;
        settings.serviceEndTime = 24;
        assertFalse(PRSendService.checkServiceTime(settings));
    }

    @Test
    public void duplicateWindowRefusesRepeatsUntilItExpires() {
        SendSettings settings = new SendSettings();
        settings.checkDuplicateDays = 3;
        // The first call for a number passes and records an entry ending three days on; the
        // assertion allows two hours either side of that figure.
        assertTrue(PRSendService.checkDuplicationDay(host.context, settings, "01022223333"));
        long end = host.db.getCallDuplicate("01022223333").endTime;
        long threeDays = 3L * 24 * 60 * 60 * 1000;
        assertTrue(Math.abs(end - System.currentTimeMillis() - threeDays) < 2 * 60 * 60 * 1000);
        // A repeat inside the window is refused, while a different number is judged only on its
        // own entry.
        assertFalse(PRSendService.checkDuplicationDay(host.context, settings, "01022223333"));
        assertTrue(PRSendService.checkDuplicationDay(host.context, settings, "01044445555"));

        // An entry whose end time has passed no longer blocks: the call passes and the entry's end
        // is moved into the future again.
        host.db.deleteCallDuplicate("01022223333");
        CallDuplicateEntry expired = new CallDuplicateEntry();
        expired.phoneNumber = "01022223333";
        expired.endTime = System.currentTimeMillis() - 1;
        host.db.insertCallDuplicate(expired);
        assertTrue(PRSendService.checkDuplicationDay(host.context, settings, "01022223333"));
        assertTrue(host.db.getCallDuplicate("01022223333").endTime > System.currentTimeMillis());

        // With checkDuplicateDays 0 there is no window, so 01044445555, recorded just above,
        // passes again.
        settings.checkDuplicateDays = 0;
        assertTrue(PRSendService.checkDuplicationDay(host.context, settings, "01044445555"));
    }

    @Test
    public void sendChecksStopAtTheFirstFailureWithItsStatus() {
        // missedOption 0 and sendContactOption 0 are the off values the settings screen saves
        // (SettingScreensTest). Each refusal below stores its reason text in preferences, which is
        // compared after each call.
        SendSettings settings = host.readyToSend("안녕하세요", "", "");
        settings.missedOption = 0;
        settings.sendContactOption = 0;
        host.db.updateNameCardSettings(settings);

        // Without READ_CONTACTS the contact option refuses every number.
        assertFalse(PRSendService.startSendPRMessage(host.context, "LTE", "01022223333", "receive"));
        assertEquals("개인 연락처 전송옵션", Preferences.getSendMessage(host.context));
        shadowOf(host.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With contacts readable the contact check passes, and a missed call is refused because
        // the missed-call option is off.
        assertFalse(PRSendService.startSendPRMessage(host.context, "LTE", "01022223333", "missed"));
        assertEquals("부재중 옵션", Preferences.getSendMessage(host.context));

        // Signing the owner out makes a received call fail with the login-error text.
        host.owner.signOut();
        assertFalse(PRSendService.startSendPRMessage(host.context, "LTE", "01022223333", "receive"));
        assertEquals("로그인 오류", Preferences.getSendMessage(host.context));
        // With this operator set as well, the reason becomes the network-error text while the
        // owner is still signed out, so the network check runs before the login check.
        shadowOf((TelephonyManager) host.context.getSystemService(TelephonyManager.class)).setNetworkOperator("31026");
        assertFalse(PRSendService.startSendPRMessage(host.context, "LTE", "01022223333", "receive"));
        assertEquals("네트워크 오류", Preferences.getSendMessage(host.context));
        // None of the refused calls started the send service.
        assertNull(shadowOf(host.context).getNextStartedService());
    }

    @Test
    public void phoneNumbersFileNamesAndDates() {
        // filterPhoneNumber keeps digits, '*' and '#' and drops '+', spaces, parentheses and
        // hyphens. formatPhoneNumber strips hyphens, leaves a four-digit number ungrouped, and
        // splits an 11-digit mobile number 3-4-4.
        assertEquals("821012345678*#", AppHelper.filterPhoneNumber("+82 (10) 1234-5678*#"));
        assertEquals("1588", AppHelper.formatPhoneNumber("15-88"));
        assertEquals("010-1234-5678", AppHelper.formatPhoneNumber("01012345678"));
        // getFileExtension ignores the query and fragment and takes the text after the last dot of
        // the last path segment, so a dot only in a directory name gives an empty string.
        assertEquals("gz", AppHelper.getFileExtension("a/b.tar.gz?x=1#top"));
        assertEquals("", AppHelper.getFileExtension("dir.d/name"));

        // UTC and the Korean locale are fixed so the texts are exact. For this instant, which
        // falls on a Tuesday, formatDateTime gives seconds resolution and style 4 packs the same
        // instant into seventeen digits ending in the milliseconds 123. Style 1 gives the Korean
        // long date with its weekday.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.KOREA);
        long time = 1700000000123L;
        assertEquals("2023-11-14 22:13:20", AppHelper.formatDateTime(time));
        assertEquals("20231114221320123", AppHelper.formatDate(time, 4));
        assertEquals("2023년 11월 14일 화요일", AppHelper.formatDate(time, 1));
    }

    @Test
    public void severalBlockedNumbersAreDeletedAtOnce() {
        // Four numbers are stored so that one call with three of them must remove all three,
        // leaving only 2; a one-element array then empties the list.
        for (String number : new String[]{"1", "2", "3", "4"}) {
            BlockItem item = new BlockItem();
            item.number = number;
            host.db.insertBlockItem(item);
        }
        host.db.deleteBlockNumbers(new String[]{"1", "3", "4"});
        assertEquals(1, host.db.getBlockList().size());
        assertNotNull(host.db.getBlockItem("2"));
        host.db.deleteBlockNumbers(new String[]{"2"});
        assertTrue(host.db.getBlockList().isEmpty());
    }

    @Test
    public void requestsWithoutServerOrTokenFailThroughTheirCallbacks() throws Exception {
        List<String> answers = new ArrayList<>();
        // With no server listening, the callback receives a JSON error with code 505. It has
        // already run when send returns, since the answer is read without idling.
        VolleyHttpRequest request = new VolleyHttpRequest(host.context, 5, new java.util.HashMap<>());
        request.setTimeoutMs(15000);
        request.send(answers::add);
        assertEquals(505, new JSONObject(answers.get(0)).getInt("code"));

        List<String> results = new ArrayList<>();
        // With no owner authority stored, the token request fails at once with an empty token.
        // Once Host.OWNER is stored it goes to the network, so the result arrives later, with a
        // null token when nothing answers.
        AccessTokenRequester.requestNewAccessToken(host.context, "test", (ok, token) -> results.add(ok + ":" + token));
        assertEquals("false:", results.get(0));

        Preferences.setOwnerAuthority(host.context, Host.OWNER);
        AccessTokenRequester.requestNewAccessToken(host.context, "test", (ok, token) -> results.add(ok + ":" + token));
        Host.idleUntil(() -> results.size() == 2);
        assertEquals("false:null", results.get(1));

        // The server refuses user1 with password other and issues a token only once user1's
        // password is secret, so those are the credentials the stored authority sends. The token
        // is a random UUID, hence longer than 20 characters.
        host.startServer().addUser("user1", "other");
        AccessTokenRequester.requestNewAccessToken(host.context, "test", (ok, token) -> results.add(ok + ":" + token));
        Host.idleUntil(() -> results.size() == 3);
        assertEquals("false:null", results.get(2));
        host.server.addUser("user1", "secret");
        AccessTokenRequester.requestNewAccessToken(host.context, "test", (ok, token) -> results.add(ok + ":" + token));
        Host.idleUntil(() -> results.size() == 4);
        assertTrue(results.get(3).startsWith("true:") && results.get(3).length() > 20);
    }
}
