/*
 * Builds the app information screen from activity_information. It fills the version line with
 * AppHelper's version name, and its bug report button opens BugReportActivity. BugReportTest
 * follows this path after reaching the screen through MainActivity's info menu.
 */
package kr.ne.pridania.prmessage.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.util.AppHelper;

/**
 * App information: the version, and the way to the bug report.
 */
public class PRInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        TextView versionText = (TextView) findViewById(R.id.versionText);
        // The version string resource takes the version name as its only format argument, so a
        // version name of "1.0" shows as the full localized line that BugReportTest compares.
        versionText.setText(getString(R.string.version, AppHelper.getVersionName(this)));

        findViewById(R.id.bugReportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The explicit intent is built from the outer activity, because inside the
                // listener "this" is the click listener, not a Context.
                startActivity(new Intent(PRInformationActivity.this, BugReportActivity.class));
            }
        });
    }
}
