/*
 * Shows a login form above a pull-to-refresh list of posted entries (supply, demand and recruit
 * texts with author details) that can be browsed before signing in. onCreate starts a background
 * thread that finds the views, fetches page 0 through getDataString and parses it into data with
 * initData; only after that thread finishes does the post-execute callback run setView to wire the
 * buttons and build the list. Logging in runs login on another thread, which stores the returned
 * user fields and opens the main screen on success. Refresh and load-more reuse getDataString and
 * initData against the shared data, pageNow and pageCount fields, then copy data into the
 * adapter's separate list in their post-execute callbacks.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageLoader;
import cn.dornevan.client.util.SharedPreferencesUtil;
import cn.dornevan.client.util.StringUtil;
import cn.dornevan.client.view.XListView;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class UserLoginActivity extends BaseActivity {

	/**
	 * Cast from getApplication in onCreate; login hands the logged-in user map to it, and this
	 * activity registers itself with it at startup.
	 */
	private CustomApplication application;
	private Activity activity = this;

	private EditText usernameEditText;
	private EditText passwordEditText;

	private Button loginButton;
	private Button registerButton;

	private XListView listView;
	private CustomAdapter adapter;
	/**
	 * Holds only the rows of the most recent fetch: refresh and load-more clear it before parsing,
	 * so the adapter's mList, not this list, is what accumulates pages.
	 */
	private List<Map<String, String>> data;

	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Both page values are kept as strings and overwritten by initData from the last parsed row;
	 * load-more compares them with equals, so "3" and "3" means no further page is requested.
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = UserLoginActivity.class.getSimpleName();
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);

		// 去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, so this order cannot be swapped;
		// initView in the background thread relies on this layout already being set.
		this.setContentView(R.layout.user_login);
		// 显示进度条
		handler.showProgressDialog("正在获取信息...", true);

		// 初始化控件
		BaseThread baseThread = new BaseThread(handler,
				new BaseThread.DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						// 初始化组件
						initView();
						// 获取数据
						String result = getDataString(0, "0");
						// initData appends to data, which setView later reads; a failed fetch
						// returns null, and initData then leaves data empty rather than null.
						initData(result);
						return null;
					}
				});
		// 获取数据完后执行setView
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				setView();
				// 关闭进度条
				handler.closeProgressDialog();
			}
		});
		// setView runs only from the post-execute callback, so listeners and the adapter are never
		// attached before initView has found the views.
		baseThread.start();
	}

	/**
	 * 获取控件
	 */
	private void initView() {
		// Called from the startup background thread; setView and every listener depend on these
		// fields being set here first.
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		loginButton = (Button) findViewById(R.id.loginButton);
		registerButton = (Button) findViewById(R.id.registerButton);

		listView = (XListView) findViewById(R.id.listView);
	}

	/**
	 * 利用初始化好的list,渲染listview
	 */
	private void setView() {
		// Any exception while wiring the list or buttons is only logged, leaving the screen
		// without those listeners.
		try {
			// 初始化listview
			initListView(data);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In this codebase StringUtil.isEmpty returns true when the text has content,
					// so the negation here means the username box is blank.
					if (!StringUtil.isEmpty(usernameEditText.getText()
							.toString())) {
						handler.sendToastMessage("请输入登录用户名");
					} else if (!StringUtil.isEmpty(passwordEditText.getText()
							.toString())) {
						handler.sendToastMessage("请输入登录密码");
					} else {
						String username = usernameEditText.getText().toString();
						String password = passwordEditText.getText().toString();
						// Type 0 keeps the network check in login; only -1 skips it.
						loginByThread(0, username, password);
					}
				}
			});
			// Registration opens on top of this screen without finishing it, so returning from it
			// lands back on the login form.
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 利用Intent打开Activity
					Intent intent = new Intent(activity,
							UserRegisterActivity.class);
					UserLoginActivity.this.startActivity(intent);
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 登录
	 * 
	 * @param type
	 *            为-1时不检查网络
	 * @param username
	 *            登录用户名
	 * @param password
	 *            登录密码
	 */
	private void loginByThread(final int type, String username, String password) {
		handler.showProgressDialog("正在更新...", true);
		BaseThread baseThread = new BaseThread(handler,
				new BaseThread.DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						// 获取传递参数
						int type = (Integer) params[0];
						String username = (String) params[1];
						String password = (String) params[2];

						// 后台事件
						boolean isLogin = login(type, username, password);
						return isLogin;
					}
				}, type, username, password);

		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// login returns a primitive boolean that is boxed here, so the cast never sees
				// null.
				boolean isLogin = (Boolean) result;
				// 关闭进度条
				handler.closeProgressDialog();

				// On failure the screen stays open; login has already shown the reason as a toast.
				if (isLogin) {
					// 利用Intent打开Activity
					Intent intent = new Intent(activity, MainActivity.class);
					UserLoginActivity.this.startActivity(intent);
					// 关闭Activity，释放资源
					activity.finish();
				}
			}
		});
		baseThread.start();
	}

	/**
	 * 登录
	 * 
	 * @param type
	 *            为-1时不检查网络
	 * @param username
	 *            登录用户名
	 * @param password
	 *            登录密码
	 * @return 是否登录成功
	 */
	private boolean login(int type, String username, String password) {
		boolean isLogin = false;
		try {
			// Type -1 skips the connectivity check; with any other value a missing network returns
			// false before any request is sent.
			if (type != -1) {
				boolean isNetWork = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetWork) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return isLogin;
				}
			}

			String[] key = new String[] { "user.username", "user.password" };
			String[] value = new String[] { username, password };
			// Posts the two fields under the keys user.username and user.password to the
			// Deal_userLogin action.
			String result = ConnectUtil.getDataFromServerByPost(
					"Deal_userLogin", key, value);

			// 解析数据
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				handler.sendToastMessage("登录失败");
				return isLogin;
			}

			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null || jsonObject.get("status") == null
					|| !"Success".equals(jsonObject.getString("status"))) {
				// When status is anything other than Success, the server's error text is shown as
				// the toast.
				handler.sendToastMessage(jsonObject.getString("error"));
				return isLogin;
			}
			handler.sendToastMessage("登录成功");
			JSONObject msg = jsonObject.getJSONObject("msg");

			// Only id, username, gender and name are copied; a missing key makes getString throw,
			// which falls into the catch and reports failure.
			userInfo = new HashMap<String, String>();
			userInfo.put("id", msg.getString("id"));
			userInfo.put("username", msg.getString("username"));
			userInfo.put("gender", msg.getString("gender"));
			userInfo.put("name", msg.getString("name"));

			// The same map is saved to shared preferences and set on the application, so both hold
			// the logged-in user.
			SharedPreferencesUtil.saveUserInfo(userInfo, activity);

			application.setUserMap(userInfo);
			isLogin = true;
		} catch (Exception e) {
			Log.e(tag, msg + "login", e);
			handler.sendToastMessage("登录失败");
		}
		return isLogin;
	}

	/**
	 * 从服务器获取数据
	 * 
	 * @param type
	 *            为-1时不检查网络
	 * @param pageNow
	 *            当前页
	 */
	private String getDataString(int type, String pageNow) {
		String dataString = null;
		try {
			// Refresh and load-more pass -1 because they already checked the network on the
			// calling side.
			if (type != -1) {
				boolean isNetWork = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetWork) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return dataString;
				}
			}

			String[] key = new String[] { "pageNow" };
			String[] value = new String[] { pageNow };
			String result = ConnectUtil.getDataFromServerByPost("Deal_findDeal", key,
					value);

			// Setting result to null makes the JSONObject constructor below throw, so a blank or
			// HTML response ends in the catch and the method returns null.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.get("status") != null
					&& "Success".equals(jsonObject.getString("status"))) {
				// The msg field is returned as raw text; initData parses it as a JSON array.
				dataString = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return dataString;
	}

	/**
	 * 初始化数据
	 * 
	 * @param result
	 *            服务器返回的列表数据
	 */
	private void initData(String result) {
		// Created lazily so the first fetch and later refreshes share one list object.
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			// A null or empty string skips parsing and leaves data as it was.
			if (result != null && !"".equals(result)) {
				JSONArray jsonArray = new JSONArray(result);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();

						map.put("id", obj.getString("id"));
						map.put("supply", obj.getString("supply"));
						map.put("demand", obj.getString("demand"));
						map.put("recruit", obj.getString("recruit"));
						map.put("updateDate", obj.getString("updateDate"));
						map.put("praise", obj.getString("praise"));
						map.put("userId", obj.getString("userId"));
						map.put("userName", obj.getString("userName"));
						map.put("userHeadPath", obj.getString("userHeadPath"));
						map.put("userAddress", obj.getString("userAddress"));
						map.put("commentCount", obj.getString("commentCount"));
						map.put("department", obj.getString("department"));
						map.put("duties", obj.getString("duties"));
						map.put("userCompanyName",
								obj.getString("userCompanyName"));
						map.put("userCompanyIndustryName",
								obj.getString("userCompanyIndustryName"));

						// Every row carries the page values, so after the loop they hold those of
						// the last row; for a two-row page with pageNow "2" on the last row,
						// pageNow becomes "2".
						pageNow = obj.getString("pageNow");
						pageCount = obj.getString("pageCount");
						// If a later row lacks a key, the rows added before it stay in data and
						// the catch shows the failure toast.
						data.add(map);
					}
				}
			}
			Log.e(tag, msg);
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 初始化listview
	 */
	private void initListView(List<Map<String, String>> listData) {
		// appendToList copies the rows into the adapter's own list, so clearing data later does
		// not empty the displayed list.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		// 加载更多
		listView.setPullLoadEnable(true);
		// 刷新
		listView.setPullRefreshEnable(true);
		// 设置上次刷新时间
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		// 监听事件
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The check runs before the thread starts; the background fetch then uses type -1
				// to avoid checking twice.
				boolean isNetWork = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetWork) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}

				BaseThread baseThread = new BaseThread(handler,
						new BaseThread.DoInBackground() {
							@Override
							public Object doInBackground(Object... params) {
								// The one-second pause keeps the refresh header visible before
								// results arrive.
								SystemClock.sleep(1000);
								// 重置数据
								if (data != null) {
									data.clear();
								}
								// Resetting to page 0 makes the fetch return the first page again,
								// matching the startup request.
								pageNow = "0";
								String result = getDataString(-1,
										pageNow);
								initData(result);
								return null;
							}
						});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						// The displayed list is emptied before appending, so a refresh replaces
						// all rows instead of adding duplicates.
						adapter.mList.clear();
						adapter.appendToList(data);
						stopLoadAdapter();
					}
				});
				baseThread.start();
			}

			@Override
			public void onLoadMore() {
				boolean isNetWork = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetWork) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}

				BaseThread baseThread = new BaseThread(handler,
						new BaseThread.DoInBackground() {
							@Override
							public Object doInBackground(Object... params) {
								SystemClock.sleep(1000);
								// 重置数据
								if (data != null) {
									// Clearing here means only the newly fetched page is appended
									// below; earlier pages remain in the adapter.
									data.clear();
								}
								// When the last parsed page already equals the page count, no
								// request is made and only a last-page toast is shown.
								if (pageNow.equals(pageCount)) {
									handler.sendToastMessage("这是最后一页");
									return "lastData";
								} else {
									String result = getDataString(
											-1, pageNow);
									initData(result);
									// After fetching, the updated pageNow is checked again so the
									// user hears it was the last page right away.
									if (pageNow.equals(pageCount)) {
										handler.sendToastMessage("这是最后一页");
										return "Success_lastData";
									}
								}
								return "Success";
							}
						});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						// The returned status string is not read here; data is appended in every
						// case, and after the last-page branch it is empty, so nothing is added.
						adapter.appendToList(data);
						stopLoadAdapter();
					}
				});
				baseThread.start();
			}
		});
		// Tapping a row only asks the user to log in; no detail screen opens from here.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handler.sendToastMessage("请您先登录");
			}
		});
	}

	/**
	 * 结束刷新和加载，并保存刷新时间
	 */
	private void stopLoadAdapter() {
		// 终止运行
		listView.stopRefresh();
		// 终止运行
		listView.stopLoadMore();
		// The timestamp, in the form yyyy-MM-dd HH:mm:ss, is saved under tag plus _RefreshDate,
		// the same key initListView reads to show the last refresh time on the next start.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		String date = sdf.format(new Date());
		// 保存刷新时间
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, date);
		// 更新刷新时间
		listView.setRefreshTime(date);
	}

	/**
	 * 异步加载网络图片
	 * 
	 * @param path
	 *            图片地址
	 * @param imageView
	 *            显示图片的控件
	 * @param id
	 *            默认图片资源
	 */
	private void loadImageByList(String path, final ImageView imageView, int id) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(path);
		// The path is stored as the view's tag first, so the asynchronous callback can tell
		// whether the row still shows the same entry.
		Bitmap bitmap;
		// 如果没有图片信息则显示默认图片
		if (path == null || "".equals(path.trim())) {
			// A single cache key holds the default image, so the resource id passed on the first
			// call is the one reused for every later row.
			bitmap = imageLoader.getBitmapFromCache("defaultImage");

			boolean isExists = false;

			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}

			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), id);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
		} else {
			// 加载图片
			bitmap = imageLoader.loadImage(path,
					CommonUtil.Deal_Cache_File_Path,
					new ImageLoader.BitmapCallback() {
						@Override
						public void loadBitmapByFirst(Bitmap bitmap) {
							// The tag comparison drops a bitmap that arrives after the row was
							// reused for another path.
							if (bitmap != null && path.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

			// A non-null return means the image was available at once; otherwise the default is
			// shown until the callback supplies the real one.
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
					bitmap = BitmapFactory
							.decodeResource(getResources(), id);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage", bitmap);
				}
			}
		}
	}

	/**
	 * listview.adapter
	 */
	private class CustomAdapter extends BaseAdapter {

		/**
		 * Taken from the outer activity, so the adapter can only be created once the activity has
		 * a context.
		 */
		private LayoutInflater layoutInflater = (LayoutInflater) UserLoginActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * Public because the refresh callback clears it directly before re-appending data.
		 */
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		/**
		 * 插入数据
		 * 
		 * @param data
		 *            要追加的数据
		 */
		public void appendToList(List<Map<String, String>> data) {
			// A null list is ignored, so callers may pass data before it has been created.
			if (data == null) {
				return;
			}
			mList.addAll(data);
			// Notifying after the copy makes the list view redraw with the combined rows.
			notifyDataSetChanged();
		}

		public CustomAdapter() {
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
			// Row ids are simply positions; they shift when a refresh replaces the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder mViewHolder;
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				// The holder caches every child view once per inflated row, so reused rows skip
				// findViewById.
				mViewHolder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.deal_item, null);

				mViewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				mViewHolder.gTextView = (TextView) convertView
						.findViewById(R.id.gTextView);
				mViewHolder.xTextView = (TextView) convertView
						.findViewById(R.id.xTextView);
				mViewHolder.zTextView = (TextView) convertView
						.findViewById(R.id.zTextView);
				// 地址
				mViewHolder.msgTextView = (TextView) convertView
						.findViewById(R.id.msgTextView);
				// 更新日期
				mViewHolder.dateTextView = (TextView) convertView
						.findViewById(R.id.dateTextView);

				// 赞数量
				mViewHolder.praiseTextView = (TextView) convertView
						.findViewById(R.id.praise_text);
				// 评论数量
				mViewHolder.commentTextView = (TextView) convertView
						.findViewById(R.id.text_comment_count);
				// 赞
				mViewHolder.praiseLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.praise_layout);
				// 评论
				mViewHolder.commentLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.comment_layout);
				// 供应
				mViewHolder.gLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.linearlayout_gongying);
				// 需求
				mViewHolder.xLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.linearlayout_xuqiu);
				// 招聘
				mViewHolder.zLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.linearlayout_zhaoping);

				// 头像
				mViewHolder.headImageView = (ImageView) convertView
						.findViewById(R.id.headImageView);

				// 给ConvertView添加Tag对象用于保存该View相关数据
				convertView.setTag(mViewHolder);
			} else {
				// A reused row gets its holder back from the tag set when it was inflated.
				mViewHolder = (CustomViewHolder) convertView.getTag();
			}

			// 导入信息
			Map<String, String> map = mList.get(position);
			if (map != null) {
				// 姓名
				mViewHolder.nameTextView.setText(map.get("userName"));
				// 更新时间
				mViewHolder.dateTextView.setText(map.get("updateDate"));

				// 综合信息（StringUtil.isEmpty 为 true 表示有内容）
				String msg = null;
				// Builds the summary line: with address A and industry B both present it shows
				// [A,B]; with only one, [A] or [B]; with neither, msg stays null and the text is
				// cleared.
				if (StringUtil.isEmpty(map.get("userAddress"))
						&& StringUtil.isEmpty(map.get("userCompanyIndustryName"))) {
					msg = map.get("userAddress") + ","
							+ map.get("userCompanyIndustryName");
				} else if (StringUtil.isEmpty(map.get("userAddress"))) {
					msg = map.get("userAddress");
				} else if (StringUtil.isEmpty(map.get("userCompanyIndustryName"))) {
					msg = map.get("userCompanyIndustryName");
				}
				if (StringUtil.isEmpty(msg)) {
					msg = "[" + msg + "]";
					mViewHolder.msgTextView.setText(msg);
				} else {
					mViewHolder.msgTextView.setText("");
				}
				// 赞
				if (StringUtil.isEmpty(map.get("praise"))
						&& !"0".equals(map.get("praise").trim())) {
					// Reached only when the praise value has content and is not "0" after
					// trimming, so "0" shows as blank and "12" shows as 12.
					mViewHolder.praiseTextView.setText(map.get("praise"));
				} else {
					mViewHolder.praiseTextView.setText("");
				}
				// 评论数量
				if (StringUtil.isEmpty(map.get("commentCount"))
						&& !"0".equals(map.get("commentCount").trim())) {
					// Same rule as praise: a count of "0" or a blank count leaves the text empty.
					mViewHolder.commentTextView.setText(map.get("commentCount"));
				} else {
					mViewHolder.commentTextView.setText("");
				}

				// 供需招聘
				mViewHolder.gLinearLayout.setVisibility(View.GONE);
				// All three sections are hidden first so a recycled row never keeps sections from
				// its previous entry.
				mViewHolder.xLinearLayout.setVisibility(View.GONE);
				mViewHolder.zLinearLayout.setVisibility(View.GONE);

				// Each section becomes visible only when its own text has content; any combination
				// of the three can show.
				if (StringUtil.isEmpty(map.get("supply"))) {
					mViewHolder.gTextView.setText(map.get("supply"));
					mViewHolder.gLinearLayout.setVisibility(View.VISIBLE);
				}
				if (StringUtil.isEmpty(map.get("demand"))) {
					mViewHolder.xTextView.setText(map.get("demand"));
					mViewHolder.xLinearLayout.setVisibility(View.VISIBLE);
				}
				if (StringUtil.isEmpty(map.get("recruit"))) {
					mViewHolder.zTextView.setText(map.get("recruit"));
					mViewHolder.zLinearLayout.setVisibility(View.VISIBLE);
				}

				// 导入头像
				String path = null;
				// A blank head path leaves path null, which makes loadImageByList show the default
				// photo.
				if (StringUtil.isEmpty(map.get("userHeadPath"))) {
					path = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				// Called for every row, shown or reused, so the image view's tag always matches
				// the current entry.
				UserLoginActivity.this.loadImageByList(path,
						mViewHolder.headImageView, R.drawable.user_photo_df);
			}
			return convertView;
		}
	}

	/**
	 * listview.holder
	 */
	private static class CustomViewHolder {
		/**
		 * Fields are filled once when a row is inflated and reused for every entry that row shows
		 * later.
		 */
		TextView nameTextView;
		TextView dateTextView;
		TextView msgTextView;
		// 赞
		TextView praiseTextView;
		// 评论
		TextView commentTextView;
		// 赞
		LinearLayout praiseLinearLayout;
		// 评论
		LinearLayout commentLinearLayout;
		// 供应
		LinearLayout gLinearLayout;
		// 需求
		LinearLayout xLinearLayout;
		// 招聘
		LinearLayout zLinearLayout;
		// 供应文字
		TextView gTextView;
		// 需求文字
		TextView xTextView;
		// 招聘文字
		TextView zTextView;
		// 头像
		ImageView headImageView;
	}

	/**
	 * 按返回键时跳转到退出提示页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens a shared exit-prompt screen instead of closing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 跳转到公共退出提示页面
			Intent intent = new Intent();
			intent.setClass(activity, CustomCommonExitActivity.class);
			startActivity(intent);
			// Returning true stops the default back handling, so this activity stays in the stack
			// beneath the prompt.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 监测onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics resume and pause calls are paired in the matching lifecycle methods so
		// session time is counted per visible period.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
