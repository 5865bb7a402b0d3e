/*
 * Reuses the PDF screen's paging, buttons and result, and changes only how a book is opened and
 * how a page is drawn. The whole file is read as UTF-8 text, and each page is a fixed slice of
 * that text.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.text.method.ScrollingMovementMethod;
import android.view.View;

import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * TXT阅读界面：文本按固定字数分页显示（一页显示不下时可上下滚动，翻页回到页首），翻页与返回的阅读进度同PDF阅读界面
 */
public class BookReadViewShow extends PDFViewShowActivity {
    private static final int PAGE_CHARS = 800;
    private String strText = "";

    @Override
    protected int openBook(String path) throws Exception {
        ivreadpage.setVisibility(View.GONE);
        tvreadpage.setMovementMethod(new ScrollingMovementMethod());
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
            is.readFully(data);
        }
        strText = new String(data, "UTF-8");
        // Rounds up, with a minimum of one page: 1700 characters give (1700+799)/800 = 3 pages,
        // and an empty file still gives 1.
        return Math.max(1, (strText.length() + PAGE_CHARS - 1) / PAGE_CHARS);
    }

    @Override
    protected void showPage(int index) {
        int start = index * PAGE_CHARS;
        // Both ends are clamped to the text length, so the last page can be shorter; page index 2
        // of a 1700-character text shows characters 1600 to 1700.
        tvreadpage.setText(strText.substring(Math.min(start, strText.length()), Math.min(start + PAGE_CHARS, strText.length())));
        tvreadpage.scrollTo(0, 0);
    }
}
