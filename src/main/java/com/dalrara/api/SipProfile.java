/*
 * Maps a SIP account between the accounts table and a plain object. getProfileFromDbId reads one
 * row through the content resolver into the public fields, and getDbContentValues turns those
 * fields back into a row for DBProvider. The FIELD_ constants are the column names that
 * DBProvider's schema and projection also use. All proxies share one column, so reading splits
 * them on PROXIES_SEPARATOR and writing joins them with it.
 */
package com.dalrara.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalrara.db.DBProvider;

/**
 * One SIP account as the accounts table of DBProvider holds it.
 */
public class SipProfile {

    /**
     * Marks a profile that has no stored row yet; getDbContentValues leaves the id out while it
     * holds this value.
     */
    public static final long INVALID_ID = -1;
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + DBProvider.ACCOUNTS_TABLE);
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + DBProvider.ACCOUNTS_TABLE + "/");

    public static final String FIELD_ID = "id";
    public static final String FIELD_WIZARD = "wizard";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_PROXY = "proxy";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_ACTIVE = "active";
    /** The proxies share one column, joined by this separator. */
    public static final String PROXIES_SEPARATOR = "|";

    public long id = INVALID_ID;
    public String wizard;
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String[] proxies;
    public String realm;
    public String username;
    public String data;
    public String scheme;
    public int datatype;
    public int transport;

    /**
     * The stored row with that id, or a new profile without an id when there is none.
     */
    public static SipProfile getProfileFromDbId(Context ctxt, long accountId, String[] projection) {
        SipProfile account = new SipProfile();
        // DBProvider turns this one-row uri into an id=? selection, and id is the primary key, so
        // at most one row comes back.
        Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId),
                projection, null, null, null);
        // A null cursor or no matching row returns a profile that still has INVALID_ID and null
        // fields.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    account.id = c.getLong(c.getColumnIndex(FIELD_ID));
                    account.wizard = c.getString(c.getColumnIndex(FIELD_WIZARD));
                    account.display_name = c.getString(c.getColumnIndex(FIELD_DISPLAY_NAME));
                    account.acc_id = c.getString(c.getColumnIndex(FIELD_ACC_ID));
                    account.reg_uri = c.getString(c.getColumnIndex(FIELD_REG_URI));
                    String proxy = c.getString(c.getColumnIndex(FIELD_PROXY));
                    // TextUtils.split takes a regular expression, so the separator is escaped; a
                    // bare | would match the empty string. "sip:a|sip:b" gives {"sip:a", "sip:b"},
                    // and a null or empty column gives null.
                    account.proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
                    account.realm = c.getString(c.getColumnIndex(FIELD_REALM));
                    account.username = c.getString(c.getColumnIndex(FIELD_USERNAME));
                    account.data = c.getString(c.getColumnIndex(FIELD_DATA));
                    account.scheme = c.getString(c.getColumnIndex(FIELD_SCHEME));
                    account.datatype = c.getInt(c.getColumnIndex(FIELD_DATATYPE));
                    account.transport = c.getInt(c.getColumnIndex(FIELD_TRANSPORT));
                }
            } finally {
                c.close();
            }
        }
        return account;
    }

    public ContentValues getDbContentValues() {
        ContentValues args = new ContentValues();
        // Without an id the autoincrement key chooses one; with an id, DBProvider.insert replaces
        // the stored row that has that id.
        if (id != INVALID_ID) {
            args.put(FIELD_ID, id);
        }
        args.put(FIELD_WIZARD, wizard);
        args.put(FIELD_DISPLAY_NAME, display_name);
        args.put(FIELD_ACC_ID, acc_id);
        args.put(FIELD_REG_URI, reg_uri);
        // This join reverses the split on read: {"sip:a", "sip:b"} is stored as "sip:a|sip:b". An
        // empty array is stored as "" and reads back as null.
        args.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
        args.put(FIELD_REALM, realm);
        args.put(FIELD_USERNAME, username);
        args.put(FIELD_DATA, data);
        args.put(FIELD_SCHEME, scheme);
        args.put(FIELD_DATATYPE, datatype);
        args.put(FIELD_TRANSPORT, transport);
        // The active column is never put here, so a row written through insert takes the column
        // default of 1.
        return args;
    }
}
