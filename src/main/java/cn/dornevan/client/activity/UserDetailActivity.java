/*
 * Shows another user's profile: it loads the profile and membership status off the main thread,
 * then fills the views and wires the action buttons. On create, a BaseThread runs initView, then
 * getDataString, which feeds initData to fill the user map, then exist, which sets isExist; only
 * after that does the post-execute callback call setView, which reads both. Button clicks start
 * further BaseThread jobs, addByThread and perfectByThread, which post to the server and report
 * through the inherited handler's toasts. The avatar goes through ImageUtil's soft-reference
 * cache, and onDestroy recycles those bitmaps.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageUtil;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The handler, tag, msg and userInfo used below are inherited from BaseActivity, since this class
 * does not declare them.
 */
public class UserDetailActivity extends BaseActivity{
	/**本身*/
	private Activity activity = this;
	
	/**接收过来的userId*/
	private String userId;
	
	/**所查看用户的信息*/
	private Map<String,String> user = new HashMap<String,String>();
	
	/**工具类*/
	private ImageUtil imageUtil = new ImageUtil();
	/**自身Application*/
	private CustomApplication application;
	
	/**是否已加入商脉圈*/
	private boolean isExist = false;
	
	/**
	 * The view references below stay null until initView runs inside the background job, so
	 * setView must not run before that job has finished.
	 */
	private TextView titleTextView;
	private ImageView headImageView;
	private TextView nameTextView;
	private TextView departmentTextView;
	private TextView dutiesTextView;
	private TextView introTextView;
	private TextView gTextView;
	private TextView xTextView;
	private TextView zTextView;
	private TextView userCompanyNameTextView;
	private TextView userCompanyAddressTextView;
	private TextView userCompanyIndustryTextView;
	private TextView natureTextView;
	private TextView userMainProductTextView;
	private TextView mobileTextView;
	private TextView emailTextView;
	private TextView qqTextView;
	private TextView msnTextView;
	private TextView telTextView;
	private TextView faxTextView;
	private LinearLayout baseUserLinearLayout;
	private LinearLayout perfectLinearLayout;
	private Button addCircleButton;
	private Button circleButton;
	private Button perfectButton;
	private Button sendLetterButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every Log call in this class uses tag, so it is set before any later step can log.
		tag = "UserDetailActivity";//设置TAG
		
		//将自身的Activity放入CustomApplication中，方便以后直接操作
		application = (CustomApplication) activity.getApplication();
		// Registers this activity with the application. userInfo is read from the same application
		// right after and supplies the viewer's own "id" to every request.
		application.addActivity(activity);
		
		//读取缓存中登录时的用户信息(userMap)
		userInfo = application.getUserMap();
		
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 设置content view
		setContentView(R.layout.user_detail);
		
		
		//读取其他文件传来的信息
		if(getIntent() != null && StringUtil.isEmpty(getIntent().getStringExtra("userId"))){
			// userId is assigned only when the StringUtil.isEmpty check on the "userId" extra
			// returns true; otherwise it stays null and every request below is sent with that
			// null.
			userId = getIntent().getStringExtra("userId");
		}
		
		//开启一个线程,初始化基本视图
		handler.showProgressDialog("正在加载...", true);
		// The order inside doInBackground matters: getDataString needs userId, initData needs its
		// result, and exist sets isExist before setView reads it in the post-execute step.
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			
			@Override
			public Object doInBackground(Object... params) {
				//初始化视图
				initView();
				//获取数据
				String result = getDataString(0);
				//给初始化user数据
				initData(result);
				//获取ownUserId
				String ownUserId = userInfo.get("id");
				//判断是否已加入商脉圈
				exist(0,userId,ownUserId);
				return null;
			}
		});
		// The progress dialog opened just above is closed here, and only then does setView apply
		// the loaded user map and isExist to the views.
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			
			@Override
			public void onPostExecute(Object result) {
				handler.closeProgressDialog();//关闭对话框
				setView();//设置视图
			}
		});
		baseThread.start();
	}
	
	/**
	 * 初始化页面
	 */
	private void initView(){
		// Each lookup below fills a field that setView, perfect and the click listeners later
		// depend on.
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		headImageView = (ImageView) findViewById(R.id.headImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		departmentTextView= (TextView) findViewById(R.id.departmentTextView);
		dutiesTextView = (TextView) findViewById(R.id.dutiesTextView);
		introTextView = (TextView) findViewById(R.id.introTextView);
		gTextView = (TextView) findViewById(R.id.gTextView);
		xTextView = (TextView) findViewById(R.id.xTextView);
		zTextView = (TextView) findViewById(R.id.zTextView);
		userCompanyNameTextView = (TextView) findViewById(R.id.userCompanyNameTextView);
		userCompanyAddressTextView = (TextView) findViewById(R.id.userCompanyAddressTextView);
		userCompanyIndustryTextView = (TextView) findViewById(R.id.userCompanyIndustryTextView);
		natureTextView = (TextView) findViewById(R.id.natureTextView);
		userMainProductTextView = (TextView) findViewById(R.id.userMainProductTextView);
		mobileTextView = (TextView) findViewById(R.id.mobileTextView);
		emailTextView = (TextView) findViewById(R.id.emailTextView);
		qqTextView = (TextView) findViewById(R.id.qqTextView);
		msnTextView = (TextView) findViewById(R.id.msnTextView);
		telTextView = (TextView) findViewById(R.id.telTextView);
		faxTextView = (TextView) findViewById(R.id.faxTextView);
		baseUserLinearLayout = (LinearLayout) findViewById(R.id.baseUserLinearLayout);
		perfectLinearLayout = (LinearLayout) findViewById(R.id.wanshangziliao);
		
		addCircleButton = (Button) findViewById(R.id.addCircleButton);
		circleButton = (Button) findViewById(R.id.circleButton);
		sendLetterButton = (Button) findViewById(R.id.letter_sent_Button);
		perfectButton = (Button) findViewById(R.id.yaoqingButton);
		
		// The back button is the only view wired here; every other listener is set in setView once
		// the data has arrived.
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	/**
	 * 设置视图
	 */
	private void setView(){
		// i counts the profile fields whose StringUtil.isEmpty check returns true. The 16 counted
		// fields are head path, name, department, duties, intro, company name, address, industry,
		// nature, main product, mobile, email, QQ, MSN, tel and fax.
		try{
			
			//统计信息的完善程度
			int i = 0;
			
			// When isExist is true, the detail block, the circle button and the letter button are
			// shown and the add button is hidden; otherwise it is the reverse.
			if(isExist){
				baseUserLinearLayout.setVisibility(View.VISIBLE);
				addCircleButton.setVisibility(View.GONE);
				circleButton.setVisibility(View.VISIBLE);
				sendLetterButton.setVisibility(View.VISIBLE);
			}else{
				baseUserLinearLayout.setVisibility(View.GONE);
				addCircleButton.setVisibility(View.VISIBLE);
				circleButton.setVisibility(View.GONE);
				sendLetterButton.setVisibility(View.GONE);
			}
			
			//头像
			if(StringUtil.isEmpty(user.get("userHeadPath"))){
				// The configured "url" value is joined directly to userHeadPath with no separator,
				// so any slash has to come from one of the two strings.
				String path = ConfigUtil.getString("url") + user.get("userHeadPath");
				loadImage(path,headImageView, R.drawable.user_photo_df);
				i++;
			}
			//名字
			if(StringUtil.isEmpty(user.get("name"))){
				nameTextView.setText(user.get("name"));
				titleTextView.setText(user.get("name"));
				i++;
			}
			//部门
			if(StringUtil.isEmpty(user.get("department"))){
				departmentTextView.setText(user.get("department"));
				i++;
			}
			//职务
			if(StringUtil.isEmpty(user.get("duties"))){
				dutiesTextView.setText(user.get("duties"));
				i++;
			}
			//简介
			if(StringUtil.isEmpty(user.get("intro"))){
				introTextView.setText(user.get("intro"));
				i++;
			}
			//供
			if(StringUtil.isEmpty(user.get("supply"))){
				// Supply, demand and recruit are shown but never increment i, so they have no
				// effect on whether the invite panel appears.
				gTextView.setText(user.get("supply"));
			}
			//需
			if(StringUtil.isEmpty(user.get("demand"))){
				xTextView.setText(user.get("demand"));
			}
			//招
			if(StringUtil.isEmpty(user.get("recruit"))){
				zTextView.setText(user.get("recruit"));
			}
			//公司
			if(StringUtil.isEmpty(user.get("userCompanyName"))){
				userCompanyNameTextView.setText(user.get("userCompanyName"));
				i++;
			}
			//公司地址
			if(StringUtil.isEmpty(user.get("divisionPrName"))&&
					StringUtil.isEmpty(user.get("divisionCName"))&&
					StringUtil.isEmpty(user.get("userCompanyAddress"))){
				// The address counts once, and only when all three parts pass the check. The parts
				// are joined with no separator, so "Guangdong", "Shenzhen" and "Road 1" give
				// "GuangdongShenzhenRoad 1".
				String userCompanyAddress = user.get("divisionPrName")
				+ user.get("divisionCName")
				+ user.get("userCompanyAddress");
				userCompanyAddressTextView.setText(userCompanyAddress);
				i++;
			}
			//公司所属行业
			if(StringUtil.isEmpty(user.get("userCompanyIndustryName"))){
				userCompanyIndustryTextView.setText(user.get("userCompanyIndustryName"));
				i++;
			}
			//公司性质
			if(StringUtil.isEmpty(user.get("nature"))){
				natureTextView.setText(user.get("nature"));
				i++;
			}
			//主营产品
			if(StringUtil.isEmpty(user.get("userMainProduct"))){
				userMainProductTextView.setText(user.get("userMainProduct"));
				i++;
			}
			//移动电话
			if(StringUtil.isEmpty(user.get("mobile"))){
				mobileTextView.setText(user.get("mobile"));
				i++;
			}
			//邮箱
			if(StringUtil.isEmpty(user.get("email"))){
				emailTextView.setText(user.get("email"));
				i++;
			}
			//QQ
			if(StringUtil.isEmpty(user.get("qq"))){
				qqTextView.setText(user.get("qq"));
				i++;
			}
			//MSN
			if(StringUtil.isEmpty(user.get("msn"))){
				msnTextView.setText(user.get("msn"));
				i++;
			}
			//电话
			if(StringUtil.isEmpty(user.get("tel"))){
				telTextView.setText(user.get("tel"));
				i++;
			}
			//传真
			if(StringUtil.isEmpty(user.get("fax"))){
				faxTextView.setText(user.get("fax"));
				i++;
			}
			
			//完善资料
			if(i < 16){
				// The invite panel appears whenever fewer than all 16 counted checks pass. For
				// example, with i = 15 because fax failed, the panel is shown; with i = 16 it
				// stays in whatever state the layout gives it.
				perfectLinearLayout.setVisibility(View.VISIBLE);
				
				perfectButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String ownUserId = userInfo.get("id");//获取自身id
						// Uses the viewer's own id from userInfo and the viewed userId.
						// perfectLinearLayout is passed as the view argument.
						perfectByThread(0, userId, ownUserId, perfectLinearLayout);
					}
				});
			}
			
			//加入商人脉
			addCircleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String ownUserId = userInfo.get("id");//获取自身id
					// The clicked view is passed along so that add can hide that exact button
					// after a successful request.
					addByThread(0, userId, ownUserId, view);
				}
			});
			
			//进入人脉
			circleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Opens UserDealCircleActivity for the viewed userId, not for the viewer.
					Intent intent = new Intent();
					intent.setClass(activity, UserDealCircleActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			});
			
			//发送私信
			sendLetterButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String ownId = userInfo.get("id");//自己的id
					String toId = user.get("id");//对方的id
					String toName = user.get("name");//对方名字
					//数据非空
					if(StringUtil.isEmpty(ownId) && StringUtil.isEmpty(toId)){
						// This is reached only when both ids pass StringUtil.isEmpty. If the
						// viewed user's id matches the viewer's own id, sending is refused with a
						// toast, and DealLetterSendActivity is not started.
						if(ownId.equals(toId)){
							handler.sendToastMessage("不能给自己发私信");
						}else{
							Intent intent = new Intent();
							intent.setClass(activity, DealLetterSendActivity.class);
							intent.putExtra("ownId", ownId);
							intent.putExtra("toId", toId);
							intent.putExtra("toName", toName);
							startActivity(intent);
						}
					}else{
						handler.sendToastMessage("数据错误");
					}
				}
			});
		}catch (Exception e) {
			// Any exception while filling views aborts the rest of setView, so the listeners after
			// the failing line are never attached.
			Log.e(tag, msg + "setView",e);
		}
	}
	
	/**
	 * 判断用户是否已加入商脉圈
	 * @param type
	 * @param userId
	 * @param ownUserId
	 */
	private void exist(int type,String userId,String ownUserId){
		// Sets isExist to true on success or when viewing oneself; on every failure path it leaves
		// isExist unchanged. A type of -1 skips the network check, though every call in this class
		// passes 0.
		try{
			//type为-1时跳过网络检测
			if(type != -1){
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return ;
				}
			}
			
			// Viewing one's own profile counts as being in the circle without any request being
			// made. A null userId throws here, and the catch block reports it as a failed request.
			if(userId.equals(ownUserId)){
				
				isExist = true;
				
			}else{
				
				// POSTs the two ids under the names circle.user.id and circle.ownUser.id, in that
				// order. The same key pair is used by add.
				String result = ConnectUtil.getDataFromServerByPost("Deal_findCircleByExist", 
						new String[]{"circle.user.id","circle.ownUser.id"}, 
						new String[]{userId,ownUserId});
				
				//检测返回
				if(result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
					// An empty body, or one that begins with "<!DOCTYPE", is treated as a failed
					// request rather than parsed as JSON.
					handler.sendToastMessage("请求失败！");
					return ;
				}
				//类型转化为JSON
				JSONObject object = new JSONObject(result);
				
				//状态非空
				if(object == null || object.get("status") == null){
					return;
				}
				
				// Only the exact string "Success" sets the flag. Any other status returns quietly,
				// with no toast.
				if("Success".equals(object.getString("status"))){
					isExist = true;
				}
			}
		}catch (Exception e) {
			Log.e(tag, msg + "exist",e);
			handler.sendToastMessage("请求失败！");
		}
	}
	
	/**
	 * 获取数据信息
	 * @param type
	 * @return data
	 */
	private String getDataString(int type){
		// Returns the server's "msg" field as a string when the status is "Success", and null in
		// every other case, including a network failure or a caught exception.
		String data = null;
		try{
			//type为-1时跳过网络检测
			if(type != -1){
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return data;
				}
			}
			// Requests the profile of the viewed userId, which is sent as user.id.
			String result = ConnectUtil.getDataFromServerByPost("Deal_findUser", 
					new String[]{"user.id"}, 
					new String[]{userId});
			//检测返回
			if(result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
			//类型转化为JSON
			JSONObject object = new JSONObject(result);
			
			if(object.get("status") == null){
				return data;
			}
			if("Success".equals(object.getString("status"))){
				// The "msg" value is itself a JSON text, which initData parses into the user map.
				data = object.getString("msg");
			}
		}catch (Exception e) {
			Log.e(tag, msg + "getDataString",e);
		}
		
		return data;
	}
	
	/**
	 * 初始化数据
	 * @param result
	 */
	private void initData(String result){
		// Copies the listed keys from the profile JSON into user as strings. getString throws when
		// a key is absent, and the remaining keys are then skipped.
		try{
			JSONObject jsonObject = new JSONObject(result);
			// The puts run in order, so after a failure the map holds only the keys read before
			// the failing one, and setView treats the rest as missing.
			user.put("id",jsonObject.getString("id"));
			user.put("username",jsonObject.getString("username"));
			user.put("gender",jsonObject.getString("gender"));
			user.put("name",jsonObject.getString("name"));
			user.put("userHeadPath",jsonObject.getString("userHeadPath"));
			user.put("department",jsonObject.getString("department"));
			user.put("duties",jsonObject.getString("duties"));
			user.put("intro",jsonObject.getString("intro"));
			user.put("supply",jsonObject.getString("supply"));
			user.put("demand",jsonObject.getString("demand"));
			user.put("recruit",jsonObject.getString("recruit"));
			user.put("userCompanyName",jsonObject.getString("userCompanyName"));
			//省份Id
			user.put("divisionPrId",jsonObject.getString("divisionPrId"));
			//城市Id
			user.put("divisionCId",jsonObject.getString("divisionCId"));
			//省份名称
			user.put("divisionPrName",jsonObject.getString("divisionPrName"));
			//城市名称
			user.put("divisionCName",jsonObject.getString("divisionCName"));
			user.put("userCompanyAddress",jsonObject.getString("userCompanyAddress"));
			//行业Id
			user.put("userCompanyIndustryId",jsonObject.getString("userCompanyIndustryId"));
			//行业名称
			user.put("userCompanyIndustryName",jsonObject.getString("userCompanyIndustryName"));
			//性质
			user.put("nature",jsonObject.getString("nature"));
			//主营产品
			user.put("userMainProduct",jsonObject.getString("userMainProduct"));
			//移动电话
			user.put("mobile",jsonObject.getString("mobile"));
			//电邮
			user.put("email",jsonObject.getString("email"));
			//QQ
			user.put("qq",jsonObject.getString("qq"));
			//MSN
			user.put("msn",jsonObject.getString("msn"));
			//电话
			user.put("tel",jsonObject.getString("tel"));
			//传真
			user.put("fax",jsonObject.getString("fax"));
		}catch(Exception e){
			// Shows a toast but does not rethrow, so the job continues to exist() and setView
			// still runs with whatever the map holds.
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData",e);
		}
	}
	
	/**
	 * 通过线程进行添加
	 * @param type
	 * @param userId
	 * @param ownUserId
	 * @param view
	 */
	private void addByThread(int type,String userId,String ownUserId,final View view){
		// Runs add off the click path with a progress dialog. The arguments are passed through
		// BaseThread's params in the order type, userId, ownUserId, view, which is the order
		// doInBackground unpacks them.
		handler.showProgressDialog("正在处理...", true);
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			
			@Override
			public Object doInBackground(Object... params) {
				// The casts rely on that order; any change to the argument list must be mirrored
				// here.
				int type = (Integer)params[0];
				String userId = (String)params[1];
				String ownUserId = (String)params[2];
				View view = (View)params[3];
				add(type,userId,ownUserId,view);
				return null;
			}
		},type,userId,ownUserId,view);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			
			@Override
			public void onPostExecute(Object result) {
				handler.closeProgressDialog();//关闭对话框
			}
		});
		baseThread.start();
	}
	/**
	 * 请求加入
	 * @param type
	 * @param userId
	 * @param ownUserId
	 * @param view
	 */
	private void add(int type,String userId,String ownUserId,final View view){
		// Sends a circle request from ownUserId to userId. On success it toasts and hides the
		// given view; otherwise it toasts the server's "error" text or a generic failure.
		try{
			//type为-1时跳过网络检测
			if(type != -1){
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return ;
				}
			}
			
			String result = ConnectUtil.getDataFromServerByPost("Deal_saveCircleByRequest", 
					new String[]{"circle.user.id","circle.ownUser.id"}, 
					new String[]{userId,ownUserId});
			
			//检测返回
			if(result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				handler.sendToastMessage("请求失败！");
				return ;
			}
			
			//类型转化为JSON
			JSONObject object = new JSONObject(result);
			
			if(object != null && object.get("status") != null && "Success".equals(object.getString("status"))){
				handler.sendToastMessage("请求成功，一经对方确认，双方即互为商业人脉！");
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The visibility change is posted through the handler rather than made
						// directly from this background work.
						view.setVisibility(View.GONE);
					}
				});
			}else{
				// If the response has no "error" key, getString throws, and the catch block shows
				// the generic failure toast instead.
				handler.sendToastMessage(object.getString("error"));
			}
			
		}catch (Exception e) {
			Log.e(tag, msg + "update",e);
			handler.sendToastMessage("请求失败！");
		}
	}
	
	/**
	 * 通过线程进行完善个人资料的邀请
	 * @param type
	 * @param userId
	 * @param ownUserId
	 * @param view
	 */
	private void perfectByThread(int type,String userId,String ownUserId,final View view){
		// Works the same way as addByThread, passing the same four params in the same order to
		// perfect.
		handler.showProgressDialog("正在处理...", true);
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer)params[0];
				String userId = (String)params[1];
				String ownUserId = (String)params[2];
				View view = (View)params[3];
				perfect(type,userId,ownUserId,view);
				return null;
			}
		},type,userId,ownUserId,view);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			
			@Override
			public void onPostExecute(Object result) {
				handler.closeProgressDialog();//关闭对话框
			}
		});
		baseThread.start();
	}
	/**
	 * 完善个人资料的邀请
	 * @param type
	 * @param userId
	 * @param ownUserId
	 * @param view
	 */
	private void perfect(int type,String userId,String ownUserId,final View view){
		// Sends an invitation for userId to complete their profile, using the comment.user.id and
		// comment.ownUser.id parameter names. The panel is hidden only when the status is
		// "Success".
		try{
			//type为-1时跳过网络检测
			if(type != -1){
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return ;
				}
			}
			
			String result = ConnectUtil.getDataFromServerByPost("Deal_saveDealSystemByPerfect", 
					new String[]{"comment.user.id","comment.ownUser.id"}, 
					new String[]{userId,ownUserId});
			
			//检测返回
			if(result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				handler.sendToastMessage("邀请失败！");
				return ;
			}
			
			//类型转化为JSON
			JSONObject object = new JSONObject(result);
			
			if(object != null && object.get("status") != null && "Success".equals(object.getString("status"))){
				handler.sendToastMessage("邀请成功！");
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// This hides the perfectLinearLayout field itself, not the view argument,
						// though the only caller passes that same layout.
						perfectLinearLayout.setVisibility(View.GONE);
					}
				});
			}else{
				handler.sendToastMessage(object.getString("error"));
			}
			
		}catch (Exception e) {
			Log.e(tag, msg + "update",e);
			handler.sendToastMessage("邀请失败！");
		}
	}
	
	/**
	 * Applies a bitmap that ImageUtil returns right away; otherwise it shows a default image now
	 * and lets the callback replace it whenever a non-null bitmap arrives.
	 */
	private void loadImage(String path,final ImageView imageView,int defaultId){
		Bitmap bitmap= imageUtil.loadAsynchronizationImage(path, CommonUtil.Deal_Cache_File_Path, new ImageUtil.BitmapCallback() {//先通过本地获取bitmap
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if(bitmap==null) return;
				imageView.setImageBitmap(bitmap);
			}
		});
		// A non-null return is set at once. A null return falls back to the default image, which
		// the callback can later overwrite.
		if(bitmap!=null){//如果本地有bitmap
			imageView.setImageBitmap(bitmap);
		}else{//如果本地获取失败
			boolean isExists = false;//是否在内存中存在
			//首先尝试读取临时默认图
			if(imageUtil.imageCache.containsKey("defaultImage")){
				// The default image is shared under the single key "defaultImage", whatever
				// defaultId is passed, so a second default resource would reuse the first cached
				// bitmap.
				SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage");
				//如果存在未被释放的bitmap对象
				if(softReference.get()!=null){
					imageView.setImageBitmap(softReference.get());
					isExists=true;
				}
			}
			//如果既没有默认图也没有释放情况下，则创建默认图并添加进内存中
			if(!isExists){
				// Decodes the default only when no cached copy is alive, then caches it softly so
				// later calls can reuse it until the memory is reclaimed.
				Bitmap ndBitmap = BitmapFactory.decodeResource(getResources(),defaultId);
				imageView.setImageBitmap(ndBitmap);
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(ndBitmap));
			}
		}
	}
	
	//销毁控件添加使用到Bitmap
	@Override
	protected void onDestroy(){
		// Recycles every live bitmap in the image cache, skipping null entries, cleared references
		// and bitmaps already recycled, and then empties the map before the superclass teardown.
		if(imageUtil!=null
				&&imageUtil.imageCache!=null
				&&imageUtil.imageCache.size()>0){
			Log.e(tag,"开始释放Bitmap");
			for(Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()){
				if(entry.getValue()==null) continue;//如果为空，不执行后面语句
				SoftReference<Bitmap> softReference = entry.getValue();
				// Calling recycle on an already recycled bitmap is avoided by this check.
				if(softReference.get()==null || softReference.get().isRecycled()){
					continue;
				}else{
					softReference.get().recycle();
				}
				Log.e(tag,msg);
			}
			// Clearing the map drops the references, so no later lookup can return a recycled
			// bitmap.
			imageUtil.imageCache.clear();//清空缓存对象
			Log.e(tag,"成功释放Bitmap");
		}
		super.onDestroy();
	}
	
	/**
	 * 友盟
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// Reports the resume to MobclickAgent after the superclass has run; it is paired with
		// onPause below.
		MobclickAgent.onResume(activity);
	}
	/**
	 * 友盟
	 */
	@Override
	protected void onPause(){
		super.onPause();
		// Reports the pause to MobclickAgent, matching the onResume call above.
		MobclickAgent.onPause(activity);
	}
}
