/*
 * Entry screen that first requests the required permissions. Only after they are granted does it
 * report the owner-app connection, ask for battery-optimization exemption and seed default
 * settings; denial closes the screen. Menu buttons open PRSettingActivity with a numeric target,
 * or the terms screen until terms are agreed. Each resume refreshes the ON/OFF send label from
 * stored settings. dbHelper is created in onCreate before any of these read it.
 */
package kr.ne.pridania.prmessage.UI;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.network.AccessTokenRequester;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Permissions;
import kr.ne.pridania.prmessage.util.Preferences;

public class MainActivity extends AppCompatActivity   {
    private static final String TAG = MainActivity.class.getSimpleName();

    private PrDatabaseHelper dbHelper;

    /**
     * Only on API 23 and later: if this package is not exempt from battery optimization, it opens
     * the system exemption request for the package. An exception while starting that screen is
     * caught and logged. Runs after each grant of permissions.
     */
    private void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            Log.d(TAG, "isIgnoringBatteryOptimizations = " + pm.isIgnoringBatteryOptimizations(packageName));
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Log.d(TAG, "now battery optimization off.. need to on");
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR checkBatteryOptimization " + e.getMessage());
                }
            }
        }
    }

    private void requestPermissions() {
        String[] permissions = Permissions.getRequiredPermissions(MainActivity.this);
        // The grant callback runs the three setup steps in order. The connection check comes first
        // so an owner authority is stored before settings are synced.
        AppHelper.requestPermissions(MainActivity.this, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                showConnectionStatus();
                checkBatteryOptimization();
                initSettings();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(MainActivity.this, R.string.pr_fail_by_permission, Toast.LENGTH_SHORT).show();
                finish();
            }
        }, getString(R.string.pr_fail_by_permission2), permissions);
    }

    /**
     * Tries each AppAuthority in declaration order and returns the first for which getUserInfo
     * gives a non-null result. An exception counts as no match, and null means none matched.
     */
    private AppHelper.AppAuthority findOwnerAuthority() {
        for (AppHelper.AppAuthority authority : AppHelper.AppAuthority.values()) {
            try {
                if (AppHelper.getUserInfo(MainActivity.this, authority.getAuthority()) != null) return authority;
            } catch (Exception e) {
                Log.e(TAG, "findOwnerAuthority err : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Defaults and an empty name card message are inserted only when no name card row exists, so
     * they are seeded once and later runs keep the stored values. A sync failure is only printed.
     */
    private void initSettings() {
        if (dbHelper.getNameCardCount() == 0) {
            dbHelper.insertDefaultSettings();
            dbHelper.insertEmptyNameCardMessage();
        }

        try {
            AccessTokenRequester.syncCheckMsgInfo(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored authority, it searches for one and stores the first match for later screens.
     * With a stored authority, it only checks whether user info is present and picks the message
     * to match. The toast text is the app's display name followed by a Korean suffix.
     */
    private void showConnectionStatus() {
        String currentOwnerAuthority = Preferences.getOwnerAuthority(this);
        Toast toast = null;
        if (currentOwnerAuthority == null) {
            AppHelper.AppAuthority findedOwner = findOwnerAuthority();
            if (findedOwner == null) {
                Log.e(TAG, "can not find Owner Application");
                toast = Toast.makeText(this, R.string.no_user_info_login, Toast.LENGTH_SHORT);
            } else {
                Preferences.setOwnerAuthority(this, findedOwner.getAuthority());
                toast = Toast.makeText(this, findedOwner.getDisplayName() + "과 연결되었습니다.", Toast.LENGTH_SHORT);
            }
        } else {
            Log.d(TAG, "current ownerAuthority : " + currentOwnerAuthority);
            String authorityName = AppHelper.findOwnerAuthority(currentOwnerAuthority);
            String message = "과 연결되었습니다.";
            if (!AppHelper.hasUserInfo(this, currentOwnerAuthority)) {
                Log.e(TAG, "owner app log-off status");
                message = "과 연결 할 수 없습니다.\n앱 설치 또는 로그인 상태 확인 바랍니다.";
            }
            toast = Toast.makeText(this, authorityName + message, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private void refreshSendingOption() {
        SendSettings op = dbHelper.getNameCardSettings();

        TextView sendingOptionTextView = (TextView) findViewById(R.id.sendingOptionOnOFF);
        // Shows OFF only when no service-day bit is set; any nonzero mask shows ON.
        sendingOptionTextView.setText(op.serviceDays == 0 ? "OFF" : "ON");
    }

    /**
     * Until the terms are agreed, every button opens the agreement screen. After that, the three
     * buttons map to targets 1, 0 and 2, passed as the "target" extra. Any other id leaves -1 and
     * does nothing.
     */
    public void onClickMainMenu(View v) {
        if (!Preferences.isTermAgreed(this)) {
            startActivity(new Intent(this, PRTermAgreeActivity.class));
            return;
        }

        int id = v.getId();
        int target = -1;

        switch(id) {
            case R.id.messageSettingBtn: // 전송 메세지설정
                target = 1;
                break;
            case R.id.sendOptionSettingBtn: //전송 옵션설정
                target = 0;
                break;
            case R.id.sendBlockListSettingBtn:
                target = 2;
                break;
        }

        if (target == -1) {
            return;
        }

        Intent intent = new Intent(this, PRSettingActivity.class);
        intent.putExtra("target", target);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = new PrDatabaseHelper(this);

        setContentView(R.layout.activity_main);

        requestPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_info) {
            Intent intent = new Intent(this, PRInformationActivity.class);
            startActivity(intent);
            return true;
        }

        // Returns true for every item, so unrecognised items are also reported as handled.
        return true;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so returning from the settings screen shows the current state.
        refreshSendingOption();
    }
}
