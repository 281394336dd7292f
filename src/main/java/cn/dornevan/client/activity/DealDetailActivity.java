/*
 * Shows one deal and its comments in a single pull-to-refresh list: row 0 is a header for the
 * deal, filled from the launching Intent's extras, and later rows are comments fetched page by
 * page from the server. onCreate starts a BaseThread that copies the extras into `user`, asks the
 * server whether the poster is already in the viewer's circle (isExist), and loads the first
 * comment page into `data`. Its post-execute step, setView, inserts `user` at index 0 and builds
 * the adapter. Refresh and load-more repeat the fetch on worker threads, guided by pageNow and
 * pageCount, which every parsed comment overwrites. Posting a comment and adding the poster to the
 * circle each run on their own BaseThread and report back through toasts.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.activity.R;
import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.common.BaseThread.DoInBackground;
import cn.dornevan.client.common.BaseThread.OnPostExecute;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageLoader;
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

public class DealDetailActivity extends BaseActivity
{
	/**
	 * Alias for this activity, so anonymous listeners and threads can reach it where `this` would
	 * mean the inner object.
	 */
	private Activity activity = this;
	private CustomApplication application;
	private XListView listView;
	private Button commentButton;
	private EditText commentEditText;
	private CustomAdapter adapter;

	/**
	 * Working list shared by worker threads and UI callbacks. Background steps clear and refill
	 * it, and post-execute callbacks copy it into the adapter. initData(String) creates it on
	 * first use.
	 */
	private List<Map<String, String>> data;
	/**
	 * Header data taken from the Intent extras. It is also inserted as element 0 of data, so
	 * adapter row 0 is this same map, and getView's header branch reads this field directly.
	 */
	private Map<String, String> user = new HashMap<String, String>();

	private ImageUtil imageUtil = new ImageUtil();
	
	private ImageLoader imageLoader = new ImageLoader();

	/**
	 * Paging state, kept as strings and compared with equals. Each parsed comment overwrites both
	 * values. onLoadMore stops once they are equal, and the starting values "0" and "1" keep the
	 * first load-more from looking like the last page.
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	/**
	 * Threshold for the load-more pull: the count checked against it includes the header row. For
	 * example, 1 header plus 9 comments gives 10, which is under 15, so load-more is switched off.
	 */
	private int rowCount = 15;// 每次加载的条数
	
	/**
	 * Set to true when the viewer is the poster, when the server reports that the pair already
	 * exists, or after a successful add request. While it is true, the header row hides
	 * addCircleButton.
	 */
	boolean isExist = false;// 是否已经添加到通讯录

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tag = "DealDetailActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		userInfo = application.getUserMap();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_detail);
		// Only the post-execute callback below closes this dialog, so it stays up through all of
		// the background work.
		handler.showProgressDialog("正在获取数据...", true);
		BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... obj)
			{
				initView();
				// Must run before exist and getDataString, because both read "userId" and "id"
				// from user, which this call fills from the extras.
				initData();
				// 判断是否存在
				String userId = user.get("userId");
				String ownUserId = userInfo.get("id");
				// Type 0 makes exist check connectivity before it sends a request.
				exist(0, userId, ownUserId);
				// 取数据
				String result = getDataString(0, "0", user.get("id"));
				initData(result);
				return null;
			}
		});
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object obj)
			{
				// Runs on the UI thread once the background step has returned.
				setView(); // 设置数据并以ListView样式显示
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * Copies the known extras into user. A key absent from the bundle is stored with a null value.
	 * If there are no extras at all, user stays empty, and the later exist call would then fail
	 * inside its catch.
	 */
	private void initData()
	{
		try
		{
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null)
			{
				user.put("id", bundle.getString("id"));
				user.put("supply", bundle.getString("supply"));
				user.put("demand", bundle.getString("demand"));
				user.put("recruit", bundle.getString("recruit"));
				user.put("updateDate", bundle.getString("updateDate"));
				user.put("praise", bundle.getString("praise"));
				user.put("userId", bundle.getString("userId"));
				user.put("userName", bundle.getString("userName"));
				user.put("userHeadPath", bundle.getString("userHeadPath"));
				user.put("userAddress", bundle.getString("userAddress"));
				user.put("commentCount", bundle.getString("commentCount"));

				user.put("department", bundle.getString("department"));
				user.put("duties", bundle.getString("duties"));
				user.put("userCompanyName", bundle.getString("userCompanyName"));
				user.put("userCompanyIndustryName", bundle.getString("userCompanyIndustryName"));

			}
		}
		catch (Exception e)
		{
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 初始化评论模块
	 */
	private void initView()
	{
		listView = (XListView) findViewById(R.id.listView);
		commentEditText = (EditText) findViewById(R.id.editText_pinglun);
		commentButton = (Button) findViewById(R.id.button_sent);

		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				activity.finish();
			}
		});
	}

	/**
	 * Builds a fresh adapter from the given list and wires up refresh, load-more and row clicks.
	 * setView calls it once, after the header has been inserted.
	 */
	private void initListView(List<Map<String, String>> data)
	{
		adapter = new CustomAdapter();
		adapter.appendToList(data);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Shows the timestamp that stopLoadAdapter saved on the previous load.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh()
			{
				boolean res = ConnectUtil.netWorkStatusNoToast(activity);
				if (res == false)
				{
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}
				else
				{
					final BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
						@Override
						public Object doInBackground(Object... obj)
						{
							// Waits one second before fetching.
							SystemClock.sleep(1000);// 睡眠一下
							if (data != null)
							{
								data.clear();
							}
							// A refresh always starts again from page "0". Type -1 tells
							// getDataString to skip its own connectivity check, since onRefresh
							// has already done it.
							pageNow = "0";
							String result = getDataString(-1, pageNow, user.get("id"));
							initData(result);
							return null;
						}
					});
					baseThread.setOnPostExecute(new OnPostExecute() {

						@Override
						public void onPostExecute(Object obj)
						{
							// data was cleared before the fetch, so the header goes back in at
							// index 0. The adapter's own list is then cleared and refilled so that
							// it matches data exactly.
							data.add(0, user);
							adapter.mList.clear();
							adapter.appendToList(data);
							stopLoadAdapter();
							// After a refresh, load-more is re-enabled whenever the count is at
							// least rowCount.
							if (adapter.getCount() < rowCount)// 返回的是最后一页的数据
							{
								listView.setPullLoadEnable(false);
							}
							else
							{
								listView.setPullLoadEnable(true);
							}
						}
					});
					baseThread.start();

				}
			}

			@Override
			public void onLoadMore()
			{
				boolean res = ConnectUtil.netWorkStatusNoToast(activity);
				if (res == false)
				{
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}
				else
				{
					final BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
						@Override
						public Object doInBackground(Object... obj)
						{
							SystemClock.sleep(1000);// 睡眠一下
							// data is cleared so that, after the fetch, it holds only the new
							// page, which onPostExecute appends to the adapter's existing rows.
							if (data != null)
							{
								data.clear();
							}
							// This status string goes to onPostExecute, which does not read it.
							String result = "Success";
							// When pageNow already equals pageCount, no request is made. data
							// stays empty, so nothing is appended.
							if (pageNow.equals(pageCount))
							{
								handler.sendToastMessage("这是最后一页");
								result = "lastData";
							}
							else
							{
								// Requests whatever pageNow value the last parsed comment left
								// behind. The check that follows toasts when the page just loaded
								// made the two values equal.
								String msgData = getDataString(-1, pageNow, user.get("id"));
								initData(msgData);
								if (pageNow.equals(pageCount))
								{
									handler.sendToastMessage("这是最后一页");
									result = "Success_lastData";
								}
							}
							return result;
						}
					});
					baseThread.setOnPostExecute(new OnPostExecute() {

						@Override
						public void onPostExecute(Object obj)
						{
							// Adds only the page loaded just now. The earlier rows stay in mList.
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Shifts the position down by one and clamps it at 0, so a click at position 0 or
				// 1 both map to mList[0], the deal header.
				int clickPosition = position - 1;
				if (clickPosition < 0)
				{
					clickPosition = 0;
				}
				Map<String, String> map = adapter.mList.get(clickPosition);
				// Only rows that carry a userId open UserDetailActivity. The header's userId is
				// the poster's, and a comment's userId is the commenter's.
				if (map != null && map.get("userId") != null)
				{
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailActivity.class);
					intent.putExtra("userId", map.get("userId"));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * ListView停止加载，并且设置显示数据更新日期
	 */
	private void stopLoadAdapter()
	{
		// Ends both loading states and stamps the current time. The time is saved under tag +
		// "_RefreshDate", which initListView reads the next time the screen opens.
		listView.stopRefresh();
		listView.stopLoadMore();
		// 设置显示数据的更新日期
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = df.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, date);
		listView.setRefreshTime(date);
	}

	/**
	 * 设置并显示页面数据
	 */
	private void setView()
	{
		try
		{
			// Puts the header first, so adapter position 0 always renders the deal layout.
			data.add(0, user);
			initListView(data);
			// This count includes the header, so a first page holding 14 or fewer comments
			// switches load-more off.
			if (adapter.getCount() < rowCount)// 返回的是最后一页的数据
			{
				listView.setPullLoadEnable(false);
			}
			commentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					String dealId = user.get("id");
					String userId = userInfo.get("id");
					String content = commentEditText.getText().toString();
					// The "please write a comment" toast appears when StringUtil.isEmpty(content)
					// returns false. Otherwise the comment is posted.
					if (!StringUtil.isEmpty(content))
					{
						handler.sendToastMessage("请填写评论内容");
					}
					else
					{
						// Posts the comment for the deal in user "id", as the signed-in user in
						// userInfo "id".
						addCommentByThread(0, dealId, userId, content);
					}
				}
			});
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 添加好友
	 */
	private void addByThread(int type, String userId, String ownUserId, View view)
	{
		// The dialog closes in onPostExecute, whatever add() did.
		handler.showProgressDialog("正在处理...", true);
		BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... obj)
			{
				// BaseThread hands the trailing constructor arguments back as obj, in the order
				// type, userId, ownUserId, view. The casts must keep that order.
				int type = (Integer) obj[0];
				String userId = (String) obj[1];
				String ownUserId = (String) obj[2];
				View view = (View) obj[3];
				add(type, userId, ownUserId, view);
				return null;
			}
		}, type, userId, ownUserId, view);
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object obj)
			{
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * 添加好友
	 */
	private void add(int type, String userId, String ownUserId, View view)
	{
		try
		{
			// Type -1 skips the connectivity check. Any other value checks it and returns early if
			// it fails.
			if (type != -1)
			{
				boolean res = ConnectUtil.netWorkStatusNoToast(activity);
				if (res == false)
				{
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return;
				}
			}
			String result = ConnectUtil.getDataFromServerByPost("Deal_saveCircleByRequest",
					new String[] { "circle.user.id", "circle.ownUser.id" }, new String[] { userId, ownUserId });
			// A null reply, a blank reply or one starting with "<!DOCTYPE" counts as a failed
			// request and is never parsed as JSON.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE"))
			{
				handler.sendToastMessage("请求失败！");
			}
			else
			{
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj != null && jsonObj.get("status") != null && "Success".equals(jsonObj.getString("status")))
				{
					handler.sendToastMessage("请求成功，一经对方确认，双方即互为商业人脉！");
					// add() runs on a worker thread, so hiding the button is posted to the
					// handler. isExist is set as well, so header rows rebuilt later keep the
					// button hidden.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							isExist = true;
							view.setVisibility(View.GONE);
						}
					});
				}
				else
				{
					// Shows the server's "error" text. If that key is missing, getString throws
					// and the catch shows the generic failure toast.
					handler.sendToastMessage(jsonObj.getString("error"));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "update", e);
			handler.sendToastMessage("请求失败！");
		}
	}

	/**
	 * 是否存在于通讯录，成功则设置为存在，默认不存在
	 */
	private void exist(int type, String userId, String ownUserId)
	{
		try
		{
			if (type != -1)
			{
				boolean res = ConnectUtil.netWorkStatusNoToast(activity);
				if (res == false)
				{
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return;
				}
			}
			// When the viewer is the poster, the button is hidden without asking the server.
			if (userId.equals(ownUserId))
			{
				isExist = true;
			}
			else
			{
				String result = ConnectUtil.getDataFromServerByPost("Deal_findCircleByExist",
						new String[] { "circle.user.id", "circle.ownUser.id" }, new String[] { userId, ownUserId });
				if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE"))
				{
					handler.sendToastMessage("请求失败！");
				}
				else
				{
					JSONObject jsonObj = new JSONObject(result);
					// Any status other than "Success" leaves isExist false, so the add button
					// stays visible.
					if (jsonObj != null && jsonObj.get("status") != null && "Success".equals(jsonObj.getString("status")))
					{
						isExist = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "exist", e);
			handler.sendToastMessage("请求失败！");
		}
	}

	/**
	 * 添加评论
	 */
	private void addCommentByThread(int type, String dealId, String userId, String content)
	{
		// The dialog closes in onPostExecute, whatever addComment did.
		handler.showProgressDialog("正在发表...", true);
		BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... obj)
			{
				// The arguments come back in the same order they were passed to the BaseThread
				// constructor: type, dealId, userId, content.
				int type = (Integer) obj[0];
				String dealId = (String) obj[1];
				String userId = (String) obj[2];
				String content = (String) obj[3];
				addComment(type, dealId, userId, content);
				return null;
			}
		}, type, dealId, userId, content);
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object obj)
			{
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * 添加评论
	 */
	private void addComment(int type, String dealId, String userId, String content)
	{
		try
		{
			if (type != -1)
			{
				boolean res = ConnectUtil.netWorkStatusNoToast(activity);
				if (res == false)
				{
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return;
				}
			}
			// userId is sent twice, under "user.id" and "comment.ownUser.id".
			String result = ConnectUtil.getDataFromServerByPost(
					"Deal_saveDealComment",
					new String[] { "deal.id", "user.id", "comment.ownUser.id", "comment.content" },
					new String[] { dealId, userId, userId, content });
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE"))
			{
				handler.sendToastMessage("请求失败！");
			}
			else
			{
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj != null && jsonObj.get("status") != null && "Success".equals(jsonObj.getString("status")))
				{
					handler.sendToastMessage("评论成功");
					// Runs on the UI thread: it empties the input box, scrolls to the top, and
					// then calls the list's loadData.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							commentEditText.setText("");
							listView.setSelection(0);
							listView.loadData();
						}
					});
				}
				else
				{
					handler.sendToastMessage(jsonObj.getString("error"));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "update", e);
			handler.sendToastMessage("请求失败！");
		}
	}

	/**
	 * 从服务器获取商机的评论数据
	 */
	private String getDataString(int type, String pageNow, String id)
	{
		// This local shadows the activity's msg field, which the catch reaches through this.msg.
		// It stays null unless the server returns status "Success".
		String msg = null;
		try
		{
			if (type != -1)
			{
				boolean res = ConnectUtil.netWorkStatusNoToast(activity);
				if (res == false)
				{
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return msg;
				}
			}
			String result = ConnectUtil.getDataFromServerByPost("Deal_findDealCommentByDeal", new String[] { "deal.id", "pageNow" },
					new String[] { id, pageNow });
			// When the reply is unusable, result becomes null. Parsing null then throws, so
			// control falls to the catch and null is returned.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE"))
			{
				result = null;
			}
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.get("status") != null && "Success".equals(jsonObj.getString("status")))
			{
				// The "msg" value holds the comment array as a JSON string, which initData(String)
				// parses.
				msg = jsonObj.getString("msg");
			}
		}
		catch (Exception e)
		{
			Log.e(tag, this.msg + "getDataString", e);
		}
		return msg;
	}

	/**
	 * 解析评论数据并追加到数据列表
	 */
	private void initData(String msg)
	{
		// Creates the list on first use, so callers can clear it or add to it even when every
		// fetch so far has failed.
		if (data == null)
		{
			data = new ArrayList<Map<String, String>>();
		}
		// 判断结果
		try
		{
			// A null or empty input adds nothing, but data still exists afterwards.
			if (msg != null && !"".equals(msg))
			{
				JSONArray jsonArray = new JSONArray(msg);
				if (jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0, len = jsonArray.length(); i < len; i++)
					{
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						// getString throws if a key is missing. That stops the loop, keeps the
						// rows already added and shows the failure toast.
						map.put("id", jsonObj.getString("id"));
						map.put("content", jsonObj.getString("content"));
						map.put("createDate", jsonObj.getString("createDate"));
						map.put("userId", jsonObj.getString("userId"));
						map.put("userName", jsonObj.getString("userName"));
						map.put("userHeadPath", jsonObj.getString("userHeadPath"));
						map.put("userAddress", jsonObj.getString("userAddress"));

						map.put("department", jsonObj.getString("department"));
						map.put("duties", jsonObj.getString("duties"));
						map.put("userCompanyName", jsonObj.getString("userCompanyName"));
						map.put("userCompanyIndustryName", jsonObj.getString("userCompanyIndustryName"));

						// Every comment overwrites the paging values, so the last one wins. For
						// example, if it carries pageNow "2" and pageCount "2", the next
						// onLoadMore stops without sending a request.
						pageNow = jsonObj.getString("pageNow");
						pageCount = jsonObj.getString("pageCount");
						data.add(map);
					}
				}
			}
			// Logs the activity's msg field, not the parameter.
			Log.e(tag, this.msg);
		}
		catch (Exception e)
		{
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, this.msg + "initData", e);
		}
	}

	/**
	 * Adapter holding its own list, mList. Row 0 uses the deal layout and every other row uses the
	 * comment layout.
	 */
	private class CustomAdapter extends BaseAdapter
	{
		private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		public CustomAdapter()
		{
			super();
		}

		/**
		 * Ignores null. Anything else is appended and the list view is notified.
		 */
		public void appendToList(List<Map<String, String>> list)
		{
			if (list != null)
			{
				mList.addAll(list);
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Picks the layout from the position: 0 gives the header layout (flag 0) and anything else
		 * the comment layout (flag 1). A recycled view is reused only when its holder's flag
		 * matches; otherwise a new view is inflated and tagged, so a header view is never bound as
		 * a comment.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CustomViewHolder holder = null;
			int flag = 0;
			if (position != 0)
			{
				flag = 1;
			}
			if (convertView != null)
			{
				holder = (CustomViewHolder) convertView.getTag();
				if (holder.flag == flag)
				{
					holder = (CustomViewHolder) convertView.getTag();
				}
				else
				{
					holder = new CustomViewHolder();
					switch (flag)
					{
						case 0:
							holder.flag = 0;
							convertView = layoutInflater.inflate(R.layout.deal_detail_item_1, null);
							holder.gongyingLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_edit_gongying);
							holder.xuqiuLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_edit_xuqiu);
							holder.zhaopingLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_edit_zhaoping);
							holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
							holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
							holder.gTextView = (TextView) convertView.findViewById(R.id.gTextView);
							holder.xTextView = (TextView) convertView.findViewById(R.id.xTextView);
							holder.zTextView = (TextView) convertView.findViewById(R.id.zTextView);
							holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
							holder.dutiesTextView = (TextView) convertView.findViewById(R.id.dutiesTextView);
							holder.userCompanyNameTextView = (TextView) convertView.findViewById(R.id.userCompanyNameTextView);

							holder.addCircleButton = (Button) convertView.findViewById(R.id.addCircleButton);
							holder.praiseTextView = (TextView) convertView.findViewById(R.id.text_zan);
							holder.commentCountTextView = (TextView) convertView.findViewById(R.id.text_pl);
							break;
						case 1:
							holder.flag = 1;
							convertView = layoutInflater.inflate(R.layout.deal_detail_item, null);
							holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
							holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
							holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
							holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
							break;
						default:
							break;
					}
					convertView.setTag(holder);
				}
			}
			else
			{
				holder = new CustomViewHolder();
				switch (flag)
				{
					case 0:
						holder.flag = 0;
						convertView = layoutInflater.inflate(R.layout.deal_detail_item_1, null);
						holder.gongyingLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_edit_gongying);
						holder.xuqiuLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_edit_xuqiu);
						holder.zhaopingLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_edit_zhaoping);
						holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
						holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
						holder.gTextView = (TextView) convertView.findViewById(R.id.gTextView);
						holder.xTextView = (TextView) convertView.findViewById(R.id.xTextView);
						holder.zTextView = (TextView) convertView.findViewById(R.id.zTextView);
						holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
						holder.dutiesTextView = (TextView) convertView.findViewById(R.id.dutiesTextView);
						holder.userCompanyNameTextView = (TextView) convertView.findViewById(R.id.userCompanyNameTextView);

						holder.addCircleButton = (Button) convertView.findViewById(R.id.addCircleButton);
						holder.praiseTextView = (TextView) convertView.findViewById(R.id.text_zan);
						holder.commentCountTextView = (TextView) convertView.findViewById(R.id.text_pl);
						break;
					case 1:
						holder.flag = 1;
						convertView = layoutInflater.inflate(R.layout.deal_detail_item, null);
						holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
						holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
						holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
						holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
						break;
					default:
						break;
				}
				convertView.setTag(holder);
			}
			// In the header branch, map is the user object itself, since setView and onRefresh put
			// user at index 0.
			Map<String, String> map = mList.get(position);
			if (map != null)
			{
				switch (holder.flag)
				{
					case 0:
						holder.nameTextView.setText(user.get("userName"));
						holder.praiseTextView.setText(user.get("praise"));// 点赞
						holder.commentCountTextView.setText(user.get("commentCount"));// 评论
						String name = null;
						// Joins address and industry with a comma when StringUtil.isEmpty returns
						// true for both; for example, "A" and "B" give "A,B", shown as "[A,B]".
						// When isEmpty returns true for only one of them, that field is used
						// alone.
						if (StringUtil.isEmpty(user.get("userAddress")) && StringUtil.isEmpty(user.get("userCompanyIndustryName")))
						{
							name = user.get("userAddress") + "," + user.get("userCompanyIndustryName");
						}
						else if (StringUtil.isEmpty(user.get("userAddress")))
						{
							name = user.get("userAddress");
						}
						else if (StringUtil.isEmpty(user.get("userCompanyIndustryName")))
						{
							name = user.get("userCompanyIndustryName");
						}
						if (StringUtil.isEmpty(name))
						{
							holder.msgTextView.setText("[" + name + "]");
							holder.msgTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.msgTextView.setVisibility(View.GONE);
						}
						String duties = null;
						// Builds the duties text the same way, but joins department and duties
						// with a space.
						if (StringUtil.isEmpty(user.get("department")) && StringUtil.isEmpty(user.get("duties")))
						{
							duties = user.get("department") + " " + user.get("duties");
						}
						else if (StringUtil.isEmpty(user.get("department")))
						{
							duties = user.get("department");
						}
						else if (StringUtil.isEmpty(user.get("duties")))
						{
							duties = user.get("duties");
						}
						if (StringUtil.isEmpty(duties))
						{
							holder.dutiesTextView.setText(duties);
							holder.dutiesTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.dutiesTextView.setVisibility(View.GONE);
						}
						if (StringUtil.isEmpty(user.get("userCompanyName")))
						{
							holder.userCompanyNameTextView.setText(user.get("userCompanyName"));
							holder.userCompanyNameTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.userCompanyNameTextView.setVisibility(View.GONE);
						}
						// imagePath stays null when the check fails, and loadImageByList then
						// shows the default image.
						String imagePath = null;
						if (StringUtil.isEmpty(map.get("userHeadPath")))
						{
							imagePath = ConfigUtil.getString("url") + user.get("userHeadPath");
						}
						loadImageByList(imagePath, holder.headImageView, R.drawable.user_photo_df);
						// All three sections are hidden first, and each is shown again only when
						// its field passes the check.
						holder.gongyingLinearLayout.setVisibility(View.GONE);
						holder.xuqiuLinearLayout.setVisibility(View.GONE);
						holder.zhaopingLinearLayout.setVisibility(View.GONE);
						if (StringUtil.isEmpty(user.get("supply")))
						{
							holder.gTextView.setText(user.get("supply"));
							holder.gongyingLinearLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.gongyingLinearLayout.setVisibility(View.GONE);
						}
						if (StringUtil.isEmpty(user.get("demand")))
						{
							holder.xTextView.setText(user.get("demand"));
							holder.xuqiuLinearLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.xuqiuLinearLayout.setVisibility(View.GONE);
						}
						if (StringUtil.isEmpty(user.get("recruit")))
						{
							holder.zTextView.setText(user.get("recruit"));
							holder.zhaopingLinearLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.zhaopingLinearLayout.setVisibility(View.GONE);
						}
						// Reads isExist on every bind, so the button stays hidden once a request
						// succeeds and the row is redrawn.
						if (isExist)
						{
							holder.addCircleButton.setVisibility(View.GONE);
						}
						else
						{
							holder.addCircleButton.setVisibility(View.VISIBLE);
						}
						// The clicked button is passed through to add(), which hides exactly that
						// view on success.
						holder.addCircleButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view)
							{
								String userId = user.get("userId");
								String ownUserId = userInfo.get("id");
								addByThread(0, userId, ownUserId, view);
							}
						});
						break;
					case 1:
						// Comment rows read from their own map, not from user.
						holder.nameTextView.setText(map.get("userName"));
						holder.dateTextView.setText(map.get("createDate"));
						holder.msgTextView.setText(map.get("content"));
						String imagePath_1 = null;
						if (StringUtil.isEmpty(map.get("userHeadPath")))
						{
							imagePath_1 = ConfigUtil.getString("url") + map.get("userHeadPath");
						}
						loadImageByList(imagePath_1, holder.headImageView, R.drawable.user_photo_df);
						break;
					default:
						break;
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of one row. flag records which layout the row was inflated from. For flag 1,
	 * only the name, message, date and head views are set, and the others stay null.
	 */
	private static class CustomViewHolder
	{
		/**
		 * 0显示商机详情，1显示评论
		 */
		int flag;

		ImageView headImageView;// 头像显示

		TextView nameTextView;// 用户名
		TextView msgTextView;// 地址和行业，或评论内容
		TextView dateTextView; // 创建日期

		LinearLayout gongyingLinearLayout;
		LinearLayout xuqiuLinearLayout;
		LinearLayout zhaopingLinearLayout;

		// 供应模块
		TextView gTextView;
		// 需求模块
		TextView xTextView;
		// 招聘模块
		TextView zTextView;

		TextView dutiesTextView;
		TextView userCompanyNameTextView;

		/**
		 * Typed as TextView but holds a Button, which is a subclass of TextView.
		 */
		TextView addCircleButton;
		TextView praiseTextView;
		TextView commentCountTextView;

	}

	/**
	 * Shows the image at url, falling back to the default drawable when url is null or blank or
	 * when no bitmap comes back at once. The default bitmap is decoded once and kept in the
	 * loader's cache under "defaultImage".
	 */
	private void loadImageByList(final String url, ImageView imageView, int defaultImageId)
	{
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(url);
		Bitmap bitmap = null;
		if (url == null || "".equals(url.trim()))
		{
			boolean res = false;
			if ((bitmap = imageLoader.getBitmapFromCache("defaultImage")) != null)
			{
				imageView.setImageBitmap(bitmap);
				res = true;
			}
			if (!res)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), defaultImageId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
		}
		else
		{
			bitmap = imageLoader.loadImage(url, CommonUtil.Deal_Cache_File_Path, new ImageLoader.BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap)
				{
					// The view's tag may have been changed by a later bind; a bitmap that arrives
					// for an older url is dropped.
					if (bitmap != null && url.equals(imageView.getTag()))
					{
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A bitmap returned right away is shown at once. Otherwise the default stays until the
			// callback supplies one.
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
			else
			{
				boolean res = false;
				if ((bitmap = imageLoader.getBitmapFromCache("defaultImage")) != null)
				{
					imageView.setImageBitmap(bitmap);
					res = true;
				}
				if (!res)
				{
					bitmap = BitmapFactory.decodeResource(getResources(), defaultImageId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage", bitmap);
				}
			}

		}

	}

	/**
	 * 加载图片，没有图片时显示默认图片
	 */
	private void loadImage(final String url, ImageView imageView, int defaultImageId)
	{
		Bitmap bitmap = imageUtil.loadAsynchronizationImage(url, CommonUtil.Deal_Cache_File_Path, new ImageUtil.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap)
			{
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			boolean res = false;
			// 判断默认图片是否已经在缓存里
			if (imageUtil.imageCache.containsKey("defaultImage"))
			{
				SoftReference<Bitmap> nowReference = imageUtil.imageCache.get("defaultImage");
				if (nowReference.get() != null)
				{
					imageView.setImageBitmap(nowReference.get());
					res = true;
				}
			}
			if (!res)
			{
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultImageId);
				imageView.setImageBitmap(nowBitmap);
				// Decodes the default image and caches it under "defaultImage" for the next call.
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));
			}
		}

	}

	/**
	 * 销毁并释放占用的系统资源
	 */
	@Override
	protected void onDestroy()
	{
		// Recycles every live, not yet recycled bitmap in imageUtil.imageCache, then empties the
		// map, before the activity is torn down.
		if (imageUtil != null)
		{
			if (imageUtil.imageCache != null)
			{
				if (imageUtil.imageCache.size() > 0)
				{
					Log.e(tag, "开始释放Bitmap");
					for (Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet())
					{
						if (entry.getValue() != null)
						{
							SoftReference<Bitmap> softReference = entry.getValue();
							// Skips references that the garbage collector has already cleared and
							// bitmaps that are already recycled.
							if (softReference.get() != null && !softReference.get().isRecycled())
							{
								softReference.get().recycle();
								Log.e(tag, msg);
							}
						}
					}
					imageUtil.imageCache.clear();
					Log.e(tag, "成功释放Bitmap");
				}
			}
		}
		super.onDestroy();
	}

	// 友盟统计
	@Override
	protected void onResume()
	{
		super.onResume();
		// Umeng analytics session tracking: this onResume call is paired with
		// MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
