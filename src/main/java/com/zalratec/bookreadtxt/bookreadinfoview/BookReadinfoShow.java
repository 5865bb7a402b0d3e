/*
 * Shows a book's outline, bookmarks and notes as three swipeable list pages and returns the page
 * the reader picks to the calling activity. onCreate sets up the tab labels and the long-press
 * menu, then starts a background thread. That thread reads the intent extras and the bookmark and
 * note stores, builds the three pages into listViews, and posts a message; the handler then
 * attaches the pages to the ViewPager. Tapping an entry or the menu's jump item finishes with
 * result code 1 and the target page in the "gopage" extra, and Back sends -1. Long-press state is
 * kept in fields that the menu's click handler reads later.
 */
package com.zalratec.bookreadtxt.bookreadinfoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalratec.bookmark.BookMarkAdapter;
import com.zalratec.ycanbookreader.R;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.fileinfo.BookNoteItemAdapter;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.importfile.ViewPagerAdapter;

public class BookReadinfoShow extends Activity {
	private LayoutInflater mInflater;
	private ViewPager vPDFViewPager;
	private DisplayMetrics dm = null;
	private TextView TvOutLineItem = null;// 目录
	private TextView TvBookMarksItem = null;// 书签
	private TextView TvNotesItem = null;// 笔记
	private View mInflaterView = null;
	private BookReadOutLineAdapter mBookReadOutLineAdapter = null;
	/**
	 * Pages in pager order: outline, bookmarks, notes. The tab clicks, the tab highlighting and
	 * the delete handler all rely on indexes 0, 1 and 2 matching this order.
	 */
	private List<View> listViews = new ArrayList<View>();
	/**
	 * The reader's current page from the intent, used to choose the outline entry to scroll to.
	 */
	private int currentPage = 0;
	private View ViewPDFoutline = null;// 目录
	private View ViewPDFbookmark = null;// 书签
	private View ViewPDFbooknote = null;// 笔记
	private PopupWindow popupWindowBottom = null;
	private TextView TvDelData = null;// 长按删除文字
	private LinearLayout llyDelData = null;// 长按删除
	private List<Map<String, Object>> MapOutLinelist = null;// 保存目录显示
	private List<Map<String, Object>> MapBookMarklist = null;// 保存书签显示
	private List<Map<String, Object>> MapBookNotelist = null;// 保存笔记显示
	private String GotoCurrpage = "";// 长按后跳转的页面
	private BookMarkDao bookMarkDao = null;
	private BookNoteDao mBookNoteDao = null;
	private String strLongClickId = null;// 长按存储每项条目的id
	/**
	 * Row position of the long-pressed item. It is used to remove that item from the list of
	 * whichever page is showing when delete is chosen.
	 */
	private int LongClickIndex = 0;
	private BookMarkAdapter mBookMarkAdapter = null;
	/**
	 * Index of the last outline entry whose page is not after currentPage; it stays 0 when no
	 * entry qualifies.
	 */
	private int CurOutLineIndex = 0;
	private String strbookId = null;
	private String strbookname = null;
	private List<String> delBookIdLists = null;
	private ParseNoteXml m_ParseNoteXml = null;
	/**
	 * OnCreate函数初始化函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏与状态栏
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(lp);
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.bookreadinfomain);
		vPDFViewPager = (ViewPager) findViewById(R.id.vp_bookreadinfo);
		// The screen width read into dm is needed by initTextViewLayout, so this must run before
		// it.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mInflater = LayoutInflater.from(this);
		mInflaterView = mInflater.inflate(R.layout.bookreadinfomain, null);
		// Each list and store is created only if still null. GetPDFInfoData later replaces the
		// outline and bookmark lists, but notes are appended to this MapBookNotelist.
		if (MapBookMarklist == null)
			MapBookMarklist = new ArrayList<Map<String, Object>>();
		if (mBookNoteDao == null)
			mBookNoteDao = new BookNoteDao(getApplicationContext());
		if (bookMarkDao == null)
			bookMarkDao = new BookMarkDao(BookReadinfoShow.this);
		if (MapOutLinelist == null)
			MapOutLinelist = new ArrayList<Map<String, Object>>();
		if (MapBookNotelist == null)
			MapBookNotelist = new ArrayList<Map<String, Object>>();
		if (m_ParseNoteXml == null)
			m_ParseNoteXml = new ParseNoteXml(getApplicationContext());
		initTextViewLayout();
		// Loading runs off the main thread, and the pager gets its adapter only when the handler
		// receives the completion message.
		new Thread(getBookInfoDataRun).start();// 获取要显示的数据
		// 长按弹出菜单
		CreatePopClickLong();
	}

	/**
	 * 获取显示条目等要显示的数据
	 */
	private Runnable getBookInfoDataRun = new Runnable() {

		@Override
		public void run() {
			getBookinfoData();
		}
	};

	public void getBookinfoData() {
		try {
			// Order matters: the data must be read before the views are built, and the pages are
			// added in the order the pager and the tab indexes expect.
			GetPDFInfoData();
			CreateOutLineView();
			listViews.add(ViewPDFoutline);
			CreateBookMarkView();
			listViews.add(ViewPDFbookmark);
			CreateBookNoteView();
			listViews.add(ViewPDFbooknote);
			// handleMessage compares against this exact string, so the two must stay identical.
			MessageUtil.sendMsg(handler, "result", "文件数据获取成功");// 发送message通知数据获取完成
		} catch (Exception e) {
			// Any failure, such as a note position that is not a number, ends loading here. Later
			// pages are not added and no message is sent, so the pager gets no adapter.
			e.printStackTrace();
		}
	}

	// 目录、书签、笔记条目及长按菜单跳转的点击监听
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.TextOutLineItem) {
				// The three tab labels jump straight to pages 0, 1 and 2.
				vPDFViewPager.setCurrentItem(0);
			} else if (id == R.id.TextBookMarksItem) {
				vPDFViewPager.setCurrentItem(1);
			} else if (id == R.id.TextNotesItem) {
				vPDFViewPager.setCurrentItem(2);
			} else if (id == R.id.bookviewinfoclicklongmenugotopage) {// 跳转
				popupWindowBottom.dismiss();
				Intent intent = getIntent();
				// GotoCurrpage was set by the last long press and must parse as an integer.
				intent.putExtra("gopage", Integer.valueOf(GotoCurrpage));
				setResult(1, intent);
				finish();
			} else if (id == R.id.bookviewinfoclicklongmenudelete) {// 删除
				popupWindowBottom.dismiss();
				// The page now showing decides which store and list the item is deleted from. Long
				// press is turned off on the outline page, so page 0 never gets here with a stored
				// item.
				int page = vPDFViewPager.getCurrentItem();
				if (page == 1) {
					bookMarkDao.delete(strLongClickId);
					// Removing by position assumes the list still matches the rows as they were at
					// the long press.
					MapBookMarklist.remove(LongClickIndex);
				} else if (page == 2) {
					mBookNoteDao.delete(strLongClickId);
					MapBookNotelist.remove(LongClickIndex);
				}
				// Every page was inflated from the same list layout, so lv_bookreadinfo finds that
				// page's own ListView, and notifying its adapter redraws it after the removal.
				ListView listView = (ListView) listViews.get(page).findViewById(R.id.lv_bookreadinfo);
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		}
	};
	// 数据获取完成后添加页面切换监听
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Expects a "result" entry in the message data.
			String result = msg.getData().get("result").toString();
			if (result.equals("文件数据获取成功")) {
				// The handler is bound to the thread that created the activity, so the pager is
				// changed only there. Page 0 matches the outline tab that initTextViewLayout
				// highlights.
				vPDFViewPager.setAdapter(new ViewPagerAdapter(listViews));
				vPDFViewPager.setCurrentItem(0);
				vPDFViewPager.setOnPageChangeListener(new OnPageItemChangeListener());
			}
		}
	};

	// 点击目录条目后返回要跳转的页面
	private AdapterView.OnItemClickListener OutLineItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The outline map's "index" value is the target page and must parse as an integer.
			String strPage = MapOutLinelist.get(position).get("index").toString();
			Intent intent = getIntent();
			intent.putExtra("gopage", Integer.valueOf(strPage));
			setResult(1, intent);
			finish();
		}
	};

	public class OnPageItemChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {

			// The selected tab is drawn red at size 21, and the other two black at 19.
			if (position == 0) {
				TvOutLineItem.setTextColor(Color.RED);
				TvOutLineItem.setTextSize(21);
				TvBookMarksItem.setTextColor(Color.BLACK);
				TvBookMarksItem.setTextSize(19);
				TvNotesItem.setTextColor(Color.BLACK);
				TvNotesItem.setTextSize(19);
			} else if (position == 1) {
				TvOutLineItem.setTextColor(Color.BLACK);
				TvOutLineItem.setTextSize(19);
				TvBookMarksItem.setTextColor(Color.RED);
				TvBookMarksItem.setTextSize(21);
				TvNotesItem.setTextColor(Color.BLACK);
				TvNotesItem.setTextSize(19);
			} else if (position == 2) {
				TvOutLineItem.setTextColor(Color.BLACK);
				TvOutLineItem.setTextSize(19);
				TvBookMarksItem.setTextColor(Color.BLACK);
				TvBookMarksItem.setTextSize(19);
				TvNotesItem.setTextColor(Color.RED);
				TvNotesItem.setTextSize(21);
			}
			// Delete reads the page now showing, so a menu left open across a page change would
			// apply the stored position to the other list.
			if (popupWindowBottom != null && popupWindowBottom.isShowing()) {
				popupWindowBottom.dismiss();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 书签、笔记条目的页码：笔记为选中文本的位置，书签为pageNum中冒号后的部分（同BookMarkAdapter的显示）
	private String getItemPage(Map<String, Object> item) {
		// Notes are told apart from bookmarks by having a "seltextpos" key.
		if (item.containsKey("seltextpos"))
			return item.get("seltextpos").toString();
		String strPage = item.get("pageNum").toString();
		// With no colon, indexOf gives -1 and substring(0) keeps the whole value: "7" stays "7",
		// and "ch:7" becomes "7".
		return strPage.substring(strPage.indexOf(":") + 1);
	}

	// 点击书签、笔记条目后返回要跳转的页面
	private AdapterView.OnItemClickListener ItemPageListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = getIntent();
			// getItemPosition returns the adapter's map for the row, so the same listener serves
			// both the bookmark list and the note list.
			intent.putExtra("gopage", Integer.valueOf(getItemPage((Map<String, Object>) parent.getItemAtPosition(position))));
			setResult(1, intent);
			finish();
		}
	};

	// 长按书签、笔记条目弹出跳转/删除菜单
	private AdapterView.OnItemLongClickListener ItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
			// The map's "id" is the store key that the delete item later passes to the DAO.
			strLongClickId = item.get("id").toString();
			LongClickIndex = position;
			GotoCurrpage = getItemPage(item);
			// The menu is anchored at the bottom of the window. Returning true stops the long
			// press from also firing the item click.
			popupWindowBottom.showAtLocation(vPDFViewPager, Gravity.BOTTOM, 0, 0);
			return true;
		}
	};

	private ListView CreateListView(View view, BaseAdapter adapter) {
		// Every page uses the same list id, so this works on any page inflated from
		// bookreadinfolist. Callers may replace the listeners set here afterwards.
		ListView listView = (ListView) view.findViewById(R.id.lv_bookreadinfo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(ItemPageListener);
		listView.setOnItemLongClickListener(ItemLongClickListener);
		return listView;
	}

	private void CreateOutLineView() {
		ViewPDFoutline = mInflater.inflate(R.layout.bookreadinfolist, null);
		if (MapOutLinelist == null)
			MapOutLinelist = new ArrayList<Map<String, Object>>();
		// 当前页所在的目录条目：页码不超过当前页的最后一条
		for (int i = 0; i < MapOutLinelist.size(); i++) {
			// With outline pages 1, 5 and 9 and currentPage 7, entries 0 and 1 qualify, so
			// CurOutLineIndex ends at 1.
			if (Integer.parseInt(MapOutLinelist.get(i).get("index").toString()) <= currentPage)
				CurOutLineIndex = i;
		}
		mBookReadOutLineAdapter = new BookReadOutLineAdapter(this, MapOutLinelist, R.layout.bookreadoutlineitem,
				new String[] { "title" }, new int[] { R.id.tv_outlinetitle }, CurOutLineIndex);
		ListView listView = CreateListView(ViewPDFoutline, mBookReadOutLineAdapter);
		// Replaces the tap listener set by CreateListView, because outline maps hold "index"
		// rather than the keys getItemPage reads. Long press is turned off so outline entries
		// can't be deleted.
		listView.setOnItemClickListener(OutLineItemListener);
		listView.setOnItemLongClickListener(null);
		// Scrolls so that the current chapter's entry is at the top of the list.
		listView.setSelection(CurOutLineIndex);
	}

	private void CreateBookMarkView() {
		ViewPDFbookmark = mInflater.inflate(R.layout.bookreadinfolist, null);
		if (MapBookMarklist == null)
			MapBookMarklist = new ArrayList<Map<String, Object>>();
		// The adapter holds the same list object that the delete handler removes from, so
		// notifyDataSetChanged shows deletions. The key order must match BookMarkAdapter's
		// formatting by index: time, page, content.
		mBookMarkAdapter = new BookMarkAdapter(this, MapBookMarklist, R.layout.bookmarkitem,
				new String[] { "createTime", "pageNum", "content" },
				new int[] { R.id.tv_bookmarktime, R.id.tv_bookmarkpage, R.id.tv_bookmarkcontent });
		CreateListView(ViewPDFbookmark, mBookMarkAdapter);
	}

	private void CreateBookNoteView() {
		ViewPDFbooknote = mInflater.inflate(R.layout.bookreadinfolist, null);
		CreateListView(ViewPDFbooknote, new BookNoteItemAdapter(this, MapBookNotelist, R.layout.booknoteitem,
				new String[] { "time", "seltextpos", "notetype", "seltext", "notes" },
				new int[] { R.id.tv_booknotetime, R.id.tv_booknotepage, R.id.tv_booknotetype, R.id.tv_booknotecontent, R.id.tv_booknotenote }));
	}

	/**
	 * GetPDFInfoData函数从intent读取数据
	 */
	@SuppressWarnings("unchecked")
	public void GetPDFInfoData() {
		// currentPage defaults to 0 when absent. The outline list read below may be null, and
		// CreateOutLineView then puts an empty list in its place.
		currentPage = getIntent().getIntExtra("currentPage", 0);
		strbookId = getIntent().getStringExtra("bookId");
		// 文件名
		strbookname = getIntent().getStringExtra("bookname");
		// 传递的目录值
		MapOutLinelist = (ArrayList<Map<String, Object>>) getIntent()
				.getSerializableExtra("outlineItems");// 目录中的内容
		MapBookMarklist = bookMarkDao.find(strbookId);
		// Copies the bookmarks in reverse: if find returns A, B, C, the list shown is C, B, A.
		if (MapBookMarklist != null) {
			List<Map<String, Object>> MapBookMarklistTmp = new ArrayList<Map<String, Object>>();
			int MapBookMarklistSize = MapBookMarklist.size();
			for (int i = 0; i < MapBookMarklistSize; i++) {
				MapBookMarklistTmp
						.add(MapBookMarklist.get(MapBookMarklistSize - 1 - i));
			}
			MapBookMarklist.clear();
			MapBookMarklist = MapBookMarklistTmp;
		}
		List<Map<String, Object>> MapBookNotelistTmp = mBookNoteDao
				.findist(strbookId);
		if (MapBookNotelistTmp != null && MapBookNotelistTmp.size() > 0) {
			Map<String, Object> mapBookNote = new HashMap<String, Object>();
			for (int i = 0; i < MapBookNotelistTmp.size(); i++) {
				mapBookNote = MapBookNotelistTmp.get(i);
				String mBookNoteDataItemTmp = mapBookNote.get("context")
						.toString();
				// The calls that follow read from the same parser object, so they return the
				// values of the note just parsed.
				m_ParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
				String strData = m_ParseNoteXml.GetXmlData();
				String strNotes = "";
				int NotesLen = strData.indexOf("<Notes>");
				if (NotesLen != -1) {
					// Cuts from the <Notes> tag to the end, then drops 7 characters at the front
					// (the opening tag) and 8 at the end (the closing tag), so "<Notes>hi</Notes>"
					// gives "hi". It assumes the text ends with that closing tag; with no opening
					// tag the notes stay empty.
					strNotes = strData.substring(NotesLen, strData.length());
					strNotes = strNotes.substring(7, strNotes.length() - 8);
				}
				Map<String, Object> mapBookNoteTmp = new HashMap<String, Object>();
				mapBookNoteTmp.put("id", mapBookNote.get("id").toString());
				mapBookNoteTmp.put("noteid", m_ParseNoteXml
						.GetAttributeValue("NoteID"));
				mapBookNoteTmp.put("seltext", m_ParseNoteXml
						.GetAttributeValue("SelText"));
				mapBookNoteTmp.put("notes", strNotes);
				// Only the first comma-separated number of SelTextPos is kept, so "35,40" gives
				// 35. A value that is not a number throws, which ends loading in getBookinfoData.
				mapBookNoteTmp.put("seltextpos", Integer
						.parseInt(m_ParseNoteXml.GetAttributeValue(
								"SelTextPos").split(",")[0]));
				mapBookNoteTmp.put("notetype", m_ParseNoteXml
						.GetAttributeValue("Type"));
				mapBookNoteTmp.put("time", m_ParseNoteXml
						.GetAttributeValue("Time"));
				MapBookNotelist.add(mapBookNoteTmp);
			}
		}
	}

	/**
	 * initTextViewLayout函数初始化目录、书签、笔记条目属性，监听
	 */
	@SuppressWarnings("unused")
	public void initTextViewLayout() {
		TvOutLineItem = (TextView) findViewById(R.id.TextOutLineItem);
		TextPaint OutLineItempaint = TvOutLineItem.getPaint();
		int OutLineItemlen = (int) OutLineItempaint.measureText(TvOutLineItem
				.getText().toString());
		TvBookMarksItem = (TextView) findViewById(R.id.TextBookMarksItem);
		TextPaint BookMarksItempaint = TvBookMarksItem.getPaint();
		int BookMarksItemlen = (int) BookMarksItempaint
				.measureText(TvBookMarksItem.getText().toString());
		TvNotesItem = (TextView) findViewById(R.id.TextNotesItem);
		TextPaint NotesItempaint = TvNotesItem.getPaint();
		int NotesItemlen = (int) NotesItempaint.measureText(TvNotesItem
				.getText().toString());
		int TextLen = OutLineItemlen + BookMarksItemlen + NotesItemlen;
		// Three labels leave four gaps. With a width of 1080 pixels and labels measuring 300 in
		// total, each label gets a left padding of 195.
		int Paddingleft = (dm.widthPixels - TextLen) / 4;
		TvOutLineItem.setPadding(Paddingleft, 0, 0, 0);
		TvBookMarksItem.setPadding(Paddingleft, 0, 0, 0);
		TvNotesItem.setPadding(Paddingleft, 0, 0, 0);
		// Starts with the outline tab highlighted, matching the pager's first page.
		TvOutLineItem.setTextColor(Color.RED);
		TvOutLineItem.setTextSize(21);
		TvOutLineItem.setOnClickListener(listener);
		TvBookMarksItem.setOnClickListener(listener);
		TvNotesItem.setOnClickListener(listener);
	}

	/**
	 * CreatePopClickLong函数创建长按弹出菜单
	 */
	private void CreatePopClickLong() {
		View layoutmenubottom = mInflater.inflate(
				R.layout.bookinfolongclickmenu, null);
		LinearLayout llyGoToPage = (LinearLayout) layoutmenubottom
				.findViewById(R.id.bookviewinfoclicklongmenugotopage);
		// Both menu items share listener, which tells them apart by view id.
		llyGoToPage.setOnClickListener(listener);
		TvDelData = (TextView) layoutmenubottom.findViewById(R.id.Tv_DelData);
		llyDelData = (LinearLayout) layoutmenubottom
				.findViewById(R.id.bookviewinfoclicklongmenudelete);
		llyDelData.setOnClickListener(listener);
		popupWindowBottom = new PopupWindow(layoutmenubottom,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindowBottom.setBackgroundDrawable(new BitmapDrawable());
		popupWindowBottom.setFocusable(true);
		// With focus and outside touch turned on, a touch outside the menu reaches the interceptor
		// below as ACTION_OUTSIDE.
		popupWindowBottom.setOutsideTouchable(true);
		popupWindowBottom.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (popupWindowBottom != null
							&& popupWindowBottom.isShowing()) {
						popupWindowBottom.dismiss();
					}
					// Outside touches are used up after the menu is dismissed, and other touches
					// pass on to the menu items.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * onKeyDown函数监听按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back returns result code 1 with -1 in "gopage", so the caller gets -1 instead of a page
		// number.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = getIntent();
			intent.putExtra("gopage", -1);
			setResult(1, intent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
