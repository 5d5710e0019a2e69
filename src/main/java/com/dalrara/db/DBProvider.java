/*
 * Serves the accounts table through a content provider. A UriMatcher tells the whole-table uri
 * from the one-row uri, and idArgs turns that match into either the caller's selection or an id=?
 * selection. DatabaseHelper opens the SQLite database when it is first used and creates the table
 * with the columns SipProfile names. Insert ignores the id in the uri and replaces any row whose
 * id the values carry.
 */
package com.dalrara.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dalrara.api.SipProfile;

/**
 * The SIP accounts, in database DATABASE_NAME: content://AUTHORITY/accounts and .../accounts/<id>.
 */
public class DBProvider extends ContentProvider {

    /**
     * The matcher here and the uris SipProfile builds both use this authority, so the two agree.
     */
    public static final String AUTHORITY = "com.dalrara.db";
    public static final String DATABASE_NAME = "com.dalrara.db";
    public static final String ACCOUNTS_TABLE = "accounts";

    /**
     * Lists every column of the table, active included.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_WIZARD, SipProfile.FIELD_DISPLAY_NAME,
            SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY, SipProfile.FIELD_REALM,
            SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA, SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATATYPE,
            SipProfile.FIELD_TRANSPORT
    };

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
        // # matches only a numeric segment, so .../accounts/abc matches nothing and idArgs throws.
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id autoincrements, and active defaults to 1 for any row inserted without it.
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipProfile.FIELD_ACTIVE + " INTEGER DEFAULT 1,"
                    + SipProfile.FIELD_WIZARD + " TEXT,"
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfile.FIELD_ACC_ID + " TEXT,"
                    + SipProfile.FIELD_REG_URI + " TEXT,"
                    + SipProfile.FIELD_PROXY + " TEXT,"
                    + SipProfile.FIELD_REALM + " TEXT,"
                    + SipProfile.FIELD_USERNAME + " TEXT,"
                    + SipProfile.FIELD_DATA + " TEXT,"
                    + SipProfile.FIELD_SCHEME + " TEXT,"
                    + SipProfile.FIELD_DATATYPE + " INTEGER,"
                    + SipProfile.FIELD_TRANSPORT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The row's id for an .../accounts/<id> uri, null for the whole table.
     */
    private static String[] idArgs(Uri uri) {
        if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
            return new String[] { uri.getLastPathSegment() };
        }
        if (URI_MATCHER.match(uri) == ACCOUNTS) {
            return null;
        }
        // Any other uri, a foreign authority included, ends the call with IllegalArgumentException
        // before the database is touched.
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] args = idArgs(uri);
        // For a one-row uri the caller's selection and arguments are dropped in favour of id=?, so
        // .../accounts/7 queries id=? with {"7"}.
        return helper.getReadableDatabase().query(ACCOUNTS_TABLE, projection,
                args == null ? selection : SipProfile.FIELD_ID + "=?", args == null ? selectionArgs : args,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A profile that carries the id of a stored row replaces that row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Called only to reject unknown uris; the row id comes from values, not from the uri's id
        // segment.
        idArgs(uri);
        long rowId = helper.getWritableDatabase().insertWithOnConflict(ACCOUNTS_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 when the insert fails, and that becomes a null uri.
        return rowId < 0 ? null : ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] args = idArgs(uri);
        // Uses the same selection rule as query and returns the number of rows removed, 0 when the
        // id is not stored.
        return helper.getWritableDatabase().delete(ACCOUNTS_TABLE,
                args == null ? selection : SipProfile.FIELD_ID + "=?", args == null ? selectionArgs : args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] args = idArgs(uri);
        // Uses the same selection rule as query and returns the number of rows changed.
        return helper.getWritableDatabase().update(ACCOUNTS_TABLE, values,
                args == null ? selection : SipProfile.FIELD_ID + "=?", args == null ? selectionArgs : args);
    }
}
