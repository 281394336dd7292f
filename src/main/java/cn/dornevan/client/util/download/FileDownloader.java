/*
 * Downloads one URL with several threads, each fetching a contiguous byte range into a shared file
 * sized in advance. The constructor learns the length with a HEAD request and restores per-thread
 * progress from the filedownlog table. download() starts the threads, then every 300 ms restarts
 * dead unfinished ones, saves progress and reports it, returning once every range is done.
 * Progress lives in the map data, which workers add to and the polling thread copies under the
 * same lock before writing it to the database.
 */
package cn.dornevan.client.util.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.dornevan.client.service.DBOpenHelper;
import cn.dornevan.client.util.ConnectUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 多线程文件下载器
 * <p>
 * 文件按线程数分块，各线程用HTTP Range下载自己的一块，写入saveDir下与URL同名的文件。
 * 各线程已下载的长度记在filedownlog表中，中断后再下载时从记录处继续；文件下载完成后删除记录。
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";

	private DBOpenHelper dbOpenHelper;
	private String downloadUrl;
	private File saveFile;
	/**
	 * Thread ids run from 1 to threadNum and are the keys of data and of the log rows.
	 */
	private int threadNum;
	/** 文件长度 */
	private int fileSize = 0;
	/** 已下载的长度 */
	private int downloadSize = 0;
	/** 各线程（从1开始）已下载的长度 */
	private Map<Integer, Integer> data = new HashMap<Integer, Integer>();

	/**
	 * @param downloadUrl 下载地址
	 * @param saveDir 保存的目录
	 * @param threadNum 线程数
	 * @throws Exception 取不到文件长度时
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) throws Exception {
		this.dbOpenHelper = new DBOpenHelper(context);
		this.downloadUrl = downloadUrl;
		this.threadNum = threadNum;
		// The saved name is the text after the URL's last slash, so ".../app.apk" is saved as
		// app.apk.
		this.saveFile = new File(saveDir, new File(downloadUrl).getName());

		HttpURLConnection conn = ConnectUtil.requestHttpURLConnectionByNetOrWap(downloadUrl);
		conn.setRequestMethod("HEAD");
		conn.setConnectTimeout(5000);
		// Without a 200 answer and a positive Content-Length the ranges cannot be computed, so the
		// constructor fails.
		if (conn.getResponseCode() != 200 || conn.getContentLength() <= 0) {
			throw new RuntimeException("取不到文件长度: " + downloadUrl);
		}
		fileSize = conn.getContentLength();
		conn.disconnect();

		// 有上次的下载记录且文件还在时接着下载
		Map<Integer, Integer> logData = getLogData();
		// Progress is reused only when there is one row per thread and the file still exists;
		// otherwise data stays empty and download() starts over.
		if (logData.size() == threadNum && saveFile.exists()) {
			data.putAll(logData);
			for (int length : data.values()) {
				downloadSize += length;
			}
		}
		Log.i(TAG, "fileSize:" + fileSize + " downloaded:" + downloadSize);
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 开始下载，直到文件下载完成才返回
	 * @param listener 已下载长度的侦听器
	 * @return 已下载的长度
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		// Sizing the file first lets each thread seek to its own offset and write independently.
		RandomAccessFile randomFile = new RandomAccessFile(saveFile, "rw");
		randomFile.setLength(fileSize);
		randomFile.close();
		// data has threadNum entries only when resuming. Otherwise old rows for this URL are
		// deleted and one zero row per thread is inserted, so the later updates have rows to
		// change.
		if (data.size() != threadNum) {
			deleteLogData();
			data.clear();
			for (int i = 1; i <= threadNum; i++) {
				data.put(i, 0);
			}
			saveLogData();
		}
		// Ceiling division. Example: 10 bytes over 3 threads give block 4, so thread 1 gets bytes
		// 0-3, thread 2 gets 4-7 and thread 3 gets 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			threads[i] = new DownloadThread(i + 1, block);
			threads[i].start();
		}
		boolean notFinish = true;
		while (notFinish) {
			Thread.sleep(300);
			notFinish = false;
			for (int i = 0; i < threadNum; i++) {
				if (!threads[i].finish) {
					notFinish = true;
					// 出错的线程从已下载处重新开始
					if (!threads[i].isAlive()) {
						threads[i] = new DownloadThread(i + 1, block);
						threads[i].start();
					}
				}
			}
			// Progress is saved on every pass, so an interrupted download resumes close to where
			// it stopped.
			updateLogData();
			if (listener != null) {
				listener.onDownloadSize(downloadSize);
			}
		}
		// Once all ranges are done the rows are removed, so this URL has no progress left to
		// resume from.
		deleteLogData();
		return downloadSize;
	}

	/**
	 * 线程下载了length个字节
	 */
	private synchronized void append(int threadId, int length) {
		downloadSize += length;
		data.put(threadId, data.get(threadId) + length);
	}

	/**
	 * Snapshot taken under the same lock, so the database loops iterate a map that the workers are
	 * not changing.
	 */
	private synchronized Map<Integer, Integer> copyData() {
		return new HashMap<Integer, Integer>(data);
	}

	/**
	 * Returns this URL's rows keyed by thread id; the map is empty when there is no earlier run.
	 */
	private Map<Integer, Integer> getLogData() {
		Map<Integer, Integer> logData = new HashMap<Integer, Integer>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select threadid, downlength from filedownlog where downpath=?",
				new String[] { downloadUrl });
		while (cursor.moveToNext()) {
			logData.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		return logData;
	}

	private void saveLogData() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		for (Map.Entry<Integer, Integer> entry : copyData().entrySet()) {
			db.execSQL("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
					new Object[] { downloadUrl, entry.getKey(), entry.getValue() });
		}
	}

	private void updateLogData() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		for (Map.Entry<Integer, Integer> entry : copyData().entrySet()) {
			db.execSQL("update filedownlog set downlength=? where downpath=? and threadid=?",
					new Object[] { entry.getValue(), downloadUrl, entry.getKey() });
		}
	}

	private void deleteLogData() {
		dbOpenHelper.getWritableDatabase().execSQL("delete from filedownlog where downpath=?",
				new Object[] { downloadUrl });
	}

	/**
	 * 下载一块的线程
	 */
	private class DownloadThread extends Thread {
		private int threadId;
		private int block;
		/**
		 * Volatile because this thread sets it and the polling loop reads it; it stays false when
		 * run ends with an exception, which leads to a restart.
		 */
		private volatile boolean finish = false;

		public DownloadThread(int threadId, int block) {
			this.threadId = threadId;
			this.block = block;
		}

		@Override
		public void run() {
			try {
				// Resumes inside the range: with block 4, thread 2 with 1 byte done starts at 4 *
				// 1 + 1 = 5.
				int start = block * (threadId - 1) + copyData().get(threadId);
				// The last range is cut at the end of the file: thread 3 of a 10-byte file ends at
				// min(12, 10) - 1 = 9.
				int end = Math.min(block * threadId, fileSize) - 1;
				// A range that is already complete, or empty because there are more threads than
				// bytes, skips the request and is marked finished.
				if (start <= end) {
					HttpURLConnection conn = ConnectUtil.requestHttpURLConnectionByNetOrWap(downloadUrl);
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					// The Range end is inclusive, matching end as computed above.
					conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
					InputStream inStream = conn.getInputStream();
					// Mode "rwd" writes each change to the file content straight to the storage
					// device.
					RandomAccessFile threadFile = new RandomAccessFile(saveFile, "rwd");
					threadFile.seek(start);
					byte[] buffer = new byte[8192];
					int len;
					// Each read is capped at the bytes still owed, so extra data from the server
					// cannot spill into the next thread's block.
					while (start <= end && (len = inStream.read(buffer, 0, Math.min(buffer.length, end - start + 1))) != -1) {
						threadFile.write(buffer, 0, len);
						start += len;
						// Progress is counted right after each chunk is written.
						append(threadId, len);
					}
					threadFile.close();
					inStream.close();
				}
				// True only when the whole range arrived; a stream that ended early leaves it
				// false, and the polling loop restarts the thread.
				finish = start > end;
			} catch (Exception e) {
				Log.e(TAG, "thread " + threadId, e);
			}
		}
	}
}
