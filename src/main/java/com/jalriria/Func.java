/*
 * Works out where the reader's rc resource folder lives, under the root path from the inherited
 * getRootPath, and creates it on request. initOpenFilerc returns that path under key "1" or "0"; a
 * caller that gets "0" passes the same path to CreateFilesRcDir.
 */
package com.jalriria;

import android.content.Context;

import com.selvirex.func.SelviRex;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读器的公共函数：图片处理沿用SelviRex，另管理打开文档所需的rc资源目录
 */
public class Func extends SelviRex {

    public Func(Context context) {
        super(context);
    }

    /**
     * rc资源目录：键"0"表示目录还需创建（由CreateFilesRcDir创建），键"1"表示目录已可用
     */
    public Map<String, String> initOpenFilerc() {
        Map<String, String> maprcpath = new HashMap<String, String>();
        String strrcpath = getRootPath() + "rc/";
        if (new File(strrcpath).isDirectory()) {
            maprcpath.put("1", strrcpath);
        } else {
            maprcpath.put("0", strrcpath);
        }
        return maprcpath;
    }

    /**
     * 创建rc资源目录，返回其路径，失败时返回""
     */
    public String CreateFilesRcDir(String strrcpath) {
        File file = new File(strrcpath);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would otherwise look like a failure.
        if (file.isDirectory() || file.mkdirs()) {
            return strrcpath;
        }
        return "";
    }
}
