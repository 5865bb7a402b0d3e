/*
 * Shows a dialog with a password field and OK and cancel text views, and forwards each click on
 * those views to the listener given at construction, which tells them apart by the view's id. The
 * views are looked up in onCreate, so the password field stays null until the dialog is first
 * created.
 */
package com.jalriria;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalratec.ycanbookreader.R;

public class SelfDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives every forwarded click; a null listener makes onClick throw.
     */
    private SelfDialogListener listener;
    //文档密码的编辑器
    private EditText editfilepwd;
    public SelfDialog(Context context, int dialogstyle, SelfDialogListener listener) {
        super(context, dialogstyle);
        this.listener = listener;
    }

    /**
     * 重写onCreate方法，绑定布局资源文件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //绑定布局资源文件
        setContentView(R.layout.selfdialog);
        initLayoutFilePwdDlg();
    }

    //初始化文件密码布局
    private void initLayoutFilePwdDlg()
    {
        editfilepwd = (EditText) findViewById(R.id.edit_filepwd);
        TextView tvfilepwdok = (TextView) findViewById(R.id.tv_filepwdok);
        tvfilepwdok.setOnClickListener(this);
        TextView tvfilepwdcancel = (TextView) findViewById(R.id.tv_filepwdcancel);
        tvfilepwdcancel.setOnClickListener(this);
    }
    /**
     * 将点击事件转交给监听器
     */
    @Override
    public void onClick(View view) {
        // Passing the view through lets the listener compare ids such as tv_filepwdok and
        // tv_filepwdcancel.
        listener.onClick(view);
    }

    /**
     * 自定义接口，响应对话框点击事件
     */
    public interface SelfDialogListener{
        public void onClick(View view);
    }
}
