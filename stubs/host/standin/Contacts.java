// Stand-in for the host's contacts provider (Android's ContactsContract), which Robolectric does
// not have: answers the app's two queries, the contacts and a contact's e-mail addresses, from
// rows that the example or a test adds. Register it with
// Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

public class Contacts extends ContentProvider {
    private final List<String[]> mRows = new ArrayList<String[]>();

    /** Adds a contact with one e-mail address. */
    public Contacts add(String name, String email) {
        mRows.add(new String[] { String.valueOf(mRows.size() + 1), name, email });
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
            for (String[] row : mRows)
                contacts.addRow(new Object[] { row[0], row[1] });
            return contacts;
        }
        if (uri.equals(Email.CONTENT_URI)) {
            MatrixCursor emails = new MatrixCursor(new String[] { Email.CONTACT_ID, Email.DATA, Email.TYPE });
            for (String[] row : mRows) {
                if (selectionArgs == null || row[0].equals(selectionArgs[0]))
                    emails.addRow(new Object[] { row[0], row[2], Email.TYPE_HOME });
            }
            return emails;
        }
        return null;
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
