/*
 * Wraps the base DAO calls for the shelf table t_book_bookshelf and names the table once, so
 * callers pass only conditions and values. Inserts of one item and of many items both go through
 * the same eleven-column statement.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架表t_book_bookshelf的读写
 */
public class BookShelfDao extends BookBaseDao {
    private static final String TABLE = "t_book_bookshelf";
    /**
     * Every insert uses this one statement, which has eleven placeholders, from id to
     * itemreadtime.
     */
    private static final String INSERT = "insert into t_book_bookshelf(id, itemname, itempath, itemcover, itemcheck, itemparentid, itemType, itemmaxpage, itemcurpage, itemnotecount, itemreadtime) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public BookShelfDao(Context context) {
        super(context);
    }

    public List<HashMap<String, Object>> getDataList(String selection, String[] selectionArgs) {
        return getDataList(TABLE, selection, selectionArgs);
    }

    public Map<String, Object> getDataone(String sql, String... bindArgs) {
        return findOne(sql, bindArgs);
    }

    /**
     * A single item is put in a one-element list so that it goes through the same batch path as
     * addAllChannel.
     */
    public void addData(HashMap<String, Object> item) {
        List<HashMap<String, Object>> itemlist = new ArrayList<HashMap<String, Object>>();
        itemlist.add(item);
        addslist(INSERT, itemlist);
    }

    public void updateData(ContentValues values, String selection, String[] selectionArgs) {
        update(TABLE, values, selection, selectionArgs);
    }

    public void deleteAllData() {
        deleteall(TABLE);
    }

    public void addAllChannel(List<HashMap<String, Object>> itemlist) {
        addslist(INSERT, itemlist);
    }
}
