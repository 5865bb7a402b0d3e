/*
 * Checks the reading-info screen, which shows an outline, bookmarks and notes in three pager tabs
 * for one book and sends a chosen page back to its caller. setUp writes bookmark and note rows to
 * the app database for book "7", plus one bookmark for another book. It then starts the activity
 * with that book id, the current page, the name and an outline list, and waits until the pager has
 * its adapter. Each test reaches a tab's list through the activity's private page fields. It then
 * checks the rows and the result that a tap, a long-press menu or the back key sets: result code 1
 * with a "gopage" extra.
 */
package com.zalratec.bookreadtxt.bookreadinfoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.database.dao.DBBookOpenHelper;
import com.zalratec.ycanbookreader.R;

import dravonix.com.ycanreaderfilemanage.AppRun;
import dravonix.com.ycanreaderfilemanage.RunsApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

public class BookReadinfoShowTest extends RunsApp {
    private BookReadinfoShow activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // Book "7" gets two bookmarks with different createTime values, so the newest-first order
        // can be checked. The row for book "8" must not be listed, which keeps the count at 2. The
        // page "1:12" is expected to show as "12" and to return 12, while the plain "3" returns 3.
        DBBookOpenHelper.getInstance(AppRun.context()).getWritableDatabase().execSQL(
                "insert into t_book_bookmark(bookId, createTime, pageNum, content) values"
                        + "('7', '2026-01-01', '3', '旧书签'), ('7', '2026-02-01', '1:12', '新书签'), ('8', '2026-03-01', '9', '别的书')");
        // Notes are stored as XML in the context column. The first has a Notes child with an
        // escaped ampersand. The second is self-closing, with no Notes at all. The tests expect
        // Type 9 to show as "类型：高亮" and Type 10 as "类型：下划线".
        DBBookOpenHelper.getInstance(AppRun.context()).getWritableDatabase().execSQL(
                "insert into t_book_booknote(bookId, pageNum, context) values"
                        + "('7', '4', '<Note NoteID=\"n1\" SelText=\"春眠不觉晓\" SelTextPos=\"4,20\" Type=\"9\" Time=\"2026-01-02\"><Notes>好诗 &amp; 好句</Notes></Note>'),"
                        + "('7', '6', '<Note NoteID=\"n2\" SelText=\"处处闻啼鸟\" SelTextPos=\"6,8\" Type=\"10\" Time=\"2026-01-03\"/>')");
        ArrayList<HashMap<String, Object>> outline = new ArrayList<>();
        // The second title is long and starts with a "§§§" prefix. The outline test expects the
        // prefix dropped, the text cut off with "...", and the row indented with 60 px of left
        // padding.
        for (String[] entry : new String[][]{{"第一章", "1"}, {"§§§第一节 很长很长很长很长很长很长的标题", "2"}, {"第二章", "8"}}) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("title", entry[0]);
            item.put("index", entry[1]);
            outline.add(item);
        }
        Intent intent = new Intent().putExtra("currentPage", 3).putExtra("bookId", "7").putExtra("bookname", "唐诗")
                .putExtra("outlineItems", outline);
        ActivityController<BookReadinfoShow> controller = AppRun.start(BookReadinfoShow.class, intent);
        activity = controller.get();
        pager = activity.findViewById(R.id.vp_bookreadinfo);
        // AppRun.waitFor runs the main looper in 10 ms steps, for at most 500 rounds, until the
        // pager has an adapter. Every test relies on all three tabs being built by then.
        AppRun.waitFor(() -> pager.getAdapter() != null);
    }

    /**
     * Each tab page uses the same list id, lv_bookreadinfo, so the private field name picks the
     * tab.
     */
    private ListView list(String field) {
        return ((View) ReflectionHelpers.getField(activity, field)).findViewById(R.id.lv_bookreadinfo);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The result code is checked first. The -99 default makes a missing "gopage" extra fail the
     * number check instead of reading as 0.
     */
    private int gopage() {
        assertEquals(1, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("gopage", -99);
    }

    @Test
    public void tabsSwitchAndAnOutlineTapReturnsItsPage() {
        assertEquals(3, pager.getAdapter().getCount());
        // Tapping the notes header moves to page 2 and turns that header red, while the others
        // stay black. Switching to page 1 with setCurrentItem then turns the bookmark header red,
        // so the colours follow page changes, not only header taps.
        activity.findViewById(R.id.TextNotesItem).performClick();
        assertEquals(2, pager.getCurrentItem());
        TextView notes = activity.findViewById(R.id.TextNotesItem);
        assertEquals(Color.RED, notes.getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.TextOutLineItem)).getCurrentTextColor());
        pager.setCurrentItem(1);
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.TextBookMarksItem)).getCurrentTextColor());

        ListView outline = list("ViewPDFoutline");
        // Position 1 is the "§§§" entry.
        TextView deep = (TextView) outline.getAdapter().getView(1, null, outline);
        assertEquals("第一节 很长很长很长很长很长很长...", deep.getText().toString());
        assertEquals(60, deep.getPaddingLeft());
        // Position 2 is the third outline entry, whose index is "8".
        outline.performItemClick(null, 2, 0);
        assertEquals(8, gopage());
    }

    @Test
    public void bookmarksShowNewestFirstAndATapReturnsItsPage() {
        ListView marks = list("ViewPDFbookmark");
        assertEquals(2, marks.getCount());
        // Row 0 is the bookmark with the later createTime, the one with page "1:12". Its content
        // is shown with two leading spaces.
        View first = marks.getAdapter().getView(0, null, marks);
        assertEquals("2026-02-01", text(first, R.id.tv_bookmarktime));
        assertEquals("12", text(first, R.id.tv_bookmarkpage));
        assertEquals("  新书签", text(first, R.id.tv_bookmarkcontent));
        // Position 1 is the older bookmark, whose page is "3".
        marks.performItemClick(null, 1, 0);
        assertEquals(3, gopage());
    }

    @Test
    public void notesAreParsedAndATapReturnsTheirPage() {
        ListView notes = list("ViewPDFbooknote");
        View first = notes.getAdapter().getView(0, null, notes);
        // The selected text is shown with four leading spaces, and the note text with two, its
        // ampersand unescaped.
        assertEquals("类型：高亮", text(first, R.id.tv_booknotetype));
        assertEquals("4", text(first, R.id.tv_booknotepage));
        assertEquals("    春眠不觉晓", text(first, R.id.tv_booknotecontent));
        assertEquals("  好诗 & 好句", text(first, R.id.tv_booknotenote));
        View second = notes.getAdapter().getView(1, null, notes);
        assertEquals("类型：下划线", text(second, R.id.tv_booknotetype));
        // The second note has no Notes element, so the placeholder "暂无笔记" is shown instead.
        assertEquals("暂无笔记", text(second, R.id.tv_booknotenote));
        notes.performItemClick(null, 1, 0);
        assertEquals(6, gopage());
    }

    @Test
    public void longPressMenuGoesToOrDeletes() {
        pager.setCurrentItem(2);
        ListView notes = list("ViewPDFbooknote");
        // The long-press listener is called directly with a null view. The menu opens as its own
        // window, and AppRun.click finds the button in the newest window that has it.
        notes.getOnItemLongClickListener().onItemLongClick(notes, null, 0, 0);
        AppRun.click(R.id.bookviewinfoclicklongmenudelete);
        // Deleting removes the note both from the list and from the database: book "7" had two
        // notes, and one is left in each.
        assertEquals(1, notes.getCount());
        assertEquals(1, new BookNoteDao(AppRun.context()).findist("7").size());

        pager.setCurrentItem(1);
        ListView marks = list("ViewPDFbookmark");
        // Row 0 of the bookmarks is the "1:12" one, so the menu's go-to sends back 12.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        AppRun.click(R.id.bookviewinfoclicklongmenugotopage);
        assertEquals(12, gopage());
    }

    @Test
    public void backReturnsNoPage() {
        // The back key still sets result code 1, but with a gopage of -1. No long-press menu
        // window is left open afterwards.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-1, gopage());
        assertNull(AppRun.find(R.id.bookviewinfoclicklongmenudelete));
    }
}
