/*
 * Robolectric tests of DownloadService against a local stub book server. The server address comes
 * from t_sys_config, each download runs on the test thread, and its progress broadcasts are
 * collected as percent strings. The tests cover a fresh download with its cover and database row,
 * resuming from a stored size, taking an unknown size from the response, ids that need URL
 * encoding, missing configuration or files, and a server setting with an https scheme.
 */
package com.selvirex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selvirex.database.dao.BookInfoDao;
import com.selvirex.database.dao.DBBookOpenHelper;
import com.selvirex.util.FileUtil;
import com.selvirex.util.HttpUtil;

import dravonix.com.ycanreaderfilemanage.AppRun;
import dravonix.com.ycanreaderfilemanage.RunsApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.BookServer;

public class DownloadServiceTest extends RunsApp {
    private BookServer server;
    private byte[] book;

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        book = new byte[50000];
        // The pattern i*31 changes along the file, so content written at a wrong offset fails the
        // byte comparison.
        for (int i = 0; i < book.length; i++)
            book[i] = (byte) (i * 31);
        Files.write(new File(served, "book1.pdf").toPath(), book);
        Files.write(new File(served, "book1.png").toPath(), new byte[]{1, 2, 3});
        // This name contains an ampersand and non-ASCII characters, which have to be encoded in a
        // URL.
        Files.write(new File(served, "上&下.txt").toPath(), book);
        server = new BookServer(served, 0);
        new File(FileUtil.ROOT_PATH).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointAtServer() {
        // pointAtServer must run before download for a book to be fetched; without this row the
        // service only reports "-1".
        DBBookOpenHelper.getInstance(AppRun.context()).getWritableDatabase()
                .execSQL("insert into t_sys_config(server) values(?)", new Object[]{server.address()});
    }

    private List<String> download(String id) {
        Intent intent = new Intent(AppRun.context(), DownloadService.class).putExtra("fileid", id);
        List<Intent> broadcasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts build up across the downloads in one test, so only those after this count
        // belong to this run.
        int before = broadcasts.size();
        IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        // Idling the main looper runs anything posted to the main thread before the service is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        List<String> rates = new ArrayList<>();
        for (Intent broadcast : broadcasts.subList(before, broadcasts.size())) {
            // Only progress broadcasts are kept, and each one must name the id being downloaded.
            if (broadcast.getAction().equals("com.ycan.reader.download.message")) {
                assertEquals(id, broadcast.getStringExtra("fileid"));
                rates.add(broadcast.getStringExtra("downloadRate"));
            }
        }
        return rates;
    }

    @Test
    public void aNewBookIsStoredWithItsCoverAndFile() throws Exception {
        pointAtServer();
        List<String> rates = download("book1");
        // A finished download ends with "100" and then a closing "-1".
        assertEquals("100", rates.get(rates.size() - 2));
        assertEquals("-1", rates.get(rates.size() - 1));
        assertArrayEquals(book, Files.readAllBytes(new File(FileUtil.BOOK_PATH + "book1.pdf").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(FileUtil.IMAGE_PATH + "book1.png").toPath()));
        Map<String, Object> info = new BookInfoDao(AppRun.context()).findOne("book1");
        assertEquals("book1", info.get("bookName"));
        // Sizes come back as Long values, so they are compared with 50000L.
        assertEquals(50000L, info.get("fileSize"));
        assertEquals(50000L, info.get("downloadSize"));

        // an id that a URL can't hold as it is
        download("上&下");
        assertArrayEquals(book, Files.readAllBytes(new File(FileUtil.BOOK_PATH + "上&下.txt").toPath()));
    }

    @Test
    public void aKnownBookWithNoStoredSizeTakesItFromTheAnswer() throws Exception {
        // large enough that the answer is still on its way when its size is taken
        byte[] large = new byte[16 << 20];
        Arrays.fill(large, (byte) 7);
        Files.write(new File(tmp.getRoot(), "served/book2.pdf").toPath(), large);
        pointAtServer();
        // The row's fileSize of 0 is what makes the service take the size from the response.
        new BookInfoDao(AppRun.context()).add("book2", "book2", "", 0L, 0L, "books/", "1", -1, 0, "", -1, "");
        List<String> rates = download("book2");
        assertEquals("100", rates.get(rates.size() - 2));
        assertArrayEquals(large, Files.readAllBytes(new File(FileUtil.BOOK_PATH + "book2.pdf").toPath()));
        assertEquals((long) large.length, new BookInfoDao(AppRun.context()).findOne("book2").get("fileSize"));
    }

    @Test
    public void aKnownBookResumesFromItsStoredSize() throws Exception {
        pointAtServer();
        // The row says 20000 of 50000 bytes are done, and the partial file on disk is exactly that
        // prefix.
        new BookInfoDao(AppRun.context()).add("book1", "book1", "/cover/book1.png", book.length, 20000L, "books/", "1", -1, 0, "", -1, "");
        File part = new File(FileUtil.BOOK_PATH + "book1.pdf");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(book, 20000));
        List<String> rates = download("book1");
        // 24096 of 50000 is 48.19 percent, which is reported truncated as 48.
        assertEquals("48", rates.get(0)); // 20000 + one 4096-byte block of 50000
        assertArrayEquals(book, Files.readAllBytes(part.toPath()));
        assertEquals(50000L, new BookInfoDao(AppRun.context()).findOne("book1").get("downloadSize"));
        // sizes past 32 bits are read back whole
        new BookInfoDao(AppRun.context()).add("big", "big", "", 5000000000L, 0L, "books/", "1", -1, 0, "", -1, "");
        // 5,000,000,000 is above 2,147,483,647, the largest 32-bit int.
        assertEquals(5000000000L, new BookInfoDao(AppRun.context()).findOne("big").get("fileSize"));
    }

    @Test
    public void withoutAServerSettingOrAnswerNothingIsWritten() throws Exception {
        // Runs before pointAtServer, so no server is configured yet.
        assertEquals(List.of("-1"), download("book1"));
        pointAtServer();
        download("nosuchbook");
        // An unknown id leaves no book folder and adds no database row.
        assertFalse(new File(FileUtil.BOOK_PATH).exists());
        assertTrue(new BookInfoDao(AppRun.context()).findOne("nosuchbook") == null);
    }

    @Test
    public void aSecureServerSettingKeepsItsScheme() {
        DBBookOpenHelper.getInstance(AppRun.context()).getWritableDatabase()
                .execSQL("insert into t_sys_config(server) values(?)", new Object[]{"https://localhost:8443/"});
        // The scheme stays https and the trailing slash is dropped.
        assertEquals("https://localhost:8443", HttpUtil.getBaseUrl(AppRun.context()));
    }
}
