/*
 * Runs one book download per intent on the IntentService worker thread. It loads the book's row
 * from the local database, or fetches its metadata from the server and stores a new row, then
 * fetches the cover once and resumes the book file from the saved byte count. Progress travels
 * from FileUtil.writeToSD through the handler, which saves the downloaded size and rebroadcasts
 * the percentage; onDestroy broadcasts "-1" as the end marker. The handler and onDestroy read
 * strfileid and bookInfoDao, which onHandleIntent sets before any progress can arrive. Any
 * exception ends the work with only a stack trace.
 */
package com.selvirex.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selvirex.database.dao.BookInfoDao;
import com.selvirex.util.FileUtil;
import com.selvirex.util.HttpUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends IntentService {

	private static final String TAG = "DownloadService";
	private String strfileid = null; // 图书ID
	private int filetype = -1; // 图书文件类型
	private String savebookpath = "";// 存储的目录
	private BookInfoDao bookInfoDao = null;

	/** handler 广播消息 */
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that built the service, not on the download thread. It
		// reads the bundle keys that FileUtil.writeToSD fills in, and stores downloadSize as the
		// absolute byte count so a later run can resume from it.
		public void handleMessage(Message msg) {
			String downloadRate = (String) msg.getData().get("downloadRate");
			String downloadSize = (String) msg.getData().get("downloadSize");
			final String bookId = (String) msg.getData().get("fileid");
			//数据库文件大小更新
			bookInfoDao.updateDownloadsize(bookId, Long.valueOf(downloadSize));
			Log.d(TAG, "保存下载进度：--->" + downloadRate);

			sendContentBroadcast(bookId,downloadRate);
		}
	};

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Needs a "fileid" extra; without it the lookup throws, the catch below swallows it, and
	 * nothing is downloaded.
	 */
	protected void onHandleIntent(Intent intent) {
		try {
			strfileid = intent.getExtras().get("fileid").toString();
			bookInfoDao = new BookInfoDao(this);
			Map<String, Object> bookModel = bookInfoDao.findOne(strfileid);

			String strlocalcoverpath = "";
			String strurlcover = "";
			String strbookauthor = ""; // 作者
			String strbookname = "";
			String strfilepath = "";// 文件路径
			String strfiletype = "";// 文件后缀类型
			long filesize = 0;// 文件总大小
			long downloadSize = 0;// 已下载文件大小

			//当前数据库中没有，先保存数据
			if (bookModel == null) {
				// The book is unknown locally, so its metadata is fetched from the server and
				// stored before downloading.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", strfileid);
				Map<String, Object> map = HttpUtil.getMapData(this,
						"/mobile/learn/bookMessage.do", params);
				// Only a result of "1" is accepted; any other answer returns early, so only
				// onDestroy's "-1" broadcast follows.
				if (map != null && map.get("result").toString().equalsIgnoreCase("1")) {
					bookModel = (Map<String, Object>) map.get("book");
					Object objbookname = bookModel.get("name");
					if (objbookname != null){
						strbookname = objbookname.toString();
					}
					// 图片
					Object objstrcover = bookModel.get("cover");
					if (objstrcover != null) {
						strurlcover = objstrcover.toString();
						if (strurlcover.length() > 0) {
							// The local cover name is the book id plus the extension of the cover
							// URL, e.g. id "42" with ".../b.jpg" gives IMAGE_PATH + "42.jpg".
							strlocalcoverpath = FileUtil.IMAGE_PATH + strfileid + strurlcover.substring(strurlcover.lastIndexOf("."));
						}
					}

					// 作者
					Object objbookauthor = bookModel.get("author");
					if (objbookauthor != null) {
						strbookauthor = objbookauthor.toString();
					}
					// 图书文件路径
					Object objfilepath = bookModel.get("path");
					if (objfilepath != null) {
						strfilepath = objfilepath.toString();
					}
					if (!strfilepath.equalsIgnoreCase("")) {
						// Takes the extension after the last dot of the server path and maps it to
						// a type code: ".txt" 0, ".pdf" 1, ".epub" 2, else -1, which getDirByType
						// sends to the others directory.
						strfiletype = strfilepath.substring(strfilepath.lastIndexOf("."));
						if (strfiletype.equalsIgnoreCase(".txt")) {
							filetype = 0;
						} else if (strfiletype.equalsIgnoreCase(".pdf")) {
							filetype = 1;
						} else if (strfiletype.equalsIgnoreCase(".epub")) {
							filetype = 2;
						} else {
							filetype = -1;
						}
					}
					Object objfilesize = bookModel.get("fileSize");
					if (objfilesize != null) {
						filesize = Long.parseLong(objfilesize.toString());
					}
					savebookpath = FileUtil.getDirByType(filetype);
					// Storing the row makes the next run for this id take the database branch
					// instead of asking the server.
					bookInfoDao.add(strfileid, strbookname, strurlcover,
							filesize, 0L, savebookpath, String.valueOf(filetype),
							-1, 0, strbookauthor, -1, "");
				} else {
					return;
				}
			} else {//数据库中存在
				// The book is known, so the cover path, extension and directory are rebuilt from
				// the stored row, and the saved sizes are read for resuming.
				Object objcoverpath = bookModel.get("coverPath");
				if (objcoverpath != null) {
					strurlcover = objcoverpath.toString();
					if (strurlcover.length() > 0) {
						strlocalcoverpath = FileUtil.IMAGE_PATH + strfileid + strurlcover.substring(strurlcover.lastIndexOf("."));
					}
				}
				Object objfiletype = bookModel.get("fileType");
				if (objfiletype != null) {
					// Reverses the mapping used above; an unknown code leaves the extension empty
					// but still sets savebookpath.
					int nfiletype = Integer.parseInt(String.valueOf(objfiletype));
					if (nfiletype == 0) {
						strfiletype = ".txt";
					} else if (nfiletype == 1) {
						strfiletype = ".pdf";
					} else if (nfiletype == 2) {
						strfiletype = ".epub";
					}
					savebookpath = FileUtil.getDirByType(nfiletype);
				}
				if (bookModel.containsKey("fileSize")) {
					filesize = Long.parseLong(bookModel.get("fileSize").toString());
				}
				if (bookModel.containsKey("downloadSize")) {
					downloadSize = Long.parseLong(bookModel.get("downloadSize").toString());
				}
			}
			// 下载封面
			if (!new File(strlocalcoverpath).exists() && strlocalcoverpath.length() > 0) {
				// The cover is fetched only when a cover URL produced a local path and that file
				// is absent; the name passed matches strlocalcoverpath.
				writeToSD(strurlcover,strfileid
						+ strurlcover.substring(strurlcover.lastIndexOf(".")));
			}
			// For example, id "42" of type pdf gives ROOT_PATH + "books/" + "42" + ".pdf".
			String strLocalFilePath = FileUtil.ROOT_PATH + savebookpath + strfileid + strfiletype;
			// 缓存图书
			if (!new File(strLocalFilePath).exists() || filesize != downloadSize) {
				// Downloads when the file is absent or the saved size differs from the total; with
				// 3000 of 10000 bytes saved the header becomes "bytes=3000-".
				Map<String, String> header = new HashMap<String, String>();
				Map<String, Object> params = new HashMap<String, Object>();
				header.put("Range", "bytes=" + downloadSize + "-");
				params.put("header", header);
				params.put("id", strfileid);
				InputStream is = HttpUtil.getHttpInputStream(this,
						"/mobile/download/download.do", params);
				// An unknown total (0) is derived from the reply: 3000 saved plus a contentLength
				// of 7000 gives 10000, which is then stored.
				if (filesize == 0) {
					// 应答长度是从已下载位置起的剩余部分
					filesize = downloadSize + (Long) params.get("contentLength");
					// 填充图书大小
					bookInfoDao.updateFileSize(strfileid, filesize);
				}
				// writeToSD seeks to downloadSize, so the remaining bytes land right after those
				// already on disk.
				FileUtil.writeToSD(savebookpath, strfileid + strfiletype,
						strfileid, is, filesize, downloadSize, handler);
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送广播消息
	 *
	 * @param fileid
	 * @param downloadRate
	 */
	protected void sendContentBroadcast(String fileid, String downloadRate) {
		// Receivers get the book id and the percentage as a string; "-1" marks the end.
		Intent intent = new Intent();
		intent.setAction("com.ycan.reader.download.message");
		intent.putExtra("downloadRate", downloadRate);
		intent.putExtra("fileid", fileid);
		sendBroadcast(intent);
	}
	
	/**
	 * 当Service被销毁时执行的方法：发送下载结束的广播
	 */
	@Override
	public void onDestroy() {
		// Runs once the intent queue is empty and reports the last processed id as finished.
		sendContentBroadcast(strfileid, "-1");
		super.onDestroy();
	}

	/**
	 * 下载封面图片并写入SD卡
	 * 
	 * @param strurl
	 *            图片地址
	 * @param filename
	 *            保存的文件名
	 */
	private void writeToSD(String strurl, String filename) throws Exception {
		// The empty but non-null map lets HttpUtil attach the user token, which becomes an "info"
		// query parameter on an absolute cover URL.
		InputStream image = HttpUtil.getHttpInputStream(this, strurl,
				new HashMap<String, Object>());
		if (image != null) {
			int fileSize = image.available();
			// Names without a dot get ".png"; the size from available() is only passed along, and
			// the copy runs to the end of the stream.
			FileUtil.writeToSD(FileUtil.IMAGE_DIR,(filename.indexOf(".") == -1 ? filename + ".png" : filename), image, fileSize);
			image.close();
		}
	}

}
