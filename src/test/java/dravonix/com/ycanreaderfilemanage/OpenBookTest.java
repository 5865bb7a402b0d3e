/*
 * Tests opening books from the shelf: which reader each file type starts, and what progress the
 * readers write back to t_book_bookshelf and the shelf list. It also covers generated covers for
 * unreadable PDFs, files handed in through the "otherpath" extra, and the search screen. Each test
 * first adds the books folder as a storage volume. Readers are started with AppRun.startNext,
 * closed with the back key, and their result handed back with AppRun.returnResult.
 */
package dravonix.com.ycanreaderfilemanage;

import static dravonix.com.ycanreaderfilemanage.AppRun.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.database.dao.DBBookOpenHelper;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.zalratec.ycanbookreader.R.id;

import dravonix.com.ycanreaderfilemanage.filesearch.FileSearch;

import org.junit.Before;
import org.junit.Test;
import org.readium.sdk.android.launcher.ContainerList;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.gui.MediaPlayActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenBookTest extends RunsApp {

    @Before
    public void addBooksVolume() {
        AppRun.addStorageVolume(books);
    }

    /**
     * Taps the shelf grid at an adapter position, with a null view.
     */
    private static void tap(Activity shelf, int position) {
        GridView grid = shelf.findViewById(R.id.dragGridView);
        grid.performItemClick(null, position, 0);
    }

    /**
     * Sends the back key straight to onKeyDown.
     */
    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Reads one shelf row by id directly from the database, not from the in-memory list.
     */
    private static Map<String, Object> saved(String id) {
        return new BookShelfDao(AppRun.context()).getDataone("select * from t_book_bookshelf where id = ?", id);
    }

    @Test
    public void eachKindOpensInItsReaderAndAGoneFileLeavesTheShelf() throws Exception {
        // AppRun.shelf gives the books ids 1 to 5 in this order, and the loop below expects the
        // grid positions to match it.
        AppRun.shelf(books, "a.pdf", "b.txt", "c.epub", "d.mp4", "e.mp3");
        Activity shelf = AppRun.launch(null).get();
        // Both .mp4 and .mp3 are expected to open MediaPlayActivity.
        Class<?>[] readers = {PDFViewShowActivity.class, BookReadViewShow.class, ContainerList.class, MediaPlayActivity.class, MediaPlayActivity.class};
        for (int i = 0; i < readers.length; i++) {
            tap(shelf, i);
            Intent intent = shadowOf(shelf).getNextStartedActivity();
            assertEquals(readers[i].getName(), intent.getComponent().getClassName());
            assertEquals(new File(intent.getStringExtra("path")).getName(), new String[]{"a.pdf", "b.txt", "c.epub", "d.mp4", "e.mp3"}[i]);
        }
        // historyread is set to "3", the id of c.epub. After c's file is deleted and tapped, the
        // preference is expected to fall back to "-1".
        shelf.getSharedPreferences("dravonix", Context.MODE_PRIVATE).edit().putString("historyread", "3").commit();
        new File(books, "c.epub").delete();
        // c's position is found by name in the adapter's data, not assumed to be 2.
        List<HashMap<String, Object>> shown = ((dravonix.com.ycanreaderfilemanage.fileshelfadapter.FileShelfAdapter) ((GridView) shelf.findViewById(R.id.dragGridView)).getAdapter()).getData();
        for (int i = 0; i < shown.size(); i++)
            if (shown.get(i).get("itemname").equals("c"))
                tap(shelf, i);
        assertEquals("文件不存在，已从书架删除", ShadowToast.getTextOfLatestToast());
        // Five books, minus the deleted c, leaves 4.
        assertEquals(4, FileReaderMain.itemlist.size());
        assertEquals("-1", shelf.getSharedPreferences("dravonix", Context.MODE_PRIVATE).getString("historyread", ""));
    }

    @Test
    public void pdfReaderTurnsPagesAndTheShelfKeepsTheProgress() throws Exception {
        AppRun.shelf(books, "a.pdf");
        AppRun.context().getSharedPreferences("dravonix", Context.MODE_PRIVATE).edit().putInt("historyreadstyle", 1).commit();
        // Two note rows for book "1" should give itemnotecount 2.
        DBBookOpenHelper.getInstance(AppRun.context()).getWritableDatabase()
                .execSQL("insert into t_book_booknote(bookId, pageNum, context) values('1', '1', '<Note/>'), ('1', '2', '<Note/>')");
        Activity shelf = AppRun.launch(null).get();
        tap(shelf, 0);
        ActivityController<? extends Activity> reader = AppRun.startNext(shelf);
        TextView pagenum = reader.get().findViewById(id.tv_pagenum);
        // The sample PDF has 3 pages.
        assertEquals("1/3", pagenum.getText().toString());
        Bitmap page = (Bitmap) ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) reader.get().findViewById(id.iv_readpage)).getDrawable()).getBitmap();
        assertEquals(0xFFFFFFFF, page.getPixel(page.getWidth() / 4, page.getHeight() / 4));
        // Three taps on next, starting from page 1, stop at 3/3, so next does not pass the last
        // page. One prev then leaves page 2, which is saved as itemcurpage.
        click(id.tv_nextpage);
        click(id.tv_nextpage);
        click(id.tv_nextpage);
        assertEquals("3/3", pagenum.getText().toString());
        click(id.tv_prevpage);
        back(reader.get());
        AppRun.returnResult(shelf, reader);

        Map<String, Object> book = saved("1");
        assertEquals("2", book.get("itemcurpage").toString());
        assertEquals("3", book.get("itemmaxpage").toString());
        assertEquals("2", book.get("itemnotecount").toString());
        // Reading time changes from the "00.00" written by AppRun.shelf.
        assertNotEquals("00.00", book.get("itemreadtime"));
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.rly_historyinfo).getVisibility());

        tap(shelf, 0);
        ActivityController<? extends Activity> again = AppRun.startNext(shelf);
        // Opening the book again starts at the saved page.
        assertEquals("2/3", ((TextView) again.get().findViewById(id.tv_pagenum)).getText().toString());
    }

    @Test
    public void anUnreadablePdfGetsAGeneratedCoverWithItsBadge() throws Exception {
        // The file's trailer has an Encrypt entry. getpdfcover is expected to return a map with
        // key "-2" and a null bitmap for it, and key "1" for a file that is not a PDF at all.
        File locked = AppRun.write(new File(books, "locked.pdf"), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\ntrailer << /Encrypt 2 0 R >>\n");
        Map<String, Bitmap> cover = PDFViewShowActivity.getpdfcover(locked.getPath(), "", AppRun.context(), "", "");
        assertTrue(cover.containsKey("-2"));
        assertNull(cover.get("-2"));
        cover = PDFViewShowActivity.getpdfcover(AppRun.write(new File(books, "bad.pdf"), "not a pdf").getPath(), "", AppRun.context(), "", "");
        assertTrue(cover.containsKey("1"));

        // Handing the locked PDF in through "otherpath" adds it to the shelf with a generated,
        // non-white cover and opens the PDF reader.
        Intent other = new Intent().putExtra("otherpath", locked.getPath());
        Activity shelf = AppRun.launch(other).get();
        Bitmap generated = BitmapFactory.decodeFile(FileReaderMain.itemlist.get(0).get("itemcover").toString());
        assertNotEquals(0xFFFFFFFF, generated.getPixel(generated.getWidth() / 4, generated.getHeight() / 4));
        assertEquals(PDFViewShowActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void txtReaderShowsTheTextPageByPage() throws Exception {
        // 1000 characters are written, with every tenth one being "页". The reader is expected to
        // show 800 characters on the first page and the last 200 on the second, giving 2 pages.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1000; i++)
            text.append(i % 10 == 0 ? "页" : "文");
        AppRun.shelf(books, "b.txt");
        AppRun.write(new File(books, "b.txt"), text.toString());
        Activity shelf = AppRun.launch(null).get();
        tap(shelf, 0);
        ActivityController<? extends Activity> reader = AppRun.startNext(shelf);
        TextView page = reader.get().findViewById(id.tv_readpage);
        assertEquals(text.substring(0, 800), page.getText().toString());
        // a page longer than the screen scrolls to its last line, and the next page starts at its top
        assertTrue(page.canScrollVertically(1));
        float x = page.getWidth() / 2f;
        // A drag from the page's bottom edge to 20 page heights above it scrolls the text to its
        // last line.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, page.getHeight() - 1, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, -20 * page.getHeight(), 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, -20 * page.getHeight(), 0));
        assertFalse(page.canScrollVertically(1));
        // The next page starts scrolled back to the top.
        click(id.tv_nextpage);
        assertEquals(text.substring(800), page.getText().toString());
        assertEquals(0, page.getScrollY());
        assertEquals("2/2", ((TextView) reader.get().findViewById(id.tv_pagenum)).getText().toString());
        back(reader.get());
        AppRun.returnResult(shelf, reader);
        assertEquals("2", saved("1").get("itemcurpage").toString());
    }

    @Test
    public void aFileFromAnotherAppIsAddedOnceAndOpened() throws Exception {
        // The shelf list is cleared before the second launch. The same file must still be a single
        // shelf entry, and the reader gets bookId "1".
        File handed = AppRun.write(new File(books, "handed.txt"), "来自别的应用");
        Intent other = new Intent().putExtra("otherpath", handed.getPath());
        Activity shelf = AppRun.launch(other).get();
        assertEquals(1, ((GridView) shelf.findViewById(R.id.dragGridView)).getAdapter().getCount());
        assertEquals(BookReadViewShow.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        FileReaderMain.itemlist = null;
        Activity again = AppRun.launch(other).get();
        assertEquals(1, FileReaderMain.itemlist.size());
        assertEquals("1", shadowOf(again).getNextStartedActivity().getStringExtra("bookId"));

        // a file of a type the shelf doesn't add is left alone
        AppRun.launch(new Intent().putExtra("otherpath", AppRun.write(new File(books, "x.epub"), "epub").getPath()));
        assertEquals(1, FileReaderMain.itemlist.size());
    }

    @Test
    public void searchFiltersNarrowsOpensAndKeepsTheProgress() throws Exception {
        // The books get ids 1, 2 and 3. 红楼梦.pdf is then overwritten with non-PDF text, so its
        // reader cannot open it.
        AppRun.shelf(books, "红楼梦.pdf", "水浒传.txt", "红与黑.txt");
        AppRun.write(new File(books, "红楼梦.pdf"), "not a pdf");
        Activity shelf = AppRun.launch(null).get();
        click(R.id.iv_maintoolbarsearch);
        ActivityController<? extends Activity> search = AppRun.startNext(shelf);
        EditText word = search.get().findViewById(R.id.edit_searchword);
        GridView grid = search.get().findViewById(R.id.gridview_searchfile);
        // Searching with an empty word gives the "请输入关键字" toast.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        // No name contains "西游", so the no-data view is shown. "红" matches two names.
        word.setText("西游");
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.rly_searchnodata).getVisibility());
        word.setText("红");
        assertEquals(View.GONE, search.get().findViewById(R.id.rly_searchnodata).getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        // The first tap on a result narrows the grid to that one item, and the second tap opens
        // it.
        grid.performItemClick(null, 1, 0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("红与黑", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("itemname"));
        grid.performItemClick(null, 0, 0);
        ActivityController<? extends Activity> reader = AppRun.startNext(search.get());
        assertEquals(BookReadViewShow.class, reader.get().getClass());
        back(reader.get());
        AppRun.returnResult(search.get(), reader);
        // Book 3's saved page is 1, and the shelf list entry for id 3 gets itemmaxpage 1.
        assertEquals("1", saved("3").get("itemcurpage").toString());
        for (HashMap<String, Object> item : FileReaderMain.itemlist)
            if (item.get("id").toString().equals("3"))
                assertEquals("1", item.get("itemmaxpage").toString());

        // a reader that can't open its file closes with no result
        word.setText("红楼");
        // "红楼" matches only the broken PDF. The two taps open its reader, which shows "文件类型错误",
        // and handing back its result does not finish the search screen.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        ActivityController<? extends Activity> broken = AppRun.startNext(search.get());
        assertEquals("文件类型错误", ShadowToast.getTextOfLatestToast());
        AppRun.returnResult(search.get(), broken);
        assertFalse(search.get().isFinishing());
    }
}
