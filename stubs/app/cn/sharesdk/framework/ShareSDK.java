package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the ShareSDK share service, which can't be had here. Only the call the app makes;
 * there is nothing to set up, since OnekeyShare hands its content to Android's share chooser.
 */
public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
