/*
 * Lets the user find document files on device storage and add chosen ones to the shelf. Once the
 * window gains focus, ThreadChangeUI walks each root path from getSDCardPathEx() through
 * getAllFiles on a background thread. Each non-empty .pdf, .txt or .epub file becomes a map sent
 * to handler, which appends it to scanitemlist and redraws the grid. Taps and the check-all label
 * move importable items into scanitemchecklist; confirming starts ThreadImport, which assigns ids
 * above getmaxid(), makes covers, stores each item through BookShelfDao and
 * FileReaderMain.itemlist, and finishes with result 1. Worker threads reach the views only through
 * handler messages.
 */
package dravonix.com.ycanreaderfilemanage.importfile;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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

public class CapactivityScan extends Activity {
	/**
	 * Both fields end up holding the same grid, since both are looked up by
	 * R.id.gridview_capacityscan: one receives the adapter, the other the item click listener.
	 */
	private GridView gridscanfile, gridviewcapacityscan;
	private ImportFileListAdapter scanfileAdapter;
	private PopupWindow popcapacitypop, popimportisok, popimporting;
	private TextView tvcapacityscanallcount, tvcapacityscanfiletypecount,
			tvcapacityscanstop, tv_capacityscantoolbartip,
			tvcapacityscantoolbarcheckall;
	private CheckBox checkboximportisokgroup;
	private LinearLayout llybookimportisokcancel, llybookimportisokok;
	private ImageView ivcheck;
	private Button btncapacityscanimport;
	private View mainview;
	private Func func;
	/**
	 * scanfilecount counts every file visited. scanfileextcount counts matched document files.
	 * scanfileextimportcount counts the matched files not yet on the shelf, which is the number
	 * the check-all logic compares against.
	 */
	private int scanfilecount, scanfileextcount, scanfileextimportcount,
			scanmediacount, scanpdfcount, scantxtcount, scanepubcount;
	private List<Map<String, Object>> liststrsdcard;
	private SelviRex selvirex;
	private ProgressDialog mDialog;
	private Thread mThread = null;
	private Thread mThreadImport = null;
	/**
	 * scanitemlist holds every found item and backs the grid; scanitemchecklist holds the same map
	 * objects for checked items only and is the import thread's input.
	 */
	private List<HashMap<String, Object>> scanitemlist, scanitemchecklist;
	private String strAppkey = "";
	private String strAppSecret = "";
	private BookShelfDao bookshelfdao;
	/**
	 * Set by the stop button, a touch outside the scan popup, or the back key; getAllFiles reads
	 * it on the scanning thread.
	 */
	private boolean bstopscan = false;
	/**
	 * Root path handed to getpdfcover when PDF covers are made during import.
	 */
	private String strUsePath;
	private com.jalriria.Func funcrc;
	private ImageView ivcapacityscantoolbarback;

	/**
	 * The adapter is built and the scan thread started at most once, guarded by null checks, so
	 * later focus changes do not rescan. The scan popup is shown with a 0.5f background dim while
	 * the scan runs.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (this.scanfileAdapter == null) {
				this.gridscanfile = (GridView) this
						.findViewById(R.id.gridview_capacityscan);
				this.scanfileAdapter = new ImportFileListAdapter(
						getApplicationContext(), scanitemlist);
				this.gridscanfile.setAdapter(this.scanfileAdapter);
				this.gridscanfile.setVerticalScrollBarEnabled(false);
				this.gridscanfile.setSelector(new ColorDrawable(Color.TRANSPARENT));
			}
			if (this.mThread == null) {
				this.mThread = new Thread(ThreadChangeUI);
				this.mThread.start();
				if (this.popcapacitypop != null) {
					if (!this.popcapacitypop.isShowing()) {
						this.popcapacitypop.showAtLocation(mainview,
								Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
						selvirex.darkenBackground(0.5f, getWindow());
					}
				}

			}
		}
	}

	/**
	 * initscanfilePop must run before the scan starts, because handler message 1 writes to the
	 * text views it looks up; the scan itself waits for onWindowFocusChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.importfilecapactivityscan);
		Intent intent = this.getIntent();
		strAppkey = intent.getStringExtra("appkey");
		strAppSecret = intent.getStringExtra("appsecret");

		initopenpdfrc();
		initLayout();
		initscanfilePop();
		initimportisOkPop();
		initimportingPop();

	}

	/**
	 * mainview is a second, detached inflation of the same layout and serves only as the anchor
	 * passed to showAtLocation for the popups.
	 */
	private void initLayout() {
		mainview = getLayoutInflater()
				.inflate(R.layout.importfilecapactivityscan, null);

		if (this.func == null) {
			this.func = new Func(getApplicationContext());
		}
		if (this.selvirex == null) {
			selvirex = new SelviRex(getApplicationContext());
		}

		if (this.scanitemlist == null) {
			this.scanitemlist = new ArrayList<>();
		}
		if (this.scanitemchecklist == null) {
			this.scanitemchecklist = new ArrayList<>();
		}
		if (this.bookshelfdao == null) {
			this.bookshelfdao = new BookShelfDao(getApplicationContext());
		}

		this.liststrsdcard = this.func.getSDCardPathEx();
		ivcapacityscantoolbarback = (ImageView) findViewById(R.id.iv_capacityscantoolbarback);
		ivcapacityscantoolbarback.setOnClickListener(listener);

		tv_capacityscantoolbartip = (TextView) findViewById(R.id.tv_capacityscantoolbartip);

		tvcapacityscantoolbarcheckall = (TextView) findViewById(R.id.tv_capacityscantoolbarcheckall);
		tvcapacityscantoolbarcheckall.setOnClickListener(listener);
		btncapacityscanimport = (Button) findViewById(R.id.btn_capacityscanimport);
		btncapacityscanimport.setOnClickListener(listener);

		this.gridviewcapacityscan = (GridView) this
				.findViewById(R.id.gridview_capacityscan);
		// A tap toggles an item: itemcheck "0" on an item not yet imported checks it and adds it
		// to scanitemchecklist; "1" unchecks and removes it; imported items carry "-1" and are
		// left alone.
		this.gridviewcapacityscan
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						HashMap<String, Object> item = scanitemlist
								.get(position);

						String stritemcheck = item.get("itemcheck").toString();
						String stritemimported = item.get("itemimported")
								.toString();
						if (stritemcheck.equalsIgnoreCase("0")
								&& stritemimported.equalsIgnoreCase("0")) {
							scanitemchecklist.add(item);
							item.put("itemcheck", "1");

						} else if (stritemcheck.equalsIgnoreCase("1")) {
							item.put("itemcheck", "0");
							scanitemchecklist.remove(item);

						}
						setbtncapacityscantext();
						settvcapacityscantoolbarcheckalltext();
						scanfileAdapter.notifyDataSetChanged();

					}
				});
		View importfilelistitemview = getLayoutInflater().inflate(
				R.layout.importfilelistitem, null);
		ivcheck = (ImageView) importfilelistitemview.findViewById(R.id.iv_check);

	}

	/**
	 * Button label is the import string followed by the checked count, for example "(3)" with
	 * three items checked.
	 */
	private void setbtncapacityscantext() {
		String strtext;
		strtext = getApplication().getResources().getString(
				R.string.importfile)
				+ "(" + scanitemchecklist.size() + ")";

		btncapacityscanimport.setText(strtext);

	}

	/**
	 * Shows checknone once every importable item is checked, otherwise checkall. Example: 3 files
	 * found, 1 already imported, so 2 are importable; checking both gives 2 == 2 and the label
	 * flips. The scanfileextcount test keeps an empty scan, where 0 == 0, on checkall.
	 */
	private void settvcapacityscantoolbarcheckalltext() {
		String strtext;
		if (scanitemchecklist.size() == scanfileextimportcount
				&& scanfileextcount != 0) {
			strtext = getApplication().getResources().getString(
					R.string.checknone);
		} else {
			strtext = getApplication().getResources().getString(
					R.string.checkall);
		}
		tvcapacityscantoolbarcheckall.setText(strtext);

	}

	/**
	 * initOpenFilerc() returns a map: when key "0" is present a progress dialog appears and
	 * setInitPDFOpenData runs on a new thread using that path; otherwise the value under "1" is
	 * used with no dialog or thread.
	 */
	private void initopenpdfrc() {
		if (funcrc == null) {
			funcrc = new com.jalriria.Func(getApplicationContext());
		}
		Map<String, String> maprcpath = funcrc.initOpenFilerc();
		Object objrcpath = maprcpath.get("0");
		if (objrcpath == null) {
			objrcpath = maprcpath.get("1");

		} else {

			mDialog = ProgressDialog
					.show(this,
							"",
							"initializing... The Application data is ready...",
							true);
			// The worker reads strUsePath, so it is set before the thread starts.
			strUsePath = objrcpath.toString();
			new Thread(setInitPDFOpenData).start();

		}
		strUsePath = objrcpath.toString();

	}

	// Set Init Data run on thread.
	private Runnable setInitPDFOpenData = new Runnable() {
		@Override
		public void run() {
			// Starts empty so a thrown exception is reported the same way as an empty return from
			// CreateFilesRcDir.
			String strUseRcPath = "";
			try {
				strUseRcPath = funcrc.CreateFilesRcDir(strUsePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The handler compares the "result" text it receives with these same two resource
			// strings to choose between closing the dialog and also showing a toast.
			if (!strUseRcPath.equals("")) {
				MessageUtil.sendMsg(handler, "result", getApplication()
						.getResources()
						.getString(R.string.filercinitsucceed));

			} else {
				MessageUtil.sendMsg(handler, "result", getApplication()
						.getResources()
						.getString(R.string.filercinitfailure));

			}

		}
	};

	/**
	 * Scans each storage root in order, then sends message 2 to close the scan popup.
	 */
	private Runnable ThreadChangeUI = new Runnable() {
		@Override
		public void run() {
			try {
				for (int i = 0; i < liststrsdcard.size(); i++) {
					String strfilepath = liststrsdcard.get(i).get("path")
							.toString();
					File filepath = new File(strfilepath);
					getAllFiles(filepath);

				}

				// Message 2 is sent only after every root is walked or the stop flag cut the walk
				// short.
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// This Handler Can Change UI
	private Handler handler = new Handler() {
		// Dispatch on msg.what: 1 is a scan update (with or without a found item), 2 ends the
		// scan, 3 shows the importing popup, 4 ends the import and closes the activity, and any
		// other value carries the startup setup result.
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String result = (String) data.get("result");
			// getAllFiles sends message 1 for each file visited; only those for matched files
			// carry an item map in obj, but every one refreshes the counters.
			if (msg.what == 1) {
				if (msg.obj != null) {
					scanitemlist.add((HashMap<String, Object>) msg.obj);
				}
				tv_capacityscantoolbartip.setText(getApplication()
						.getResources().getString(R.string.scanresult)
						+ "("
						+ scanfileextcount + ")");
				tvcapacityscanfiletypecount
						.setText(getApplication().getResources().getString(
								R.string.find)
								+ ":TXT("
								+ scantxtcount
								+ ")PDF("
								+ scanpdfcount
								+ ")EPUB("
								+ scanepubcount
								+ ")MEDIA(" + scanmediacount + ")");
				tvcapacityscanallcount.setText(getApplication().getResources()
						.getString(R.string.scanning)
						+ scanfilecount
						+ getApplication().getResources().getString(
								R.string.filecount));
				// scanitemlist is already the adapter's list, so setItemlist mainly precedes the
				// redraw.
				if (scanitemlist != null && scanitemlist.size() > 0) {
					scanfileAdapter.setItemlist(scanitemlist);
					scanfileAdapter.notifyDataSetChanged();
				}

			} else if (msg.what == 2) {
				tv_capacityscantoolbartip.setText(getApplication()
						.getResources().getString(R.string.scanresult)
						+ "("
						+ scanfileextcount + ")");
				selvirex.darkenBackground(1f, getWindow());
				popcapacitypop.dismiss();
				// With nothing importable, the check-all label would have nothing to act on, so it
				// is hidden.
				if (scanfileextimportcount == 0) {
					tvcapacityscantoolbarcheckall.setVisibility(View.GONE);
				} else {
					tvcapacityscantoolbarcheckall.setVisibility(View.VISIBLE);
				}

			} else if (msg.what == 3) {
				if (!popimporting.isShowing()) {
					popimporting.showAtLocation(mainview, Gravity.CENTER, 0, 0);

					selvirex.darkenBackground(1f, getWindow());
				}

			} else if (msg.what == 4) {
				// Result extra "back" is 1 here and 0 on a plain exit, letting the caller tell an
				// import from a cancel.
				popimporting.dismiss();
				Intent intent = getIntent();
				intent.putExtra("back", 1);
				CapactivityScan.this.setResult(1, intent);
				CapactivityScan.this.finish();

			} else {
				// The result is matched against the same resource strings setInitPDFOpenData
				// sends. Either closes the progress dialog; failure also shows a toast.
				if (result.equals(getApplication().getResources().getString(
						R.string.filercinitsucceed))) {
					mDialog.dismiss();

				} else if (result.equals(getApplication().getResources()
						.getString(R.string.filercinitfailure))) {
					mDialog.dismiss();
					Toast.makeText(
							getApplicationContext(),
							getApplication().getResources().getString(
									R.string.filercinitfailure),
							Toast.LENGTH_SHORT).show();

				}
			}
		}

	};

	/**
	 * Closing the scan popup by a touch outside it also sets bstopscan, so dismissal and stopping
	 * the scan go together.
	 */
	private void initscanfilePop() {
		View popview = getLayoutInflater()
				.inflate(R.layout.capacityscanpop, null);
		tvcapacityscanallcount = (TextView) popview
				.findViewById(R.id.tv_capacityscanallcount);
		tvcapacityscanfiletypecount = (TextView) popview
				.findViewById(R.id.tv_capacityscanfiletypecount);

		tvcapacityscanstop = (TextView) popview
				.findViewById(R.id.tv_capacityscanstop);
		tvcapacityscanstop.setOnClickListener(listener);
		this.popcapacitypop = new PopupWindow(popview,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.popcapacitypop.setBackgroundDrawable(new BitmapDrawable());
		this.popcapacitypop.setOutsideTouchable(true);
		popcapacitypop.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					selvirex.darkenBackground(1f, getWindow());
					popcapacitypop.dismiss();
					bstopscan = true;
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Confirmation popup; its OK area starts the import and its cancel area only closes it.
	 */
	private void initimportisOkPop() {
		View popview = getLayoutInflater()
				.inflate(R.layout.importfileisokpop, null);
		checkboximportisokgroup = (CheckBox) popview
				.findViewById(R.id.checkbox_importisokgroup);
		llybookimportisokcancel = (LinearLayout) popview
				.findViewById(R.id.lly_bookimportisokcancel);
		llybookimportisokcancel.setOnClickListener(listener);
		llybookimportisokok = (LinearLayout) popview
				.findViewById(R.id.lly_bookimportisokok);
		llybookimportisokok.setOnClickListener(listener);
		this.popimportisok = new PopupWindow(popview,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.popimportisok.setBackgroundDrawable(new BitmapDrawable());

	}

	/**
	 * Shown by message 3 for the whole import and dismissed by message 4; while it shows, the back
	 * key is ignored.
	 */
	private void initimportingPop() {

		View popview = getLayoutInflater().inflate(R.layout.importingpop, null);

		this.popimporting = new PopupWindow(popview,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.popimporting.setBackgroundDrawable(new BitmapDrawable());

	}

	/**
	 * Depth-first walk; listFiles() returns null for unreadable entries, which are skipped.
	 */
	private void getAllFiles(File root) throws InterruptedException {
		File files[] = root.listFiles();
		// The stop flag is read only on entry, so a directory already being listed still finishes
		// its plain files, while subdirectories entered afterwards return at once.
		if (files != null && bstopscan != true) {
			for (File f : files) {
				if (f.isDirectory()) {
					getAllFiles(f);
				} else {
					boolean bpdf = f.getName().toLowerCase().endsWith(".pdf");
					boolean btxt = f.getName().toLowerCase().endsWith(".txt");
					boolean bepub = f.getName().toLowerCase().endsWith(".epub");
					boolean bvideo = false;
					boolean baudio = false;

					int dotIndex = f.getName().toLowerCase().lastIndexOf(".");
					if (dotIndex != -1) {
						String fileExt = f.getName().toLowerCase()
								.substring(dotIndex);
						bvideo = FileType.VIDEO_EXTENSIONS.contains(fileExt);
						baudio = FileType.AUDIO_EXTENSIONS.contains(fileExt);

					}

					long filelen = f.length();

					if (bpdf == true || btxt == true || bepub == true) {
						if (filelen > 0) {
							HashMap<String, Object> mapfileitem = new HashMap<String, Object>();

							String filename = f.getName();
							// The name always has a dot here since it matched an extension;
							// "Notes.v2.pdf" becomes "Notes.v2".
							int index = filename.lastIndexOf(".");
							filename = filename.substring(0, index);

							mapfileitem.put("itemname", filename);
							mapfileitem.put("itempath", f.getPath());
							mapfileitem.put("itemlen", f.length());

							int filetype = -1;
							if (bpdf == true) {
								filetype = 0;
								scanpdfcount = scanpdfcount + 1;

							} else if (btxt == true) {
								filetype = 1;
								scantxtcount = scantxtcount + 1;

							} else if (bepub == true) {
								filetype = 2;
								scanepubcount = scanepubcount + 1;
							} else if (bvideo == true) {
								filetype = 3;
								scanmediacount = scanmediacount + 1;

							} else if (baudio == true) {
								filetype = 4;
								scanmediacount = scanmediacount + 1;

							}

							mapfileitem.put("itemType", filetype);

							// Already imported means a case-insensitive path match with an item on
							// the shelf list.
							boolean bhasimported = false;
							for (int i = 0; i < FileReaderMain.itemlist.size(); i++) {

								HashMap<String, Object> item = FileReaderMain.itemlist
										.get(i);
								String filepath = item.get("itempath")
										.toString();
								if (filepath.equalsIgnoreCase(f.getPath())) {
									bhasimported = true;
									break;

								}

							}
							// Imported items get itemcheck "-1" so taps and check-all skip them,
							// and they are not counted as importable.
							if (bhasimported == false) {
								mapfileitem.put("itemimported", 0);
								mapfileitem.put("itemcheck", "0");
								scanfileextimportcount = scanfileextimportcount + 1;

							} else {
								mapfileitem.put("itemcheck", "-1");
								mapfileitem.put("itemimported", 1);

							}

							// The list is the grid adapter's, so the item is added on the UI
							// thread (message 1).
							handler.obtainMessage(1, mapfileitem).sendToTarget();
							scanfileextcount = scanfileextcount + 1;

						}

					}
					// The short sleep paces the scan so the UI thread can keep up with one message
					// per file.
					Thread.sleep(5);

					Message CountMsg = new Message();
					CountMsg.what = 1;
					scanfilecount = scanfilecount + 1;
					handler.sendMessage(CountMsg);

				}

			}

		}

	}

	/**
	 * Runs once the user confirms; message 3 shows the importing popup before any work starts.
	 */
	private Runnable ThreadImport = new Runnable() {
		@Override
		public void run() {
			try {
				int maxid;
				// New ids continue above the largest existing one. Example: shelf ids 3 and 7 give
				// checked items 8 and 9 in list order.
				maxid = getmaxid();
				Message msgimporting = new Message();
				msgimporting.what = 3;
				handler.sendMessage(msgimporting);
				for (int i = 0; i < scanitemchecklist.size(); i++) {

					String coverpathtmp = "";
					HashMap<String, Object> item = scanitemchecklist.get(i);
					String strimported = item.get("itemimported").toString();
					if (strimported.equalsIgnoreCase("0")) {
						maxid = maxid + 1;
						String filetype = item.get("itemType").toString();
						if (filetype.equalsIgnoreCase("0")) {
							// getpdfcover returns a map; the loop keeps the last entry's key and
							// bitmap. A bitmap is saved as the cover PNG named by the id,
							// otherwise a cover is generated from the name, type and that key.
							Map<String, Bitmap> mapcover = PDFViewShowActivity
									.getpdfcover(
											item.get("itempath").toString(),
											strUsePath, getApplicationContext(),
											strAppkey, strAppSecret);

							String strcovertype = "";
							Bitmap bmpcover = null;
							for (Map.Entry<String, Bitmap> m : mapcover
									.entrySet()) {
								strcovertype = m.getKey();
								bmpcover = m.getValue();
							}
							if (bmpcover != null) {
								coverpathtmp = func.getfilecoverpath()
										+ String.valueOf(maxid) + ".png";
								func.saveBitmapToFile(coverpathtmp, bmpcover);

							} else {
								coverpathtmp = func.CreatBmpWithfileinfo(item
										.get("itemname").toString(), filetype,
										String.valueOf(maxid), strcovertype);

							}

						} else if (filetype.equalsIgnoreCase("1")) {

							coverpathtmp = func.CreatBmpWithfileinfo(item.get(
									"itemname").toString(), filetype,
									String.valueOf(maxid), "");

						} else if (filetype.equalsIgnoreCase("2")) {
							coverpathtmp = func.CreatBmpWithfileinfo(item.get(
									"itemname").toString(), filetype,
									String.valueOf(maxid), "");

						} else if (filetype.equalsIgnoreCase("3")) {
							coverpathtmp = func.CreatBmpWithfileinfo(item.get(
									"itemname").toString(), filetype,
									String.valueOf(maxid), "");

						} else if (filetype.equalsIgnoreCase("4")) {
							coverpathtmp = func.CreatBmpWithfileinfo(item.get(
									"itemname").toString(), filetype,
									String.valueOf(maxid), "");

						}

						// Adding to FileReaderMain.itemlist as well as the database means later
						// scans mark this file as imported and later getmaxid calls see its id.
						HashMap<String, Object> newitem = func.newitemdata(
								maxid, item.get("itemname").toString(), item
										.get("itempath").toString(),
								coverpathtmp, "-1", 0,

								Integer.valueOf(item.get("itemType").toString()),
								0, 0, 0, "00.00");
						bookshelfdao.addData(newitem);
						FileReaderMain.itemlist.add(newitem);

					}

				}
				Message msg = new Message();
				msg.what = 4;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// An import cut short still ends, returning what was imported.
				handler.sendEmptyMessage(4);
			}
		}
	};

	/**
	 * One listener serves the toolbar, the scan popup, the confirmation popup and the import
	 * button, switching on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.tv_capacityscantoolbarcheckall) {// 全选
				// Check-all rebuilds the checked list from scratch and reads the current label to
				// decide: checknone unchecks every importable item, checkall checks and adds each
				// of them.
				scanitemchecklist.clear();

				String strtext = tvcapacityscantoolbarcheckall.getText()
						.toString();
				for (int i = 0; i < scanitemlist.size(); i++) {
					HashMap<String, Object> item = scanitemlist.get(i);
					if (item.get("itemimported").toString()
							.equalsIgnoreCase("0")) {
						if (strtext
								.equalsIgnoreCase(getApplication()
										.getResources().getString(
												R.string.checknone))) {
							item.put("itemcheck", "0");

						} else if (strtext
								.equalsIgnoreCase(getApplication()
										.getResources().getString(
												R.string.checkall))) {
							item.put("itemcheck", "1");
							scanitemchecklist.add(item);
						}

					}

				}
				settvcapacityscantoolbarcheckalltext();
				setbtncapacityscantext();

				scanfileAdapter.notifyDataSetChanged();

			} else if (id == R.id.iv_capacityscantoolbarback) {
				Intent intent = getIntent();
				intent.putExtra("back", 0);
				CapactivityScan.this.setResult(1, intent);
				CapactivityScan.this.finish();

			} else if (id == R.id.tv_capacityscanstop) {

				// Same effect as touching outside the scan popup: restore the background, close it
				// and stop the scan.
				selvirex.darkenBackground(1f, getWindow());
				popcapacitypop.dismiss();
				bstopscan = true;
			}

			else if (id == R.id.lly_bookimportisokcancel) {

				selvirex.darkenBackground(1f, getWindow());
				popimportisok.dismiss();

			} else if (id == R.id.lly_bookimportisokok) {

				if (scanitemchecklist.size() != 0) {
					popimportisok.dismiss();

					// mThreadImport is never cleared, so the import can start only once per
					// activity.
					if (mThreadImport == null) {
						mThreadImport = new Thread(ThreadImport);
						mThreadImport.start();

					}

				}

			} else if (id == R.id.btn_capacityscanimport) {

				// The confirmation popup opens only when at least one item is checked.
				if (scanitemchecklist.size() != 0) {
				   selvirex.darkenBackground(0.5f, getWindow());
					popimportisok.showAtLocation(mainview, Gravity.BOTTOM
							| Gravity.RIGHT, 0, 0);


				}

			}

		}

	};

	/**
	 * Parses each shelf item's "id" as an int and returns the largest, or 0 for an empty shelf so
	 * the first new id is 1.
	 */
	private int getmaxid() {

		int maxitemId = 0, itemid;
		for (int i = 0; i < FileReaderMain.itemlist.size(); i++) {
			itemid = Integer.valueOf(FileReaderMain.itemlist.get(i).get("id")
					.toString());
			if (maxitemId < itemid) {
				maxitemId = itemid;
			}
		}

		return maxitemId;
	}

	/**
	 * Back closes the topmost popup first: the scan popup, which also stops the scan, then the
	 * confirmation popup; with neither showing it exits with "back" 0.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {// 返回
			// During an import back is swallowed: false is returned without calling super.
			if (popimporting.isShowing()) {
				return flag;
			} else {
				if (popcapacitypop.isShowing()) {
					selvirex.darkenBackground(1f, getWindow());
					popcapacitypop.dismiss();
					bstopscan = true;

				} else if (popimportisok.isShowing()) {
					selvirex.darkenBackground(1f, getWindow());
					popimportisok.dismiss();

				} else {
					Intent intent = getIntent();
					intent.putExtra("back", 0);
					CapactivityScan.this.setResult(1, intent);
					CapactivityScan.this.finish();
				}

			}
		}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}
}
