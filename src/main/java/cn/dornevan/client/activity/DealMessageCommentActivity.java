/*
 * Shows a paged list of deal-message comments fetched for the logged-in user's id, and opens a
 * tapped deal in DealDetailActivity. onCreate runs the view lookup, the first page request and its
 * parsing into data on a BaseThread; its post-execute step builds the list through setView.
 * Loading more fetches the page named by pageNow, replaces data with that page and appends it to
 * the adapter, whose mList keeps every row shown so far. pageNow and pageCount are taken from the
 * server rows, and once they are equal no further request is made. Leaving by the back button or
 * the back key returns commentNoReadCount 0 with RESULT_OK.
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

public class DealMessageCommentActivity extends BaseActivity{
	
	private Activity activity = this;
	private CustomApplication application;
	private CustomAdapter adapter;
	private XListView listView;
	/**
	 * Rows parsed by initData; before each further page it is cleared, so after a load more it
	 * holds only the newest page while the adapter's mList holds all pages.
	 */
	private List<Map<String, String>> data;
	/**
	 * Page number sent on a load-more request; initData overwrites it from the server rows.
	 */
	private String pageNow = "0";
	/**
	 * Starts at "1" so that it differs from pageNow "0" and the first load more makes a request
	 * unless the server says otherwise.
	 */
	private String pageCount = "1";
	private ImageLoader imageLoader = new ImageLoader();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		tag = "DealMessageCommentActivity";
		application = (CustomApplication) this.activity.getApplication();
		this.application.addActivity(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.deal_message_comment);
		
		// 获取用户信息
		this.userInfo = this.application.getUserMap();
		
		// 加载数据
		this.handler.showProgressDialog("正在获取数据...", true);	
		BaseThread baseThread = new BaseThread(this.handler, new BaseThread.DoInBackground() {
			
			@Override
			public Object doInBackground(Object... obj) {				
				// The view lookup runs inside the background task so its fields are set before
				// setView uses them in onPostExecute.
				initView();				
				// The first page uses the literal "0" and postStatus 0, so the network is checked
				// and a failure is toasted.
				String dataString = getDataString(0, "0");				
				initData(dataString);				
				// The result is unused; onPostExecute works from the data field instead.
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			
			@Override
			public void onPostExecute(Object obj) {	
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();		
    }
	
	/**
	 * 获取交易评论信息
	 * @return
	 */
	private String getDataString(int postStatus, String pageNow){
		try {
			// -1 skips this check; onLoadMore checks the network itself on the main thread and
			// then passes -1.
			if(postStatus != -1){
				boolean isNet = ConnectUtil.netWorkStatusNoToast(activity);
				if(!isNet){
					this.handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return null;
				}
			}
			
			String dataString = ConnectUtil.getDataFromServerByPost("Deal_findDealCommentByUser", 
            		new String[] {"pageNow", "user.id" }, new String[] { pageNow, userInfo.get("id") });
            if(dataString == null || "".equals(dataString.trim()) || dataString.trim().startsWith("<!DOCTYPE")){
            	dataString = null;
            }            
            JSONObject json = new JSONObject(dataString);
            if(json == null || json.get("status") == null || !"Success".equals(json.getString("status"))){
            	dataString = null;
            } else {
            	// On success only the msg field is returned, as the JSON array text that initData
            	// parses.
            	dataString = json.getString("msg");
            }			
			return dataString;
			
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return null;
	}
	
	/**
	 * 初始化数据
	 * @param dataString
	 */
	private void initData(String dataString){
		// Created once and kept, so onLoadMore can clear it and initData can add to the same list
		// that the adapter is fed from.
		if (this.data == null) {
			this.data = new ArrayList<Map<String, String>>();
		}
		try {
			if (dataString != null && !"".equals(dataString)) {
				JSONArray jsonArray = new JSONArray(dataString);
				if (jsonArray != null && jsonArray.length() > 0) {
					// Each element becomes a flat map of strings; getString throws for a missing
					// key, which lands in the catch, and rows added before it stay in data.
					for (int index = 0, length = jsonArray.length(); index < length; index++) {				
						JSONObject jsonObject = jsonArray.getJSONObject(index);				
				        Map<String, String> map = new HashMap<String, String>();
				        map.put("id", jsonObject.getString("id"));
				        map.put("supply", jsonObject.getString("supply"));
				        map.put("demand", jsonObject.getString("demand"));
                        map.put("recruit", jsonObject.getString("recruit"));
                        map.put("updateDate", jsonObject.getString("updateDate"));
                        map.put("praise", jsonObject.getString("praise"));
                        map.put("userId", jsonObject.getString("userId"));
                        map.put("userName", jsonObject.getString("userName"));
                        map.put("userHeadPath", jsonObject.getString("userHeadPath"));
                        map.put("userAddress", jsonObject.getString("userAddress"));
                        map.put("commentCount", jsonObject.getString("commentCount"));
                        map.put("department", jsonObject.getString("department"));
                        map.put("duties", jsonObject.getString("duties"));
                        map.put("userCompanyName", jsonObject.getString("userCompanyName"));
                        map.put("userCompanyIndustryName", jsonObject.getString("userCompanyIndustryName"));
                        // 动态评论信息
                        map.put("userIdComment", jsonObject.getString("userIdComment"));
                        map.put("userNameComment", jsonObject.getString("userNameComment"));
                        map.put("userHeadPathComment", jsonObject.getString("userHeadPathComment"));
                        map.put("contentComment", jsonObject.getString("contentComment"));
                        map.put("createDateComment", jsonObject.getString("createDateComment"));
                        
				        // Every row overwrites both values, so the last row's numbers decide the
				        // next request; for example a last row with pageNow "2" and pageCount "3"
				        // makes the next load more ask for page "2".
				        this.pageNow = jsonObject.getString("pageNow");
				        this.pageCount = jsonObject.getString("pageCount");
				        
				        this.data.add(map);
					}
				}
			}
			
			Log.e(tag, msg);
			
		} catch (Exception e) {
			// Posted through the handler because this runs on the background thread.
			this.handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		// ListView
		this.listView = (XListView) this.findViewById(R.id.listView);
		// 返回
		ImageButton backButton = (ImageButton) this.findViewById(R.id.backButton);
        // Returns the same result as the back key in onKeyDown.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 返回未读评论数
    			Intent intent = new Intent();
    			intent.putExtra("commentNoReadCount", 0);
		        setResult(RESULT_OK, intent);			        
                activity.finish();
            }
        });
	}
	
	/**
	 * 初始化ListView
	 * @param data
	 */
	private void initListView(List<Map<String, String>> data){
		// A new adapter is built here; setView calls this once, after the first page has loaded.
		this.adapter = new CustomAdapter();
		this.adapter.appendToList(data);
		this.listView.setAdapter(adapter);
		// Only pull-up loading is used; pull refresh is turned off and onRefresh does nothing.
		this.listView.setPullLoadEnable(true);
		this.listView.setPullRefreshEnable(false);
		// Shows the last load time that stopLoadAdapter stored in SharedPreferences under tag +
		// "_RefreshDate".
		this.listView.setRefreshTime(SharedPreferencesUtil.getData(this.tag + "_RefreshDate", activity));
		
		this.listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				
			}
			
			@Override
			public void onLoadMore() {
				// 获取数据
				boolean isNet = ConnectUtil.netWorkStatusNoToast(activity);
				if(!isNet){
					handler.sendToastMessage("您的网络连接错误，请检查网络");					
					return;
				}				
				BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
					
					@Override
					public Object doInBackground(Object... params) {
						
						String postStatus = "Success";
						
						// Waits one second on the background thread before touching the data.
						SystemClock.sleep(1000);

						if(data != null) {
							// Clearing keeps only the new page in data, so appendToList adds no
							// row twice; rows already shown stay in the adapter.
							data.clear();
						}
						
						// For example, pageNow "3" and pageCount "3" makes no request and returns
						// "lastData"; if a fetch makes them equal, the result is
						// "Success_lastData". onPostExecute does not read this value.
						if(pageNow.equals(pageCount)){
							handler.sendToastMessage("这是最后一页");
							postStatus = "lastData";
						} else {
							String dataString = getDataString(-1, pageNow);				
							initData(dataString);
							if(pageNow.equals(pageCount)){
								handler.sendToastMessage("这是最后一页");
								postStatus = "Success_lastData";
							}
						}		
						return postStatus;
					}
				});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
					@Override
					public void onPostExecute(Object obj) {	
						// On the last-page path data was cleared and not refilled, so nothing is
						// added; the loading footer is stopped in both cases.
						adapter.appendToList(data);
						stopLoadAdapter();
					}
				});
				baseThread.start();
			}
		});
		
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one to index mList and clamped at 0.
                int pos = position - 1;
                if(pos < 0){
                	pos = 0;
                }            
                Map<String, String> item = adapter.mList.get(pos);
                // Only rows with a userId open the detail screen, and the deal fields travel as
                // string extras.
                if(item != null && item.get("userId") != null){                                   
                    Intent intent = new Intent();
                    intent.setClass(activity, DealDetailActivity.class);
                    intent.putExtra("id", item.get("id"));
                    intent.putExtra("supply", item.get("supply"));
                    intent.putExtra("demand", item.get("demand"));
                    intent.putExtra("recruit", item.get("recruit"));
                    intent.putExtra("updateDate", item.get("updateDate"));
                    intent.putExtra("praise", item.get("praise"));
                    intent.putExtra("userId", item.get("userId"));
                    intent.putExtra("userName", item.get("userName"));
                    intent.putExtra("userHeadPath", item.get("userHeadPath"));
                    intent.putExtra("userAddress", item.get("userAddress"));
                    intent.putExtra("commentCount", item.get("commentCount"));
                    intent.putExtra("department", item.get("department"));
                    intent.putExtra("duties", item.get("duties"));
                    intent.putExtra("userCompanyName", item.get("userCompanyName"));
                    intent.putExtra("userCompanyIndustryName", item.get("userCompanyIndustryName"));
                    startActivity(intent);
                }
            }
        });
				
	}
	
	/**
	 * ListView操作恢复原状
	 */
	private void stopLoadAdapter(){
		this.listView.stopRefresh();
		this.listView.stopLoadMore();				
		// The time is formatted with Locale.CHINA, stored for the next visit and shown at once as
		// the last refresh time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String currentTime = dateFormat.format(new Date());
		SharedPreferencesUtil.saveData(this.tag + "_RefreshDate", activity, currentTime);					
		this.listView.setRefreshTime(currentTime);
	}

	/**
	 * 显示视图
	 */
	private void setView(){
		try {
			this.initListView(this.data);
			
			// An empty first page hides the list.
			if(this.data.size() <= 0) {
				this.listView.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}
	
	/**
     * 列表适配器
     * 
     */
	private class CustomAdapter extends BaseAdapter {
	    
	    private LayoutInflater layoutInflater;	    
	    /**
	     * Public so the item click listener can read rows by position.
	     */
	    public List<Map<String, String>> mList;
	    
	    public CustomAdapter() {
	        this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.mList = new ArrayList<Map<String, String>>();
	    }
	    
	    /**
	     * 添加数据
	     * @param data
	     */
	    public void appendToList(List<Map<String, String>> data) {
	        // A null list is ignored; otherwise the rows are added after the existing ones and the
	        // list is redrawn.
	        if (data == null)
	            return;
	        this.mList.addAll(data);
	        this.notifyDataSetChanged();
	    }
	 
	    @Override
	    public int getCount() {
	        return this.mList.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return this.mList.get(position);
	    }
	 
	    @Override
	    public long getItemId(int id) {
	        // The row position serves as the item id.
	        return id;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	CustomViewHolder customViewHolder;
	        // A new row is inflated only when there is no view to reuse; the five child views are
	        // cached in the view's tag so reuse skips findViewById.
	        if (convertView == null) {
	        	customViewHolder = new CustomViewHolder();	                
	        	convertView = this.layoutInflater.inflate(R.layout.deal_message_comment_item, null);                
	        	customViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
	        	customViewHolder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
	        	customViewHolder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
	        	customViewHolder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
	        	customViewHolder.commentTextView = (TextView) convertView.findViewById(R.id.commentTextView);
	            convertView.setTag(customViewHolder);            
	        }
	        else {
	        	customViewHolder = (CustomViewHolder) convertView.getTag();
	        }
	 
	        Map<String, String> map = this.mList.get(position);
	        if(map != null){
	        
	        	customViewHolder.nameTextView.setText(map.get("userNameComment"));
				customViewHolder.dateTextView.setText(map.get("createDateComment"));	
				customViewHolder.commentTextView.setText(map.get("contentComment"));
				
	        	String supplyInfo = map.get("supply");
	    		String demandInfo = map.get("demand");
	    		String recruitInfo = map.get("recruit");
	        	// The three deal fields are joined with no separator into one line.
	        	customViewHolder.msgTextView.setText(supplyInfo + demandInfo + recruitInfo);
				
				String headImageUrl = null;
				if(StringUtil.isEmpty(map.get("userHeadPathComment"))){
					headImageUrl = ConfigUtil.getString("url") + map.get("userHeadPathComment");
				}				
				// A null URL makes loadImageByList show the default head image.
				loadImageByList(headImageUrl, customViewHolder.headImageView, R.drawable.user_photo_df);
	        }
	        
	        return convertView;
	    }
	}
	 
	/**
     * 优化Adapter
     * 
     */
	private static class CustomViewHolder {
	    TextView nameTextView;
	    TextView msgTextView;
	    TextView dateTextView;
	    ImageView headImageView;
	    TextView commentTextView;
	}
	
	/**
	 * 加载图片
	 * @param imageUrl
	 * @param imageView
	 * @param resourceId
	 */
	private void loadImageByList(String imageUrl, final ImageView imageView, int resourceId){
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(imageUrl);
		
		// With a URL, a bitmap returned at once by the loader is shown directly; otherwise the
		// default image is shown and the callback may replace it later. The default is taken from
		// the cache under "defaultImage" or, if absent, decoded from resourceId and cached for
		// later rows.
		Bitmap headPhoto = null;
		if(imageUrl != null && !"".equals(imageUrl.trim())){
			// 加载图片
			headPhoto = this.imageLoader.loadImage(imageUrl, CommonUtil.Deal_Cache_File_Path, new ImageLoader.BitmapCallback() {	
				
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					// The tag check stops a late bitmap from landing on a row that has since been
					// reused for another URL.
					if(bitmap != null && imageUrl.equals(imageView.getTag())){
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			
			if(headPhoto != null){
				imageView.setImageBitmap(headPhoto);
			} else {
				// 默认图片
				boolean defaultStatus = false;   
				headPhoto = this.imageLoader.getBitmapFromCache("defaultImage");
				if(headPhoto != null){
					imageView.setImageBitmap(headPhoto);
					defaultStatus = true;
				}
				if(defaultStatus == false){
					// 默认头像
					headPhoto = BitmapFactory.decodeResource(this.getResources(), resourceId);
					imageView.setImageBitmap(headPhoto);
					this.imageLoader.addImage2Cache("defaultImage", headPhoto);
				}		
			}
		} else {
			// 默认图片
			boolean defaultStatus = false;
			headPhoto = this.imageLoader.getBitmapFromCache("defaultImage");
			if(headPhoto != null){
				imageView.setImageBitmap(headPhoto);
				defaultStatus = true;
			}
			if(defaultStatus == false){
				// 默认头像
				headPhoto = BitmapFactory.decodeResource(this.getResources(), resourceId);
				imageView.setImageBitmap(headPhoto);
				this.imageLoader.addImage2Cache("defaultImage", headPhoto);
			}
		}

	}
	
	/**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns commentNoReadCount 0 just like the back button; any other key goes
        // to the superclass.
        boolean onKeyDown = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){ 
			// 返回未读评论数
			Intent intent = new Intent();
			intent.putExtra("commentNoReadCount", 0);
	        setResult(RESULT_OK, intent);			        
	        activity.finish();
            onKeyDown = true;
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

	/**
	 * 通过Activity名称开始页面统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
	}

	/**
	 * 通过Activity名称结束页面统计
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
	
}
