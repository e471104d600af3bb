package kr.ne.pridania.prmessage.UI;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.UI.block.BlockListFragment;
import kr.ne.pridania.prmessage.UI.namecard.NameCardFragment;
import kr.ne.pridania.prmessage.UI.namecard2.SendOptionFragment;

/**
 * Shows the settings screen that MainActivity's "target" extra names: 0 send options, 1 the name
 * card message, 2 the block list. The fragment's option menu and activity results reach it
 * through this activity.
 */
public class PRSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pr_setting);

        Fragment fragment;
        // A missing extra reads as -1. Any value other than 0, 1 or 2 closes the screen before any
        // fragment is added.
        switch (getIntent().getIntExtra("target", -1)) {
            case 0:
                fragment = new SendOptionFragment();
                setTitle(R.string.send_option_setting);
                break;
            case 1:
                fragment = new NameCardFragment();
                setTitle(R.string.message_setting);
                break;
            case 2:
                fragment = new BlockListFragment();
                setTitle(R.string.block_list_setting);
                break;
            default:
                // The return is required, since fragment has no value on this path.
                finish();
                return;
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The fragment is replaced rather than added, so the container only ever holds this
            // one fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingContainer, fragment)
                    .commit();
        }
    }
}
