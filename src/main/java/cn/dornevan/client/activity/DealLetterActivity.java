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
import android.widget.ImageButton;
import android.widget.ImageView;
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
* 描述：交易信息页面<br/>
*/
public class DealLetterActivity extends BaseActivity {
	/** 交易信息页面 **/
	private Activity activity = this;
	/** 全局变量 **/
	private CustomApplication application;
	/** ListView控件 **/
	private XListView listView;
    /** 数据内容 **/
    private List<Map<String,String>> data;

	/** 自定义适配器 **/
	private CustomAdapter adapter;
	
	/** 加载页次 **/
	private String pageNow = "0";
	/** 总页数 **/ 
	private String pageCount = "1";
	/** 异步加载图片管理器 **/
	private ImageLoader imageLoader = new ImageLoader();
	
	private int letterNoReadCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "DealActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_letter);
		userInfo = application.getUserMap();
		handler.showProgressDialog("正在获取数据...", true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... objs) {
				initView();
				String result = getDataString(0,"0");
				initData(result);
				return null;
			}
		});
		
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * 描述：从服务器获取数据<br/>
	 * @param type 0:进入页面操作，-1：加载更多操作
	 */
	private String getDataString(int type , String pageNow) {
		try {
			String result = null;
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}
			result = ConnectUtil.getDataFromServerByPost("Deal_findDealLetterBox",
					new String[] { "pageNow" , "user.id"},
					new String[] { pageNow , userInfo.get("id")});
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			
			JSONObject object = new JSONObject(result);
			if( object.get("status") != null && "Success".equals(object.getString("status"))){
				result = object.getString("msg");
			} else {
				result = null;
			}
			return result;
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return null;
	}

	/**
	 * 描述：初始化数据<br/>
	 * @param result
	 */
	private void initData(String result) {
		if (data == null) {
			data = new ArrayList<Map<String,String>>();
		}
		try {
			if (result != null && !"".equals(result)) {
				JSONArray jsonArray = new JSONArray(result);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", jsonObject.getString("id"));
						map.put("userId", jsonObject.getString("userId"));
						map.put("userName", jsonObject.getString("userName"));
						map.put("userHeadPath", jsonObject.getString("userHeadPath"));
						map.put("newLetter", jsonObject.getString("newLetter"));
						map.put("letterCount", jsonObject.getString("letterCount"));
						map.put("noReadCount", jsonObject.getString("noReadCount"));
						map.put("updateDate", jsonObject.getString("updateDate"));
						letterNoReadCount += Integer.parseInt(jsonObject.getString("noReadCount"));
						pageNow = jsonObject.getString("pageNow");
						pageCount = jsonObject.getString("pageCount");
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
	 * 描述：初始化控件<br/>
	 */
	private void initView() {
		
		listView = (XListView) findViewById(R.id.listView);
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回Parent
				Intent intent = new Intent();
				intent.putExtra("letterNoReadCount", letterNoReadCount);
				setResult(RESULT_OK, intent);
				activity.finish();
			}
		});
		
	}

	
	/**
	 * 描述：初始化列表<br/>
	 */
	private void initListView(List<Map<String,String>> data) {
		adapter = new CustomAdapter();
		adapter.appendToList(data);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {}
			
			@Override
			public void onLoadMore() {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
						@Override
						public Object doInBackground(Object... objs) {
							SystemClock.sleep(1000);
							if(DealLetterActivity.this.data != null) {
								DealLetterActivity.this.data.clear();
							}
							String s = "Success";
							if (pageNow.equals(pageCount)) {
								handler.sendToastMessage("这是最后一页");
								s = "lastData";
							} else {
								String resultData = getDataString(-1,pageNow);
								initData(resultData);
								if (pageNow.equals(pageCount)) {
									handler.sendToastMessage("这是最后一页");
									s =  "Success_lastData";
								}
							}
							return s;
						}
					});
					
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							adapter.appendToList(DealLetterActivity.this.data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				int index = position-1;
				if( index < 0 ){
					index = 0;
				}
				Map<String,String> map = adapter.mList.get(index);
				if(map == null || map.get("userId") == null){
					return ;
				}
				
				String ownId = userInfo.get("id");
				String toId = map.get("userId");
				String toName = map.get("userName");
				if( StringUtil.isEmpty(ownId) && StringUtil.isEmpty(toId) ){
					if( ownId.equals(toId)){
						handler.sendToastMessage("不能给自己发私信");
					} else {
						Intent intent = new Intent();
						intent.setClass(activity, DealLetterSendActivity.class);
						intent.putExtra("ownId", ownId);
						intent.putExtra("toId", toId);
						intent.putExtra("toName", toName);
						intent.putExtra("position", index);
						startActivityForResult(intent,0);
					}
				}else{
					handler.sendToastMessage("数据错误" );
				}
			}
		});
	
	}
	
	/**
	 * 描述：加载适配器终止<br/>
	 */
	private void stopLoadAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = simpleDateFormat.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, date);
		listView.setRefreshTime(date);
	}

	/**
	 * 描述：设置相关View<br/>
	 */
	private void setView() {
		try {
			
			initListView(data);
			if (data.size() <= 0) {
				listView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode == RESULT_OK){
			switch( requestCode){
				// 私信列表详情返回
				case 0 :
					int position = data.getIntExtra("position", -1);
					if( position != -1){
						Map<String,String> map = adapter.mList.get(position);
						String noReadCount = map.get("noReadCount");
						letterNoReadCount -= Integer.parseInt(noReadCount);
						map.put("noReadCount", "0" );
						adapter.mList.set(position, map);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}

	/**
	 * 描述：异步加载图片<br/> 
	 * @param url 路径
	 * @param imageView ImageView控件
	 * @param defaultId 默认图片Id
	 */
	private void loadImageByList(String url,final ImageView imageView,int defaultId) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(url);
		if( url != null && !"".equals(url.trim())){
			Bitmap bitmap = imageLoader.loadImage(url,
					CommonUtil.Deal_Cache_File_Path,
						new ImageLoader.BitmapCallback() {
							@Override
							public void loadBitmapByFirst(Bitmap bitmap) {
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
					bitmap = BitmapFactory.decodeResource(getResources(), defaultId );
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage",bitmap);
				}
			}
		} else {
			boolean isExists = false;
			Bitmap bitmap = imageLoader.getBitmapFromCache("defaultImage");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			} 
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), defaultId );
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage",bitmap);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean keyDown = true;
		switch (keyCode) {
			case  KeyEvent.KEYCODE_BACK:
				// 返回Parent
				Intent intent = new Intent();
				intent.putExtra("letterNoReadCount", letterNoReadCount);
				setResult(RESULT_OK, intent);
				activity.finish();
				break;
			default:
				keyDown = super.onKeyDown(keyCode, event);
				break;
		}
		return keyDown;
	}
	
	/**
	 * 私信列表项控件持有者<br/>
	 */
	private static class CustomViewHolder {
		/** 名称信息 **/
		TextView nameTextView;
		/** 信息内容 **/
		TextView msgTextView;
		/** 日期内容 **/
		TextView dateTextView;
		/** 头像控件 **/
		ImageView headImageView;
		/** 数量 **/
		Button letterCountButton;
	}

	/**
	 * 私信列表适配器<br/>
	 */
	private class CustomAdapter extends BaseAdapter {

		/** 布局解析器 **/
		private LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/** 数据对象 **/
		public List<Map<String,String>> mList = new ArrayList<Map<String, String>>();
		
		/**
		 * 描述：不带参数的构造函数<br/>
		 */
		public CustomAdapter() {
			
		}
		
		/**
		 * 描述：追加列表<br/>
		 * @param lists
		 */
		public void appendToList(List<Map<String,String>> lists) {
			if( lists != null ){
				mList.addAll(lists);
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
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CustomViewHolder holder;
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.deal_letter_item, null);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
				holder.dateTextView = (TextView)convertView.findViewById(R.id.dateTextView);
				holder.headImageView = (ImageView)convertView.findViewById(R.id.headImageView);
				holder.letterCountButton = (Button)convertView.findViewById(R.id.letterCountButton);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}
			// 获取私信数据
			Map<String,String> map = mList.get(position);
			if( map != null ){
				
				holder.nameTextView.setText(map.get("userName")+"["+map.get("letterCount")+"]");
				holder.dateTextView.setText(map.get("updateDate"));
				holder.msgTextView.setText(map.get("newLetter"));
				
				// 最新私信条数
				holder.letterCountButton.setVisibility(View.GONE);
				if( map.get("noReadCount") != null ){
					int noReadCount = Integer.parseInt(map.get("noReadCount"));
					if( noReadCount > 0 ){
						holder.letterCountButton.setText(noReadCount+"");
						holder.letterCountButton.setVisibility(View.VISIBLE);
					}
				}

				String url = null;
				if( StringUtil.isEmpty(map.get("userHeadPath"))){
					url = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				loadImageByList(url,holder.headImageView,R.drawable.user_photo_df);
			}
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
	
}
