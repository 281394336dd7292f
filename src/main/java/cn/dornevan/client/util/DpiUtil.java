/*
 * Converts a width and height from dp to pixels on each initWidthAndHeight call and keeps the
 * results for the getters.
 */
package cn.dornevan.client.util;

import android.app.Activity;

/**  
 * @Title: DpiUtil.java
 * @Package cn.dornevan.client.util
 * @Description: 按屏幕密度把dp换算成像素，负值（如-1，MATCH_PARENT）保持不变
 */
public class DpiUtil {

	private int width;
	private int height;

	/**
	 * @param width 宽（dp），负值不换算
	 * @param height 高（dp），负值不换算
	 */
	public void initWidthAndHeight(Activity activity, int width, int height) {
		float density = activity.getResources().getDisplayMetrics().density;
		this.width = toPixel(width, density);
		this.height = toPixel(height, density);
	}

	private int toPixel(int dp, float density) {
		// Rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5 = 17 px, while
		// negative values such as -1 pass through unchanged.
		return dp < 0 ? dp : (int) (dp * density + 0.5f);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
