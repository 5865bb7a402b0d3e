package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for ShareSDK's one-key share dialog, which can't be had here. It keeps what the app
 * sets and show() hands it to Android's share chooser (ACTION_SEND): an image file, a view drawn
 * into an image, or the title, text and links as text. SSO, silent mode and custom logos are the
 * service's own and are only accepted.
 */
public class OnekeyShare {
    private String title, titleUrl, text, imagePath, imageUrl, url;
    private View viewToShare;

    public void disableSSOWhenAuthorize() {
    }

    public void setSilent(boolean silent) {
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
    }

    public void setViewToShare(View view) {
        viewToShare = view;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (viewToShare != null) {
            imagePath = saveView(context, viewToShare);
        }
        if (imagePath != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            intent.setType("text/plain");
            StringBuilder sb = new StringBuilder();
            for (String part : new String[]{text, titleUrl, imageUrl, url}) {
                if (part != null && sb.indexOf(part) == -1)
                    sb.append(sb.length() > 0 ? "\n" : "").append(part);
            }
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        }
        if (title != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String saveView(Context context, View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(context.getCacheDir(), "shareview.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return null;
        }
        return file.getPath();
    }
}
