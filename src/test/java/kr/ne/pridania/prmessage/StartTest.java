package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import kr.ne.pridania.prmessage.UI.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityStartsAndAsksForPermissions() {
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(PRApplication.getInstance());
        assertEquals("OFF", ((TextView) activity.findViewById(R.id.sendingOptionOnOFF)).getText().toString());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), next.getComponent().getClassName());
    }
}
