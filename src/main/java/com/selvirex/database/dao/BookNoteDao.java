/*
 * Lists and removes notes in t_book_booknote; the reader counts a book's notes through findist.
 */
package com.selvirex.database.dao;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 笔记表t_book_booknote
 */
public class BookNoteDao extends BookBaseDao {

    public BookNoteDao(Context context) {
        super(context);
    }

    /** 一本书的笔记，按添加顺序；没有时为null */
    public List<Map<String, Object>> findist(String bookId) {
        return findList("select * from t_book_booknote where bookId = ? order by id", bookId);
    }

    /**
     * Deletes by the note row's own id, not by bookId, so it removes a single note.
     */
    public void delete(String id) {
        detele("t_book_booknote", "id = ?", id);
    }
}
