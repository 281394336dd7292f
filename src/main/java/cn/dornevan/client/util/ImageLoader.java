/*
 * Loads bitmaps by URL through a memory cache, then a copy saved on external storage, and finally
 * a background download. The memory cache has two levels: an access-ordered map holding at most
 * ten strong references, and a concurrent map of soft references that receives entries evicted
 * from the first level. Each loadImage call restarts a ten-second timer on a Handler, and if no
 * further call arrives in that time both levels are emptied. A download runs in an AsyncTask and
 * saves the image as a PNG on external storage. It then stores the image in the first level and
 * hands it to the caller's callback, while loadImage itself has already returned null.
 */
package cn.dornevan.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

	private final static String MSG = "-----------------";

	private final static String TAG = "ImageLoader";

	/**
	 * Upper bound on strong entries in the first level; the eleventh put evicts the least recently
	 * accessed entry.
	 */
	private final static int MAX_CAPACITY = 10;

	private HashMap<String, Bitmap> mFirstLevelCache;

	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache;

	static private final long DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds

	/**
	 * Posted by resetPurgeTimer and run on the thread of the Handler, which is bound to the thread
	 * that constructed this loader.
	 */
	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			clear();
		}
	};
	/**
	 * clears both caches once the loader has not been used for
	 * DELAY_BEFORE_PURGE milliseconds, in order to release the used memory
	 */
	private Handler mPurgeHandler = new Handler();

	public ImageLoader() {
		// accessOrder true keeps entries ordered from least to most recently used, so the eldest
		// entry handed to removeEldestEntry is the least recently used, not the first inserted.
		mFirstLevelCache = new LinkedHashMap<String, Bitmap>(
				MAX_CAPACITY / 2, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				// 当第一级缓存容量大于最大缓存数，删除缓存中最老的元素，将它复制到第二级pool中
				if (size() > MAX_CAPACITY) {
					// 将最老的元素放入pool中
					mSecondLevelCache.put(eldest.getKey(),
							new SoftReference<Bitmap>(eldest.getValue()));
					// Returning true makes LinkedHashMap drop the entry after the put; it was
					// already copied into the second level, so it stays reachable until the
					// collector clears the soft reference.
					return true;
				}
				return false;
			}
		};
		// The anonymous map above refers to this field before it is assigned; that works because
		// removeEldestEntry only runs on put, which happens after construction.
		mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
				MAX_CAPACITY / 2);

	}

	private void resetPurgeTimer() {
		mPurgeHandler.removeCallbacks(mClearCache); // 每次开始都要移除掉原来的，避免重复执行
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	/**
	 * 清除缓存
	 */
	private void clear() {
		mFirstLevelCache.clear();
		mSecondLevelCache.clear();
	}

	/**
	 * Returns null only when neither level holds a live bitmap for the url; a second-level hit is
	 * not moved back into the first level.
	 */
	public Bitmap getBitmapFromCache(String url) {
		// 先找第一缓存
		Bitmap bitmapSrc = getFromFirstLevelCache(url);
		if (bitmapSrc == null) { // 若第一缓存没找到
			bitmapSrc = getFromSecondLevelCache(url); // 再找第二缓存
		}
		return bitmapSrc;
	}

	private Bitmap getFromSecondLevelCache(String url) {
		Bitmap drawable = null;
		SoftReference<Bitmap> softReferenceDrawable = mSecondLevelCache
				.get(url);
		if (softReferenceDrawable != null) { // 若找到第二缓存
			drawable = softReferenceDrawable.get();
			if (drawable == null) {
				// The collector cleared this soft reference, so the stale key is dropped and later
				// lookups miss at once.
				mSecondLevelCache.remove(url);
			}
		} else {
			// 若都都没找到
			drawable = null;
		}
		return drawable;
	}

	private Bitmap getFromFirstLevelCache(String url) {
		synchronized (mFirstLevelCache) {
			Bitmap drawable = mFirstLevelCache.get(url);
			if (drawable != null) { // 若找到第一缓存，先移除，再添加，排到队列的最前面
				mFirstLevelCache.remove(url);
				mFirstLevelCache.put(url, drawable);
			}
			return drawable;
		}
	}

	/**
	 * Only HTTP 200 counts as success; other codes log and return null. The decoded bitmap is
	 * saved as a quality-100 PNG at storage root + customDir + last segment of url, so customDir
	 * is expected to end with a separator. For example, customDir "/app/img/" and a url ending in
	 * "/p/b.png" gives root + "/app/img/b.png".
	 */
	private Bitmap loadImageFromInternet(String url,String customDir) {
		Drawable drawable = null;
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = ConnectUtil
					.requestHttpURLConnectionByNetOrWap(url);
			// 设置请求的方式
			conn.setRequestMethod("GET");
			// 设置连接超时的时间
			conn.setConnectTimeout(5 * 1000);
			// 根据响应码判断
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				// 如果请求成功获取到返回数据inputStream
				InputStream iStream = conn.getInputStream();
				// 组装成一个可用的图片
				drawable = Drawable.createFromStream(iStream, "image.png");
				iStream.close();
			} else {
				// 如果没有获取到返回给它一个空值
				Log.e(TAG, MSG + "loadDrawableFromUrl:drawable is null");
			}
			if (drawable != null) {
				bitmap = ImageUtil.drawableToBitmap(drawable);
				if (bitmap != null) {
					String status = null;
					OutputStream oStream = null;
					String urlName = "";
					String dirPath = "";
					try {
						status = Environment.getExternalStorageState();
						if (bitmap != null) {
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								File imageFile = new File(url);
								urlName = imageFile.getName();
								dirPath = Environment
										.getExternalStorageDirectory()
										.getPath()
										+ customDir;
								File file = new File(dirPath);
								if (!file.exists()) {
									file.mkdirs();
								}
								oStream = new FileOutputStream(new File(
										dirPath + urlName));
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
								oStream.flush();
								oStream.close();
							}
						}
					} catch (Exception e) {
						// A failure while writing closes the stream and deletes the partial file,
						// but the decoded bitmap is still returned to the caller.
						Log.e(TAG, MSG + "loadBitmap", e);
						try {
							if (oStream != null) {
								oStream.close();
							}
						} catch (Exception ignored) {
						}
						File file = new File(dirPath + urlName);
						if (file != null && file.exists()) {
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure before or during decoding, including connection errors, makes this
			// method return null.
			Log.e(TAG, MSG + "loadDrawableFromUrl", e);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Returns a bitmap only on a synchronous hit, from memory or from the saved file. Otherwise it
	 * starts a download task and returns null, and bitmapCallback later receives the image; the
	 * callback is not called if the download yields nothing.
	 */
	public Bitmap loadImage(String url,String customDir, BitmapCallback bitmapCallback) {
		Bitmap src = null;
		try {
			Log.i("loadImage", "url:" + url);
			resetPurgeTimer();
			src = getBitmapFromCache(url);
			if (src == null) {
				boolean isOutPut = false;
				String status = null;
				String urlName = "";
				String dirPath = "";
				status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					File imageFile = new File(url);
					// The file name is the text after the url's last slash, the same name
					// loadImageFromInternet saves under, so a saved download is found here next
					// time.
					urlName = imageFile.getName();
					dirPath = Environment.getExternalStorageDirectory().getPath()
							+ customDir;
					File file = new File(dirPath);
					if (file.exists()) {
						File detailFile = new File(dirPath + urlName);
						if (detailFile.exists()) {
							isOutPut = true;
						}
					} else {
						file.mkdirs();
					}
				}
				Log.i("loadImage", "url:" + isOutPut);
				if (isOutPut) {
					src = BitmapFactory
							.decodeFile(dirPath + urlName);
				}
			}
			if (src == null) {
				Log.i("loadImage", "url:net");
				ImageLoadTask imageLoadTask = new ImageLoadTask();
				// Argument order must match the casts in doInBackground: url, customDir, then the
				// callback.
				imageLoadTask.execute(url, customDir, bitmapCallback);
			}
		} catch (Exception e) {
			Log.e(TAG, MSG + "loadImage", e);
			src = null;
		}
		return src;
	}

	/**
	 * The fields are set on the worker thread in doInBackground and read in onPostExecute on the
	 * main thread, after the background step has finished.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {

		private String url;
		private String customDir;
		private BitmapCallback bitmapCallback;

		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			customDir = (String) params[1];//自定义的文件目录
			bitmapCallback = (BitmapCallback) params[2];// 异步加载图片返回接口
			// 加载网络图片
			final Bitmap bitmap = loadImageFromInternet(url,customDir);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// 更新软缓存
				addImage2Cache(url, result);
				// 执行接口方法
				bitmapCallback.loadBitmapByFirst(result);
			}
		}

	}

	/**
	 * Ignores a null url or bitmap. It locks the same map as getFromFirstLevelCache, and a put may
	 * push the least recently used entry into the second level.
	 */
	public void addImage2Cache(String url, Bitmap value) {
		if (value != null && url != null) {
			synchronized (mFirstLevelCache) {
				// 加入一级缓存
				mFirstLevelCache.put(url, value);
			}
		}
	}

	/**
	 * Invoked from onPostExecute, on the main thread, with a non-null bitmap once a background
	 * download succeeds.
	 */
	public interface BitmapCallback {
		void loadBitmapByFirst(Bitmap bitmap);
	}

}
