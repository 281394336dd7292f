/*
 * Shows a paged, searchable list of businesses fetched from a server, along with a category
 * picker, a poster image and a button that opens a fixed web page. onCreate does the slow work on
 * a BaseThread. It looks up views and builds the category list, then reads the cached first page
 * and poster path from SharedPreferences, fetching them when absent. It parses the page into the
 * shared data list, and its post-execute step calls setView to wire up the list and listeners.
 * Searching, choosing a category and loading more each reset or advance pageNow, then call
 * getDataStringBySearch and initData in a background thread before handing data to the adapter.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseHandler;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.DpiUtil;
import cn.dornevan.client.util.ImageUtil;
import cn.dornevan.client.util.SharedPreferencesUtil;
import cn.dornevan.client.util.StringUtil;
import cn.dornevan.client.view.XListView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryActivity extends BaseActivity {

	private Activity activity;
	private CustomApplication application;// 全局Application

	private XListView listView;// 定义布局

	private TextView categoryTextView;// 分类下拉框
	private RelativeLayout category_linearLayout;// 分类布局

	private Dialog dialog;
	private CustomShareAdapter shareAdapter;
	/**
	 * Fixed picker entries, each holding an "id" of "0" and a "name"; the dialog's click position
	 * indexes this list directly, with no header offset.
	 */
	private List<Map<String, String>> businessCategory;// 定义集合

	/**
	 * The adapter keeps its own mList, while data below holds only the most recently parsed page
	 * and is cleared before each fetch, so rows on screen live in mList alone.
	 */
	private CustomAdapter adapter;
	// List
	private List<Map<String, String>> data;

	private EditText searchEditText;// 编辑框
	private Button searchButton;// 搜索按钮

	private ImageView columnImageView;// 栏目海报
	private String columnPoster;// 海报地址

	private Button shenqingButton;// 申请按钮

	// 界面数据,方可查询服务器数据
	private String pageNow = "0";
	/**
	 * Both are overwritten by initData from each parsed item, and load-more stops once they are
	 * equal strings. For example, after a response whose items carry pageNow "2" and pageCount
	 * "2", the next pull shows the last-page toast without sending a request.
	 */
	private String pageCount = "1";

	// 搜索的商家名称
	private String name = "";
	// 商家分类关键字
	private String keyword = "";
	// dpi图片自适应
	private DpiUtil dpiUtil = new DpiUtil();

	// 声明一个自己定的ImageUtil工具类
	private ImageUtil imageUtil = new ImageUtil();
	// 声明一个handler类，传递数据用
	private BaseHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "DirectoryActivity";

		activity = DirectoryActivity.this;
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);// 添加到Application中进行统一管理Activity,需要的时候直接关闭
		handler = new BaseHandler(activity);

		// 关闭窗体标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory);
		// 显示加载对话框
		handler.showProgressDialog("正在获取数据...", true);

		final BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {

			@Override
			public Object doInBackground(Object... params) {

				// 初始化View
				initView();
				// 初始化商家分类
				getBusinessCategory();

				// The first page is cached under this key. When it is present, it is shown at
				// once, and a second thread refetches page "0" only to refresh the cache; the list
				// on screen is not touched. Type -1 skips the connectivity check, so no toast
				// appears at startup.
				String resultData = SharedPreferencesUtil.getData(tag + "_" + "keyword", activity);

				if (resultData == null || "".equals(resultData.trim())) {
					// 第一次加载数据
					resultData = getDataStringBySearch(-1, pageNow, keyword, name);
				} else {
					// 已有缓存，后台更新缓存
					new BaseThread(handler, new BaseThread.DoInBackground() {

						@Override
						public Object doInBackground(Object... params) {
							Log.i(tag, msg + "saveData");
							// A literal "0" is passed because getDataStringBySearch writes the
							// cache only for page "0", and pageNow may be changed by initData on
							// the other thread meanwhile.
							getDataStringBySearch(-1, "0", keyword, name);
							return null;
						}
					}).start();
				}

				// 初始化数据
				initData(resultData);

				// The poster path follows the same pattern: it is fetched synchronously when not
				// cached, otherwise the cached path is used now and refreshed in the background,
				// which updates columnPoster and the cache.
				columnPoster = SharedPreferencesUtil.getData(tag + "_" + "cloumnPosterPath", activity);
				if (columnPoster == null || "".equals(columnPoster.trim())) {
					initColumnPoster();
				} else {
					new BaseThread(handler, new BaseThread.DoInBackground() {

						@Override
						public Object doInBackground(Object... params) {
							Log.i(tag, msg + "saveData");
							initColumnPoster();
							return null;
						}
					}).start();
				}

				return null;
			}
		});
		// setView runs only after doInBackground has returned, so the views, data and columnPoster
		// it uses are already filled in.
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {

			@Override
			public void onPostExecute(Object result) {
				setView();

				// 关闭加载对话框
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * Sends a request with no parameters and ignores blank bodies and bodies starting with an HTML
	 * doctype. Only a "Success" status with a non-blank msg.path is cached and copied into
	 * columnPoster; any exception is logged and leaves columnPoster unchanged.
	 */
	private void initColumnPoster() {
		try {
			String resultString = ConnectUtil.getDataFromServerByPostByDirectory(
					"CompanyBusiness_findPosterByKeyword", new String[] {}, new String[] {});
			if (resultString != null && !"".equals(resultString.trim()) && !resultString.trim().startsWith("<!DOCTYPE")) {
				JSONObject jsonObject = new JSONObject(resultString);
				if (jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
					jsonObject = jsonObject.getJSONObject("msg");
					if (jsonObject != null && jsonObject.get("path") != null
							&& !"".equals(jsonObject.getString("path").trim())) {
						// 保存信息
						SharedPreferencesUtil.saveData(tag + "_" + "cloumnPosterPath", activity,
								jsonObject.getString("path"));
						columnPoster = jsonObject.getString("path");
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "initColumnPoster", e);
		}
	}

	/**
	 * Requests one page of businesses filtered by category keyword and by name, and returns the
	 * JSON text of the response's "msg" field, or null. Type -1 skips the connectivity check; any
	 * other type checks first and, when offline, toasts and returns null without a request.
	 */
	private String getDataStringBySearch(int type, String pageNow, String keyword, String name) {
		String resultData = null;
		try {
			if (type != -1) {
				// 验证网络
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return resultData;
				}
			}

			// 查询商家数据
			String resultString = ConnectUtil.getDataFromServerByPostByDirectory("CompanyBusiness_findCompanyByKeyword",
					new String[] { "companyUser.keyword", "companyUser.name", "pageNow" }, new String[] { keyword,
							name, pageNow });

			// A blank or HTML body becomes null, so the JSONObject constructor below fails, the
			// catch logs it, and null is returned.
			if (resultString == null || "".equals(resultString.trim()) || resultString.trim().startsWith("<!DOCTYPE")) {
				resultString = null;
			}
			JSONObject jsonObject = new JSONObject(resultString);
			if (jsonObject != null && jsonObject.get("status") != null
					&& "Success".equals(jsonObject.getString("status"))) {
				// Only first-page results are cached, so the stored text is the first page of the
				// most recent successful first-page query, whatever keyword or name it used;
				// onCreate shows it on the next launch.
				if ("0".equals(pageNow)) {
					// 保存信息
					SharedPreferencesUtil.saveData(tag + "_" + "keyword", activity, jsonObject.getString("msg"));
				}
				resultData = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return resultData;
	}

	/* 初始化数据 */
	private void initData(String dataRequest) {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		// 解析数据
		try {
			if (dataRequest != null && !"".equals(dataRequest)) {
				JSONArray jsonArray = new JSONArray(dataRequest);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						// 每一次进入循环重新初始化一次Map
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", object.getString("id"));
						map.put("name", object.getString("name"));
						map.put("keyword", object.getString("keyword"));
						map.put("url", object.getString("url"));
						map.put("about", object.getString("about"));
						map.put("address", object.getString("address"));
						// Every item carries the paging values, so the last item read decides
						// pageNow and pageCount for the next load-more request.
						pageNow = object.getString("pageNow");
						pageCount = object.getString("pageCount");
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
	 * Runs on the background thread from onCreate and only looks the views up; listeners and
	 * adapters are attached later in setView.
	 */
	private void initView() {
		listView = (XListView) findViewById(R.id.listView);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchButton = (Button) findViewById(R.id.searchButton);
		columnImageView = (ImageView) findViewById(R.id.columnImageView);

		categoryTextView = (TextView) findViewById(R.id.categoryTextView);
		category_linearLayout = (RelativeLayout) findViewById(R.id.category_linearLayout);

		shenqingButton = (Button) findViewById(R.id.shenqingButton);
	}

	/* 初始化商家分类 */
	private void getBusinessCategory() {
		try {
			businessCategory = new ArrayList<Map<String, String>>();
			String array[] = new String[] { "全　 部", "机械行业", "烘焙行业", "塑料行业", "珠宝行业", "食品行业", "有机食品", "茶叶饮品", "特种装备",
					"教育培训", "数控机床", "安防监控", "服装服饰", "家居百货", "工业机器人展" };
			for (String string : array) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", "0");
				map.put("name", string);
				businessCategory.add(map);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getBusinessCategory", e);
		}
	}

	/**
	 * Builds a new dialog on every tap of the category bar, with entries supplied by
	 * CustomShareAdapter. Picking an entry sets keyword from it, shows its name, stores the name
	 * under keyword_name, and reloads page "0" with type 0, so the connectivity check applies.
	 */
	private void createAlertDialog() {
		dialog = new Dialog(activity, R.style.custom_dialog);
		View view = LayoutInflater.from(activity).inflate(R.layout.popup_share, null);

		dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);

		Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ListView shareList = (ListView) view.findViewById(R.id.share_list);
		shareAdapter = new CustomShareAdapter();
		shareList.setAdapter(shareAdapter);
		shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View shareView, int position, long id) {
				dialog.dismiss();

				// Clearing name makes a category choice drop any earlier text search; keyword
				// stays empty if the entry has no name.
				keyword = "";
				name = "";

				Map<String, String> map = businessCategory.get(position);
				if (map != null && map.get("name") != null) {
					keyword = map.get("name");
				}

				if ("全　 部".equals(keyword)) {
					keyword = "";
				}
				categoryTextView.setText(map.get("name"));

				SharedPreferencesUtil.saveData(tag + "_" + "keyword_name", activity, map.get("name"));

				// 显示加载对话框
				handler.showProgressDialog("正在获取数据...", true);
				// 获取一次服务器数据
				BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {

					@Override
					public Object doInBackground(Object... params) {
						// pageNow is reset before the fetch. If the device is offline,
						// getDataStringBySearch returns null, data stays empty, and the
						// post-execute step leaves the list empty.
						pageNow = "0";
						String resultData = getDataStringBySearch(0, pageNow, keyword, name);

						if (data != null) {
							data.clear();
						}

						initData(resultData);
						return null;
					}
				});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {

					@Override
					public void onPostExecute(Object result) {
						// 每次添加数据之前首先将原来的数据清空
						adapter.mList.clear();
						adapter.appendToList(data);
						// 关闭加载对话框
						handler.closeProgressDialog();
					}
				});
				baseThread.start();
			}
		});
	}

	/**
	 * Creates the adapter around the first page; appendToList copies the maps into mList, so later
	 * clearing data does not remove rows. Load-more is enabled, pull-to-refresh is disabled, and
	 * onRefresh does nothing. The refresh time shown comes from the value stopLoadAdapter saved
	 * last time.
	 */
	private void initListView(List<Map<String, String>> dataList) {
		adapter = new CustomAdapter();
		adapter.appendToList(dataList);
		listView.setAdapter(adapter);
		// 设置是否需要Load更多布局
		listView.setPullLoadEnable(true);
		// 设置是否需要刷新布局
		listView.setPullRefreshEnable(false);
		// 获得刷新的时间
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_" + "RefreshDate", activity));
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}

			// Fetches the next page after a fixed one-second sleep, clearing data first so only
			// the new page is appended. The returned strings are ignored by the post-execute step,
			// which appends data in every case; in the last-page case data is empty, so nothing is
			// added.
			@Override
			public void onLoadMore() {
				// 验证网络
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {

						@Override
						public Object doInBackground(Object... params) {
							String result = "Success";
							// 延时1s
							SystemClock.sleep(1000);
							if (data != null) {
								data.clear();
							}
							if (pageNow.equals(pageCount)) {
								handler.sendToastMessage("这是最后一页");
								result = "lastData";
							} else {
								// Sends the pageNow value carried by the previous response's
								// items, so the server's paging field drives which page comes
								// next.
								String s = getDataStringBySearch(-1, pageNow, keyword, name);
								initData(s);
								// Checking again after parsing tells the user at once that the
								// page just read is the last one, instead of on the following
								// pull.
								if (pageNow.equals(pageCount)) {
									handler.sendToastMessage("这是最后一页");
									result = "Success_lastData";
								}
							}
							return result;
						}
					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {

						@Override
						public void onPostExecute(Object result) {
							// 追加新一页的数据
							adapter.appendToList(data);
							// 停止刷新和添加数据
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// 减去列表头部的位置
				if (position - 1 >= 0) {
					position = position - 1;
				} else {
					position = 0;
				}
				// The position is clamped to 0 when the header row itself is tapped, so the first
				// business opens rather than an index of -1 being used.
				Map<String, String> map = adapter.mList.get(position);
				if (map != null && map.get("url") != null) {
					// 用浏览器打开商家地址
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("url")));
					// Pins the intent to the stock browser component; on a device without that
					// package any browser opens it.
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						startActivity(intent.setComponent(null));
					}
				}
			}
		});
	}

	/* 停止刷新和添加数据 */
	private void stopLoadAdapter() {
		// Ends both loading indicators, then saves the current time as yyyy-MM-dd HH:mm:ss under
		// RefreshDate, which initListView reads when the screen is next built.
		listView.stopRefresh();
		listView.stopLoadMore();
		// 设置更新时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String timeString = format.format(new Date());
		// 保存刷新的时间
		SharedPreferencesUtil.saveData(tag + "_" + "RefreshDate", activity, timeString);
		listView.setRefreshTime(timeString);
	}

	/**
	 * Runs after the first load. Any exception is logged, and whatever setup was done before it
	 * stays in place.
	 */
	private void setView() {
		try {

			initListView(data);

			// 从文件缓存中获取数据
			String keyword_name = SharedPreferencesUtil.getData(tag + "_" + "keyword_name", activity);
			if (StringUtil.isEmpty(keyword_name) && !"全　 部".equals(keyword_name)) {
				categoryTextView.setText(keyword_name);
			} else {
				categoryTextView.setText("旺铺");
			}

			// Opens a fixed page in the stock browser, or in any browser where it is missing.
			shenqingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/m?i=9"));
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						startActivity(intent.setComponent(null));
					}
				}
			});

			category_linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					createAlertDialog();
					dialog.show();
				}
			});

			// A search keeps the current category keyword and combines it with the typed name,
			// then reloads page "0" with the same replace-all flow as a category choice.
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					name = searchEditText.getText().toString();
					// 显示加载对话框
					handler.showProgressDialog("正在获取数据...", true);
					// 获取一次服务器数据
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {

						@Override
						public Object doInBackground(Object... params) {
							pageNow = "0";
							String resultData = getDataStringBySearch(0, pageNow, keyword, name);

							if (data != null) {
								data.clear();
							}
							initData(resultData);
							return null;
						}
					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {

						@Override
						public void onPostExecute(Object result) {
							// 每次添加数据之前首先将原来的数据清空
							adapter.mList.clear();
							adapter.appendToList(data);
							// 关闭加载对话框
							handler.closeProgressDialog();
						}
					});
					baseThread.start();
				}
			});

			// Sizes the poster view through DpiUtil before loading. The poster is shown only when
			// columnPoster is non-blank, and its URL is the configured directory_url value
			// followed by the stored path.
			dpiUtil.initWidthAndHeight(activity, -1, 110);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpiUtil.getWidth(),
					dpiUtil.getHeight());
			columnImageView.setLayoutParams(layoutParams);

			if (columnPoster != null && !"".equals(columnPoster.trim())) {
				columnImageView.setVisibility(View.VISIBLE);
				String urlString = ConfigUtil.getString("directory_url") + columnPoster;

				loadImage(urlString, columnImageView, R.drawable.default_news_03);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/* 加载图片，未取到时显示默认图片 */
	private void loadImage(String urlString, final ImageView pictureImageView, int resId) {
		// ImageUtil either returns a bitmap at once or delivers it later through the callback,
		// which replaces whatever is shown then.
		Bitmap bmp = imageUtil.loadAsynchronizationImage(urlString, CommonUtil.Directory_Cache_File_Path,
				new ImageUtil.BitmapCallback() {
					@Override
					public void loadBitmapByFirst(Bitmap bmpReturn) {
						if (bmpReturn != null) {
							pictureImageView.setImageBitmap(bmpReturn);
						}
					}
				});
		if (bmp != null) {
			pictureImageView.setImageBitmap(bmp);
		} else {
			// While waiting, a default image is shown. It is decoded once and kept under the
			// "defaultImage" key as a soft reference, and decoded again only if that reference has
			// been cleared.
			boolean isExist = false;
			if (imageUtil.imageCache.containsKey("defaultImage")) {
				SoftReference<Bitmap> s = imageUtil.imageCache.get("defaultImage");
				if (s.get() != null) {
					pictureImageView.setImageBitmap(s.get());
					isExist = true;
				}
			}
			if (!isExist) {
				// 读出图片
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), resId);
				pictureImageView.setImageBitmap(nowBitmap);

				// 将默认图片交给默认键值保存
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens CustomCommonExitActivity and consumes the key, so this screen is not finished
		// by Back; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(activity, CustomCommonExitActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// 释放所有图片数据
		if (imageUtil != null && imageUtil.imageCache != null && imageUtil.imageCache.size() > 0) {
			Log.e(tag, "开始释放Bitmap");
			for (Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()) {
				if (entry.getValue() != null) {
					SoftReference<Bitmap> softReference = entry.getValue();
					if (softReference.get() != null) {
						if (!softReference.get().isRecycled()) {
							// 不为空，且没有被回收，释放
							softReference.get().recycle();
							Log.e(tag, msg);
						}
					}
				}
			}
			imageUtil.imageCache.clear();
			Log.e(tag, "成功释放Bitmap");
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen's resume to the Umeng analytics SDK; it is paired with the onPause
		// call below.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}

	/**
	 * Both adapters use this holder; CustomShareAdapter fills only titleTextView.
	 */
	private static class CustomViewHolder {
		public TextView titleTextView;
		public TextView keywordTextView;
		public TextView aboutTextView;
		public TextView addressTextView;
	}

	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		public List<Map<String, String>> mList;

		public CustomAdapter() {
			this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * Adds the given maps to mList and refreshes the list; null is ignored. Clearing the
		 * source list afterwards leaves mList intact, because addAll copies the references.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists != null) {
				this.mList.addAll(lists);
				this.notifyDataSetChanged();
			}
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
			return position;
		}

		/**
		 * Reuses a recycled row view and its tagged holder when one is given, inflating
		 * directory_item only for new rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder = null;
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = this.layoutInflater.inflate(R.layout.directory_item, null);

				holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				holder.keywordTextView = (TextView) convertView.findViewById(R.id.keywordTextView);
				holder.aboutTextView = (TextView) convertView.findViewById(R.id.aboutTextView);
				holder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);

				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}
			Map<String, String> map = this.mList.get(position);
			if (map != null) {
				if (map.get("name") != null) {
					holder.titleTextView.setText(map.get("name"));
				}
				if (map.get("keyword") != null) {
					holder.keywordTextView.setText(map.get("keyword"));
				}
				if (map.get("about") != null) {
					holder.aboutTextView.setText(map.get("about"));
				}
				if (map.get("address") != null) {
					holder.addressTextView.setText(map.get("address"));
				}
			}
			return convertView;
		}
	}

	/**
	 * Supplies the category names for the picker dialog; its positions match the businessCategory
	 * indices the dialog click handler reads.
	 */
	private class CustomShareAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CustomShareAdapter() {
			this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return businessCategory.size();
		}

		@Override
		public Object getItem(int arg0) {
			return businessCategory.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder hodler = null;
			if (convertView == null) {
				convertView = this.layoutInflater.inflate(R.layout.popup_share_item, null);
				hodler = new CustomViewHolder();
				hodler.titleTextView = (TextView) convertView.findViewById(R.id.share_item_name);

				convertView.setTag(hodler);
			} else {
				hodler = (CustomViewHolder) convertView.getTag();
			}
			if (businessCategory != null && businessCategory.size() > 0) {
				Map<String, String> map = businessCategory.get(position);
				if (map != null && map.get("name") != null) {
					hodler.titleTextView.setText(map.get("name"));
				}
			}
			return convertView;
		}
	}
}
