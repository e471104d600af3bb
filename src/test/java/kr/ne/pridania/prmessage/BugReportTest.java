/*
 * Walks the bug report path from MainActivity's info menu through PRInformationActivity to
 * BugReportActivity, and checks what reaches the test CompanyServer: a text message, a file
 * message naming the zipped log, a report row, and the uploaded zip. The second test covers a
 * server that refuses the user's password, and an owner app whose user row lacks the id and
 * password columns. Robolectric runs the activities, and Host supplies the signed-in user and the
 * content providers.
 */
package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import kr.ne.pridania.prmessage.UI.BugReportActivity;
import kr.ne.pridania.prmessage.UI.MainActivity;
import kr.ne.pridania.prmessage.UI.PRInformationActivity;
import kr.ne.pridania.prmessage.util.AppHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CompanyServer;
import standin.OwnerAppProvider;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void informationLeadsToBugReportWhichSendsEverything() throws Exception {
        CompanyServer server = host.startServer();
        host.readyToSend("안녕하세요", "프리다니아입니다", "");
        // Writes one log file in the app's logs directory; the report must zip it and upload it
        // under a name that starts with the user id.
        File logs = AppHelper.getLogsDir(host.context);
        logs.mkdirs();
        Files.write(new File(logs, "pr_log.txt").toPath(), "log line".getBytes(StandardCharsets.UTF_8));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activities MainActivity started during setup, so the next started activity is
        // the one the info menu item opens.
        shadowOf(host.context).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.menu_info);
        Intent info = shadowOf(host.context).getNextStartedActivity();
        PRInformationActivity information = Robolectric.buildActivity(PRInformationActivity.class, info).setup().get();
        assertEquals("버전 1.0", ((TextView) information.findViewById(R.id.versionText)).getText().toString());
        information.findViewById(R.id.bugReportBtn).performClick();
        Intent report = shadowOf(host.context).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());

        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
        activity.findViewById(R.id.sendBtn).performClick();
        // An empty message is refused with a toast and the screen stays open, so nothing is sent
        // yet.
        assertEquals(activity.getString(R.string.bug_report_insert_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.bugMessage)).setText("전송이 안 됩니다");
        activity.findViewById(R.id.sendBtn).performClick();
        // Sending runs off the main thread, so the loop waits until the screen has closed, the
        // server holds two messages, and it has one report row.
        Host.idleUntil(() -> activity.isFinishing() && server.bugMessages.size() == 2 && server.reports.size() == 1);

        assertEquals(activity.getString(R.string.sent), ShadowToast.getTextOfLatestToast());
        JSONObject text = server.bugMessages.get(0);
        assertEquals("text", text.getString("msg_type"));
        assertEquals("user1", text.getString("from_user"));
        assertTrue(text.getString("msg").contains("전송이 안 됩니다"));
        assertTrue(text.getString("msg").contains("제목 : 안녕하세요"));
        JSONObject file = server.bugMessages.get(1);
        assertEquals("file", file.getString("msg_type"));
        String zipName = file.getString("message_origin");
        // Only the ends of the zip name are checked: the user id with an underscore at the start,
        // and the log file name plus ".zip" at the end.
        assertTrue(zipName.startsWith("user1_") && zipName.endsWith("_pr_log.txt.zip"));
        // The report row names the same zip that the file message carried, which ties the two
        // requests together.
        assertEquals(zipName, server.reports.get(0).getString("logfile"));
        assertEquals("GOODTELECOM", server.reports.get(0).getString("package_name"));

        // The upload is stored under the rtc_log/ folder with that same name, and its first zip
        // entry must be the log file with its original text.
        byte[] zip = server.uploads.get("rtc_log/" + zipName);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("pr_log.txt", in.getNextEntry().getName());
            assertEquals("log line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** An older owner app whose row has no user id and password columns. */
    public static class OlderOwnerApp extends OwnerAppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only five columns, with no user id or password, so the app cannot read a complete
            // user from this row.
            MatrixCursor cursor = new MatrixCursor(new String[]{"isP", "company", "name", "phone", "cellphone"});
            cursor.addRow(new Object[]{"Y", "프리다니아", "홍길동", "0212345678", "01012345678"});
            return cursor;
        }
    }

    @Test
    public void refusedTokenEndsTheReportAndUnreadableUserClosesTheScreen() throws Exception {
        // The server knows user1 with the password "other", while the owner app holds "secret", so
        // the server refuses and the report ends with the failure toast.
        host.startServer().addUser("user1", "other");
        host.readyToSend("안녕하세요", "", "");
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.bugMessage)).setText("전송이 안 됩니다");
        activity.findViewById(R.id.sendBtn).performClick();
        Host.idleUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.send_fail), ShadowToast.getTextOfLatestToast());

        // Replaces the owner provider under the same authority; the next report screen finishes
        // during setup and shows the sign-in toast.
        Robolectric.setupContentProvider(OlderOwnerApp.class, Host.OWNER);
        BugReportActivity unreadable = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        assertTrue(unreadable.isFinishing());
        assertEquals(unreadable.getString(R.string.no_user_info_login), ShadowToast.getTextOfLatestToast());
    }
}
