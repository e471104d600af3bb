/*
 * Robolectric tests of the three PRSettingActivity screens, opened directly with target 0 (send
 * options), 1 (name-card message) or 2 (block list). Each test drives the widgets with clicks,
 * spinner choices, typed text and dialog buttons, saves through the options menu, and checks the
 * toast and what the Host rule's database holds afterwards. Spinner selections and dialog clicks
 * reach their listeners through the main looper, so the helpers idle it. The name-card test also
 * checks that saving a picked image leaves no file descriptor open on it.
 */
package kr.ne.pridania.prmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import kr.ne.pridania.prmessage.UI.PRSettingActivity;
import kr.ne.pridania.prmessage.UI.block.BlockItem;
import kr.ne.pridania.prmessage.db.CallDuplicateEntry;
import kr.ne.pridania.prmessage.db.NameCardMessage;
import kr.ne.pridania.prmessage.db.SendSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    @Rule
    public final Host host = new Host();

    /**
     * Builds the screen from an intent carrying the target extra, the same extra MainActivity's
     * buttons send; it is package-visible, so other tests in the package can call it.
     */
    static PRSettingActivity open(int target) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PRSettingActivity.class);
        return Robolectric.buildActivity(PRSettingActivity.class, intent.putExtra("target", target)).setup().get();
    }

    /**
     * Finds the entry by its displayed string, so callers give values as shown ("9", "없음"); a
     * value the spinner does not offer fails the test with AssertionError.
     */
    private static void select(Activity activity, int spinner, String item) {
        Spinner view = activity.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (item.equals(view.getItemAtPosition(i))) {
                // Spinner reports onItemSelected through a message on the main looper, so the
                // looper is idled before returning; otherwise the choice would not yet have
                // reached the screen.
                view.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private static void check(Activity activity, int radio) {
        ((RadioButton) activity.findViewById(radio)).performClick();
    }

    @Test
    public void sendOptionsAreSavedAsChosen() {
        // serviceDays is cleared first so that the Monday and Saturday clicks below give exactly
        // (1 << 2) | (1 << 7) = 132.
        host.readyToSend("", "", "");
        SendSettings cleared = host.db.getNameCardSettings();
        cleared.serviceDays = 0;
        host.db.updateNameCardSettings(cleared);
        PRSettingActivity activity = open(0);

        check(activity, R.id.numberOption_LTE);
        check(activity, R.id.sendMode_Send);
        check(activity, R.id.missedOption_Off);
        check(activity, R.id.contactOption_On);
        activity.findViewById(R.id.serviceDay_Mon).performClick();
        activity.findViewById(R.id.serviceDay_Sat).performClick();
        select(activity, R.id.serviceStartTime, "9");
        select(activity, R.id.serviceEndTime, "18");
        select(activity, R.id.duplicateDay, "3");
        // The values below are read back from the database after the menu save, not from the
        // widgets.
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        SendSettings saved = host.db.getNameCardSettings();
        // Saved codes are LTE 1, Send 1, missed Off 0 and contacts On 1. sendOption stays 0
        // because no send-option radio was clicked, and the spinner strings become the ints 9, 18
        // and 3.
        assertEquals(1, saved.numberOption);
        assertEquals(1, saved.sendMode);
        assertEquals(0, saved.sendOption);
        assertEquals(0, saved.missedOption);
        assertEquals(1, saved.sendContactOption);
        assertEquals((1 << 2) | (1 << 7), saved.serviceDays);
        assertEquals(9, saved.serviceStartTime);
        assertEquals(18, saved.serviceEndTime);
        assertEquals(3, saved.checkDuplicateDays);
        assertTrue(activity.findViewById(R.id.serviceDay_Mon).isSelected());
    }

    @Test
    public void manualSendingNeedsOverlayPermissionAndNoDuplicateDaysClearsDuplicates() {
        host.readyToSend("", "", "");
        // A live duplicate entry, ending 100 seconds from now, which the save below must remove.
        CallDuplicateEntry entry = new CallDuplicateEntry();
        entry.phoneNumber = "01022223333";
        entry.endTime = System.currentTimeMillis() + 100000;
        host.db.insertCallDuplicate(entry);
        PRSettingActivity activity = open(0);

        // Choosing manual sending here opens an alert and leaves Auto checked, so 0 is what gets
        // saved.
        check(activity, R.id.sendOption_Manual);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(((RadioButton) activity.findViewById(R.id.sendOption_Auto)).isChecked());
        // Choosing 3 before the none entry makes the final choice a real change of selection
        // whichever value the screen opened with, since Spinner reports only changes. Saving 0
        // days then deletes the stored duplicate entry.
        select(activity, R.id.duplicateDay, "3");
        select(activity, R.id.duplicateDay, "없음");
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        assertEquals(0, host.db.getNameCardSettings().sendOption);
        assertEquals(0, host.db.getNameCardSettings().checkDuplicateDays);
        assertNull(host.db.getCallDuplicate("01022223333"));
    }

    /** How many of this process's file descriptors are open on the file. */
    private static long descriptorsOpenOn(File file) throws IOException {
        // The links under /proc/self/fd hold canonical paths, so the target is made canonical too.
        // A link that cannot be read, such as one for a descriptor closed meanwhile, counts as not
        // matching.
        Path target = file.getCanonicalFile().toPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    private static void edit(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void nameCardMessageIsSavedWithPickedImageAndTestSent() throws Exception {
        host.readyToSend("", "", "");
        PRSettingActivity activity = open(1);

        // Saving with an empty title is refused with the enter-subject toast and leaves the stored
        // title empty.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.enter_subject), ShadowToast.getTextOfLatestToast());
        assertEquals("", host.db.getNameCardMessage().title);

        // The picker answers with a shared picture's content URI.
        File picked = new File(activity.getExternalFilesDir(null), "photo.jpg");
        // The picked file is a 64×48 image from Host.image, placed in app-specific storage where
        // the FileProvider can give it a content URI.
        Files.copy(Host.image(activity, 64, 48).toPath(), picked.toPath());
        // The FileProvider is created from its manifest entry, which also supplies the authority
        // that getUriForFile needs.
        ProviderInfo info = activity.getPackageManager().getProviderInfo(
                new ComponentName(activity, FileProvider.class), PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        Uri uri = FileProvider.getUriForFile(activity, info.authority, picked);
        // The search button asks for a document with ACTION_OPEN_DOCUMENT. receiveResult returns
        // the content URI, with read permission, as a picker would.
        activity.findViewById(R.id.nameCardSearchBtn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The image area shows at once, but the bitmap is set later, hence the wait for a
        // drawable.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nameCardImageLayout).getVisibility());
        Host.idleUntil(() -> ((ImageView) activity.findViewById(R.id.nameCardImage)).getDrawable() != null);

        edit(activity, R.id.nameCardTitle, "안녕하세요");
        edit(activity, R.id.nameCardContent, "프리다니아입니다");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // After saving, no descriptor stays open on the picked file.
        assertEquals(0, descriptorsOpenOn(picked));
        NameCardMessage saved = host.db.getNameCardMessage();
        assertEquals("안녕하세요", saved.title);
        assertEquals("프리다니아입니다", saved.message);
        // The copy keeps the picked file's name, is stored under namecard in the first "external"
        // files directory, and has the same bytes as the original.
        File copy = new File(saved.imgUri);
        assertEquals(new File(new File(activity.getExternalFilesDirs("external")[0], "namecard"), "photo.jpg"), copy);
        assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath())));

        // Deleting the image and saving stores a null image path.
        activity.findViewById(R.id.nameCardDeleteBtn).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertNull(host.db.getNameCardMessage().imgUri);

        // A test send shows the request toast and starts the send service with the number as an
        // extra. A blocked number instead gets the blocked-number toast and starts nothing.
        edit(activity, R.id.testSendNumEdit, "01033334444");
        activity.findViewById(R.id.testSendBtn).performClick();
        assertEquals(activity.getString(R.string.req_send_test), ShadowToast.getTextOfLatestToast());
        Intent send = shadowOf(host.context).getNextStartedService();
        assertEquals("01033334444", send.getStringExtra("kr.ne.pridania.Service.extra.Number"));

        BlockItem blocked = new BlockItem();
        blocked.number = "01055556666";
        host.db.insertBlockItem(blocked);
        edit(activity, R.id.testSendNumEdit, "01055556666");
        activity.findViewById(R.id.testSendBtn).performClick();
        assertEquals("발신 제한\n블럭된 번호입니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.context).getNextStartedService());
    }

    /**
     * Idling first lets a pending dialog appear. Idling afterwards is needed because AlertDialog
     * delivers a button click to its listener through a Handler message.
     */
    private static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the add dialog from the menu, types the number into its field and confirms.
     */
    private static void addNumber(Activity activity, String number) {
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(number);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void blockListAddsRefusesAndDeletesNumbers() {
        PRSettingActivity activity = open(2);
        // The empty-list view shows while no number is stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyItem).getVisibility());

        addNumber(activity, "01011112222");
        assertEquals(activity.getString(R.string.registered), ShadowToast.getTextOfLatestToast());
        addNumber(activity, "01033334444");
        // A blank entry is refused with the enter-number toast. Typing an already stored number
        // into the latest dialog is refused as already registered, which leaves two rows.
        addNumber(activity, "   ");
        assertEquals(activity.getString(R.string.block_input_number), ShadowToast.getTextOfLatestToast());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("01011112222");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.already_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(2, host.db.getBlockList().size());

        ListView list = activity.findViewById(R.id.blockListView);
        // Idling lets the list show the rows added above before row 0, the first number added, is
        // clicked to mark it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        // Delete asks for confirmation; after the positive button, only the marked number is gone,
        // from both the database and the adapter.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.db.getBlockList().size());
        assertNull(host.db.getBlockItem("01011112222"));
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(host.db.getBlockItem("01033334444"));
    }
}
