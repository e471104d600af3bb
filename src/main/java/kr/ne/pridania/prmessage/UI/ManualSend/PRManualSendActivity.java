/*
 * Hosts ManualSendFragment in a window that shows over the lock screen, dismisses the keyguard and
 * turns the screen on. onCreate sets those window flags and passes the launching intent's extras
 * to the fragment as its arguments, so "params1" must be in that intent. It then commits the
 * fragment and starts the auto-close timer. onDestroy clears the flags and cancels the timer, so a
 * leftover countdown does not call finish later.
 */
package kr.ne.pridania.prmessage.UI.ManualSend;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.prmessage.R;

/**
 *  명함을 수동으로 전송하는 화면
 *  60초가 지나면 자동으로 종료된다
 */

public class PRManualSendActivity extends androidx.appcompat.app.AppCompatActivity
{
	private static final String TAG = PRManualSendActivity.class.getSimpleName();

	private Class<? extends Fragment> fragmentClass;
	private CountDownTimer timeoutTimer;

	/**
	 * Nulling the field makes repeated calls harmless.
	 */
	private void cancelTimeout() {
		if(timeoutTimer != null) {
			Log.d(TAG, "cancelCheckCallTimeOut");
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * true adds the three window flags and false clears the same three.
	 */
	private void setDeviceAwake(boolean on) {
		final Window window = this.getWindow();

		if(on) {
			Log.d(TAG, "setDeviceAwake on");
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} else {
			Log.d(TAG, "setDeviceAwake off");
			window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate PRManualSendActivity");

		setContentView(R.layout.activity_name_card_manual_send);

		setDeviceAwake(true);

		Fragment fragment = null;

		try {

			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragmentClass = ManualSendFragment.class;
			fragment = fragmentClass.newInstance();
			fragment.setArguments(this.getIntent().getExtras());

			ft.replace(R.id.manualSendContainer, fragment);
			ft.commit();
			// Running the transaction now executes the fragment's onCreateView synchronously. If
			// the number is missing, finish has already been called before the timer below is
			// created; onDestroy then cancels that timer.
			getSupportFragmentManager().executePendingTransactions();

		} catch (Exception e) { }

		// Runs 60 * 1000 ms with 1000 ms ticks; onTick does nothing, so only onFinish matters.
		timeoutTimer = new CountDownTimer(60 * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				Log.e(TAG, "CountDownTimer onFinish - PRManualSendActivity auto finish");
				finish();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		setDeviceAwake(false);

		cancelTimeout();

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Log.d(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
