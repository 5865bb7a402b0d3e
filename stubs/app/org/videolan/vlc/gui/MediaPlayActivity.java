package org.videolan.vlc.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import org.readium.sdk.android.launcher.ContainerList;

/**
 * Stand-in for the VLC media player, which can't be had here. It shows which file it was handed
 * and, on back, gives its caller the same result as the EPUB stand-in: the page it was handed.
 */
public class MediaPlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("MEDIA: " + getIntent().getStringExtra("path"));
        setContentView(textView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, ContainerList.handedResult(this));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
