/*
 * Reads the configuration row of t_sys_config, which holds the book server address; limit 1
 * returns one row even if there are more.
 */
package com.selvirex.database.dao;

import android.content.Context;

import java.util.Map;

/**
 * 系统配置表t_sys_config，server为图书服务器地址
 */
public class ConfigDao extends BookBaseDao {

    public ConfigDao(Context context) {
        super(context);
    }

    public Map<String, Object> findOne() {
        return findOne("select * from t_sys_config limit 1");
    }
}
