/*
 * Shows an exit confirmation screen without a title bar that registers itself with
 * CustomApplication on creation. One button shuts the whole app down through the application, and
 * the other closes only this screen.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.dornevan.client.common.BaseActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * 自定义退出对话框
 * 
 * 
 */
public class CustomCommonExitActivity extends BaseActivity {

	private Activity activity = this;

	private CustomApplication application;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "CustomCommonExitActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);

		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_common_exit);
	}

	/**
	 * The single View parameter matches the signature a layout's onClick attribute needs.
	 */
	public void exit(View view) {
		application.exit();
	}

	public void cancel(View view) {
		activity.finish();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
