/*
 * Lays out a note-sharing card on a bitmap and saves it as a JPEG. CreateShareBmp works in two
 * passes. It first wraps each text block with GetTextInfo to count lines and derive the bitmap
 * height. It then draws the portrait, user name, date, note, selected text on a tinted band, the
 * cover with title and author beside it, and a source line. The line vectors from the first pass
 * are the ones drawn, so each block's text size must match in both passes. Func, built in the
 * constructor from the context, scales and rounds the portrait and gives the folder used when the
 * portrait path has no directory.
 */
package com.jalriria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalratec.ycanbookreader.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class DrawShareBmp {
    //获取默认窗口对象
    private Context mcontext = null;
    private  float  nshareBmpH = 0;
    //引入函数对象
    private Func m_Func = null;
    public DrawShareBmp(Context context)
    {
        mcontext = context;
        if(m_Func == null)
        {
            m_Func = new Func(mcontext);
        }
    }
    /**
     * Greedily splits the text into chunks that fit mVisibleWidth at the paint's current text
     * size; fontsize and m_spaceDistance are not read, so callers set the paint size first. An
     * empty string gives an empty vector and null throws. Example: 25 characters with 10 fitting
     * per line give chunks of 10, 10 and 5.
     */
    public Vector<String>  GetTextInfo(String strShareUer, float  mVisibleWidth, float fontsize,float  m_spaceDistance, Paint DrawTextPaint)
    {
        Vector<String> ShareUserLines = new Vector<String>();
        int nSize = 0;
        while (strShareUer.length() > 0)
        {

            // breakText measures forward and returns how many leading characters fit in the width.
            // At least one is taken, so a width too narrow for any character still ends the loop.
            nSize = Math.max(1, DrawTextPaint.breakText(strShareUer, true, mVisibleWidth, null));
            // Only the last chunk, which consumes the rest of the string, gets a trailing CRLF.
            if (strShareUer.length() == nSize)
            {
                ShareUserLines.add(strShareUer.substring(0, nSize) + "\r\n");
            }
            else
            {
                ShareUserLines.add(strShareUer.substring(0, nSize));
            }
            strShareUer = strShareUer.substring(nSize);
        }
        return ShareUserLines;
    }
    public float  getshareBmpH()
    {
        return nshareBmpH;
    }
    /**
     * Returns the saved JPEG path, or "" if writing fails. The output goes in the directory of
     * strPortraitPath, or in the root folder when that path names none, so that argument must not
     * be null.
     */
    public String CreateShareBmp(int ScreenW, int ScreenH, String strUserName, String mstrBookNotes, String mstrSelText,String strCoverPath, String bookName, String strauthor, String strPortraitPath, int bookCoverDefault)
    {

        float BmpHeight = 0;
        Paint DrawTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int fontrate = 25;
        // Font size scales with screen height and truncates: 1200 gives 25, 1920 gives 40, and
        // 1000 gives 20 from 20.83.
        int fontsize = fontrate * ScreenH / 1200;
        // Margins are fractions of the screen; at 1080 by 1920 they are 60 and 64, leaving a text
        // width of 960.
        int marginWidth = ScreenW / 18;
        int marginHeight = ScreenH / 30;
        int m_spaceDistance = 10;
        float mVisibleWidth = ScreenW - marginWidth * 2;
        //用户分享名称
        DrawTextPaint.setTextSize(fontsize);
        Vector<String> ShareUserLines = GetTextInfo(strUserName + "分享了笔记", mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
        int nShareUserLineSize = ShareUserLines.size();
        // Each line takes its font size plus the 10-pixel gap; two lines at size 40 take 100
        // pixels.
        float nShareUserInfoH = (fontsize + m_spaceDistance) * nShareUserLineSize;
        BmpHeight = BmpHeight + nShareUserInfoH;

        //分享时间
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strShareTime = sDateFormat.format(new Date());
        DrawTextPaint.setTextSize(fontsize - 5);
        Vector<String> ShareTimeLines = GetTextInfo(strShareTime, mVisibleWidth, fontsize - 5, m_spaceDistance, DrawTextPaint);
        int nShareTimeLineSize = ShareTimeLines.size();
        float nShareTimeH = (fontsize - 5 + m_spaceDistance) * nShareTimeLineSize;

        //用户书摘
        DrawTextPaint.setTextSize(fontsize);
        Vector<String> ShareBookNoteLines = GetTextInfo(mstrBookNotes, mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
        int nShareBookNoteLineSize = ShareBookNoteLines.size();
        float nShareBookNoteH = (fontsize + m_spaceDistance) * nShareBookNoteLineSize;
        BmpHeight = BmpHeight + nShareBookNoteH;

        //用户分享文本
        DrawTextPaint.setTextSize(fontsize);
        Vector<String> ShareBookTextLines = GetTextInfo(mstrSelText, mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
        int nShareBookTextLineSize = ShareBookTextLines.size();
        float nShareBookTextH = (fontsize + m_spaceDistance) * nShareBookTextLineSize;
        BmpHeight = BmpHeight + nShareBookTextH;
        //获取封面
        Bitmap bitmapcover;
        // Falls back to the bundled default cover when no path is given or the file is absent or
        // can't be decoded.
        if(strCoverPath !=null && strCoverPath.length() >0)
        {
            File file = new File(strCoverPath);
            if (file.exists())
            {
                bitmapcover = BitmapFactory.decodeFile(strCoverPath);
            }
            else
            {
                bitmapcover = BitmapFactory.decodeResource(mcontext.getResources(), bookCoverDefault);
            }
        }
        else
        {
            bitmapcover = BitmapFactory.decodeResource(mcontext.getResources(), bookCoverDefault);
        }
        // decodeFile returns null for an unreadable image, so this also covers a present but
        // undecodable cover.
        if (bitmapcover == null)
        {
            bitmapcover = BitmapFactory.decodeResource(mcontext.getResources(), bookCoverDefault);
        }
        //封面
        int nShareBookcoverH = bitmapcover.getHeight();
        //书籍名称
        DrawTextPaint.setTextSize(fontsize);
        // Title and author are drawn to the right of the cover, so they wrap in the width left
        // after the cover and a 15-pixel gap.
        Vector<String> ShareBookFileNameLines = GetTextInfo(bookName, mVisibleWidth - bitmapcover.getWidth() - 15, fontsize, m_spaceDistance, DrawTextPaint);
        int nShareBookFileNameLineSize = ShareBookFileNameLines.size();
        float nShareBookFileNameH = (fontsize + m_spaceDistance) * nShareBookFileNameLineSize;
        BmpHeight = BmpHeight + nShareBookFileNameH;

        //书籍作者
        DrawTextPaint.setTextSize(fontsize - 4);
        Vector<String> ShareAuthorLines = GetTextInfo(strauthor, mVisibleWidth - bitmapcover.getWidth() - 15, fontsize - 4, m_spaceDistance, DrawTextPaint);
        int nShareAuthorLineSize = ShareAuthorLines.size();
        float nShareAuthorH = (fontsize - 4 + m_spaceDistance) * nShareAuthorLineSize;
        BmpHeight = BmpHeight + nShareAuthorH;

        //分享来源平台
        String strShareplatform = "来自示例书坊安卓版";
        DrawTextPaint.setTextSize(fontsize);
        Vector<String> ShareplatformLines = GetTextInfo(strShareplatform, mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
        int nstrShareplatformLineSize = ShareplatformLines.size();
        float nstrShareplatformH = (fontsize + m_spaceDistance) * nstrShareplatformLineSize;
        BmpHeight = BmpHeight + nstrShareplatformH;

        // Adds both vertical margins, the cover height and a fixed 80 pixels; the cast below
        // truncates this float.
        BmpHeight = BmpHeight + marginHeight + nShareBookcoverH + marginHeight + 80;
        //复制到一个可编辑的bitmap
        Bitmap bitmap = Bitmap.createBitmap(ScreenW, (int) BmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The gray fill covers the whole canvas; the white panel drawn next is inset by a quarter
        // of each margin, 15 and 16 pixels at 1080 by 1920, leaving a gray border.
        canvas.drawARGB(255, 224, 224, 224);
        DrawTextPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(marginWidth / 4, marginHeight / 4, ScreenW - marginWidth / 4, BmpHeight - marginHeight / 4, DrawTextPaint);
        //书签插入位置
        Bitmap bitmapbookmark = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.bookmarkadd);
        int nbmppbookmarkW = bitmapbookmark.getWidth();
        // The bookmark icon sits flush in the panel's top-right corner.
        canvas.drawBitmap(bitmapbookmark, ScreenW - marginWidth / 4 - nbmppbookmarkW, marginHeight / 4, DrawTextPaint);

        Bitmap bitmapportrait;

        // y tracks the current drawing height down the left column.
        int y = marginHeight;
        if(strPortraitPath !=null && strPortraitPath.length() >0)
        {
            File file = new File(strPortraitPath);
            // A directory or missing file falls back to the default portrait, and so does one
            // that can't be decoded, below.
            if(!file.exists() || !file.isFile())
            {
                bitmapportrait = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.headportrait);
            }
            else
            {
                bitmapportrait =BitmapFactory.decodeFile(strPortraitPath);
            }
        }
        else
        {
            bitmapportrait = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.headportrait);
        }
        if (bitmapportrait == null)
        {
            bitmapportrait = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.headportrait);
        }

        // The portrait is resized to the default portrait's dimensions, decoded here only for its
        // size, and cut to a circle by Func before being drawn at the left margin.
        if (bitmapportrait != null)
        {
            Bitmap HeadPortraitBitmap = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.headportrait);
            bitmapportrait = m_Func.getLocalBitmap(bitmapportrait, HeadPortraitBitmap.getWidth(), HeadPortraitBitmap.getHeight());
            bitmapportrait = m_Func.getCircleBitmap(bitmapportrait);
            canvas.drawBitmap(bitmapportrait, marginWidth, y, DrawTextPaint);
        }

        // Starting one gap above y makes the first baseline land at y plus fontsize, since
        // drawText places text by its baseline.
        int UserInfoH = y - m_spaceDistance;
        //用户分享用户名称
        DrawTextPaint.setTextSize(fontsize);
        DrawTextPaint.setARGB(255, 248, 100, 36);
        for (String strLine : ShareUserLines)
        {
            UserInfoH += fontsize + m_spaceDistance;
            // Name and date sit right of the portrait with a 15-pixel gap.
            canvas.drawText(strLine, bitmapportrait.getWidth() + marginWidth + 15, UserInfoH, DrawTextPaint);
        }
        //用户分享时间
        DrawTextPaint.setTextSize(fontsize - 5);
        DrawTextPaint.setARGB(255, 139, 137, 137);
        for (String strLine : ShareTimeLines)
        {
            UserInfoH += (fontsize - 5 + m_spaceDistance);
            canvas.drawText(strLine, bitmapportrait.getWidth() + marginWidth + 15, UserInfoH, DrawTextPaint);
        }
        // Content below resumes 40 pixels under the portrait, whatever height the name and date
        // lines reached.
        y = y + bitmapportrait.getHeight() + 40;
        //用户分享书摘
        DrawTextPaint.setTextSize(fontsize);
        DrawTextPaint.setARGB(255, 139, 137, 137);
        for (String strLine : ShareBookNoteLines)
        {
            y += fontsize + m_spaceDistance;
            canvas.drawText(strLine, marginWidth, y, DrawTextPaint);
        }
        y += m_spaceDistance;
        //书摘的背景色
        DrawTextPaint.setARGB(255, 254, 245, 227);
        // The band uses the first-pass text height plus a gap, so it spans the selected-text lines
        // drawn next, and reaches 10 pixels past each margin.
        canvas.drawRect(marginWidth - 10, y, ScreenW - marginWidth + 10, y + nShareBookTextH  + m_spaceDistance, DrawTextPaint);
        //用户分享文本
        DrawTextPaint.setTextSize(fontsize);
        DrawTextPaint.setARGB(255, 144, 104, 78);
        for (String strLine : ShareBookTextLines)
        {
            y += fontsize + m_spaceDistance;
            canvas.drawText(strLine, marginWidth, y, DrawTextPaint);
        }
        y += 30;
        //封面的背景色
        DrawTextPaint.setARGB(255, 246, 246, 246);
        // The cover band spans the full text width and exactly the cover's height.
        canvas.drawRect(marginWidth - 10, y, ScreenW - marginWidth + 10, (float) bitmapcover.getHeight() + y, DrawTextPaint);
        //分享的书籍封面
        canvas.drawBitmap(bitmapcover, marginWidth, y, DrawTextPaint);
        // bookInfoH tracks the title and author column beside the cover, separately from y.
        int bookInfoH = y;
        //书籍的文件名称
        DrawTextPaint.setTextSize(fontsize);
        DrawTextPaint.setARGB(255, 50, 50, 50);
        for (String strLine : ShareBookFileNameLines)
        {
            bookInfoH += fontsize + m_spaceDistance;
            // Baselines carry an extra fontsize offset: at size 40 the first title baseline is y
            // plus 50 plus 40, so y plus 90.
            canvas.drawText(strLine, bitmapcover.getWidth() + marginWidth + 15, bookInfoH + fontsize, DrawTextPaint);
        }
        //书籍的作者
        DrawTextPaint.setTextSize(fontsize - 4);
        DrawTextPaint.setARGB(255, 99, 99, 99);
        for (String strLine : ShareAuthorLines)
        {
            bookInfoH += fontsize - 4 + m_spaceDistance;
            // Author lines use the smaller size for both the step and the offset.
            canvas.drawText(strLine, bitmapcover.getWidth() + marginWidth + 15, bookInfoH + fontsize - 4, DrawTextPaint);
        }
        //绘制分享来源平台
        DrawTextPaint.setTextSize(fontsize);
        DrawTextPaint.setARGB(255, 154, 154, 154);
        for (String strLine : ShareplatformLines)
        {
            y += fontsize + m_spaceDistance;
            // y was never moved past the cover, so its height is added here to put the source line
            // below it.
            canvas.drawText(strLine, marginWidth, (float) bitmapcover.getHeight() + y, DrawTextPaint);
        }
        //获取个人图像在手机的存储位置
        int TmpPos = strPortraitPath.lastIndexOf("/");
        // The directory keeps its trailing slash, so /a/b/head.png yields /a/b/sharebmp.jpg; a
        // path without a slash uses the folder from Func.getRootPath instead.
        String strShareBmpPath = (TmpPos < 0 ? m_Func.getRootPath() : strPortraitPath.substring(0, TmpPos + 1)) +"sharebmp.jpg";


        //根据路径先删除分享目录中的原先分享的图片
        File fileShareBmp = new File(strShareBmpPath);
        // The file name is fixed, so each save replaces the previous card in that directory.
        if (fileShareBmp.exists()) {
            fileShareBmp.delete();
        }
        //转换个人分享的位图为JPG
        try (FileOutputStream out = new FileOutputStream(fileShareBmp)) {
            //压缩比例
            int nbitmapRate = 100;
            //对位图进行压缩
            bitmap.compress(Bitmap.CompressFormat.JPEG, nbitmapRate, out);
            //对位图进行刷新
            out.flush();
        } catch (FileNotFoundException e) {
            // Any open or write failure returns an empty string instead of a path;
            // try-with-resources closes the stream in every case.
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return strShareBmpPath;
    }

}
