/*
 * Stores notes in one SQLite table and gives create, update, delete and single-row fetch calls.
 * open must run first, because it builds the helper, which creates the table on first use, and
 * keeps the writable database in mDb for every other call. Writes go through values, which maps
 * the five text columns. Calls that target one row bind the id as the single argument of an "_id =
 * ?" clause through id.
 */
package info.note;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the notes in one SQLite table: _id, title, body, date, pin flag and color code.
 */
public class NotesDbAdapter {

    private static final String DATABASE_NAME = "notes.db";
    private static final String DATABASE_TABLE = "notes";
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column but _id is text, so pin and color codes are stored as strings such as
            // "1" and "3".
            db.execSQL("create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
                    + "title text, body text, date text, pin text, color text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public NotesDbAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Needs to run before any other method, since they all use the mDb that this sets.
     */
    public void open() {
        mDb = new DatabaseHelper(mCtx).getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 if the insert failed.
     */
    public long createNote(String title, String body, String date, String pin, String color) {
        return mDb.insert(DATABASE_TABLE, null, values(title, body, date, pin, color));
    }

    public boolean updateNote(long rowId, String title, String body, String date, String pin, String color) {
        // Replaces all five columns at once, so callers pass every value and not just the changed
        // ones. The result is true only when a row with that id existed.
        return mDb.update(DATABASE_TABLE, values(title, body, date, pin, color), "_id = ?", id(rowId)) > 0;
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, "_id = ?", id(rowId)) > 0;
    }

    /**
     * Returns a cursor already moved to the row.
     */
    public Cursor fetchNote(long rowId) {
        Cursor cursor = mDb.query(DATABASE_TABLE, null, "_id = ?", id(rowId), null, null, null);
        // Moves to the first row so callers can read columns at once. For an unknown id the cursor
        // is empty and the ignored move returns false, so callers check getCount first.
        cursor.moveToFirst();
        return cursor;
    }

    private static ContentValues values(String title, String body, String date, String pin, String color) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("body", body);
        values.put("date", date);
        values.put("pin", pin);
        values.put("color", color);
        return values;
    }

    private static String[] id(long rowId) {
        return new String[]{String.valueOf(rowId)};
    }
}
