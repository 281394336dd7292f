/*
 * Shows a full-screen crash dialog whose only way out is a button that shuts the whole app down.
 * On creation it registers itself with the shared CustomApplication so that exit() will also
 * finish it, and it reports resume and pause to the Umeng analytics agent.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * 异常对话框
 * 
 */
public class CrashActivity extends Activity {

	private Activity activity = this;
	private CustomApplication application;

	private Button enterButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);

		// Window features must be requested before setContentView, or Android throws; moving this
		// below the next line breaks the screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crash);

		initView();
		setView();
	}

	private void initView() {
		enterButton = (Button) findViewById(R.id.enter);
	}

	private void setView() {
		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishes every registered activity and then kills the process, so nothing
				// survives past this dialog.
				application.exit();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the dialog cannot be dismissed without pressing the exit
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
