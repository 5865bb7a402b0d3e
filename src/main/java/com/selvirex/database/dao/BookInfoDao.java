/*
 * Reads and writes the downloaded-book rows of t_book_bookinfo, keyed by bookId. add writes one
 * full row. Each update method changes one size column of the row with that bookId, so download
 * progress can be saved without rewriting the rest of the row.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

/**
 * 下载图书信息表t_book_bookinfo
 */
public class BookInfoDao extends BookBaseDao {
    private static final String TABLE = "t_book_bookinfo";

    public BookInfoDao(Context context) {
        super(context);
    }

    public Map<String, Object> findOne(String bookId) {
        return findOne("select * from t_book_bookinfo where bookId = ?", bookId);
    }

    /**
     * Sizes are put as long values, so a file of 5,000,000,000 bytes, past the 32-bit limit, is
     * stored whole and not cut down.
     */
    public void add(String bookId, String bookName, String coverPath, long fileSize, long downloadSize, String savePath,
                    String fileType, int status, int curPage, String author, int maxPage, String readTime) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("bookName", bookName);
        values.put("coverPath", coverPath);
        values.put("fileSize", fileSize);
        values.put("downloadSize", downloadSize);
        values.put("savePath", savePath);
        values.put("fileType", fileType);
        values.put("status", status);
        values.put("curPage", curPage);
        values.put("author", author);
        values.put("maxPage", maxPage);
        values.put("readTime", readTime);
        adds(TABLE, null, values);
    }

    /**
     * Changes only downloadSize; every other column of the row, fileSize included, keeps its
     * value.
     */
    public void updateDownloadsize(String bookId, long downloadSize) {
        ContentValues values = new ContentValues();
        values.put("downloadSize", downloadSize);
        update(TABLE, values, "bookId = ?", bookId);
    }

    public void updateFileSize(String bookId, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("fileSize", fileSize);
        update(TABLE, values, "bookId = ?", bookId);
    }
}
