/*
 * Wraps ImageLoader with an in-memory map of soft references. A lookup tries the map first and
 * then the loader, and each bitmap obtained either way is stored in the map under its URL.
 * drawableToBitmap is a separate static helper.
 */
package cn.dornevan.client.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片，加载过的图片以软引用保存在imageCache中（页面销毁时由页面回收）。
 * 网络下载和磁盘缓存交给{@link ImageLoader}。
 */
public class ImageUtil {

	/** 图片缓存，键为图片地址（页面还用"defaultImage"保存默认图片） */
	public Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	private ImageLoader imageLoader = new ImageLoader();

	/**
	 * 已在imageCache中或磁盘上的图片立即返回；否则返回null，在后台下载，下载成功后保存并在UI线程回调
	 * @param url 图片地址
	 * @param customDir 外部存储下的缓存目录（以"/"结尾）
	 * @param callback 下载完成的回调
	 */
	public Bitmap loadAsynchronizationImage(final String url, String customDir, final BitmapCallback callback) {
		SoftReference<Bitmap> reference = imageCache.get(url);
		// The garbage collector may have cleared the reference, and a bitmap recycled by a page
		// can no longer be drawn, so either case falls through to the loader.
		if (reference != null && reference.get() != null && !reference.get().isRecycled()) {
			return reference.get();
		}
		Bitmap bitmap = imageLoader.loadImage(url, customDir, new ImageLoader.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				// The bitmap is cached before it is forwarded, so the next call for this url gets
				// it from memory; callback must not be null.
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				callback.loadBitmapByFirst(bitmap);
			}
		});
		if (bitmap != null) {
			imageCache.put(url, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	/**
	 * 把Drawable画成Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as it is, not copied.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
		// so each side is at least 1 pixel.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 图片下载完成的回调
	 */
	public interface BitmapCallback {
		void loadBitmapByFirst(Bitmap bitmap);
	}
}
