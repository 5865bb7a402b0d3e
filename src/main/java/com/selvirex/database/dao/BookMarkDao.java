/*
 * Lists and removes bookmarks in t_book_bookmark through the shared base queries.
 */
package com.selvirex.database.dao;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 书签表t_book_bookmark
 */
public class BookMarkDao extends BookBaseDao {

    public BookMarkDao(Context context) {
        super(context);
    }

    /** 一本书的书签，按添加顺序；没有时为null */
    public List<Map<String, Object>> find(String bookId) {
        return findList("select * from t_book_bookmark where bookId = ? order by id", bookId);
    }

    /**
     * Takes the bookmark row's own id, not a bookId, so it removes one bookmark at a time.
     */
    public void delete(String id) {
        detele("t_book_bookmark", "id = ?", id);
    }
}
