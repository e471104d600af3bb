package kr.ne.pridania.prmessage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.db.SendSettings;
import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Preferences;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CompanyServer;
import standin.MessageStoreProvider;
import standin.OwnerAppProvider;

/**
 * Test rule: the device and the outside programs around the app, with a signed-in user; a server
 * started for the test is stopped after it.
 */
public class Host extends ExternalResource {
    /**
     * Authority of the owner app's provider, also used by tests that replace that provider.
     */
    public static final String OWNER = AppHelper.AppAuthority.AUTHORITY_GOODTELECOM.getAuthority();

    public final Application context = RuntimeEnvironment.getApplication();
    public final OwnerAppProvider owner;
    public final MessageStoreProvider mms;
    public final PrDatabaseHelper db = new PrDatabaseHelper(context);
    public CompanyServer server;

    /**
     * Providers are registered before any test code runs, so the app's queries reach them. user1
     * is signed in with password "secret".
     */
    public Host() {
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        owner = Robolectric.setupContentProvider(OwnerAppProvider.class, OWNER);
        owner.signIn(true, "프리다니아", "홍길동", "0212345678", "01012345678", "user1", "secret");
        // Both the mms-sms and mms authorities are answered; only the mms provider is kept for
        // tests.
        Robolectric.setupContentProvider(MessageStoreProvider.class, "mms-sms");
        mms = Robolectric.setupContentProvider(MessageStoreProvider.class, "mms");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45008");
    }

    /** The server stand-in, holding user1 with sending enabled. */
    public CompanyServer startServer() throws Exception {
        // Kept in the field so after() stops it even when the test fails.
        server = CompanyServer.start();
        server.addUser("user1", "secret");
        server.setNamecardEnable("user1", true);
        return server;
    }

    @Override
    protected void after() {
        // Tests that never start a server leave this null.
        if (server != null) server.stop();
    }

    /** Signed in, default settings, every day and hour open, and a name card message. */
    public SendSettings readyToSend(String title, String message, String imagePath) {
        Preferences.setOwnerAuthority(context, OWNER);
        // Default rows must exist before they are read and changed below.
        db.insertDefaultSettings();
        db.insertEmptyNameCardMessage();
        SendSettings settings = db.getNameCardSettings();
        // Bits 1 to 7 mark every Calendar day, Sunday through Saturday.
        settings.serviceDays = 0xFE;
        settings.sendContactOption = 1;
        db.updateNameCardSettings(settings);
        kr.ne.pridania.prmessage.db.NameCardMessage card = new kr.ne.pridania.prmessage.db.NameCardMessage();
        card.title = title;
        card.message = message;
        card.imgUri = imagePath;
        db.updateNameCardMessage(card);
        return settings;
    }

    /** A JPEG picture of the given size in the app's files. */
    public static File image(Context context, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 168));
        // Always the same file name, so a second call in one test overwrites the first picture.
        File file = new File(context.getFilesDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The MMS PDUs that android-smsmms handed to SmsManager, as ISO-8859-1 text. */
    public List<String> pdus() {
        List<String> pdus = new ArrayList<>();
        // Only non-empty send.*.dat files in the cache count as PDUs.
        File[] files = context.getCacheDir().listFiles((dir, name) -> name.startsWith("send.") && name.endsWith(".dat") && new File(dir, name).length() > 0);
        // listFiles returns null when the directory can't be read; that case gives an empty list.
        for (File file : files == null ? new File[0] : files) {
            try {
                pdus.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return pdus;
    }

    /** Text as its UTF-8 bytes read as ISO-8859-1, to find it in a PDU. */
    public static String latin(String text) {
        // Uses the same decoding as pdus(), so UTF-8 text lines up with the PDU byte for byte.
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit. The 20 ms sleep between looper runs lets other threads post their
        // work.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
