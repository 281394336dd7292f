/*
 * Stub that records the notification icon and only logs on startService, connecting to no push
 * server, whereas androidpn's client starts a background notification service.
 */
package org.androidpn.client;

import android.content.Context;
import android.util.Log;

/**
 * 替身（stand-in）：androidpn 推送客户端的 ServiceManager。
 * <p>
 * 推送客户端没有发布，推送服务器也不属于本应用，所以这里只保留 MainActivity 调用的成员：
 * 记下通知图标，启动时只写一条日志，不连接任何推送服务器。
 */
public class ServiceManager {

	private static final String TAG = "ServiceManager";

	private int notificationIcon;

	public ServiceManager(Context context) {
	}

	public void setNotificationIcon(int notificationIcon) {
		this.notificationIcon = notificationIcon;
	}

	public void startService(String username, String password) {
		Log.i(TAG, "startService: " + username + ", icon " + notificationIcon);
	}
}
