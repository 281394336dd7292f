/*
 * Shows a private-message conversation between the user given by the "ownId" extra and the one
 * given by "toId", and lets the user send new messages to that person. On creation a BaseThread
 * fetches the first page in the background and parses it into the shared data list. Its
 * post-execute callback then runs setView, which builds the adapter and wires the buttons. Each
 * message is a string map whose "flag" is "1" when the own user sent it and "0" otherwise, and the
 * adapter picks one of two row layouts from that flag. Pulling the list down loads the page number
 * saved from the last response and puts its rows above the existing ones, while sending posts the
 * text and appends the server's echoed message at the end.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import cn.dornevan.client.view.XListView.IXListViewListener;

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
 * 私信界面
 */
public class DealLetterSendActivity extends BaseActivity {
	/**
	 * Kept as an Activity-typed alias so the anonymous listeners and threads below can pass it as
	 * a Context without qualifying this.
	 */
	private Activity activity = this;
	private CustomApplication application;
	private XListView listView;
	private EditText contentEditText;
	private Button sendButton;
	private TextView titleTextView;
	private String ownUserId;
	private String toUserId;
	private String toUserName;
	private List<Map<String, String>> data;
	private ImageButton submitImageButton;
	/**
	 * Paging state as strings, overwritten by initData from each parsed message; the refresh
	 * handler compares the two with equals to decide whether more pages exist.
	 */
	private String pageNow = "0";
	private String pageCount = "1";
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Filled by sendLetter on the background thread and read by the send post-execute callback,
	 * which appends it to the adapter after a "Success" result.
	 */
	private Map<String, String> letterMap;

	/**
	 * 自定义Adapter,需要传入List集合
	 */
	private class CustomAdapter extends BaseAdapter {
		/**
		 * Public so the refresh, send and item-click handlers can read and rebuild it directly;
		 * those handlers call notifyDataSetChanged or appendToList themselves after changing it.
		 */
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		private LayoutInflater layoutInflater;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * 添加一组元素
		 */
		public void appendToList(List<Map<String, String>> lists) {
			// A null batch is ignored, so initListView can pass data even when nothing was loaded.
			if (lists != null) {
				mList.addAll(lists);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 判断一下,用convertView做标记,如果为null就新创建,如果不为null就旧有的
			CustomViewHolder customViewHolder;
			Map<String, String> currentMap = mList.get(position);
			// Rows with no "flag" entry default to 0 and use the "from" layout.
			int flag = 0;
			if (currentMap != null && currentMap.get("flag") != null) {
				flag = Integer.parseInt(currentMap.get("flag"));
			}
			// A recycled view is reused only when its holder was built for the same flag;
			// otherwise a fresh row is inflated, so a sent message never lands in a
			// received-message layout.
			if (convertView != null && ((CustomViewHolder) convertView.getTag()).flag == flag) {
				customViewHolder = (CustomViewHolder) convertView.getTag();
			} else {
				customViewHolder = new CustomViewHolder();
				if (flag == 0) {
					convertView = layoutInflater.inflate(R.layout.deal_letter_send_item_from, null);
					customViewHolder.flag = flag;
					customViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
					customViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
					customViewHolder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
				} else if (flag == 1) {
					convertView = layoutInflater.inflate(R.layout.deal_letter_send_item_to, null);
					customViewHolder.flag = flag;
					customViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
					customViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
					customViewHolder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);

				}
				convertView.setTag(customViewHolder);
			}
			if (currentMap != null) {
				customViewHolder.contentTextView.setText(currentMap.get("letter"));
				customViewHolder.timeTextView.setText(currentMap.get("createDate"));
				String url = null;
				if (StringUtil.isEmpty(currentMap.get("userHeadPath"))) {
					url = ConfigUtil.getString("url") + currentMap.get("userHeadPath");
				}
				// When url stays null, loadImageByList shows the cached default head image instead
				// of loading one.
				loadImageByList(url, customViewHolder.headImageView, R.drawable.user_photo_df);
			}

			return convertView;
		}
	}

	private static class CustomViewHolder {
		TextView contentTextView;
		TextView timeTextView;
		ImageView headImageView;
		int flag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "DealActivity";
		application = (CustomApplication) activity.getApplication();
		// Registers this screen with the application object, which also supplies the user map read
		// below.
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_letter_send);
		userInfo = application.getUserMap();
		ownUserId = getIntent().getStringExtra("ownId");
		toUserId = getIntent().getStringExtra("toId");
		toUserName = getIntent().getStringExtra("toName");
		handler.showProgressDialog("正在获取数据...", true);
		BaseThread thread = new BaseThread(handler, new BaseThread.DoInBackground() {

			@Override
			public Object doInBackground(Object... params) {
				initView();
				// Passes 0 so the network check runs, and asks for page "0" as the first page.
				String result = getDataString(0, "0");
				initData(result);
				return null;
			}

		});
		thread.setOnPostExecute(new BaseThread.OnPostExecute() {

			@Override
			public void onPostExecute(Object object) {
				// Runs only after the background step, so the views found by initView and the
				// parsed data both exist when the list is built.
				setView();
				handler.closeProgressDialog();
			}

		});
		thread.start();

	}

	/**
	 * 开启子线程发送私信
	 * 
	 * @param testInternet
	 *            测试网络行为
	 * @param letter
	 *            私信内容
	 */
	private void sendLetterByThread(final int testInternet, final String letter) {
		handler.showProgressDialog("正在发送...", true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {

			public Object doInBackground(Object... params) {
				// These values are the testInternet and letter arguments handed to the BaseThread
				// constructor below.
				int type = (Integer) params[0];
				String letter = (String) params[1];
				return sendLetter(type, letter);
			}

		}, testInternet, letter);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {

			@Override
			public void onPostExecute(Object obj) {
				String msg = (String) obj;
				handler.closeProgressDialog();
				// sendLetter returns exactly "Success" only after it has filled letterMap; any
				// other string is an error text shown as a toast.
				if ("Success".equals(msg)) {
					// 清空编辑框
					contentEditText.setText("");
					adapter.mList.add(letterMap);
					adapter.notifyDataSetChanged();
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}

	/**
	 * 调用Web接口发送私信
	 * 
	 * @param testInternet
	 *            测试网络行为
	 * @param letter
	 *            私信内容
	 * @return 处理结果
	 */
	private String sendLetter(int testInternet, String letter) {
		String value = null;
		try {
			boolean hasInternet = true;
			// -1 skips the connectivity check and assumes a connection.
			if (testInternet != -1) {
				hasInternet = ConnectUtil.netWorkStatusNoToast(activity);
			}
			if (hasInternet) {
				String result = ConnectUtil.getDataFromServerByPost("Deal_saveDealLetter", new String[] { "box.ownUser.id",
						"box.user.id", "letter.letter" }, new String[] { ownUserId, toUserId, letter });

				// An empty body or an HTML page, such as a server error page, is reported as a
				// generic failure instead of being parsed as JSON.
				if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
					value = "操作有误";
				} else {
					JSONObject jsonAll1 = new JSONObject(result);
					// A missing or non-"Success" status returns the server's "error" text, which
					// the caller shows as a toast.
					if (jsonAll1.get("status") == null || !"Success".equals(jsonAll1.getString("status"))) {
						value = jsonAll1.getString("error");
					} else {
						JSONObject jsonAll = jsonAll1.getJSONObject("msg");
						letterMap = new HashMap<String, String>();
						letterMap.put("id", jsonAll.getString("id"));
						letterMap.put("letter", jsonAll.getString("letter"));
						letterMap.put("userId", jsonAll.getString("userId"));
						letterMap.put("userName", jsonAll.getString("userName"));
						letterMap.put("userHeadPath", jsonAll.getString("userHeadPath"));
						letterMap.put("createDate", jsonAll.getString("createDate"));
						// The echoed message is always the own user's, so it is flagged "1" and
						// drawn with the "to" layout.
						letterMap.put("flag", "1");
						value = "Success";
					}
				}
			} else {
				// value stays null in this branch.
				handler.sendToastMessage("您的网络连接失败,请检查您的网络");
			}

		} catch (Exception e) {
			// Any exception, including malformed JSON or a missing key, is logged and turned into
			// the generic failure text.
			Log.e(tag, msg + "getDataString", e);
			value = "操作有误";
		}
		return value;
	}

	/**
	 * 调用Web接口请求私信内容
	 * 
	 * @param testInternet
	 *            测试网络行为
	 * @param pageNow
	 *            当前页
	 * @return 请求结果
	 */
	private String getDataString(int testInternet, String pageNow) {
		String value = null;
		try {
			boolean hasInternet = true;
			if (testInternet != -1) {
				hasInternet = ConnectUtil.netWorkStatusNoToast(activity);
			}
			if (hasInternet) {
				String result = ConnectUtil.getDataFromServerByPost("Deal_findDealLetter", new String[] { "pageNow",
						"box.ownUser.id", "box.user.id" }, new String[] { pageNow, ownUserId, toUserId });
				if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
					result = null;
				}
				JSONObject jsonAll = new JSONObject(result);
				if (jsonAll.get("status") != null && "Success".equals(jsonAll.getString("status"))) {
					// "msg" holds the JSON array text of the page's messages; initData parses it,
					// and null is returned when status is not "Success".
					value = jsonAll.getString("msg");
				}
			} else {
				handler.sendToastMessage("您的网络连接失败,请检查您的网络");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return value;
	}

	/**
	 * 解析接口获取的数据
	 * 
	 * @param result
	 *            请求结果
	 */
	private void initData(String result) {
		// Created once and reused; the refresh handler clears it before each load, so it holds
		// only the newest batch.
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			List<Map<String, String>> nowData = new ArrayList<Map<String, String>>();
			if (result != null && !"".equals(result)) {
				Map<String, String> map;
				JSONArray jsonArray = new JSONArray(result);
				if (jsonArray != null && jsonArray.length() > 0) {
					JSONObject allJson;
					for (int i = 0; i < jsonArray.length(); i++) {
						allJson = jsonArray.getJSONObject(i);
						map = new HashMap<String, String>();
						map.put("id", allJson.getString("id"));
						map.put("letter", allJson.getString("letter"));
						map.put("userId", allJson.getString("userId"));
						map.put("userName", allJson.getString("userName"));
						map.put("userHeadPath", allJson.getString("userHeadPath"));
						map.put("createDate", allJson.getString("createDate"));

						// 标记私信是发出的私信还是接受的私信
						if (ownUserId.equals(map.get("userId"))) {
							map.put("flag", "1");
						} else {
							map.put("flag", "0");
						}

						// Every element carries the paging values, so after the loop they hold
						// those of the last element in the array.
						pageNow = allJson.getString("pageNow");
						pageCount = allJson.getString("pageCount");
						nowData.add(map);
					}
				}
			}
			if (nowData != null && nowData.size() > 0) {
				int len = nowData.size();
				// Copies the page in reverse, e.g. a server array [A, B, C] is appended to data as
				// C, B, A.
				for (int i = (len - 1); i >= 0; i--) {
					data.add(nowData.get(i));
				}
			}
			Log.e(tag, msg);
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 初始化布局组件
	 */
	private void initView() {
		listView = (XListView) findViewById(R.id.listView);
		contentEditText = (EditText) findViewById(R.id.contentEditText);
		sendButton = (Button) findViewById(R.id.sendButton);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		submitImageButton = (ImageButton) findViewById(R.id.submitImageButton);
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			// 定义返回按钮的监听
			@Override
			public void onClick(View v) {
				// 点击回退按钮 用Intent提交position的值回到调用此功能的界面
				if (DealLetterSendActivity.this.getIntent().getIntExtra("position", -1) != -1) {
					Intent intent = new Intent();
					intent.putExtra("position", DealLetterSendActivity.this.getIntent().getIntExtra("position", -1));
					setResult(RESULT_OK, intent);
				}
				activity.finish();
			}
		});
	}

	private CustomAdapter adapter;

	/**
	 * 设置XListView
	 * 
	 * @param listData
	 *            List集合 可能为空
	 */
	private void initListView(List<Map<String, String>> listData) {
		// A new adapter is built on each call, so calling initListView twice would drop rows added
		// to the previous adapter.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		// Only pull-down refresh is enabled; onLoadMore below is left empty.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		// Shows the time stored under tag + "_RefreshDate" by stopLoadAdapter after the last
		// refresh.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				boolean hasInternet = false;
				hasInternet = ConnectUtil.netWorkStatusNoToast(activity);
				if (hasInternet) {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {

						public Object doInBackground(Object... params) {
							String str;
							SystemClock.sleep(1000);
							// Cleared so that after initData it holds only the page fetched now,
							// which the post-execute step places ahead of the existing rows.
							if (data != null) {
								data.clear();
							}
							// When the stored page already equals the page count, no request is
							// made and the list is rebuilt from the current rows only.
							if (pageNow.equals(pageCount)) {
								str = "lastData";
							} else {

								// Requests the page number stored from the previous response, with
								// -1 to skip the connectivity check already done in onRefresh.
								String result = getDataString(-1, pageNow);
								initData(result);
								if (pageNow.equals(pageCount)) {
									str = "Success_lastData";
								} else {
									str = "Success";
								}
							}
							return str;
						}

					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {

						public void onPostExecute(Object obj) {
							// Number of newly loaded rows, taken before the old rows are appended
							// after them.
							int length = data.size();
							if (adapter.mList.size() > 0) {
								// Old rows go after the new ones, so the fetched page ends up
								// above the messages already shown.
								for (Map<String, String> map : adapter.mList) {
									data.add(map);
								}
							}
							adapter.mList.clear();
							adapter.appendToList(data);
							stopLoadAdapter();
							// Normal transcript mode stops the list from jumping to the bottom
							// while rows are added above.
							listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
							// Selects the position equal to the number of inserted rows, so the
							// view stays near the boundary between new and old rows instead of
							// resetting to the top.
							listView.setSelection(length);
						}
					});
					baseThread.start();
				} else {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}
			}

			@Override
			public void onLoadMore() {

			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one from the row position, clamped at 0, before indexing
				// adapter.mList.
				position = position - 1 < 0 ? 0 : position - 1;
				Map<String, String> map = adapter.mList.get(position);
				if (map != null && map.get("userId") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, DealDetailActivity.class);
					intent.putExtra("id", map.get("id"));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 停止XListView刷新
	 */
	private void stopLoadAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The same formatted text is stored in preferences and shown as the refresh time, so the
		// next screen start shows it too.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = sdf.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, date);
		listView.setRefreshTime(date);
	}

	/**
	 * 设置布局组件
	 */
	private void setView() {
		try {
			initListView(data);
			titleTextView.setText(toUserName);
			sendButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String str = contentEditText.getText().toString();
					if (str != null) {
						// Trims the text, then removes every carriage return, tab, newline and
						// form feed, so a multi-line message is sent as one line.
						str = str.trim().replaceAll("\r", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("\f", "");
					}
					// Text that is empty after cleaning is not sent; a toast asks for content
					// instead.
					if (str != "" && str != null && !"".equals(str.trim())) {
						// 0 makes sendLetter check connectivity before posting.
						sendLetterByThread(0, str);
					} else {
						handler.sendToastMessage("请输入消息内容");
					}
				}
			});

			submitImageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailActivity.class);
					intent.putExtra("userId", toUserId);
					startActivity(intent);
				}
			});

			contentEditText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Always-scroll mode makes the list jump to its last row when the keyboard or
					// a new sent message changes the list.
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}

	}

	/**
	 * 通过List的imageUrl加载网络图片,如果加载失败设置为默认图片,可能会发生OOM错误
	 * 
	 * @param imageUrl
	 *            网络图片地址
	 * @param imageView
	 * @param defaultImage
	 *            R.drawable.user_photo_df
	 */
	private void loadImageByList(String imageUrl, final ImageView imageView, int defaultImage) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(imageUrl);
		boolean isExists;
		Bitmap bitmap;
		// Blank or null URLs skip loading and go straight to the default image.
		if (imageUrl != null && !"".equals(imageUrl.trim())) {
			bitmap = imageLoader.loadImage(imageUrl, CommonUtil.Deal_Cache_File_Path, new ImageLoader.BitmapCallback() {

				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					if (bitmap != null && imageUrl.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}

			});
			// A bitmap returned right away is shown at once; otherwise the default is shown until
			// the callback delivers the loaded image.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				isExists = false;
				// The default image is decoded from resources only on first use and then kept in
				// the loader cache under the key "defaultImage".
				bitmap = imageLoader.getBitmapFromCache("defaultImage");
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if (!isExists) {
					bitmap = BitmapFactory.decodeResource(getResources(), defaultImage);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage", bitmap);
				}
			}
		} else {
			isExists = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), defaultImage);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
		}
	}

	/**
	 * 监听回退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听回退按钮,并手动回退
		boolean isSuper = true;
		// Back returns the "position" extra the same way as the back button, then finishes and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isSuper = false;
			if (getIntent().getIntExtra("position", -1) != -1) {
				Intent intent = new Intent();
				intent.putExtra("position", getIntent().getIntExtra("position", -1));
				setResult(RESULT_OK, intent);
			}
			activity.finish();
		}
		// Keys other than back keep the default handling.
		if (isSuper) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}

	/**
	 * Resume时间 监听
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics agent can track time spent on this
		// screen.
		MobclickAgent.onResume(activity);
	}

	/**
	 * Pause时间 监听
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
