/*
 * Installs a process-wide handler for uncaught exceptions. It logs the throwable, opens
 * CrashActivity in a new task and then kills the current process.
 */
package cn.dornevan.client.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.dornevan.client.activity.CrashActivity;

/**
 * 未捕获异常的处理：记录日志并打开异常对话框（CrashActivity），由用户退出应用。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	/**
	 * Eager singleton; init must run with a long-lived context before any crash, because
	 * uncaughtException uses that context.
	 */
	private static final CrashHandler instance = new CrashHandler();

	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 设为默认的未捕获异常处理器
	 * @param context 应用级的上下文
	 */
	public void init(Context context) {
		this.context = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaughtException in " + thread.getName(), ex);
		Intent intent = new Intent(context, CrashActivity.class);
		// NEW_TASK is needed to start an activity from a context that is not an Activity, such as
		// the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// 主线程出错后其消息循环已停止，结束本进程，异常对话框才能在新进程中打开
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
