/*
 * Builds, saves, loads and deletes cover images sized to the bundled default cover. The
 * constructor decodes that cover once and keeps its pixel width and height. Both cover builders
 * and saveBitmapToFile size their output from those dimensions. Both builders write through
 * saveBitmapToFile into the folder from getfilecoverpath, which sits under the SelviRex root path.
 * Beside these it measures the status bar, builds the item map FileShelfAdapter reads, and lists
 * storage volumes.
 */
package dravonix.com.ycanreaderfilemanage.global;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.storage.StorageManager;

import com.selvirex.func.SelviRex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import dravonix.com.ycanreaderfilemanage.R;

public class Func {
    /**
     * Set only in the constructor and used as the size of every generated and saved cover.
     */
    private int defaultcoverW, defaultcoverH;
    private Bitmap defaultcoverBmp;
    private Context context;
    private SelviRex selvirex;

    public Func(Context context) {
        this.context = context;
        if (selvirex == null) {
            selvirex = new SelviRex(context);
        }

        if (defaultcoverBmp == null) {
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            // With scaling off, the default cover keeps its file pixel size on any screen density,
            // so all cover sizes are fixed in pixels.
            bfoOptions.inScaled = false;
            defaultcoverBmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.defaultcover, bfoOptions);
            defaultcoverW = defaultcoverBmp.getWidth();
            defaultcoverH = defaultcoverBmp.getHeight();
        }
    }

    // 生成封面
    public String CreatBmpFormOther(Map<String, Object> mapfilePath, String filename) {
        Bitmap bitmap = Bitmap.createBitmap(defaultcoverW, defaultcoverH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // This grey fill covers the whole canvas, so the final background is grey 224.
        canvas.drawARGB(255, 224, 224, 224);

        // With a 300x400 default cover, spacew = 60/3 = 20 and spaceh = 80/5 = 16.
        int spacew = (int) (defaultcoverW * 0.2) / 3;
        int spaceh = (int) (defaultcoverH * 0.2) / 5;

        // 画边框
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(255, 186, 186, 186);
        int StrokeWidth = 5;
        // The wider grey stroke is centred on the canvas edge, so about half of it falls outside.
        // The white frame is then drawn 5 px inside it.
        paint.setStrokeWidth(StrokeWidth * 1.5f);
        canvas.drawRect(0, 0, defaultcoverW, defaultcoverH, paint);
        paint.setARGB(255, 255, 255, 255);
        paint.setStrokeWidth(StrokeWidth);
        canvas.drawRect(StrokeWidth, StrokeWidth, defaultcoverW - StrokeWidth, defaultcoverH - StrokeWidth, paint);

        Matrix matrix = new Matrix();
        // Each source is shrunk to 40% of its own size. For 300x400 sources, tiles are 120x160,
        // and two tiles plus three 20 px gaps fill exactly 300 px across.
        matrix.postScale(0.4f, 0.4f);
        // 最多4个
        for (int i = 0; i < mapfilePath.size(); i++) {
            Bitmap bmp = getBmpFormPath(mapfilePath.get(String.valueOf(i)).toString());
            // A source that is gone or can't be decoded leaves its place empty.
            if (bmp == null)
                continue;
            Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
                    true);
            if (i == 0) {
                canvas.drawBitmap(resizeBmp, spacew, spaceh + spaceh, paint);
            } else if (i == 1) {
                canvas.drawBitmap(resizeBmp, spacew + resizeBmp.getWidth() + spacew, spaceh + spaceh, paint);
            } else if (i == 2) {
                // The second row's y uses the horizontal gap: 3*spacew + tile height, i.e. 60 +
                // 160 = 220 for 300x400 covers, ending at 380.
                canvas.drawBitmap(resizeBmp, spacew, spacew + spacew + resizeBmp.getHeight() + spacew, paint);
            } else if (i == 3) {
                canvas.drawBitmap(resizeBmp, spacew + resizeBmp.getWidth() + spacew, spacew + spacew + resizeBmp.getHeight() + spacew, paint);
            }
        }

        String coverpath = getfilecoverpath();
        // The name is appended as given, so it must carry its own extension. An existing cover
        // with that name is replaced.
        coverpath += filename;
        saveBitmapToFile(coverpath, bitmap);

        return coverpath;
    }

    //保存bitmap文件到文件
    public void saveBitmapToFile(String filePath, Bitmap bmp) {
        File f = new File(filePath);
        // Any bitmap is stretched to the default cover size before writing, so a 150x100 source is
        // scaled by 2 and 4 and loses its aspect ratio.
        float scaleWidth = ((float) defaultcoverW) / bmp.getWidth();
        float scaleHeight = ((float) defaultcoverH) / bmp.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 has no effect. Write failures are only
            // printed, and callers still return the path.
            newbmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //根据格式获取bitmap
    public Bitmap getBmpFormPath(String filePath) {
        // Returns null for a missing file, a read error, or data BitmapFactory cannot decode. The
        // stream is closed by try-with-resources.
        try {
            File f = new File(filePath);
            if (!f.exists()) return null;
            try (FileInputStream input = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 删除文件封面
    public void delFileByPath(String filename) {
        // The name is resolved inside the cover folder, so only files there can be removed this
        // way.
        String coverpath = getfilecoverpath();
        coverpath += filename;
        File f = new File(coverpath);
        if (f.exists()) {
            f.delete();
        }
    }

    //获取状态栏高度
    public int getStatusHeight(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException. The visible
        // frame's top is 0 before layout or with no status bar. In that case the internal dimen id
        // is read by reflection, and any failure there leaves 0.
        Rect localRect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        int statusHeight = localRect.top;
        if (0 == statusHeight) {
            Class<?> localClass;
            try {
                localClass = Class.forName("com.android.internal.R$dimen");
                Object localObject = localClass.newInstance();
                int height = Integer.parseInt(localClass.getField("status_bar_height").get(localObject).toString());
                statusHeight = context.getResources().getDimensionPixelSize(height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusHeight;
    }

    //新建一个数据
    public HashMap<String, Object> newitemdata(int itemid, String itemname, String itempath, String itemcover, String itemcheck, int itemparentid, int itemtype, int itemmaxpage, int itemcurpage, int itemnotecount, String itemreadtime) {
        // The keys match those FileShelfAdapter reads. Ints are stored boxed, so toString gives
        // forms such as "-1". The type key is spelled "itemType".
        HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
        itemHashMap.put("id", itemid);
        itemHashMap.put("itemname", itemname);
        itemHashMap.put("itempath", itempath);
        itemHashMap.put("itemcover", itemcover);
        itemHashMap.put("itemcheck", itemcheck);
        itemHashMap.put("itemparentid", itemparentid);
        itemHashMap.put("itemType", itemtype);

        itemHashMap.put("itemmaxpage", itemmaxpage);
        itemHashMap.put("itemcurpage", itemcurpage);
        itemHashMap.put("itemnotecount", itemnotecount);
        itemHashMap.put("itemreadtime", itemreadtime);
        return itemHashMap;
    }

    // 获取SD卡目录列表
    public List<Map<String, Object>> getSDCardPathEx() {
        List<Map<String, Object>> liststrsdcard = new ArrayList<Map<String, Object>>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is reached through reflection. If lookup or invoke fails, the catch
            // returns the list empty, since the loop never starts.
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);
            Object invoke = getVolumePaths.invoke(storageManager);
            for (int i = 0; i < ((String[]) invoke).length; i++) {
                String strpath = ((String[]) invoke)[i];
                File filepath = new File(strpath);
                Map<String, Object> item = new HashMap<String, Object>();
                // Only volumes this process can both read and write are listed, each with the
                // folder icon id and its path.
                if (filepath.canWrite() && filepath.canRead()) {
                    item.put("cover", R.mipmap.folder);
                    item.put("path", strpath);
                    liststrsdcard.add(item);
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return liststrsdcard;
    }

    // 显示文件名生成封面
    public String CreatBmpWithfileinfo(String textname, String texttype, String pathname, String covertype) {
        int[] backcolor = new int[]{0xff4578ac, 0xffb452cd};

        String coverpath = getfilecoverpath();
        Bitmap bitmap = Bitmap.createBitmap(defaultcoverW, defaultcoverH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 设置背景
        GregorianCalendar tt = new GregorianCalendar();
        long timemillis = tt.getTimeInMillis();
        // A multiple of 4 is always even, so this holds when the millisecond count is divisible by
        // 4. Only then does a texttype other than "0" get the second colour; every other case gets
        // the first.
        if (timemillis % 2 == 0 && timemillis % 4 == 0) {
            if (texttype.equalsIgnoreCase("0")) {
                canvas.drawColor(backcolor[0]);
            } else {
                canvas.drawColor(backcolor[1]);
            }
        } else {
            canvas.drawColor(backcolor[0]);
        }

        // 显示字符
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setARGB(255, 255, 255, 255);
        paint.setTextSize(24);
        int textlinecount = 2;
        // The text area leaves a 20 px margin on each side.
        int visibleWidth = defaultcoverW - 20 - 20;

        Vector<String> textLines = new Vector<String>();
        while (textname.length() > 0) {
            // breakText returns how many leading characters fit the width. The last chunk is
            // tagged with "\r\n".
            int nSize = paint.breakText(textname, true, visibleWidth, null);

            if (textname.length() == nSize)
                textLines.add(textname.substring(0, nSize) + "\r\n");
            else
                textLines.add(textname.substring(0, nSize));

            textname = textname.substring(nSize);
        }

        int drawh = 10;
        Rect bounds = new Rect();

        int textLinesize = textLines.size();
        for (int i = 0; i < textLinesize; i++) {
            String strtext = textLines.get(i);
            // When there are two or more lines, the second line's last three characters become
            // "...". For a final chunk "abcdef\r\n" that gives "abcde...", because the two break
            // characters count.
            if (textLinesize >= textlinecount) {
                if (i == textlinecount - 1) {
                    int strtextlen = strtext.length();
                    if (strtextlen > 3)
                        strtext = strtext.substring(0, strtext.length() - 3) + "...";
                    else
                        strtext = strtext + "...";
                }
            }

            paint.getTextBounds(strtext, 0, strtext.length(), bounds);
            int bw = bounds.width();
            int bh = bounds.height();
            // Each line is centred, and its baseline moves down by twice the line's measured
            // height.
            canvas.drawText(strtext, (defaultcoverW - bw) / 2, drawh + bh * 2, paint);

            drawh += bh * 2;
            // Only the first two lines are drawn.
            if (i == textlinecount - 1) break;
        }

        // Covertype "1" adds the filedrm badge and "-2" the filecommand badge. Two drawn lines put
        // it at drawh/2 plus 4/3 of its height; one line puts it one badge height below the text.
        if (covertype.length() > 0) {
            if (covertype.equalsIgnoreCase("1")) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.filedrm);
                int bmpw = bmp.getWidth();
                int bmph = bmp.getHeight();
                if (textLinesize >= textlinecount)
                    canvas.drawBitmap(bmp, (defaultcoverW - bmpw) / 2, drawh / 2 + bmph * 4 / 3, paint);
                else
                    canvas.drawBitmap(bmp, (defaultcoverW - bmpw) / 2, drawh + bmph, paint);
            } else if (covertype.equalsIgnoreCase("-2")) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.filecommand);
                int bmpw = bmp.getWidth();
                int bmph = bmp.getHeight();
                if (textLinesize >= textlinecount)
                    canvas.drawBitmap(bmp, (defaultcoverW - bmpw) / 2, drawh / 2 + bmph * 4 / 3, paint);
                else
                    canvas.drawBitmap(bmp, (defaultcoverW - bmpw) / 2, drawh + bmph, paint);
            }
        }

        // The type tag sits 10 px in from the bottom-right corner. An unknown texttype draws an
        // empty tag.
        paint.setTextSize(20);
        String strTip = "";
        if (texttype.equalsIgnoreCase("0")) {
            strTip = "PDF";
        } else if (texttype.equalsIgnoreCase("1")) {
            strTip = "TXT";
        } else if (texttype.equalsIgnoreCase("2")) {
            strTip = "EPUB";
        } else if (texttype.equalsIgnoreCase("3")) {
            strTip = "VIDEO";
        } else if (texttype.equalsIgnoreCase("4")) {
            strTip = "AUDIO";
        }

        paint.getTextBounds(strTip, 0, strTip.length(), bounds);
        int bw = bounds.width();
        int bh = bounds.height();
        canvas.drawText(strTip, (defaultcoverW - bw) - 10, defaultcoverH - 10, paint);

        // Saved as pathname plus ".png" in the cover folder, and that full path is returned.
        String filepath = coverpath + pathname + ".png";
        saveBitmapToFile(filepath, bitmap);

        return filepath;
    }

    // 生成透明图片
    public Bitmap CreateTransparentBmp(String readrate, String readernotecount, String readtime) {
        // The canvas is a third wider than a cover, and its top third stays transparent.
        int defaultcoverWTmp = defaultcoverW + defaultcoverW / 3;
        Bitmap bitmap = Bitmap.createBitmap(defaultcoverWTmp, defaultcoverH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(26);

        // 显示背景
        Bitmap bmpvalid = BitmapFactory.decodeResource(context.getResources(), R.mipmap.historyinfovalid);
        int bmpvalidw = bmpvalid.getWidth();
        int bmpvalidh = bmpvalid.getHeight();

        float scaleWidth = ((float) defaultcoverWTmp) / bmpvalidw;
        float scaleHeight = ((float) defaultcoverH) / bmpvalidh;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The background is stretched to the full canvas size but drawn from H/3 down, so its
        // lower third falls off the canvas.
        Bitmap newbmpvalid = Bitmap.createBitmap(bmpvalid, 0, 0, bmpvalidw, bmpvalidh, matrix, false);
        canvas.drawBitmap(newbmpvalid, 0, defaultcoverH / 3, paint);

        // 显示文字
        paint.setARGB(255, 0, 0, 0);
        Rect bounds = new Rect();
        paint.getTextBounds(readrate, 0, readrate.length(), bounds);
        int bh = bounds.height();
        // All three lines use readrate's height. With H = 400 and bh = 20, textlinedis = (266 -
        // 100)/3 = 55, and baselines land at 173, 248 and 323.
        int textlinedis = (defaultcoverH * 2 / 3 - bh * 5) / 3;
        canvas.drawText(readrate, defaultcoverWTmp / 8, defaultcoverH / 3 + bh + bh, paint);
        canvas.drawText(readernotecount, defaultcoverWTmp / 8, defaultcoverH / 3 + textlinedis + bh * 3, paint);
        canvas.drawText(readtime, defaultcoverWTmp / 8, defaultcoverH / 3 + textlinedis * 2 + bh * 4, paint);
        return bitmap;
    }

    //获取封面文件夹
    public String getfilecoverpath() {
        // "cover/" is joined without a separator, so the root path must end with one. mkdir
        // creates only this last folder. The returned path ends in "/", so callers append a bare
        // file name.
        String rootpath = selvirex.getRootPath();
        rootpath += "cover/";

        File file = new File(rootpath);
        if (!file.exists()) {
            file.mkdir();
        }

        return rootpath;
    }
}
