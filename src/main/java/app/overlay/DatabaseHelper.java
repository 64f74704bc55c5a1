/*
 * onCreate and onUpgrade both just run createTables. Its statements all use IF NOT EXISTS or OR
 * IGNORE, so running it again only adds what is missing and never changes an existing table or
 * row. clear drops every table named in TABLES and builds them again, which leaves the reminders
 * label with an empty tag. clearAllTables then writes the localized name back through the stored
 * application context.
 */
package app.overlay;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalnonia.dalnonia.R;

/**
 * Opens the app database and creates its tables: captures (scinfo, its text index FTSscinfo),
 * selections (scsel), reminders (alarms), labels, the deletion records for the cloud sync
 * (scseldel, labelsdel, alarmsdel), preferences (upref), the analytics log, the Drive cache,
 * promos, user profiles and pending invitations. Label 1 is the reminders label.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising it makes onUpgrade run, and that only creates missing tables, so a column added to
     * an existing CREATE statement does not reach a database that already has the table.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * clear drops exactly these names, so a table created in createTables but left out here would
     * keep its rows through clear.
     */
    public static final String[] TABLES = {"scinfo", "FTSscinfo", "scsel", "alarms", "labels",
            "scseldel", "labelsdel", "alarmsdel", "upref", "log", "driveCache", "promos",
            "userProfile", "pendingInvitations"};

    /**
     * The application context, taken in the constructor, so holding the helper never holds an
     * activity; clearAllTables reads the reminders label string from it.
     */
    public final Context context;

    public DatabaseHelper(Context context, String name) {
        super(context.getApplicationContext(), name, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are ignored; every upgrade is the same idempotent createTables run.
        createTables(db);
    }

    /**
     * Static so clear can rebuild the schema on any open database; the ts, lmodTimeDown,
     * lmodTimeComments, ltDirty and ltUploaded columns default to 0 when an insert leaves them
     * out.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS scinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "info BLOB, bl INTEGER DEFAULT 0, globalId TEXT, ts INTEGER DEFAULT 0, hh TEXT)");
        // FTS4 virtual table with a single text column rt; clear drops and rebuilds it like the
        // ordinary tables.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS FTSscinfo USING fts4(rt)");
        db.execSQL("CREATE TABLE IF NOT EXISTS scsel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "docid INTEGER, tmb BLOB, ts INTEGER DEFAULT 0, noteTitleProto BLOB, noteText TEXT, "
                + "md5 TEXT, sharedBy TEXT, cloudStorageId TEXT, globalDocId TEXT, globalId TEXT, "
                + "video TEXT, edits BLOB, tmbsz INTEGER DEFAULT 0, tmblt INTEGER DEFAULT 0, "
                + "lmodTimeDown INTEGER DEFAULT 0, lmodTimeComments INTEGER DEFAULT 0, "
                + "ltDirty INTEGER DEFAULT 0, ltUploaded INTEGER DEFAULT 0)");
        // alarms and promos use INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may give a
        // new row the id of a deleted one when no id is supplied.
        db.execSQL("CREATE TABLE IF NOT EXISTS alarms (_id INTEGER PRIMARY KEY, sid INTEGER, ai BLOB, "
                + "lmodTimeDown INTEGER DEFAULT 0, ltDirty INTEGER DEFAULT 0, ltUploaded INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, "
                + "rowSelIds TEXT, cloudStorageId TEXT, checkpoint INTEGER DEFAULT 0, createdBy TEXT, "
                + "users TEXT, lskic TEXT, lmodTimeDown INTEGER DEFAULT 0, "
                + "lmodTimeComments INTEGER DEFAULT 0, ltDirty INTEGER DEFAULT 0, "
                + "ltUploaded INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS scseldel (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalId TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS labelsdel (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, "
                + "cloudStorageId TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS alarmsdel (_id INTEGER PRIMARY KEY AUTOINCREMENT, alarmId INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS upref (_id TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, "
                + "lg TEXT, cc TEXT, v INTEGER, fs REAL, sd REAL, pb INTEGER, e TEXT, d BLOB)");
        db.execSQL("CREATE TABLE IF NOT EXISTS driveCache (_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS promos (_id INTEGER PRIMARY KEY, cc TEXT, lang TEXT, "
                + "exp INTEGER, w INTEGER, h INTEGER, bkgc INTEGER, intent TEXT, url TEXT, "
                + "keywords TEXT, file TEXT, html TEXT, uaf TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS userProfile (_id TEXT PRIMARY KEY, email TEXT, name TEXT, "
                + "photo BLOB, publicKey TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pendingInvitations (_id TEXT PRIMARY KEY, inviter TEXT, "
                + "status INTEGER, cloudStorageId TEXT, message TEXT)");
        // The reminders label always exists; FileHelper keeps its tag in the user's language.
        db.execSQL("INSERT OR IGNORE INTO labels (_id, tag, rowSelIds) VALUES (1, '', '')");
    }

    /**
     * Drops every table and creates them again empty.
     */
    public static void clear(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        createTables(db);
    }

    /**
     * Removes all data, keeping the reminders label under its current name.
     */
    public void clearAllTables(SQLiteDatabase db) {
        clear(db);
        ContentValues values = new ContentValues();
        values.put("tag", context.getString(R.string.reminder_label));
        db.update("labels", values, "_id = 1", null);
    }
}
