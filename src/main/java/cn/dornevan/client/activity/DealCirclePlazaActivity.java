/*
 * Shows a paged list of circle-plaza entries loaded from the server, where each row has a user's
 * name, a head image and a strip of child head images that open user details. onCreate runs a
 * BaseThread that binds the views, requests page "0" and parses the reply into the shared data
 * list; its post-execute step then builds the adapter and wires the two buttons. Pull-to-refresh
 * and load-more use data as a per-request buffer: each pass clears it, refills it from one
 * request, and then copies it into the adapter's mList, replacing the rows on refresh and
 * appending them on load-more. pageNow and pageCount are overwritten from every parsed item and
 * decide when load-more stops calling the server.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
 * 商业圈首页
 */
public class DealCirclePlazaActivity extends BaseActivity {
	/**
	 * Kept so the anonymous listeners and threads below can use the activity as a Context without
	 * qualifying this.
	 */
	private Activity activity = this;
	private CustomApplication application;
	private Button myCircleButton;
	private Button findCircleButton;

	private XListView listView;
	private CustomAdapter adapter;

	private ImageLoader imageLoader = new ImageLoader();
	private List<Map<String, String>> data;

	/**
	 * Sent to the server as "pageNow". It is reset to "0" before the initial load and before a
	 * refresh, and is otherwise replaced by the "pageNow" value of the last item parsed in
	 * initData.
	 */
	private String pageNow = "0"; // 当前页
	/**
	 * Load-more treats the list as finished when pageNow equals this by string comparison, so "3"
	 * and "3" count as the last page.
	 */
	private String pageCount = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "DealCirclePlazaActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_circle_plaza);
		// 取得Global
		userInfo = application.getUserMap();

		// The dialog stays up until the post-execute step below closes it.
		handler.showProgressDialog("正在获取数据...", true);

		BaseThread thread = new BaseThread(handler,
				new BaseThread.DoInBackground() {

					@Override
					public Object doInBackground(Object... values) {
						// Must run before setView, because setView and initListView use the fields
						// it assigns.
						initView();

						// 初始数据
						pageNow = "0";// 初始化请求数值
						// A dataCount of 0 makes getDataString check the network first. Refresh
						// and load-more pass -1 because they have already checked.
						String respones = getDataString(0, pageNow);
						initData(respones);

						return null;
					}
				});

		thread.setOnPostExecute(new BaseThread.OnPostExecute() {

			@Override
			public void onPostExecute(Object value) {

				// Runs after doInBackground has filled data, so the list is built from the first
				// page.
				setView();

				handler.closeProgressDialog();
			}
		});
		thread.start();

	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		listView = (XListView) findViewById(R.id.listView);
		myCircleButton = (Button) findViewById(R.id.myCircleButton);
		findCircleButton = (Button) findViewById(R.id.findCircleButton);
	}

	/**
	 * 初始化listView
	 * @param xList
	 */
	private void initListView(final List<Map<String, String>> xList) {
		adapter = new CustomAdapter();
		adapter.appendToList(xList);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		// Shows the last refresh time that stopLoadAdapter stored under tag + "_RefreshDate".
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag
				+ "_RefreshDate", activity));

		// 列表刷新
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				boolean isSuccess = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isSuccess) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread thread = new BaseThread(handler,
							new BaseThread.DoInBackground() {

								@Override
								public Object doInBackground(Object... values) {
									SystemClock.sleep(1000);

									// Clearing data leaves it holding only the page that initData
									// is about to parse.
									if (data != null) {
										data.clear();
									}

									// 初始化数值
									pageNow = "0";
									String respones = getDataString(-1, pageNow);
									initData(respones);

									return null;
								}
							});
					thread.setOnPostExecute(new BaseThread.OnPostExecute() {

						@Override
						public void onPostExecute(Object result) {

							// mList is emptied first so a refresh replaces the rows instead of
							// duplicating them.
							adapter.mList.clear();
							adapter.appendToList(data);

							stopLoadAdapter();
						}
					});
					thread.start();
				}
			}

			@Override
			public void onLoadMore() {

				boolean isSuccess = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isSuccess) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread thread = new BaseThread(handler,
							new BaseThread.DoInBackground() {

								@Override
								public Object doInBackground(Object... values) {
									SystemClock.sleep(1000);
									if (data != null) {
										data.clear();
									}
									String respones = "";
									// When the last page is already reached, no request is made;
									// data stays empty after the clear, so the append below adds
									// nothing and only ends the loading indicator.
									if (pageNow.equals(pageCount)) {
										handler.sendToastMessage("这是最后一页");
										return "lastData";
									} else {
										respones = getDataString(-1, pageNow);
										initData(respones);
										// Checked again because initData has just updated pageNow
										// and pageCount. The returned strings are not read by the
										// post-execute step.
										if (pageNow.equals(pageCount)) {

											handler.sendToastMessage("这是最后一页");
											return "Success_lastData";
										} else {
											return "Success";
										}
									}
								}
							});
					thread.setOnPostExecute(new BaseThread.OnPostExecute() {

						@Override
						public void onPostExecute(Object result) {
							// Appends only the page fetched in this pass, since data was cleared
							// before the request.
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					thread.start();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {
				// The click position is shifted down by one and clamped at zero, so position 1
				// maps to mList index 0 and position 0 also maps to 0.
				position -= 1;
				if (position < 0) {
					position = 0;
				}

				Map<String, String> m = adapter.mList.get(position);

				// Only rows with an "id" open the detail screen. Every parsed field is passed
				// along, including the raw "child" JSON string.
				if (m != null && m.get("id") != null) {
					Intent i = new Intent();
					i.setClass(activity, DealCirclePlazaDetailActivity.class);
					i.putExtra("id", m.get("id"));
					i.putExtra("name", m.get("name"));
					i.putExtra("userHeadPath", m.get("userHeadPath"));
					i.putExtra("department", m.get("department"));
					i.putExtra("duties", m.get("duties"));
					i.putExtra("userCompanyName", m.get("userCompanyName"));
					i.putExtra("isFriend", m.get("isFriend"));
					i.putExtra("child", m.get("child"));
					startActivity(i);
				}

			}
		});
	}

	private void stopLoadAdapter() {
		// 加载完毕
		listView.stopRefresh();
		listView.stopLoadMore();

		// Runs after both refresh and load-more; the timestamp is saved and shown as the new
		// refresh time.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String time = dateFormat.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, time);
		listView.setRefreshTime(time);
	}

	/**
	 * 设置全部页面
	 */
	private void setView() {

		// Any exception here is only logged, which can leave the buttons without listeners.
		try {
			// 设置LIST
			initListView(data);

			// 我的圈子
			myCircleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(activity, DealCircleActivity.class);
					startActivity(i);
				}
			});

			// 找圈子
			findCircleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(activity, DealCircleNearbyActivity.class);
					startActivity(i);
				}
			});

		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 获取数据（WEB请求）
	 * @param dataCount
	 * @param currentPage
	 */
	private String getDataString(int dataCount, String currentPage) {

		// Holds the raw response first and then the "msg" field; null means no usable data.
		String result = null;// 结果返回

		try {
			// 验证网络
			if (dataCount != -1) {
				boolean isSuccess = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!isSuccess) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return null;
				}
			}

			result = ConnectUtil.getDataFromServerByPost(
					"Deal_findCirclePlaza", new String[] { "pageNow",
							"user.id" },
							new String[] { currentPage, userInfo.get("id") });
			// An empty reply or an HTML page is treated as no data; the catch below turns any
			// parse failure into a null result.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}

			// 判断查询状态
			JSONObject json = new JSONObject(result);
			// Only a "Success" status yields the msg string, which initData parses as a JSON
			// array.
			if (json.get("status") != null
					&& "Success".equals(json.getString("status"))) {
				result = json.getString("msg");
			} else {
				result = null;
			}

		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
			result = null;
		}

		return result;

	}

	/**
	 * 初始化list
	 * @param respones
	 */
	private void initData(String respones) {
		// data is created lazily and only ever appended to here; the callers clear it.
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {

			// 转成LIST
			if (respones != null && !"".equals(respones)) {
				JSONArray jsonArray = new JSONArray(respones);
				// getString throws when a key is missing, so one incomplete element ends the loop
				// in the catch, keeping the items added before it.
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject j = jsonArray.getJSONObject(i);
						Map<String, String> mm = new HashMap<String, String>();
						mm.put("id", j.getString("id"));
						mm.put("name", j.getString("name"));
						mm.put("userHeadPath", j.getString("userHeadPath"));
						mm.put("department", j.getString("department"));
						mm.put("duties", j.getString("duties"));
						mm.put("userCompanyName",
								j.getString("userCompanyName"));
						mm.put("isFriend", j.getString("isFriend"));
						mm.put("child", j.getString("child"));

						// Overwritten for each element, so the values from the last element are
						// the ones kept.
						pageNow = j.getString("pageNow");
						pageCount = j.getString("pageCount");
						data.add(mm);
					}
				}
			}

		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 加载图片列表
	 * @param photoPath
	 * @param ivPhoto
	 * @param defaultId
	 */
	private void loadImageByList(String photoPath, ImageView ivPhoto,
			int defaultId) {
		// 子图片的 tag 是用户 id，所以这张图记在 headImageView 下；行被复用后，迟到的图片不再设到它上面
		ivPhoto.setTag(R.id.headImageView, photoPath);

		// Non-null only when the loader returns a bitmap right away; otherwise the callback sets
		// it later.
		Bitmap bm = null;

		// A null or blank path goes straight to the default image.
		if (photoPath != null && !"".equals(photoPath.trim())) {
			bm = imageLoader.loadImage(photoPath, CommonUtil.Deal_Cache_File_Path,
					new ImageLoader.BitmapCallback() {
						@Override
						public void loadBitmapByFirst(final Bitmap bitmap) {
							if (bitmap != null && photoPath.equals(ivPhoto.getTag(R.id.headImageView))) {
								ivPhoto.setImageBitmap(bitmap);
							}
						}
					});
			if (bm != null) {
				ivPhoto.setImageBitmap(bm);
			} else {
				boolean isSet = false;

				// The default bitmap is decoded once and cached as "defaultImage", so the first
				// decoded defaultId is reused by later calls whatever id they pass.
				bm = imageLoader.getBitmapFromCache("defaultImage");
				if (bm != null) {
					ivPhoto.setImageBitmap(bm);
					isSet = true;
				}
				if (!isSet) {
					bm = BitmapFactory.decodeResource(getResources(),
							defaultId);
					ivPhoto.setImageBitmap(bm);
					imageLoader.addImage2Cache("defaultImage", bm);
				}
			}
		} else {

			boolean isSet = false;
			bm = imageLoader.getBitmapFromCache("defaultImage");
			if (bm != null) {
				ivPhoto.setImageBitmap(bm);
				isSet = true;
			}
			if (!isSet) {
				bm = BitmapFactory.decodeResource(getResources(), defaultId);
				ivPhoto.setImageBitmap(bm);
				imageLoader.addImage2Cache("defaultImage", bm);
			}
		}
	}

	/**
	 * Keeps its own mList, separate from the activity's data buffer, so clearing data never
	 * removes rows already shown.
	 */
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		public List<Map<String, String>> mList;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * A null list is ignored; otherwise the new rows are redrawn through notifyDataSetChanged.
		 */
		public void appendToList(List<Map<String, String>> o) {
			if (o != null) {
				mList.addAll(o);
				notifyDataSetChanged();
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
			// The row position doubles as its id.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CustomViewHolder holder;
			// New rows inflate the layout and cache their child views in a holder; recycled rows
			// reuse that holder from the tag.
			if (convertView == null) {

				holder = new CustomViewHolder();

				convertView = layoutInflater.inflate(
						R.layout.deal_circle_plaza_item, null);

				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				holder.headImageView = (ImageView) convertView
						.findViewById(R.id.headImageView);
				holder.imageLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.imageLinearLayout);

				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}

			Map<String, String> m = mList.get(position);
			if (m != null) {
				// 设置姓名
				holder.nameTextView.setText(m.get("name"));

				// 设置头像
				String headImagePath = null;
				// The full URL is ConfigUtil "url" plus the stored path, built only when
				// StringUtil.isEmpty returns true; otherwise the path stays null and the default
				// image is shown.
				if (StringUtil.isEmpty(m.get("userHeadPath"))) {
					headImagePath = ConfigUtil.getString("url")
							+ m.get("userHeadPath");
				}
				loadImageByList(headImagePath, holder.headImageView,
						R.drawable.user_photo_df);

				// 设置intro
				String child = "";

				// Recycled rows still hold the previous entry's child images, so they are removed
				// before new ones are added.
				holder.imageLinearLayout.removeAllViews();
				try {

					JSONArray uuids = new JSONArray(m.get("child"));
					if (uuids != null && uuids.length() > 0) {

						// LinearLayout.LayoutParams takes pixels, so each child image is 50x50 px
						// with a 5 px margin.
						LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
								50, 50);
						itemLp.setMargins(5, 5, 5, 5);

						for (int i = 0; i < uuids.length(); i++) {
							JSONObject jo = uuids.getJSONObject(i);

							if (jo != null
									&& StringUtil.isEmpty(jo.getString("id"))) {

								ImageView child_Image = new ImageView(activity);
								child_Image.setLayoutParams(itemLp);
								child_Image
										.setBackgroundResource(R.drawable.liaison_image_stroke);
								holder.imageLinearLayout.addView(child_Image);

								// The untyped tag holds the user id read by the click listener,
								// while the image-load tag uses the R.id.headImageView key, so the
								// two do not overwrite each other.
								child_Image.setTag(jo.getString("id"));

								// 图片点击监听
								child_Image
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												String userId = v.getTag()
														.toString();

												Intent i = new Intent();
												i.setClass(activity,
														UserDetailActivity.class);

												i.putExtra("userId", userId);
												startActivity(i);
											}
										});
								// 设置图片
								String child_headImagePath = null;
								if (StringUtil.isEmpty(jo
										.getString("userHeadPath"))) {
									child_headImagePath = ConfigUtil
											.getString("url")
											+ jo.getString("userHeadPath");
								}
								loadImageByList(child_headImagePath,
										child_Image, R.drawable.user_photo_df);

								// Names are comma-joined with no comma after the last element, so
								// "A" and "B" give "A,B".
								if (i != uuids.length() - 1) {
									child += jo.getString("name") + ",";
								} else {
									child += jo.getString("name");
								}

							}
						}

					}

				} catch (Exception e) {
					Log.e(tag, msg + "child", e);
				}

				// 设置动作
				if (StringUtil.isEmpty(child)) {
					// With a 2-character name, actionStr is the name, " 与 ", the names and "
					// 添加了商业人脉". The first span covers indices 2 to 5, the 3-character " 与 ", and
					// the second covers the final 8 characters.
					String actionStr = m.get("name") + " 与 "
							+ child + " 添加了商业人脉";

					int first = m.get("name").length();
					int last = actionStr.length();

					// 颜色
					SpannableStringBuilder builder = new SpannableStringBuilder(
							actionStr);
					builder.setSpan(new ForegroundColorSpan(Color.BLACK),
							first, first + 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					builder.setSpan(new ForegroundColorSpan(Color.BLACK),
							last - 8, last, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

					holder.nameTextView.setText(builder);
				}

			}

			return convertView;
		}
	}

	/**
	 * Static so it holds no reference to the activity; one instance is kept in each row's tag.
	 */
	private static class CustomViewHolder {
		TextView nameTextView;
		ImageView headImageView;
		LinearLayout imageLinearLayout;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isBoolean = false;
		// Back opens the exit activity and returns true, so the key is consumed and this activity
		// is not finished here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.setClass(activity, CustomCommonExitActivity.class);
			startActivity(i);
			isBoolean = true;
		} else {
			isBoolean = super.onKeyDown(keyCode, event);
		}
		return isBoolean;
	}

	/**
	 * 友盟统计 监听resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call below so that session time is counted for
		// this screen.
		MobclickAgent.onResume(activity);
	}

	/**
	 * 友盟统计 监听pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
