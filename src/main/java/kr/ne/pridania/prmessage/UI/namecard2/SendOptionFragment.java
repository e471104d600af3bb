/*
 * Edits the name-card sending settings held in one SendSettings object that PrDatabaseHelper
 * loads. Radio groups, weekday toggles and three spinners write each user change straight into
 * that object. The database is written only when the menu save action runs. onCreateView attaches
 * the listeners before bindSettings pushes the stored values into the widgets, so the check and
 * setSelection calls there also fire the listeners, which write the values back into the same
 * object. The start and end time spinners depend on each other, because the end-time list is
 * rebuilt from the chosen start hour.
 */
package kr.ne.pridania.prmessage.UI.namecard2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.db.CheckDuplicateDays;
import kr.ne.pridania.prmessage.db.MissedCallOption;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendContactOption;
import kr.ne.pridania.prmessage.db.NumberOption;
import kr.ne.pridania.prmessage.db.SendModeOption;
import kr.ne.pridania.prmessage.db.SendOption;
import kr.ne.pridania.prmessage.db.ServiceDay;
import kr.ne.pridania.prmessage.db.SendSettings;

public class SendOptionFragment extends Fragment {

    private static final String TAG = SendOptionFragment.class.getSimpleName();
    private View rootView;

    /**
     * Reads the settings when the view is bound and writes them back, and clears duplicate
     * records, when the save action runs.
     */
    private PrDatabaseHelper settingsRepository;
    /**
     * The single mutable settings object shared by every listener. It is null until bindSettings
     * runs, so any listener that fires before then would fail. Edits live only here until the save
     * action.
     */
    private SendSettings settings = null;

    private RadioGroup numberOptionGroup, sendModeGroup, sendOptionGroup, missedOptionGroup, contactOptionGroup;
    /**
     * One tappable layout per weekday. Each tap flips that day's bit in settings.serviceDays, and
     * the selected state of the layout mirrors the bit.
     */
    private RelativeLayout sunLayout, monLayout, tueLayout, wedLayout, thuLayout, friLayout, satLayout;
    private Spinner startTimeSpinner, endTimeSpinner;
    private Spinner duplicateDaySpinner;

    /**
     * Swallows the first start-time selection event after the view is built. A spinner reports its
     * initial selection, and without this flag that report would reset the loaded end time to 24.
     */
    private boolean ignoreNextStartTimeEvent = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsRepository = new PrDatabaseHelper(getContext());
        // Enables the options menu that holds the save action handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.pr_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_namecard_sendoption, container, false);

        // Reset for every new view, because each freshly built start spinner emits its own initial
        // selection event.
        ignoreNextStartTimeEvent = true;

        // Order matters: views must be found before listeners attach to them, and listeners attach
        // before bindSettings so the programmatic checks run through them.
        findViews();
        setListeners();
        bindSettings();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_save) {

            // Writes the whole in-memory object, so every change made since the view was bound is
            // stored at once. Leaving the screen without this action discards those changes.
            settingsRepository.updateNameCardSettings(settings);

            // Choosing the NONE duplicate-check entry also wipes any stored call-duplicate
            // records.
            if (settings.checkDuplicateDays == CheckDuplicateDays.NONE.ordinal()) {
                settingsRepository.clearCallDuplicates();
            }

            Toast.makeText(getContext(), R.string.saved, Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void findViews() {

        numberOptionGroup = rootView.findViewById(R.id.group_numberOption);
        sendModeGroup = rootView.findViewById(R.id.group_sendMode);
        sendOptionGroup = rootView.findViewById(R.id.group_sendOption);
        missedOptionGroup = rootView.findViewById(R.id.group_missedOption);
        contactOptionGroup = rootView.findViewById(R.id.group_contactOption);

        sunLayout = rootView.findViewById(R.id.serviceDay_Sun);
        monLayout = rootView.findViewById(R.id.serviceDay_Mon);
        tueLayout = rootView.findViewById(R.id.serviceDay_Tue);
        wedLayout = rootView.findViewById(R.id.serviceDay_Wed);
        thuLayout = rootView.findViewById(R.id.serviceDay_Thu);
        friLayout = rootView.findViewById(R.id.serviceDay_Fri);
        satLayout = rootView.findViewById(R.id.serviceDay_Sat);

        startTimeSpinner = rootView.findViewById(R.id.serviceStartTime);
        endTimeSpinner = rootView.findViewById(R.id.serviceEndTime);
        duplicateDaySpinner = rootView.findViewById(R.id.duplicateDay);

        // The send-mode section is forced visible whatever visibility the layout file gives it.
        View sendModeLayout = rootView.findViewById(R.id.send_mode_layout);
        sendModeLayout.setVisibility(View.VISIBLE);

    }

    private void setListeners() {

        numberOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stays 0 if the checked id matches no known button, for example when the group is
                // cleared and reports -1.
                int numberOption = 0;
                if (checkedId == R.id.numberOption_VOIP) {
                    numberOption = NumberOption.VOIP.ordinal();
                } else if (checkedId == R.id.numberOption_LTE) {
                    numberOption = NumberOption.LTE.ordinal();
                } else if (checkedId == R.id.numberOption_VOIP_LTE) {
                    numberOption = NumberOption.VOIP_LTE.ordinal();
                }

                Log.d(TAG, "onCheckedChanged numberOption = " + numberOption);
                settings.numberOption = numberOption;
            }
        });

        sendModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int sendMode = 0;
                if (checkedId == R.id.sendMode_Receive) {
                    sendMode = SendModeOption.RECEIVE.ordinal();
                } else if (checkedId == R.id.sendMode_Send) {
                    sendMode = SendModeOption.SEND.ordinal();
                } else if (checkedId == R.id.sendMode_Receive_Send) {
                    sendMode = SendModeOption.RECEIVE_SEND.ordinal();
                }

                Log.d(TAG, "onCheckedChanged sendMode = " + sendMode);
                settings.sendMode = sendMode;
            }
        });

        sendOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int sendOption = 0;
                if (checkedId == R.id.sendOption_Auto) {
                    sendOption = SendOption.AUTO.ordinal();
                } else if (checkedId == R.id.sendOption_Manual) {

                    // Manual sending needs the draw-over-other-apps permission on API 23 and
                    // above. Older versions grant it at install, so they go straight to MANUAL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getContext())) {

                            Log.d(TAG, "canDrawOverlays is false");

                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.common_confirm)
                                    .setMessage(R.string.system_alert_permission_desc)
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Opens the system overlay-permission screen scoped to
                                            // this package through its "package:" URI. Request
                                            // code 1000 tags the result.
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                                            startActivityForResult(intent, 1000);
                                        }
                                    })
                                    .setNegativeButton(R.string.common_cancel, null)
                                    .show();

                            ((RadioButton)rootView.findViewById(R.id.sendOption_Auto)).setChecked(true);
                            // Returning here keeps MANUAL out of settings. Checking the Auto
                            // button just above fires this listener again with the Auto id, so
                            // settings.sendOption ends up as AUTO and the radio matches the stored
                            // value.
                            return;
                        }
                    }

                    sendOption = SendOption.MANUAL.ordinal();
                }

                Log.d(TAG, "onCheckedChanged sendOption = " + sendOption);
                settings.sendOption = sendOption;
            }
        });

        missedOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int missedOption = 0;
                if (checkedId == R.id.missedOption_Off) {
                    missedOption = MissedCallOption.OFF.ordinal();
                } else if (checkedId == R.id.missedOption_On) {
                    missedOption = MissedCallOption.ON.ordinal();
                }

                Log.d(TAG, "onCheckedChanged missedOption = " + missedOption);
                settings.missedOption = missedOption;
            }
        });

        contactOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int contactOption = 0;
                if (checkedId == R.id.contactOption_On) {
                    contactOption = SendContactOption.ON.ordinal();
                } else if (checkedId == R.id.contactOption_Off) {
                    contactOption = SendContactOption.OFF.ordinal();
                }

                Log.d(TAG, "onCheckedChanged group_contactOption = " + contactOption);
                settings.sendContactOption = contactOption;
            }
        });

        sunLayout.setOnClickListener(serviceDayClickListener);
        monLayout.setOnClickListener(serviceDayClickListener);
        tueLayout.setOnClickListener(serviceDayClickListener);
        wedLayout.setOnClickListener(serviceDayClickListener);
        thuLayout.setOnClickListener(serviceDayClickListener);
        friLayout.setOnClickListener(serviceDayClickListener);
        satLayout.setOnClickListener(serviceDayClickListener);

        startTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreNextStartTimeEvent) {
                    ignoreNextStartTimeEvent = false;
                    return;
                }

                // The stored start time is the position in the spinner_time array, not a parsed
                // label. The end time, by contrast, is parsed from its label text.
                settings.serviceStartTime = position;
                // A new start hour always resets the end to 24. Since 24 is the last entry of
                // every rebuilt end list, it is always found and selected. For example, start
                // position 9 gives the list "10".."24", and 24 sits at index 14.
                settings.serviceEndTime = 24;

                Log.d(TAG, "onItemSelected startTime = " + position);

                displayEndServiceTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        endTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // End-list items are the decimal strings built in displayEndServiceTime, so
                // parsing recovers the hour itself. Rebuilding the adapter fires this again, which
                // writes the newly selected hour back.
                String item = (String) parent.getItemAtPosition(position);
                Log.d(TAG, "onItemSelected endTime = " + item);

                settings.serviceEndTime = Integer.parseInt(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        duplicateDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int duplicateDay;
                // Position 0 always maps to 0. Other positions parse their label from
                // CheckDuplicateDays, so every label past the first must be a plain integer string
                // or parseInt throws.
                if (position == 0) {
                    duplicateDay = 0;
                } else {
                    String item = (String) parent.getItemAtPosition(position);
                    duplicateDay = Integer.parseInt(item);
                }

                Log.d(TAG, "onItemSelected duplicateDay = " + duplicateDay);

                settings.checkDuplicateDays = duplicateDay;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void bindSettings() {

        // Replaces the settings object with a fresh read, discarding any unsaved edits from a
        // previous view.
        settings = settingsRepository.getNameCardSettings();

        int numberOption = settings.numberOption;

        int numberOptionId;
        if (numberOption == NumberOption.VOIP.ordinal()) {
            numberOptionId = R.id.numberOption_VOIP;
        } else if (numberOption == NumberOption.LTE.ordinal()) {
            numberOptionId = R.id.numberOption_LTE;
        } else {
            numberOptionId = R.id.numberOption_VOIP_LTE;
        }

        numberOptionGroup.check(numberOptionId);

        int sendMode = settings.sendMode;
        int sendModeId;
        if (sendMode == SendModeOption.RECEIVE.ordinal()) {
            sendModeId = R.id.sendMode_Receive;
        } else if (sendMode == SendModeOption.SEND.ordinal()) {
            sendModeId = R.id.sendMode_Send;
        } else {
            sendModeId = R.id.sendMode_Receive_Send;
        }
        sendModeGroup.check(sendModeId);

        int sendOption = settings.sendOption;
        // Unlike the number and send-mode groups, there is no fallback here. An unknown stored
        // value leaves the id at 0, which matches no button in this fragment.
        int sendOptionId = 0;
        if (sendOption == SendOption.AUTO.ordinal()) {
            sendOptionId = R.id.sendOption_Auto;
        } else if (sendOption == SendOption.MANUAL.ordinal()) {
            sendOptionId = R.id.sendOption_Manual;
        }
        sendOptionGroup.check(sendOptionId);

        int missedOption = settings.missedOption;
        int missedOptionId = 0;
        if (missedOption == MissedCallOption.OFF.ordinal()) {
            missedOptionId = R.id.missedOption_Off;
        } else if (missedOption == MissedCallOption.ON.ordinal()) {
            missedOptionId = R.id.missedOption_On;
        }
        missedOptionGroup.check(missedOptionId);

        int contactOption = settings.sendContactOption;
        int contactOptionId = 0;
        if (contactOption == SendContactOption.OFF.ordinal()) {
            contactOptionId = R.id.contactOption_Off;
        } else if (contactOption == SendContactOption.ON.ordinal()) {
            contactOptionId = R.id.contactOption_On;
        }
        contactOptionGroup.check(contactOptionId);

        // Start time is shown before end time because the end-time list is built from
        // settings.serviceStartTime.
        refreshServiceDays();
        displayStartServiceTime();
        displayEndServiceTime();
        displayDuplicateDay();
    }

    // Service days are stored as a bit mask indexed by ServiceDay ordinal
    public boolean isServiceDay(int day) {
        // Shifts the wanted bit down to position 0 and masks it. For example, with serviceDays = 5
        // (binary 101), day 2 gives (5 >> 2) & 1 = 1, so true, and day 1 gives (5 >> 1) & 1 = 0,
        // so false.
        return ((settings.serviceDays >> day) & 1) == 1;
    }

    private void toggleServiceDay(int day) {
        // Only changes the in-memory mask. The caller must run refreshServiceDays to update the
        // view.
        setServiceDay(day, !isServiceDay(day));
    }

    public void setServiceDay(int day, boolean value) {
        if (value) {
            settings.serviceDays = settings.serviceDays | (1 << day);
        } else {
            // Clears one bit and keeps the rest. For example, 5 & ~(1 << 2) = 5 & ~4 = 1, which
            // turns day 2 off and leaves day 0 on.
            settings.serviceDays = settings.serviceDays & (~(1 << day));
        }
    }

    View.OnClickListener serviceDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays -1 for any view id not listed, and the guard below then ignores the click.
            int index = -1;
            switch (v.getId()) {
                case R.id.serviceDay_Sun:
                    index = ServiceDay.SUN.ordinal();
                    break;
                case R.id.serviceDay_Mon:
                    index = ServiceDay.MON.ordinal();
                    break;
                case R.id.serviceDay_Tue:
                    index = ServiceDay.TUE.ordinal();
                    break;
                case R.id.serviceDay_Wed:
                    index = ServiceDay.WED.ordinal();
                    break;
                case R.id.serviceDay_Thu:
                    index = ServiceDay.THU.ordinal();
                    break;
                case R.id.serviceDay_Fri:
                    index = ServiceDay.FRI.ordinal();
                    break;
                case R.id.serviceDay_Sat:
                    index = ServiceDay.SAT.ordinal();
                    break;
            }

            if (index != -1) {
                toggleServiceDay(index);
                refreshServiceDays();
            }
        }
    };

    /**
     * Sets each day layout's selected state from its bit. It runs after every toggle and once at
     * bind time, so the views always match settings.serviceDays.
     */
    private void refreshServiceDays() {

        boolean isSun = isServiceDay(ServiceDay.SUN.ordinal());
        sunLayout.setSelected(isSun);

        boolean isMon = isServiceDay(ServiceDay.MON.ordinal());
        monLayout.setSelected(isMon);

        boolean isTue = isServiceDay(ServiceDay.TUE.ordinal());
        tueLayout.setSelected(isTue);

        boolean isWed = isServiceDay(ServiceDay.WED.ordinal());
        wedLayout.setSelected(isWed);

        boolean isThu = isServiceDay(ServiceDay.THU.ordinal());
        thuLayout.setSelected(isThu);

        boolean isFri = isServiceDay(ServiceDay.FRI.ordinal());
        friLayout.setSelected(isFri);

        boolean isSat = isServiceDay(ServiceDay.SAT.ordinal());
        satLayout.setSelected(isSat);
    }

    private void displayStartServiceTime() {
        int startTime = settings.serviceStartTime;
        int endTime = settings.serviceEndTime;

        Log.d(TAG , "displayStartServiceTime startTime = " + startTime + " , endTime = " + endTime);

        // The start list is rebuilt from the spinner_time resource each time, so its positions are
        // fixed by that array, not by the end time.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.spinner_time, R.layout.layout_name_card_spinner);

        startTimeSpinner.setAdapter(adapter);

        try {
            // Any exception from an out-of-range stored position is swallowed, leaving the spinner
            // on whatever selection the new adapter gives it.
            startTimeSpinner.setSelection(startTime);
        } catch (Exception e) {
        }
    }

    private void displayEndServiceTime() {
        int startTime = settings.serviceStartTime;
        int endTime = settings.serviceEndTime;

        Log.d(TAG , "displayEndServiceTime startTime = " + startTime + " , endTime = " + endTime);

        ArrayList<String> arrays = new ArrayList<String>();
        int i;
        // Builds the hours after the start up to 24 inclusive, so the end is always later than the
        // start. For example, start 20 gives "21", "22", "23", "24".
        for(i = startTime + 1;i <= 24;i++) {
            arrays.add(String.valueOf(i));
        }

        String[] items = arrays.toArray(new String[arrays.size()]);
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(getContext(), R.layout.layout_name_card_spinner, items);
        endTimeSpinner.setAdapter(adapter);

        try {
            // If the stored end is not in the rebuilt list, the first entry, start + 1, is
            // selected instead. For example, start 20 with a stored end of 18 selects "21", and
            // the listener then stores 21.
            int index = arrays.indexOf(String.valueOf(endTime));
            if (index == -1) {
                endTimeSpinner.setSelection(0);
            } else {
                endTimeSpinner.setSelection(index);
            }
        } catch (Exception e) {
        }
    }

    private void displayDuplicateDay() {
        int duplicateDay = settings.checkDuplicateDays;

        Log.d(TAG, "displayDuplicateDay = " + duplicateDay);

        ArrayList<String> arrays = new ArrayList<String>();
        for(CheckDuplicateDays duplicateDays : CheckDuplicateDays.values()) {
            // One entry per CheckDuplicateDays constant, in declaration order, so spinner
            // positions line up with those constants.
            arrays.add(duplicateDays.getLabel());
        }

        String[] items = arrays.toArray(new String[arrays.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.layout_name_card_spinner, items);
        duplicateDaySpinner.setAdapter(adapter);

        try {
            // Looks up the stored day count by its decimal text among the labels. When no label
            // matches, position 0 is selected, and the listener then turns the stored value into
            // 0.
            int index = arrays.indexOf(String.valueOf(duplicateDay));
            if (index == -1) {
                duplicateDaySpinner.setSelection(0);
            } else {
                duplicateDaySpinner.setSelection(index);
            }
        } catch (Exception e) {
        }
    }

}
