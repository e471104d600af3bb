/*
 * Shows the terms of use. The agree button stores the agreement in Preferences and then closes the
 * screen, so leaving the screen any other way, such as with the back button, stores nothing.
 */
package kr.ne.pridania.prmessage.UI;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.util.Preferences;

/**
 * Shows the terms of use; agreeing stores the agreement, which opens MainActivity's menus.
 */
public class PRTermAgreeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_agree);

        findViewById(R.id.agreeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written before finish(), so whatever reads it after this screen
                // closes already sees the agreement set.
                Preferences.setTermAgreed(PRTermAgreeActivity.this, true);
                finish();
            }
        });
    }
}
