/*
 * Edits one part of the signed-in user's profile and posts it to the server's Deal_updateUser
 * request. onCreate reads an integer type from the launching intent's extras, then picks a layout
 * and one of six init methods; types 3 and 4 first fetch a parent list on a BaseThread and set the
 * screen up only once that finishes. Picker dialogs built on CustomAlert write the chosen ids and
 * names into shared fields, which the save handlers read. Saving runs on a BaseThread that adds
 * the user id, and on a Success reply the activity returns RESULT_OK with a "result" extra built
 * from returnValue and finishes.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.CustomAlert;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人信息更新明细显示Activity
 * <br/>------------------------------------------------------
 * <br/>class name: UserUpdateActivity
 * <br/>description: 个人信息更新明细显示Activity
 *
 */
public class UserUpdateActivity extends BaseActivity{

	/**
	 * Application instance cast to CustomApplication; it supplies the user map and registers this
	 * activity in onCreate.
	 */
	private CustomApplication application;
	private EditText contentEditText;
	
	private EditText nameEditText;
	private EditText departmentEditText;
	private EditText dutiesEditText;
	
	/**
	 * Row that opens the picker dialog in types 3, 4 and 5.
	 */
	private LinearLayout lableLinearLayout;
	private TextView titleTextView,lableTextView,contentTextView;
	private ImageButton saveImageButton;
	
	/**
	 * Activity
	 */
	private Activity activity = this;
	/**
	 * 返回信息
	 */
	private String returnValue;
	/**
	 * 用户ID
	 */
	private String userId;

	/**
	 * 数据集合
	 */
	private List<Map<String,String>> provinceList = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> cityList = new ArrayList<Map<String,String>>();

	/**
	 * Screen kind read from the extras in onCreate: each of 1 to 6 picks a layout and an init
	 * method, and any other value sets no layout.
	 */
	private int type;
	/**
	 * Ids and names chosen in a picker dialog; the save handlers of types 3, 4 and 5 read them,
	 * and they stay null until a choice is made.
	 */
	private String provinceId;
	private String cityId;
	
	private String provinceName;
	private String cityName;
	
	/**
	 * One dialog helper reused by every show...AlertDialog call, each of which re-inits it with
	 * the current list and callbacks.
	 */
	private CustomAlert customAlert = new CustomAlert();
	/**
	 * Extras of the launching intent, read again by each init method for title, keys and current
	 * values, so it must not be null.
	 */
	private Bundle bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "UserUpdateActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		userInfo = application.getUserMap();
		// requestWindowFeature has to run before setContentView, which each case of the switch
		// below calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Kept in a field so the background update threads can send it as user.id.
		userId = userInfo.get("id");
		bundle=this.getIntent().getExtras();
		// getInt returns 0 when type is absent, which falls to the default case and leaves the
		// screen without a layout.
		type = bundle.getInt("type");
		switch(type){
		// Types 1 and 2 share a layout; type 2 turns the field into an eight-line box.
		case 1:setContentView(R.layout.user_update_1);initDataOne();break;
		case 2:setContentView(R.layout.user_update_1);initDataTwo();break;
		// The province list loads in the background. A load error is shown as a toast, and
		// initDataThree still runs with a possibly empty list.
		case 3:setContentView(R.layout.user_update_3);
			handler.showProgressDialog("正在更新...", true);
			BaseThread baseThread3 = new BaseThread(handler,new BaseThread.DoInBackground(){
				@Override
				public Object doInBackground(Object... params) {
					try{
						// getProvince appends to provinceList on the worker thread; initDataThree
						// and the row click read it only after onPostExecute.
						getProvince();
					}catch(Exception e){
						handler.sendToastMessage("初始化数据失败");
					}
					return null;
				}
			});
			baseThread3.setOnPostExecute(new BaseThread.OnPostExecute() {
				@Override
				public void onPostExecute(Object result) {
					initDataThree();
					handler.closeProgressDialog();
				}
			});
			baseThread3.start();
			break;
		case 4:setContentView(R.layout.user_update_4);
			handler.showProgressDialog("正在更新...", true);
			BaseThread baseThread4 = new BaseThread(handler,new BaseThread.DoInBackground(){
				@Override
				public Object doInBackground(Object... params) {
					try{
						// getIndustry fills the same provinceList, which showIndustryAlertDialog
						// then uses as its parent list.
						getIndustry();
					}catch(Exception e){
						handler.sendToastMessage("初始化数据失败");
					}
					return null;
				}
			});
			baseThread4.setOnPostExecute(new BaseThread.OnPostExecute() {
				@Override
				public void onPostExecute(Object result) {
					initDataFour();
					handler.closeProgressDialog();
				}
			});
			baseThread4.start();
			break;
		// Type 5 needs no server load, because its options are built in showNatureAlertDialog.
		case 5:setContentView(R.layout.user_update_4);initDataFive();break;
		case 6:setContentView(R.layout.user_update_6);initDataSix();break;
		default:break;
		}
	}
	
	/**
	 * Binds one text field to one key from the extras; save sends that key and the typed text
	 * through updateByThread.
	 */
	private void initDataOne(){
		try{
			titleTextView = (TextView)this.findViewById(R.id.titleTextView);
			lableTextView = (TextView)this.findViewById(R.id.lableTextView);
			contentEditText = (EditText)this.findViewById(R.id.contentEditText);
			saveImageButton = (ImageButton)this.findViewById(R.id.saveImageButton);
			ImageButton backButton = (ImageButton)this.findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					activity.finish();
				}
			});
			final String title = bundle.getString("title");
			final String lable = bundle.getString("lable");
			final String content = bundle.getString("content");
			final String key = bundle.getString("key");
			titleTextView.setText(title);
			lableTextView.setText(lable);
			contentEditText.setText(content);
			
			saveImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					String value = contentEditText.getText().toString();
					// The update is sent only when StringUtil.isEmpty returns true for the typed
					// text; otherwise a toast names the field using the lable extra.
					if(StringUtil.isEmpty(value))
						updateByThread(0,key,value);
					else
						handler.sendToastMessage("请填写"+lable);
				}
			});
		}catch(Exception e){
			// Any failure while binding views or reading extras leaves later handlers unset and
			// only shows a toast.
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
		}
	}
	
	private void initDataTwo(){
		try{
			titleTextView = (TextView)this.findViewById(R.id.titleTextView);
			lableTextView = (TextView)this.findViewById(R.id.lableTextView);
			contentEditText = (EditText)this.findViewById(R.id.contentEditText);
			saveImageButton = (ImageButton)this.findViewById(R.id.saveImageButton);
			ImageButton backButton = (ImageButton)this.findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					activity.finish();
				}
			});
			final String title = bundle.getString("title");
			final String lable = bundle.getString("lable");
			final String content = bundle.getString("content");
			final String key = bundle.getString("key");
			
			titleTextView.setText(title);
			lableTextView.setText(lable);
			contentEditText.setText(content);
			contentEditText.setLines(8);
			// For the user.intro key the label is hidden and only the text box shows.
			if("user.intro".equals(key))
				lableTextView.setVisibility(View.GONE);
			
			saveImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					String value = contentEditText.getText().toString();
					if(StringUtil.isEmpty(value))
						updateByThread(0,key,value);
					else
						handler.sendToastMessage("请填写"+lable);
				}
			});
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
		}
	}
	
	private void initDataThree(){
		try{
			titleTextView = (TextView)this.findViewById(R.id.titleTextView);
			lableTextView = (TextView)this.findViewById(R.id.lableTextView);
			contentEditText = (EditText)this.findViewById(R.id.contentEditText);
			saveImageButton = (ImageButton)this.findViewById(R.id.saveImageButton);
			lableLinearLayout = (LinearLayout)this.findViewById(R.id.lableLinearLayout);
			
			ImageButton backButton = (ImageButton)this.findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					activity.finish();
				}
			});
			final String title = bundle.getString("title");
			// contents needs at least three entries, read by index below; fewer throws and lands
			// in the catch.
			final String[] contents = bundle.getStringArray("contents");
			// keys must line up with the values array built on save: province id, city id,
			// address.
			final String[] keys	= bundle.getStringArray("keys");
			titleTextView.setText(title);
			
			// When both pass the isEmpty check the label shows them joined by a dash, e.g. "A-B";
			// otherwise it shows the placeholder prompt.
			if(StringUtil.isEmpty(contents[0]) && StringUtil.isEmpty(contents[1])){
				lableTextView.setText(contents[0]+"-"+contents[1]);
			}else{
				lableTextView.setText("请选择省市");
			}
			
			if(StringUtil.isEmpty(contents[2]))
				contentEditText.setText(contents[2]);
			
			saveImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					String address = contentEditText.getText().toString();
					// All three must pass the isEmpty check, and provinceId and cityId are set
					// only once the callback in showDivisionAlertDialog runs.
					if(StringUtil.isEmpty(address)&&StringUtil.isEmpty(provinceId)&&StringUtil.isEmpty(cityId)){
						// Sent back to the caller on success; e.g. ids 11 and 1101, names X and Y
						// and address Z give "11,1101,X,Y,Z".
						returnValue = 	provinceId+","+cityId+","+
										provinceName+","+
										cityName+","+
										address;
						String[] values = {provinceId,cityId,address};
						updateDivisionByThread(0,keys,values);
					}else{
						handler.sendToastMessage("请选择公司地址");
					}
				}
			});
			lableLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The picker opens only after getProvince loaded at least one entry; after a
					// failed or empty load the row does nothing.
					if(provinceList!=null&&provinceList.size()>0){
						showDivisionAlertDialog();
					}
				}
			});
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
		}
	}
	
	private void initDataFour(){
		try{
			titleTextView = (TextView)this.findViewById(R.id.titleTextView);
			lableTextView = (TextView)this.findViewById(R.id.lableTextView);
			saveImageButton = (ImageButton)this.findViewById(R.id.saveImageButton);
			lableLinearLayout = (LinearLayout)this.findViewById(R.id.lableLinearLayout);
			contentTextView = (TextView)this.findViewById(R.id.contentTextView);
			ImageButton backButton = (ImageButton)this.findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					activity.finish();
				}
			});
			
			final String title = bundle.getString("title");
			final String lable = bundle.getString("lable");
			final String content = bundle.getString("content");
			final String key = bundle.getString("key");
			// Wrapped in an array so the multi-key path of updateDivisionByThread can be used.
			final String[] keys = new String[]{key};
			
			titleTextView.setText(title);
			lableTextView.setText(lable);
			if(StringUtil.isEmpty(content))
				contentTextView.setText(content);
			else
				contentTextView.setText("请选择行业");
			
			saveImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Saves the child id picked in the industry dialog; cityId is reset to null
					// whenever a parent's children load, so only a completed two-level choice
					// passes.
					if(StringUtil.isEmpty(cityId)){
						// E.g. id 7 and name N give "7,N".
						returnValue = 	cityId+","+cityName;
						String[] values = {cityId};
						updateDivisionByThread(0,keys,values);
					}else{
						handler.sendToastMessage("请选择行业");
					}
				}
			});
			lableLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Checks provinceList because getIndustry stored the industry parents there.
					if(provinceList!=null&&provinceList.size()>0)
						showIndustryAlertDialog();
				}
			});
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
		}
	}
	
	private void initDataFive(){
		try{
			titleTextView = (TextView)this.findViewById(R.id.titleTextView);
			lableTextView = (TextView)this.findViewById(R.id.lableTextView);
			saveImageButton = (ImageButton)this.findViewById(R.id.saveImageButton);
			lableLinearLayout = (LinearLayout)this.findViewById(R.id.lableLinearLayout);
			contentTextView = (TextView)this.findViewById(R.id.contentTextView);
			ImageButton backButton = (ImageButton)this.findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					activity.finish();
				}
			});
			
			final String title = bundle.getString("title");
			final String lable = bundle.getString("lable");
			final String content = bundle.getString("content");
			final String key = bundle.getString("key");
			final String[] keys = new String[]{key};
			
			titleTextView.setText(title);
			lableTextView.setText(lable);
			if(StringUtil.isEmpty(content))
				contentTextView.setText(content);
			else
				contentTextView.setText("请选择经营性质");
			
			saveImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Type 5 sends the option name, not its id, as the single value; provinceName
					// is set by the callback in showNatureAlertDialog.
					if(StringUtil.isEmpty(provinceName)){
						returnValue = 	provinceName;
						String[] values = {provinceName};
						updateDivisionByThread(0,keys,values);
					}else{
						handler.sendToastMessage("请选择经营性质");
					}
				}
			});
			lableLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// No list check here, since showNatureAlertDialog builds its own options.
					showNatureAlertDialog();
				}
			});
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
		}
	}
	
	private void initDataSix(){
		try{
			titleTextView = (TextView)this.findViewById(R.id.titleTextView);
			saveImageButton = (ImageButton)this.findViewById(R.id.saveImageButton);
			nameEditText = (EditText)this.findViewById(R.id.nameEditText);
			departmentEditText = (EditText)this.findViewById(R.id.departmentEditText);
			dutiesEditText = (EditText)this.findViewById(R.id.dutiesEditText);
			ImageButton backButton = (ImageButton)this.findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					activity.finish();
				}
			});
			
			final String title = bundle.getString("title");
			// contents and keys each need at least three entries, in the order name, department,
			// duties.
			final String[] contents = bundle.getStringArray("contents");
			final String[] keys	= bundle.getStringArray("keys");
			
			titleTextView.setText(title);
			
			if(StringUtil.isEmpty(contents[0]))
				nameEditText.setText(contents[0]);
			if(StringUtil.isEmpty(contents[1]))
				departmentEditText.setText(contents[1]);
			if(StringUtil.isEmpty(contents[2]))
				dutiesEditText.setText(contents[2]);
			
			
			saveImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					String name = nameEditText.getText().toString();
					String department = departmentEditText.getText().toString();
					String duties = dutiesEditText.getText().toString();
					// Only the name is checked; department and duties are sent as typed, empty or
					// not.
					if(StringUtil.isEmpty(name)){
						// E.g. A, B and C give "A,B,C".
						returnValue = 	name+","+department+","+duties;
						String[] values = {name,department,duties};
						updateDivisionByThread(0,keys,values);
					}else{
						handler.sendToastMessage("请填写姓名");
					}
				}
			});
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
		}
	}
	/**
	 * 使用多线程更新个人信息
	 * @param type
	 * @param keys
	 * @param values
	 */
	private void updateDivisionByThread(
			final int type,final String[] keys, final String[] values){
		// The progress dialog opens on the calling thread, and onPostExecute closes it whatever
		// the outcome.
		handler.showProgressDialog("正在更新...", true);
		BaseThread updateBaseThread = new BaseThread(
				handler,new BaseThread.DoInBackground(){
			@Override
			public Object doInBackground(Object... params) {
				// params arrive in the order they were passed after the task to the BaseThread
				// constructor: type, keys, values.
				int type = (Integer)params[0];
				String[] keys = (String[])params[1];
				String[] values = (String[])params[2];
				
				// Copies into arrays one longer with user.id last: keys {a,b} with values {x,y}
				// become {a,b,user.id} and {x,y,userId}. values must be at least as long as keys.
				String[] newKeys = new String[keys.length+1];
				String[] newValues = new String[values.length+1];
				for(int i=0;i<keys.length;i++){
					newKeys[i] 		=	keys[i];
					newValues[i] 	=	values[i];
				}
				newKeys[keys.length] = "user.id";
				newValues[values.length] = userId;
				
				// Returns "Success" or a message to show; onPostExecute receives it as result.
				return update(type,newKeys,newValues);
			}
		},type,keys,values);
		updateBaseThread.setOnPostExecute(new BaseThread.OnPostExecute(){
			@Override
			public void onPostExecute(Object result) {
				String msg = (String)result;
				handler.closeProgressDialog();
				// Only on Success does the caller get RESULT_OK with returnValue, which the save
				// handler set before this thread started.
				if("Success".equals(msg)){
					Intent intent = new Intent();  
			        intent.putExtra("result", returnValue);  
			        setResult(RESULT_OK,intent);
					activity.finish();
				}else{
					// On failure the screen stays open and shows the server's error or the local
					// failure text.
					handler.sendToastMessage(msg);
				}
			}
		});
		updateBaseThread.start();
	}
	/**
	 * 使用多线程更新个人信息
	 * @param type
	 * @param key
	 * @param value
	 */
	private void updateByThread(final int type,final String key, final String value){
		handler.showProgressDialog("正在更新...", true);
		BaseThread updateBaseThread = new BaseThread(
				handler,new BaseThread.DoInBackground(){
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer)params[0];
				String key = (String)params[1];
				String value = (String)params[2];
				// Here user.id comes first, e.g. {user.id, key} with {userId, value}.
				String[] keys = new String[]{"user.id",key};
				String[] values = {userId,value};
				// Set on the worker thread before the request and read later in onPostExecute.
				returnValue = value;
				return update(type,keys,values);
			}
		},type,key,value);
		updateBaseThread.setOnPostExecute(new BaseThread.OnPostExecute(){
			@Override
			public void onPostExecute(Object result) {
				String msg = (String)result;
				handler.closeProgressDialog();
				if("Success".equals(msg)){
					Intent intent = new Intent();  
			        intent.putExtra("result", returnValue);  
			        setResult(RESULT_OK,intent);
					activity.finish();
				}else{
					handler.sendToastMessage(msg);
				}
			}
		});
		updateBaseThread.start();
	}
	
	/**
	 * 更新个人信息
	 * @param type
	 * @param keys -字段
	 * @param values -值
	 */
	private String update(int type,String[] keys,String[] values){
		String returnMessage = null;
		try {
			// Both callers pass 0, so the network check always runs; only -1 would skip it.
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus)
					return "您的网络连接失败,请检查您的网络";
			}
			String result = ConnectUtil.getDataFromServerByPost("Deal_updateUser",
					keys, values);
			// Blank replies and replies starting with <!DOCTYPE, an HTML page rather than JSON,
			// count as failure without parsing.
			if (result != null && !"".equals(result.trim()) && !result.trim().startsWith("<!DOCTYPE")) {
				JSONObject object = new JSONObject(result);
				// A missing status key makes get throw, and a non-Success status without an error
				// key makes getString throw; both end in the catch with the generic failure text.
				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					returnMessage = "Success";
				} else {
					returnMessage = object.getString("error");
				}
			} else {
				returnMessage = "更新信息失败";
			}
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
			returnMessage = "更新信息失败";
		} 
		return returnMessage;
	}
	
		
	/**
	 * 获取省份地区
	 * @throws Exception
	 */
	private void getProvince() throws Exception{
		// Posts with no parameters; the reply is parsed as a JSON array of objects with id, name
		// and level.
		String result = ConnectUtil.getDataFromServerByPost(
				"Division_getParentList", new String[]{},new String[]{});
		// An empty reply leaves provinceList as it was and is not treated as an error.
		if(result==null||"".equals(result))
			return;
		JSONArray ja = new JSONArray(result);
		// Entries are appended, not replacing earlier ones; a missing field throws JSONException
		// to the caller, which shows a toast while keeping entries already added.
		for(int i=0;i<ja.length();i++){
			JSONObject jo = ja.getJSONObject(i);
			Map<String,String> map = new HashMap<String,String>();
			map.put("id",	jo.getString("id"));
			map.put("name",	jo.getString("name"));
			map.put("level",jo.getString("level"));
			provinceList.add(map);
		}
	}
	
	/**
	 * 获取城市地区
	 * @param parentId父地区ID
	 * @return 下级地区列表
	 */
	private List<Map<String,String>> getChildDivision(String parentId) throws Exception{
		List<Map<String,String>> division = new ArrayList<Map<String,String>>();
			// Any request or parse failure throws to the caller; the dialog callback in
			// showDivisionAlertDialog turns it into a null child list.
			String result = ConnectUtil.getDataFromServerByPost(
				"Division_getChildrenList", new String[]{"parentId"},new String[]{parentId});
			JSONArray ja = new JSONArray(result);
			for(int i=0;i<ja.length();i++){
				JSONObject jo = ja.getJSONObject(i);
				Map<String,String> map = new HashMap<String,String>();
				map.put("id",	jo.getString("id"));
				map.put("name",	jo.getString("name"));
				map.put("level",jo.getString("level"));
				division.add(map);
			}
		return division;
	}
	
	/**
	 *显示地址地区
	 */
	private void showDivisionAlertDialog(){
		CustomAlert.ChildDataInterface childDataInterface = new CustomAlert.ChildDataInterface() {
			@Override
			public List<Map<String, String>> getChildList(final String provinceId) {
				// Stays null when getChildDivision throws.
				List<Map<String, String>> childList = null;
				try {
					childList = getChildDivision(provinceId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return childList;
			}
		};
		CustomAlert.ExecuteInterface executeInterface = new CustomAlert.ExecuteInterface() {
			@Override
			public void execute(final String provinceId, final String provinceName,
					final String cityId, final String cityName) {
				try {
					// Stores the picked pair in the fields the type 3 save handler checks.
					UserUpdateActivity.this.provinceId =provinceId;
					UserUpdateActivity.this.cityId = cityId;
					UserUpdateActivity.this.provinceName = provinceName;
					UserUpdateActivity.this.cityName =cityName;
				} catch (Exception e) {
					Log.e(tag, msg, e);
				}
			}
		};
		customAlert.init(activity, provinceList, lableTextView,
				"请选择省市", "请选择市区", childDataInterface, executeInterface);
		customAlert.showParentCustomDialog();
	}
	
	
	/**
	 * 获取行业
	 * @throws Exception
	 */
	private void getIndustry() throws Exception{
		String result = ConnectUtil.getDataFromServerByPost(
				"Deal_findIndustryParentList", new String[]{},new String[]{});
		if(result==null||"".equals(result))
			return;
		JSONArray ja = new JSONArray(result);
		for(int i=0;i<ja.length();i++){
			JSONObject jo = ja.getJSONObject(i);
			Map<String,String> map = new HashMap<String,String>();
			map.put("id",	jo.getString("id"));
			map.put("name",	jo.getString("name"));
			map.put("level",jo.getString("level"));
			provinceList.add(map);
		}
	}
	
	/**
	 * 获取下级行业
	 * @param parentId父行业ID
	 * @return 下级行业列表
	 */
	private List<Map<String,String>> getChildIndustry(String parentId) throws Exception{
		List<Map<String,String>> division = new ArrayList<Map<String,String>>();
			String result = ConnectUtil.getDataFromServerByPost(
				"Deal_findIndustryChildrenList", new String[]{"parentId"},new String[]{parentId});
			JSONArray ja = new JSONArray(result);
			for(int i=0;i<ja.length();i++){
				JSONObject jo = ja.getJSONObject(i);
				Map<String,String> map = new HashMap<String,String>();
				map.put("id",	jo.getString("id"));
				map.put("name",	jo.getString("name"));
				map.put("level",jo.getString("level"));
				division.add(map);
			}
		return division;
	}
	
	/**
	 *显示行业
	 */
	private void showIndustryAlertDialog(){
		CustomAlert.ChildDataInterface childDataInterface = 
				new CustomAlert.ChildDataInterface() {
			@Override
			public List<Map<String, String>> getChildList(final String provinceId) {
				List<Map<String, String>> childList = null;
				try {
					childList = getChildIndustry(provinceId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Clears the child choice each time children load, so a parent picked without a
				// child leaves cityId null and save refuses.
				cityId	 	= null;
				cityName 	= null;
				return childList;
			}
		};
		CustomAlert.ExecuteInterface executeInterface = 
				new CustomAlert.ExecuteInterface() {
			@Override
			public void execute(final String provinceId, final String provinceName,
					final String cityId, final String cityName) {
				try {
					UserUpdateActivity.this.provinceId =provinceId;
					UserUpdateActivity.this.cityId = cityId;
					UserUpdateActivity.this.provinceName = provinceName;
					UserUpdateActivity.this.cityName =cityName;
					// The text update goes through handler.post so it runs on the handler's
					// thread, showing the chosen child name.
					handler.post(new Runnable(){
						@Override
						public void run() {
							contentTextView.setText(UserUpdateActivity.this.cityName);
						}
					});
				} catch (Exception e) {
					Log.e(tag, msg, e);
				}
			}
		};
		customAlert.init(activity, provinceList, contentTextView,
				"请选择行业", "请选择细分行业", childDataInterface, executeInterface);
		customAlert.showParentCustomDialog();
	}
	
	/**
	 * 显示经营性质
	 */
	private void showNatureAlertDialog(){
		CustomAlert.ExecuteInterface executeInterface = 
				new CustomAlert.ExecuteInterface() {
			@Override
			public void execute(final String provinceId, final String provinceName,
					final String cityId, final String cityName) {
				try {
					UserUpdateActivity.this.provinceId =provinceId;
					// Only the parent pair is stored; cityId and cityName keep their earlier
					// values.
					UserUpdateActivity.this.provinceName = provinceName;
				} catch (Exception e) {
					Log.e(tag, msg, e);
				}
			}
		};
		// Replaces provinceList with five fixed options, ids 1 to 5, each time the dialog opens,
		// so repeated opens add no duplicates.
		provinceList = new ArrayList<Map<String,String>>();
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("id", 	"1");
		map.put("name", "生产加工");
		provinceList.add(map);
		map = new HashMap<String,String>();
		map.put("id", 	"2");
		map.put("name", "经商批发");
		provinceList.add(map);
		map = new HashMap<String,String>();
		map.put("id", 	"3");
		map.put("name", "招商代理");
		provinceList.add(map);
		map = new HashMap<String,String>();
		map.put("id", 	"4");
		map.put("name", "商业服务");
		provinceList.add(map);
		map = new HashMap<String,String>();
		map.put("id", 	"5");
		map.put("name", "其他");
		provinceList.add(map);
				
		// No child callback and an empty second prompt; showCustomDialog is used here instead of
		// the two-level showParentCustomDialog.
		customAlert.init(activity, provinceList, contentTextView,"请选择经营性质", "",
					null, executeInterface);
		customAlert.showCustomDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause for this screen's analytics
		// session.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
	
}
