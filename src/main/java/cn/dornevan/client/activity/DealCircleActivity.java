/*
 * Shows the signed-in user's contact list (the "circle") with a left column of categories that
 * filters it. onCreate shows a progress dialog and starts a BaseThread whose background step finds
 * the views and fetches two JSON lists by POST: the categories and all contacts. It parses them
 * into categoryData and data, and the post-execute step calls setView to build the list and the
 * category column. Tapping a category calls dataByThread, which clears data, fetches again (all
 * contacts or one industry) and refills the adapter. Each row loads its avatar through one shared
 * ImageLoader, which keeps a cached placeholder bitmap.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageLoader;
import cn.dornevan.client.util.ImageLoader.BitmapCallback;
import cn.dornevan.client.util.StringUtil;
import cn.dornevan.client.view.XListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealCircleActivity extends BaseActivity{
	
	// activity自身的对象
	private Activity activity = this;
	
	/**
	 * Supplies the signed-in user's map (read into userInfo) and keeps a register of activities.
	 */
	private CustomApplication application;
	
	/**
	 * One loader per activity; its cache also holds the shared placeholder under the key
	 * "defaultImage".
	 */
	private ImageLoader imageLoader = new ImageLoader();
	
	private XListView listView;
	/**
	 * Created only in initListView, so dataByThread's post step, which uses it, must not run
	 * before setView has run.
	 */
	private CustomAdapter adapter;
	
	private LinearLayout leftLinearLayout;//左边分类栏
	
	private TextView tilteTextview;//标题
	
	// 所有要显示的数据
	private List<Map<String, String>> data ;
	/**
	 * Category entries with keys id, name and count, filled once in onCreate and read by setView
	 * to build the left column.
	 */
	private List<Map<String, String>> categoryData;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the log tag by every Log call here.
		tag = "DealCircleActivity";
		
		application = (CustomApplication) activity.getApplication();
		
		application.addActivity(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before initView calls findViewById, or every lookup would return
		// null.
		setContentView(R.layout.deal_circle);
		
		// 得到用户的所有信息
		userInfo = application.getUserMap();
		
		// The dialog stays open until the post-execute step closes it, after both lists have been
		// parsed.
		handler.showProgressDialog("正在获取数据...",true);
		
		// Categories are fetched before contacts, and both pass type 0 so the network check runs;
		// the two results fill categoryData and data in that order.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... arg0) {
				
				//初始化控件
				initView();
				
				// 初始化显示的要填充的数据
				String string = getCategoryDataString(0, userInfo.get("id"));
				initCategoryData(string);

				string = getAllDataString(0, userInfo.get("id"));
				initData(string);
				return null;
			}
		});
		
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object object) {
				// setView reads data and categoryData, so it runs only after the background step
				// has filled both.
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
		
		
	}

	/** 初始化控件*/
	private void initView() {
		listView = (XListView) findViewById(R.id.listView);
		
		leftLinearLayout = (LinearLayout) findViewById(R.id.leftLinearLayout);
		tilteTextview = (TextView) findViewById(R.id.tilteTextview);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
	}
	
	/** 初始化listView*/
	private void initListView(List<Map<String, String>> listData) {
		// A fresh adapter each call; its mList is a separate list that holds the same maps as
		// data.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		
		listView.setAdapter(adapter);
		
		//关闭上拉加载和下拉刷新
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// List positions are taken as one ahead of mList indices: position 3 opens
				// mList[2], and position 0 is clamped to index 0.
				int position_ = position;
				
				position_ = position - 1;
				if (position_ < 0) {
					position_ = 0;
				}
				
				Map<String, String> map = adapter.mList.get(position_);
				// A row without a userId opens nothing.
				if (map != null && map.get("userId") != null) {
					Intent intent = new Intent();
					intent.setClass(activity,UserDetailActivity.class);
					intent.putExtra("userId", map.get("userId"));
					startActivity(intent);
				}
			}
		});
	}

	/** 设置视图 */
	private void setView() {
		try {
			//初始化listView
			initListView(data);
			
			// The title count is the size of the full list loaded in onCreate.
			tilteTextview.setText("我的人脉（"+data.size()+"）");
			
			TextView textViewOne = new TextView(activity);
			LayoutParams textLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textViewOne.setLayoutParams(textLayoutParams);
			textViewOne.setTextSize(12);
			textViewOne.setPadding(3, 3, 3, 3);
			textViewOne.setGravity(Gravity.CENTER);
			textViewOne.setText("全部\r\n("+data.size()+")");
			
			LinearLayout layoutOne = new LinearLayout(activity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 5, 5, 0);
			layoutOne.setLayoutParams(layoutParams);
			layoutOne.setBackgroundResource(R.drawable.fenzhu_s_bg);
			layoutOne.setClickable(true);
			layoutOne.setGravity(Gravity.CENTER);
			layoutOne.setOrientation(LinearLayout.VERTICAL);
			// Each entry's tag is "childIndex,categoryId"; "0,-1" marks the "all" entry, and
			// category i gets index i+1 (the third category gets "3,<id>").
			layoutOne.setTag("0,"+(-1));
			
			layoutOne.addView(textViewOne);
			leftLinearLayout.addView(layoutOne);
			
			// The initial selection and all click listeners are set only when at least one
			// category exists; with none, the "all" entry is shown but does nothing on click.
			if (categoryData != null && categoryData.size() > 0) {
				for (int i = 0; i < categoryData.size(); i++) {
					Map<String, String> map = categoryData.get(i);
					String categoryId = map.get("id");
					String categoryName = map.get("name");
					String count = map.get("count");
					
					TextView textView = new TextView(activity);
					// All category entries share the same LayoutParams objects as the "all" entry.
					textView.setLayoutParams(textLayoutParams);
					textView.setTextSize(12);
					textView.setPadding(3, 3, 3, 3);
					textView.setGravity(Gravity.CENTER);
					textView.setText(categoryName+"\r\n("+count+")");
					
					LinearLayout layout = new LinearLayout(activity);
				    layout.setLayoutParams(layoutParams);
				    layout.setBackgroundResource(R.drawable.fenzhu_s_bg);
				    layout.setClickable(true);
				    layout.setGravity(Gravity.CENTER);
				    layout.setOrientation(LinearLayout.VERTICAL);
				    layout.setTag((i+1)+","+categoryId);
				    
				    layout.addView(textView);
				    leftLinearLayout.addView(layout);
				}
				//设置初始化选中的对象
				setLinearLayoutSelected(leftLinearLayout, 0);
				
				// The loop includes child 0, the "all" entry, so every entry gets the same
				// listener.
				for (int i = 0; i < leftLinearLayout.getChildCount(); i++) {
					leftLinearLayout.getChildAt(i).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// A tag "3,17" splits into ["3","17"]: 3 picks the highlighted child
							// and 17 is sent as the industry id.
							String[] params = view.getTag().toString().split("[,]");
							Log.e(tag,params[0]+msg+ params[1]);
							setLinearLayoutSelected(leftLinearLayout,Integer.parseInt(params[0]));
							
							// Only the "all" entry carries -1, which switches dataByThread to the
							// all-contacts request (typeMethod 1).
							if ("-1".equals(params[1])) {
								dataByThread(0, userInfo.get("id"), params[1],1);//加载全部
							}else {
								dataByThread(0, userInfo.get("id"), params[1],0);
							}
							
						}
					});
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg+"setView", e);
		}
	}
	
	/** 设置选择*/
	private void setLinearLayoutSelected(LinearLayout viewLayout,int position) {
		// Exactly the child at position is marked selected and every other child is cleared; a
		// position out of range clears all of them.
		for (int i = 0; i < viewLayout.getChildCount(); i++) {
			if (i == position) {
				leftLinearLayout.getChildAt(i).setSelected(true);
			}else {
				leftLinearLayout.getChildAt(i).setSelected(false);
			}
		}
	}
	
	
	/**
	 * 从服务器获取要显示的对象集合,并且封装成json字符串
	 * */
	private String getCategoryDataString(int type,String userId) {
		// Returns the "msg" field text, a JSON array read by initCategoryData, or null on no
		// network, an empty or HTML reply, a status other than Success, or any exception.
		String string = null;
		try {
			// type -1 skips the network check; every caller here passes 0.
			if (type != -1) {
				boolean isNetworkOK = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetworkOK) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return string;
				}
			}

			String url = "Deal_findCircleByCategory";
			String[] key = { "user.id" };
			String[] value = { userId };
			// 向服务器发送请求
			String result = ConnectUtil.getDataFromServerByPost(url, key, value);
			// 初始化要显示的对象集合
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			// 如果成功有一个 data,需要填充到 data中去
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.get("status") != null&& "Success".equals(jsonObject.getString("status"))) {
				string = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg+"getDataString", e);
		}
		return string;
	}
	
	/**
	 * 初始化要填充的对象
	 * 
	 * @param result
	 *            服务器返回的 result json字符串
	 */
	private void initCategoryData(String result) {
		// Entries are appended, never cleared, so a second call would add duplicates; the only
		// caller is onCreate.
		if (categoryData == null) {
			categoryData = new ArrayList<Map<String, String>>();
		}

		try {
			// A null or empty string leaves the list as it is, without any toast.
			if (result != null && !"".equals(result)) {
				JSONArray jsonArray = new JSONArray(result);
				Map<String, String> map = null;
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						map = new HashMap<String, String>();
						// getString throws if a key is missing; the catch then stops the loop, and
						// entries added before the bad one remain.
						map.put("id", jsonObject.getString("id"));
						map.put("name", jsonObject.getString("name"));
						map.put("count", jsonObject.getString("count"));
						
						categoryData.add(map);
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
	 * 新开线程，在后台请求获取数据
	 * 
	 * @param type
	 *            类型，-1 时不检查网络状态
	 * @param userId
	 *            用户id
	 * @param industryId
	 *            行业id
	 * @param typeMethod
	 *            1代表加载全部，其他代表按行业加载
	 * */
	@SuppressWarnings({ "unchecked", "serial" })
	private void dataByThread(int type,String userId,String industryId,int typeMethod) {
		
		// Closed in the post step below, after the background fetch finishes.
		handler.showProgressDialog("正在获取...",true);
		
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				// Only data is cleared here; the adapter keeps its own list, so the rows on screen
				// stay as they are until the post step replaces them.
				if (data != null) {
					data.clear();
				}
				
				// The values come from the varargs passed to BaseThread below, in this order: 0
				// type, 1 userId, 2 industryId, 3 typeMethod; the ints arrive boxed.
				int type = (Integer) params[0];
				String userId = (String) params[1];
				String industryId = (String) params[2];
				String string = null;
				//0代表选择了行业，1代表选择了 全部
				if ((Integer)params[3] == 1) {
					string = getAllDataString(type, userId);
				}else {
					string = getDataString(type, userId, industryId);
				}
				
				
				// Appends into the just-cleared data, or creates it if it is still null.
				initData(string);
				return null;
			}
		}, type,userId,industryId,typeMethod);
		
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object object) {
				handler.closeProgressDialog();
				
				// The rows are replaced, not added to; appendToList then calls
				// notifyDataSetChanged.
				adapter.mList.clear();
				adapter.appendToList(data);
				
				return;
			}
		});
		
		baseThread.start();
	}
	
	
	/**
	 * 从服务器获取要显示的对象集合,并且封装成json字符串
	 * */
	private String getAllDataString(int type,String userId) {
		String string = null;
		try {
			if (type != -1) {
				boolean isNetworkOK = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetworkOK) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return string;
				}
			}

			// Same flow and null cases as getCategoryDataString; only the endpoint differs.
			String url = "Deal_findAllCircle";
			String[] key = { "user.id" };
			String[] value = { userId };
			// 向服务器发送请求
			String result = ConnectUtil.getDataFromServerByPost(url, key, value);
			// 初始化要显示的对象集合
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			// 如果成功有一个 data,需要填充到 data中去
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.get("status") != null&& "Success".equals(jsonObject.getString("status"))) {
				string = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg+"getDataString", e);
		}
		return string;
	}

	
	/**
	 * 从服务器获取要显示的对象集合,并且封装成json字符串
	 * */
	private String getDataString(int type,String userId,String industryId) {
		String string = null;
		try {
			if (type != -1) {
				boolean isNetworkOK = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetworkOK) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return string;
				}
			}

			String url = "Deal_findCircleByIndustry";
			// Keys and values are paired by index, so user.id gets userId and the industry key
			// gets industryId.
			String[] key = { "user.id","user.userCompanyIndustry.id" };
			String[] value = { userId,industryId };
			// 向服务器发送请求
			String result = ConnectUtil.getDataFromServerByPost(url, key, value);
			// 初始化要显示的对象集合
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			// 如果成功有一个 data,需要填充到 data中去
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.get("status") != null&& "Success".equals(jsonObject.getString("status"))) {
				string = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg+"getDataString", e);
		}
		return string;
	}
	
	/**
	 * 初始化要填充的对象
	 * 
	 * @param result
	 *            服务器返回的 result json字符串
	 * */
	private void initData(String result) {
		// Created lazily so the first fetch and each refetch after a clear can both append.
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}

		try {
			if (result != null && !"".equals(result)) {
				JSONArray jsonArray = new JSONArray(result);
				Map<String, String> map = null;
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						map = new HashMap<String, String>();
						// Eight string fields are copied per entry; a missing one throws and ends
						// the parse, and earlier entries are kept.
						map.put("userId", jsonObject.getString("userId"));
						map.put("userName", jsonObject.getString("userName"));
						map.put("userHeadPath", jsonObject.getString("userHeadPath"));
						map.put("userAddress", jsonObject.getString("userAddress"));
						map.put("department", jsonObject.getString("department"));
						map.put("duties", jsonObject.getString("duties"));
						map.put("userCompanyName", jsonObject.getString("userCompanyName"));
						map.put("userCompanyIndustryName", jsonObject.getString("userCompanyIndustryName"));
						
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
	 * 向服务器发送同意请求，返回操作结果
	 * */
	private String agreedRequest(int type,String id) {
		// Returns text instead of raising a toast: "Success", the server's error field, or a fixed
		// failure message for no network, an empty or HTML reply, or an exception.
		String string = null;
		try {
			if (type != -1) {
				boolean isNetworkOK = ConnectUtil.netWorkStatusNoToast(activity);
				if (!isNetworkOK) {
					return "您的网络连接失败,请检查您的网络";
				}
			}

			String url = "Deal_saveCircleByAgreed";
			String[] key = { "circle.id" };
			String[] value = { id };
			// 向服务器发送请求
			String result = ConnectUtil.getDataFromServerByPost(url, key, value);
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				string = "操作有误";
			}else {
				JSONObject jsonObject = new JSONObject(result);

				if (jsonObject != null && jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status")) ) {
					string = "Success";
				}else {
					// When the status is not Success, the server's "error" text is returned; if
					// that key is missing, the catch turns the result into the fixed failure
					// message.
					string = jsonObject.getString("error");
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
			string = "操作失败";
		}
		
		return string;
	}
	
	/**
	 * 加载列表中的图片，没有图片时显示默认图片
	 * 
	 * @param imagePath
	 *            图片地址
	 * @param imageView
	 *            显示图片的控件
	 * @param resId
	 *            默认图片的资源id
	 * */
	private void loadImageByList(String imagePath, final ImageView  imageView, final int resId) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(imagePath);
		// A non-null bitmap from loadImage is shown at once; otherwise the placeholder is shown
		// until the callback delivers one for the same path.
		Bitmap bitmap = null;
		// A null or blank path goes straight to the placeholder.
		if (imagePath != null && !"".equals(imagePath.trim()))
		{
			bitmap = imageLoader.loadImage(imagePath, CommonUtil.Deal_Cache_File_Path,new BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					if (bitmap != null && imagePath.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				boolean isExists = false;
				// The placeholder is decoded once and cached under "defaultImage", whatever resId
				// is; the first resId used decides the placeholder for this loader. Here only one
				// resId is ever passed.
				bitmap = imageLoader.getBitmapFromCache("defaultImage");
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if (!isExists) {
					bitmap = BitmapFactory.decodeResource(this.getResources(),resId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage", bitmap);
				}
			}
		}else {
			boolean isExists = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(this.getResources(),resId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage", bitmap);
			}
		}
	}
	/**
	 * 监听手机按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl = false;
		// Back finishes only this activity and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			bl = true;
		} else {
			bl = super.onKeyDown(keyCode, event);
		}
		return bl;
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
		// Analytics session tracking; each onResume call is paired with the onPause call below.
		MobclickAgent.onResume(activity);
	}
    @Override
    protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
		
	}

    /**
	 * 自定义 listView 的 adapter
	 */
	private class CustomAdapter extends BaseAdapter {
		/**
		 * Public so that the activity can read rows on click and clear them before a refill.
		 */
		public List<Map<String, String>> mList;
		private LayoutInflater layoutInflater;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		// 在此 adapter中追加新的数据
		public void appendToList(List<Map<String, String>> list) {
			// A null list is ignored, so a failed fetch leaves the rows unchanged.
			if (list == null) {
				return;
			}
			mList.addAll(list);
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
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder;
			// Views are looked up once per inflated row and kept in the holder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.deal_circle_item, null);
				
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.userCompanyNameTextView = (TextView) convertView.findViewById(R.id.userCompanyNameTextView);
				holder.dutiesTextView = (TextView) convertView.findViewById(R.id.dutiesTextView);
				holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
				
				holder.sendLetterImageButton = (ImageButton) convertView.findViewById(R.id.sendLetterImageButton);
				holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}

			Map<String, String> map = mList.get(position);
			if (map != null) {
				
				holder.nameTextView.setText(map.get("userName"));
				holder.dateTextView.setText(map.get("createDate"));
				
				String text = null;
				// When both checks pass, the address and industry are joined by a comma; when only
				// one passes, that single value is used; when neither passes, text stays null.
				if (StringUtil.isEmpty(map.get("userAddress"))
						&& StringUtil.isEmpty(map.get("userCompanyIndustryName"))) {
					text = map.get("userAddress") + ","+ map.get("userCompanyIndustryName");
				} else if (StringUtil.isEmpty(map.get("userAddress"))) {
					text = map.get("userAddress");
				} else if (StringUtil.isEmpty(map.get("userCompanyIndustryName"))) {
					text = map.get("userCompanyIndustryName");
				}

				// The text is shown in brackets only when the check on it passes; otherwise the
				// row hides the view.
				if (StringUtil.isEmpty(text)) {
					text = "[" + text + "]";
					holder.msgTextView.setText(text);
					holder.msgTextView.setVisibility(View.VISIBLE);
				} else {
					holder.msgTextView.setVisibility(View.GONE);
				}
				
				text = null;
				// Same scheme as above for department and duties, joined by a space and shown
				// without brackets.
				if (StringUtil.isEmpty(map.get("department"))
						&& StringUtil.isEmpty(map.get("duties"))) {
					text = map.get("department") + " "+ map.get("duties");
				} else if (StringUtil.isEmpty(map.get("department"))) {
					text = map.get("department");
				} else if (StringUtil.isEmpty(map.get("duties"))) {
					text = map.get("duties");
				}

				if (StringUtil.isEmpty(text)) {
					holder.dutiesTextView.setText(text);
					holder.dutiesTextView.setVisibility(View.VISIBLE);
				} else {
					holder.dutiesTextView.setVisibility(View.GONE);
				}
				
				if (StringUtil.isEmpty(map.get("userCompanyName"))) {
					holder.userCompanyNameTextView.setText(map.get("userCompanyName"));
					holder.userCompanyNameTextView.setVisibility(View.VISIBLE);
				}else {
					holder.userCompanyNameTextView.setVisibility(View.GONE);
				}
				
				
				// The target user's id and name are packed into the button tag, so the shared
				// listener can read the values of the row it belongs to.
				holder.sendLetterImageButton.setTag(map.get("userId")+"##"+map.get("userName"));
				holder.sendLetterImageButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String ownId = userInfo.get("id");
						String toId = "";
						String toName = "";
						if (view.getTag() != null) {
							// A tag "42##A" gives toId "42" and toName "A"; with no "##" part the
							// name stays empty.
							String[] tagString = view.getTag().toString().split("##");
							toId = tagString[0];
							if (tagString.length >= 2) {
								toName = tagString[1];
							}
						}

						// A letter is sent only when both ids pass the check; the same id on both
						// sides is refused with a toast.
						if (StringUtil.isEmpty(ownId) && StringUtil.isEmpty(toId)) {
							if (ownId.equals(toId)) {
								handler.sendToastMessage("不能给自己发私信");
							}else {
								Intent intent = new Intent();
								intent.setClass(activity, DealLetterSendActivity.class);
								intent.putExtra("ownId", ownId);
								intent.putExtra("toId", toId);
								intent.putExtra("toName", toName);
								startActivity(intent);
							}
						}else {
							handler.sendToastMessage("数据错误");
						}
					}
				});
				
				// urlString stays null unless the check passes, and loadImageByList then shows the
				// placeholder.
				String urlString = null;
				if (StringUtil.isEmpty(map.get("userHeadPath"))) {
					urlString = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				
				// Every row shows the same placeholder drawable while no avatar is available.
				loadImageByList(urlString, holder.headImageView, R.drawable.user_photo_df);
				
			}
			return convertView;
		}

	}
	/**
	 * Keeps one row's views; it is stored as the row's tag and read back when the row is reused.
	 */
	private static class CustomViewHolder {
		TextView nameTextView;
		TextView userCompanyNameTextView;
		TextView dutiesTextView;
		TextView msgTextView;
		TextView dateTextView;
		
		ImageButton sendLetterImageButton;
		ImageView headImageView;
	}
}
