/*
 * Builds the app's storage paths under external storage and writes HTTP streams into files there.
 * Each writer first resolves the name through resolveInDir, which rejects names whose canonical
 * path leaves the target directory, then copies in 4 KB chunks through a RandomAccessFile. The
 * resumable writers seek to the byte count already saved and post a progress Bundle to a Handler
 * through MessageUtil whenever the whole percentage rises, while the plain writer writes from
 * offset 0. checkSDCanDownload gates downloads on a mounted, writable card with more than 100 MB
 * free.
 */
package com.selvirex.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.selvirex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class FileUtil {
	private static final String TAG = "FileUtil";
	/**
	 * ROOT_PATH and every *_PATH constant derive from this at class load; the *_DIR values end in
	 * "/" so they can be concatenated directly.
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory()+ "/Android/data/" + "com.ycan.pmbag";
	public static final String ROOT_PATH = SDPATH + "/data/";
	public static final String BOOK_DIR = "books/";
	public static final String IMAGE_DIR = "images/";
	public static final String HEAD_DIR = "head/";
	public static final String SCHOOL_DIR = "schools/";
	private static final String OTHER_DIR = "others/";
	public static final String BOOK_PATH = ROOT_PATH + BOOK_DIR;
	public static final String IMAGE_PATH = ROOT_PATH + IMAGE_DIR;
	public static final String HEAD_PATH = ROOT_PATH + HEAD_DIR;
	public static final String SCHOOL_PATH = ROOT_PATH + SCHOOL_DIR;

	/**
	 * 返回全路径
	 * 
	 * @param path
	 * @param fileId
	 * @param fileType
	 * @return
	 */
	public static String getFileFullPath(String path, String fileId,String fileType) {
		// Unlike the writers, this inserts "/" and "." itself, so arguments come without them:
		// ("books", "42", "pdf") gives ROOT_PATH + "books//42.pdf".
		String fullPath = ROOT_PATH + path + "/" + fileId + "." + fileType;
		return fullPath;
	}

	/**
	 * 返回保存目录下的文件，文件必须位于该目录内
	 */
	private static File resolveInDir(String dir, String filename) throws IOException {
		// Canonical paths resolve ".." and links. Appending the separator stops a sibling such as
		// "books2" from matching the prefix "books", and a name like "../x" throws the IOException
		// that the writers catch before returning false.
		File base = new File(ROOT_PATH + dir);
		File file = new File(ROOT_PATH + dir + "/" + filename);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("invalid file name: " + filename);
		}
		return file;
	}

	/**
	 * 写入SD卡
	 * 
	 * @return
	 */
	public static boolean writeToSD(String dir, String filename,String fileid, InputStream is, long fileSize,long downloadSize, Handler handler) {
		try {
			File file = resolveInDir(dir, filename);
			// 目标文件不存在时，先确保保存目录存在
			if (!file.exists()) {
				// 1.建立原始数据保存目录
				File tempsdPathDir = new File(ROOT_PATH + dir);
				// Only checked when the file is missing, since an existing file implies its
				// directory exists.
				if (!tempsdPathDir.exists())// 目录不存在，创建
					tempsdPathDir.mkdirs();
			}
			// 2.从已下载的位置继续写入文件
			try (RandomAccessFile rFile = new RandomAccessFile(file, "rw")) {
				// Starting at 0 means the first message goes out at 1%.
				int oldPercent = 0;
				byte[] buf = new byte[1024 * 4];
				// Mode "rw" keeps the existing content and creates the file if needed; seeking
				// past the saved bytes makes a resumed write continue after them.
				rFile.seek(downloadSize);
				int len = 0;
				while ((len = is.read(buf)) != -1) {
					rFile.write(buf, 0, len);
					downloadSize = downloadSize + len;
					if (handler != null) {
						// Uses the absolute count, e.g. 5000 of 10000 gives 50, and posts only
						// when the whole percentage grows, not on every chunk.
						int percent = (int) ((downloadSize * 100l) / fileSize);
						if (percent > oldPercent) {
							Log.d(TAG, "downloadSiz/fileSize ---->" + downloadSize
									+ "/ " + fileSize);
							oldPercent = percent;
							Bundle data = new Bundle();
							data.putString("fileid", fileid);
							data.putString("downloadRate", String.valueOf(percent));
							// Sent as the absolute byte count so the receiver can store it as the
							// resume point.
							data.putString("downloadSize", String.valueOf(downloadSize));
							// 发送消息
							MessageUtil.sendMsg(handler, data);
						}
					}
				}
			}
			// The input stream is left open; the caller closes it.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 写入SD卡
	 * 
	 * @return
	 */
	public static boolean writeToSD(String dir, String filename, InputStream is, int fileSize) {
		try {
			File file = resolveInDir(dir, filename);
			// Unlike the resumable writers, this checks for the directory on every call.
			File tempsdPathDir = new File(ROOT_PATH + dir);
			if (!tempsdPathDir.exists())// 目录不存在，创建
				tempsdPathDir.mkdirs();
			try (RandomAccessFile rFile = new RandomAccessFile(file, "rw")) {
				byte[] buf = new byte[1024 * 4];
				int len = 0;
				// Writes from the start of the file, so an existing file is overwritten in place.
				rFile.seek(0);
				while ((len = is.read(buf)) != -1) {
					rFile.write(buf, 0, len);
				}
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取目录
	 * 
	 * @param type
	 * @return
	 */
	public static String getDirByType(int type) {
		// Types 0, 1 and 2 share books/; every other value, including -1, maps to others/.
		String dirbook = "";
		switch (type) {
		case 0:
			dirbook = BOOK_DIR;
			break;
		case 1:
			dirbook = BOOK_DIR;
			break;
		case 2:
			dirbook = BOOK_DIR;
			break;
		default:
			dirbook = OTHER_DIR;
			break;
		}
		return dirbook;
	}

	/**
	 * 写入Sd卡
	 * 
	 * @return
	 */
	public static boolean writeMediaToSD(String dir, String filename,String bookId, String mediaId, InputStream is,long fileSize, long downloadSize, Handler handler) {
		try {
			// Same flow as the resumable writeToSD, except that the progress bundle carries both
			// bookId and mediaId.
			File file = resolveInDir(dir, filename);
			// 目标文件不存在时，先确保保存目录存在
			if (!file.exists()) {
				// 1.建立原始数据保存目录
				File tempsdPathDir = new File(ROOT_PATH + dir);
				if (!tempsdPathDir.exists())// 目录不存在，创建
					tempsdPathDir.mkdirs();
			}
			// 2.从已下载的位置继续写入文件
			try (RandomAccessFile rFile = new RandomAccessFile(file, "rw")) {
				int oldPercent = 0;
				byte[] buf = new byte[1024 * 4];
				rFile.seek(downloadSize);
				int len = 0;
				while ((len = is.read(buf)) != -1) {
					rFile.write(buf, 0, len);
					downloadSize = downloadSize + len;
					if (handler != null) {
						int percent = (int) ((downloadSize * 100l) / fileSize);
						if (percent > oldPercent) {
							Log.d(TAG, "downloadSiz/fileSize ---->" + downloadSize + "/ " + fileSize);
							oldPercent = percent;
							Bundle data = new Bundle();
							data.putString("bookId", bookId);
							data.putString("mediaId", mediaId);
							data.putString("downloadRate", String.valueOf(percent));
							data.putString("downloadSize",String.valueOf(downloadSize));
							// 发送消息
							MessageUtil.sendMsg(handler, data);
						}
					}
				}
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 判断SD卡可用性
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkSDCanDownload(Context context) {
		// The message starts as the no-card text and changes only when the card is writable but
		// short of space. A toast is shown on any failure, so this belongs on the UI thread.
		boolean canload = false;
		String msg = context.getResources().getString(R.string.noavailablesd);
		// 首先判断sd卡是否可用
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = new File(SDPATH);
			if (f.canWrite()) {
				// getSDFreeSize reports megabytes, so the threshold is 100 MB.
				if (getSDFreeSize() > 100) {
					canload = true;
				} else {
					msg = context.getResources().getString(R.string.sdnoenough);
				}
			}
		}
		if (!canload) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		return canload;
	}
	
	/**
	 * 返回sd卡上的可用空间
	 * 
	 * @return SD卡可用空间 单位是M
	 */
	private static long getSDFreeSize() {

		// 取得SD卡文件路径
		StatFs sf = new StatFs(SDPATH);
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		// 空闲的数据块的数量
		long freeBlocks = sf.getAvailableBlocks();
		// 返回SD卡空闲大小，单位MB
		return (freeBlocks * blockSize) / 1024 / 1024;

	}
	
	/**
	 * 下载图片并写入SD卡
	 * 
	 * @param context
	 * @param url
	 * @return 图片的本地路径，下载失败时为null
	 */
	public static String downloadImage(Context context, String url) throws Exception {
		String imgPath = null;
		InputStream image = HttpUtil.getHttpInputStream(context, url,new HashMap<String, Object>());
		if (image != null) {
			int fileSize = image.available();
			// The file name is the last URL path segment, e.g. ".../img/a.png" gives "a.png"; the
			// method returns null when no stream arrives or the write fails.
			String filename = url.substring(url.lastIndexOf("/") + 1);
			//写入文件
			if (FileUtil.writeToSD(FileUtil.IMAGE_DIR, filename, image, fileSize)) {
				imgPath = FileUtil.IMAGE_PATH + filename;
			}
		}
		return imgPath;
	}
}
