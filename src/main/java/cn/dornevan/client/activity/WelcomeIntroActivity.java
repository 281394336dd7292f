/*
 * First-run guide made of a CustomSlideLayout of pages and a row of indicator dots, one per page,
 * where the disabled dot marks the current page. The layout's view-change callback moves that
 * marker. The start button sends the user to login or to the main screen, depending on whether a
 * stored user id exists, and then finishes the guide.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.util.SharedPreferencesUtil;
import cn.dornevan.client.view.CustomSlideLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 欢迎使用指南
 * 
 */
public class WelcomeIntroActivity extends BaseActivity {

	private CustomApplication application;

	/**
	 * currentItem is the index of the page whose dot is disabled; count is the number of pages.
	 */
	private int currentItem = 0;
	private int count;
	// 滑动布局
	private CustomSlideLayout mScrollLayout;
	private LinearLayout pointLLayout;
	// 轮播点
	private ImageView[] imgs;
	private Button startBtn;

	private Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_intro);

		initView();
		setView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		mScrollLayout = (CustomSlideLayout) findViewById(R.id.ScrollLayout);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		startBtn = (Button) findViewById(R.id.startBtn);
	}

	/**
	 * 设置
	 */
	private void setView() {
		// Dots are matched to pages by index, so pointLLayout needs at least as many children as
		// the slide layout, each of them an ImageView.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			// The tag stores each dot's page index.
			imgs[i].setTag(i);
		}
		currentItem = 0;
		// This requires at least one page; with none, imgs is empty and this index fails.
		imgs[currentItem].setEnabled(false);
		mScrollLayout
				.setOnViewChangeListener(new CustomSlideLayout.OnViewChangeListener() {
					@Override
					public void OnViewChange(int position) {
						setCurrentPoint(position);
					}
				});
		
		startBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// 检测用户信息
				Map<String, String> userInfo = SharedPreferencesUtil
						.getUserInfo(activity);
				// This is the same routing as WelcomeActivity's stored-user check: a missing or
				// blank id goes to login; otherwise the map is put into the application before
				// MainActivity opens.
				if (userInfo.get("id") == null
						|| "".equals(userInfo.get("id").trim())) {
					// 进入登录页面
					Intent intent = new Intent(activity,
							UserLoginActivity.class);
					startActivity(intent);
				} else {
					// 存储用户信息
					application.setUserMap(userInfo);
					// 进入主页面
					Intent intent = new Intent(activity, MainActivity.class);
					startActivity(intent);
				}
				activity.finish();
			}
		});
	}

	private void setCurrentPoint(int position) {
		// Out-of-range positions and repeat calls for the page already shown are ignored. For
		// example, on page 0 a change to 2 re-enables dot 0, disables dot 2 and sets currentItem
		// to 2; with three pages, a later call with 2 or 5 does nothing.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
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
