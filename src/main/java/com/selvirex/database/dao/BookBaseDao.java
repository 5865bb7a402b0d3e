/*
 * Wraps the single shared SQLite database from DBBookOpenHelper with helpers to insert,
 * batch-insert bookshelf rows, update, delete, count and read rows back as maps. The constructor
 * opens the writable database once, and every method then works on that same handle. The read
 * helpers run raw SQL or a table query, walk the cursor and copy each column into a map keyed by
 * column name. findOne and findList keep SQLite's own value types through getValue, while
 * getDataList turns every value into a string. On the normal path each method closes its own
 * cursor or statement before returning.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库，通用方法
 * <p>
 * addslist方法对数据进行批量写入
 */
public class BookBaseDao {
    /**
     * Opened once in the constructor and shared by all methods; the DAO never closes it.
     */
    private SQLiteDatabase db;
    private DBBookOpenHelper helper;

    //只使用单个数据库
    public BookBaseDao(Context context) {
        // getInstance hands back the process-wide helper, so every DAO instance works on the same
        // database file.
        helper = DBBookOpenHelper.getInstance(context);
        // The first call may create the schema or upgrade it through the helper's onCreate or
        // onUpgrade.
        db = helper.getWritableDatabase();

    }

    public void adds(String table, String nullColumnHack, ContentValues values) {
        db.insert(table, nullColumnHack, values);
    }

    /**
     * sql needs exactly 11 placeholders in the order bound below: id, name, path, cover, check,
     * parent id, type, max page, current page, note count and read time, the t_book_bookshelf
     * columns other than _id. Each map must hold every one of these keys except ITEMCHECK. Numbers
     * pass through toString and Integer.valueOf, so a Long 12 and the string "12" both bind as 12.
     */
    public void addslist(String sql, List<HashMap<String, Object>> itemlist) {
        // All rows share one transaction, so if any row throws, endTransaction rolls back every
        // row written before it.
        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement(sql);

        try {
            for (int i = 0; i < itemlist.size(); i++) {
                HashMap<String, Object> item = itemlist.get(i);

                int itemid = Integer.valueOf(item.get(DBBookOpenHelper.ITEMID).toString());
                String itemname = item.get(DBBookOpenHelper.ITEMNAME).toString();
                String itempath = item.get(DBBookOpenHelper.ITEMPATH).toString();
                String itemcover = item.get(DBBookOpenHelper.ITEMCOVER).toString();
                // The check value is never read from the map; every inserted row stores "-1".
                String itemcheck = "-1";
                int itemparentid = Integer.valueOf(item.get(DBBookOpenHelper.PARENTID).toString());
                int itemtype = Integer.valueOf(item.get(DBBookOpenHelper.ITEMTYPE).toString());
                int itemmaxpage = Integer.valueOf(item.get(DBBookOpenHelper.ITEMMAXPAGE).toString());
                int itemcurpage = Integer.valueOf(item.get(DBBookOpenHelper.ITEMCURPAGE).toString());
                int itemnotecount = Integer.valueOf(item.get(DBBookOpenHelper.ITEMNOTECOUNT).toString());
                String itemreadtime = item.get(DBBookOpenHelper.ITEMREADTIME).toString();

                stat.bindLong(1, itemid);
                stat.bindString(2, itemname);
                stat.bindString(3, itempath);
                stat.bindString(4, itemcover);
                stat.bindString(5, itemcheck);
                stat.bindLong(6, itemparentid);
                stat.bindLong(7, itemtype);
                stat.bindLong(8, itemmaxpage);
                stat.bindLong(9, itemcurpage);
                stat.bindLong(10, itemnotecount);
                stat.bindString(11, itemreadtime);

                stat.execute();
                // Clearing the bindings lets the one compiled statement be reused for the next row
                // with no values left over.
                stat.clearBindings();
            }
            // This is reached only after every row has executed; without it, endTransaction would
            // roll the whole batch back.
            db.setTransactionSuccessful();
        } finally {
            // The finally block also runs when a row fails, so the statement is released and the
            // transaction is ended either way.
            stat.close();
            db.endTransaction();
        }
    }

    public void update(String table, ContentValues values, String whereClause, String... whereArgs) {
        db.update(table, values, whereClause, whereArgs);
    }

    /**
     * 查找单个条数据
     *
     * @param sql      查找语句
     * @param bindArgs 条件参数
     * @return Map<String, Object> 查找的那一条记录，封装成map返回
     */
    public Map<String, Object> findOne(String sql, String... bindArgs) {

        // Only the first result row is read and any others are ignored; the method returns null
        // when the query finds no row.
        Cursor cursor = db.rawQuery(sql, bindArgs);
        Map<String, Object> map = null;

        if (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            String[] columns = cursor.getColumnNames();// 表的所有列名
            for (String col : columns) {
                getValue(map, cursor, col);
            }
        }
        cursor.close();

        return map;
    }

    /**
     * Unlike getDataList, an empty result comes back as null rather than an empty list, so callers
     * must check for null.
     */
    public List<Map<String, Object>> findList(String sql, String... bindArgs) {

        Cursor cursor = db.rawQuery(sql, bindArgs);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            String[] columns = cursor.getColumnNames();// 表的所有列名
            for (String col : columns) {
                getValue(map, cursor, col);
            }
            list.add(map);
        }
        cursor.close();

        if (list.size() == 0) {
            list = null;
        }

        return list;
    }

    /**
     * 返回对应的数据列表
     *
     * @param table         数据库表名
     * @param selection     条件
     * @param selectionArgs 参数
     * @return List<HashMap < String, Object>>
     */
    public List<HashMap<String, Object>> getDataList(String table, String selection, String[] selectionArgs) {
        // An empty result gives an empty list here, not null.
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        //table：准备去查找的目标表。
        // columns：要查询出来的列名。
        // selection：查询条件字句，相当于select语句where关键字后面的部分，在条件子句中允许使用占位符“?”
        // selectionArgs：对应于selection语句中占位符的值，值在数组中的位置与占位符在语句中的位置必须一致，否则就会有异常。
        // groupBy：指定分组的列名。
        // having：对各分组的数据进一步过滤，相当于select语句中group by 关键字后面的having子句。
        // orderBy：指定查询结果的排序方式。
        // limit：指定查询结果的返回数量。
        Cursor cursor = db.query(false,
                table,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null);

        // The column count is read once, because it is the same for every row.
        int cols_len = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < cols_len; i++) {
                String cols_name = cursor.getColumnName(i);
                // getString returns numbers as text, so every map value is a String, and SQL NULL
                // is stored as "".
                String cols_values = cursor.getString(cursor.getColumnIndex(cols_name));
                if (cols_values == null) {
                    cols_values = "";
                }
                map.put(cols_name, cols_values);
            }
            list.add(map);
        }
        cursor.close();

        return list;
    }

    /**
     * 删除
     *
     * @param table
     * @param whereClause
     * @param whereArgs
     */
    public void detele(String table, String whereClause, String... whereArgs) {
        // The number of deleted rows that delete returns is discarded.
        db.delete(table, whereClause, whereArgs);
    }

    public void deleteall(String table) {
        // The table name is placed into both statements as given, so it must be a plain table
        // name.
        String sql = "DELETE FROM " + table + ";";
        db.execSQL(sql);

        // Setting seq to 0 restarts the AUTOINCREMENT counter, so the next insert gets id 1; if
        // the table has no sqlite_sequence row, nothing changes.
        sql = "update sqlite_sequence set seq=0 where name='" + table + "'";
        db.execSQL(sql);
    }

    /**
     * 统计
     *
     * @param sql      带有"count(*)"字段的sql
     * @param bindArgs 条件参数
     * @return long 结果
     */
    public long count(String sql, String... bindArgs) {

        // The value is the first column of the first row, for example the result of count(*); it
        // stays 0 when no row comes back.
        Cursor cursor = db.rawQuery(sql, bindArgs);
        long count = 0;

        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();

        return count;
    }





    /**
     * Copies one column of the current row according to the type the cursor reports: INTEGER
     * becomes a Long, FLOAT a Float (narrowed from double), TEXT a String and BLOB a byte[]. NULL
     * still adds the key, with a null value.
     */
    private void getValue(Map<String, Object> map, Cursor cursor, String col) {
        int colIndex = cursor.getColumnIndex(col);
        int colType = cursor.getType(colIndex);
        switch (colType) {
            case Cursor.FIELD_TYPE_NULL: {//没内容，空的
                map.put(col, null);
            }
            break;
            case Cursor.FIELD_TYPE_INTEGER: {
                map.put(col, cursor.getLong(colIndex));
            }
            break;
            case Cursor.FIELD_TYPE_FLOAT: {
                map.put(col, cursor.getFloat(colIndex));
            }
            break;
            case Cursor.FIELD_TYPE_STRING: {
                map.put(col, cursor.getString(colIndex));
            }
            break;
            case Cursor.FIELD_TYPE_BLOB: {
                map.put(col, cursor.getBlob(colIndex));
            }
            break;
        }
    }

    /**
     * Reads the first column of the first row as an int, so sql is expected to return at least one
     * row, as SELECT max(...) does.
     */
    public int getMaxDataChannel(String sql) {
        Cursor mCursor = db.rawQuery(sql, null);
        mCursor.moveToNext();
        int max = mCursor.getInt(0);
        mCursor.close();
        return max;
    }
}
