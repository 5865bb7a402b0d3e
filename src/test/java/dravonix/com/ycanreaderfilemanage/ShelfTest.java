/*
 * Robolectric tests for the bookshelf screen that drive it with touch events, clicks and activity
 * results, then check the grid adapter's data, the rows saved through BookShelfDao, files on disk
 * and toasts. Each test builds a shelf in the books folder with AppRun.shelf before launching,
 * because the screen loads its items at start. The helpers idle the main looper after each gesture
 * so that posted work has run before any assertion. Tests read and change FileReaderMain.itemlist
 * directly, and they pause the activity before reading the database because the order is only
 * saved on pause.
 */
package dravonix.com.ycanreaderfilemanage;

import static dravonix.com.ycanreaderfilemanage.AppRun.click;
import static dravonix.com.ycanreaderfilemanage.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.database.dao.DBBookOpenHelper;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;

import dravonix.com.ycanreaderfilemanage.fileshelfadapter.FileShelfAdapter;
import dravonix.com.ycanreaderfilemanage.global.Func;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShelfTest extends RunsApp {

    @Before
    public void addBooksVolume() {
        AppRun.addStorageVolume(books);
    }

    private static DragGridView grid(Activity activity) {
        return activity.findViewById(R.id.dragGridView);
    }

    /**
     * Reads the adapter, not the views, so only items shown at this level count: books inside a
     * group are missing and the group appears under its own name.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (HashMap<String, Object> item : ((FileShelfAdapter) grid(activity).getAdapter()).getData())
            names.add(item.get("itemname").toString());
        return names;
    }

    /**
     * Reads every saved row, grouped books included, as name@parent id: loose books have parent 0,
     * a group row has -1, and a grouped book has the group's id (for example "a@4").
     */
    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (HashMap<String, Object> item : new BookShelfDao(AppRun.context()).getDataList("", null))
            names.add(item.get("itemname") + "@" + item.get("itemparentid"));
        return names;
    }

    /** Long press on one cell, then release on another: at its centre or near its corner. */
    private static void drag(Activity activity, int from, int to, boolean centre) {
        DragGridView grid = grid(activity);
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        // Starts at the source cell's centre; cell coordinates are relative to the grid, which is
        // the view that receives the events.
        float x0 = a.getLeft() + a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f;
        // A drop at the target's centre makes or joins a group, while one 2 px inside its top-left
        // corner only moves the book; from == to with centre gives a plain long press, which
        // starts selection mode.
        float x1 = centre ? b.getLeft() + b.getWidth() / 2f : b.getLeft() + 2, y1 = centre ? b.getTop() + b.getHeight() / 2f : b.getTop() + 2;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Waits 100 ms past the long-press timeout so the grid has taken the long press before the
        // move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on the view past the long-press time, then lifted where it was. */
    private static void pressLong(View view) {
        // Coordinates are local to the view itself, since the events go straight to it rather than
        // through a parent.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int position) {
        // Clicks the item without any touch events, so no long-press timing comes into play; the
        // id passed is 0.
        grid(activity).performItemClick(grid(activity).getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyShelfShowsTheEmptyView() throws Exception {
        Activity activity = AppRun.launch(null).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_bookshelfimpty).getVisibility());
        assertTrue(names(activity).isEmpty());
    }

    @Test
    public void shelfShowsBooksAndGroupsAndTheMoreMenu() throws Exception {
        List<HashMap<String, Object>> items = AppRun.shelf(books, "a.pdf", "b.txt", "c.pdf");
        Func func = new Func(AppRun.context());
        HashMap<String, Object> covers = new HashMap<>();
        // The group's cover is built from a map of cover paths keyed "0", "1", …; c is the only
        // member here.
        covers.put("0", items.get(2).get("itemcover"));
        // Moving c under id 4 hides it from the grid, so the shelf shows a, b and the group.
        items.get(2).put("itemparentid", 4);
        // The group item gets id 4 and parent "-1", and its cover is a composed image file named
        // 4.png.
        items.add(func.newitemdata(4, "组一", "文件4", func.CreatBmpFormOther(new HashMap<>(covers), "4.png"), "-1", -1, -1, 0, 0, 0, "00.00"));
        BookShelfDao dao = new BookShelfDao(AppRun.context());
        // Clears the saved rows first so that the changed list replaces, rather than adds to, what
        // was saved before.
        dao.deleteAllData();
        dao.addAllChannel(items);

        Activity activity = AppRun.launch(null).get();
        // Launching asks for read access to external storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(List.of("a", "b", "组一"), names(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.rly_bookshelfimpty).getVisibility());
        for (int i = 0; i < 3; i++)
            assertNotNull(((android.widget.ImageView) grid(activity).getChildAt(i).findViewById(R.id.iv_itemcover)).getDrawable());
        // The composed group cover was written to disk and is not empty.
        assertTrue(new File(items.get(3).get("itemcover").toString()).length() > 0);

        // The import entry only exists once the more menu is open.
        assertNull(find(R.id.lly_fileshelfimport));
        click(R.id.tv_fileshelfmore);
        assertNotNull(find(R.id.lly_fileshelfimport));
        click(R.id.lly_bookshelfwifi);
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
        click(R.id.lly_bookshelfstyle);
        assertNotNull(find(R.id.lly_bookshelfstyletwo));
    }

    @Test
    public void dragMovesABookAndPauseSavesTheOrder() throws Exception {
        AppRun.shelf(books, "a.pdf", "b.txt", "c.pdf");
        ActivityController<? extends Activity> controller = AppRun.launch(null);
        drag(controller.get(), 0, 2, false);
        // The corner drop moves a from position 0 to 2: [a, b, c] becomes [b, c, a].
        assertEquals(List.of("b", "c", "a"), names(controller.get()));
        controller.pause();
        // After pause all three rows are saved in the new order, each still at top level.
        assertEquals(List.of("b@0", "c@0", "a@0"), savedNames());
    }

    @Test
    public void dropOnABookMakesAGroupAndOnAGroupJoinsIt() throws Exception {
        List<HashMap<String, Object>> items = AppRun.shelf(books, "a.pdf", "b.txt", "c.pdf");
        // a book whose cover file is gone still goes into the group's cover
        new File(items.get(0).get("itemcover").toString()).delete();
        ActivityController<? extends Activity> controller = AppRun.launch(null);
        drag(controller.get(), 0, 2, true);
        assertEquals(List.of("b", "分组"), names(controller.get()));
        // itemlist keeps hidden grouped books too, so index 2 holds the new group; its id 4
        // follows the three book ids.
        HashMap<String, Object> group = FileReaderMain.itemlist.get(2);
        assertEquals("4", group.get("id").toString());
        assertTrue(new File(group.get("itemcover").toString()).length() > 0);

        // Dropping b on the group puts it inside, leaving the group alone on the shelf.
        drag(controller.get(), 0, 1, true);
        assertEquals(List.of("分组"), names(controller.get()));
        controller.pause();
        assertEquals(List.of("a@4", "b@4", "分组@-1", "c@4"), savedNames());
    }

    @Test
    public void aRecordThatCantBeWrittenLeavesNoTransactionOpen() {
        HashMap<String, Object> item = new Func(AppRun.context()).newitemdata(1, "a", "a.pdf", "", "-1", 0, 0, 0, 0, 0, "00.00");
        // Without "itemname" addData throws a NullPointerException; the check is that the failed
        // write leaves no database transaction open.
        item.remove("itemname");
        try {
            new BookShelfDao(AppRun.context()).addData(item);
        } catch (NullPointerException expected) {
        }
        assertFalse(DBBookOpenHelper.getInstance(AppRun.context()).getWritableDatabase().inTransaction());
    }

    @Test
    public void longPressStartsSelectionAndTapsCheckBooks() throws Exception {
        AppRun.shelf(books, "a.pdf", "b.txt");
        Activity activity = AppRun.launch(null).get();
        // A long press without a move enters selection mode and shows the selection bar.
        drag(activity, 0, 0, true);
        TextView mid = find(R.id.tv_checkitemmid);
        assertEquals("请选择图书", mid.getText().toString());
        // Tapping the same book twice checks it and then unchecks it.
        tap(activity, 1);
        assertEquals("已选择1本图书", mid.getText().toString());
        tap(activity, 1);
        assertEquals("请选择图书", mid.getText().toString());
        // The right bar button checks all the books and then changes its label to uncheck all.
        click(R.id.tv_checkitemright);
        assertEquals("已选择2本图书", mid.getText().toString());
        assertEquals("全不选", ((TextView) find(R.id.tv_checkitemright)).getText().toString());
        click(R.id.tv_checkitemright);
        assertEquals("请选择图书", mid.getText().toString());
        // a long press in selection mode unchecks all, and the bars say so
        click(R.id.tv_checkitemright);
        drag(activity, 0, 0, true);
        assertEquals("请选择图书", mid.getText().toString());
        assertFalse(find(R.id.lly_bookdel).isEnabled());
        // Leaving selection mode removes the bar, so the next tap opens a.pdf in the PDF reader.
        click(R.id.tv_titlebarleft);
        assertNull(find(R.id.tv_checkitemmid));
        tap(activity, 0);
        assertEquals(PDFViewShowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesCheckedBooksTheirFilesAndAnEmptiedGroup() throws Exception {
        AppRun.shelf(books, "a.pdf", "b.txt", "c.pdf", "d.txt", "e.pdf");
        ActivityController<? extends Activity> controller = AppRun.launch(null);
        Activity activity = controller.get();
        // c dropped on d forms a group, and e (now at position 3) dropped on it joins, giving [a,
        // b, group(c, d, e)].
        drag(activity, 2, 3, true);
        drag(activity, 3, 2, true);
        drag(activity, 0, 0, true);
        tap(activity, 0);
        // c, checked from inside the group page, goes with a
        for (HashMap<String, Object> item : FileReaderMain.itemlist)
            if (item.get("itemname").equals("c"))
                item.put("itemcheck", "1");
        click(R.id.lly_bookdel);
        ((CheckBox) find(R.id.checkbox_delsrc)).setChecked(true);
        click(R.id.lly_bookdelok);
        assertEquals(List.of("b", "分组"), names(activity));
        assertFalse(new File(books, "a.pdf").exists());
        // the group's new cover is made of its own books d and e alone
        HashMap<String, Object> covers = new HashMap<>();
        // 6 is the group's id, after the five book ids; d and e should remain in it.
        for (HashMap<String, Object> item : FileReaderMain.itemlist)
            if (item.get("itemparentid").toString().equals("6"))
                covers.put(String.valueOf(covers.size()), item.get("itemcover"));
        assertEquals(2, covers.size());
        // Composes the expected cover from d and e alone and compares it pixel by pixel with the
        // cover the group now has.
        android.graphics.Bitmap want = android.graphics.BitmapFactory.decodeFile(new Func(AppRun.context()).CreatBmpFormOther(covers, "want.png"));
        for (HashMap<String, Object> item : FileReaderMain.itemlist)
            if (item.get("itemparentid").toString().equals("-1"))
                assertTrue(want.sameAs(android.graphics.BitmapFactory.decodeFile(item.get("itemcover").toString())));

        // b and the group's books, checked from inside the group page, go, and the group with them
        drag(activity, 0, 0, true);
        for (HashMap<String, Object> item : FileReaderMain.itemlist)
            item.put("itemcheck", item.get("itemparentid").toString().equals("-1") ? "0" : "1");
        click(R.id.lly_bookdel);
        // Without the source-file box the files stay on disk, as the check on d.txt shows.
        click(R.id.lly_bookdelok);
        assertTrue(names(activity).isEmpty());
        assertTrue(new File(books, "d.txt").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_bookshelfimpty).getVisibility());
        controller.pause();
        assertTrue(savedNames().isEmpty());
    }

    /** Shelf [a, group(b, c)] in selection mode with a checked. */
    private Activity shelfWithAGroupAndTheFirstBookChecked() throws Exception {
        AppRun.shelf(books, "a.pdf", "b.txt", "c.pdf");
        Activity activity = AppRun.launch(null).get();
        // b dropped on c forms the group, then a long press and a tap check a, the only loose
        // book.
        drag(activity, 1, 2, true);
        drag(activity, 0, 0, true);
        tap(activity, 0);
        return activity;
    }

    private static ActivityController<? extends Activity> openPicker(Activity activity) throws Exception {
        // The merge button starts the picker as a new activity, which the test then runs itself.
        click(R.id.lly_bookmerge);
        return AppRun.startNext(activity);
    }

    @Test
    public void checkedBooksMoveIntoANewNamedGroupThroughThePicker() throws Exception {
        Activity activity = shelfWithAGroupAndTheFirstBookChecked();
        ActivityController<? extends Activity> picker = openPicker(activity);
        // The picker lists only groups.
        assertEquals(List.of("分组"), names(picker.get()));

        click(R.id.tv_checkitemright);
        // An empty group name is refused with a toast and the picker stays open.
        click(R.id.lly_addnewgroupok);
        assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) find(R.id.edit_addnewgroupname)).setText("新组");
        click(R.id.lly_addnewgroupok);
        assertTrue(picker.get().isFinishing());
        // Hands the picker's result back to the shelf, which moves a into the new group and leaves
        // selection mode.
        AppRun.returnResult(activity, picker);
        assertEquals(List.of("分组", "新组"), names(activity));
        assertNull(find(R.id.tv_checkitemmid));
    }

    @Test
    public void checkedBookMovesIntoAGroupPickedOnThePicker() throws Exception {
        Activity activity = shelfWithAGroupAndTheFirstBookChecked();
        ActivityController<? extends Activity> picker = openPicker(activity);
        tap(picker.get(), 0);
        AppRun.returnResult(activity, picker);
        assertEquals(List.of("分组"), names(activity));
        // After the move a (itemlist index 0) has group 4's id as its parent.
        assertEquals("4", FileReaderMain.itemlist.get(0).get("itemparentid").toString());
    }

    @Test
    public void aGroupOpensAndItsNewNameShowsOnTheShelf() throws Exception {
        AppRun.shelf(books, "a.pdf", "b.txt");
        Activity activity = AppRun.launch(null).get();
        drag(activity, 0, 1, true);
        // Tapping a group opens its own page listing its books.
        tap(activity, 0);
        ActivityController<? extends Activity> group = AppRun.startNext(activity);
        assertEquals(List.of("a", "b"), names(group.get()));
        EditText name = group.get().findViewById(R.id.edit_groupname);
        assertEquals("分组", name.getText().toString());
        name.setText("小说");
        // The IME done action commits the new name, and Back finishes the page with a result that
        // renames the group on the shelf.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        group.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.returnResult(activity, group);
        assertEquals(List.of("小说"), names(activity));

        // all its books deleted inside, the group closes on an empty shelf
        tap(activity, 0);
        ActivityController<? extends Activity> again = AppRun.startNext(activity);
        // Selecting all and deleting inside the group empties it, so its page finishes by itself.
        drag(again.get(), 0, 0, true);
        click(R.id.tv_checkitemright);
        click(R.id.lly_bookdel);
        click(R.id.lly_bookdelok);
        assertTrue(again.get().isFinishing());
        AppRun.returnResult(activity, again);
        assertTrue(names(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_bookshelfimpty).getVisibility());
    }

    @Test
    public void historyPanelShowsTheLastReadBookAndALongPressClearsIt() throws Exception {
        AppRun.shelf(books, "a.pdf", "b.txt");
        // Saves history settings that point at the second book's record, so the panel shows it and
        // a tap opens the txt reader.
        AppRun.context().getSharedPreferences("dravonix", Context.MODE_PRIVATE).edit()
                .putInt("historyreadstyle", 1).putString("historyread", "2").commit();
        Activity activity = AppRun.launch(null).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_historyinfo).getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.iv_historydetails)).getDrawable());

        click(R.id.iv_historycover);
        assertEquals("com.zalratec.bookreadtxt.bookslidview.BookReadViewShow", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clearNextStartedActivities();
        // A long press opens the clear-history confirmation rather than the reader; confirming it
        // swaps the panel for the empty-history view.
        pressLong(activity.findViewById(R.id.iv_historycover));
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(R.id.lly_bookdelhistoryok);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_historyempty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rly_historyinfo).getVisibility());
    }
}
