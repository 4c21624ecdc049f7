/*
 * Prepares the app's SQLite file by copying a bundled asset database into the app's database
 * location when no file is there yet. createDatabase checks for the file, lets SQLiteOpenHelper
 * create an empty one along with its directory, closes it, then overwrites it byte for byte from
 * the asset. openDatabase then confirms that the file opens read-write. All methods share the
 * static DATABASE_PATH, which the constructor sets to the full file path.
 */
package com.teltalin.forandroid.actions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Although the initial value names a directory, the constructor replaces it with the full path
     * of the database file, and because it is static it is shared by every instance.
     */
    private static String DATABASE_PATH = "/data/data/com.teltalin.forandroid/databases/";
    private static final String DATABASE_NAME = "MyDatabase.db";
    private static final int DATABASE_VERSION = 1;
    private final Context myContext;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).toString();
    }

    /**
     * Only the file's presence counts; an existing but empty or damaged file is treated as ready
     * and is not recopied.
     */
    private boolean checkDataBase() {
        boolean checkdb = false;
        try {
            checkdb = new File(DATABASE_PATH).exists();
            return checkdb;
        } catch (SQLiteException e) {
            return checkdb;
        }
    }

    /**
     * Reads the asset in 1024-byte chunks until read returns 0 or -1, writing each chunk to the
     * file, which is overwritten from its start.
     */
    private void copyDataBase() throws IOException {
        OutputStream myOutput = new FileOutputStream(DATABASE_PATH);
        InputStream myInput = this.myContext.getAssets().open(DATABASE_NAME);
        byte[] buffer = new byte[1024];
        while (true) {
            int length = myInput.read(buffer);
            if (length > 0) {
                myOutput.write(buffer, 0, length);
            } else {
                myInput.close();
                myOutput.flush();
                myOutput.close();
                return;
            }
        }
    }

    private void db_delete() {
        File file = new File(DATABASE_PATH);
        if (file.exists()) {
            // deleteOnExit removes the file only when the process's VM exits, not immediately.
            file.deleteOnExit();
        }
    }

    public void createDatabase() {
        if (!checkDataBase()) {
            // Opening once creates the empty file and its directory so the copy has somewhere to
            // write; closing releases it before its bytes are replaced. A failed copy is rethrown
            // as an Error, which ends app startup.
            getReadableDatabase();
            try {
                close();
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    public void onCreate(SQLiteDatabase database) {
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db_delete();
        }
    }

    public void openDatabase() {
        // Opens and closes the file immediately, so it only checks that it can be opened
        // read-write, throwing SQLiteException if it cannot.
        SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE).close();
    }
}
