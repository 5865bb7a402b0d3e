/*
 * Reads the stored user's row from t_sys_user; limit 1 returns one row even if there are several.
 */
package com.selvirex.database.dao;

import android.content.Context;

import java.util.Map;

/**
 * 用户信息表t_sys_user
 */
public class UserDao extends BookBaseDao {

    public UserDao(Context context) {
        super(context);
    }

    public Map<String, Object> findOne() {
        return findOne("select * from t_sys_user limit 1");
    }
}
