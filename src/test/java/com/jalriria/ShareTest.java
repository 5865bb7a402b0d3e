/*
 * Robolectric tests of the sharing paths. A note image is sent only when a network is up. A book's
 * text and a snapshot of a view go out as share intents. The share card is drawn and saved beside
 * a portrait or in the root folder. The password dialog routes both its buttons to one listener.
 * Shares are read back through the chooser intents the app starts.
 */
package com.jalriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalratec.ycanbookreader.R;

import dravonix.com.ycanreaderfilemanage.AppRun;
import dravonix.com.ycanreaderfilemanage.RunsApp;
import dravonix.com.ycanreaderfilemanage.global.LibHttpOperate;
import dravonix.com.ycanreaderfilemanage.utils.ShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareTest extends RunsApp {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent shared() {
        // Each share is expected to arrive wrapped in a chooser whose EXTRA_INTENT is the send
        // intent. getNextStartedActivity removes what it returns, so each call sees the next
        // share.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aNoteImageIsSharedOnlyWithANetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved first so it can be put back for the second half of the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new LibHttpOperate(app).ShareNote("/sdcard/sharebmp.jpg");
        assertEquals("当前无可用网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        new LibHttpOperate(app).ShareNote("/sdcard/sharebmp.jpg");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/sharebmp.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aBookAndAViewAreShared() {
        ShareUtil.shareBook(app, "唐诗", "三百首", "http://covers/1.png", "http://books/1");
        Intent send = shared();
        assertEquals("唐诗", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins the description, the book link and the cover link with newlines, in that
        // order.
        assertEquals("三百首\nhttp://books/1\nhttp://covers/1.png", send.getStringExtra(Intent.EXTRA_TEXT));

        TextView view = new TextView(app);
        view.setText("分享");
        // The view is laid out to 100 by 40 first, because a view that was never laid out has no
        // size to draw; the saved image must then be 100 pixels wide.
        view.layout(0, 0, 100, 40);
        ShareUtil.shareView(app, view);
        Uri image = shared().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(100, BitmapFactory.decodeFile(image.getPath()).getWidth());
    }

    @Test
    public void theShareCardIsSavedBesideThePortrait() throws Exception {
        File portrait = new File(tmp.newFolder("user"), "head.png");
        DrawShareBmp draw = new DrawShareBmp(app);
        String path = draw.CreateShareBmp(720, 1280, "小明", "读后感", "床前明月光", null, "唐诗", "李白", portrait.getPath(), R.mipmap.bookmarkadd);
        // The card is saved as sharebmp.jpg in the portrait's folder and keeps the requested width
        // of 720.
        assertEquals(new File(portrait.getParentFile(), "sharebmp.jpg").getPath(), path);
        Bitmap card = BitmapFactory.decodeFile(path);
        assertEquals(720, card.getWidth());
        assertTrue(card.getHeight() > 300);
        // A portrait path in a folder that doesn't exist is expected to make CreateShareBmp return
        // an empty string.
        assertEquals("", draw.CreateShareBmp(720, 1280, "小明", "", "", null, "唐诗", "李白", "/nosuchdir/head.png", R.mipmap.bookmarkadd));

        // a portrait and a cover that can't be decoded are drawn as the default ones
        AppRun.write(portrait, "not an image");
        File cover = AppRun.write(new File(books, "cover.png"), "not an image");
        // The same path comes back, so images that can't be decoded do not stop the card from
        // being written.
        assertEquals(path, draw.CreateShareBmp(720, 1280, "小明", "读后感", "床前明月光", cover.getPath(), "唐诗", "李白", portrait.getPath(), R.mipmap.bookmarkadd));
        // a cover wider than the text column, and no portrait path: the card goes in the root folder
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cover)) {
            Bitmap.createBitmap(700, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String card2 = draw.CreateShareBmp(720, 1280, "小明", "", "", cover.getPath(), "唐诗", "李白", "", R.mipmap.bookmarkadd);
        // An empty portrait path puts the card in the root folder reported by Func, and the wide
        // cover still leaves the card 720 pixels wide.
        assertEquals(new Func(app).getRootPath() + "sharebmp.jpg", card2);
        assertEquals(720, BitmapFactory.decodeFile(card2).getWidth());
    }

    @Test
    public void thePasswordDialogHandsEachClickToItsListener() {
        List<Integer> clicks = new ArrayList<>();
        // The dialog needs an activity as its context, so one is started first; each click is
        // recorded by view id.
        SelfDialog dialog = new SelfDialog(AppRun.start(android.app.Activity.class, new Intent()).get(), 0, view -> clicks.add(view.getId()));
        dialog.show();
        dialog.findViewById(R.id.tv_filepwdok).performClick();
        dialog.findViewById(R.id.tv_filepwdcancel).performClick();
        // List.of keeps order, so this also checks that the clicks arrived as ok first and cancel
        // second.
        assertEquals(List.of(R.id.tv_filepwdok, R.id.tv_filepwdcancel), clicks);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.edit_filepwd).getVisibility());
    }
}
