/*
 * Provides a search screen over the shared file list in FileReaderMain.itemlist. Each edit of the
 * search box refills listitemsearch with the items whose name contains the typed text, and the
 * adapter shows them in a faint, name-only mode (type 0). Pressing the keyboard search action, or
 * tapping a result, switches the adapter to detail mode (type 1), where a tap opens the file in a
 * reader activity chosen by its itemType. The reader's reply on request code 4 updates both the
 * database row and the matching in-memory item. listitemsearch is the same list object the adapter
 * holds, so it is cleared and refilled in place before each notifyDataSetChanged.
 */
package dravonix.com.ycanreaderfilemanage.filesearch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.selvirex.database.dao.BookShelfDao;
import dravonix.com.ycanreaderfilemanage.global.LibHttpOperate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.readium.sdk.android.launcher.ContainerList;

import dravonix.com.ycanreaderfilemanage.FileReaderMain;
import dravonix.com.ycanreaderfilemanage.R;

public class FileSearch extends Activity {

    /**
     * Set only in openFile, each time a file is opened, to record it as the last one read.
     */
    private SharedPreferences.Editor editor = null;
    private SharedPreferences share = null;

    private BookShelfDao bookshelfdao;

    /**
     * Preference key under which the id of the most recently opened book is stored.
     */
    private String historyreadtip = "historyread";

    /**
     * Read from the launching intent in onCreate and forwarded unchanged to every reader intent.
     */
    private String strAppkey = "";
    private String strAppSecret = "";

    /**
     * Read from the launching intent and passed on to readers as "portraitpath", not as the book
     * cover.
     */
    private String coverpath;


    private ImageView ivtitlebarleft;
    private RelativeLayout rlysearchnodata;
    private EditText editsearchword;

    private GridView gridviewsearchfile;

    /**
     * After initLayout this is the same object the adapter was built with, so in-place edits are
     * what the grid shows.
     */
    private List<HashMap<String, Object>> listitemsearch;

    //搜索适配器
    private FileSearchAdp filesearchadp;

    //搜索关键字
    private String keyword;

    //搜索文本改变监听
    private TextWatcher textWatcher = new TextWatcher() {

        // Rebuilds the result list on every change; nothing is searched until at least one
        // character is present.
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (s.length() > 0) {
                listitemsearch.clear();
                for (int i = 0; i < FileReaderMain.itemlist.size(); i++) {
                    HashMap<String, Object> item = FileReaderMain.itemlist.get(i);

                    String searchitemname = item.get("itemname").toString();
                    String parentid = item.get("itemparentid").toString();
                    // The match is a case-sensitive substring test: typing "ab" matches "lab.pdf"
                    // but not "AB.txt".
                    if (searchitemname.contains(s)) {
                        //判断如果parentid为 -1  代表根文件夹 忽略
                        if (!parentid.equalsIgnoreCase("-1")) {
                            listitemsearch.add(item);
                        }

                    }
                }

                // The no-data panel appears only when some text was typed and nothing matched.
                if (listitemsearch.size() == 0) {
                    rlysearchnodata.setVisibility(View.VISIBLE);
                } else {
                    rlysearchnodata.setVisibility(View.GONE);
                }

                // Resets to name-only mode, so typing again after a result was picked returns to
                // browsing matches.
                filesearchadp.setsearchitemlisttype(0);
                filesearchadp.setsearchitemlist(listitemsearch);
                filesearchadp.notifyDataSetChanged();

            } else {
                // An empty box clears the results and hides the no-data panel instead of showing
                // every item.
                rlysearchnodata.setVisibility(View.GONE);
                listitemsearch.clear();
                filesearchadp.setsearchitemlisttype(0);
                filesearchadp.setsearchitemlist(listitemsearch);
                filesearchadp.notifyDataSetChanged();
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count,

                                      int after) {
        }

        public void afterTextChanged(Editable s) {

        }
    };


    //按钮响应监听
    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            int id = v.getId();
            // The title-bar back icon ends the screen the same way as the back key: result code 5
            // with the launching intent.
            if (id == R.id.iv_titlebarleft) {

                Intent intent = getIntent();
                setResult(5, intent);
                finish();

            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filesearch);


        Intent intent = getIntent();
        coverpath = intent.getStringExtra("coverpath");

        strAppkey = intent.getStringExtra("appkey");
        strAppSecret = intent.getStringExtra("appsecret");


        initLayout();


    }

    //初始化界面
    private void initLayout() {


        // These guards keep an existing result list and DAO if initLayout runs again.
        if (listitemsearch == null) {
            listitemsearch = new ArrayList<>();
        }

        if (bookshelfdao == null) {
            //新建BookShelfDao对象
            bookshelfdao = new BookShelfDao(getApplicationContext());
        }

        ivtitlebarleft = (ImageView) findViewById(R.id.iv_titlebarleft);
        ivtitlebarleft.setOnClickListener(listener);

        //搜索显示的提示窗口
        rlysearchnodata = (RelativeLayout) findViewById(R.id.rly_searchnodata);

        //搜索的关键字
        editsearchword = (EditText) findViewById(R.id.edit_searchword);
        //设置文本改变监听
        editsearchword.addTextChangedListener(textWatcher);
        //输入法改变监听
        editsearchword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returns true for every action, so the editor consumes even the actions that
            // searchWordAction ignores.
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                searchWordAction(actionId);
                return true;
            }
        });

        gridviewsearchfile = (GridView) findViewById(R.id.gridview_searchfile);
        filesearchadp = new FileSearchAdp(FileSearch.this, listitemsearch, 0);
        gridviewsearchfile.setAdapter(filesearchadp);
        gridviewsearchfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // 隐藏输入法
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editsearchword.getWindowToken(), 0);

                int type = filesearchadp.getsearchitemlisttype();
                //如果type 为0  则变为打开文件的tyep=1 否则打开文件
                HashMap<String, Object> item = listitemsearch.get(position);
                // Two-step selection: with three matches shown, tapping the second narrows the
                // list to that item and switches to detail mode; tapping it again opens the file.
                if (type == 0) {
                    listitemsearch.clear();
                    listitemsearch.add(item);
                    filesearchadp.setsearchitemlisttype(1);
                    filesearchadp.setsearchitemlist(listitemsearch);
                    filesearchadp.notifyDataSetChanged();
                } else if (type == 1) {
                    openFile(item);
                }

            }

        });

    }

    //与输入法相关操作
    private void searchWordAction(int actionid) {
        // IME_ACTION_UNSPECIFIED has the same value (0) as IME_NULL, which the platform passes for
        // the Enter key, so Enter searches too.
        switch (actionid) {
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                keyword = editsearchword.getText().toString();
                if (keyword.length() == 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplication().getResources().getString(
                                    R.string.putkeyword), Toast.LENGTH_SHORT)
                            .show();
                    rlysearchnodata.setVisibility(View.GONE);
                } else {
                    // Does not filter again; it reuses the list the text watcher already built and
                    // only switches it to detail mode.
                    if (listitemsearch.size() == 0) {
                        rlysearchnodata.setVisibility(View.VISIBLE);
                    } else {
                        rlysearchnodata.setVisibility(View.GONE);
                    }

                    filesearchadp.setsearchitemlisttype(1);
                    filesearchadp.setsearchitemlist(listitemsearch);
                    filesearchadp.notifyDataSetChanged();

                    // 隐藏输入法
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editsearchword.getWindowToken(), 0);
                }

                break;
            default:
                break;
        }
    }

    //打开搜索后的文件
    private void openFile(HashMap<String, Object> item) {


        String strUserName;
        String strBookPath;
        String strBookName;
        String strBookKey;
        String strBookCover;
        String strBookAuthor;
        String strPageNum;
        String strFileType;
        String strBookId;


        // The helper is handed to the PDF and text readers through their static setters before
        // launch; the type "2" path does not set it.
        LibHttpOperate libHttpOperate = new LibHttpOperate(getApplication());


        strUserName = getApplication().getResources().getString(R.string.user);


        // Each of these keys must be present in the item map, or toString on the missing value
        // throws a NullPointerException.
        strFileType = item.get("itemType").toString();

        strBookName = item.get("itemname").toString();
        strBookAuthor = getApplication().getResources().getString(
                R.string.unknown);
        strPageNum = item.get("itemcurpage").toString();
        strBookId = item.get("id").toString();
        strBookPath = item.get("itempath").toString();

        File fpath = new File(strBookPath);
        // A file that is no longer on disk only shows a message; no reader starts and the history
        // is not updated.
        if (!fpath.exists()) {
            Toast.makeText(
                    getApplicationContext(),
                    getApplication().getResources().getString(R.string.nofile),
                    Toast.LENGTH_LONG).show();
        } else {
            strBookKey = "";
            strBookCover = item.get("itemcover").toString();
            Intent intent = new Intent();
            // The itemType code selects the reader: "0" the PDF viewer, "1" the text reader, "2"
            // the container list.
            if (strFileType.equalsIgnoreCase("0")) {
                PDFViewShowActivity.SetLibHttpOperate(libHttpOperate);
                intent.setClass(FileSearch.this, PDFViewShowActivity.class);

            } else if (strFileType.equalsIgnoreCase("1")) {
                BookReadViewShow.SetLibHttpOperate(libHttpOperate);
                intent.setClass(FileSearch.this, BookReadViewShow.class);
            } else if (strFileType.equalsIgnoreCase("2")) {
                intent.setClass(FileSearch.this, ContainerList.class);
            } else if (strFileType.equalsIgnoreCase("3")) {
                return;
            } else if (strFileType.equalsIgnoreCase("4")) {
                return;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getApplication().getResources().getString(
                                R.string.filetypeerror), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // The extras are the same for every reader type; the author is always the localized
            // "unknown" string.
            intent.putExtra("bookId", strBookId);
            intent.putExtra("bookName", strBookName);
            intent.putExtra("author", strBookAuthor);
            intent.putExtra("pageNum", strPageNum);
            intent.putExtra("path", strBookPath);

            intent.putExtra("key", strBookKey);
            intent.putExtra("username", strUserName);

            intent.putExtra("coverpath", strBookCover);
            intent.putExtra("portraitpath", coverpath);

            intent.putExtra("lockpage", "0");

            intent.putExtra("appkey", strAppkey);
            intent.putExtra("appsecret", strAppSecret);

            intent.putExtra("topbarstate", false);

            // Request code 4 is what onActivityResult checks to write back the reading progress.
            startActivityForResult(intent, 4);

            //记录最近阅读的文件

            share = getSharedPreferences("dravonix", Activity.MODE_PRIVATE);
            // commit writes synchronously and replaces any earlier entry, so only the last opened
            // book id is kept.
            editor = share.edit();
            editor.putString(historyreadtip, strBookId);
            editor.commit();
        }

    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //从阅读界面处理回来的内容
        if (requestCode == 4 && data != null) {

            // The reply's "bookid" is read as a String and parsed; a missing or non-numeric value
            // throws here. The other extras come from getInt, which returns 0 when absent.
            int bookid = Integer.valueOf(data.getExtras().getString("bookid"));
            int pagenum = data.getExtras().getInt("pageNum");
            int maxpage = data.getExtras().getInt("maxPage");
            int notecount = data.getExtras().getInt("notecount");
            String readertime = data.getExtras().getString("readertime");


            //更新数据库中的数据
            ContentValues conitemDaoData = new ContentValues();
            conitemDaoData.put("itemmaxpage", maxpage);
            conitemDaoData.put("itemcurpage", pagenum);
            conitemDaoData.put("itemnotecount", notecount);
            conitemDaoData.put("itemreadtime", readertime);
            // Updates the database row whose id equals the returned book id with the new page,
            // page count, note count and read time.
            String where = "id= ?";
            String[] whereValue = {String.valueOf(bookid)};
            bookshelfdao.updateData(conitemDaoData, where, whereValue);

            //列表的内容要更新

            for (int i = 0; i < FileReaderMain.itemlist.size(); i++) {
                HashMap<String, Object> item = FileReaderMain.itemlist.get(i);
                int filetempid = Integer.valueOf(item.get("id")
                        .toString());
                if (filetempid == bookid) {
                    item.put("itemmaxpage", maxpage);
                    item.put("itemcurpage", pagenum);
                    item.put("itemnotecount", notecount);
                    item.put("itemreadtime", readertime);
                    break;
                }
            }


        }


    }

    //返回键设置结果后关闭界面
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            // Back sends result code 5 with the launching intent before finishing, like the
            // title-bar icon.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = getIntent();
                setResult(5, intent);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, msg);
    }

}
