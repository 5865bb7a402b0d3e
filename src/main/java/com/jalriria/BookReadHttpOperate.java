/*
 * Declares one callback that receives a note string to share.
 */
package com.jalriria;

public interface BookReadHttpOperate {
    /**
     * 服务器分享笔记
     */
    void ShareNote(String strNote);
}
