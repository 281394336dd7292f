/*
 * Fetches the signed-in user's supply, demand and recruitment entries from the server, shows them,
 * and lets the user edit each one or send its current text back to the server. onCreate starts a
 * BaseThread whose worker finds the views, posts Deal_findUser and fills the shared user map; its
 * post-execute step then binds the texts and click listeners. Edited values come back through
 * onActivityResult and overwrite both the map and the matching text view, so a later send uses the
 * edited text. The rotating icons send one field through Deal_saveOrUpdate on another background
 * thread, and onDestroy recycles the bitmaps held in the image cache.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageUtil;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DealReleaseActivity extends BaseActivity {

	/**
	 * Kept as a field so the anonymous listeners and thread callbacks can use the activity as
	 * their Context.
	 */
	private Activity activity = this;
	
	private String userId;
	/**
	 * Written by initData on the worker thread and read by setView after it; keys stay absent if
	 * parsing fails before them, so get then returns null.
	 */
	private Map<String, String> user = new HashMap<String, String>();
	
	private CustomApplication application;
	private ImageUtil imageUtil = new ImageUtil();
	
	private Button perfectButton;
	
	private LinearLayout perfectLinearLayout;
	private LinearLayout gongyingLinearLayout;
	private LinearLayout xuqiuLinearLayout;
	private LinearLayout zhaopingLinearLayout;
	
	private LinearLayout headLinearLayout;
	private ImageView headImageView;
	private TextView nameTextView;
	
	private LinearLayout gImageLinearLayout;
	private ImageView gImageView;
	private TextView gTextView;
	
	private LinearLayout xImageLinearLayout;
	private ImageView xImageView;
	private TextView xTextView;
	
	private LinearLayout zImageLinearLayout;
	private ImageView zImageView;
	private TextView zTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tag = "DealReleaseActivity";
		
		application = (CustomApplication) activity.getApplication(); 
		application.addActivity(activity);
		userInfo = application.getUserMap();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_release);
		
		// This id is sent in both server requests and passed to DealMessageActivity.
		userId = userInfo.get("id");
		
		// The dialog is closed in the post-execute callback below.
		handler.showProgressDialog("正在获取数据...", true);
        BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				// The view fields must be found before setView runs, since setView dereferences
				// every one of them.
				initView();
				// Type 0 is not -1, so getDataString checks the network before posting.
				String result = getDataString(0);
				initData(result);
   		        return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// Runs after the worker has filled the user map, so the texts show the loaded
				// values.
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		perfectButton = (Button) findViewById(R.id.perfectButton);
		
		perfectLinearLayout = (LinearLayout) findViewById(R.id.perfectLinearLayout);
		
		gongyingLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_edit_gongying);
		xuqiuLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_edit_xuqiu);
		zhaopingLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_edit_zhaoping);
		
		headLinearLayout = (LinearLayout) findViewById(R.id.headLinearLayout);
		headImageView = (ImageView) findViewById(R.id.headImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		
		gTextView = (TextView) findViewById(R.id.gTextView);
		xTextView = (TextView) findViewById(R.id.xTextView);
		zTextView = (TextView) findViewById(R.id.zTextView);
		
		gImageLinearLayout = (LinearLayout) findViewById(R.id.gImageLinearLayout);
		xImageLinearLayout = (LinearLayout) findViewById(R.id.xImageLinearLayout);
		zImageLinearLayout = (LinearLayout) findViewById(R.id.zImageLinearLayout);
		
		gImageView = (ImageView) findViewById(R.id.gImageView);
		xImageView = (ImageView) findViewById(R.id.xImageView);
		zImageView = (ImageView) findViewById(R.id.zImageView);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	/**
	 * 设置视图
	 */
	private void setView() {
		// Any exception is only logged, and the listeners after the failing step are then not
		// attached.
		try {
			//设置姓名
			nameTextView.setText(user.get("name"));
			
			//设置供应、需求、招聘
			gTextView.setText(user.get("supply"));
			xTextView.setText(user.get("demand"));
			zTextView.setText(user.get("recruit"));
			
			//加载图片
			if (StringUtil.isEmpty(user.get("userHeadPath"))) {
				// Builds the image URL by appending the stored relative head path to the
				// configured base url.
				String url = ConfigUtil.getString("url") + user.get("userHeadPath");
				loadImage(url, headImageView, R.drawable.user_photo_df);
			}
			
			//供应详细信息
			gongyingLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, DealMessageActivity.class);
					// The message type 1, 2 or 3 is also the request code, so onActivityResult
					// knows which field the returned text replaces.
					intent.putExtra("messageType", 1);
					intent.putExtra("userId", userId);
					intent.putExtra("content", user.get("supply"));
					startActivityForResult(intent, 1);
				}
			});
			
			//需求详细信息
			xuqiuLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, DealMessageActivity.class);
					intent.putExtra("messageType", 2);
					intent.putExtra("userId", userId);
					intent.putExtra("content", user.get("demand"));
					startActivityForResult(intent, 2);
				}
			});
			
			//招聘详细信息
			zhaopingLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, DealMessageActivity.class);
					intent.putExtra("messageType", 3);
					intent.putExtra("userId", userId);
					intent.putExtra("content", user.get("recruit"));
					startActivityForResult(intent, 3);
				}
			});
			
			headLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, UserActivity.class);
					startActivity(intent);
				}
			});
			
			perfectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity, UserActivity.class);
					startActivity(intent);
				}
			});
			
			//匹配供应
			gImageLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.circle_rotate);
					gImageView.startAnimation(anim);
					// Type 0 keeps the network check in update; message type 1 makes the current
					// supply text the only non-empty field sent.
					updateByThread(0, 1, user.get("supply"), userId);
				}
			});
			
			//匹配需求
			xImageLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.circle_rotate);
					xImageView.startAnimation(anim);
					updateByThread(0, 2, user.get("demand"), userId);
				}
			});
			
			//匹配招聘
			zImageLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.circle_rotate);
					zImageView.startAnimation(anim);
					updateByThread(0, 3, user.get("recruit"), userId);
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are applied; for example request code 2 stores the result extra
		// under demand and shows it in xTextView.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String result1 = data.getStringExtra("result");
				user.put("supply", result1);
				gTextView.setText(result1);
				break;
			case 2:
				String result2 = data.getStringExtra("result");
				user.put("demand", result2);
				xTextView.setText(result2);
				break;
			case 3:
				String result3 = data.getStringExtra("result");
				user.put("recruit", result3);
				zTextView.setText(result3);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void loadImage(String url, final ImageView imageView, int defaultId) {
		// A bitmap returned at once is set directly below; otherwise the callback sets it when it
		// arrives, and a null from either path leaves the placeholder shown.
		Bitmap bitmap = imageUtil.loadAsynchronizationImage(url, CommonUtil.Deal_Cache_File_Path, new ImageUtil.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// Fallback placeholder: decoded from the resource once and cached under the key
			// defaultImage as a soft reference, so later calls reuse it until it is collected;
			// onDestroy recycles it with the other cached bitmaps.
			boolean isExists = false;
			if (imageUtil.imageCache.containsKey("defaultImage")) {
				SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage");
				if (softReference.get() != null) {
					imageView.setImageBitmap(softReference.get());
					isExists = true;
				}
			}
			if (!isExists) {
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				imageView.setImageBitmap(nowBitmap);
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));
			}		
		}
	}
	
	/**
	 * Returns the msg string of a successful Deal_findUser response, or null when the network is
	 * down, the reply is empty or an HTML page, the status is not Success, or any exception is
	 * thrown; a type of -1 skips the network check.
	 */
	private String getDataString(int type) {
		String s = null;
		try {
			if (type != -1) {
				// 网络连接判断
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return s;
				}
			}
			
			String[] names = new String[] {"user.id"};
			String[] values = new String[] {userId};
			String result = ConnectUtil.getDataFromServerByPost("Deal_findUser", names, values);
			// An empty or HTML reply becomes null, which makes the JSONObject constructor throw;
			// the catch then leaves s null.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			
			JSONObject object = new JSONObject(result);
			if (object.get("status") != null && "Success".equals(object.getString("status"))) {
				s = object.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return s;
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			
			user.put("id", jsonObject.getString("id"));
			user.put("username", jsonObject.getString("username"));
			user.put("gender", jsonObject.getString("gender"));
			user.put("name", jsonObject.getString("name"));
			user.put("userHeadPath", jsonObject.getString("userHeadPath"));
			
			user.put("supply", jsonObject.getString("supply"));
			user.put("demand", jsonObject.getString("demand"));
			user.put("recruit", jsonObject.getString("recruit"));
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}
	
	/**
	 * Passes the arguments as BaseThread params, and the worker casts them back in the same order:
	 * Integer type, Integer message type, message text, user id. The post-execute step does
	 * nothing.
	 */
	private void updateByThread(int type, int messageType, String message, String userId) {
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer) params[0];
				int messageType = (Integer) params[1];
				String message = (String) params[2];
				String userId = (String) params[3];
				
				update(type, messageType, message, userId);
				
				return null;
			}
		}, type, messageType, message, userId);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				
			}
		});
		baseThread.start();
	}
	
	/**
	 * 更新信息
	 */
	private void update(int type, int messageType, String message, String userId) {
		try {
			if (type != -1) {
				// 网络连接判断
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return;
				}
			}
			
			// Only the field chosen by messageType carries the message and the other two are sent
			// empty; for example messageType 2 sends {userId, "", message, ""}, and any other
			// value sends all three empty.
			String supply = "";
			String demand = "";
			String recruit = "";
			
			switch (messageType) {
			case 1:
				supply = message;
				break;
			case 2:
				demand = message;
				break;
			case 3:
				recruit = message;
				break;
			}
			
			String[] names = new String[] {"deal.user.id", "deal.supply", "deal.demand", "deal.recruit"};
			String[] values = new String[] {userId, supply, demand, recruit};
			String result = ConnectUtil.getDataFromServerByPost("Deal_saveOrUpdate", names, values);
			// An empty or HTML reply ends the update with no toast.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				return;
			}
			
			JSONObject object = new JSONObject(result);
			// A status other than Success shows the server's error field as a toast.
			if (object == null || object.get("status") == null || !"Success".equals(object.getString("status"))) {
				handler.sendToastMessage(object.getString("error"));
			}
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
		}
	}
	
	/**
	 * 在onDestroy中回收：
	 */
	@Override
	protected void onDestroy() {
		// Recycles each cached bitmap that is still reachable and not yet recycled, including the
		// placeholder, then clears the cache so no recycled bitmap is handed out again.
		if (imageUtil != null) {
			if (imageUtil.imageCache != null && imageUtil.imageCache.size() > 0) {
				Log.e(tag, "开始释放Bitmap");
				for (Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()) {
					if (entry.getValue() != null) {
						SoftReference<Bitmap> softReference = entry.getValue();
						if (softReference.get() != null) {
							if (!softReference.get().isRecycled()) {
								softReference.get().recycle();
								Log.e(tag, msg);
							}
						}
					}
				}
				imageUtil.imageCache.clear();
				Log.e(tag, "成功释放Bitmap");
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {   
	    super.onResume();   
	    // The analytics resume and pause calls are paired in onResume and onPause.
	    MobclickAgent.onResume(activity);   
	} 
	
	@Override
	protected void onPause() {   
	    super.onPause();   
    	MobclickAgent.onPause(activity);  
	} 
}
