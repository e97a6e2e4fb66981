/*
 * Creates and opens the app's SQLite database with its users, settings, members and houses tables,
 * and reads or writes single rows of the settings table as name-value pairs. The platform calls
 * onCreate once, when the database file is first made, and it builds the tables through
 * CreateTables. GetSetting both reads a setting and seeds it with a default on first use, so
 * callers pass a description, type, display order and access level that are stored only then.
 * SetSetting changes a value later, addressed by row id rather than by name.
 */
package com.tornera.familytree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private Context context;
    Functions myfunctions = new Functions();

    public DBHelper(Context context) {
        // Version 2 is recorded in the file; opening a file with a lower version makes the
        // platform call onUpgrade instead of onCreate, and onUpgrade here does nothing, so such a
        // file keeps the tables it already has.
        super(context, "myfamily.db", null, 2);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses the db passed in rather than getWritableDatabase, because asking the helper for a
        // database while it is still opening one throws.
        CreateTables(db);
        InitializeData(db);
    }

    /**
     * Each statement uses IF NOT EXISTS, so running it on a database that already has a table
     * keeps that table and its rows unchanged; it returns true once all four statements ran, and a
     * failing statement throws instead.
     */
    public Boolean CreateTables(SQLiteDatabase db) {
        //Users table
        String stmt =
                "Create table IF NOT EXISTS Users (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "USER_NAME  VARCHAR(20) UNIQUE, " +
                        "PASSWORD VARCHAR(100), " +
                        "USER_GROUP INT DEFAULT 0," +
                        "LAST_UPD LONG" +
                        ")";
        db.execSQL(stmt);

        // Settings Table
        stmt =
                "Create table IF NOT EXISTS settings  ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "SET_NAME VARCHAR(50)," +
                        "SET_VALUE VARCHAR(200)," +
                        "VALUE_TYPE VARCHAR (10)," +
                        "DESCRIPTION VARCHAR(50), " +
                        "DISP_ORDER INTEGER, " +
                        "ACCESS_LEVEL TINYINT DEFAULT 0 " +
                        ")";
        db.execSQL(stmt);

        // Member Table
        stmt =
                "Create table IF NOT EXISTS Members  ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "MASTER_ID INTEGER ," +
                        "MEM_NAME VARCHAR(50), " +
                        "PHONE VARCHAR(25)," +
                        "MOBILE VARCHAR(25)," +

                        "HOUSE_ID INTEGER ," +
                        "HOUSENAME VARCHAR(100), " +
                        "AREANAME VARCHAR(100)," +
                        "EMAIL VARCHAR(50), " +
                        "ID_NO VARCHAR(15), " +
                        "BLOOD_GRP VARCHAR(5)," +
                        "DOB LONG ," +
                        "GENDER TEXT(1),"+

                        "FATHER_NAME VARCHAR(50)," +
                        "MOTHER_NAME VARCHAR(50)," +
                        "MARRITAL_STATUS TEXT(1)," +
                        "EDU_QUALI VARCHAR(100)," +
                        "SPOUSE_NAME VARCHAR(50)," +
                        "SPOUSE_ADD VARCHAR(100)," +
                        "SPOUSE_PHONE VARCHAR(25)," +

                        "IS_STUDENT TINYINT DEFAULT 0," +
                        "JOB_NAME VARCHAR(50)," +
                        "JOB_PLACE VARCHAR(50) ," +

                        "LAST_UPD LONG," +
                        "DEL_CHK TINYINT DEFAULT 0, " +
                        "LIFE_STATUS TINYINT DEFAULT 1," +
                        "IS_DELETED TINYINT DEFAULT 0," +
                        "USER_GROUP TINYINT DEFAULT 0," +
                        "APP_PASS VARCHAR(20), " +
                        "IMAGE1 BLOB, " +
                        "IMAGE2 BLOB, " +
                        "IMAGE3 BLOB " +
                        ")";
        db.execSQL(stmt);
        // Without AUTOINCREMENT, _id here is a plain rowid alias, so SQLite may reuse the largest
        // id after that row is deleted, which the AUTOINCREMENT keys of the other tables prevent.
        stmt =
                "Create table IF NOT EXISTS Houses  ( " +
                        "_id INTEGER PRIMARY KEY , " +
                        "HOUSE_NAME VARCHAR(100), " +
                        "HOUSE_ADD VARCHAR(100)," +
                        "AREA_NAME VARCHAR(100)," +
                        "HOUSE_CODE VARCHAR(10)," +
                        "PHONE VARCHAR(50)," +
                        "PINCODE VARCHAR(10)," +
                        "POSTOFFICE VARCHAR(50)," +
                        "WARD_NO varchar(10)," +
                        "HOUSE_NO varchar(10)," +
                        "IS_DELETED TINYINT DEFAULT 0," +
                        "LAST_UPD LONG DEFAULT 0" +
                        ")";
        db.execSQL(stmt);
        return true;
    }

    /**
     * Looks a setting up by name and, if no row matches, inserts one with the given default and
     * metadata and returns that default, so the metadata arguments only matter on that first
     * insert. For example, on a fresh database GetSetting("web_co_id", "0", ...) stores and
     * returns "0", and later calls return whatever value the row then holds.
     */
    public String GetSetting(String Name, String DefaultVal, String Desc, String type, int disp_order, int acc_lvl) {
        // A writable handle is needed because a miss inserts a row.
        SQLiteDatabase db = this.getWritableDatabase();
        String temp;
        Cursor rs;
        // LIKE compares ASCII letters without regard to case, and any _ or % in Name acts as a
        // wildcard, so "web_url" also matches a name that differs only at the underscore.
        String sql = "Select set_value from settings where set_name  like ?;";
        try {
            rs = db.rawQuery(sql, new String[]{Name});
        } catch (Exception ex) {
            // If the query itself fails, the default comes back and no row is added.
            return DefaultVal;
        }
        if (rs.moveToFirst()) {
            temp = rs.getString(0);
            rs.close();
            return temp;
        } else {
            rs.close();
            ContentValues cv = new ContentValues();
            cv.put("SET_NAME", Name);
            cv.put("SET_VALUE", DefaultVal);
            cv.put("VALUE_TYPE", type);
            cv.put("DESCRIPTION", Desc);
            cv.put("DISP_ORDER", disp_order);
            cv.put("ACCESS_LEVEL", acc_lvl);
            try {
                db.insert("settings", null, cv);
            } catch (SQLiteException ex) {
            }
        }
        // Reached after the insert whether or not it succeeded, since insert errors are swallowed.
        return DefaultVal;
    }

    /**
     * Updates the row whose _id equals id, so callers need the row id, not the setting name; when
     * no row has that id nothing changes, and errors are dropped without notice.
     */
    public void SetSetting(String id, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "update settings set set_value=?  where _id=?;";
        try {
            db.execSQL(sql, new Object[]{value, id});
        } catch (Exception ex) {
        }
    }

    private void InitializeData(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }
}
