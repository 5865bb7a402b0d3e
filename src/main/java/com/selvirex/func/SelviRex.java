/*
 * Groups helpers for the reader's screens: window dimming and navigation-bar hiding, file-size
 * text, the app's storage folder, bitmap scaling and circular cropping, tablet detection, and a
 * pair of methods that turn special chars into "{hex}" text and back. The context given to the
 * constructor is kept for getRootPath, which needs the package name, and for HideNavigationBar,
 * which sends a broadcast through it. The other helpers work only on their arguments.
 */
package com.selvirex.func;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelviRex
{

    private Context mcontext;
    public SelviRex(Context context)
    {
        mcontext = context;
    }

    /**
     * 显示弹出窗口时候，设置背景颜色
     */
    public void darkenBackground(Float bgcolor, android.view.Window window)
    {
        // Sets the window's alpha to the given value and adds the dim-behind flag. The changed
        // params take effect only once they are written back with setAttributes. A null bgcolor
        // fails when it is unboxed.
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgcolor;
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
     }

    /**
     * 将文件的字节数转化成文件大小
     * @return 文件大小字符串*/
    public String formatFileSize(long filesize)
    {
        String fileSizeString;
        // The "#" pattern drops decimals and rounds in DecimalFormat's default half-even mode, so
        // 1536 bytes is 1.5 K and shows as "2K". The thresholds are powers of 1024: 1024, 1024
        // squared and 1024 cubed.
        DecimalFormat df = new DecimalFormat("#");
        if (filesize < 1024)
        {
            fileSizeString = df.format((double) filesize) + "B";
        }
        else if (filesize < 1048576)
        {
            fileSizeString = df.format((double) filesize / 1024) + "K";
        }
        else if (filesize < 1073741824)
        {
            fileSizeString = df.format((double) filesize / 1048576) + "M";
        }
        else
        {
            fileSizeString = df.format((double) filesize / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * 获取根路径
     */
    public String getRootPath()
    {
        // Builds <external storage>/Android/data/<package>/ycanPDFReader/ one folder at a time,
        // because mkdir only creates the last part of a path. The returned path ends with a slash.
        String strPath = Environment.getExternalStorageDirectory().toString();
        strPath = strPath + "/Android/";
        File file = new File(strPath);
        if (!file.exists())
        {
            file.mkdir();
        }

        strPath = strPath + "data/";
        file = new File(strPath);
        if (!file.exists())
        {
            file.mkdir();
        }

        String packageName = mcontext.getPackageName();
        strPath = strPath + packageName ;
        file = new File(strPath);
        if (!file.exists())
        {
            file.mkdir();
        }


        strPath = strPath + "/ycanPDFReader/";
        file = new File(strPath);
        if (!file.exists())
        {
            file.mkdir();
        }
        return strPath;
    }

    /**
     * 获取圆形的缩略图
     * */
    public Bitmap getCircleBitmap(Bitmap bitmap)
    {

        Bitmap outputBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(outputBmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        int x = bitmap.getWidth();
        x = x / 2;
        int y = bitmap.getHeight();
        y = y / 2;
        // The radius is the larger half side. On a 200 by 100 bitmap the circle is centered at
        // (100, 50) with radius 100, so it covers the full height and trims only the left and
        // right ends. A square bitmap gets its inscribed circle.
        int r = Math.max(x, y);
        canvas.drawCircle(x, y, r, paint);
        // The circle is drawn first as the destination. SRC_IN then keeps the bitmap's pixels only
        // where the circle is opaque, and the rest stays transparent.
        PorterDuffXfermode porterDuffXfermode  = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN);

        paint.setXfermode(porterDuffXfermode);
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outputBmp;
    }

    /**
     * 获取本地自适应的bitmap
     * @param Orgbitmap 原始位图
     * @param DefaultbmpW 默认缩放位图宽度
     * @param DefaultbmpH 默认缩放位图高度
     */
    public Bitmap getLocalBitmap(Bitmap Orgbitmap, int DefaultbmpW, int DefaultbmpH)
    {

        Bitmap resizeBmp = null;
        // Any exception, such as one from a null bitmap, is printed, and the method then returns
        // null.
        try
        {


            //从默认的bitmap获取对应的宽高
            int bmpW = Orgbitmap.getWidth();
            int bmpH = Orgbitmap.getHeight();

            // Scales each axis on its own to the exact target size, without keeping the aspect
            // ratio: going from 400 by 200 to 100 by 100 gives sx 0.25 and sy 0.5. If either
            // target is zero, the original bitmap object is returned.
            if (DefaultbmpW != 0 && DefaultbmpH != 0)
            {
                Matrix matrix = new Matrix();
                float sx = (float) DefaultbmpW / bmpW;    //计算宽高缩放率
                float sy = (float) DefaultbmpH / bmpH;
                matrix.postScale(sx, sy);
                //创建新的bimap
                resizeBmp = Bitmap.createBitmap(Orgbitmap, 0, 0, bmpW, bmpH, matrix, true);
            }
            else
            {
                resizeBmp = Orgbitmap;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resizeBmp;
    }

    /**
     * 隐藏导航栏
     * @param DecorView View
     */
    public void HideNavigationBar(android.view.View DecorView)
    {
        // Between Honeycomb and KitKat, both excluded, only the navigation bar is hidden. From
        // KitKat on, the light status bar and sticky immersive flags are added. At Honeycomb or
        // below no flag is set, but the broadcast below is still sent on every version.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            DecorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            int uiOptions = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            DecorView.setSystemUiVisibility(uiOptions);
        }

        Intent intent = new Intent();
        intent.setAction("com.along.intent.Navigation_GONE");
        mcontext.sendBroadcast(intent);
    }

    public boolean isTabletDevice(Context context) {
        // Masks out the screen-size bits and counts both large and extra-large layouts as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * 将emoji表情转成字符串
     */
    public String getEmojiToStr(String strdata)
    {
        // Walks the string one UTF-16 char at a time. Each char that isEmojiCharacter flags is
        // written as its lowercase hex code in braces, so the char 0xD83D becomes "{d83d}".
        // getEmoji reverses this.
        String content  = "";
        int len = strdata.length();
        for (int i=0;i<len;i++)
        {
            char codePoint = strdata.charAt(i);
            boolean isEmoji = isEmojiCharacter(codePoint);
            if (isEmoji)//如果是emoji表情
            {
                String emoji = "{"+Integer.toHexString(codePoint)+"}";
                content +=emoji;
            }
            else
            {
                content += codePoint;
            }
        }
        return content;
    }

    public boolean isEmojiCharacter(char codePoint)
    {
        // && binds tighter than ||, so the inner test lists the allowed values: 0, tab, line feed,
        // carriage return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. A char is flagged when it falls in
        // none of them. That leaves the surrogates 0xD800 to 0xDFFF, 0xFFFE, 0xFFFF and the other
        // control chars below 0x20.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA)
                               || (codePoint == 0xD) || (codePoint >= 0x20)
                               && (codePoint <= 0xD7FF)
                    || (codePoint >= 0xE000) && (codePoint <= 0xFFFD)
                    || (codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }


/**
 * 将字符串转成emoji表情
 */
  public String getEmoji(String strdata)
  {
      String strEmoji = strdata;
      String rep = "\\{(.*?)\\}";
      Pattern p = Pattern.compile(rep);
      Matcher m = p.matcher(strEmoji);
      // Each lazy "{...}" match is parsed as hex, and every copy of it in the string is replaced
      // by that char. Braced text that is not valid hex throws, the exception is printed, and the
      // text stays as written. The matcher keeps scanning the original string, so the replacements
      // do not disturb the search.
      while (m.find())
      {
          String strgroup = m.group();
          String strhex = strgroup.substring(1, strgroup.length() - 1);
          try
          {
              String strchar = String.valueOf((char) Integer.parseInt(strhex,16));
              strEmoji = strEmoji.replace(strgroup, strchar);
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }
      return strEmoji;
  }

}
