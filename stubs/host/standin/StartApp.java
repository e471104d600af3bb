/*
 * The README's start command (mvn -q test -Dtest=StartApp): hosts the app under Robolectric, as
 * Android would start it, with the stand-ins around it: the owner app with a signed-in user, the
 * company server holding that user and its check-message info, and the permissions granted
 * through TedPermissionActivity. It prints what the start shows and stores, then ends.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import kr.ne.pridania.prmessage.PRApplication;
import kr.ne.pridania.prmessage.db.CheckMessage;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Permissions;
import kr.ne.pridania.prmessage.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches the app's launcher activity under Robolectric with a signed-in owner user, granted
 * permissions and a company server, waits for the check message to be stored, then prints the
 * screen, toast and stored settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ownerAuthority = AppHelper.AppAuthority.AUTHORITY_GOODTELECOM.getAuthority();

        // The device's part: providers, a Korean network, the user's permission grant.
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        OwnerAppProvider owner = Robolectric.setupContentProvider(OwnerAppProvider.class, ownerAuthority);
        owner.signIn(true, "프리다니아", "홍길동", "0212345678", "01012345678", "user1", "secret");
        shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));

        CompanyServer server = CompanyServer.start();
        try {
            server.addUser("user1", "secret");
            server.setCheckMsgInfo("user1", "01099998888", "10");

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(launcher, launch).setup();
            Activity main = controller.get();
            // Robolectric records started activities instead of launching them, so the permission
            // screen is built here from the recorded intent.
            Intent permission = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(TedPermissionActivity.class, permission).setup();

            PrDatabaseHelper db = new PrDatabaseHelper(app);
            long end = System.currentTimeMillis() + 20000;
            while (db.getCheckMessage() == null && System.currentTimeMillis() < end) {
                // Robolectric's main looper runs queued tasks only when idled, unlike a device's,
                // so each pass idles it until the check message appears or 20 seconds pass.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Back from the permission screen, the main screen resumes.
            controller.pause().resume();

            System.out.println("application: " + PRApplication.getInstance().getClass().getName());
            System.out.println("main screen (" + main.getTitle() + "):");
            printTexts(main.getWindow().getDecorView());
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            String authority = Preferences.getOwnerAuthority(app);
            System.out.println("owner app: " + AppHelper.findOwnerAuthority(authority) + " (" + authority + ")");
            SendSettings s = db.getNameCardSettings();
            System.out.println("settings: numberOption=" + s.numberOption + " sendMode=" + s.sendMode
                    + " sendOption=" + s.sendOption + " missedOption=" + s.missedOption
                    + " serviceDays=" + s.serviceDays + " serviceTime=" + s.serviceStartTime + "~" + s.serviceEndTime
                    + " checkDuplicateDays=" + s.checkDuplicateDays + " sendContactOption=" + s.sendContactOption);
            CheckMessage check = db.getCheckMessage();
            System.out.println("check message: " + (check == null ? "none"
                    : "to " + check.getToNumber() + " every " + check.getCheckCount() + " sends"));
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
