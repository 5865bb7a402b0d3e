/*
 * Tests adding books to the shelf through the import screen, both by browsing folders by hand and
 * by scanning every storage root. setUp writes sample files of several types into the books
 * folder: an empty txt, a .doc, and a txt inside a subfolder. Most tests open the import screen
 * from the shelf's more menu, drive it, then hand its result back with AppRun.returnResult and
 * check FileReaderMain.itemlist and the shelf grid. Other tests cover the progress dialogs shown
 * while the rc folder is prepared, starting without a storage volume, and stopping a scan.
 */
package dravonix.com.ycanreaderfilemanage;

import static dravonix.com.ycanreaderfilemanage.AppRun.click;
import static dravonix.com.ycanreaderfilemanage.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.TextView;

import dravonix.com.ycanreaderfilemanage.importfile.CapactivityScan;
import dravonix.com.ycanreaderfilemanage.importfile.ImportFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportTest extends RunsApp {

    @Before
    public void setUp() throws Exception {
        // The expected lists below never show empty.txt or notes.doc, so these files check which
        // files are left out. f.txt sits one folder down, in sub.
        AppRun.pdf(books, "g.pdf", 2);
        AppRun.write(new File(books, "b.txt"), "故事");
        AppRun.write(new File(books, "c.epub"), "epub");
        AppRun.write(new File(books, "d.mp4"), "video");
        AppRun.write(new File(books, "e.mp3"), "audio");
        AppRun.write(new File(books, "empty.txt"), "");
        AppRun.write(new File(books, "notes.doc"), "doc");
        AppRun.write(new File(books, "sub/f.txt"), "子目录");
    }

    /**
     * Each entry is written as "name:itemType" and the list is sorted, so the checks do not depend
     * on the adapter's order. In the expected lists, .pdf is 0, .txt is 1, .epub is 2, .mp4 is 3,
     * .mp3 is 4 and a folder is -1.
     */
    private static List<String> rows(GridView grid) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            HashMap<?, ?> item = (HashMap<?, ?>) grid.getAdapter().getItem(i);
            rows.add(item.get("itemname") + ":" + item.get("itemType"));
        }
        rows.sort(null);
        return rows;
    }

    private static List<String> shelfNames() {
        List<String> names = new ArrayList<>();
        for (HashMap<String, Object> item : FileReaderMain.itemlist)
            names.add(item.get("itemname").toString());
        names.sort(null);
        return names;
    }

    /** A view of one of the activity's popups, shown or not. */
    private static <T extends android.view.View> T popupView(Activity activity, String popup, int id) {
        // The popup is read from the activity's private field and searched through its content
        // view. This works whether or not the popup is shown.
        return ((android.widget.PopupWindow) ReflectionHelpers.getField(activity, popup)).getContentView().findViewById(id);
    }

    /**
     * Taps the shelf's more button and then its import entry, and starts the activity the shelf
     * asked for.
     */
    private static ActivityController<? extends Activity> openImport(Activity shelf) throws Exception {
        click(R.id.tv_fileshelfmore);
        click(R.id.lly_fileshelfimport);
        return AppRun.startNext(shelf);
    }

    /**
     * a.pdf is recorded on the shelf before launch, so the tests can check how a book already on
     * the shelf is treated.
     */
    private Activity shelfWithA() throws Exception {
        AppRun.addStorageVolume(books);
        AppRun.shelf(books, "a.pdf");
        return AppRun.launch(null).get();
    }

    /**
     * Switches the import screen to manual browsing and returns the grid of its private
     * viewmanualfile page.
     */
    private static GridView manualPage(Activity importfile) {
        click(R.id.lly_manualway);
        return ((android.view.View) ReflectionHelpers.getField(importfile, "viewmanualfile")).findViewById(R.id.gridview_importfile);
    }

    /**
     * Taps every entry whose itemType is "-1", that is, every folder.
     */
    private static void openFolder(GridView grid) {
        for (int i = 0; i < grid.getCount(); i++)
            if (((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("itemType").toString().equals("-1"))
                grid.performItemClick(null, i, 0);
    }

    @Test
    public void manualPageListsAndBrowsesFolders() throws Exception {
        Activity shelf = shelfWithA();
        // An empty folder inside sub, and a second volume holding only h.txt, are used later for
        // the folder and path-bar checks.
        new File(books, "sub/none").mkdirs();
        File other = tmp.newFolder("other");
        AppRun.write(new File(other, "h.txt"), "另一张卡");
        AppRun.addStorageVolume(other);
        ActivityController<? extends Activity> importfile = openImport(shelf);
        GridView grid = manualPage(importfile.get());
        // a.pdf is still listed although it is on the shelf. empty.txt and notes.doc are not
        // listed.
        assertEquals(List.of("a:0", "b:1", "c:2", "d:3", "e:4", "g:0", "sub:-1"), rows(grid));
        TextView size = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_filesize);
        assertTrue(size.getText().toString().endsWith("B"));

        // The first tap on the path bar opens a list showing the volume's path in
        // tv_filenamecatalog. The second tap closes it.
        click(R.id.tv_catalog);
        assertEquals(books.getPath(), ((TextView) find(R.id.tv_filenamecatalog)).getText().toString());
        click(R.id.tv_catalog);

        openFolder(grid);
        assertEquals(List.of("f:1", "none:-1"), rows(grid));
        // The path bar shows "存储卡" followed by the full path of the folder being shown.
        assertEquals("存储卡" + books.getPath() + "/sub", ((TextView) find(R.id.tv_catalog)).getText().toString());
        // select-all goes in a folder with nothing to import, and comes back with files to import
        openFolder(grid);
        // Inside sub/none there are no files to import, so the select-all toolbar is gone. Going
        // back to sub shows it again.
        assertEquals(android.view.View.GONE, find(R.id.rly_importfiletoolbarselall).getVisibility());
        click(R.id.tv_backup);
        assertEquals(android.view.View.VISIBLE, find(R.id.rly_importfiletoolbarselall).getVisibility());
        click(R.id.tv_backup);
        // The second back returns to the books root, with its 7 entries.
        assertEquals(7, grid.getCount());
        // Back is pressed at most 10 more times, stopping once the toast says the top-level folder
        // has been reached.
        for (int i = 0; i < 10 && !"已经是顶层目录".equals(ShadowToast.getTextOfLatestToast()); i++)
            click(R.id.tv_backup);
        assertEquals("已经是顶层目录", ShadowToast.getTextOfLatestToast());

        // a storage volume tapped in the path bar's list is listed from its root
        click(R.id.tv_catalog);
        ((GridView) find(R.id.gridview_importfile)).performItemClick(null, 1, 0);
        assertEquals(List.of("h:1"), rows(grid));
        assertEquals("存储卡" + other.getPath(), ((TextView) find(R.id.tv_catalog)).getText().toString());
        assertEquals(null, find(R.id.tv_filenamecatalog));
    }

    @Test
    public void manualPageChecksAndImports() throws Exception {
        Activity shelf = shelfWithA();
        ActivityController<? extends Activity> importfile = openImport(shelf);
        GridView grid = manualPage(importfile.get());
        // Taps a and b, but the button then reads "导入(1)", so a, which is already on the shelf, is
        // not counted.
        for (int i = 0; i < grid.getCount(); i++) {
            HashMap<?, ?> item = (HashMap<?, ?>) grid.getAdapter().getItem(i);
            if (item.get("itemname").equals("a") || item.get("itemname").equals("b"))
                grid.performItemClick(null, i, 0);
        }
        assertEquals("导入(1)", ((TextView) find(R.id.btn_filescan)).getText().toString());
        // Select-all counts 5: b, c, d, e and g. The sub folder and a are not among them.
        click(R.id.tv_importfiletoolbarselall);
        assertEquals("导入(5)", ((TextView) find(R.id.btn_filescan)).getText().toString());
        // The import is confirmed in its dialog. The test waits until the activity is finishing
        // before handing its result to the shelf.
        click(R.id.btn_filescan);
        click(R.id.lly_bookimportisokok);
        AppRun.waitFor(() -> importfile.get().isFinishing());
        AppRun.returnResult(shelf, importfile);
        // The shelf ends up with a plus the five imported books.
        assertEquals(List.of("a", "b", "c", "d", "e", "g"), shelfNames());
        assertEquals(6, ((GridView) shelf.findViewById(R.id.dragGridView)).getAdapter().getCount());

        for (HashMap<String, Object> item : FileReaderMain.itemlist) {
            // Each cover is sampled a quarter of the way in from its top left corner.
            Bitmap cover = BitmapFactory.decodeFile(item.get("itemcover").toString());
            int pixel = cover.getPixel(cover.getWidth() / 4, cover.getHeight() / 4);
            // the PDF's cover is its first page (white); the others are generated on a colour
            if (item.get("itemname").equals("g"))
                assertEquals(0xFFFFFFFF, pixel);
            else if (!item.get("itemname").equals("a"))
                assertNotEquals(0xFFFFFFFF, pixel);
        }
    }

    @Test
    public void firstStartPreparesTheRcFolderBehindItsProgressDialog() throws Exception {
        AppRun.addStorageVolume(books);
        // The shelf list is set to an empty list before ImportFile is started directly, without
        // the shelf.
        FileReaderMain.itemlist = new ArrayList<>();
        AppRun.start(ImportFile.class, new Intent());
        // The newest dialog is captured straight after start, and the test waits until it closes.
        // It then checks that rc exists as a folder under com.jalriria.Func's root path, with no
        // toast shown.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        AppRun.waitFor(() -> !dialog.isShowing());
        assertTrue(new File(new com.jalriria.Func(AppRun.context()).getRootPath(), "rc").isDirectory());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anRcFolderThatCantBeMadeStillClosesEachProgressDialog() throws Exception {
        AppRun.addStorageVolume(books);
        FileReaderMain.itemlist = new ArrayList<>();
        // A plain file is written where the rc folder would go, so the folder cannot be made.
        // Three starts each show a progress dialog: ImportFile, CapactivityScan, and the launcher
        // handed a PDF through "otherpath" with the shelf list cleared. The test expects all three
        // dialogs to close and the "资源初始化失败" toast to appear.
        AppRun.write(new File(new com.jalriria.Func(AppRun.context()).getRootPath(), "rc"), "a file where the folder goes");
        AppRun.start(ImportFile.class, new Intent());
        AppRun.start(CapactivityScan.class, new Intent());
        FileReaderMain.itemlist = null;
        AppRun.launch(new Intent().putExtra("otherpath", AppRun.pdf(books, "h.pdf", 1).getPath()));
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        AppRun.waitFor(() -> dialogs.stream().noneMatch(android.app.Dialog::isShowing));
        assertEquals(3, dialogs.size());
        assertEquals("资源初始化失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAStorageVolumeImportCloses() throws Exception {
        // No storage volume is added, so the import screen shows a toast and finishes itself at
        // once.
        ActivityController<ImportFile> importfile = AppRun.start(ImportFile.class, new Intent());
        assertEquals("没有可读写的存储卡", ShadowToast.getTextOfLatestToast());
        assertTrue(importfile.get().isFinishing());
    }

    @Test
    public void capacityScanFindsBooksInEveryRootAndImportsThem() throws Exception {
        // h.txt sits two levels down in the second volume, so the scan must descend into folders.
        // The expected count is 5 (b, c, f, g, h): TXT(3) is b, f and h, PDF(1) is g and EPUB(1)
        // is c. MEDIA is 0 even though d.mp4 and e.mp3 exist.
        File other = tmp.newFolder("other");
        AppRun.write(new File(other, "deep/h.txt"), "深处");
        AppRun.addStorageVolume(books);
        AppRun.addStorageVolume(other);
        Activity shelf = AppRun.launch(null).get();
        ActivityController<? extends Activity> importfile = openImport(shelf);
        // Before manual browsing is chosen, btn_filescan starts the scan activity.
        click(R.id.btn_filescan);
        ActivityController<? extends Activity> scan = AppRun.startNext(importfile.get());
        TextView tip = scan.get().findViewById(R.id.tv_capacityscantoolbartip);
        // The scan counts as done once its stop button is no longer in any window.
        AppRun.waitFor(() -> find(R.id.tv_capacityscanstop) == null);
        assertEquals("扫描结果(5)", tip.getText().toString());
        assertEquals("发现:TXT(3)PDF(1)EPUB(1)MEDIA(0)", ((TextView) popupView(scan.get(), "popcapacitypop", R.id.tv_capacityscanfiletypecount)).getText().toString());
        assertEquals(List.of("b:1", "c:2", "f:1", "g:0", "h:1"), rows(scan.get().findViewById(R.id.gridview_capacityscan)));

        click(R.id.tv_capacityscantoolbarcheckall);
        click(R.id.btn_capacityscanimport);
        click(R.id.lly_bookimportisokok);
        AppRun.waitFor(() -> scan.get().isFinishing());
        // The scan's result is handed to the import screen, which then finishes. Its own result is
        // then handed on to the shelf.
        AppRun.returnResult(importfile.get(), scan);
        assertTrue(importfile.get().isFinishing());
        AppRun.returnResult(shelf, importfile);
        assertEquals(List.of("b", "c", "f", "g", "h"), shelfNames());
    }

    @Test
    public void stopEndsTheScan() throws Exception {
        AppRun.addStorageVolume(books);
        FileReaderMain.itemlist = new ArrayList<>();
        // The scan is built with setup only, and its stop is clicked before the window gets focus.
        // The tip is still expected to report 0 results.
        ActivityController<CapactivityScan> scan = org.robolectric.Robolectric.buildActivity(CapactivityScan.class, new Intent()).setup();
        popupView(scan.get(), "popcapacitypop", R.id.tv_capacityscanstop).performClick();
        scan.windowFocusChanged(true);
        TextView tip = scan.get().findViewById(R.id.tv_capacityscantoolbartip);
        AppRun.waitFor(() -> tip.getText().toString().startsWith("扫描结果("));
        assertEquals("扫描结果(0)", tip.getText().toString());
    }
}
