/*
 * Creates the app's local SQLite schema through SQLiteOpenHelper. On the first open of a database
 * file, onCreate builds seven tables in one pass. onUpgrade only logs, so raising the version
 * number leaves existing tables as they are.
 */
package com.dalsavio.car.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Schema version used by the name-only constructor.
     */
    private static final int VERSION = 1;

    public DBHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The constructors chain down to the four-argument one; a null factory selects the default
     * cursor factory.
     */
    public DBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DBHelper(Context context, String name) {
        this(context, name, VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, so schema edits here reach only
        // fresh databases.
        db.execSQL("CREATE TABLE news (news_id int, " +
                "news_title varchar(20), news_info varchar(560)," +
                " news_img varchar(60), news_time varchar(60))");
        db.execSQL("CREATE TABLE forum " +
                "(forum_id int, " +
                "forum_info varchar(560)," +
                " username varchar(560)," +
                " forum_img varchar(60)," +
                " forum_img1 varchar(60)," +
                " forum_img2 varchar(60)," +
                " forum_img3 varchar(60)," +
                " forum_time varchar(60)," +
                " user_id int," +
                " forum_huifu varchar(20)," +
                " forum_zan varchar(20)," +
                " forum_type_id int," +
                " forum_zhiding int," +
                " touxian varchar(20)," +
                " " +
                "forum_title varchar(560))");
        db.execSQL("CREATE TABLE forum_type " +
                "(id int, " +
                "forum_type_name varchar(20)," +
                " forum_type_info varchar(560)," +
                " forum_type_title varchar(60)," +
                " forum_type_num varchar(60))");
        db.execSQL("CREATE TABLE forum_zan (" +
                "id int, " +
                "zan int)");
        db.execSQL("CREATE TABLE news_zan (" +
                "id int, " +
                "zan int)");
        // Only qiandao declares a primary key, and SQLite assigns its AUTOINCREMENT id. The other
        // tables accept duplicate ids.
        db.execSQL("CREATE TABLE qiandao (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "data_index int," +
                " time varchar(20))");
        db.execSQL("CREATE TABLE book (book_id int, book_title varchar(520) , book_auther varchar(520) , book_urls varchar(520) , book_read varchar(520) , book_info varchar(520))");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change only prints a line; no table is altered or recreated.
        System.out.println("update a sqlite database");
    }

}
