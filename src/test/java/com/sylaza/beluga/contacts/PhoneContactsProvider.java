/*
 * Serves contact queries from an in-memory SQLite database with a contacts table and a data table
 * whose rows point back by contact_id. Tests call install to register it under the contacts
 * authority, then add or addFillers to insert rows. Each add writes one contacts row, one
 * structured-name data row and one data row per identifier, then notifies observers of the data
 * URI. query maps the URI's first path segments to a table and a WHERE clause, joins any caller
 * selection with AND, and refuses selection arguments. Inserts, updates and deletes through the
 * resolver are refused.
 */
package com.sylaza.beluga.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's contacts for the tests: Robolectric has no ContactsContract provider, so this one
 * answers the queries GetPhoneContactsHandler makes (contacts, contacts/filter, phone_lookup, data,
 * data/phones, data/emails) from an in-memory database laid out like the platform's views.
 */
public class PhoneContactsProvider extends ContentProvider {
    /**
     * Set in onCreate and used by every method after it, so add and query only work once onCreate
     * has run.
     */
    private SQLiteDatabase db;

    /** Registers a fresh, empty provider for the contacts authority. */
    public static PhoneContactsProvider install() {
        return Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that lives only in memory, so every provider starts empty
        // and keeps nothing between tests.
        db = SQLiteDatabase.create(null);
        // Column names follow the platform's contacts columns, so projections and sort orders
        // written against ContactsContract work unchanged.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " in_visible_group INTEGER, times_contacted INTEGER, last_time_contacted INTEGER,"
                + " starred INTEGER, sort_key TEXT)");
        // data1 holds the phone number or address, while data2 and data3 hold the type code or the
        // given and family names, as the platform's data columns do.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, in_visible_group INTEGER)");
        return true;
    }

    /** Adds a visible contact; each identifier with an '@' is an email, any other a phone number. */
    public long add(String first, String last, String... identifiers) {
        // For add("Bea", "Friend") the display name is "Bea Friend"; it also serves as sort_key,
        // so a sort by that key orders contacts by display name.
        String name = first + " " + last;
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("in_visible_group", 1);
        contact.put("times_contacted", 0);
        contact.put("last_time_contacted", 0L);
        contact.put("starred", 0);
        contact.put("sort_key", name);
        // The new row id becomes the contact_id of every data row written below and is also the
        // return value.
        long id = db.insert("contacts", null, contact);
        // A structured-name row has no data1; data2 carries the given name and data3 the family
        // name.
        addData(id, StructuredName.CONTENT_ITEM_TYPE, null, first, last);
        for (String identifier : identifiers) {
            boolean email = identifier.contains("@");
            // data2 stores the type code as text, home for an email and mobile for a phone; data3
            // stays null.
            addData(id, email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, identifier,
                    String.valueOf(email ? Email.TYPE_HOME : Phone.TYPE_MOBILE), null);
        }
        // Runs once per add, fillers included, so any observer of the data URI requeries after
        // each new contact.
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        return id;
    }

    /** Adds count contacts named "Filler n" with one phone number each, in one transaction. */
    public void addFillers(int count) {
        // A single transaction around all the inserts: it commits once at the end, and an
        // exception in the loop rolls back every filler.
        db.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                // Numbers are zero-padded to four digits, so i = 7 gives "2125550007"; from i =
                // 10000 on, the number grows longer than ten digits.
                add("Filler", String.valueOf(i), String.format("212555%04d", i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void addData(long contactId, String mimeType, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimeType);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        values.put("in_visible_group", 1);
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where;
        String[] args;
        if (path.get(0).equals("contacts") && path.size() == 1) {
            table = "contacts";
            where = null;
            args = null;
        } else if (path.get(0).equals("contacts") && path.get(1).equals("filter")) {
            // Matches names at the start of any word, as the platform's filter does.
            String filter = path.get(2);
            table = "contacts";
            where = "display_name LIKE ? OR display_name LIKE ?";
            // For "car", the first pattern matches a name that starts with it and the second
            // matches one after a space, so "Carl Stranger" and "Ann Carter" both match; SQLite's
            // LIKE ignores ASCII case.
            args = new String[] { filter + "%", "% " + filter + "%" };
        } else if (path.get(0).equals("phone_lookup")) {
            // Keeps only the digits of the looked-up number: "(212) 555-7777" becomes
            // "2125557777".
            String digits = path.get(1).replaceAll("[^0-9]", "");
            table = "contacts";
            where = "_id IN (SELECT contact_id FROM data WHERE mimetype = ? AND "
                    + "replace(replace(replace(replace(replace(data1,' ',''),'-',''),'(',''),')',''),'+','')"
                    + " LIKE ?)";
            // Stored numbers lose spaces, dashes, parentheses and plus signs and are matched by
            // suffix, so "%2125557777" also finds "+1 212-555-7777".
            args = new String[] { Phone.CONTENT_ITEM_TYPE, "%" + digits };
        } else if (path.get(0).equals("data") && path.size() == 1) {
            table = "data";
            where = null;
            args = null;
        } else if (path.get(0).equals("data")) {
            table = "data";
            where = "mimetype = ?";
            // Any data segment other than "phones" is treated as emails.
            args = new String[] {
                path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE
            };
        } else {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        // Both conditions go in parentheses so that an OR in either one cannot widen the other.
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
        }
        // The provider's own placeholder values already fill args, so any caller values would have
        // to be merged with them in order; a non-null array is refused instead.
        if (selectionArgs != null) {
            throw new IllegalArgumentException("selection args are not used by the app");
        }
        // The caller's projection and sort order pass straight through, with no grouping.
        return db.query(table, projection, where, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows only enter through add and addFillers.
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
