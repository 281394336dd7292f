package com.umeng.analytics;

import android.content.Context;

/**
 * 替身（stand-in）：友盟统计 SDK 的 MobclickAgent。
 * <p>
 * 真正的统计 SDK 在这里无法运行（它依赖的 common SDK 没有发布），统计服务也不属于本应用，
 * 所以这里只保留各页面调用的两个方法，不做任何统计。
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
