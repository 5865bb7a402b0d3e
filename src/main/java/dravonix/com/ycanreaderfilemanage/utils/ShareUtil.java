/*
 * Static helpers built on ShareSDK's OnekeyShare dialog. Each public method initializes the SDK
 * with the given context and builds a dialog with SSO authorization off and silent mode on. It
 * then sets the content, which is a view, a local image file, or a book's title, text, image and
 * links, and shows the dialog. shareImageFile first checks network access and shows a toast
 * instead when the device is offline.
 */
package dravonix.com.ycanreaderfilemanage.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import com.selvirex.util.PhoneUtil;

import dravonix.com.ycanreaderfilemanage.R;

public class ShareUtil {

    /**
     * 分享某个视图
     *
     * @param v           要分享的视图
     */
    public static void shareView(Context context, View v) {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();

        oks.disableSSOWhenAuthorize();
        oks.setViewToShare(v);
        oks.setSilent(true);
        oks.show(context);
    }

    public static void shareImageFile(Context context, String shareFullPath) {
        boolean bNetworkConnect = PhoneUtil.isNetworkAvailable(context);
        // When offline, the method shows a short toast and returns before the SDK is initialized.
        if (bNetworkConnect == false) {
            Toast.makeText(context, "当前无可用网络", Toast.LENGTH_SHORT).show();
            return;
        }

        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(shareFullPath);
        oks.setSilent(true);
        // 启动分享GUI
        oks.show(context);
    }



    /**
     * thumbPath serves as both the title link and the share url, and bookCover must be a network
     * image URL.
     */
    public static void shareBook(Context context, String bookName, String intro, String bookCover, String thumbPath) {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(bookName);
        // titleUrl QQ和QQ空间跳转链接
        oks.setTitleUrl(thumbPath);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(intro);
        // imageUrl是图片的网络路径
        oks.setImageUrl(bookCover);
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(thumbPath);
        oks.setSilent(true);
        // 启动分享GUI
        oks.show(context);
    }

    //自定义分享控件点击事件
    private static void addCustomerShare(final Context context, OnekeyShare oks, final String filePath) {
        // Adds a custom "更多" entry to the dialog; tapping it opens the system chooser to send
        // filePath as a JPEG image.
        Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ssdk_oks_classic_qq);
        String label = "更多";
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                intent.setType("image/jpeg");
                // NEW_TASK lets startActivity work even when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(intent, "分享"));
            }
        };
        oks.setCustomerLogo(enableLogo, label, listener);
    }
}
