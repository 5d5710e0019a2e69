package com.dalrara.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrara.ui.App;

/**
 * The app's own database DATABASE_NAME: the country exceptions the parameter sync sends, one row a
 * country code (the fields of models.CountryExceptionInfo).
 */
public class Db extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "volte_voipapp.db";
    public static final String COUNTRY_TABLE = "country_exception";

    public Db() {
        super(App.getinstance(), DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + COUNTRY_TABLE + " (countrycode TEXT PRIMARY KEY, country TEXT,"
                + " adddigit INTEGER, deletedigit INTEGER, digit INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A later entry for the same country code replaces the earlier one.
     */
    public void addtoCountryTable(String country, String countrycode, int adddigit, int deletedigit, int digit) {
        ContentValues values = new ContentValues();
        values.put("countrycode", countrycode);
        values.put("country", country);
        values.put("adddigit", adddigit);
        values.put("deletedigit", deletedigit);
        values.put("digit", digit);
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.insertWithOnConflict(COUNTRY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }
}
