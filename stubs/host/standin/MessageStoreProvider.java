/*
 * Stand-in for the phone's message store (the telephony providers "mms-sms" and "mms"), which a
 * device has and Robolectric lacks. android-smsmms writes an MMS through them before it hands the
 * message to SmsManager: a thread id for the recipients, the message and part rows, and the
 * parts' data files. Register one instance for each authority with
 * Robolectric.setupContentProvider.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageStoreProvider extends ContentProvider {
    private final Map<String, Long> threads = new HashMap<>();
    /** Rows by the path they were inserted under, each with the _id it was given. */
    public final Map<String, List<ContentValues>> rows = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        if (uri.getPath() != null && uri.getPath().startsWith("/threadID")) {
            String recipients = String.valueOf(uri.getQueryParameters("recipient"));
            Long thread = threads.get(recipients);
            if (thread == null) {
                thread = (long) threads.size() + 1;
                threads.put(recipients, thread);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{thread});
            return cursor;
        }
        List<ContentValues> stored = rows.get(uri.getPath());
        String[] columns = projection != null ? projection : new String[]{"_id"};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (stored != null) {
            for (ContentValues values : stored) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = values.get(columns[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        String path = uri.getPath() == null ? "" : uri.getPath();
        rows.computeIfAbsent(path, key -> new ArrayList<>()).add(row);
        // Parts live under "part/<id>", messages under "<id>", as on a device.
        String base = path.endsWith("/part") ? "part/" : "";
        return Uri.parse("content://" + uri.getAuthority() + "/" + base + id);
    }

    /**
     * Unlike the device's provider, this ignores the values and selection, changes no row and
     * always reports one row updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    /**
     * This ignores the selection and drops every row stored under the path, where the device's
     * provider deletes only matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> removed = rows.remove(uri.getPath());
        return removed == null ? 0 : removed.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A part's data, kept in a file named by its path. */
    public File partFile(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getAuthority() + uri.getPath().replace('/', '_'));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(partFile(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
