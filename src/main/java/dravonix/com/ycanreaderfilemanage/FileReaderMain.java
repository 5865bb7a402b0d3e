/*
 * Shows the file shelf as a draggable grid, where the user can open files in a reader, reorder
 * them, merge them into groups, move them between groups and delete them. One activity class
 * serves three modes, picked by the pageId extra: 0 is the main shelf of top-level files and
 * groups, 1 lists the members of the group whose id arrives in itemparentid, and 2 lists groups as
 * targets for moving the checked files. Each instance filters its page list itemlistpage from the
 * static itemlist, which is read from BookShelfDao once and written back in full by onPause. Pages
 * open one another with startActivityForResult and pass the selection state back in the itemcheck
 * extra, which onActivityResult uses to rebuild the page. The id of the last opened file and the
 * chosen shelf style are kept in SharedPreferences and drive the history panel.
 */
package dravonix.com.ycanreaderfilemanage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.selvirex.database.dao.BookShelfDao;
import dravonix.com.ycanreaderfilemanage.global.LibHttpOperate;
import com.selvirex.func.SelviRex;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.readium.sdk.android.launcher.ContainerList;
import org.videolan.vlc.gui.MediaPlayActivity;

import dravonix.com.ycanreaderfilemanage.filesearch.FileSearch;
import dravonix.com.ycanreaderfilemanage.fileshelfadapter.FileShelfAdapter;
import dravonix.com.ycanreaderfilemanage.global.Func;
import dravonix.com.ycanreaderfilemanage.globalinterface.ICallBack;
import dravonix.com.ycanreaderfilemanage.importfile.ImportFile;

public class FileReaderMain extends Activity {

    /**
     * Shared by every instance in the process and loaded from the database only while it is null,
     * so a group page or move page sees and changes the same maps its parent page shows. It holds
     * all entries, groups included, in shelf order. An entry's itemparentid is -1 for a group, 0
     * for a top-level file and a group id for a member. Its itemcheck is "-1" outside selection
     * mode, "0" when unchecked and "1" when checked.
     */
    public static List<HashMap<String, Object>> itemlist = null;

    private SelviRex selvirex;
    private Func func;
    private com.jalriria.Func funcrc;

    private BookShelfDao bookshelfdao;
    private FileShelfAdapter fileShelfAdapter;
    /**
     * Entries shown by this instance, holding the same map objects as itemlist, so a check mark
     * set here is also seen there. This list object is handed to FileShelfAdapter, and later code
     * clears and refills it in place before calling notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> itemlistpage;
    /**
     * Synthetic shelf entry offered as a move target in mode 2. It is built with id 0 and never
     * added to itemlist, so choosing it sets the moved files' itemparentid to 0 and makes them
     * top-level again.
     */
    private HashMap<String, Object> itembookshelf;
    /**
     * Filled by getcheckitemList with the checked entries that are files, meaning itemparentid 0
     * or more.
     */
    private List<HashMap<String, Object>> checkitemlist;
    /**
     * Distinct parent ids of the checked files, which delInvalidItem later uses to drop or redraw
     * the groups those files left.
     */
    private List<Integer> checkitemlistparentid;

    private View mainview;
    private int screenW;
    private int screenH;
    private int statusBarHeight;
    /**
     * 0 is the main shelf, 1 one group's members and 2 the move-target picker; read from the
     * pageId extra and 0 when the extra is absent.
     */
    private int pageId = 0;
    /**
     * In mode 1, the id of the shown group. The extra defaults to 0, which on the main shelf
     * equals the parent id of top-level files.
     */
    private int parentid;
    private String groupName;
    private String coverpath;
    private ProgressDialog mDialog;
    private String strUsePath;

    private RelativeLayout rlymaintoolbar;
    private ImageView ivmaintoolbarpersonal;
    private ImageView ivmaintoolbarsearch;

    private PopupWindow PopBookShelfBottomTitleBar;
    private PopupWindow PopBookShelfTopTitleBar;
    private TextView tvtitlebarleft;
    private TextView tvcheckitemmid;
    private TextView tvcheckitemright;
    private LinearLayout llybookmerge;
    private TextView tvmerge;
    private LinearLayout llybookdel;
    private TextView tvdel;

    private EditText editgroupname;
    private EditText editaddnewgroupname = null;
    private RelativeLayout rlybookshelfimpty;
    private LinearLayout llybookdelcancel;
    private LinearLayout llybookdelok;
    private CheckBox checkboxdelsrc;
    private PopupWindow Popbookdel;
    private PopupWindow Popbookdelhistory;
    private LinearLayout llyaddnewgroupcancel = null;
    private LinearLayout llyaddnewgroupok = null;
    private PopupWindow Popaddnewgroup = null;
    private SharedPreferences.Editor editor = null;
    private SharedPreferences share = null;
    /**
     * Preference key for the id of the last opened file, stored as a string; "-1" means there is
     * none.
     */
    private String historyreadtip = "historyread";
    /**
     * Preference key for the shelf style: 1 shows the history panel and -1 hides it.
     */
    private String historyreadstyle = "historyreadstyle";
    /**
     * Mirrors the stored style and stays -1 when the key has never been written.
     */
    int nhistoryreadstyle = -1;
    private RelativeLayout rlyhistoryempty;
    private RelativeLayout rlyhistoryinfo;
    private ImageView ivhistorycover;
    private ImageView ivhistorydetails;
    private RelativeLayout rlyhistorybottom;

    private TextView tvfileshelfmore;
    private PopupWindow Popfileshelfmore;
    private PopupWindow Popfileshelfmoreietm;
    private PopupWindow popbookshelfstyle;
    private LinearLayout llyfileshelfimport;
    private LinearLayout llybookshelfwifi;
    private LinearLayout llybookshelfstyle;

    private LinearLayout llybookshelfstyleone;
    private TextView tvbookshelfstyleonetip;
    private LinearLayout llybookshelfstyletwo;
    private TextView tvbookshelfstyletwotip;

    /**
     * Selection state this page was opened with: 0 when the parent was in selection mode, so a
     * group page starts in it too, and -1 otherwise. onCreate reads the extra with a default of 0.
     * The cancel button and a finished delete set it to -1.
     */
    private int itemCheckState = -1;

    /**
     * Passed unchanged to the reader, import and search activities and to the PDF cover call.
     */
    private String strAppkey = "YOUR_APP_KEY";
    private String strAppSecret = "YOUR_APP_SECRET";


    /**
     * Asks for the permission under request code 1 whenever it is not granted yet, whether or not
     * the platform suggests showing a rationale. The user's answer arrives in
     * onRequestPermissionsResult.
     */
    private void initPermission(String strPermission) {
        int permission = ContextCompat.checkSelfPermission(getApplicationContext(), strPermission);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, strPermission)) {
                ActivityCompat.requestPermissions(this, new String[]{strPermission}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{strPermission}, 1);
            }
        }
    }

    /**
     * Only request code 1 with a non-empty result array is judged there, and a denial shows the
     * rejectrequest toast. An empty array, which the platform delivers when the request is
     * interrupted, or any other code shows requestfailure instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1 && grantResults.length > 0) {
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.rejectrequest), Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.requestfailure), Toast.LENGTH_SHORT).show();
    }

    /**
     * requestWindowFeature has to run before setContentView, hence its place at the top. The
     * intent extras pick the mode, group and selection state, and each defaults to 0 when absent.
     * The stored shelf style is loaded before inithandle builds the views that depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filereadermain);

        initPermission("android.permission.READ_EXTERNAL_STORAGE");

        pageId = this.getIntent().getIntExtra("pageId", 0);
        parentid = this.getIntent().getIntExtra("itemparentid", 0);
        groupName = this.getIntent().getStringExtra("itemname");
        itemCheckState = this.getIntent().getIntExtra("itemcheck", 0);

        // The same preference file holds both the history pointer and the style. The editor kept
        // here is committed after each write.
        share = getSharedPreferences("dravonix", MODE_PRIVATE);
        editor = share.edit();
        if (share.contains(historyreadstyle)) {
            nhistoryreadstyle = share.getInt(historyreadstyle, -1);
        }

        inithandle();
    }

    /**
     * Builds everything in a fixed order. initdata fills itemlistpage before initGridView hands it
     * to the adapter. getDeviceInfo sets mainview and screenW before any popup is sized or shown.
     * initBookShelfStyle creates the style option views that updatahistorylayout recolours when
     * initBookShelfLayout calls it. The helpers are created only when they are null.
     */
    private void inithandle() {
        if (bookshelfdao == null)
            bookshelfdao = new BookShelfDao(getApplicationContext());
        if (func == null)
            func = new Func(getApplicationContext());
        if (selvirex == null)
            selvirex = new SelviRex(getApplicationContext());
        if(itemlistpage == null)
            itemlistpage = new ArrayList<>();

        // Cover directory. The shelf entry's cover is named this path plus 0.png, and the path is
        // passed to readers and to search.
        coverpath = func.getfilecoverpath();
        initdata();
        getDeviceInfo();
        initMainToolBar();
        initPopTopTitleBarLayout();
        initPopBottomTitleBarLayout();

        initEditGroupName();

        initPopDelFileLayout();
        initPopDelHistoryFileLayout();

        initGridView();

        initPopmoreLayout();
        initPopmoreItemLayout();

        initBookShelfStyle();
        initBookShelfLayout();
        // Last, because adding a file handed over by another app refreshes fileShelfAdapter.
        openFileWithOther();
    }

    /**
     * Fills itemlistpage from itemlist according to the mode. Example with parents 0, -1 and 5:
     * the main shelf takes the 0 and -1 entries, a group page with parentid 5 takes the 5 entries,
     * and the move page takes only the -1 groups. In the move page, the covers of the first four
     * non-group entries are also gathered for the shelf entry's composite cover.
     */
    private void initdata() {
        Map<String, Object> mapitemCoverPath = new HashMap<>();

        // Only the first instance reads the database. Later instances reuse the static list,
        // including changes that onPause has not yet saved.
        if (itemlist == null)
            itemlist = bookshelfdao.getDataList("", null);

        int itemlistsize = itemlist.size();
        for(int i = 0; i < itemlistsize; i++) {
            HashMap<String, Object> item = itemlist.get(i);
            // itemparentid may be stored as a String or an Integer, so it is parsed from toString.
            int nparentid = Integer.valueOf(item.get("itemparentid").toString());
            if(pageId == 0) {
                if (nparentid <= 0)
                    itemlistpage.add(item);
            } else if(pageId == 1) {
                if(nparentid == parentid) {
                    // A group page opened from selection mode turns its members' "-1" into "0", so
                    // they show unchecked boxes at once.
                    if(itemCheckState == 0) {
                        String stritemcheck = item.get("itemcheck").toString();
                        if(stritemcheck.equalsIgnoreCase("-1"))
                            item.put("itemcheck", "0");
                    }
                    itemlistpage.add(item);
                }
            } else if(pageId == 2) {
                if(nparentid == -1)
                    itemlistpage.add(item);
                else {
                    // Collects the first four non-group covers in itemlist order under keys "0" to
                    // "3", whatever group they belong to.
                    if(mapitemCoverPath.size() < 4)
                        mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), item.get("itemcover"));
                }

                // Runs once, on the last entry, when every group is already in itemlistpage, so
                // the target list can be trimmed and prefixed with the shelf entry.
                if((i + 1) == itemlistsize) {
                    itembookshelf = func.newitemdata(
                            0,
                            getApplication().getResources().getString(R.string.bookshelf),
                            getApplication().getResources().getString(R.string.bookshelf),
                            coverpath + "0.png",
                            "-1",
                            -1,
                            -1,
                            0,
                            0,
                            0,
                            "00.00");
                    // The gathered covers, up to four, are combined into the shelf entry's 0.png.
                    func.CreatBmpFormOther(mapitemCoverPath, "0.png");

                    // This local parentid shadows the field of the same name, which mode 2 does
                    // not use.
                    int parentid = curcheckiteminGroup();
                    // Integer.MIN_VALUE: the checked items come from several
                    // parents, so the synthetic shelf entry is offered first as a target. If they
                    // all sit in one group (> 0), that group is taken out of the targets and the
                    // shelf entry is put first. If they are all top-level (0), or nothing is
                    // checked (-1), no shelf entry is offered.
                    if(parentid == Integer.MIN_VALUE) {
                        itemlistpage.add(0, itembookshelf);
                    } else if(parentid > 0) {
                        // Moving files into the group they already sit in would change nothing, so
                        // that group is left out of the targets.
                        for(int n = 0; n < itemlistpage.size(); n++) {
                            HashMap<String, Object> itempage = itemlistpage.get(n);
                            int itempageid = Integer.valueOf(itempage.get("id").toString());
                            if(itempageid == parentid) {
                                itemlistpage.remove(itempage);
                                break;
                            }
                        }
                        itemlistpage.add(0, itembookshelf);
                    }

                    // The new-group popup is built only in this mode, from inside this last-entry
                    // block.
                    initPopAddnewGroupLayout();
                }
            }
        }

        bbookshelfempty();
    }

    /**
     * Wires the grid. A tap opens a group, picks a move target, toggles a check mark or opens a
     * file, and the drag callbacks reorder or merge entries. The mode is passed on to DragGridView
     * through setpageId.
     */
    private void initGridView() {
        DragGridView mDragGridView = (DragGridView) findViewById(R.id.dragGridView);
        mDragGridView.setpageId(pageId);

        mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes itemlistpage directly, so the grid's positions follow the order
                // of that list.
                HashMap<String, Object> item = itemlistpage.get(position);
                int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
                // A group tapped on the main shelf opens a group page with request code 1.
                // itemcheck 0 keeps that page in selection mode when the bars are showing here,
                // and editgroupname 0 leaves its name field unfocused.
                if(itemparentid == -1 && pageId == 0) {
                    Intent intent = new Intent();
                    intent.setClass(FileReaderMain.this, FileReaderMain.class);
                    intent.putExtra("itemparentid", Integer.valueOf(item.get("id").toString()));
                    intent.putExtra("itemname", item.get("itemname").toString());
                    intent.putExtra("editgroupname", 0);
                    intent.putExtra("pageId", 1);
                    boolean bcontextmenushow = isContextMenushow();
                    if(bcontextmenushow)
                        intent.putExtra("itemcheck", 0);
                    else
                        intent.putExtra("itemcheck", -1);
                    startActivityForResult(intent, 1);
                } else if(itemparentid == -1 && pageId == 2) {
                    int toitemid = Integer.valueOf(item.get("id").toString());
                    getcheckitemList();

                    Map<String, Object> mapitemCoverPath = new HashMap<>();
                    for (int i = 0; i < itemlist.size(); i++) {
                        HashMap<String, Object> itemtmp = itemlist.get(i);
                        // indexOf compares maps with HashMap.equals, that is, by content.
                        if (checkitemlist.indexOf(itemtmp) != -1) {
                            itemtmp.put("itemparentid", toitemid);
                        }

                        // With toitemid 0 the shelf entry's members are the top-level files, so
                        // 0.png is redrawn from them.
                        if (toitemid == Integer.valueOf(itemtmp.get("itemparentid").toString()) && mapitemCoverPath.size() < 4)
                            mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                    }
                    func.CreatBmpFormOther(mapitemCoverPath, String.valueOf(toitemid) + ".png");

                    // Groups that lost members are removed when they are now empty; otherwise
                    // their covers are redrawn.
                    delInvalidItem(checkitemlistparentid);

                    // The page's own launch intent is reused as the result data.
                    Intent intent = getIntent();
                    intent.putExtra("itemcheck", -1);
                    setResult(2, intent);
                    Popaddnewgroup.dismiss();
                    finish();
                } else {
                    boolean bcontextmenushow = isContextMenushow();
                    // In selection mode a tap flips "0" and "1", and any other value stays as it
                    // is. Outside selection mode the file opens.
                    if(bcontextmenushow) {
                        String stritemcheck = item.get("itemcheck").toString();
                        if(stritemcheck.equalsIgnoreCase("0"))
                            stritemcheck = "1";
                        else if(stritemcheck.equalsIgnoreCase("1"))
                            stritemcheck = "0";
                        item.put("itemcheck", stritemcheck);

                        setTopMenuData();
                        setBottomMenuData();
                        fileShelfAdapter.notifyDataSetChanged();
                    } else {
                        openFile(item);
                    }
                }
            }
        });

        fileShelfAdapter = new FileShelfAdapter(getApplication(), pageId, itemlistpage);
        mDragGridView.setAdapter(fileShelfAdapter);
        // DragGridView reports reorders, the end of a long press and drops onto another entry
        // through this callback.
        mDragGridView.setCallBack(new ICallBack() {
            // from and to are page positions. The swaps slide the dragged entry to position to and
            // shift the entries between them by one. Example: page [A,B,C,D] with from 1 and to 3
            // is swapped at (1,2) and then (2,3), giving [A,C,D,B].
            @Override
            public void onItemChange(int from, int to) {
                HashMap<String, Object> tempfrom = itemlistpage.get(from);
                HashMap<String, Object> tempto = itemlistpage.get(to);

                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(itemlistpage, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(itemlistpage, i, i - 1);
                    }
                }
                // After the swaps the dragged entry is already at position to, so this set leaves
                // the list unchanged.
                itemlistpage.set(to, tempfrom);

                // tempto was captured before the page swaps, so its itemlist index still marks
                // where the dragged entry belongs. Example: itemlist [A,X,B,C,D] with page
                // [A,B,C,D] and B dropped on D gives allfrom 2 and allto 4, and the swaps produce
                // [A,X,C,D,B]. Entries from other pages keep their places, and onPause saves the
                // new order.
                int allfrom = itemlist.indexOf(tempfrom);
                int allto = itemlist.indexOf(tempto);

                if (allfrom < allto) {
                    for (int i = allfrom; i < allto; i++) {
                        Collections.swap(itemlist, i, i + 1);
                    }
                } else if (allfrom > allto) {
                    for (int i = allfrom; i > allto; i--) {
                        Collections.swap(itemlist, i, i - 1);
                    }
                }
                itemlist.set(allto, tempfrom);
                fileShelfAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClickUp() {
                // A long press enters selection mode: each entry on this page gets "0", and then
                // the top and bottom bars appear.
                for(int i = 0; i < itemlistpage.size(); i++) {
                    HashMap<String, Object> itemcheck = itemlistpage.get(i);
                    itemcheck.put("itemcheck", "0");
                }
                showContextMenu();
                fileShelfAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemMerge(int from, int to) {
                HashMap<String, Object> itemform = itemlistpage.get(from);
                String parentidfrom = itemform.get("itemparentid").toString();
                HashMap<String, Object> itemto = itemlistpage.get(to);
                if(!parentidfrom.equalsIgnoreCase("-1")) {
                    String parentidto = itemto.get("itemparentid").toString();
                    if(!parentidto.equalsIgnoreCase("-1")) {
                        // The indices are taken at set moments. The target's itemlist index is
                        // read before anything moves, and its page index is read after the dragged
                        // entry leaves, so the new group takes the target's slot in both lists.
                        // Example: page [A,B,C] with A dropped on C; removing A gives [B,C], C
                        // sits at 1, and removing C and inserting at 1 gives [B,G].
                        int poslistitem = itemlist.indexOf(itemto);
                        itemlistpage.remove(itemform);
                        int poslistitempage = itemlistpage.indexOf(itemto);
                        itemlistpage.remove(itemto);

                        int maxitemId = getmaxid();
                        Map<String, Object> mapitemCoverPath = new HashMap<>();
                        // Both files stay in itemlist and only take the new group id as their
                        // parent. The loop stops once both covers are collected.
                        for(int i = 0; i < itemlist.size(); i++) {
                            HashMap<String, Object> itemtmp = itemlist.get(i);

                            if(itemtmp.equals(itemform) || itemtmp.equals(itemto)) {
                                itemtmp.put("itemparentid", maxitemId + 1);
                                mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                            }

                            if(mapitemCoverPath.size() == 2)
                                break;
                        }
                        // The composite cover is named after the new group id, and its returned
                        // path becomes the group's cover.
                        String filemcover = func.CreatBmpFormOther(mapitemCoverPath, String.valueOf(maxitemId + 1) + ".png");

                        // A group created during selection mode shows an unchecked box, like the
                        // rest of the page.
                        String stritemcheckstate = "-1";
                        boolean bcontextmenu = isContextMenushow();
                        if(bcontextmenu)
                            stritemcheckstate = "0";

                        // The group entry gets the id one above the highest in itemlist, the same
                        // id the two files now name as their parent.
                        HashMap<String, Object> itemHashMap = func.newitemdata(
                                maxitemId + 1,
                                FileReaderMain.this.getApplication().getResources().getString(R.string.group),
                                FileReaderMain.this.getApplication().getResources().getString(R.string.file) + Integer.toString(maxitemId + 1),
                                filemcover,
                                stritemcheckstate,
                                -1,
                                -1,
                                0,
                                0,
                                0,
                                "00.00");
                        itemlist.add(poslistitem, itemHashMap);
                        itemlistpage.add(poslistitempage, itemHashMap);
                        fileShelfAdapter.notifyDataSetChanged();
                    } else {
                        // A file dropped on a group leaves this page, since it now belongs to the
                        // group.
                        itemlistpage.remove(itemform);

                        int itemtoid = Integer.valueOf(itemto.get("id").toString());
                        Map<String, Object> mapitemCoverPath = new HashMap<>();
                        for(int i = 0; i < itemlist.size(); i++) {
                            HashMap<String, Object> itemtmp = itemlist.get(i);
                            if(itemtmp.equals(itemform)) {
                                itemtmp.put("itemparentid", itemtoid);
                            }

                            int itemparentid = Integer.valueOf(itemtmp.get("itemparentid").toString());
                            // The group's cover is rebuilt from its first four members in itemlist
                            // order. The file just added counts at its own place in that order.
                            if(mapitemCoverPath.size() < 4 && itemparentid == itemtoid) {
                                mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                            }
                        }
                        func.CreatBmpFormOther(mapitemCoverPath, String.valueOf(itemtoid) + ".png");
                        fileShelfAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Opens an entry in the reader that matches its itemType, or removes the entry when its file
     * is gone. The reader is started with request code 4 and reports progress back through
     * onActivityResult.
     */
    private void openFile(HashMap<String, Object> item) {
        LibHttpOperate libHttpOperate = new LibHttpOperate(getApplication());

        String strUserName = getApplication().getResources().getString(R.string.user);
        String filetype = item.get("itemType").toString();
        String filename = item.get("itemname").toString();
        String fileauthor = getApplication().getResources().getString(R.string.unknown);
        String filepagenum = item.get("itemcurpage").toString();
        String fileid = item.get("id").toString();
        String filepath = item.get("itempath").toString();
        File fpath = new File(filepath);
        // A missing file is dropped from both lists. It is also dropped from the history panel
        // when it was the last file read. Its database row goes with the full rewrite in onPause.
        if(!fpath.exists()) {
            Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.delinvalidfile), Toast.LENGTH_LONG).show();

            if(share.contains(historyreadtip)) {
                String strhistory = share.getString(historyreadtip, "");
                if(!strhistory.equalsIgnoreCase("-1")) {
                    String stritemid = item.get("id").toString();
                    if(stritemid.equalsIgnoreCase(strhistory)) {
                        editor.putString(historyreadtip, "-1");
                        editor.commit();

                        updatahistorylayout(0);
                    }
                }
            }

            itemlistpage.remove(item);
            itemlist.remove(item);
            fileShelfAdapter.notifyDataSetChanged();
        } else {
            String filekey = "";
            String filecover = item.get("itemcover").toString();

            Intent intent = new Intent();
            // Type "0" goes to the PDF activity and "1" to the text reader, each given the
            // LibHttpOperate first through a static setter. "2" opens ContainerList, and "3" and
            // "4" open MediaPlayActivity. Any other type shows a toast and returns before the
            // history is touched.
            if(filetype.equalsIgnoreCase("0")) {
                PDFViewShowActivity.SetLibHttpOperate(libHttpOperate);
                intent.setClass(FileReaderMain.this, PDFViewShowActivity.class);
            } else if(filetype.equalsIgnoreCase("1")) {
                BookReadViewShow.SetLibHttpOperate(libHttpOperate);
                intent.setClass(FileReaderMain.this, BookReadViewShow.class);
            } else if(filetype.equalsIgnoreCase("2")) {
                intent.setClass(FileReaderMain.this, ContainerList.class);
            } else if(filetype.equalsIgnoreCase("3")) {
                intent.setClass(FileReaderMain.this, MediaPlayActivity.class);
            } else if(filetype.equalsIgnoreCase("4")) {
                intent.setClass(FileReaderMain.this, MediaPlayActivity.class);
            } else {
                Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.filetypeerror), Toast.LENGTH_LONG).show();
                return;
            }

            // The reader gets the id, name, page and path as strings. onActivityResult reads the
            // id back as the "bookid" string.
            intent.putExtra("filetype", filetype);
            intent.putExtra("bookId", fileid);
            intent.putExtra("bookName", filename);
            intent.putExtra("author", fileauthor);
            intent.putExtra("pageNum", filepagenum);
            intent.putExtra("path", filepath);
            intent.putExtra("key", filekey);
            intent.putExtra("username", strUserName);
            intent.putExtra("coverpath", filecover);
            intent.putExtra("portraitpath", coverpath);
            intent.putExtra("lockpage", "0");
            intent.putExtra("appkey", strAppkey);
            intent.putExtra("appsecret", strAppSecret);
            intent.putExtra("topbarstate", false);

            startActivityForResult(intent, 4);

            // The history pointer is stored right after the reader starts. With the history panel
            // style (1) the shelf order stays as it is. Otherwise the opened entry moves to the
            // front of both lists, and onPause then saves that order.
            editor.putString(historyreadtip, fileid);
            editor.commit();
            if(nhistoryreadstyle != 1) {
                itemlistpage.remove(item);
                itemlistpage.add(0, item);
                itemlist.remove(item);
                itemlist.add(0, item);
            }
        }
    }

    /**
     * Handles a file handed over in the otherpath extra. A path already on the shelf opens its
     * entry. A new path is added only when its extension is pdf or txt, compared without regard to
     * case. Example: "Notes.TXT" gets type "1" and the name "Notes". A name without a dot does
     * nothing.
     */
    private void openFileWithOther() {
        String otherpath = this.getIntent().getStringExtra("otherpath");
        if(otherpath != null) {
            if(otherpath.length() > 0) {
                File fileother = new File(otherpath);
                if(fileother.exists()) {
                    String sql = "select * from t_book_bookshelf where itempath = ?";
                    Map<String, Object> bookitem = bookshelfdao.getDataone(sql, otherpath);
                    if(bookitem != null && bookitem.size() > 0) {
                        // The shelf's own entry for the record, so that opening moves it to the
                        // front instead of adding the database copy as a second entry.
                        for (HashMap<String, Object> item : itemlist)
                            if (item.get("id").toString().equals(bookitem.get("id").toString()))
                                bookitem = item;
                        openFile((HashMap<String, Object>)bookitem);
                    } else {
                        String fileName = fileother.getName();
                        int nindex = fileName.lastIndexOf(".");
                        if(nindex != -1) {
                            // The extension is the text after the last dot, so "a.b.pdf" counts as
                            // pdf.
                            String prefix = fileName.substring(nindex + 1);
                            String filetype = "";
                            if(prefix.equalsIgnoreCase("pdf")) {
                                filetype = "0";
                            } else if(prefix.equalsIgnoreCase("txt")) {
                                filetype = "1";
                            }
                            // Any other extension is ignored too.
                            if(filetype.length() == 0)
                                return;

                            String coverpathtmp = "";
                            // The new entry takes the id after the highest in itemlist and names
                            // its cover file after that id.
                            int maxid = getmaxid() + 1;

                            if(filetype.equalsIgnoreCase("0")) {
                                // initopenpdfrc has to run first, because the cover call reads
                                // strUsePath.
                                initopenpdfrc();
                                Map<String, Bitmap> mapcover = PDFViewShowActivity.getpdfcover(otherpath, strUsePath, getApplicationContext(), strAppkey, strAppSecret);
                                Set<Map.Entry<String,Bitmap>> setcover = mapcover.entrySet();
                                Iterator<Map.Entry<String,Bitmap>> it = setcover.iterator();

                                String strcovertype = "";
                                Bitmap bmpcover = null;
                                // Keeps the key and bitmap of the last map entry; with an empty
                                // map, both keep the values set above. A null bitmap gets a cover
                                // drawn from the file name, the type and that key instead.
                                while(it.hasNext()) {
                                    Map.Entry<String,Bitmap> m = it.next();
                                    strcovertype = m.getKey();
                                    bmpcover = m.getValue();
                                }

                                if(bmpcover != null) {
                                    coverpathtmp = func.getfilecoverpath() + String.valueOf(maxid) + ".png";
                                    func.saveBitmapToFile(coverpathtmp, bmpcover);
                                } else {
                                    coverpathtmp = func.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid), strcovertype);
                                }
                            } else if(filetype.equalsIgnoreCase("1")) {
                                coverpathtmp = func.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid), "");
                            } else if(filetype.equalsIgnoreCase("2")) {
                                coverpathtmp = func.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid), "");
                            } else if(filetype.equalsIgnoreCase("3")) {
                                coverpathtmp = func.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid), "");
                            } else if(filetype.equalsIgnoreCase("4")) {
                                coverpathtmp = func.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid), "");
                            }

                            // The display name is the file name without its extension.
                            String strfilename = fileName.substring(0, nindex);
                            HashMap<String, Object> newitem = func.newitemdata(
                                    maxid,
                                    strfilename,
                                    otherpath,
                                    coverpathtmp,
                                    "-1",
                                    0,
                                    Integer.valueOf(filetype),
                                    0,
                                    0,
                                    0,
                                    "00.00");
                            // The entry goes to the database at once and to both lists, so it is
                            // on the shelf before the reader opens over it.
                            bookshelfdao.addData(newitem);
                            itemlist.add(newitem);
                            itemlistpage.add(newitem);
                            fileShelfAdapter.notifyDataSetChanged();

                            openFile(newitem);
                        }
                    }
                }
            }
        }
    }

    /**
     * The main toolbar, with the personal and search icons, shows only on the main shelf.
     */
    private void initMainToolBar() {
        rlymaintoolbar = (RelativeLayout) findViewById(R.id.rly_maintoolbar);
        if(pageId == 0) {
            rlymaintoolbar.setVisibility(View.VISIBLE);
        } else if(pageId == 1) {
            rlymaintoolbar.setVisibility(View.GONE);
        } else if(pageId == 2) {
            rlymaintoolbar.setVisibility(View.GONE);
        }

        ivmaintoolbarpersonal = (ImageView) findViewById(R.id.iv_maintoolbarpersonal);
        ivmaintoolbarpersonal.setOnClickListener(listener);
        ivmaintoolbarsearch = (ImageView) findViewById(R.id.iv_maintoolbarsearch);
        ivmaintoolbarsearch.setOnClickListener(listener);
    }

    /**
     * Top bar of selection mode: cancel on the left, the count in the middle, and on the right
     * check-all, check-none or, in the move page, new group. It is created here but shown by
     * showContextMenu or onWindowFocusChanged.
     */
    private void initPopTopTitleBarLayout() {
        View popview = getLayoutInflater().inflate(R.layout.bookshelftoptitlebar, null, false);

        tvtitlebarleft = (TextView) popview.findViewById(R.id.tv_titlebarleft);
        tvtitlebarleft.setOnClickListener(listener);

        tvcheckitemmid = (TextView) popview.findViewById(R.id.tv_checkitemmid);

        tvcheckitemright = (TextView) popview.findViewById(R.id.tv_checkitemright);
        tvcheckitemright.setOnClickListener(listener);

        PopBookShelfTopTitleBar = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Bottom bar of selection mode, with merge and delete. setBottomMenuData greys both out when
     * nothing is checked.
     */
    private void initPopBottomTitleBarLayout() {
        View popview = getLayoutInflater().inflate(R.layout.bookshelfbottomtitlebar, null, false);

        llybookmerge = (LinearLayout) popview.findViewById(R.id.lly_bookmerge);
        llybookmerge.setOnClickListener(listener);
        tvmerge = (TextView) popview.findViewById(R.id.tv_merge);

        llybookdel = (LinearLayout) popview.findViewById(R.id.lly_bookdel);
        llybookdel.setOnClickListener(listener);
        tvdel = (TextView) popview.findViewById(R.id.tv_del);

        PopBookShelfBottomTitleBar = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Popup for naming a new group in the move page. It is focusable so its text field gets the
     * keyboard, it resizes with the soft input, and a background drawable lets outside touches
     * close it. Every dismissal undims the window.
     */
    private void initPopAddnewGroupLayout() {
        View popview = getLayoutInflater().inflate(R.layout.addnewgroup, null, false);

        editaddnewgroupname = (EditText) popview.findViewById(R.id.edit_addnewgroupname);
        llyaddnewgroupcancel = (LinearLayout) popview.findViewById(R.id.lly_addnewgroupcancel);
        llyaddnewgroupcancel.setOnClickListener(listener);
        llyaddnewgroupok = (LinearLayout) popview.findViewById(R.id.lly_addnewgroupok);
        llyaddnewgroupok.setOnClickListener(listener);

        Popaddnewgroup = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Popaddnewgroup.setBackgroundDrawable(new BitmapDrawable());
        Popaddnewgroup.setOutsideTouchable(true);
        Popaddnewgroup.setFocusable(true);
        Popaddnewgroup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Popaddnewgroup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                selvirex.darkenBackground(1.0f, getWindow());
            }
        });
    }

    /**
     * Sets up the history panel. A long press on its cover asks whether to clear the history.
     * Group and move pages hide the panel with step 2.
     */
    private void initBookShelfLayout() {
        rlyhistoryempty = (RelativeLayout) findViewById(R.id.rly_historyempty);
        rlyhistoryinfo = (RelativeLayout) findViewById(R.id.rly_historyinfo);
        ivhistorycover = (ImageView) findViewById(R.id.iv_historycover);
        ivhistorycover.setOnClickListener(listener);
        ivhistorycover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selvirex.darkenBackground(0.5f, getWindow());
                Popbookdelhistory.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
                return true;
            }
        });
        ivhistorydetails = (ImageView) findViewById(R.id.iv_historydetails);
        rlyhistorybottom = (RelativeLayout) findViewById(R.id.rly_historybottom);

        if(pageId == 0) {
            updatahistorydata();
        } else if(pageId == 1 || pageId == 2) {
            updatahistorylayout(2);
        }
    }

    /**
     * Popup for picking one of the two shelf styles. Closing it undims the window and shows the
     * floating more button again.
     */
    private void initBookShelfStyle() {
        View popview = getLayoutInflater().inflate(R.layout.bookshelfstylepop, null, false);

        llybookshelfstyleone = (LinearLayout) popview.findViewById(R.id.lly_bookshelfstyleone);
        llybookshelfstyleone.setOnClickListener(listener);
        llybookshelfstyletwo = (LinearLayout) popview.findViewById(R.id.lly_bookshelfstyletwo);
        llybookshelfstyletwo.setOnClickListener(listener);

        tvbookshelfstyleonetip = (TextView) popview.findViewById(R.id.tv_bookshelfstyleonetip);
        tvbookshelfstyletwotip = (TextView) popview.findViewById(R.id.tv_bookshelfstyletwotip);

        popbookshelfstyle = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popbookshelfstyle.setBackgroundDrawable(new BitmapDrawable());
        popbookshelfstyle.setOutsideTouchable(true);
        popbookshelfstyle.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                selvirex.darkenBackground(1.0f, getWindow());
                Popfileshelfmore.showAtLocation(mainview, (Gravity.BOTTOM | Gravity.RIGHT), 40, 40);
            }
        });
    }

    /**
     * Shows the last opened file in the history panel, or the empty panel when no file id is
     * stored or the page is empty. The entry is read again from the database by its id. Example:
     * page 30 of 120 gives 0.25 and the text 25%, while 2 of 3 gives 66.67 with at most two
     * decimal places. A maxPage of 0 gives a float infinity or NaN rather than an exception.
     */
    private void updatahistorydata() {
        boolean bhistoryexist = false;
        if(share.contains(historyreadtip)) {
            String strhistory = share.getString(historyreadtip, "");
            if(!strhistory.equalsIgnoreCase("-1")) {
                if (itemlistpage.size() > 0) {
                    updatahistorylayout(1);
                    bhistoryexist = true;

                    String selection = "id= ?";
                    String[] selectionArgs = {strhistory};
                    // This local list shadows the static itemlist and holds only the database row
                    // for the stored id. If that row is gone, the method returns with the info
                    // panel already shown and the adapter not refreshed.
                    List<HashMap<String, Object>> itemlist = bookshelfdao.getDataList(selection, selectionArgs);
                    if (itemlist.size() <= 0) {
                        return;
                    }

                    HashMap<String, Object> item = itemlist.get(0);

                    Bitmap bmpcover = func.getBmpFormPath(item.get("itemcover").toString());
                    ivhistorycover.setImageBitmap(bmpcover);

                    int pageNum = Integer.valueOf(item.get("itemcurpage").toString());
                    int maxPage = Integer.valueOf(item.get("itemmaxpage").toString());
                    int notecount = Integer.valueOf(item.get("itemnotecount").toString());
                    String readertime = item.get("itemreadtime").toString();

                    float readrate = (float) pageNum / (float) maxPage;
                    DecimalFormat percentFormat = new DecimalFormat();
                    percentFormat.setMaximumFractionDigits(2);
                    String strreadrate = percentFormat.format(readrate * 100);
                    Bitmap bmpinfo = func.CreateTransparentBmp(getApplication().getResources().getString(R.string.hasread) + strreadrate + "%",
                            getApplication().getResources().getString(R.string.booknote) + ":" + notecount + "(" + getApplication().getResources().getString(R.string.count) + ")",
                            getApplication().getResources().getString(R.string.lastread) + readertime);
                    ivhistorydetails.setImageBitmap(bmpinfo);
                }
            }
        }

        if(!bhistoryexist) {
            updatahistorylayout(0);
        }
        fileShelfAdapter.notifyDataSetChanged();
    }

    /**
     * nnextstep selects the panel: 0 for the empty history, 1 for the history info and 2 to hide
     * them all. With style -1, or with step 2, the three panels are hidden and style one is
     * highlighted. Otherwise the panels follow the step, and with style 1 the option backgrounds
     * are swapped and style two is highlighted.
     */
    private void updatahistorylayout(int nnextstep) {
        if(nhistoryreadstyle == -1 || nnextstep == 2) {
            rlyhistoryinfo.setVisibility(View.GONE);
            rlyhistorybottom.setVisibility(View.GONE);
            rlyhistoryempty.setVisibility(View.GONE);

            llybookshelfstyleone.setBackgroundResource(R.drawable.bookshelfstyleone);
            llybookshelfstyletwo.setBackgroundResource(R.drawable.bookshelfstyletwo);

            tvbookshelfstyletwotip.setBackgroundColor(0xFFC6C6C6);
            int tvbkcolor;
            // The getColor overload that takes a theme exists from API 23; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvbkcolor = getResources().getColor(R.color.colorblue,getApplication().getTheme());
            } else {
                tvbkcolor = getResources().getColor(R.color.colorblue);
            }
            tvbookshelfstyleonetip.setBackgroundColor(tvbkcolor);

            return;
        }

        if(nnextstep == 0) {
            rlyhistoryempty.setVisibility(View.VISIBLE);
            rlyhistoryinfo.setVisibility(View.GONE);
            rlyhistorybottom.setVisibility(View.VISIBLE);
        } else if(nnextstep == 1) {
            rlyhistoryempty.setVisibility(View.GONE);
            rlyhistoryinfo.setVisibility(View.VISIBLE);
            rlyhistorybottom.setVisibility(View.VISIBLE);
        }

        if(nhistoryreadstyle == 1) {
            llybookshelfstyleone.setBackgroundResource(R.drawable.bookshelfstyletwo);
            llybookshelfstyletwo.setBackgroundResource(R.drawable.bookshelfstyleone);

            tvbookshelfstyleonetip.setBackgroundColor(0xFFC6C6C6);
            int tvbkcolor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvbkcolor = getResources().getColor(R.color.colorblue,getApplication().getTheme());
            } else {
                tvbkcolor = getResources().getColor(R.color.colorblue);
            }
            tvbookshelfstyletwotip.setBackgroundColor(tvbkcolor);
        }
    }

    /**
     * The group name row is hidden with the shelf title on the main shelf, editable on a group
     * page and shown in the move page. An editgroupname extra of 1 focuses the field with the
     * caret at the end, while the group tap passes 0.
     */
    private void initEditGroupName() {
        editgroupname = (EditText) findViewById(R.id.edit_groupname);
        RelativeLayout rlyroupname = (RelativeLayout) findViewById(R.id.rly_roupname);

        if(pageId == 0) {
            rlyroupname.setVisibility(View.GONE);
            editgroupname.setGravity(Gravity.CENTER_HORIZONTAL);
            rlyroupname.setPadding(0, 20, 0, 10);
            editgroupname.setText(getApplication().getResources().getString(R.string.bookshelf));
        } else if(pageId == 1) {
            editgroupname.setGravity(Gravity.CENTER_HORIZONTAL);

            int iseditgroupname = this.getIntent().getIntExtra("editgroupname", 0);
            editgroupname.setEnabled(true);
            editgroupname.setText(groupName);
            if(iseditgroupname == 1) {
                editgroupname.setFocusable(true);
                editgroupname.setFocusableInTouchMode(true);
                editgroupname.requestFocus();
                editgroupname.requestFocusFromTouch();
                editgroupname.setSelection(editgroupname.getText().length());
            }

            // Edits reach the group entry through EditorActionlistener and through the back key.
            editgroupname.setOnClickListener(listener);
            editgroupname.setOnEditorActionListener(EditorActionlistener);
        } else if(pageId == 2) {
            rlyroupname.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty-shelf placeholder appears only on the main shelf when the page has nothing on it.
     * The view is looked up once and kept.
     */
    private void bbookshelfempty() {
        if (rlybookshelfimpty == null)
            rlybookshelfimpty = (RelativeLayout) findViewById(R.id.rly_bookshelfimpty);

        if(pageId == 0) {
            if(itemlistpage.size() > 0) {
                rlybookshelfimpty.setVisibility(View.GONE);
            } else {
                rlybookshelfimpty.setVisibility(View.VISIBLE);
            }
        } else {
            rlybookshelfimpty.setVisibility(View.GONE);
        }
    }

    /**
     * Delete confirmation popup. checkboxdelsrc decides whether the files on storage are deleted
     * along with their shelf entries, and the click handler resets it to unchecked each time the
     * popup opens.
     */
    private void initPopDelFileLayout() {
        View popview = getLayoutInflater().inflate(R.layout.bookdelete, null, false);

        checkboxdelsrc = (CheckBox) popview.findViewById(R.id.checkbox_delsrc);

        llybookdelcancel = (LinearLayout) popview.findViewById(R.id.lly_bookdelcancel);
        llybookdelcancel.setOnClickListener(listener);
        llybookdelok = (LinearLayout) popview.findViewById(R.id.lly_bookdelok);
        llybookdelok.setOnClickListener(listener);

        Popbookdel = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Popbookdel.setBackgroundDrawable(new BitmapDrawable());
        Popbookdel.setFocusable(true);
        Popbookdel.setOutsideTouchable(true);
        Popbookdel.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                selvirex.darkenBackground(1.0f, getWindow());
            }
        });
    }

    /**
     * Confirmation popup for clearing the last-read history. Its two buttons are handled in
     * listener.
     */
    private void initPopDelHistoryFileLayout() {
        View popview = getLayoutInflater().inflate(R.layout.historybookdelete, null, false);

        LinearLayout llybookdelhistorycancel = (LinearLayout) popview.findViewById(R.id.lly_bookdelhistorycancel);
        llybookdelhistorycancel.setOnClickListener(listener);
        LinearLayout llybookdelhistoryok = (LinearLayout) popview.findViewById(R.id.lly_bookdelhistoryok);
        llybookdelhistoryok.setOnClickListener(listener);

        Popbookdelhistory = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Popbookdelhistory.setBackgroundDrawable(new BitmapDrawable());
        Popbookdelhistory.setFocusable(true);
        Popbookdelhistory.setOutsideTouchable(true);
        Popbookdelhistory.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                selvirex.darkenBackground(1.0f, getWindow());
            }
        });
    }

    /**
     * The floating more button, shown at the bottom right whenever no other menu covers it.
     */
    private void initPopmoreLayout() {
        View popview = getLayoutInflater().inflate(R.layout.fileshelfmore, null, false);

        tvfileshelfmore = (TextView) popview.findViewById(R.id.tv_fileshelfmore);
        tvfileshelfmore.setOnClickListener(listener);

        Popfileshelfmore = new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvfileshelfmore.setOnClickListener(listener);
    }

    /**
     * Full menu opened from the more button. Its width uses screenW, so getDeviceInfo must run
     * first.
     */
    private void initPopmoreItemLayout() {
        View popview = getLayoutInflater().inflate(R.layout.fileshelfmoreitem, null, false);

        llyfileshelfimport = (LinearLayout) popview.findViewById(R.id.lly_fileshelfimport);
        llyfileshelfimport.setOnClickListener(listener);
        llybookshelfwifi = (LinearLayout) popview.findViewById(R.id.lly_bookshelfwifi);
        llybookshelfwifi.setOnClickListener(listener);
        llybookshelfstyle = (LinearLayout) popview.findViewById(R.id.lly_bookshelfstyle);
        llybookshelfstyle.setOnClickListener(listener);

        Popfileshelfmoreietm = new PopupWindow(popview, screenW - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
        Popfileshelfmoreietm.setBackgroundDrawable(new BitmapDrawable());
        Popfileshelfmoreietm.setOutsideTouchable(true);
        Popfileshelfmoreietm.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch closes the menu, undims the window and, on the main shelf,
                // brings back the more button. Returning true consumes that touch.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    selvirex.darkenBackground(1.0f, getWindow());
                    Popfileshelfmoreietm.dismiss();

                    if(pageId == 0) {
                        Popfileshelfmore.showAtLocation(mainview, (Gravity.BOTTOM | Gravity.RIGHT), 40, 40);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void hideSoftInput(EditText edittext) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // Returns the common parent id of the checked items, or Integer.MIN_VALUE if they span several parents
    private int curcheckiteminGroup() {
        // Starting at -1 means no checked file returns -1. The change count includes the first
        // file, so a second, different parent yields Integer.MIN_VALUE. Example: parents [3, 3]
        // return 3, [0, 0] return 0 and [3, 0] return Integer.MIN_VALUE. Each parent is compared
        // only with the one before it.
        int nparentid = -1;
        int checkitemkide = 0;

        HashMap<String, Object> mapitemcheck;
        getcheckitemList();

        int itemlistallchecksize = checkitemlist.size();
        if(itemlistallchecksize == 1) {
            mapitemcheck = checkitemlist.get(0);
            nparentid = Integer.valueOf(mapitemcheck.get("itemparentid").toString());
        } else {
            for(int i = 0; i < itemlistallchecksize; i++) {
                mapitemcheck = checkitemlist.get(i);
                int parentid = Integer.valueOf(mapitemcheck.get("itemparentid").toString());
                if(nparentid != parentid) {
                    checkitemkide++;
                    if(checkitemkide >= 2)
                        return Integer.MIN_VALUE;

                    nparentid = parentid;
                }
            }
        }

        return nparentid;
    }

    private void getcheckitemList() {
        // Rebuilds both lists from all of itemlist, not just this page.
        checkitemlistparentid = new ArrayList<>();
        checkitemlist = new ArrayList<>();

        for(int i = 0; i < itemlist.size(); i++) {
            HashMap<String, Object> mapitemcheck = itemlist.get(i);
            int itemcheck = Integer.valueOf(mapitemcheck.get("itemcheck").toString());
            int itemparentid = Integer.valueOf(mapitemcheck.get("itemparentid").toString());
            // Groups are skipped because their parent is -1. itemcheck is parsed as an integer, so
            // a stored Integer -1 and a string "-1" read the same.
            if(itemcheck == 1 && itemparentid >= 0) {
                checkitemlist.add(mapitemcheck);

                // indexOf boxes the int and compares with equals, so each parent id is listed
                // once.
                if(checkitemlistparentid.indexOf(itemparentid) == -1)
                    checkitemlistparentid.add(itemparentid);
            }
        }
    }

    /**
     * Returns the highest id in itemlist, or 0 when the list is empty; callers use the value plus
     * one as a new id. Example: ids 3, 7 and 5 give 7, and the new entry gets 8. The shelf entry
     * is not in itemlist, so its id 0 is not counted.
     */
    private int getmaxid() {
        int maxitemId = 0;
        for (int i = 0; i < itemlist.size(); i++) {
            int itemid = Integer.valueOf(itemlist.get(i).get("id").toString());
            if (maxitemId < itemid) {
                maxitemId = itemid;
            }
        }

        return maxitemId;
    }

    /**
     * For each parent id left by moved or deleted files, a group with no members left is removed
     * from both lists. A group that still has members gets its cover redrawn from up to four of
     * them. Parent id 0 finds a group entry only if some entry has id 0; otherwise itemparent
     * stays empty and nothing is done for it.
     */
    private void delInvalidItem(List<Integer> listparentid) {
        for(int m = 0; m < listparentid.size(); m++) {
            int chekparentid = listparentid.get(m);
            Map<String, Object> mapitemCoverPath = new HashMap<>();

            boolean bhaschilditem = false;
            HashMap<String, Object> itemparent = new HashMap<>();
            for(int n = 0; n < itemlist.size(); n++) {
                HashMap<String, Object> item = itemlist.get(n);
                int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
                int itemid = Integer.valueOf(item.get("id").toString());
                // The group entry is recorded during the same scan; if several entries share the
                // id, the last one wins.
                if(chekparentid == itemid)
                    itemparent = item;
                if(chekparentid == itemparentid) {
                    bhaschilditem = true;

                    // The scan goes on past the fourth child to find the group entry.
                    if(mapitemCoverPath.size() >= 4)
                        continue;

                    mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), item.get("itemcover"));
                }
            }

            if(!bhaschilditem) {
                if(itemparent.size() > 0) {
                    itemlist.remove(itemparent);
                    itemlistpage.remove(itemparent);
                }
            } else {
                if(itemparent.size() > 0) {
                    String itemid = itemparent.get("id").toString();
                    func.CreatBmpFormOther(mapitemCoverPath, itemid + ".png");
                }
            }
        }
    }

    /**
     * Selection mode counts as on only while both bars show. The move page shows just the top bar,
     * so there this returns false.
     */
    private boolean isContextMenushow() {
        return PopBookShelfTopTitleBar.isShowing() && PopBookShelfBottomTitleBar.isShowing();
    }

    /**
     * Leaves selection mode on screen and brings back the floating more button, in any mode. The
     * callers clear the check marks.
     */
    private void hideContextMenu() {
        PopBookShelfTopTitleBar.dismiss();
        PopBookShelfBottomTitleBar.dismiss();
        Popfileshelfmore.showAtLocation(mainview, (Gravity.BOTTOM | Gravity.RIGHT), 40, 40);
    }

    /**
     * The texts are set before the bars appear. The top bar sits just below the status bar, and
     * the more button is taken away.
     */
    private void showContextMenu() {
        setTopMenuData();
        setBottomMenuData();
        PopBookShelfTopTitleBar.showAtLocation(mainview, Gravity.TOP, 0, statusBarHeight);
        PopBookShelfBottomTitleBar.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
        if(Popfileshelfmore != null)
            Popfileshelfmore.dismiss();
    }

    /**
     * Counts the checked files across all of itemlist for the middle text, and the files at this
     * page's level for the right label. Example: a group page whose three files are all checked
     * shows check-none, while two of three shows check-all. On the main shelf only parent 0 files
     * count, so groups do not need a check for check-none to show.
     */
    private void setTopMenuData() {
        List<HashMap<String, Object>> itemlistallcheck = new ArrayList<>();
        List<HashMap<String, Object>> itemlistcurpage = new ArrayList<>();
        List<HashMap<String, Object>> itemlistcurpagecheck = new ArrayList<>();
        for(int i = 0; i < itemlist.size(); i++) {
            boolean bitemlistcurpagecheck = false;
            HashMap<String, Object> item = itemlist.get(i);
            String stritemcheck = item.get("itemcheck").toString();
            String strcheckitemparentid = item.get("itemparentid").toString();
            if(stritemcheck.equalsIgnoreCase("1") && !strcheckitemparentid.equalsIgnoreCase("-1")) {
                itemlistallcheck.add(item);
                bitemlistcurpagecheck = true;
            }
            if(pageId == 0) {
                String stritemparentid = item.get("itemparentid").toString();
                if(stritemparentid.equalsIgnoreCase("0")) {
                    itemlistcurpage.add(item);
                    if(bitemlistcurpagecheck)
                        itemlistcurpagecheck.add(item);
                }
            } else if(pageId == 1) {
                String stritemparentid = item.get("itemparentid").toString();
                if(stritemparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                    itemlistcurpage.add(item);
                    if(bitemlistcurpagecheck)
                        itemlistcurpagecheck.add(item);
                }
            }
        }

        int itemlistallchecksize = itemlistallcheck.size();
        int itemlistcurpagesize = itemlistcurpage.size();
        int itemlistcurpagechecksize = itemlistcurpagecheck.size();
        String strmlefttext = "";
        String strmidtext = "";
        String strrighttext = "";
        if(pageId == 0) {
            strmlefttext = getApplication().getResources().getString(R.string.cancel);
            if(itemlistallchecksize == 0)
                strmidtext = "请选择图书";
            else if(itemlistallchecksize > 0)
                strmidtext = "已选择" + String.valueOf(itemlistallchecksize) + "本图书";

            // The counts come from itemlist rather than itemlistpage, so the label reflects the
            // stored check marks at this level.
            if(itemlistcurpagesize != 0 && itemlistcurpagesize == itemlistcurpagechecksize)
                strrighttext = getApplication().getResources().getString(R.string.checknone);
            else
                strrighttext = getApplication().getResources().getString(R.string.checkall);
        } else if(pageId == 1) {
            strmlefttext = getApplication().getResources().getString(R.string.cancel);
            if(itemlistallchecksize == 0)
                strmidtext = getApplication().getResources().getString(R.string.checkfile);
            else if(itemlistallchecksize > 0)
                strmidtext = getApplication().getResources().getString(R.string.checked) + String.valueOf(itemlistallchecksize) + getApplication().getResources().getString(R.string.curfile);

            if(itemlistcurpagesize != 0 && itemlistcurpagesize == itemlistcurpagechecksize)
                strrighttext = getApplication().getResources().getString(R.string.checknone);
            else
                strrighttext = getApplication().getResources().getString(R.string.checkall);
        } else if(pageId == 2) {
            strmlefttext = getApplication().getResources().getString(R.string.cancel);
            // The move page always offers a new group on the right and names the number of checked
            // files in the middle.
            strmidtext = getApplication().getResources().getString(R.string.move) + "(" + String.valueOf(itemlistallchecksize) + ")" + getApplication().getResources().getString(R.string.filetoother);
            strrighttext = "+" + getApplication().getResources().getString(R.string.group);
        }
        tvtitlebarleft.setText(strmlefttext);
        tvcheckitemmid.setText(strmidtext);
        tvcheckitemright.setText(strrighttext);
    }

    /**
     * Enables merge and delete when any entry in itemlist is checked, groups included, and greys
     * them out otherwise.
     */
    private void setBottomMenuData() {
        List<HashMap<String, Object>> itemlistallcheck = new ArrayList<>();
        for(int i = 0; i < itemlist.size(); i++) {
            HashMap<String, Object> itemcheck = itemlist.get(i);
            String stritemcheck = itemcheck.get("itemcheck").toString();
            if(stritemcheck.equalsIgnoreCase("1"))
                itemlistallcheck.add(itemcheck);
        }
        int itemlistallchecksize = itemlistallcheck.size();
        if(itemlistallchecksize > 0) {
            llybookdel.setEnabled(true);
            tvdel.setTextColor(Color.WHITE);
            llybookmerge.setEnabled(true);
            tvmerge.setTextColor(Color.WHITE);
        } else if(itemlistallchecksize == 0) {
            llybookdel.setEnabled(false);
            tvdel.setTextColor(0x99FFFFFF);
            llybookmerge.setEnabled(false);
            tvmerge.setTextColor(0x99FFFFFF);
        }
    }

    /**
     * The list, even empty, replaces the whole table in list order. This is how drag reordering, moves,
     * merges and renames reach the database.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so it also fires when a reader or a sub-page opens on top of this
        // one.
        if(itemlist != null) {
            bookshelfdao.deleteAllData();
            bookshelfdao.addAllChannel(itemlist);
        }
    }

    /**
     * mainview is a separate inflation of the activity layout, used only as the parent passed to
     * showAtLocation. The status bar height comes from the platform dimension resource and stays 0
     * if that resource is missing. screenW sizes the menu popup.
     */
    private void getDeviceInfo() {
        mainview = getLayoutInflater().inflate(R.layout.activity_filereadermain, null);

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
    }

    /**
     * Popups are shown here rather than in onCreate, because showAtLocation needs the activity
     * window to be in place. This runs on every focus gain, for example after a popup or child
     * activity closes. The main shelf brings back the more button unless selecting, a group page
     * opened in selection mode enters it, and the move page shows its top bar.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if(pageId == 0) {
                boolean bcontextmenushow = isContextMenushow();
                if(!bcontextmenushow) {
                    Popfileshelfmore.showAtLocation(mainview, (Gravity.BOTTOM | Gravity.RIGHT), 40, 40);
                }
            }

            if(pageId == 1) {
                boolean bcontextmenushow = isContextMenushow();
                if(!bcontextmenushow) {
                    if(itemCheckState == 0)
                        showContextMenu();
                }
            }

            if(pageId == 2) {
                // The move page has no bottom bar, so only the top bar is checked here.
                if(!PopBookShelfTopTitleBar.isShowing()) {
                    PopBookShelfTopTitleBar.showAtLocation(mainview, Gravity.TOP, 0, statusBarHeight);
                    setTopMenuData();
                }
            }
        }
    }

    /**
     * Handles the results of the pages this one started: 1 a group page, 2 the move page, 3
     * import, 4 a reader and 5 search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            // A group page returns itemcheck -1 when selection ended there. The page is rebuilt
            // because the group may have lost files or been removed. With 0, only the bar counts
            // need refreshing.
            int itemCheckState = data.getExtras().getInt("itemcheck");
            if(itemCheckState == -1) {
                itemlistpage.clear();
                for (int i = 0; i < itemlist.size(); i++) {
                    HashMap<String, Object> item = itemlist.get(i);
                    String strparentid = item.get("itemparentid").toString();
                    if(pageId == 0) {
                        // On the main shelf, where parentid is 0, this takes the top-level files
                        // and the groups.
                        if (strparentid.equalsIgnoreCase(String.valueOf(parentid)) || strparentid.equalsIgnoreCase("-1")) {
                            itemlistpage.add(item);
                        }
                    } else {
                        if (strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                            itemlistpage.add(item);
                        }
                    }
                }
                hideContextMenu();
                fileShelfAdapter.notifyDataSetChanged();
                bbookshelfempty();
            } else if(itemCheckState == 0) {
                setTopMenuData();
                setBottomMenuData();
                fileShelfAdapter.notifyDataSetChanged();
            }
        } else if(requestCode == 2) {
            // itemcheck -1 means the move finished, so selection ends and every check mark is
            // cleared. A missing extra reads as 0 through getInt, which keeps selection on.
            int checkState = data.getExtras().getInt("itemcheck");
            int bback = data.getExtras().getInt("back");
            if(checkState == -1) {
                hideContextMenu();
                itemCheckState = -1;
                for(int i = 0; i < itemlist.size(); i++) {
                    HashMap<String, Object> itemcheck = itemlist.get(i);
                    // Stored as an Integer here; readers call toString or Integer.valueOf on it,
                    // so it reads the same as "-1".
                    itemcheck.put("itemcheck", -1);
                }
            }
            // The main shelf is rebuilt from its top-level entries, which picks up new groups and
            // files moved to the shelf.
            if(pageId == 0) {
                itemlistpage.clear();
                for (int i = 0; i < itemlist.size(); i++) {
                    HashMap<String, Object> item = itemlist.get(i);
                    int nparentid = Integer.valueOf(item.get("itemparentid").toString());
                    if (nparentid <= 0) {
                        itemlistpage.add(item);
                    }

                }
                fileShelfAdapter.notifyDataSetChanged();
            } else if(pageId == 1) {
                if(bback != 0) {
                    hideContextMenu();
                    Intent intent = getIntent();
                    intent.putExtra("itemcheck", -1);
                    setResult(1, intent);
                    finish();
                } else {
                    itemlistpage.clear();
                    for (int i = 0; i < itemlist.size(); i++) {
                        HashMap<String, Object> item = itemlist.get(i);
                        String strparentid = item.get("itemparentid").toString();

                        if (strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                            itemlistpage.add(item);
                        }
                    }

                    // A group emptied by the move closes itself and reports -1, so the main shelf
                    // rebuilds.
                    if (itemlistpage.size() == 0) {
                        Intent intent = getIntent();
                        intent.putExtra("itemcheck", -1);
                        setResult(1, intent);
                        finish();
                    } else {
                        fileShelfAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if(requestCode == 3) {
            // After an import, the main shelf is rebuilt from itemlist's top-level entries and the
            // placeholder is updated.
            itemlistpage.clear();
            for (int i = 0; i < itemlist.size(); i++) {
                HashMap<String, Object> item = itemlist.get(i);
                int nparentid = Integer.valueOf(item.get("itemparentid").toString());
                if (nparentid <= 0) {
                    itemlistpage.add(item);
                }
            }
            fileShelfAdapter.notifyDataSetChanged();

            bbookshelfempty();
        } else if(requestCode == 4) {
            // openresult 1 carries progress from the reader. -1 means nothing changed, so the
            // stored values of the same entry are written back. With any other openresult, bookid
            // and the values keep their initial zeros. The values go to both the database row and
            // the in-memory entry, and then the history panel is refreshed.
            int openresult = 0;
            int bookid = 0;
            int pageNum = 0;
            int maxPage = 0;
            int notecount = 0;
            String readertime = "";
            if(data != null) {
                openresult = data.getExtras().getInt("openresult");
                if (openresult == 1) {
                    // The reader returns the id as a string, matching the bookId string passed in
                    // openFile.
                    bookid = Integer.valueOf(data.getExtras().getString("bookid"));
                    pageNum = data.getExtras().getInt("pageNum");
                    maxPage = data.getExtras().getInt("maxPage");
                    notecount = data.getExtras().getInt("notecount");
                    readertime = data.getExtras().getString("readertime");
                } else if (openresult == -1) {
                    bookid = Integer.valueOf(data.getExtras().getString("bookid"));
                    for (int n = 0; n < itemlist.size(); n++) {
                        HashMap<String, Object> item = itemlist.get(n);
                        int itemid = Integer.valueOf(item.get("id").toString());
                        if (bookid == itemid) {
                            pageNum = Integer.valueOf(item.get("itemcurpage").toString());
                            maxPage = Integer.valueOf(item.get("itemmaxpage").toString());
                            notecount = Integer.valueOf(item.get("itemnotecount").toString());
                            readertime = item.get("itemreadtime").toString();

                            break;
                        }
                    }
                }

                ContentValues conitemDaoData = new ContentValues();
                conitemDaoData.put("itemmaxpage", maxPage);
                conitemDaoData.put("itemcurpage", pageNum);
                conitemDaoData.put("itemnotecount", notecount);
                conitemDaoData.put("itemreadtime", readertime);
                String selection = "id= ?";
                String[] selectionArgs = {String.valueOf(bookid)};
                bookshelfdao.updateData(conitemDaoData, selection, selectionArgs);

                for (int i = 0; i < itemlist.size(); i++) {
                    HashMap<String, Object> item = itemlist.get(i);
                    int fileid = Integer.valueOf(item.get("id").toString());
                    if (fileid == bookid) {
                        item.put("itemmaxpage", maxPage);
                        item.put("itemcurpage", pageNum);
                        item.put("itemnotecount", notecount);
                        item.put("itemreadtime", readertime);
                        break;
                    }
                }
                updatahistorydata();
            } else {
                updatahistorydata();
            }
        } else if(requestCode == 5) {
            updatahistorydata();
        }
    }

    /**
     * The back key closes the topmost layer first. Each break leaves the switch with bRet false,
     * so super.onKeyDown is not called for handled cases. The move page's last branch has no break
     * and continues into default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On the main shelf the order is: delete popup, style popup, menu popup, selection
                // mode, and only then finish with result 9.
                if(pageId == 0) {
                    if (Popbookdel.isShowing()) {
                        selvirex.darkenBackground(1.0f, getWindow());
                        Popbookdel.dismiss();
                        break;
                    }

                    if (popbookshelfstyle.isShowing()) {
                        popbookshelfstyle.dismiss();
                        Popfileshelfmore.showAtLocation(mainview, (Gravity.BOTTOM | Gravity.RIGHT), 40, 40);
                        break;
                    }

                    if (Popfileshelfmoreietm.isShowing()) {
                        selvirex.darkenBackground(1.0f, getWindow());
                        Popfileshelfmoreietm.dismiss();

                        Popfileshelfmore.showAtLocation(mainview, (Gravity.BOTTOM | Gravity.RIGHT), 40, 40);
                        break;
                    }

                    boolean bcontextmenushow = isContextMenushow();
                    if(bcontextmenushow) {
                        hideContextMenu();

                        for(int i = 0; i < itemlist.size(); i++) {
                            HashMap<String, Object> itemcheck = itemlist.get(i);
                            itemcheck.put("itemcheck", "-1");
                        }
                        fileShelfAdapter.notifyDataSetChanged();
                        break;
                    }

                    Intent intent = getIntent();
                    setResult(9, intent);
                    finish();
                    break;
                } else if(pageId == 1) {
                    // Back while the group name is being edited saves it to the group entry,
                    // restoring the old name when the field is empty, and keeps the page open.
                    if(editgroupname.hasFocus()) {
                        if(editgroupname.getText().toString().equalsIgnoreCase("")) {
                            editgroupname.setText(groupName);
                        }
                        editgroupname.setFocusable(false);

                        for (int i = 0; i < itemlist.size(); i++) {
                            HashMap<String, Object> item = itemlist.get(i);
                            String strparentid = item.get("id").toString();

                            if (strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                                item.put("itemname", editgroupname.getText().toString());
                                itemlist.set(i, item);
                                break;
                            }
                        }
                        break;
                    }

                    // For a page opened outside selection mode, back first just leaves selection
                    // mode.
                    if(itemCheckState == -1) {
                        boolean bcontextmenu = isContextMenushow();
                        if(bcontextmenu) {
                            hideContextMenu();

                            for(int i = 0; i < itemlistpage.size(); i++) {
                                HashMap<String, Object> itemcheck = itemlistpage.get(i);
                                itemcheck.put("itemcheck", "-1");
                            }
                            fileShelfAdapter.notifyDataSetChanged();
                            break;
                        }
                    } else if(itemCheckState == 0) {
                        boolean bresult = false;
                        for(int i = 0; i < itemlistpage.size(); i++) {
                            HashMap<String, Object> itemcheck = itemlistpage.get(i);
                            String stritemcheck = itemcheck.get("itemcheck").toString();
                            if(stritemcheck.equalsIgnoreCase("1")) {
                                bresult = true;
                                break;
                            }
                        }

                        for(int i = 0; i < itemlist.size(); i++) {
                            HashMap<String, Object> item = itemlist.get(i);
                            int itemid = Integer.valueOf(item.get("id").toString());
                            if(itemid == parentid) {
                                if(bresult)
                                    item.put("itemcheck", "1");
                                else
                                    item.put("itemcheck", "0");

                                itemlist.set(i, item);
                                break;
                            }
                        }
                    }

                    // The page's selection state goes back to the main shelf as itemcheck.
                    Intent intent = getIntent();
                    intent.putExtra("itemcheck", itemCheckState);
                    setResult(1, intent);
                    finish();
                    break;
                } else if(pageId == 2) {
                    // In the move page, back closes the name popup first. Otherwise it returns
                    // itemcheck 0 and back 0, so the caller stays in selection mode.
                    if(Popaddnewgroup.isShowing()) {
                        selvirex.darkenBackground(1.0f, getWindow());
                        Popaddnewgroup.dismiss();
                        break;
                    }

                    selvirex.darkenBackground(1.0f, getWindow());
                    Intent intent = getIntent();
                    intent.putExtra("itemcheck", 0);
                    intent.putExtra("back", 0);
                    setResult(2, intent);
                    finish();
                }
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }
        return bRet;
    }

    /**
     * Key "0" in the returned map means the resource directory still has to be created. A progress
     * dialog shows while a background thread creates it, and the handler closes the dialog when
     * it is done. Otherwise the path under "1" is used directly.
     */
    private void initopenpdfrc() {
        // funcrc is created on first use.
        if(funcrc == null) {
            funcrc = new com.jalriria.Func(getApplicationContext());
        }
        Map<String,String> maprcpath = funcrc.initOpenFilerc();
        Object objrcpath = maprcpath.get("0");
        if(objrcpath == null) {
            objrcpath = maprcpath.get("1");
        } else {
            mDialog = ProgressDialog.show(this, "", "initializing... The Application data is ready...", true);
            // The worker reads strUsePath, so it is set before the thread starts.
            strUsePath = objrcpath.toString();
            new Thread(setInitPDFOpenData).start();
        }
        // Both branches end here, so strUsePath holds the map's path in either case.
        strUsePath = objrcpath.toString();
    }

    /**
     * Created on the UI thread with the no-argument constructor, so handleMessage runs there and
     * can close the dialog. The result is identified by comparing it with the two resource
     * strings, and a failure also shows a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.getData().get("result");
            if (result.equals(getApplication().getResources().getString(R.string.filercinitsucceed))) {
                mDialog.dismiss();
            } else if (result.equals(getApplication().getResources().getString(R.string.filercinitfailure))) {
                mDialog.dismiss();
                Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.filercinitfailure), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs off the UI thread. An exception from CreateFilesRcDir leaves the path empty, which
     * counts as a failure.
     */
    private Runnable setInitPDFOpenData = new Runnable() {
        @Override
        public void run() {
            String strUseRcPath = "";
            try {
                strUseRcPath = funcrc.CreateFilesRcDir(strUsePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!strUseRcPath.equals("")) {
                MessageUtil.sendMsg(handler, "result", getApplication().getResources().getString(R.string.filercinitsucceed));
            } else {
                MessageUtil.sendMsg(handler, "result", getApplication().getResources().getString(R.string.filercinitfailure));
            }
        }
    };

    /**
     * One click listener serves every button and branches on the view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Cancel: on the main shelf and group pages it ends selection and clears every check
            // mark in itemlist. In the move page it closes without moving, and the result has no
            // itemcheck extra, which the caller reads as 0.
            if(id == R.id.tv_titlebarleft) {
                if(pageId == 0) {
                    itemCheckState = -1;
                    hideContextMenu();
                    for(int i = 0; i < itemlist.size(); i++) {
                        HashMap<String, Object> itemcheck = itemlist.get(i);
                        itemcheck.put("itemcheck", "-1");
                    }
                    fileShelfAdapter.notifyDataSetChanged();
                } else if(pageId == 1) {
                    itemCheckState = -1;
                    hideContextMenu();
                    for(int i = 0; i < itemlist.size(); i++) {
                        HashMap<String, Object> itemcheck = itemlist.get(i);
                        itemcheck.put("itemcheck", "-1");
                    }
                    fileShelfAdapter.notifyDataSetChanged();
                } else if(pageId == 2) {
                    selvirex.darkenBackground(1.0f, getWindow());
                    Intent intent = getIntent();
                    setResult(2, intent);
                    finish();
                }
            } else if(id == R.id.tv_checkitemright) {
                if(pageId == 0) {
                    String strcheckState = "-1";
                    String strrighttextcheck = getApplication().getResources().getString(R.string.checkall);
                    String strrighttextnocheck = getApplication().getResources().getString(R.string.checknone);
                    if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextnocheck))
                        strcheckState = "0";
                    else if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextcheck))
                        strcheckState = "1";

                    for(int i = 0; i < itemlistpage.size(); i++) {
                        HashMap<String, Object> itemcheck = itemlistpage.get(i);
                        if(itemcheck.get("itemparentid").toString().equalsIgnoreCase("0"))
                            itemcheck.put("itemcheck", strcheckState);
                    }
                    fileShelfAdapter.notifyDataSetChanged();

                    setTopMenuData();
                    setBottomMenuData();
                } else if(pageId == 1) {
                    String strcheckState = "-1";
                    String strrighttextcheck = getApplication().getResources().getString(R.string.checkall);
                    String strrighttextnocheck = getApplication().getResources().getString(R.string.checknone);
                    if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextnocheck))
                        strcheckState = "0";
                    else if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextcheck))
                        strcheckState = "1";

                    for(int i = 0; i < itemlistpage.size(); i++) {
                        HashMap<String, Object> itemcheck = itemlistpage.get(i);
                        if(itemcheck.get("itemparentid").toString().equalsIgnoreCase(String.valueOf(parentid)))
                            itemcheck.put("itemcheck", strcheckState);
                    }
                    fileShelfAdapter.notifyDataSetChanged();

                    setTopMenuData();
                    setBottomMenuData();
                } else if(pageId == 2) {
                    selvirex.darkenBackground(0.5f, getWindow());
                    Popaddnewgroup.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
                }
            } else if(id == R.id.edit_groupname) {
                editgroupname.setFocusable(true);
                editgroupname.setFocusableInTouchMode(true);
                editgroupname.requestFocus();
                editgroupname.requestFocusFromTouch();
            } else if(id == R.id.lly_bookmerge) {
                Intent intent = new Intent();
                intent.setClass(FileReaderMain.this, FileReaderMain.class);
                intent.putExtra("pageId", 2);
                FileReaderMain.this.startActivityForResult(intent, 2);
            } else if(id == R.id.lly_bookdel) {
                // Dims the window while the popup shows; each dismissal restores full brightness.
                selvirex.darkenBackground(0.5f, getWindow());
                checkboxdelsrc.setChecked(false);
                Popbookdel.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
            } else if(id == R.id.lly_bookdelcancel) {
                selvirex.darkenBackground(1.0f, getWindow());
                Popbookdel.dismiss();
            } else if(id == R.id.lly_bookdelok) {
                selvirex.darkenBackground(1.0f, getWindow());
                Popbookdel.dismiss();

                hideContextMenu();

                getcheckitemList();
                for(int i = 0; i < checkitemlist.size(); i++) {
                    HashMap<String, Object> itemcheck = checkitemlist.get(i);
                    if(share.contains(historyreadtip)) {
                        String strhistory = share.getString(historyreadtip, "");
                        if(!strhistory.equalsIgnoreCase("-1")) {
                            String stritemid = itemcheck.get("id").toString();
                            if(stritemid.equalsIgnoreCase(strhistory)) {
                                editor.putString(historyreadtip, "-1");
                                editor.commit();

                                updatahistorylayout(0);
                            }
                        }
                    }

                    itemlist.remove(itemcheck);
                    itemlistpage.remove(itemcheck);
                    if(checkboxdelsrc.isChecked()) {
                        String strFilepath = itemcheck.get("itempath").toString();
                        File file = new File(strFilepath);
                        if (file.exists())
                            file.delete();
                    }
                }
                // Resetting to "-1" across all of itemlist ends selection on every page that
                // shares it.
                for(int i = 0; i < itemlist.size(); i++) {
                    HashMap<String, Object> item = itemlist.get(i);
                    item.put("itemcheck", "-1");
                }

                delInvalidItem(checkitemlistparentid);

                if(itemlistpage.size() == 0 && pageId != 0) {
                    Intent intent = getIntent();
                    intent.putExtra("itemcheck", -1);
                    setResult(1, intent);
                    finish();
                } else {
                    itemCheckState = -1;
                    setTopMenuData();
                    setBottomMenuData();
                    fileShelfAdapter.notifyDataSetChanged();
                }
                bbookshelfempty();
            } else if(id == R.id.lly_bookdelhistoryok) {
                if(share.contains(historyreadtip)) {
                    editor.putString(historyreadtip, "-1");
                    editor.commit();
                }

                updatahistorydata();

                Popbookdelhistory.dismiss();
            } else if(id == R.id.lly_bookdelhistorycancel) {
                Popbookdelhistory.dismiss();
            } else if(id == R.id.lly_addnewgroupcancel) {
                selvirex.darkenBackground(1.0f, getWindow());
                Popaddnewgroup.dismiss();
            } else if(id == R.id.lly_addnewgroupok) {
                // Creates a group from the checked files. Example: with a highest id of 12 the
                // group gets 13, each checked file's parent becomes 13, and the cover 13.png is
                // built from up to four of them. The group entry is appended to itemlist, emptied
                // groups are pruned, and result 2 with itemcheck -1 ends the move.
                String strgroupname = editaddnewgroupname.getText().toString();
                if(strgroupname.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.groupnamenull), Toast.LENGTH_LONG).show();
                } else {
                    selvirex.darkenBackground(1.0f, getWindow());

                    getcheckitemList();
                    int maxitemId = getmaxid();
                    Map<String, Object> mapitemCoverPath = new HashMap<>();
                    for (int i = 0; i < itemlist.size(); i++) {
                        HashMap<String, Object> itemtmp = itemlist.get(i);
                        if (checkitemlist.indexOf(itemtmp) != -1) {
                            itemtmp.put("itemparentid", maxitemId + 1);
                        }

                        int itemparentid = Integer.valueOf(itemtmp.get("itemparentid").toString());
                        if (maxitemId + 1 == itemparentid && mapitemCoverPath.size() < 4)
                            mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                    }
                    String filemcover = func.CreatBmpFormOther(mapitemCoverPath, String.valueOf(maxitemId + 1) + ".png");

                    HashMap<String, Object> itemHashMap = func.newitemdata(
                            maxitemId + 1,
                            strgroupname,
                            FileReaderMain.this.getApplication().getResources().getString(R.string.file) + Integer.toString(maxitemId + 1),
                            filemcover,
                            "-1",
                            -1,
                            -1,
                            0,
                            0,
                            0,
                            "00.00");
                    itemlist.add(itemHashMap);

                    delInvalidItem(checkitemlistparentid);

                    Intent intent = getIntent();
                    intent.putExtra("itemcheck", -1);
                    setResult(2, intent);
                    Popaddnewgroup.dismiss();
                    finish();
                }
            } else if(id == R.id.tv_fileshelfmore) {
                // Swaps the more button for the full menu and dims the window.
                Popfileshelfmore.dismiss();
                Popfileshelfmoreietm.showAtLocation(mainview, Gravity.BOTTOM, 0, 10);
                selvirex.darkenBackground(0.5f, getWindow());
            } else if(id == R.id.lly_fileshelfimport) {
                // Import is started with request code 3, and its result rebuilds the main shelf.
                Intent intent = new Intent();
                intent.setClass(FileReaderMain.this, ImportFile.class);
                intent.putExtra("appkey", strAppkey);
                intent.putExtra("appsecret", strAppSecret);
                Popfileshelfmoreietm.dismiss();
                selvirex.darkenBackground(1.0f, getWindow());
                FileReaderMain.this.startActivityForResult(intent, 3);
            } else if(id == R.id.lly_bookshelfwifi) {
                Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.notsupport), Toast.LENGTH_LONG).show();
            } else if(id == R.id.lly_bookshelfstyle) {
                // The menu has no dismiss listener; the style popup's own listener brings back the
                // more button and the brightness.
                popbookshelfstyle.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
                Popfileshelfmoreietm.dismiss();
            } else if(id == R.id.lly_bookshelfstyleone) {
                // Style one hides the history panel and is stored, so later pages start with it.
                nhistoryreadstyle = -1;
                editor.putInt(historyreadstyle, -1);
                editor.commit();

                updatahistorylayout(2);
            } else if(id == R.id.lly_bookshelfstyletwo) {
                // Style two shows the history panel: the info view when a history id is stored,
                // and the empty view otherwise.
                nhistoryreadstyle = 1;
                editor.putInt(historyreadstyle, 1);
                editor.commit();

                if(share.contains(historyreadtip)) {
                    String strhistory = share.getString(historyreadtip, "");
                    if (!strhistory.equalsIgnoreCase("-1")) {
                        updatahistorylayout(1);
                    } else {
                        updatahistorylayout(0);
                    }
                } else {
                    updatahistorylayout(0);
                }
            } else if(id == R.id.iv_historycover) {
                // Tapping the history cover opens the file read from the database by the stored
                // id, and only while the page has entries.
                if(share.contains(historyreadtip)) {
                    String strhistory = share.getString(historyreadtip, "");
                    if(!strhistory.equalsIgnoreCase("-1")) {
                        if(itemlistpage.size() > 0) {
                            String selection = "id= ?";
                            String[] selectionArgs = {strhistory};
                            List<HashMap<String, Object>> itemlist = bookshelfdao.getDataList(selection, selectionArgs);
                            if (itemlist.size() > 0) {
                                HashMap<String, Object> item = itemlist.get(0);
                                openFile(item);
                            }
                        }
                    }
                }
            } else if(id == R.id.iv_maintoolbarpersonal) {
                Toast.makeText(getApplication(), getApplication().getResources().getString(R.string.notsupport), Toast.LENGTH_SHORT).show();
            } else if(id == R.id.iv_maintoolbarsearch) {
                // Search uses request code 5, and its result refreshes the history panel.
                Intent intent = new Intent();
                intent.setClass(FileReaderMain.this, FileSearch.class);
                intent.putExtra("coverpath", coverpath);
                intent.putExtra("appkey", strAppkey);
                intent.putExtra("appsecret", strAppSecret);
                FileReaderMain.this.startActivityForResult(intent, 5);
            }
        }
    };

    /**
     * On the IME action of the group name field, the text is saved to the group entry, the
     * keyboard is hidden and focus is dropped. Returning true consumes the action; other views
     * return false.
     */
    private TextView.OnEditorActionListener EditorActionlistener  = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(v.getId() == R.id.edit_groupname) {
                editgroupname.setFocusable(true);
                editgroupname.setFocusableInTouchMode(true);
                editgroupname.requestFocus();
                editgroupname.requestFocusFromTouch();

                for (int i = 0; i < itemlist.size(); i++) {
                    HashMap<String, Object> item = itemlist.get(i);
                    String strparentid = item.get("id").toString();

                    if (strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                        item.put("itemname", editgroupname.getText().toString());
                        itemlist.set(i, item);
                        break;
                    }
                }

                hideSoftInput(editgroupname);
                editgroupname.setFocusable(false);

                return true;
            } else
                return false;
        }
    };
}
