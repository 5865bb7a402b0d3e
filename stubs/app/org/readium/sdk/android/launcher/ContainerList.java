package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Stand-in for the Readium EPUB reader, which can't be had here. It shows which file it was
 * handed and, on back, gives its caller the reading result it reads, carrying the page it was
 * handed: it turns no pages.
 */
public class ContainerList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getClass().getSimpleName() + ": " + getIntent().getStringExtra("path"));
        setContentView(textView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, handedResult());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** openresult 1 with the handed book id and page; no page count, notes or reading time are known. */
    private Intent handedResult() {
        Intent intent = new Intent();
        String pageNum = getIntent().getStringExtra("pageNum");
        intent.putExtra("openresult", 1);
        intent.putExtra("bookid", getIntent().getStringExtra("bookId"));
        intent.putExtra("pageNum", pageNum == null ? 0 : Integer.parseInt(pageNum));
        intent.putExtra("maxPage", 0);
        intent.putExtra("notecount", 0);
        intent.putExtra("readertime", "00.00");
        return intent;
    }
}
