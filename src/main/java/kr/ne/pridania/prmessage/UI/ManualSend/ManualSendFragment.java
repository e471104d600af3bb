/*
 * Shows a manual name-card send screen for one phone number, which arrives in the fragment
 * arguments under "params1". The screen displays that number formatted, along with the stored name
 * card's title, message and optional image, and offers send, cancel and block-number actions.
 * onCreate builds the database helper. onCreateView then runs findViews, setListeners and bindData
 * in that order, because views must be found before listeners and data attach to them. One shared
 * click listener dispatches by view id; send and cancel finish the host activity, while
 * registering a block leaves the screen open.
 */
package kr.ne.pridania.prmessage.UI.ManualSend;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import kr.ne.pridania.prmessage.GlideBridge;
import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.Service.PRNameCardSender;
import kr.ne.pridania.prmessage.UI.block.BlockItem;
import kr.ne.pridania.prmessage.db.NameCardMessage;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.util.AppHelper;

public class ManualSendFragment extends Fragment
{
	private static final String TAG = ManualSendFragment.class.getSimpleName();

	private PrDatabaseHelper dbHelper;

	private View rootView;
	private TextView numberView;
	private TextView titleView;
	private TextView contentView;
	private ImageView imageView;

	private RelativeLayout sendButton;
	private RelativeLayout cancelButton;
	private LinearLayout registerButton;

	/**
	 * Set once from the arguments; every action on this screen uses this number.
	 */
	private String sendNumber;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new PrDatabaseHelper(this.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_namecard_manual_send, container, false);

		//전달된 값 받기
		final Bundle args = this.getArguments();
		if(args != null) {
			sendNumber = args.getString("params1", null);
		}

		// Finishing the activity and returning no view skips findViews, setListeners and bindData,
		// so none of the later code runs without a number.
		if(sendNumber == null) {
			Log.e(TAG, "PRManualSendFragment sendNumber is null.. ");
			this.getActivity().finish();
			return null;
		}
		
		findViews();
		setListeners();
		bindData();
		return rootView;
	}

	/**
	 * Shared by all three buttons; the switch tells them apart by the clicked view's id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.sendNameCardBtn:
					requestSendNameCard();
					break;
				case R.id.cancelBtn:
					ManualSendFragment.this.getActivity().finish();
					break;
				case R.id.registerBlockNumBtn:
					registerBlockNumber();
					break;
			}
		}
	};


	/**
	 * Inserts a block entry only when the number has none, stamping registeredTime with the
	 * current UTC time formatted as text. Both branches show the same "registered" toast, so a
	 * number already on the list gets that message without a second insert.
	 */
	private void registerBlockNumber() {

		BlockItem item = dbHelper.getBlockItem(sendNumber);
		if(item == null) {
			item = new BlockItem();
			item.number = sendNumber;
			item.registeredTime = AppHelper.formatDateTime(AppHelper.getUtcTimeMillis());

			dbHelper.insertBlockItem(item);

			Toast.makeText(this.getContext(), R.string.registered, Toast.LENGTH_SHORT).show();
			Log.d(TAG, "registeBlockNumber");
		} else {
			Toast.makeText(this.getContext(), R.string.registered, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Re-reads the name card from the database at send time rather than reusing what bindData
	 * displayed. It refuses with a failure toast when no card exists or its title is empty.
	 */
	private void requestSendNameCard() {
		Log.d(TAG, "requestSendNameCard number = " + this.sendNumber);

        NameCardMessage msgInfo = dbHelper.getNameCardMessage();
        if(msgInfo == null || msgInfo.title.isEmpty()) {
            Log.e(TAG, "requestSendNameCard PRMsgInfo title is null....");
            Toast.makeText(this.getContext(), R.string.send_fail, Toast.LENGTH_SHORT).show();
            return;
        }

		// The "sent" toast and finish follow this call directly.
		new PRNameCardSender(this.getContext()).sendNameCard(this.sendNumber, msgInfo);

		Toast.makeText(this.getContext(), R.string.sent, Toast.LENGTH_SHORT).show();
		Log.d(TAG, "requestSendNameCard");

		this.getActivity().finish();
	}

	/**
	 * The casts must match the layout's view types: send and cancel are RelativeLayouts, register
	 * is a LinearLayout.
	 */
	private void findViews() {
		this.numberView = (TextView) this.rootView.findViewById(R.id.sendNumberTextView);

		this.sendButton = (RelativeLayout) this.rootView.findViewById(R.id.sendNameCardBtn);
		this.cancelButton = (RelativeLayout) this.rootView.findViewById(R.id.cancelBtn);
		this.registerButton = (LinearLayout) this.rootView.findViewById(R.id.registerBlockNumBtn);

		this.titleView = (TextView) this.rootView.findViewById(R.id.nameCardTitle);
		this.contentView = (TextView) this.rootView.findViewById(R.id.nameCardContent);
		this.imageView = (ImageView) this.rootView.findViewById(R.id.nameCardImage);
	}

	private void setListeners() {
		this.sendButton.setOnClickListener(clickListener);
		this.cancelButton.setOnClickListener(clickListener);
		this.registerButton.setOnClickListener(clickListener);
	}

	/**
	 * With no stored name card, an empty one is shown; sending then refuses.
	 */
	private void bindData() {
		this.numberView.setText(AppHelper.formatPhoneNumber(this.sendNumber));

		NameCardMessage msg = dbHelper.getNameCardMessage();
		if (msg == null) msg = new NameCardMessage();

		this.titleView.setText(msg.title);
		this.contentView.setText(msg.message);

		// imgUri is treated as a file path. Glide skips its memory cache, so each bind loads the
		// image again rather than reusing an in-memory bitmap. The error drawable appears if the
		// file cannot be loaded.
		if(!TextUtils.isEmpty(msg.imgUri)) {
			final File imageFile = new File(msg.imgUri);
			GlideBridge.wrap(this)
					.load(Uri.fromFile(imageFile))
					.error(R.drawable.ic_error_24dp)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.skipMemoryCache(true)
					.into(this.imageView);

			this.imageView.setVisibility(View.VISIBLE);
		} else {
			// With no image, both the image view and its caption label are removed from the
			// layout.
			TextView imageTitle = (TextView) rootView.findViewById(R.id.imageTitle);
			imageTitle.setVisibility(View.GONE);
			this.imageView.setVisibility(View.GONE);
		}
	}
}
