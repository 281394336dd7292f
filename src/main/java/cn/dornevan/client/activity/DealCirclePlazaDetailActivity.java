/*
 * Shows one user's circle activity: a header with their name, company, duties and avatar, plus a
 * list of the contacts they added, each with a button to request them as a contact. onCreate shows
 * a progress dialog and starts a BaseThread whose background step looks up the views and parses
 * the JSON array passed in the "child" intent extra into the data list and the names string. The
 * post-execute step then runs setView, which builds the list adapter and fills the header from the
 * other intent extras, so initData must finish before setView reads data or names. Tapping the
 * header or a row opens UserDetailActivity for that user id, and tapping a row's button posts a
 * request to the server on another BaseThread.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.common.BaseThread.DoInBackground;
import cn.dornevan.client.common.BaseThread.OnPostExecute;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageLoader;
import cn.dornevan.client.util.ImageUtil;
import cn.dornevan.client.util.StringUtil;
import cn.dornevan.client.view.XListView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 交易圈人脉
 */
public class DealCirclePlazaDetailActivity extends BaseActivity {

	private Activity activity = this; // Activity
	private CustomApplication application; // 全局变量
	private ImageLoader imageLoader = new ImageLoader(); // 加载图片类
	private ImageUtil imageUtil = new ImageUtil(); // 加载图片类
	/**
	 * Comma-joined display names of the parsed contacts, built by initData and read by setView for
	 * the summary line; starts empty so appending needs no null check.
	 */
	private String names = ""; // 人脉名称

	private TextView titleTextView; // 显示标题

	private ImageView headImageView; // 头像
	private TextView nameTextView;// 名字
	private TextView departmentTextView;// 部门
	private TextView dutiesTextView; // 职位

	private TextView contentTextView; // 内容
	private LinearLayout headLinearLayout; // 头部
	private XListView listView; // 列表

	/**
	 * Created by initListView; the row click listener reads its mList directly to find the tapped
	 * entry.
	 */
	private CustomAdapter adapter; // 列表数据
	/**
	 * Filled only by initData; it is created there even when the JSON is absent, so initListView
	 * gets an empty list rather than null.
	 */
	private List<Map<String, String>> data; // 列表数据源

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag is inherited and used as the log tag by every Log.e call in this class.
		tag = "DealCirclePlazaDetailActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		// 设置ActionBar No Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局显示
		setContentView(R.layout.deal_circle_plaza_detail);
		userInfo = application.getUserMap();
		// The dialog is closed only in onPostExecute below, after setView has run.
		handler.showProgressDialog("正在获取数据...", true);

		BaseThread baseThread = new BaseThread(handler,
				new DoInBackground() {

					@Override
					public Object doInBackground(Object... params) {
						initView();
						// The "child" extra carries the JSON array of contacts; a missing extra
						// gives null, which initData treats as an empty list.
						String result = getIntent().getStringExtra("child");
						initData(result);
						return null;
					}

				});
		baseThread.setOnPostExecute(new OnPostExecute() {

			@Override
			public void onPostExecute(Object result) {
				// setView depends on data and names filled by initData in the background step, so
				// it has to stay in the post-execute callback.
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();

	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		headImageView = (ImageView) findViewById(R.id.headImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		departmentTextView = (TextView) findViewById(R.id.departmentTextView);
		dutiesTextView = (TextView) findViewById(R.id.dutiesTextView);
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		headLinearLayout = (LinearLayout) findViewById(R.id.headLinearLayout);
		listView = (XListView) findViewById(R.id.listView);

		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		// 图标点击事件监听
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * 初始化列表
	 * 
	 * @param listData
	 *            列表数据
	 */
	private void initListView(List<Map<String, String>> listData) {
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		// Both pull gestures are turned off because the whole list arrives at once in the intent
		// and there is nothing more to load.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is shifted down by one and clamped at zero, so positions 0 and 1
				// both map to mList index 0, position 2 to index 1, and so on.
				int i = position - 1;
				i = i < 0 ? 0 : i;
				Map<String, String> map = adapter.mList.get(i);
				// Rows without an id are ignored instead of opening a detail screen with no user.
				if (map != null && map.get("id") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailActivity.class);
					intent.putExtra("userId", map.get("id"));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 为视图添加数据
	 */
	@SuppressWarnings("static-access")
	private void setView() {
		try {
			initListView(data);
			String id = getIntent().getStringExtra("id");
			String name = getIntent().getStringExtra("name");
			String userHeadPath = getIntent().getStringExtra("userHeadPath");
			String department = getIntent().getStringExtra("department");
			String duties = getIntent().getStringExtra("duties");
			String userCompanyName = getIntent()
					.getStringExtra("userCompanyName");
			// For name "Li" the title reads "Li的人脉动态"; a missing extra shows as "null的人脉动态"
			// because string concatenation prints null.
			titleTextView.setText(name + "的人脉动态");
			nameTextView.setText(name);
			if (StringUtil.isEmpty(userCompanyName)) {
				departmentTextView.setText(userCompanyName);
			}
			if (StringUtil.isEmpty(department) || StringUtil.isEmpty(duties)) {
				dutiesTextView.setText(department + " " + duties);
			}
			if (StringUtil.isEmpty(userHeadPath)) {
				String url = ConfigUtil.getString("url") + userHeadPath;
				loadImage(url, headImageView, R.drawable.user_photo_df);
			}
			if (StringUtil.isEmpty(names)) {
				String content = name + " 与 "
						+ names
						+ " 添加了商业人脉";
				// The two spans colour the connector and the closing phrase black. For name "Li",
				// nameI is 2, so the first span covers indexes 2 to 5, which is " 与 ". The second
				// span covers the last 8 characters, which are exactly " 添加了商业人脉". Changing either
				// literal changes these offsets.
				int nameI = name.length();
				int contentI = content.length();
				SpannableStringBuilder style = new SpannableStringBuilder(
						content);
				style.setSpan(
						new ForegroundColorSpan(Color.BLACK),
						nameI,
						nameI + 3,
						style.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(new ForegroundColorSpan(Color.BLACK),
						contentI - 8, contentI,
						style.SPAN_EXCLUSIVE_INCLUSIVE);
				contentTextView.setText(style);
			}
			// The user id is kept in the view tag so the click listener reads it from v instead of
			// capturing a local.
			headLinearLayout.setTag(id);
			headLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailActivity.class);
					intent.putExtra("userId", v.getTag().toString());
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			// Any failure here is only logged, so part of the header may stay unfilled while the
			// dialog still closes in onPostExecute.
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData(String result) {
		// Lazy creation keeps one list across calls; a second call would append to it and also
		// extend names.
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}

		try {
			if (result == null || "".equals(result)) {
				return;
			}
			JSONArray jsonArray = new JSONArray(result);
			if (jsonArray == null || jsonArray.length() <= 0) {
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// org.json getString throws when a key is missing, so one entry without any of the
				// seven keys ends the loop and sends control to the catch block, keeping the rows
				// added before it.
				if (jsonObject == null || !StringUtil.isEmpty(jsonObject.getString("id"))) {
					continue;
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", jsonObject.getString("id"));
				map.put("name", jsonObject.getString("name"));
				map.put("userHeadPath", jsonObject.getString("userHeadPath"));
				map.put("department", jsonObject.getString("department"));
				map.put("duties", jsonObject.getString("duties"));
				map.put("userCompanyName",
						jsonObject.getString("userCompanyName"));
				map.put("isFriend", jsonObject.getString("isFriend"));
				data.add(map);
				// A comma follows every kept name except the one at the last array index; for
				// names A and B the result is "A,B".
				if (i != jsonArray.length() - 1) {
					names = names + jsonObject.getString("name") + ",";
				} else {
					names = names + jsonObject.getString("name");
				}
			}
		} catch (Exception e) {
			// The toast reports the failure, but data keeps whatever rows were parsed before the
			// exception.
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 异步请求
	 * 
	 * @param userId
	 *            用户id
	 * @param ownUserId
	 *            自己的用户id
	 * @param view
	 *            视图
	 */
	private void addByThread(int type, String userId, String ownUserId,
			View view) {
		handler.showProgressDialog("正在处理...", true);
		// The four arguments after the callback come back in params in the same order, so the
		// casts below depend on that order: Integer type, String userId, String ownUserId, View.
		BaseThread baseThread = new BaseThread(handler,
				new DoInBackground() {
					public Object doInBackground(Object... params) {
						int type = (Integer) params[0];
						String userId = (String) params[1];
						String ownUserId = (String) params[2];
						View view = (View) params[3];
						add(type, userId, ownUserId, view);
						return null;
					}
				}, type, userId, ownUserId, view);
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// Only the dialog is closed here; the result toast and hiding the button happen
				// inside add.
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * 请求添加人脉
	 * 
	 * @param userId
	 *            用户id
	 * @param ownUserId
	 *            自己的用户id
	 * @param view
	 *            视图
	 */
	private void add(int type, String userId,
			String ownUserId, View view) {
		try {
			// A type of -1 skips the network check; the button in getView always passes 0, so the
			// check runs for it.
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return;
				}
			}
			String result = ConnectUtil.getDataFromServerByPost(
					"Deal_saveCircleByRequest", new String[] { "circle.user.id",
							"circle.ownUser.id" }, new String[] {
							userId, ownUserId });
			// An empty reply or one starting with "<!DOCTYPE" is treated as a failed request
			// rather than parsed as JSON.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				handler.sendToastMessage("请求失败！");
				return;
			}
			JSONObject object = new JSONObject(result);
			// Anything other than a "Success" status shows the server's "error" text; if that key
			// is absent, getString throws and the catch shows the generic failure toast.
			if (object == null || object.get("status") == null
					|| !"Success".equals(object.getString("status"))) {
				handler.sendToastMessage(object.getString("error"));
				return;
			}
			handler.sendToastMessage("请求成功，一经对方确认，双方即互为商业人脉！");
			// add runs from the doInBackground callback, so the button is hidden by posting a
			// Runnable through handler; the button is hidden only after a successful request.
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
			handler.sendToastMessage("请求失败！");
		}
	}

	/**
	 * 列表
	 * 
	 */
	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater; // 服务
		/**
		 * Public so the row click listener in initListView can read entries by index.
		 */
		public List<Map<String, String>> mList; // 数据

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * 添加数据
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists == null) {
				return;
			}

			mList.addAll(lists);
			// Tells the attached list to redraw with the appended rows.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder = null;
			// 如果没有缓存那么就新一个视图，否则复用视图
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.deal_circle_plaza_detail_item,
						null);
				// The holder caches each child view once per inflated row, so reused rows skip the
				// findViewById lookups.
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				holder.headImageView = (ImageView) convertView
						.findViewById(R.id.headImageView);
				holder.departmentTextView = (TextView) convertView
						.findViewById(R.id.departmentTextView);
				holder.dutiesTextView = (TextView) convertView
						.findViewById(R.id.dutiesTextView);
				holder.addCircleButton = (Button) convertView
						.findViewById(R.id.addCircleButton);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}

			Map<String, String> map = mList.get(position);
			if (map != null) {
				holder.nameTextView.setText(map.get("name"));
				// Duties and company visibility are set in both branches every time, because a
				// reused row keeps the state from the entry it showed before.
				if (!StringUtil.isEmpty(map.get("department"))
						&& !StringUtil.isEmpty(map.get("duties"))) {
					holder.dutiesTextView.setVisibility(View.GONE);
				} else {
					holder.dutiesTextView.setText(map.get("department") + " "
							+ map.get("duties"));
					holder.dutiesTextView.setVisibility(View.VISIBLE);
				}
				if (StringUtil.isEmpty(map.get("userCompanyName"))) {
					holder.departmentTextView.setText(map
							.get("userCompanyName"));
					holder.departmentTextView.setVisibility(View.VISIBLE);
				} else {
					holder.departmentTextView.setVisibility(View.GONE);
				}
				if (StringUtil.isEmpty(map.get("isFriend"))
						&& "true".equals(map.get("isFriend"))) {
					holder.addCircleButton.setVisibility(View.GONE);
				} else {
					holder.addCircleButton.setVisibility(View.VISIBLE);
				}
				// The listener is reattached on every bind and reads the id from the button tag,
				// so a reused row sends the id of the entry it shows now.
				holder.addCircleButton.setTag(map.get("id"));
				holder.addCircleButton
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								String userId = v.getTag().toString();
								String ownUserId = userInfo.get("id");
								addByThread(0, userId, ownUserId, v);
							}
						});
				// url stays null when no avatar path is used, and loadImageByList then shows the
				// default image.
				String url = null;
				if (StringUtil.isEmpty(map.get("userHeadPath"))) {
					url = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				loadImageByList(url, holder.headImageView,
						R.drawable.user_photo_df);
			}

			return convertView;
		}
	}

	/**
	 * 缓
	 * 
	 * 存
	 */
	private static class CustomViewHolder {
		ImageView headImageView;
		TextView nameTextView;
		TextView dutiesTextView;
		TextView departmentTextView;
		Button addCircleButton;
	}

	/**
	 * 列表加载图片，异步
	 * 
	 * @param url
	 *            图片路径
	 * @param imageView
	 *            视图
	 * @param defaultId
	 *            默认id
	 */
	private void loadImageByList(String url, final ImageView imageView,
			int defaultId) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(url);
		// Both default-image branches share one bitmap stored under "defaultImage", so the
		// resource is decoded only when that cache entry is absent.
		Bitmap bitmap = null;
		if (url == null || "".equals(url.trim())) {
			boolean isExists = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
			return;
		}

		// loadImage may return a bitmap at once; otherwise the callback delivers it later, and the
		// default image stands in until then.
		bitmap = imageLoader.loadImage(url,
				CommonUtil.Deal_Cache_File_Path,
				new ImageLoader.BitmapCallback() {
					@Override
					public void loadBitmapByFirst(Bitmap bitmap) {
						// The tag check drops a late bitmap when the row has since been rebound to
						// another url.
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			boolean isExists = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
		}
	}
	
	/**
	 * 加载图片，异步
	 * 
	 * @param url
	 *            图片路径
	 * @param imageView
	 *            视图
	 * @param defaultId
	 *            默认id
	 */
	private void loadImage(String url, final ImageView imageView, int defaultId) {
		// Unlike loadImageByList, the callback sets the bitmap without checking a tag, since the
		// header image view is never reused for another user.
		Bitmap bitmap = imageUtil.loadAsynchronizationImage(url, CommonUtil.Deal_Cache_File_Path,
				new ImageUtil.BitmapCallback() {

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
			boolean isExists = false;
			// The default image is held through a SoftReference, which the garbage collector may
			// clear; a cleared reference falls through to decoding it again.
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
				// Storing the decoded default under "defaultImage" lets later calls skip the
				// decode while the reference is still held.
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}

	/**
	 * 当程序在使用过程中切换到其他的页面的时候不调用
	 * 的话其他页面的时间不会统计进来（也就是说OnPause和OnResume要成对出现）
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics time for this screen starts and
		// stops with its visibility.
		MobclickAgent.onResume(activity);
	}

	/**
	 * 当程序在使用过程中切换到其他的页面的时候不调用
	 * 的话其他页面的时间不会统计进来（也就是说OnPause和OnResume要成对出现）
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
