/*
 * Lets the user edit a name-card message (title, body and an optional image), save it to the
 * database, and fire a test send to a phone number. onCreate builds the database helper before
 * onCreateView uses it to fill the form from the stored message. A picked image arrives through
 * onActivityResult into imageUri and the preview, and the save menu item copies it into app
 * storage before writing the record. A test send reads the stored message rather than the
 * on-screen fields, so unsaved edits are not what gets checked. The message is then sent only when
 * checkSendStatus finds no reason to block it.
 */
package kr.ne.pridania.prmessage.UI.namecard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import kr.ne.pridania.prmessage.GlideBridge;
import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.Service.PRSendService;
import kr.ne.pridania.prmessage.db.MissedCallOption;
import kr.ne.pridania.prmessage.db.NameCardMessage;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.util.AppHelper;

public class NameCardFragment extends Fragment {
    private static final String TAG = NameCardFragment.class.getSimpleName();

    private View rootView;
    private EditText titleEdit;
    private EditText contentEdit;
    private RelativeLayout searchButton;
    private RelativeLayout imageLayout;
    /**
     * Path of the image already stored with the saved message; it is set when the form is filled
     * from the database and cleared by the delete button. It is written back unchanged on save
     * when no new image was picked.
     */
    private String imagePath;
    /**
     * Content URI of an image picked in this session; when non-null it wins over imagePath on save
     * and is copied into app storage.
     */
    private Uri imageUri;
    /**
     * Created in onCreate, so every later lifecycle method and click handler can rely on it being
     * non-null.
     */
    private PrDatabaseHelper messageStore;

    /**
     * Runs the send rules in a fixed order and returns the first failing rule as a two-line text
     * (category, then reason) for a Toast, or null when every rule passes. The first two checks
     * need only the phone state and run before settings are loaded. Exceptions from the telephony
     * lookup or the contact check become an internal-error text carrying the exception message
     * instead of propagating.
     */
    private String checkSendStatus(Context mContext,String from, String number, String type) {
        Log.d(TAG, "checkSendStatus from = " + from + " ,number = " + number + " , type = " + type);
        SendSettings settings;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            boolean isRoaming = telephonyManager.isNetworkRoaming();
            if (isRoaming) {
                Log.d(TAG, "checkSendStatus now isNetworkRoaming");
                String status = "발신 제한\n로밍 상태입니다.";
                return status;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checkSendStatus " + e.getMessage());
            return "내부오류\n" + e.getMessage();
        }
        // check from right korea network
        boolean isInKorea = AppHelper.isKoreaNetwork(mContext);
        if (!isInKorea) {
            Log.d(TAG, "checkSendStatus ko isKoreaNetwork false");
            return "발신 제한\n한국 네트워크가 아닙니다.";
        }
        // Settings are read only after the network checks pass; every later check takes this same
        // snapshot.
        settings = messageStore.getNameCardSettings();
        // check for list of number which will not send
        boolean isBlock = PRSendService.isBlocklisted(mContext, number);
        if (isBlock) {
            Log.d(TAG, "checkSendStatus number = " + number + " is blocklist number");
            return "발신 제한\n블럭된 번호입니다.";
        }
        try {
            boolean checkSendContactExistNumber = PRSendService.checkSendContactExistNumber(settings, mContext, number);
            if (!checkSendContactExistNumber) {
                Log.d(TAG, "checkSendStatus checkSendContactExistNumber is false");
                return "발신 제한\n개인 연락처 발송 금지 상태입니다.";
            }
        } catch (Exception e) {
            Log.e(TAG, "checkSendStatus checkSendContactExistNumber is false by exception");
            return "내부오류\n" + e.getMessage();
        }
        boolean checkNumberOption = PRSendService.checkNumberOption(settings, from);
        if (!checkNumberOption) {
            Log.d(TAG, "checkSendStatus checkNumberOption is false");
            return "발신 제한\n전송 설정의 번호 옵션 확인 바랍니다.";
        }

        // A type of "missed" is judged only by the stored missed-call option being exactly the ON
        // ordinal; any other type goes through the send-mode check instead. sendTestMessage passes
        // "receive", so a test takes the else branch.
        if (type.equals("missed")) {
            Log.d(TAG, "missedOption " + settings.missedOption);
            if (settings.missedOption != MissedCallOption.ON.ordinal()) { // not on
                Log.d(TAG, "checkSendStatus missedOption is false");
                return "발신 제한\n부재중 옵션 OFF 상태입니다.";
            }
        } else {
            // check for option  receive or send
            boolean checkSendMode = PRSendService.checkSendMode(settings, type);
            if (!checkSendMode) {
                Log.d(TAG, "checkSendStatus checkSendMode is false");
                return "발신 제한\n전송 설정의 전송 모드 확인 바랍니다.";
            }
        }
        // check for week of day
        boolean checkServiceDay = PRSendService.checkServiceDay(settings);
        if (!checkServiceDay) {
            Log.d(TAG, "checkSendStatus checkServiceDay is false");
            return "발신 제한\n전송 설정의 서비스 요일이 아닙니다.";
        }

        // check for time range
        boolean checkServiceTime = PRSendService.checkServiceTime(settings);
        if (!checkServiceTime) {
            Log.d(TAG, "checkSendStatus checkServiceTime is false");
            return "발신 제한\n전송 설정의 서비스 시간이 아닙니다.";
        }

        // Duplication is the last gate, so a number that fails an earlier rule never reaches this
        // per-number check.
        boolean checkDuplicationDay = PRSendService.checkDuplicationDay(mContext, settings, number);
        if (!checkDuplicationDay) {
            Log.d(TAG, "checkSendStatus checkDuplicationDay is false");
            return "발신 제한\n전송 설정의 중복체크 확인 바랍니다.";
        }
       // all setting options returned true!
        Log.e(TAG, "checkSendStatus Every Options OK...");
        return null;
    }

    /**
     * Shows the preview for either a picked content URI or a file URI built from a stored path,
     * and rewires the delete button each time it is called.
     */
    private void displayNameCardImage(Uri uri) {
        Log.d(TAG, "displayNameCardImage uri = " + uri.toString());
        ImageView previewImage = (ImageView) rootView.findViewById(R.id.nameCardImage);
        ImageView deleteButton = (ImageView) rootView.findViewById(R.id.nameCardDeleteBtn);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting clears both image fields, so a later save stores a null image path and
                // drops the image from the record.
                imageLayout.setVisibility(View.GONE);
                imageUri = null;
                imagePath = null;
            }
        });

        // Memory caching is skipped, so a replaced image at the same location is reloaded rather
        // than served from memory.
        GlideBridge.wrap(this).load(uri)
                .error(R.drawable.ic_error_24dp)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .into(previewImage);

        imageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the number and the stored message, then sends only when checkSendStatus returns
     * null; otherwise the returned reason is shown to the user.
     */
    private void sendTestMessage(String number) {
        if (number == null || number.isEmpty()) {
            Toast.makeText(getContext(), R.string.enter_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }

        // The test uses the saved record, so the user must save at least once before a test can
        // run.
        NameCardMessage msg = messageStore.getNameCardMessage();
        if (msg == null) {
            Toast.makeText(getContext(), "저장된 메시지 정보가 없습니다!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(msg.title)) {
            Toast.makeText(getContext(), R.string.enter_subject, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty body is allowed and normalised to an empty string; only a missing title stops
        // the test.
        if (TextUtils.isEmpty(msg.message)) {
            msg.message = "";
        }

        // Fixed inputs for the rule check: with type "receive" the missed-call branch is skipped
        // and the send-mode rule applies instead.
        String from = "LTE";
        String type = "receive";
        String sendstate = checkSendStatus(getContext(), from, number, type);
        if (sendstate == null) {
            PRSendService.startSendPRMessage(getContext(), from, number, type);
            Toast.makeText(getContext(), R.string.req_send_test, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), sendstate, Toast.LENGTH_SHORT).show();
            return;

        }
    }

    // Result of the image picker
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode != Activity.RESULT_OK)
            return;

        // This request code must match the one the search button passes to startActivityForResult.
        if (requestCode == 1004) {
            // image was selected
            imageUri = resultData.getData();

            if (imageUri != null) {
                // Taking a persistable read grant keeps the URI readable after this activity ends,
                // so the later copy on save can still open it.
                getActivity().getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                displayNameCardImage(imageUri);
            }
        }
    }

    // Fragment creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageStore = new PrDatabaseHelper(getContext());
        // Without this flag onCreateOptionsMenu is never called and the save item does not appear.
        setHasOptionsMenu(true);
    }

    // Options menu creation
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.pr_menu, menu);
    }


    // View creation
    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_namecard_msg_setting, container, false);
        titleEdit = (EditText) rootView.findViewById(R.id.nameCardTitle);
        contentEdit = (EditText) rootView.findViewById(R.id.nameCardContent);

        searchButton = (RelativeLayout) rootView.findViewById(R.id.nameCardSearchBtn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                int requestCode;
                {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    requestCode = 1004;
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, requestCode);
            }
        });

        imageLayout = (RelativeLayout) rootView.findViewById(R.id.nameCardImageLayout);

        RelativeLayout testSendButton = (RelativeLayout) rootView.findViewById(R.id.testSendBtn);

        testSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number field is read at click time, so edits made after the view was built
                // are used.
                String testSendNumber = ((EditText) rootView.findViewById(R.id.testSendNumEdit)).getText().toString().trim();
                sendTestMessage(testSendNumber);
            }
        });

        NameCardMessage msg = messageStore.getNameCardMessage();
        if (msg != null) {
            titleEdit.setText(msg.title);
            contentEdit.setText(msg.message);
            // If the stored title is null, length() throws and is swallowed, so the form still
            // builds without moving the cursor.
            try {
                titleEdit.setSelection(msg.title.length());
            } catch (Exception ig) {}
            if (!TextUtils.isEmpty(msg.imgUri)) {
                imagePath = msg.imgUri;
                // Stored images are plain file paths written by the save handler, so they are
                // wrapped as file URIs rather than content URIs.
                Uri uri = Uri.fromFile(new File(msg.imgUri));
                displayNameCardImage(uri);
            }
        }

        // Focus is moved to a label so the title field does not grab focus when the screen opens.
        titleEdit.clearFocus();
        TextView dummyTxt = (TextView) rootView.findViewById(R.id.nameCardTitleTxt);
        dummyTxt.requestFocus();

        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Prefills the test number with the device's own line number when the platform reports
        // one; an empty result leaves the field as is.
        String mPhoneNumber = tMgr.getLine1Number();
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            EditText numEdit = (EditText) rootView.findViewById(R.id.testSendNumEdit);
            numEdit.setText(mPhoneNumber);
        }
        return rootView;
    }

    // Options item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_save) {
            // The title is trimmed before the empty check, so a title of only spaces counts as
            // missing; the body is stored untrimmed.
            String title = titleEdit.getText().toString().trim();
            if (title == null || title.isEmpty()) {
                Toast.makeText(getContext(), R.string.enter_subject, Toast.LENGTH_SHORT).show();
                return true;
            }
            String content = contentEdit.getText().toString();
            if (content == null || content.isEmpty())
                content = "";
            NameCardMessage message = new NameCardMessage();
            message.title = title;
            message.message = content;
            // Example: a record loaded with a stored path and no new pick keeps that path; after a
            // new pick the image is copied and its new absolute path is stored. If the copy
            // returns null, the save is abandoned and nothing is written.
            if (imageUri != null) {
                File internalFile = AppHelper.copyFileToExternalDir(getContext(), imageUri, "namecard");
                if (internalFile == null) {
                    Toast.makeText(getContext(), "이미지를 저장 할 수 없습니다!", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "can not copy selected image");
                    return true;
                }
                message.imgUri = internalFile.getAbsolutePath();
                Log.d(TAG, "save pr message with new photo = " + message.imgUri);
            } else {
                message.imgUri = imagePath;
            }

            // Each save builds a fresh message object from the form and passes it to the helper's
            // update call.
            messageStore.updateNameCardMessage(message);
            Toast.makeText(getContext(), R.string.saved, Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
