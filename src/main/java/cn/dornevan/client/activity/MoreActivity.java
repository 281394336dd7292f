/*
 * Shows the "more" screen: its rows open user, release, circle, comment and letter screens, log
 * out, or check for an update. onCreate must call initView before setView, because setView
 * attaches listeners to the views initView finds. Logging out clears the saved user and finishes
 * every registered activity except MoreActivity instances, then opens login. The update row runs
 * loadData on a worker thread, and its result comes back through the BaseActivity handler as a
 * toast or as the SHOW_UPDATE_DIALOG message handled by this class.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.SharedPreferencesUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class MoreActivity extends BaseActivity {

	/**
	 * Codes for messages sent to the handler installed in setCustomBaseHandlerInterface.
	 */
	private static final int SHOW_NO_UPDATE_DIALOG = 1;
	private static final int SHOW_UPDATE_DIALOG = 2;
	
	private Activity activity = this;
	private CustomApplication application;
	
	private LinearLayout recordLinearLayout;
	private LinearLayout businessLinearLayout;
	private LinearLayout circleLinearLayout;
	private LinearLayout commentLinearLayout;
	private LinearLayout letterLinearLayout;
	private LinearLayout systemLinearLayout;
	private LinearLayout outLinearLayout;
	private LinearLayout feedbackLinearLayout;
	private LinearLayout updateLinearLayout;
	private LinearLayout versionsLinearLayout;
	
	/**
	 * Filled by loadData and passed to DownloadActivity when the user confirms the update.
	 */
	private String apkUrl;

	private int lastVersion = 0;
	private int versionCode = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// tag and msg are inherited from BaseActivity and prefix this screen's log lines.
		tag = "MoreActivity";
		
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		
		initView();
		// setView needs the fields that initView fills, or it would attach listeners to null
		// views.
		setView();
		// 安装本页的消息处理（更新对话框），参数不被使用
		setCustomBaseHandlerInterface(null);
	}
	
	/**
	 * 初始化变量
	 */
	private void initView() {
		recordLinearLayout = (LinearLayout) findViewById(R.id.recordLinearLayout);
		businessLinearLayout = (LinearLayout) findViewById(R.id.businessLinearLayout);
		circleLinearLayout = (LinearLayout) findViewById(R.id.circleLinearLayout);
		commentLinearLayout = (LinearLayout) findViewById(R.id.commentLinearLayout);
		letterLinearLayout = (LinearLayout) findViewById(R.id.letterLinearLayout);
		systemLinearLayout = (LinearLayout) findViewById(R.id.systemLinearLayout);
		outLinearLayout = (LinearLayout) findViewById(R.id.outLinearLayout);
		feedbackLinearLayout = (LinearLayout) findViewById(R.id.feedbackLinearLayout);
		updateLinearLayout = (LinearLayout) findViewById(R.id.updateLinearLayout);
		versionsLinearLayout = (LinearLayout) findViewById(R.id.versionsLinearLayout);
	}
	
	/**
	 * 设置组件(属性等)
	 */
	private void setView() {
		try {
			
			// Each navigation row starts its target screen on top of this one.
			recordLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, UserActivity.class);
					activity.startActivity(intent);
				}
				
			});
			
			businessLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, DealReleaseActivity.class);
					activity.startActivity(intent);
				}
				
			});
			
			circleLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, MoreCircleActivity.class);
					activity.startActivity(intent);
				}
				
			});
			
			commentLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, DealMessageCommentActivity.class);
					activity.startActivity(intent);
				}
				
			});
			
			letterLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, DealLetterActivity.class);
					activity.startActivity(intent);
				}
				
			});
			
			outLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					// The saved login and the application's user map are both cleared, so no
					// screen can still read the old user.
					SharedPreferencesUtil.deleteUserInfo(activity);
					
					application.setUserMap(null);
					
					List<Activity> activityList = application.getActivityList();

					// Any activity already finishing, and any MoreActivity, is skipped. Finishing
					// this screen waits until after login has been started.
					if (activityList != null && activityList.size() > 0) {
						for (Activity activity : activityList) {
							if (activity != null && !activity.isFinishing()) {
								if (activity instanceof MoreActivity){
									continue;
								}
								activity.finish();
							}
						}
					}
					
					Intent intent = new Intent();
					intent.setClass(activity, UserLoginActivity.class);
					activity.startActivity(intent);
					// The loop's variable hides the field, so the outer instance is used to finish
					// this screen last.
					MoreActivity.this.activity.finish();
				}
			});
			
			updateLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					// The dialog is shown on the click thread and closed by the worker once
					// loadData has returned, whether it succeeded or failed.
					handler.showProgressDialog("正在获取信息...", true);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							loadData();
							handler.closeProgressDialog();
						}
					}).start();
				}
			});
			
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}
	
	/**
	 * 加载数据
	 */	
	private void loadData() {
		
		try {
			// Compares the installed versionCode with the server's version, as MainActivity does
			// at start-up.
			versionCode = this.getPackageManager().getPackageInfo(CommonUtil.PACKAGE_NAME, 0).versionCode;
			
			boolean netWorkState = ConnectUtil.getNetWorkState(activity);
			
			if(netWorkState){
				String data = ConnectUtil.getDataFromServerByPost("Version_findVersionById", new String[]{"version.id"}, new String[]{CommonUtil.APPLICATION_DATA_ID});
				JSONObject jsonobject = new JSONObject(data);
				
				if(jsonobject != null) {
					
					// The server gives a relative path, which is joined to the configured base
					// url. When the field is blank or missing, apkUrl keeps its earlier value.
					if(jsonobject.opt("url") != null && !"".equals(jsonobject.getString("url").trim())) {
						//此处可以设置成实际部署时下载地址!
						apkUrl = ConfigUtil.getString("url") + jsonobject.getString("url");
					}
					
					// opt returns null for a missing key, so a reply without "version" gives no
					// toast and no dialog.
					if(jsonobject.opt("version") != null) {
						lastVersion = Integer.parseInt(jsonobject.getString("version"));
						boolean needUpdate = true;
						// For example, installed 13 and server "12" shows the toast, while server
						// "14" queues the update dialog.
						if(versionCode >= lastVersion) {
							needUpdate = false;
						}
						if(needUpdate) {
							handler.sendEmptyMessage(SHOW_UPDATE_DIALOG);
						}else{
							handler.sendToastMessage("已经是最新版本");
						}
					}
				}
			}else{
				ConnectUtil.netWorkStatus(activity);
			}
		} catch (Exception e) {
			// Network, parse and number errors are logged and shown as a failed check.
			Log.e(tag, msg + "loadData", e);
			// The user sees a failure toast instead of no reply at all.
			handler.sendToastMessage("检查更新失败");
		}
	}
	
	/**
	 * 显示更新界面
	 */
	private void showUpdateDialog() {
		
		new AlertDialog.Builder(MoreActivity.this)
		.setTitle("应用更新")
		.setCancelable(false)
		.setMessage("发现最新的版本，是否更新?")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				
				Intent intent = new Intent(activity, DownloadActivity.class);
				intent.putExtra("apkUrl", apkUrl);
				activity.startActivity(intent);
				dialoginterface.cancel();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
		
	}
	
	/**
	 * 显示无更新通知界面
	 */
	private void showNoUpdateDialog() {
		
		new AlertDialog.Builder(MoreActivity.this)
		.setTitle("应用更新")
		.setCancelable(false)
		.setMessage("您的版本已经是最新版本")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
			}
		}).show();
		
	}
	
	/**
	 * 自定义消息处理 重写BaseActivity中的handler
	 * @param customBaseHandlerInter
	 */
	@Override
	public void setCustomBaseHandlerInterface(CustomBaseHandlerInterface customBaseHandlerInter) {
		// The argument is ignored. A handler object built here maps this screen's message codes to
		// its dialogs and is handed to BaseActivity.
		CustomBaseHandlerInterface customBaseHandlerInterface = new CustomBaseHandlerInterface() {
			
			@Override
			public void customHandleMessage(Message msg) {
				switch(msg.what) {
					case SHOW_NO_UPDATE_DIALOG:
						showNoUpdateDialog();
						break;
					case SHOW_UPDATE_DIALOG:
						showUpdateDialog();
						break;
					default:
						break;
				}
			}
		};
		super.setCustomBaseHandlerInterface(customBaseHandlerInterface);
	}
	
	/**
	 * 按手机后退键，提示退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key opens the shared exit screen instead of finishing this tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
            intent.setClass(activity, CustomCommonExitActivity.class);
            startActivity(intent);
            result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the analytics pause call below, so each visible period of this screen is
		// timed.
		MobclickAgent.onResume(activity);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
