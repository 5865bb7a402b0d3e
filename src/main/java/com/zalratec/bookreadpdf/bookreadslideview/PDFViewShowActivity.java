/*
 * Shows a book one page at a time and hands the reading position back when the user leaves.
 * openBook, showPage and the page count they set are what a subclass overrides to show another
 * format. The buttons, turnPage and the back key are shared: onCreate opens the file, clamps the
 * starting page and draws it through turnPage(0). When a PDF is opened, the renderer and its file
 * descriptor stay open until onDestroy closes them. The static helpers build the result intent and
 * a cover bitmap without needing an instance.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.BookReadHttpOperate;
import com.selvirex.database.dao.BookNoteDao;
import com.zalratec.ycanbookreader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PDF阅读界面：用PdfRenderer逐页显示，从"pageNum"页（从1起，0为未读）开始，上一页/下一页翻页。
 * 返回时把阅读进度交给调用者（openresult 1, bookid, pageNum, maxPage, notecount, readertime）。
 */
public class PDFViewShowActivity extends Activity {
    private static BookReadHttpOperate mBookReadHttpOperate = null;

    protected ImageView ivreadpage;
    protected TextView tvreadpage;
    private TextView tvpagenum;
    private int mCurPage = 0;
    private int mPageCount = 0;
    private String strbookId;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;

    /** 保存分享笔记的回调 */
    public static void SetLibHttpOperate(BookReadHttpOperate bookReadHttpOperate) {
        mBookReadHttpOperate = bookReadHttpOperate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookreadview);
        ivreadpage = (ImageView) findViewById(R.id.iv_readpage);
        tvreadpage = (TextView) findViewById(R.id.tv_readpage);
        tvpagenum = (TextView) findViewById(R.id.tv_pagenum);
        findViewById(R.id.tv_prevpage).setOnClickListener(listener);
        findViewById(R.id.tv_nextpage).setOnClickListener(listener);

        strbookId = getIntent().getStringExtra("bookId");
        try {
            // If the file can't be opened in this format, the activity shows a toast and ends
            // without building a half-working screen.
            mPageCount = openBook(getIntent().getStringExtra("path"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.filetypeerror), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String strpagenum = getIntent().getStringExtra("pageNum");
        int pagenum = strpagenum == null ? 0 : Integer.parseInt(strpagenum);
        // Turns the one-based saved page into an index and clamps it. For "0" (unread) this gives
        // min(-1, n-1) and then 0. For "5" in a three-page book it gives min(4, 2) = 2, the last
        // page. With no pages at all the index is 0 and turnPage draws nothing.
        mCurPage = Math.max(0, Math.min(pagenum - 1, mPageCount - 1));
        turnPage(0);
    }

    /** 打开文档，返回页数 */
    protected int openBook(String path) throws Exception {
        tvreadpage.setVisibility(View.GONE);
        mFileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        mPdfRenderer = new PdfRenderer(mFileDescriptor);
        return mPdfRenderer.getPageCount();
    }

    /** 显示第index页（从0起） */
    protected void showPage(int index) {
        PdfRenderer.Page page = mPdfRenderer.openPage(index);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Scales the page to the screen width and keeps its aspect ratio. A 612 by 792 page on a
        // 1080-pixel screen gives 1080*792/612 = 1397 after integer division. Multiplying before
        // dividing keeps that precision.
        int height = width * page.getHeight() / page.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // PdfRenderer draws over what is already in the bitmap, so the white fill gives pages a
        // white background and not a transparent one.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so each page is closed before the next
        // turn opens another.
        page.close();
        ivreadpage.setImageBitmap(bitmap);
    }

    private void turnPage(int step) {
        int page = mCurPage + step;
        // A step past either end is ignored, and the current page and label stay as they are.
        if (page < 0 || page >= mPageCount)
            return;
        mCurPage = page;
        showPage(mCurPage);
        tvpagenum.setText((mCurPage + 1) + "/" + mPageCount);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            turnPage(v.getId() == R.id.tv_prevpage ? -1 : 1);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result is set before finish so the caller receives this page and the page count.
            setReadResult(this, strbookId, mCurPage + 1, mPageCount);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mPdfRenderer != null)
                mPdfRenderer.close();
            if (mFileDescriptor != null)
                mFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 阅读结果：页码从1起，notecount为t_book_booknote中该书的笔记数 */
    public static void setReadResult(Activity activity, String bookId, int pageNum, int maxPage) {
        // The note count is read from the database when the user leaves, so it includes notes
        // added while reading; a null list counts as 0.
        List<Map<String, Object>> notes = new BookNoteDao(activity).findist(bookId);
        Intent intent = new Intent();
        intent.putExtra("openresult", 1);
        intent.putExtra("bookid", bookId);
        intent.putExtra("pageNum", pageNum);
        intent.putExtra("maxPage", maxPage);
        intent.putExtra("notecount", notes == null ? 0 : notes.size());
        // Formatted to the minute in the device's local time zone.
        intent.putExtra("readertime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        activity.setResult(RESULT_OK, intent);
    }

    /**
     * 第一页作为封面。打不开时位图为null，键为封面类型："-2"需要密码，"1"无法读取（如DRM保护）。
     * strrcpath、appkey、appsecret是第三方PDF库的参数，PdfRenderer不用。
     */
    public static Map<String, Bitmap> getpdfcover(String path, String strrcpath, Context context, String appkey, String appsecret) {
        Map<String, Bitmap> mapcover = new HashMap<String, Bitmap>();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            mapcover.put("0", bitmap);
        } catch (SecurityException e) {
            mapcover.put("-2", null);
        } catch (Exception e) {
            mapcover.put("1", null);
        }
        return mapcover;
    }
}
