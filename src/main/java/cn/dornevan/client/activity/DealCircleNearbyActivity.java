/*
 * Shows a scrollable, pull-to-refresh list of other users in two modes, newest (dataType 0) and
 * nearby (dataType 1), and lets the viewer open a user's detail, send a private letter or send a
 * circle request. onCreate runs a background BaseThread that binds the views, asks the server for
 * the viewer's stored coordinates, builds a ±0.01 degree box around them and fetches the first
 * page; its post-execute step builds the adapter and tab listeners. Refresh and load-more repeat
 * the fetch in the background, with the field data as a staging list that initData fills and
 * post-execute copies into the adapter's mList. pageNow, pageCount and dataType are shared between
 * the fetch helpers, initData and the list callbacks.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.common.BaseThread.DoInBackground;
import cn.dornevan.client.common.BaseThread.OnPostExecute;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageLoader;
import cn.dornevan.client.util.ImageLoader.BitmapCallback;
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

public class DealCircleNearbyActivity extends BaseActivity {
	/**
	 * Alias of this activity so the anonymous listeners and threads below can reach it without
	 * qualifying the outer class.
	 */
	private Activity activity = this;
	private ImageLoader imageLoader=new ImageLoader();
	private CustomApplication application;
	private XListView listView;
	private Button newCircleButton;//最新
	private Button nearCircleButton;//附近
	private CustomAdapter adapter;
	/**
	 * Staging list filled by initData on a background thread; each fetch clears or reuses it
	 * before its contents are appended to adapter.mList.
	 */
	private List<Map<String,String>> data;
	/**
	 * Page cursor sent to the server; in newest mode initData overwrites it from the reply, and
	 * onLoadMore stops once it equals pageCount as a string.
	 */
	private String pageNow="0";
	private String pageCount="1";
	/**
	 * 0.0 marks "no coordinates yet"; onCreate only uses these if both are above zero, otherwise
	 * it falls back to fixed values.
	 */
	private double lat=0.0;
	private double lon=0.0;
	/**
	 * Corners of the search box for nearby mode: one* is the lower corner and two* the upper
	 * corner, each 0.01 degrees from lat/lon.
	 */
	private double oneLat=0.0;
	private double twoLat=0.0;
	private double oneLon=0.0;
	private double twoLon=0.0;
	private int dataType=0;//0:最新、1：附近
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag="DealCircleNearbyActivity";
		application=(CustomApplication)activity.getApplication();
		application.addActivity(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.deal_circle_near);
		userInfo=application.getUserMap();
		// The dialog stays up until the post-execute step of the thread below closes it.
		handler.showProgressDialog("正在获取数据...",true);
		BaseThread baseThread=new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... paramas) {
				initView();
				getLatLonDataString(0);
				// Example: lat 39.967009 gives oneLat 39.957009 and twoLat 39.977009, so the box
				// spans 0.02 degrees on each axis.
				if(lat>0.0&&lon>0.0){
					oneLat=lat-0.01;
					oneLon=lon-0.01;
					twoLat=lat+0.01;
					twoLon=lon+0.01;
				}else{
					lat=39.967009;
					lon=116.371391;
					oneLat=lat-0.01;
					oneLon=lon-0.01;
					twoLat=lat+0.01;
					twoLon=lon+0.01;
				}
				// The first request always starts from page "0" in whatever mode dataType holds,
				// which is newest on launch.
				pageNow="0";
				String result=getDataString(0,pageNow);
				initData(result);
				return null;
			}
		});
		// setView needs the views from initView and the rows in data, so it runs only after the
		// background step has finished both.
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}
	
	private void initView(){
		listView=(XListView)findViewById(R.id.listView);
		newCircleButton=(Button)findViewById(R.id.newCircleButton);
		nearCircleButton=(Button)findViewById(R.id.nearCircleButton);
		ImageButton backButton=(ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	/**
	 * Builds a fresh adapter seeded with the first page and wires refresh, load-more and row
	 * clicks; called once from setView.
	 */
	private void initListView(List<Map<String,String>> listData){
		adapter=new CustomAdapter();		
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Shows the last refresh time saved by stopLoadAdapter under the key tag+"_RefreshDate".
		listView.setRefreshTime(SharedPreferencesUtil.getData(this.tag+"_RefreshDate",activity));
		listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}else{
					BaseThread baseThread=new BaseThread(handler,
							new DoInBackground() {
						@Override
						public Object doInBackground(Object... paramas) {
							SystemClock.sleep(1000L);
							// initData appends rather than replaces, so the staging list is
							// emptied before the page is refetched from "0".
							if(data!=null){data.clear();}
							pageNow="0";
							// Type -1 skips the network check inside getDataString because the
							// check above has already passed.
							String resultData=getDataString(-1,pageNow);
							initData(resultData);
							return null;
						}
					});
					baseThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// Refresh replaces the whole list: the old rows are dropped before the
							// new first page is appended.
							adapter.mList.clear();
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
			@Override
			public void onLoadMore() {
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}else{
					BaseThread baseThread=new BaseThread(handler,
							new DoInBackground() {
						@Override
						public Object doInBackground(Object... paramas) {
							SystemClock.sleep(1000L);
							String result="Success";
							// Only the newly fetched page should be appended to the adapter, so
							// rows from the previous fetch are removed from the staging list
							// first.
							if(data!=null){data.clear();}
							// When the cursor already equals pageCount, nothing is fetched and the
							// post-execute step appends an empty list.
							if(pageNow.equals(pageCount)){
								handler.sendToastMessage("这是最后一页");
								result="lastData";
							}else{
								String resultData=getDataString(-1,pageNow);
								initData(resultData);
								// initData may have moved pageNow to pageCount, so the same check
								// is repeated after the fetch to tell the user this was the last
								// page.
								if(pageNow.equals(pageCount)){
									handler.sendToastMessage("这是最后一页");
									result="Success_lastData";
								}
							}
							return result;
						}
					});
					baseThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// Row positions are one ahead of mList indices, so position 1 maps to the
					// first entry; position 0 is clamped to entry 0 instead of going negative.
					int positionNow=position-1;
					if(positionNow<0){positionNow=0;}
					Map<String,String> map=adapter.mList.get(positionNow);
					if(map!=null&&map.get("id")!=null){
						Intent intent=new Intent();
						intent.setClass(activity, UserDetailActivity.class);
						intent.putExtra("userId",map.get("id"));
						startActivity(intent);
					}
				}
			});
	}
	
	/**
	 * Ends both list animations and records the current time, in the pattern yyyy-MM-dd HH:mm:ss,
	 * as the refresh time shown on the next launch.
	 */
	private void stopLoadAdapter(){
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		String refreshTime=format.format(new Date());
		SharedPreferencesUtil.saveData(tag+"_RefreshDate",activity,refreshTime);
		listView.setRefreshTime(refreshTime);
	}
	
	private void setView(){
		try {
			initListView(data);
			newCircleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					newCircleButton.setBackgroundResource(R.drawable.tab_top_check);
					nearCircleButton.setBackgroundResource(R.drawable.tab_top_select);
					// getDataString reads dataType on every fetch, so all later fetches use the
					// tab chosen here.
					dataType=0;
					listView.setPullLoadEnable(true);
					listView.setSelection(0);
					listView.loadData();
				}
			});
			nearCircleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					newCircleButton.setBackgroundResource(R.drawable.tab_top_select);
					nearCircleButton.setBackgroundResource(R.drawable.tab_top_check);
					dataType=1;
					// Load-more is turned off in nearby mode because initData only updates pageNow
					// and pageCount in newest mode.
					listView.setPullLoadEnable(false);
					listView.setSelection(0);
					listView.loadData();
				}
			});
		} catch (Exception e) {
			Log.e(this.tag,this.msg+"setView",e);
		}
	}
	
	/**
	 * Asks the server for the viewer's stored coordinates and writes them into lat and lon; any
	 * failure is logged and leaves both at their previous values.
	 */
	private void getLatLonDataString(int type){
		try {
			// Type -1 would skip the connectivity check; even when offline the toast is shown and
			// the request is still attempted.
			if(type!=-1){
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
				}
			}	
			String[] nameData=new String[]{
					"user.id"
				};
			String[] valueData=new String[]{
					userInfo.get("id")
				};
			String result=ConnectUtil.getDataFromServerByPost("Deal_findUserLatLon",nameData,valueData);
			// An empty reply or an HTML page becomes null, so the JSONObject constructor throws
			// and the catch block leaves lat and lon untouched.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result=null;
			}
			JSONObject object = new JSONObject(result);
			if(object.get("status")!=null && "Success".equals(object.getString("status"))){
				JSONObject msgJson=object.getJSONObject("msg");
				// The coordinates are replaced only when StringUtil.isEmpty returns true for both
				// fields; otherwise they stay 0.0 and onCreate falls back to its fixed point.
				if(msgJson!=null && StringUtil.isEmpty(msgJson.getString("latitude")) && StringUtil.isEmpty(msgJson.getString("longitude"))){
					lat=Double.parseDouble(msgJson.getString("latitude"));
					lon=Double.parseDouble(msgJson.getString("longitude"));
				}
			}
		} catch (Exception e) {
			Log.e(tag,msg+"getLatLonDataString",e);
		}
	}
	
	/**
	 * Fetches one page for the current dataType and returns the "msg" part of a Success reply as
	 * JSON array text, or null when offline, on any other status, or on an exception.
	 */
	private String getDataString(int type,String pageNow){
		String result=null;
		try {
			if(type!=-1){
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}	
			// Newest mode sends only the cursor and the viewer id; nearby mode also sends the four
			// box corners computed in onCreate.
			switch(dataType){
			case 0:
				String[] nameData=new String[]{
						"pageNow",
						"user.id"
					};
				String[] valueData=new String[]{
						pageNow,
						userInfo.get("id")
					};
				result=ConnectUtil.getDataFromServerByPost("Deal_findUserByNew",nameData,valueData);
				break;
			case 1:
				// the server receives the bounding box corners in the qq/msn fields
				String[] nameData2=new String[]{
						"pageNow",
						"user.latitude",
						"user.longitude",
						"user.qq",
						"user.msn",
						"user.id"
					};
				String[] valueData2=new String[]{
						pageNow,
						oneLat+"",
						oneLon+"",
						twoLat+"",
						twoLon+"",
						userInfo.get("id")
					};
				result=ConnectUtil.getDataFromServerByPost("Deal_findUserByNearby",nameData2,valueData2);
				break;
			}
			// An empty or HTML reply is forced to null so the parse below throws and the method
			// returns null through the catch block.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result=null;
			}
			JSONObject object = new JSONObject(result);
			if(object.get("status")!=null && "Success".equals(object.getString("status"))){
				result=object.getString("msg");
			}else{
				result=null;
			}
		} catch (Exception e) {
			Log.e(tag,msg+"getDataString",e);
			return null;
		}
		return result;
	}
	
	/**
	 * Parses a JSON array of users into one map per element and appends them to data; null or
	 * empty input adds nothing but still creates data when it is missing.
	 */
	private void initData(String result){
		if(data==null){data=new ArrayList<Map<String,String>>();}
		try {
			if(result!=null&&!"".equals(result)){
				JSONArray jsonArray=new JSONArray(result);
				if(jsonArray!=null&&jsonArray.length()>0){
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						Map<String,String> map=new HashMap<String,String>();
						map.put("id",jsonObject.getString("id"));
						map.put("name",jsonObject.getString("name"));
						map.put("userHeadPath",jsonObject.getString("userHeadPath"));
						map.put("userAddress",jsonObject.getString("userAddress"));
						map.put("department",jsonObject.getString("department"));
						map.put("duties",jsonObject.getString("duties"));
						map.put("userCompanyName",jsonObject.getString("userCompanyName"));
						map.put("userCompanyIndustryName",jsonObject.getString("userCompanyIndustryName"));
						map.put("isMyFriend",jsonObject.getString("isMyFriend"));
						// In newest mode every element carries the cursor, so after the loop
						// pageNow and pageCount hold the values from the last element.
						if(this.dataType==0){
							this.pageNow=jsonObject.getString("pageNow");
							this.pageCount=jsonObject.getString("pageCount");
						}
						data.add(map);
					}
				}
			}
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(this.tag,this.msg+"initData",e);
		}		
	}
	
	/**
	 * mList holds the rows on screen; it is public because the activity's callbacks clear, read
	 * and update it directly.
	 */
	private class CustomAdapter extends BaseAdapter{
		public List<Map<String,String>> mList=new ArrayList<Map<String,String>>();
		private LayoutInflater layoutInflater;
		
		public CustomAdapter(){
			layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Ignores null, otherwise appends every entry and tells the list to redraw.
		 */
		public void appendToList(List<Map<String,String>> list) {  
			if (list == null) {  
				return;  
			}  
			mList.addAll(list);  
			this.notifyDataSetChanged();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder;
			// Reuses the holder stored in the view's tag so the child lookups run only once per
			// inflated row.
			if(convertView==null){
				holder=new CustomViewHolder();
				convertView=layoutInflater.inflate(R.layout.deal_circle_near_item, null);
				holder.nameTextView=(TextView)convertView.findViewById(R.id.nameTextView);
				holder.userCompanyNameTextView=(TextView)convertView.findViewById(R.id.userCompanyNameTextView);
				holder.dutiesTextView=(TextView)convertView.findViewById(R.id.dutiesTextView);
				holder.msgTextView=(TextView)convertView.findViewById(R.id.msgTextView);
				holder.addImageButton=(ImageButton)convertView.findViewById(R.id.addImageButton);
				holder.sendLetterImageButton=(ImageButton)convertView.findViewById(R.id.sendLetterImageButton);
				holder.headImageView=(ImageView)convertView.findViewById(R.id.headImageView);
				convertView.setTag(holder);
			}else{
				holder=(CustomViewHolder)convertView.getTag();
			}
			Map<String,String> map=mList.get(position);
			if(map!=null){
				holder.nameTextView.setText(map.get("name"));
				String msg=null;
				// When StringUtil.isEmpty returns true for both fields they are joined with a
				// comma and later wrapped in brackets, giving "[A,B]"; with only one passing, just
				// that value is used.
				if(StringUtil.isEmpty(map.get("userAddress"))&&StringUtil.isEmpty(map.get("userCompanyIndustryName"))){
					msg=(map.get("userAddress")+","+map.get("userCompanyIndustryName"));
				}else if(StringUtil.isEmpty(map.get("userAddress"))){
					msg=map.get("userAddress");
				}else if(StringUtil.isEmpty(map.get("userCompanyIndustryName"))){
					msg=map.get("userCompanyIndustryName");
				}
				if(StringUtil.isEmpty(msg)){
					msg="["+msg+"]";
					holder.msgTextView.setText(msg);
					holder.msgTextView.setVisibility(View.VISIBLE);
				}else{
					holder.msgTextView.setVisibility(View.GONE);
				}
				String duties=null;
				// Same selection as for msg, but department and duties are joined with a space and
				// shown without brackets.
				if(StringUtil.isEmpty(map.get("department"))&&StringUtil.isEmpty(map.get("duties"))){
					duties=(map.get("department")+" "+map.get("duties"));
				}else if(StringUtil.isEmpty(map.get("department"))){
					duties=map.get("department");
				}else if(StringUtil.isEmpty(map.get("duties"))){
					duties=map.get("duties");
				}
				if(StringUtil.isEmpty(duties)){
					holder.dutiesTextView.setText(duties);
					holder.dutiesTextView.setVisibility(View.VISIBLE);
				}else{
					holder.dutiesTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isEmpty(map.get("userCompanyName"))){
					holder.userCompanyNameTextView.setText(map.get("userCompanyName"));
					holder.userCompanyNameTextView.setVisibility(View.VISIBLE);
				}else{
					holder.userCompanyNameTextView.setVisibility(View.GONE);
				}
				// "true" shows the letter button, "false" shows the add button and "no" hides
				// both; any other value leaves the visibility a recycled row already had.
				if(StringUtil.isEmpty(map.get("isMyFriend"))&&"true".equals(map.get("isMyFriend"))){
					holder.sendLetterImageButton.setVisibility(View.VISIBLE);
					holder.addImageButton.setVisibility(View.GONE);
				}else if("false".equals(map.get("isMyFriend"))){
					holder.sendLetterImageButton.setVisibility(View.GONE);
					holder.addImageButton.setVisibility(View.VISIBLE);
				}else if("no".equals(map.get("isMyFriend"))){
					holder.sendLetterImageButton.setVisibility(View.GONE);
					holder.addImageButton.setVisibility(View.GONE);
				}
				// The button carries "id##name" so the click handler reads the target from the
				// view tag rather than from the row it was bound to.
				holder.sendLetterImageButton.setTag(map.get("id")+"##"+map.get("name"));
				holder.sendLetterImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String ownId=userInfo.get("id");
						String toId="";
						String toName="";
						if(view.getTag()!=null){
							// A tag without "##" still yields the id, and toName stays empty.
							String[] s=view.getTag().toString().split("##");
							toId=s[0];
							if(s.length>=2){
								toName=s[1];
							}
						}
						// Both ids must pass the StringUtil.isEmpty check before they are
						// compared; a letter to one's own id is refused.
						if(StringUtil.isEmpty(ownId)&&StringUtil.isEmpty(toId)){
							if(ownId.equals(toId)){
								handler.sendToastMessage("不能给自己发私信");
							}else{
								Intent intent=new Intent();
								intent.setClass(activity, DealLetterSendActivity.class);
								intent.putExtra("ownId",ownId);
								intent.putExtra("toId",toId);
								intent.putExtra("toName",toName);
								startActivity(intent);
							}
						}else{
							handler.sendToastMessage("数据错误");
						}
					}
				});
				// Carries "id,position" so the result handler can update the right row in mList.
				holder.addImageButton.setTag(map.get("id")+","+position);
				holder.addImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String[] s=view.getTag().toString().split("[,]");
						String ownUserId=userInfo.get("id");
						// Type 0 makes add run its connectivity check before sending the request.
						addByThread(0,s[0],ownUserId,Integer.parseInt(s[1]));
					}
				});
				String url=null;
				if(StringUtil.isEmpty(map.get("userHeadPath"))){
					url=ConfigUtil.getString("url")+map.get("userHeadPath");
				}
				// With no head path, url stays null and the row shows the default image.
				loadImageByList(url,holder.headImageView,R.drawable.user_photo_df);
			}
			return convertView;
		}
	}
	
	/**
	 * Holds one row's child views; stored in the row's tag and reused when the list recycles the
	 * row.
	 */
	private static class CustomViewHolder{
		TextView nameTextView,userCompanyNameTextView,dutiesTextView,msgTextView;
		ImageButton addImageButton,sendLetterImageButton;
		ImageView headImageView;
	}
	
	/**
	 * Sends a circle request in the background; the arguments are passed as thread parameters and
	 * read back by index in doInBackground, while position is captured for the result step.
	 */
	private void addByThread(int type,String userId,String ownUserId,final int position){
		handler.showProgressDialog("正在处理...",true);
		BaseThread baseThread=new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... paramas) {
				int type=(Integer)paramas[0];
				String userId=(String)paramas[1];
				String ownUserId=(String)paramas[2];
                return add(type,userId,ownUserId);
            }
	    },type,userId,ownUserId);
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				String msg=(String)result;
				handler.closeProgressDialog();
				if("Success".equals(msg)){
					// On success the row's isMyFriend becomes "no", which hides both buttons on
					// the next redraw; any other result is shown as a toast.
					Map<String,String> map=adapter.mList.get(position);
					map.put("isMyFriend","no");
					adapter.mList.set(position,map);
					adapter.notifyDataSetChanged();
				}else{
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}
	
	/**
	 * Returns "Success" or a message to show: the server's "error" field, a network notice, or a
	 * generic failure text for an empty, HTML or unparseable reply.
	 */
	private String add(int type,String userId,String ownUserId){
		try {
			if(type!=-1){
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					return "您的网络连接失败,请检查您的网络";
				}
			}
			String[] nameData=new String[]{
					"circle.user.id",
					"circle.ownUser.id"
				};
			String[] valueData=new String[]{
					userId,
					ownUserId
				};
			String result=ConnectUtil.getDataFromServerByPost("Deal_saveCircleByRequest",nameData,valueData);
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				return "请求失败！";
			}
			JSONObject object = new JSONObject(result);
			if(object!=null){
				if(object.get("status")!=null && "Success".equals(object.getString("status"))){
					handler.sendToastMessage("请求成功，一经对方确认，双方即互为商业人脉！");
					return "Success";
				}else{
					return object.getString("error");
				}
			}else{
				return "请求失败！";
			}
		} catch (Exception e) {
			Log.e(this.tag,this.msg+"update",e);
			return "请求失败！";
		}
	}
	
	/**
	 * Shows a cached bitmap at once when the loader returns one; otherwise it shows a default
	 * image, and the callback replaces it if the row still expects this url.
	 */
	private void loadImageByList(String url,final ImageView imageView,int defaultImageId){
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(url);
		if(url!=null&&!"".equals(url.trim())){
			Bitmap bitmap=null;
			bitmap=imageLoader.loadImage(url,CommonUtil.Deal_Cache_File_Path,new BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					if(bitmap != null && url.equals(imageView.getTag())){
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}else{
				boolean isExists=false;
				// The default bitmap is decoded once and cached under "defaultImage", so every
				// later row reuses it, even if a different defaultImageId is passed.
				bitmap=imageLoader.getBitmapFromCache("defaultImage");
				if(bitmap != null){
					imageView.setImageBitmap(bitmap);
					isExists=true;
				}
				if(!isExists){
					bitmap=BitmapFactory.decodeResource(getResources(), defaultImageId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage",bitmap);
				}
			}
		}else{
			// Rows without a url get the same cached default image as rows whose download has not
			// finished.
			boolean isExists=false;
			Bitmap bitmap=null;
			bitmap=imageLoader.getBitmapFromCache("defaultImage");
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
				isExists=true;
			}
			if(!isExists){
				bitmap=BitmapFactory.decodeResource(getResources(), defaultImageId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage",bitmap);
			}
		}
	}
	
	/**
	 * Back closes this screen and consumes the key; other keys go to the parent.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=false;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			activity.finish();
			b=true;
		}else{
			b=super.onKeyDown(keyCode,event);
		}		
		return b;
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
