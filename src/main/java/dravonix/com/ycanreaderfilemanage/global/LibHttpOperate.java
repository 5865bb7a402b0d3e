/*
 * Meets the BookReadHttpOperate callback by passing a note-share request, which carries an image
 * path, to ShareUtil.shareImageFile with the context given at construction.
 */
package dravonix.com.ycanreaderfilemanage.global;

import android.content.Context;

import com.jalriria.BookReadHttpOperate;

import dravonix.com.ycanreaderfilemanage.utils.ShareUtil;

/**
 * 类：外部回调接口
 * path: dravonix.com.ycanreaderfilemanage.global
 */
public class LibHttpOperate implements BookReadHttpOperate{

    private Context mContext = null;

    public LibHttpOperate(Context context) {
        mContext = context;
    }

    @Override
    public void ShareNote(String strSharebmp) {
        ShareUtil.shareImageFile(mContext, strSharebmp);
    }
}
