/*
 * Lets the user pick PDF, TXT, EPUB, video and audio files from device storage and adds them to
 * the shared bookshelf list and its database, on a two-page pager: page 0 hands off to
 * CapactivityScan for a capacity scan, and page 1 browses folders by hand. getAllFiles reads a
 * folder into scanitemlist and a grid shows it; taps or select-all move file entries into
 * scanitemchecklist, while scanfileextcount counts the files that could still be imported.
 * Confirming starts the ThreadImport worker, which writes each selected file to BookShelfDao and
 * FileReaderMain.itemlist and reports to the UI through handler messages 3 (show progress) and 4
 * (finish with result 3). At start a second worker prepares the PDF library's rc directory behind
 * a progress dialog that the same handler closes. onCreate's init calls must keep their order,
 * because the storage popup's adapter uses the volume list that initLayout fills.
 */
package dravonix.com.ycanreaderfilemanage.importfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.SelviRex;
import com.selvirex.util.FileType;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.FileReaderMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.Func;

public class ImportFile extends Activity {

	private ViewPager viewpager;
	private View viewcapacityfile,viewmanualfile;
	private View viewlinecapacity,viewlinemanual;
	private LinearLayout llycapacityway,llymanualway;
	private RelativeLayout rlyimportfiletoolbarselall;
	private RelativeLayout rlyscancatalog;
	private LinearLayout llybookimportisokcancel,llybookimportisokok;
	private ImportFileListAdapter importFileListAdapter;
	/**
	 * Pages for the pager in order: index 0 is the capacity page and index 1 the manual folder
	 * page; the click, key and import code all test these indexes.
	 */
	private List<View> viewpaperlist;
	private TextView tvimportfiletoolbarselall,tvcatalog,tvbackup;
	private Button btnfilescan;
	private ImageView ivimportfiletoolbar;
	/**
	 * Each entry maps itemname, itempath, itemlen, itemType (-1 folder, 0 pdf, 1 txt, 2 epub, 3
	 * video, 4 audio), itemimported (0 or 1) and itemcheck ("0" unchecked, "1" checked, "-1"
	 * already imported and not selectable); values are compared through toString, so Integer and
	 * String forms both match.
	 */
	private List<HashMap<String, Object>> scanitemlist;//扫描的文件容量列表
	/**
	 * Holds the same map objects as scanitemlist rather than copies, so flipping itemcheck on one
	 * is seen through the other and remove(item) finds the entry.
	 */
	private List<HashMap<String, Object>> scanitemchecklist;//选中的文件容量列表
	/**
	 * Number of listed files that are supported and not yet imported; openCatalog resets it to 0
	 * and getAllFiles raises it, and it decides the select-all label and whether that bar is
	 * shown.
	 */
	private int scanfileextcount;
	private BookShelfDao bookshelfdao;
	private CheckBox checkboximportisokgroup;
	private PopupWindow popimportisok,popimporting;
	/**
	 * Set when the storage popup was just closed by an outside touch, so the tap on tv_catalog
	 * that caused that touch does not reopen it at once.
	 */
	private boolean boutTouch = false;
	private PopupWindow popmanualcatalog;
	private GridView gridviewmanualcatalog;
	private SimpleAdapter simadapter;
	private List<Map<String, Object>> liststrsdcard;//内存卡存储路径以及内存卡文件名称
	/**
	 * A second inflation of the page layout, never set as content, used only as the anchor view
	 * for showAtLocation on the popups.
	 */
	private View mainview;
	private Func func;
	private com.jalriria.Func funcrc;
	private String strrootpath;//手工扫描文件目录起始点
	/**
	 * getAllFiles lists nothing while this is true; this class only reads it, so it stays false.
	 */
	private boolean bstopscan = false;
	private String strsdcard = "";
	private SelviRex selvirex;
	/**
	 * Once started it is never cleared, so the import worker runs at most once per activity
	 * instance even if OK is tapped again.
	 */
	private Thread mThreadImport = null;
	private String strAppkey = "";
	private String strAppSecret = "";
	private String strUsePath;//采用第三方库的rc文件目录
	private ProgressDialog mDialog;//采用第三方库的rc文件加载ProgressDialog
	private int screenW, screenH;// 屏幕宽度和高度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.importfile);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mainview = getLayoutInflater().inflate(R.layout.importfile, null);// XML填充
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
		strsdcard = getApplication().getResources().getString(R.string.sdcard);
		Intent intent = this.getIntent();
		// Key and secret are passed on to CapactivityScan and to the PDF cover call during import.
		strAppkey = intent.getStringExtra("appkey");
		strAppSecret = intent.getStringExtra("appsecret");
		initopenpdfrc();
		initLayout();
		// Must run after initLayout: getmanualData inside initLayout fills liststrsdcard, which
		// the storage popup's adapter is built on.
		initGridviewManualCatalog();
		initimportingPop();
	}

	/**
	 * Helpers and lists are created only while still null, so the shared lists are never replaced
	 * under the adapters that wrap them.
	 */
	public void initLayout(){
		if(func == null){
			func = new Func(this.getApplicationContext());
		}
		if(selvirex == null){
			selvirex = new SelviRex(this.getApplicationContext());
		}
		if(scanitemlist == null){
			scanitemlist = new ArrayList<HashMap<String, Object>>();
		}
		if(viewpaperlist == null){
			viewpaperlist = new ArrayList<View>();
		}
		if(scanitemchecklist == null){
			scanitemchecklist = new ArrayList<HashMap<String, Object>>();
		}
		if(bookshelfdao == null){
			bookshelfdao = new BookShelfDao(this.getApplicationContext());
		}
		viewcapacityfile =getLayoutInflater().inflate(R.layout.importfilelist,null);
		viewpaperlist.add(viewcapacityfile);
		// Found before getmanualData runs so getAllFiles can hide the select-all bar when the
		// first folder has nothing to import; viewpager is still null then, so this first listing
		// never shows the bar.
		rlyimportfiletoolbarselall = (RelativeLayout)findViewById(R.id.rly_importfiletoolbarselall);

		tvimportfiletoolbarselall = (TextView)findViewById(R.id.tv_importfiletoolbarselall);
		tvimportfiletoolbarselall.setOnClickListener(listener);

		viewmanualfile =getLayoutInflater().inflate(R.layout.importfilelist,null);
		TextView tvcapacitybackgroundone = (TextView)viewmanualfile.findViewById(R.id.tv_capacitybackgroundone);
		tvcapacitybackgroundone.setVisibility(View.GONE);
		TextView tvcapacitybackgroundtwo = (TextView)viewmanualfile.findViewById(R.id.tv_capacitybackgroundtwo);
		tvcapacitybackgroundtwo.setVisibility(View.GONE);
		getmanualData();
		GridView gridviewimportfile = (GridView)viewmanualfile.findViewById(R.id.gridview_importfile);
		// The adapter wraps scanitemlist itself, so openCatalog refills that list in place and
		// only needs notifyDataSetChanged.
		importFileListAdapter = new ImportFileListAdapter(viewmanualfile.getContext(),scanitemlist);
		gridviewimportfile.setAdapter(importFileListAdapter);
		gridviewimportfile.setVerticalScrollBarEnabled(false);
		gridviewimportfile.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridviewimportfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> item = scanitemlist.get(position);
				int itemtype=Integer.valueOf(item.get("itemType").toString());
				if(itemtype == -1){//文件夹
					openCatalog(item.get("itempath").toString());
				}else{
					// Only an unchecked, not-yet-imported file can be checked and only a checked
					// one unchecked; imported entries carry itemcheck -1 and match neither branch,
					// so a tap on them changes nothing but the refresh.
					String stritemcheck = item.get("itemcheck").toString();
					String stritemimported = item.get("itemimported").toString();
					if(stritemcheck.equalsIgnoreCase("0") && stritemimported.equalsIgnoreCase("0")){
						scanitemchecklist.add(item);
						item.put("itemcheck", "1");
					}else if(stritemcheck.equalsIgnoreCase("1")){
						item.put("itemcheck", "0");
						scanitemchecklist.remove(item);
					}
					// Passing 1 shows the import count, e.g. importfile(2) after two files are
					// checked.
					setbtnfilescantext(1);
					settvimportfiletoolbarselalltext();
					importFileListAdapter.notifyDataSetChanged();
				}
			}
		});
		viewpaperlist.add(viewmanualfile);
		viewpager = (ViewPager)findViewById(R.id.vp_importfileway);
		ViewPagerAdapter viewpagerAdapter = new ViewPagerAdapter(viewpaperlist);
		viewpager.setOffscreenPageLimit(1);
		viewpager.setAdapter(viewpagerAdapter);
		viewpager.setCurrentItem(0);
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page 0 hides the folder bar and select-all bar, page 1 shows both; the button
				// text switches between scannow and the import count.
				if(position == 0){
					viewlinecapacity.setVisibility(View.VISIBLE);
					viewlinemanual.setVisibility(View.INVISIBLE);
					rlyscancatalog.setVisibility(View.GONE);
					rlyimportfiletoolbarselall.setVisibility(View.GONE);
					setbtnfilescantext(position);
				}else if(position == 1){
					viewlinecapacity.setVisibility(View.INVISIBLE);
					viewlinemanual.setVisibility(View.VISIBLE);
					rlyscancatalog.setVisibility(View.VISIBLE);
					rlyimportfiletoolbarselall.setVisibility(View.VISIBLE);
					setbtnfilescantext(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		ivimportfiletoolbar = (ImageView)findViewById(R.id.iv_importfiletoolbar);
		ivimportfiletoolbar.setOnClickListener(listener);
		llycapacityway = (LinearLayout)findViewById(R.id.lly_capacityway);
		llymanualway = (LinearLayout)findViewById(R.id.lly_manualway);
		llycapacityway.setOnClickListener(listener);
		llymanualway.setOnClickListener(listener);
		viewlinecapacity = findViewById(R.id.view_linecapacity);
		viewlinecapacity.setVisibility(View.VISIBLE);
		viewlinemanual = findViewById(R.id.view_linemanual);
		viewlinemanual.setVisibility(View.INVISIBLE);
		rlyscancatalog = (RelativeLayout)findViewById(R.id.rly_scancatalog);
		rlyscancatalog.setVisibility(View.GONE);
		tvcatalog = (TextView)findViewById(R.id.tv_catalog);
		// The label is the storage name string followed by the path; tv_backup later strips that
		// prefix by its length, so both must use strsdcard.
		tvcatalog.setText(strsdcard+strrootpath);
		tvcatalog.setOnClickListener(listener);
		tvbackup = (TextView)findViewById(R.id.tv_backup);
		tvbackup.setOnClickListener(listener);
		btnfilescan = (Button)findViewById(R.id.btn_filescan);
		btnfilescan.setText(getApplication().getResources().getString(R.string.scannow));
		btnfilescan.setOnClickListener(listener);
		initimportisOkPop();
	}
	private void initopenpdfrc(){
		if(funcrc == null){
			funcrc = new com.jalriria.Func(this.getApplicationContext());
		}
		// When key "0" is present the rc directory is created on a worker behind a progress
		// dialog; otherwise the path under key "1" is used as is.
		Map<String, String> maprcpath = funcrc.initOpenFilerc();
		Object objrcpath = maprcpath.get("0");
		if(objrcpath == null){
			objrcpath = maprcpath.get("1");
		}else{
			// Either message from setInitPDFOpenData dismisses this dialog.
			mDialog = ProgressDialog.show(ImportFile.this, "", "initializing... The Application data is ready...", true);
			// The worker reads strUsePath, so it is set before the thread starts.
			strUsePath = objrcpath.toString();
			new Thread(setInitPDFOpenData).start();
		}
		// This assignment covers the key "1" case; for key "0" it writes the same value again.
		strUsePath = objrcpath.toString();
	}
	/***
	 * 加载采用第三方库的rc文件接口
	 * */
	private Runnable setInitPDFOpenData = new Runnable(){
		@Override
		public void run() {
			// Stays empty if CreateFilesRcDir throws, so an exception is reported as the failure
			// message.
			String strUseRcPath = "";
			try {
				strUseRcPath = funcrc.CreateFilesRcDir(strUsePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!strUseRcPath.equals("")){
				// The handler routes any message whose what is neither 3 nor 4 to its rc result
				// branch, where these two strings are compared.
				MessageUtil.sendMsg(handler, "result", getApplication().getResources().getString(R.string.filercinitsucceed));
			}else{
				MessageUtil.sendMsg(handler, "result", getApplication().getResources().getString(R.string.filercinitfailure));
			}
		}
	};
	private void initimportisOkPop(){
		// Confirmation popup opened by the import button on page 1; its cancel and OK buttons go
		// to the shared click listener.
		View popview = getLayoutInflater().inflate(R.layout.importfileisokpop, null);
		checkboximportisokgroup = (CheckBox)popview.findViewById(R.id.checkbox_importisokgroup);
		llybookimportisokcancel = (LinearLayout)popview.findViewById(R.id.lly_bookimportisokcancel);
		llybookimportisokcancel.setOnClickListener(listener);
		llybookimportisokok = (LinearLayout)popview.findViewById(R.id.lly_bookimportisokok);
		llybookimportisokok.setOnClickListener(listener);
		popimportisok = new PopupWindow(popview,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		popimportisok.setBackgroundDrawable(new BitmapDrawable());
	}
	private void initimportingPop(){
		// Progress popup shown by handler message 3 and closed by message 4; while it shows, the
		// back key does nothing.
		View popview = getLayoutInflater().inflate(R.layout.importingpop, null);
		popimporting = new PopupWindow(popview,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		popimporting.setBackgroundDrawable(new BitmapDrawable());
	}
	/**
	 * One click handler for every clickable view here, dispatched on view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if(viewId == R.id.iv_importfiletoolbar){//返回
				Intent intent = ImportFile.this.getIntent();
				// Result code 3 is also the code used after an import; the back key instead
				// returns code 1 with back=0.
				ImportFile.this.setResult(3,intent);
				ImportFile.this.finish();
			}else if(viewId == R.id.tv_importfiletoolbarselall){//文件全选
				// Rebuilds the selection from scratch, with the current label deciding the
				// direction: with label checkall and three importable files, all three are
				// checked, the list holds 3, and the label then turns to checknone; folders and
				// imported entries are never touched.
				scanitemchecklist.clear();
				String strtext = tvimportfiletoolbarselall.getText().toString();
				for(int i = 0 ; i < scanitemlist.size() ; i++){
					HashMap<String, Object> item = scanitemlist.get(i);
					String stritemimported = item.get("itemimported").toString();
					int itemtype =Integer.valueOf(item.get("itemType").toString());
					if(stritemimported.equalsIgnoreCase("0") && itemtype != -1){
						if(strtext.equalsIgnoreCase(getApplication().getResources().getString(R.string.checknone))){
							item.put("itemcheck", "0");
						}else if(strtext.equalsIgnoreCase(getApplication().getResources().getString(R.string.checkall))){
							item.put("itemcheck", "1");
							scanitemchecklist.add(item);
						}
					}
				}
				settvimportfiletoolbarselalltext();
				setbtnfilescantext(1);
				importFileListAdapter.notifyDataSetChanged();
			}else if(viewId == R.id.lly_capacityway){
				// Unlike onPageSelected, this path leaves the folder bar and select-all bar as
				// they are.
				viewpager.setCurrentItem(0);
				int position = viewpager.getCurrentItem();
				viewlinecapacity.setVisibility(View.VISIBLE);
				viewlinemanual.setVisibility(View.INVISIBLE);
				setbtnfilescantext(position);
			}else if(viewId == R.id.lly_manualway){
				viewpager.setCurrentItem(1);
				int position = viewpager.getCurrentItem();
				viewlinecapacity.setVisibility(View.INVISIBLE);
				viewlinemanual.setVisibility(View.VISIBLE);
				setbtnfilescantext(position);
			}else if(viewId == R.id.lly_bookimportisokcancel){
				selvirex.darkenBackground(1.0f, getWindow());
				popimportisok.dismiss();
			}else if(viewId == R.id.lly_bookimportisokok){
				// OK acts only on page 1 with a selection; it closes the confirmation without
				// restoring brightness, which handler message 3 sets back to 1.0 when it shows the
				// progress popup.
				if(viewpager.getCurrentItem() == 1){
					if(scanitemchecklist.size() != 0){
						popimportisok.dismiss();
						if(mThreadImport == null){
							mThreadImport = new Thread(ThreadImport);
							mThreadImport.start();
						}
					}
				}
			}else if(viewId == R.id.btn_filescan){//文件扫描
				// Request code 1 matches the case in onActivityResult, which finishes this screen
				// when the scan reports back=1.
				if(viewpager.getCurrentItem() == 0){//手机容量扫描
					Intent intent = new Intent();   
					intent.setClass(ImportFile.this,CapactivityScan.class);
					intent.putExtra("appkey", strAppkey);
					intent.putExtra("appsecret", strAppSecret);
					ImportFile.this.startActivityForResult(intent, 1);
				}else if(viewpager.getCurrentItem() == 1){//手动路径扫描
					// With nothing selected the button does nothing on this page.
					if(scanitemchecklist.size() != 0){
						selvirex.darkenBackground(0.5f, getWindow());
						popimportisok.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
					}
				}
			}else if(viewId == R.id.tv_catalog){//手动文件目录
				// The popup is placed just below the folder bar: y is the bar's window top plus
				// its height plus 1, e.g. top 200 and height 48 give y 249.
				if (popmanualcatalog.isShowing()) {
					popmanualcatalog.dismiss();
				}else if(boutTouch == false){
					int[] mylocation = new int[2];
					rlyscancatalog.getLocationInWindow(mylocation);
					int myHeight = rlyscancatalog.getHeight();
					popmanualcatalog.showAtLocation(mainview, Gravity.NO_GRAVITY,0, mylocation[1] + myHeight + 1);
				}
				// Cleared after every tap, so only the one tap that caused a dismissal is skipped.
				boutTouch = false;
			}else if(viewId == R.id.tv_backup){//后退文件目录
				// Cutting strsdcard.length() characters from the label leaves the path, and the
				// part before its last slash is the parent, e.g. /storage/emulated/0/Books gives
				// /storage/emulated/0.
				String strcatalog =  tvcatalog.getText().toString();
				int len = strsdcard.length();
				strcatalog = strcatalog.substring(len,strcatalog.length());
				int index = strcatalog.lastIndexOf("/");
				// Only a path whose last slash is its first character, such as /storage, counts as
				// the top, so folders above the storage roots can still be reached.
				if(index == 0){
					Toast.makeText(ImportFile.this.getApplicationContext(),
							getApplication().getResources().getString(R.string.catalogtop),Toast.LENGTH_SHORT).show();
				}else{
					openCatalog(strcatalog.substring(0,index));
				}
			}
		}
	};
	/**
	 * 手动页列出目录path：替换列表，清除选中与可导入计数，路径栏显示该目录
	 * */
	private void openCatalog(String path){
		strrootpath = path;
		scanitemlist.clear();
		scanitemchecklist.clear();
		scanfileextcount = 0;
		// Button and label are refreshed before listing, while selection and count are zero, so
		// they read importfile(0) and checkall; getAllFiles then rebuilds the count.
		setbtnfilescantext(1);
		settvimportfiletoolbarselalltext();
		getAllFiles(new File(strrootpath));
		tvcatalog.setText(strsdcard+strrootpath);
		importFileListAdapter.notifyDataSetChanged();
	}
	/**
	 * Position 0 shows scannow and position 1 importfile plus the selection size, e.g.
	 * importfile(3); any other value clears the text.
	 */
	private void setbtnfilescantext(int position){
		String strText = "";
		if(position == 0){
			strText = getApplication().getResources().getString(R.string.scannow);
		}else if(position == 1){
			strText = getApplication().getResources().getString(R.string.importfile) + "(" + scanitemchecklist.size() + ")";
		}
		btnfilescan.setText(strText);
	}
	/**
	 * 设置手机扫描文件是否全选text
	 * */
	private void settvimportfiletoolbarselalltext(){
		String strtext;
		// checknone appears only when every importable file is selected and there is at least one;
		// an empty folder (0 equals 0) keeps checkall.
		if((scanitemchecklist.size() == scanfileextcount) && scanfileextcount != 0){
			strtext = getApplication().getResources().getString(R.string.checknone);
		}else{
			strtext = getApplication().getResources().getString(R.string.checkall);
		}
		tvimportfiletoolbarselall.setText(strtext);
	}

	/**
	 * The first entry from getSDCardPathEx is the manual page's starting folder; with no entry the
	 * screen shows a toast and finishes with result 3.
	 */
	private void getmanualData(){
		liststrsdcard = func.getSDCardPathEx();
		if(liststrsdcard.size() == 0){
			Toast.makeText(getApplication(),getApplication().getResources().getString(R.string.sdcardrightno), Toast.LENGTH_SHORT).show();
			Intent intent = ImportFile.this.getIntent();
			ImportFile.this.setResult(3,intent);
			ImportFile.this.finish();
		}else{
			strrootpath = liststrsdcard.get(0).get("path").toString();
			getAllFiles(new File(strrootpath));
		}
	}

	/**
	 * Its SimpleAdapter fills each cell from the cover and path keys of liststrsdcard, so this
	 * must run after getmanualData has set that list.
	 */
	private void initGridviewManualCatalog(){
		View popview = getLayoutInflater().inflate(R.layout.importfilelist, null);
		TextView tvcapacitybackgroundone = (TextView)popview.findViewById(R.id.tv_capacitybackgroundone);
		tvcapacitybackgroundone.setVisibility(View.GONE);
		TextView tvcapacitybackgroundtwo = (TextView)popview.findViewById(R.id.tv_capacitybackgroundtwo);
		tvcapacitybackgroundtwo.setVisibility(View.GONE);
		gridviewmanualcatalog = (GridView)popview.findViewById(R.id.gridview_importfile);
		String[] from={"cover", "path"};
		int[] to={R.id.iv_filecovercatalog,R.id.tv_filenamecatalog};
		simadapter = new SimpleAdapter(this,liststrsdcard,R.layout.mamualcatalogitem,from,to);
		gridviewmanualcatalog.setAdapter(simadapter);
		// Tapping a storage volume lists its root, as tapping a folder does, and closes the popup.
		gridviewmanualcatalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openCatalog(liststrsdcard.get(position).get("path").toString());
				popmanualcatalog.dismiss();
			}
		});
		popmanualcatalog = new PopupWindow(popview,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		popmanualcatalog.setBackgroundDrawable(new BitmapDrawable());
		popmanualcatalog.setOutsideTouchable(true);
		// An outside touch restores brightness, closes the popup, sets boutTouch and is consumed;
		// any other touch clears the flag and passes through.
		popmanualcatalog.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					selvirex.darkenBackground(1.0f, getWindow());
					popmanualcatalog.dismiss();
					boutTouch = true;
					return true;
				}else{
					boutTouch = false;
					return false;
				}
			}
		});
	}

	/**
	 * Lists only the direct children of root and appends to scanitemlist without clearing it, so a
	 * relist has to clear first, as openCatalog does.
	 */
	private void getAllFiles(File root) {
		// 获取文件
		File[] files = root.listFiles();
		if (files != null && !bstopscan) {
			for (File f : files) {
				HashMap<String, Object> mapfileitem = new HashMap<String, Object>();
				// Only folders that are readable and writable are listed; they are appended while
				// files are inserted at index 0, so files come first, in reverse of listFiles
				// order, and folders follow.
				if (f.isDirectory()&&f.canRead()&&f.canWrite()) {
					mapfileitem.put("itemname", f.getName());		//默认名称
					mapfileitem.put("itempath", f.getPath());		//默认路径
					mapfileitem.put("itemlen", 0);					//默认为0
					mapfileitem.put("itemType", -1);				//默认为-1表示文件夹
					mapfileitem.put("itemimported", 0);				//默认为0表示未导入
					mapfileitem.put("itemcheck", "0");				//默认为0表示未选中，-1表示不用选择
					scanitemlist.add(mapfileitem);
				} else {
					boolean bpdf,btxt,bepub,bvideo,baudio;
					bpdf = f.getName().toLowerCase().endsWith(".pdf");
					btxt = f.getName().toLowerCase().endsWith(".txt");
					bepub = f.getName().toLowerCase().endsWith(".epub");
					bvideo = baudio = false;
					// The extension is taken with its dot and in lower case, e.g. Song.MP3 gives
					// .mp3, and looked up in FileType's video and audio sets.
					int dotIndex = f.getName().toLowerCase().lastIndexOf(".");
					if(dotIndex != -1){
						String fileExt = f.getName().toLowerCase().substring(dotIndex);
						bvideo = FileType.VIDEO_EXTENSIONS.contains(fileExt);
						baudio = FileType.AUDIO_EXTENSIONS.contains(fileExt);
					}
					long filelen = f.length();// 文件大小
					// Zero-length files are left out; the name is shown without its extension, and
					// a dot is always there because every match needs one.
					if ((bpdf || btxt || bepub || bvideo || baudio) && (filelen > 0)) {
						String filename = f.getName();
						int index = filename.lastIndexOf(".");
						filename = filename.substring(0, index);
						mapfileitem.put("itemname", filename);
						mapfileitem.put("itempath", f.getPath());		//默认路径
						mapfileitem.put("itemlen", f.length());			//默认为文件值
						// Type codes follow the order of the checks, so a name matching several
						// gets the first: pdf 0, txt 1, epub 2, video 3, audio 4.
						int filetype = -1;
						if(bpdf){
							filetype = 0;
						}else if(btxt){
							filetype = 1;
						}else if(bepub){
							filetype = 2;
						}else if(bvideo){
							filetype = 3;
						}else if(baudio){
							filetype = 4;
						}
						mapfileitem.put("itemType",filetype);			//文件类型
						boolean bhasimported = false;
						// A file counts as imported when its path equals, ignoring case, an
						// itempath in FileReaderMain.itemlist.
						for(int i = 0 ; i < FileReaderMain.itemlist.size() ; i++){
							HashMap<String, Object> item = FileReaderMain.itemlist.get(i);
							String filepath = item.get("itempath").toString();
							if(filepath.equalsIgnoreCase(f.getPath())){
								bhasimported = true;
								break;
							}
						}
						if(bhasimported == false){
							mapfileitem.put("itemimported",0);			//默认为0表示未导入
							mapfileitem.put("itemcheck", "0");			//默认为0表示未选中，-1表示不用选择
							// Only not-yet-imported files are counted, matching the entries that
							// select-all can check.
							scanfileextcount ++;
						}else{
							mapfileitem.put("itemcheck", "-1");			//默认为0表示未选中，-1表示不用选择
							mapfileitem.put("itemimported",1);			//默认为1表示已导入
						}
						scanitemlist.add(0,mapfileitem);
					}
				}
			}
		}
		// With nothing importable the select-all bar is hidden. A folder listed later on the manual
		// page (the pager exists by then) shows it again when it has files to import.
		if(scanfileextcount == 0){
			if(rlyimportfiletoolbarselall != null){
				rlyimportfiletoolbarselall.setVisibility(View.GONE);
			}
		}else if(viewpager != null){
			rlyimportfiletoolbarselall.setVisibility(View.VISIBLE);
		}
	}
	/***
	 * 导入选中的文件
	 * */
	private Runnable ThreadImport = new Runnable(){
		@Override
		public void run() {
			try {
				// Runs on its own thread; the page and selection are checked again before anything
				// is written.
				if(viewpager.getCurrentItem() == 1){
					if(scanitemchecklist.size() != 0){
						// New ids continue after the largest existing id, e.g. max 7 with two
						// selected files gives ids 8 and 9.
						int maxid = getmaxid();
						/****显示导入中弹窗*/
						Message msgimporting = new Message();
						msgimporting.what = 3;
						handler.sendMessage(msgimporting);
						for(int i = 0 ; i<scanitemchecklist.size();i++){
							String coverpathtmp = "";
							HashMap<String, Object> item = scanitemchecklist.get(i);
							String strimported = item.get("itemimported").toString();
							if(strimported.equalsIgnoreCase("0")){
								// maxid is raised only for entries still marked not imported, so
								// the new ids stay consecutive.
								maxid++;
								String filetype = item.get("itemType").toString();
								if(filetype.equalsIgnoreCase("0")){//pdf文件
									Map<String, Bitmap> mapcover = PDFViewShowActivity.getpdfcover(
											item.get("itempath").toString(),strUsePath,getApplicationContext(),strAppkey,strAppSecret);
									String strcovertype = "";
									Bitmap bmpcover = null;
									// If the map has several entries, the last one iterated
									// supplies both the cover type and the bitmap.
									for(Map.Entry<String, Bitmap> m :mapcover.entrySet()){
										strcovertype = m.getKey();
										bmpcover= m.getValue();
									}
									// A returned bitmap is saved as the cover folder plus id plus
									// .png; without one, a cover is drawn from the name, type and
									// id, with the cover type passed along.
									if(bmpcover != null){
										coverpathtmp = func.getfilecoverpath() + String.valueOf(maxid) + ".png";
										func.saveBitmapToFile(coverpathtmp, bmpcover);
									}else{
										coverpathtmp = func.CreatBmpWithfileinfo(item.get("itemname").toString(),filetype,String.valueOf(maxid),strcovertype);
									}
								}else if(filetype.equalsIgnoreCase("1")){//txt文件
									coverpathtmp = func.CreatBmpWithfileinfo(item.get("itemname").toString(),filetype,String.valueOf(maxid),"");
								}else if(filetype.equalsIgnoreCase("2")){//epub文件
									coverpathtmp = func.CreatBmpWithfileinfo(item.get("itemname").toString(),filetype,String.valueOf(maxid),"");
								}else if(filetype.equalsIgnoreCase("3")){//视频文件
									coverpathtmp = func.CreatBmpWithfileinfo(item.get("itemname").toString(),filetype,String.valueOf(maxid),"");
								}else if(filetype.equalsIgnoreCase("4")){//音乐文件
									coverpathtmp = func.CreatBmpWithfileinfo(item.get("itemname").toString(),filetype,String.valueOf(maxid),"");
								}
								// Each new record goes to the database and to the shared list in
								// the same step, so getmaxid and the imported check see it on a
								// later run.
								HashMap<String, Object> newitem = func.newitemdata(maxid,item.get("itemname").toString(),item.get("itempath").toString(),
										coverpathtmp,"-1",0,Integer.valueOf(item.get("itemType").toString()),0,0,0,"00.00");
								bookshelfdao.addData(newitem);
								FileReaderMain.itemlist.add(newitem);
							}
						}
						// what=4 makes the handler close the progress popup and finish with result
						// 3.
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 导入中断时同样结束导入，返回已导入的图书
				handler.sendEmptyMessage(4);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 1:
			// Request code 1 is the capacity scan; back=1 closes this screen too with result 3,
			// and any other value stays here.
			int back = data.getExtras().getInt("back");
			if(back == 1){
				Intent intent = ImportFile.this.getIntent();
				ImportFile.this.setResult(3,intent);
				ImportFile.this.finish();
			}
			break;
		}

	}

	/**
	 * Scans the shared list for the largest id, e.g. ids 3, 7 and 5 give 7; an empty list gives 0.
	 */
	private int getmaxid(){
		int maxitemId = 0;
		for(int i = 0 ; i < FileReaderMain.itemlist.size() ; i++){
			HashMap<String, Object> item = FileReaderMain.itemlist.get(i);
			int itemid=Integer.valueOf(item.get("id").toString());
			if(maxitemId < itemid){
				maxitemId = itemid;
			}
		}
		return maxitemId;
	}
	/**
	 * 处理导入进度及rc文件初始化结果
	 * */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// result is read for every message but used only outside codes 3 and 4.
			Bundle bd = msg.getData();
			String result = (String) bd.get("result");
			if(msg.what == 3){
				// The isShowing guard keeps a repeated 3 from opening the popup twice; brightness
				// goes back to 1.0 because OK closed the dimmed confirmation without resetting it.
				if(!popimporting.isShowing()){
					popimporting.showAtLocation(mainview, Gravity.CENTER, 0, 0);//居中显示
					selvirex.darkenBackground(1.0f, getWindow());
				}
			}else if (msg.what == 4){
				popimporting.dismiss();
				Intent intent = ImportFile.this.getIntent();
				ImportFile.this.setResult(3,intent);
				ImportFile.this.finish();
			}else{
				if(result.equals(getApplication().getResources().getString(R.string.filercinitsucceed))){
					mDialog.dismiss();
				}else if(result.equals(getApplication().getResources().getString(R.string.filercinitfailure))){
					// Both results close the dialog opened in initopenpdfrc; only failure adds a
					// toast.
					mDialog.dismiss();
					Toast.makeText(ImportFile.this.getApplicationContext(),
							getApplication().getResources().getString(R.string.filercinitfailure), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key the superclass handler is not called: while the progress popup shows,
		// back does nothing; with the confirmation open it only closes it; otherwise the screen
		// finishes with result 1 and back=0.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(popimporting.isShowing()){
			}else if(popimportisok.isShowing()){
				selvirex.darkenBackground(1.0f, getWindow());
				popimportisok.dismiss();
			}else{
				Intent intent = ImportFile.this.getIntent();
				intent.putExtra("back", 0);
				ImportFile.this.setResult(1,intent);
				ImportFile.this.finish();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
}
