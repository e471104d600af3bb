/*
 * Stand-in for the owner app's user provider (content://<AppHelper.AppAuthority>/userInfo), which
 * these machines don't have. It answers with the user that a test or run signs in, as one row
 * read by position: Y/N flag, company, name, phone, cellphone, user id, password. Nobody signed
 * in gives no row. Register it with Robolectric.setupContentProvider for an owner authority.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class OwnerAppProvider extends ContentProvider {
    private static final String[] COLUMNS =
            {"isP", "company", "name", "phone", "cellphone", "userId", "password"};

    private String[] user;

    public void signIn(boolean isP, String company, String name, String phone, String cellphone,
                       String userId, String password) {
        user = new String[]{isP ? "Y" : "N", company, name, phone, cellphone, userId, password};
    }

    public void signOut() {
        user = null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!"userInfo".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (user != null) {
            cursor.addRow(user);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
