/*
 * Creates six tables on first open and, on an upgrade, drops all six and builds them again empty.
 * getInstance keeps one helper built on the application context, and getDatabase sends every read
 * and write through that helper. getLanguage reads one wording row by uid into a Language whose
 * sections default to "{}", addLanguage inserts or replaces that row, and clearData empties the
 * five user tables while keeping the wording.
 */
package com.welvazo.baseilertu.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvazo.baseilertu.entity.Language;

/**
 * The app database "policeiludb": the tables DataManager reads and writes, plus the language table
 * that holds the wording JSON, one text column per section. Every instance works on the database
 * of the shared instance, which stays open for the life of the process.
 */
public class DbHandler extends SQLiteOpenHelper {

    /**
     * Raising DATABASE_VERSION makes onUpgrade run on the next open, which deletes every row,
     * including the saved wording.
     */
    private static final String DATABASE_NAME = "policeiludb";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_LANGUAGE = "language";

    /**
     * Created lazily by getInstance; the method is synchronized so two threads cannot each build a
     * helper.
     */
    private static DbHandler instance;

    private Context context;

    /**
     * Passes on the application context, so the shared helper never holds on to an Activity.
     */
    public static synchronized DbHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DbHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * An instance made with this constructor still queries through getInstance's helper, because
     * getDatabase ignores this instance's own connection.
     */
    public DbHandler(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL("CREATE TABLE user ("
                + "id INTEGER PRIMARY KEY, "
                + "email TEXT, "
                + "first_name TEXT, "
                + "last_name TEXT, "
                + "tel_no TEXT, "
                + "user_type INTEGER, "
                + "is_active INTEGER, "
                + "image_url TEXT, "
                + "image_path TEXT)");

        // "group" is an SQL keyword, so the table name is bracketed here and in every delete and
        // drop.
        db.execSQL("CREATE TABLE [group] ("
                + "id INTEGER PRIMARY KEY, "
                + "group_name TEXT, "
                + "group_type TEXT, "
                + "total_member INTEGER, "
                + "image_url TEXT, "
                + "image_path TEXT)");

        // The key is the pair, so the same id can appear once for each distinct conversation_type.
        db.execSQL("CREATE TABLE conversation ("
                + "id INTEGER NOT NULL, "
                + "conversation_type TEXT NOT NULL, "
                + "total_new_message INTEGER DEFAULT 0, "
                + "last_message TEXT, "
                + "last_recieved TEXT, "
                + "PRIMARY KEY (id, conversation_type))");

        db.execSQL("CREATE TABLE chat_message ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message_id TEXT, "
                + "conversation_id INTEGER, "
                + "conversation_type TEXT, "
                + "message_type TEXT, "
                + "message_status INTEGER, "
                + "message TEXT, "
                + "image_url TEXT, "
                + "image_path TEXT, "
                + "sender_id INTEGER, "
                + "send_time TEXT)");

        // The composite key stores each group and user pair only once.
        db.execSQL("CREATE TABLE group_user ("
                + "group_id INTEGER NOT NULL, "
                + "user_id INTEGER NOT NULL, "
                + "PRIMARY KEY (group_id, user_id))");

        // One row per uid; each text column holds the JSON of one wording section.
        db.execSQL("CREATE TABLE " + TABLE_LANGUAGE + " ("
                + "uid INTEGER PRIMARY KEY, "
                + "login TEXT, "
                + "sign_up TEXT, "
                + "lert TEXT, "
                + "friend TEXT, "
                + "i_group TEXT, "
                + "i_call TEXT, "
                + "more TEXT, "
                + "setting TEXT, "
                + "profile TEXT, "
                + "password TEXT, "
                + "message TEXT, "
                + "photo TEXT, "
                + "chat TEXT, "
                + "forgot_pass TEXT, "
                + "alert_msg TEXT, "
                + "common TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS [group]");
        db.execSQL("DROP TABLE IF EXISTS conversation");
        db.execSQL("DROP TABLE IF EXISTS chat_message");
        db.execSQL("DROP TABLE IF EXISTS group_user");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LANGUAGE);
        onCreate(db);
    }

    /**
     * getWritableDatabase opens the file on its first call, which may run onCreate or onUpgrade,
     * and returns the already open database after that.
     */
    private SQLiteDatabase getDatabase() {
        return getInstance(context).getWritableDatabase();
    }

    /**
     * Never null. Before the first wording sync, and for any missing section, the strings are
     * "{}", so a lookup of a key fails with JSONException and callers keep their default text.
     */
    public Language getLanguage(int uid) {
        Language language = new Language("{}", "{}", "{}", "{}", "{}", "{}", "{}", "{}", "{}",
                "{}", "{}", "{}", "{}", "{}", "{}", "{}");
        language.setUid(uid);

        // The uid is bound as text; the column's INTEGER affinity makes SQLite compare it as a
        // number.
        Cursor c = getDatabase().rawQuery("SELECT * FROM " + TABLE_LANGUAGE + " WHERE uid = ?",
                new String[]{String.valueOf(uid)});
        // With no matching row, all sixteen sections keep their "{}" defaults.
        if (c.moveToFirst()) {
            language.setLogin(getJson(c, "login"));
            language.setSignUp(getJson(c, "sign_up"));
            language.setLert(getJson(c, "lert"));
            language.setFriend(getJson(c, "friend"));
            language.setiGroup(getJson(c, "i_group"));
            language.setiCall(getJson(c, "i_call"));
            language.setMore(getJson(c, "more"));
            language.setSetting(getJson(c, "setting"));
            language.setProfile(getJson(c, "profile"));
            language.setPassword(getJson(c, "password"));
            language.setMessage(getJson(c, "message"));
            language.setPhoto(getJson(c, "photo"));
            language.setChat(getJson(c, "chat"));
            language.setForgot_pass(getJson(c, "forgot_pass"));
            language.setAlert_msg(getJson(c, "alert_msg"));
            language.setCommon(getJson(c, "common"));
        }
        c.close();

        return language;
    }

    /**
     * A NULL column becomes "{}". For example, a row saved with a null chat section reads back as
     * "{}".
     */
    private String getJson(Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        return value != null ? value : "{}";
    }

    /**
     * Stores the wording under the language's uid, replacing any earlier row.
     */
    public void addLanguage(Language language) {
        ContentValues values = new ContentValues();
        values.put("uid", language.getUid());
        values.put("login", language.getLogin());
        values.put("sign_up", language.getSignUp());
        values.put("lert", language.getLert());
        values.put("friend", language.getFriend());
        values.put("i_group", language.getiGroup());
        values.put("i_call", language.getiCall());
        values.put("more", language.getMore());
        values.put("setting", language.getSetting());
        values.put("profile", language.getProfile());
        values.put("password", language.getPassword());
        values.put("message", language.getMessage());
        values.put("photo", language.getPhoto());
        values.put("chat", language.getChat());
        values.put("forgot_pass", language.getForgot_pass());
        values.put("alert_msg", language.getAlert_msg());
        values.put("common", language.getCommon());

        // CONFLICT_REPLACE deletes any row with the same uid and inserts this one, so a null
        // section is stored as NULL.
        getDatabase().insertWithOnConflict(TABLE_LANGUAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the data of the signed-in user. The wording in the language table is kept.
     */
    public void clearData() {
        // The deletes do not run in a transaction, so an exception partway through leaves earlier
        // tables empty and later tables unchanged.
        SQLiteDatabase db = getDatabase();
        db.delete("user", null, null);
        db.delete("[group]", null, null);
        db.delete("conversation", null, null);
        db.delete("chat_message", null, null);
        db.delete("group_user", null, null);
    }
}
