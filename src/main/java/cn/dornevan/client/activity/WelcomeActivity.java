/*
 * Splash screen that shows a cached advert image, or the bundled welcome drawable when none
 * matches, then after two seconds routes onward. A one-shot Timer calls stopWelcome, which picks
 * the intro guide, the login screen or the main screen from the first-install flag and from
 * whether a stored user id exists. Both the timer and the advert bitmap are released in onDestroy.
 */
package cn.dornevan.client.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.SharedPreferencesUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *	欢迎页面
 * 
 */
public class WelcomeActivity extends Activity {
	/**
	 * MSG and TAG are used only by the log lines in onDestroy.
	 */
	private static final String MSG = "------------------";
	private static final String TAG = "WelcomeActivity";

	private Timer timer;
	/**
	 * Decoded advert image, kept so onDestroy can recycle it; it stays null when no file matches.
	 */
	private Bitmap advertBitmap;
	// 广告容器
	private LinearLayout linearLayout;
	private CustomApplication application;

	private Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		timer = new Timer();
		linearLayout = (LinearLayout) findViewById(R.id.linshang_welcome);
		loadWelcomFloor(CommonUtil.COMPANY_CATEGORY_ID);
		// 2 * 1000 milliseconds gives a two-second splash.
		this.changeLayoutByTime(2 * 1000);
	}

	/**
	 * 设置定时器；
	 * 
	 * @param time
	 *            时间(毫秒)
	 */
	private void changeLayoutByTime(long time) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the task ends the Timer's thread after this single run.
				timer.cancel();
				WelcomeActivity.this.stopWelcome();
			}
		};
		timer.schedule(task, time);
	}

	/**
	 * 加载欢迎页
	 * 
	 */
	@SuppressLint("NewApi")
	private void loadWelcomFloor(String categoryId) {
		String sdCardStatus = Environment.getExternalStorageState();
		if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			String filePath = Environment.getExternalStorageDirectory()
					.getPath() + "/.linshang/data/";
			File saveFile = new File(filePath);
			if (saveFile.exists()) {
				// 子文件
				String[] fileNames = saveFile.list();
				// File.list returns null on an I/O error; the empty array makes the loop run zero
				// times in that case.
				for (String fileName : fileNames != null ? fileNames : new String[0]) {
					// The underscore keeps the prefix exact: with categoryId "5", "5_a.jpg"
					// matches but "51_a.jpg" does not, and the first match in list order wins.
					if (fileName.startsWith(categoryId + "_")) {
						advertBitmap = BitmapFactory.decodeFile(filePath
								+ fileName);
						break;
					}
				}
			}
		}

		// decodeFile returns null for an unreadable image, which also falls back to the bundled
		// welcome drawable.
		if (advertBitmap != null) {
			linearLayout.setBackgroundDrawable(new BitmapDrawable(advertBitmap));
		} else {
			linearLayout.setBackgroundResource(R.drawable.welcome);
		}
	}

	/**
	 * 进入登录页面或主页面
	 */
	private void stopWelcome() {
		boolean isFirstInstall = SharedPreferencesUtil
				.isFirstInstall(activity);
		// On first install the guide (WelcomeIntroActivity) is shown, even if user info is stored;
		// its start button then routes like the branch below.
		if (!isFirstInstall) {
			// 检测用户信息
			Map<String, String> userInfo = SharedPreferencesUtil
					.getUserInfo(activity);
			// A missing or blank id means no user is stored, so login is required.
			if (userInfo.get("id") == null
					|| "".equals(userInfo.get("id").trim())) {
				// 进入登录页面
				Intent intent = new Intent(activity, UserLoginActivity.class);
				startActivity(intent);
			} else {
				// 存储用户信息
				application.setUserMap(userInfo);
				// 进入主页面
				Intent intent = new Intent(activity, MainActivity.class);
				startActivity(intent);
			}
		} else {
			// 进入欢迎使用指南
			Intent intent = new Intent(activity, WelcomeIntroActivity.class);
			startActivity(intent);
		}
		// Finishing removes the splash from the back stack, so Back from the next screen does not
		// return here.
		activity.finish();
	}

	@Override
	protected void onDestroy() {
		// 离开欢迎页（如按返回键）后不再跳转
		timer.cancel();
		Log.e(TAG, "开始释放Bitmap");
		// The isRecycled check prevents recycling the same bitmap twice.
		if (advertBitmap != null && !advertBitmap.isRecycled()) {
			advertBitmap.recycle();
			Log.e(TAG, MSG);
		}
		Log.e(TAG, "成功释放Bitmap");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
