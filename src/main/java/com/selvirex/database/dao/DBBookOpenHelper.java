/*
 * A single SQLiteOpenHelper that owns the book-reading database and its schema. It also publishes
 * the bookshelf column names that BookBaseDao.addslist uses as map keys. onCreate builds eight
 * tables when the database file is first created. onUpgrade drops and rebuilds only the note
 * table, so its rows are lost while the other tables keep their data.
 */
package com.selvirex.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库操作，通用操作
 */
public class DBBookOpenHelper extends SQLiteOpenHelper {
    private static final String DBNAME = "ycan_book_read_data.db";
    /**
     * Raising this number makes existing databases go through onUpgrade on their next open.
     */
    private static final int VERSION = 2;

    //数据库的公用常亮，方便使用
    //t_book_bookshelf表
    public static final String ITEMID = "id";
    public static final String ITEMNAME = "itemname";
    public static final String ITEMPATH = "itempath";
    public static final String ITEMCOVER = "itemcover";
    public static final String ITEMCHECK = "itemcheck";
    public static final String PARENTID = "itemparentid";
    /**
     * The value keeps the capital T of the itemType column; SQLite column names ignore case either
     * way.
     */
    public static final String ITEMTYPE = "itemType";
    public static final String ITEMMAXPAGE = "itemmaxpage";
    public static final String ITEMCURPAGE = "itemcurpage";
    public static final String ITEMNOTECOUNT = "itemnotecount";
    public static final String ITEMREADTIME = "itemreadtime";

    //其他字段
    public static final String PAGEID = "pageId";

    public static final String ITEIMPORTED = "itemimported";
    public static final String ITEMLEN = "itemlen";

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static DBBookOpenHelper instance = null;

    //使用固定的数据库名字和版本
    private DBBookOpenHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    //单例,禁止多实例
    public static DBBookOpenHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the long-lived helper from holding on to an
            // Activity.
            instance = new DBBookOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs only when the database file does not yet exist, and creates every table at once in its
     * current layout.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        /*
        t_sys_user：用户信息表，包含id、name等信息，token
        t_book_bookcache: 书籍缓存表，包含书籍id，type，fileType等信息
        t_book_bookmark：书签
        t_txt_settings：文本阅读设置
        t_book_booknote：笔记表
        t_book_bookinfo：下载图书信息表
        t_sys_config：系统配置表，server为图书服务器地址
        */
        db.execSQL("create table t_sys_user (id integer primary key autoincrement,name text, party text, dept text, phone text, email text,token text)");
        db.execSQL("create table t_book_bookcache(id integer primary key autoincrement, type text, fileType text, bookId integer, intro text, publisher text, author text, isbn text, bookCover text, publishDate text, bookName text, cacheTime integer, cacheSuccess integer)");
        db.execSQL("create table t_book_bookmark(id integer primary key autoincrement, bookId text, createTime text, pageNum text, content text)");
        db.execSQL("create table t_txt_settings(id integer primary key autoincrement, fontSize text, font text, color text, style text, background text, mode text, viewtype text, filetype text, brightness text)");
        db.execSQL("create table t_book_booknote(id integer primary key autoincrement, annotationIndex text, lastSyncTime text, bookId text, pageNum text, serverId text, context text, type text)");
        // Here _id is the autoincrement key, while id is a plain integer filled from caller data,
        // so id values may repeat.
        db.execSQL("create table t_book_bookshelf(_id integer primary key autoincrement, id integer , itemname text , itempath text, itemcover text, itemcheck text , itemparentid integer , itemType integer, itemmaxpage integer, itemcurpage integer, itemnotecount integer, itemreadtime text)");
        db.execSQL("create table t_book_bookinfo(id integer primary key autoincrement, bookId text, bookName text, coverPath text, fileSize integer, downloadSize integer, savePath text, fileType text, status integer, curPage integer, author text, maxPage integer, readTime text)");
        db.execSQL("create table t_sys_config(id integer primary key autoincrement, server text)");
    }

    /**
     * The same rebuild runs whatever oldVersion and newVersion are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBOpenHelper", "UpGrade!");
        //重建笔记表
        db.execSQL("drop table t_book_booknote");
        // The note table is recreated with the same columns as in onCreate.
        db.execSQL("create table t_book_booknote(id integer primary key autoincrement, annotationIndex text, lastSyncTime text, bookId text, pageNum text, serverId text, context text, type text)");
    }
}
