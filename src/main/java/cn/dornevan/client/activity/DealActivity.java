/*
 * Shows a pull-to-refresh list of posts, each of which can carry supply, demand and recruiting
 * sections. onCreate fetches the first page on a BaseThread, and its post-execute callback builds
 * the adapter. After that the XListView listener either refreshes (clears everything and requests
 * from page "0") or loads more (requests with the stored pageNow). The field data holds only the
 * page just fetched, while adapter.mList collects every row shown, so each step clears data before
 * fetching and appends it to the adapter afterwards. pageNow and pageCount are copied from the
 * rows of each response and decide when loading more stops.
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
 * 供求：所有用户的供应、需求、招聘信息（主页第一个标签）
 */
public class DealActivity extends BaseActivity {

	/**
	 * Kept as a Context for the anonymous listeners and threads, where this would refer to the
	 * inner object.
	 */
	private Activity activity = this;
	private CustomApplication application;

	private XListView listView;
	private CustomAdapter adapter;
	/** 只保存最近取得的一页 */
	private List<Map<String, String>> data;

	/**
	 * One loader per page; besides avatars it holds the shared default image under the key
	 * "defaultImage".
	 */
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Paging position as strings taken from the server rows, "0" before any fetch. pageCount
	 * starts at "1", so the first load-more is not blocked even if no response ever set it.
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "DealActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		userInfo = application.getUserMap();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal);
		// The dialog covers the first load and is closed by the post-execute callback below.
		handler.showProgressDialog("正在获取数据...", true);

		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				initView();
				// Type 0 checks the network first; the first page is requested with pageNow "0".
				String result = getDataString(0, "0");
				initData(result);
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// data is never null here because initData creates it, so the list is built even
				// when the first page came back empty.
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	private void initView() {
		listView = (XListView) findViewById(R.id.listView);
	}

	private void setView() {
		try {
			initListView(data);
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 从服务器获取一页供求信息
	 * 
	 * @param type
	 *            为-1时不检查网络
	 * @param pageNow
	 *            已取得的页数
	 * @return 成功时为列表数据（msg），否则为null
	 */
	private String getDataString(int type, String pageNow) {
		String dataString = null;
		try {
			// Only refresh and load-more pass -1, because their listeners already checked the
			// network before starting the worker.
			if (type != -1) {
				boolean isNetWork = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetWork) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return dataString;
				}
			}
			String result = ConnectUtil.getDataFromServerByPost("Deal_findDeal",
					new String[] { "pageNow" }, new String[] { pageNow });
			// An empty body or an HTML page is not the expected JSON, so it is set to null and no
			// list data results from it.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			// Only status "Success" yields msg, which initData then parses as a JSON array; any
			// exception here is logged and leaves the result null.
			if (jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				dataString = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return dataString;
	}

	/**
	 * 解析列表数据并追加到data
	 */
	private void initData(String result) {
		// Created lazily, so after the first call every caller can rely on data being non-null.
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			// Null or empty input, for example after a failed request, leaves data unchanged.
			if (result != null && !"".equals(result)) {
				JSONArray jsonArray = new JSONArray(result);
				// Every row must carry all of these keys. getString throws on a missing one, so
				// one bad row stops the rest of the page (rows already added stay) and shows the
				// toast.
				String[] keys = { "id", "supply", "demand", "recruit", "updateDate", "praise", "userId", "userName",
						"userHeadPath", "userAddress", "commentCount", "department", "duties", "userCompanyName",
						"userCompanyIndustryName" };
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					for (String key : keys) {
						map.put(key, obj.getString(key));
					}
					// Each row repeats the paging info, so after the loop the values from the last
					// row are the ones kept.
					pageNow = obj.getString("pageNow");
					pageCount = obj.getString("pageCount");
					data.add(map);
				}
			}
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	private void initListView(List<Map<String, String>> listData) {
		// A fresh adapter; from here on adapter.mList holds every row shown, independent of data.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		// Enabling load-more also shows the footer, which stays hidden until this call.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Shows the time saved by stopLoadAdapter under tag + "_RefreshDate", so the header shows
		// the last refresh even from an earlier session.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if (!ConnectUtil.netWorkStatusNoToast(activity)) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}
				BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						SystemClock.sleep(1000);
						// Refresh restarts paging: data is emptied and pageNow reset to "0",
						// giving the same request as the first load.
						if (data != null) {
							data.clear();
						}
						pageNow = "0";
						initData(getDataString(-1, pageNow));
						return null;
					}
				});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						// Replace rather than append: the adapter's collected rows are dropped and
						// only the fresh first page is shown.
						adapter.mList.clear();
						adapter.appendToList(data);
						// stopLoadAdapter ends both header and footer; the XListView stop methods
						// ignore whichever is not running.
						stopLoadAdapter();
					}
				});
				baseThread.start();
			}

			@Override
			public void onLoadMore() {
				if (!ConnectUtil.netWorkStatusNoToast(activity)) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}
				BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						SystemClock.sleep(1000);
						// data is emptied so only the new page is appended to the adapter; if
						// nothing is fetched, the append adds nothing.
						if (data != null) {
							data.clear();
						}
						// Pages are compared as server strings. Example: pageNow "2" and pageCount
						// "5" request with "2" and take new values from the returned rows; once
						// both read "5" no request is made and the last-page toast shows,
						// including right after the final page arrives.
						if (!pageNow.equals(pageCount)) {
							initData(getDataString(-1, pageNow));
						}
						if (pageNow.equals(pageCount)) {
							handler.sendToastMessage("这是最后一页");
						}
						return null;
					}
				});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						// Appends the new page below the rows already shown.
						adapter.appendToList(data);
						stopLoadAdapter();
					}
				});
				baseThread.start();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 减去列表头部的位置
				int pos = position - 1;
				// Guards against a negative index so mList.get never receives one.
				if (pos < 0) {
					pos = 0;
				}
				Map<String, String> item = adapter.mList.get(pos);
				// Rows without userId open nothing; otherwise every field of the row becomes a
				// string extra under its own key.
				if (item != null && item.get("userId") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, DealDetailActivity.class);
					for (Map.Entry<String, String> entry : item.entrySet()) {
						intent.putExtra(entry.getKey(), entry.getValue());
					}
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 结束刷新和加载，并保存刷新时间
	 */
	private void stopLoadAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The timestamp is both stored and shown in the header; it is the time the load ended,
		// even when no data came back.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, date);
		listView.setRefreshTime(date);
	}

	/**
	 * 加载头像，没有头像或未取到时显示默认图片
	 */
	private void loadImageByList(String path, final ImageView imageView, int id) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(path);
		// A null or blank path (no avatar) skips the loader and goes straight to the default
		// image.
		Bitmap bitmap = null;
		if (path != null && !"".equals(path.trim())) {
			// A non-null return is used at once; a bitmap delivered later through the callback is
			// applied only if this view's tag still equals path.
			bitmap = imageLoader.loadImage(path, CommonUtil.Deal_Cache_File_Path, new ImageLoader.BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					if (bitmap != null && path.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
		if (bitmap == null) {
			// The default bitmap is decoded once and cached under one key, so later calls reuse it
			// whatever id they pass.
			bitmap = imageLoader.getBitmapFromCache("defaultImage");
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), id);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
		}
		// While a download is pending this shows the default image; the callback replaces it
		// later.
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Rows collect in mList across load-more calls, and the activity clears mList directly on
	 * refresh. appendToList ignores null and notifies the list after adding.
	 */
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		public void appendToList(List<Map<String, String>> data) {
			if (data == null) {
				return;
			}
			mList.addAll(data);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder;
			// A row view is inflated only when none is recycled; its children are cached in a
			// CustomViewHolder kept as the view's tag, so reused rows only rebind.
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.deal_item, null);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
				holder.praiseTextView = (TextView) convertView.findViewById(R.id.praise_text);
				holder.commentTextView = (TextView) convertView.findViewById(R.id.text_comment_count);
				holder.gLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_gongying);
				holder.xLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_xuqiu);
				holder.zLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_zhaoping);
				holder.gTextView = (TextView) convertView.findViewById(R.id.gTextView);
				holder.xTextView = (TextView) convertView.findViewById(R.id.xTextView);
				holder.zTextView = (TextView) convertView.findViewById(R.id.zTextView);
				holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}

			Map<String, String> map = mList.get(position);
			if (map != null) {
				holder.nameTextView.setText(map.get("userName"));
				holder.dateTextView.setText(map.get("updateDate"));
				// 地址和行业（StringUtil.isEmpty 为 true 表示有内容）
				String msg = null;
				// Example: address A and industry B give "[A,B]", only one of them gives "[A]" or
				// "[B]", and neither leaves msg null and the line empty.
				if (StringUtil.isEmpty(map.get("userAddress")) && StringUtil.isEmpty(map.get("userCompanyIndustryName"))) {
					msg = map.get("userAddress") + "," + map.get("userCompanyIndustryName");
				} else if (StringUtil.isEmpty(map.get("userAddress"))) {
					msg = map.get("userAddress");
				} else if (StringUtil.isEmpty(map.get("userCompanyIndustryName"))) {
					msg = map.get("userCompanyIndustryName");
				}
				holder.msgTextView.setText(StringUtil.isEmpty(msg) ? "[" + msg + "]" : "");
				holder.praiseTextView.setText(map.get("praise"));
				holder.commentTextView.setText(map.get("commentCount"));

				showText(holder.gLinearLayout, holder.gTextView, map.get("supply"));
				showText(holder.xLinearLayout, holder.xTextView, map.get("demand"));
				showText(holder.zLinearLayout, holder.zTextView, map.get("recruit"));

				String path = null;
				// The avatar URL is the configured "url" value plus the relative userHeadPath;
				// otherwise path stays null and the default avatar is shown.
				if (StringUtil.isEmpty(map.get("userHeadPath"))) {
					path = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				loadImageByList(path, holder.headImageView, R.drawable.user_photo_df);
			}
			return convertView;
		}

		/**
		 * 有内容时显示供、需、招的一段，否则隐藏
		 */
		private void showText(LinearLayout layout, TextView textView, String text) {
			textView.setText(text);
			// GONE also removes the section's space, so empty sections leave no gap in the row.
			layout.setVisibility(StringUtil.isEmpty(text) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Static, so it holds no reference to the adapter or activity; one exists per inflated row.
	 */
	private static class CustomViewHolder {
		TextView nameTextView;
		TextView msgTextView;
		TextView dateTextView;
		TextView praiseTextView;
		TextView commentTextView;
		LinearLayout gLinearLayout;
		LinearLayout xLinearLayout;
		LinearLayout zLinearLayout;
		TextView gTextView;
		TextView xTextView;
		TextView zTextView;
		ImageView headImageView;
	}

	/**
	 * 按返回键时跳转到退出提示页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the activity is not finished; the exit page is opened
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(activity, CustomCommonExitActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports this page to the analytics agent; each onResume call is paired with the onPause
		// call below.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
