/*
 * Robolectric tests of the main screen's start-up and menu buttons. In the granted and denied
 * tests, MainActivity's setup starts TedPermissionActivity, and permissionScreen builds that
 * screen from the recorded intent to drive the permission flow to its end. The granted path is
 * checked against the local HTTPS server from CompanyServer and the database and preferences
 * reached through the Host rule. The menu test follows the term-agreement gate, then the target
 * number each button passes to PRSettingActivity.
 */
package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gun0912.tedpermission.TedPermissionActivity;

import kr.ne.pridania.prmessage.UI.MainActivity;
import kr.ne.pridania.prmessage.UI.PRSettingActivity;
import kr.ne.pridania.prmessage.UI.PRTermAgreeActivity;
import kr.ne.pridania.prmessage.UI.block.BlockListFragment;
import kr.ne.pridania.prmessage.UI.namecard.NameCardFragment;
import kr.ne.pridania.prmessage.UI.namecard2.SendOptionFragment;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.util.Permissions;
import kr.ne.pridania.prmessage.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    /**
     * Robolectric only records an activity start. This helper asserts that the recorded intent
     * targets TedPermissionActivity, then builds the screen from that same intent so the
     * permission flow runs, and returns it so results can be fed in.
     */
    private TedPermissionActivity permissionScreen() {
        Intent next = shadowOf(host.context).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TedPermissionActivity.class, next).setup().get();
    }

    @Test
    public void grantedStartConnectsOwnerAppAndStoresSettings() throws Exception {
        // The check-message values are registered for user1, and the test expects these same two
        // values back from the database.
        CompanyServer server = host.startServer();
        server.setCheckMsgInfo("user1", "01099998888", "10");
        // Granting every required permission before setup is what sends the flow down the granted
        // branch rather than the denied one tested below.
        shadowOf(host.context).grantPermissions(Permissions.getRequiredPermissions(host.context));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(PRApplication.getInstance());
        permissionScreen();

        assertEquals(Host.OWNER, Preferences.getOwnerAuthority(host.context));
        assertEquals("파트너앱과 연결되었습니다.", ShadowToast.getTextOfLatestToast());
        // A fresh start leaves exactly one name-card row, with an empty title and default settings
        // whose end hour is 24.
        assertEquals(1, host.db.getNameCardCount());
        assertEquals("", host.db.getNameCardMessage().title);
        assertEquals(24, host.db.getNameCardSettings().serviceEndTime);
        // The check message comes from the server through a background request, so the test idles
        // until the row exists instead of asserting at once.
        Host.idleUntil(() -> host.db.getCheckMessage() != null);
        assertEquals("01099998888", host.db.getCheckMessage().getToNumber());
        assertEquals("10", host.db.getCheckMessage().getCheckCount());

        // The label reads OFF with the default settings. Storing only the Monday bit (1 << 2,
        // Calendar.MONDAY) and cycling pause/resume turns it ON whatever day the test runs, so the
        // label is read again from the stored settings on resume.
        TextView onOff = main.get().findViewById(R.id.sendingOptionOnOFF);
        assertEquals("OFF", onOff.getText().toString());
        SendSettings settings = host.db.getNameCardSettings();
        settings.serviceDays = 1 << 2;
        host.db.updateNameCardSettings(settings);
        main.pause().resume();
        assertEquals("ON", onOff.getText().toString());
    }

    @Test
    public void deniedPermissionsCloseTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TedPermissionActivity permission = permissionScreen();
        // The rationale comes first; its one button asks Android for the permissions.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the posted click, which issues the permission request whose request code the
        // shadow records for the call below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String[] asked = Permissions.getRequiredPermissions(host.context);
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Robolectric gives no system answer, so the test calls the callback itself with the
        // recorded request code and one DENIED entry per permission.
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode, asked, denied);

        // Denying all of them must show the permission-failure toast and finish MainActivity, not
        // just the permission screen.
        assertEquals(host.context.getString(R.string.pr_fail_by_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuButtonsOpenTermsUntilAgreedThenTheirSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup has already recorded the permission screen's start; clearing it makes the next
        // recorded start the one caused by a button click.
        shadowOf(host.context).clearNextStartedActivities();
        int[] buttons = {R.id.sendOptionSettingBtn, R.id.messageSettingBtn, R.id.sendBlockListSettingBtn};
        for (int button : buttons) {
            main.findViewById(button).performClick();
            assertEquals(PRTermAgreeActivity.class.getName(),
                    shadowOf(host.context).getNextStartedActivity().getComponent().getClassName());
        }

        // Agreeing saves the flag in preferences and closes the terms screen, after which the same
        // buttons lead to their settings instead.
        PRTermAgreeActivity terms = Robolectric.buildActivity(PRTermAgreeActivity.class).setup().get();
        terms.findViewById(R.id.agreeBtn).performClick();
        assertTrue(Preferences.isTermAgreed(host.context));
        assertTrue(terms.isFinishing());

        // Button i passes target i (0, 1 or 2), and PRSettingActivity places the matching fragment
        // in settingContainer: send options, name-card message, block list.
        // SettingScreensTest.open uses the same numbers.
        Class<?>[] screens = {SendOptionFragment.class, NameCardFragment.class, BlockListFragment.class};
        for (int target = 0; target < 3; target++) {
            main.findViewById(buttons[target]).performClick();
            Intent next = shadowOf(host.context).getNextStartedActivity();
            assertEquals(PRSettingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(target, next.getIntExtra("target", -1));
            PRSettingActivity setting = Robolectric.buildActivity(PRSettingActivity.class, next).setup().get();
            assertEquals(screens[target], setting.getSupportFragmentManager().findFragmentById(R.id.settingContainer).getClass());
        }
    }
}
