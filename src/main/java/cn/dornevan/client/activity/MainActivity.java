/*
 * Hosts the app's four tab screens in a TabHost and switches them from a RadioGroup, and starts
 * the background work needed at launch. onCreate registers the activity with the application and
 * starts the push service under the user's id. A worker thread then finds the views and asks
 * CustomHandler to build the tabs through setView, checks the server version in loadData, caches
 * an advert image on a second thread, and schedules one location upload. Work done off this thread
 * reaches the screen only through CustomHandler messages: SET_VIEW builds the tabs, and
 * SHOW_UPDATE_DIALOG offers a download of the apkUrl that loadData stored.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.dornevan.client.common.BaseHandler;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.GeoUtil;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.androidpn.client.ServiceManager;
import org.json.JSONObject;

/**
 * 该类为主活动窗口，整合全部tab活动窗口
 * 
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
	
	/**活动标签之--供求*/
	public static final String TAB_BUSINESS = "tab_business";
	/**活动标签之--黄页*/
	public static final String TAB_COMPANY = "tab_company";
	/**活动标签之--动态圈*/
	public static final String TAB_LIAISON = "tab_liaison";
	/**活动标签之--更多*/
	public static final String TAB_MORE = "tab_more";
	/**活动标签之--新闻*/
	public static final String TAB_NEWS = "tab_news";
	
	/**活动界面中Menu--关于*/
	private static final int MUNU_ABOUT = Menu.FIRST + 9;
	/**活动界面中Menu--退出*/
	private static final int MUNU_EXIT = Menu.FIRST + 19;
	/**活动界面中Menu--反馈*/
	private static final int MUNU_FEEDBACK = Menu.FIRST + 29;
	
	/**
	 * Shared by onCreate, which takes a first fix, and the timer task in updataLatLon, which may
	 * replace location with a fresh one.
	 */
	private GeoUtil geoUtil;
	private Location location;
	
	/**
	 * Assigned in updataLatLon and cancelled by its own task on that task's first run, so it fires
	 * at most once.
	 */
	private Timer timer;
	
	private static final Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Set by loadData from the server's relative path joined to the configured base url, and read
	 * later when the user confirms the update dialog.
	 */
	private String apkUrl;
	/**标志*/
	private String tag = "MainActivity";
	/**异常信息*/
	private String msg = "------------------";
	/**该类所在活动*/
	private Activity activity = this;
	/**自定义处理*/
	private CustomHandler handler = new CustomHandler(activity);
	
	/**自定义应用*/
	private CustomApplication application;
	/**最新版本*/
	private int lastVersion = 0;
	/**版本号*/
	private int versionCode = 0;
	
	/**通知管理者*/
	private NotificationManager notificationManager;
	
	private String systemMessage;
	private String systemMessageId; 
	private String noReadCount;
	
	/**
	 * Taken from the application at creation; its "id" entry identifies the user to the push
	 * service and in the location upload.
	 */
	public Map<String, String> userInfo;
	
	/**
	 * 单选布局
	 */
	private RadioGroup group;
	
	/**
	 * 活动标签
	 */
	private TabHost tabHost;
	
	/**
	 * 自定义弹窗
	 */
	private PopupWindow pop;
	/**
	 * 通知
	 */
	private TextView noReadTextView;
	
	/**
	 * 计数弹出层
	 */
	private LinearLayout popupWindowLinerLayout;
	
	private Button collectButton;
	private Button userButton;
	/**
	 * 创建活动
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (CustomApplication) activity.getApplication();
		// Registering lets other screens, such as the logout in MoreActivity, find and finish this
		// activity later.
		application.addActivity(activity);
		
		notificationManager = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
		
		// The no-title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		
		userInfo = application.getUserMap();
		
		geoUtil = new GeoUtil(this);
		location = geoUtil.getCurrentLocation();
		
		ServiceManager serviceManager = new ServiceManager(this);
        serviceManager.setNotificationIcon(R.drawable.notification);
        // The user's id and a configured password are the push login, so userInfo must already
        // hold "id" when this activity opens.
        serviceManager.startService(userInfo.get("id"), ConfigUtil.getString("PUSH_PASSWORD"));
		handler.showProgressDialog("正在获取信息...", true);
		// The view lookup, version check, advert download and location timer start here, away from
		// the thread that created the activity.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				initView();
				// setView is sent as a message rather than called directly, so it runs through the
				// handler instead of on this worker thread.
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
				handler.closeProgressDialog();
				
				// The version check starts only after the tabs are queued and the progress dialog
				// is closed, so any update dialog appears over the built screen.
				loadData();
				
				// The advert download gets its own thread, so a slow image fetch does not hold
				// back the location timer that follows.
				new Thread(new Runnable() {
					@Override
					public void run() {
						preLoadAdvert(CommonUtil.COMPANY_CATEGORY_ID);
					}
				}).start();
				updataLatLon();
			}
		});
		thread.start();
	}
	/**
	 * 初始化界面组件
	 */
	private void initView() {
		tabHost = getTabHost();
		group = (RadioGroup) findViewById(R.id.main_radio);
		noReadTextView = (TextView) this.findViewById(R.id.liaison_letter_user_no_read_toast_liaison);
	}
	/**
	 * 设置界面组件
	 */
	private void setView() {
		
		int type = 0;
		
		// The starting tab comes from the launching intent's "mCurrentTab" extra and defaults to
		// 0, the business tab.
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null && bundle.get("mCurrentTab") != null) {
			type = bundle.getInt("mCurrentTab");
		}
		
		try {
			// Setting the TabHost's private mCurrentTab to -2 makes addTab skip auto-selecting tab
			// 0, because TabHost selects the first tab only while that field is -1.
			Field mCurrentTab = tabHost.getClass().getDeclaredField("mCurrentTab");
			mCurrentTab.setAccessible(true);
			mCurrentTab.setInt(tabHost, -2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
//		初始化每个TAB
		tabHost.addTab(tabHost
				.newTabSpec(TAB_BUSINESS)
				.setIndicator(TAB_BUSINESS)
        		.setContent(new Intent(this, DealActivity.class))
		);
		
		tabHost.addTab(tabHost
				.newTabSpec(TAB_COMPANY)
				.setIndicator(TAB_COMPANY)
        		.setContent(new Intent(this, DirectoryActivity.class))
		);
		
		tabHost.addTab(tabHost
				.newTabSpec(TAB_LIAISON)
				.setIndicator(TAB_LIAISON)
				.setContent(new Intent(this, DealCirclePlazaActivity.class))
		);
		
		tabHost.addTab(tabHost
				.newTabSpec(TAB_MORE)
				.setIndicator(TAB_MORE)
        		.setContent(new Intent(this, MoreActivity.class))
		);
		
		try {
			// TabHost.setCurrentTab returns at once when the index equals mCurrentTab, so the
			// field is forced to some other index first. For example, type 0 sets it to 1 and type
			// 2 sets it to 0, and the next call then really switches.
			Field mCurrentTab = tabHost.getClass().getDeclaredField("mCurrentTab");
			mCurrentTab.setAccessible(true);
			if(type == 0) {
				mCurrentTab.setInt(tabHost, 1);
			}else {
				mCurrentTab.setInt(tabHost, 0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
//		设置默认TAB
		tabHost.setCurrentTab(type);
		// Marks the button that matches the starting tab, so the RadioGroup and the tab agree. Any
		// type other than 0 to 3 leaves no button checked.
		switch(type) {
			case 0:
				group.check(R.id.radio_business);
				break;	
			case 1:
				group.check(R.id.radio_company);
				break;	
			case 2:
				group.check(R.id.radio_liaison);
				break;
			case 3:
				group.check(R.id.radio_more);
				break;
			default:
				break;
		}
		
		// Attached after the first check, so the call above does not reach this listener. Later
		// taps map each button id to its tab tag.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				switch(checkedId) {
					case R.id.radio_business:
						tabHost.setCurrentTabByTag(TAB_BUSINESS);
						break;	
					case R.id.radio_company:
						tabHost.setCurrentTabByTag(TAB_COMPANY);
						break;	
					case R.id.radio_liaison:
						tabHost.setCurrentTabByTag(TAB_LIAISON);
						break;
					case R.id.radio_more:
						tabHost.setCurrentTabByTag(TAB_MORE);
						break;
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * 按手机后退键，提示退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed and opens the exit screen instead of finishing this activity.
		// All other keys keep their default handling.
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

	/**
	 * 预加载广告图片并存入本地固定目录中
	 * @param categoryId
	 */
	private void preLoadAdvert(String categoryId) {
		
		try {
			boolean netWorkState = ConnectUtil.getNetWorkState(activity);
			// Without a network the advert is skipped.
			if(!netWorkState) {
				return;
			}
			
			String data = ConnectUtil.getDataFromServerByPost("get_category_id_mobile"
					, new String[] {"categoryId"}, new String[] {CommonUtil.COMPANY_CATEGORY_ID});
			
			// An empty reply or an HTML page is treated as no data.
			if(data == null || "".equals(data.trim()) || data.trim().startsWith("<!DOCTYPE")) {
				return;
			}
			
			JSONObject jsonobject = new JSONObject(data);
			
			// getString throws when "floorPoster" is missing, and the catch below swallows that,
			// so nothing is cached.
			String floorPoster = jsonobject.getString("floorPoster");
			
			if(floorPoster != null && !"".equals(floorPoster.trim())) {
				floorPoster = ConfigUtil.getString("url") + floorPoster;
				
				String status = Environment.getExternalStorageState();
				if(status.equals(Environment.MEDIA_MOUNTED)) {
					
					File file = new File(floorPoster);
					// Only the last path segment names the cached file. For example, a path ending
					// in "/img/12_a.png" is stored as "12_a.png".
					String fileName = file.getName();
					
					String path = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/";
					File dir = new File(path);
					// On the first run the directory is only created and nothing is downloaded, so
					// the image is cached on a later launch.
					if(dir.exists()) {
						
						File tempFile = new File(path + fileName);
						// An image that is already cached under the same name is not fetched
						// again.
						if(!tempFile.exists()) {
							
							// Before a new image is saved, files whose names begin with the
							// category id and "_" are deleted, so older adverts for that category
							// do not pile up.
							File[] fList = dir.listFiles();
							if(fList != null && fList.length > 0) {
								
								String temp = null;
								for(File f : fList) {
									temp = f.getName();
									if(temp.startsWith(categoryId + "_")) {
										f.delete();
									}
								}
							}
							
							URL aURL = new URL(floorPoster);
							InputStream inStream = aURL.openStream();
							Bitmap bitmap = BitmapFactory.decodeStream(inStream);
							inStream.close();
							// A stream that does not decode as an image leaves nothing written.
							// Otherwise it is saved as PNG, where the quality value 100 has no
							// effect, and then recycled.
							if(bitmap != null) {
								OutputStream outStream = new FileOutputStream(new File(path + fileName));
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
								outStream.flush();
				                outStream.close();
				                if(!bitmap.isRecycled()) {
				                	bitmap.recycle();
				                }
							}
						}
					}else {
						dir.mkdirs();
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 加载数据，主要用来在应用启动时判断是否有新版本
	 */	
	private void loadData() {
		
		try {
			// The installed versionCode is compared below with the server's version number.
			versionCode = this.getPackageManager().getPackageInfo(CommonUtil.PACKAGE_NAME, 0).versionCode;
			
			boolean netWorkState = ConnectUtil.getNetWorkState(activity);
			
			if(netWorkState){
				String data = ConnectUtil.getDataFromServerByPost("Version_findVersionById", new String[]{"version.id"}, new String[]{CommonUtil.APPLICATION_DATA_ID});
				JSONObject jsonobject = new JSONObject(data);
				
				if(jsonobject != null) {
					
					// org.json's get throws when "url" is missing, and the catch logs it before
					// the version is read.
					if(jsonobject.get("url") != null && !"".equals(jsonobject.getString("url").trim())) {
						//此处可以设置成实际部署时下载地址!
						apkUrl = ConfigUtil.getString("url") + jsonobject.getString("url");
					}
					
					if(jsonobject.get("version") != null) {
						// For example, installed 12 and server "13" queues the update dialog,
						// while "12" does nothing. A version that is not a number throws and is
						// only logged.
						lastVersion = Integer.parseInt(jsonobject.getString("version"));
						if(versionCode < lastVersion) {
							handler.sendEmptyMessage(CustomHandler.SHOW_UPDATE_DIALOG);
						}
					}
				}
			}else{
				// With no network, the network status helper is called instead of checking for an
				// update.
				ConnectUtil.netWorkStatus(activity);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "loadData", e);
		}
	}
	
	
	/**
	 * 显示更新界面
	 */
	private void showUpdateDialog() {
		
		new AlertDialog.Builder(MainActivity.this)
		.setTitle("应用更新")
		.setCancelable(false)
		.setMessage("发现最新的版本，是否更新?")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				
				Intent intent = new Intent(activity, DownloadActivity.class);
				// apkUrl may still be null if the server sent no url, and DownloadActivity
				// receives it as it is.
				intent.putExtra("apkUrl", apkUrl);
				activity.startActivity(intent);
				dialoginterface.cancel();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						
					}
				}).start();
				dialog.cancel();
			}
		}).show();
		
	}
	
	/**
	 * 5秒后更新一次用户经纬度
	 */
	private void updataLatLon() {
		timer = new Timer();
		// Runs once on the timer's thread 5000 ms after scheduling.
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				
				timer.cancel();
				
				String lat = null;
				String lon = null;
				// Only a fix with both latitude and longitude above zero counts. Otherwise one
				// fresh fix is taken from geoUtil and tested the same way.
				if(location != null && (location.getLatitude() > 0 && location.getLongitude() > 0)) {
					lat = String.valueOf(location.getLatitude());
					lon = String.valueOf(location.getLongitude());
				}else{
					location = geoUtil.getLocation();
					if(location != null && (location.getLatitude() > 0 && location.getLongitude() > 0)) {
						lat = String.valueOf(location.getLatitude());
						lon = String.valueOf(location.getLongitude());
					}
				}
				if(StringUtil.isEmpty(lat) && StringUtil.isEmpty(lon)) {
					try {
						ConnectUtil.getDataFromServerByPost("Deal_updateUserLatLon", new String[]{"user.id", "user.latitude", "user.longitude"}, new String[]{userInfo.get("id"), lat, lon});
					} catch (Exception e) {
						Log.e(tag, msg + "updataLatLon", e);
					}
				}
			}
			
		};
		timer.schedule(task, 5000);
	}
	
	/**
	 * 自定义消息处理
	 */
	private class CustomHandler extends BaseHandler {
		/**
		 * Message codes: 1 builds the tabs and 5 shows the update dialog. Any other code only
		 * reaches BaseHandler.
		 */
		public static final int SET_VIEW = 1;
		public static final int SHOW_UPDATE_DIALOG = 5;

		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		public void handleMessage(Message msg) {
			// BaseHandler handles the message first, then this switch adds this screen's own
			// cases.
			super.handleMessage(msg);
			switch(msg.what) {
				case SET_VIEW:
					setView();
					break;
				case SHOW_UPDATE_DIALOG:
					showUpdateDialog();
					break;
				default:
					break;
			}
			
		}
		
		
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		// The pause and resume calls to the analytics agent come in pairs, so each visible period
		// of this screen is timed.
		MobclickAgent.onPause(activity);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
	}
	
}
