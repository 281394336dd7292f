/*
 * Lets the user write a supply, demand or recruitment message and save it to the server. onCreate
 * inflates the layout, then initView binds the widgets and the back button, and setView takes the
 * title from the messageType extra and wires the submit button. A submit reads the type, the
 * edited text and the userId extra and passes them to updateByThread, which shows a progress
 * dialog and runs update on a BaseThread. update posts the text in one of three deal fields and
 * reports the outcome by toast. Only when it returns true is the text handed back to the caller
 * with RESULT_OK and the screen closed.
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
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DealMessageActivity extends BaseActivity{
	
	private Activity activity = this;
	private CustomApplication application;
	private TextView titleTextView;
	private ImageButton submitImageButton;
	private EditText messageEditText;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Set before any logging; each Log.e here passes this tag with the inherited msg prefix.
		tag = "DealMessageActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		// Android requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deal_message);
        // initView must run first, because setView uses the widget fields it fills.
        initView();
        setView();
    }
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		// 标题
		this.titleTextView = (TextView) this.findViewById(R.id.titleTextView);
		// 提交按钮
		this.submitImageButton = (ImageButton) this.findViewById(R.id.submitImageButton);
		// 内容信息
		this.messageEditText = (EditText) this.findViewById(R.id.messageEditText);
		// 返回
		ImageButton backButton = (ImageButton) this.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {			        
                activity.finish();
            }
        });
	}
	
	/**
	 * 显示视图
	 */
	private void setView(){
		try {
			// 1：供应，2：需求，3：招聘
			int messageType = this.getIntent().getIntExtra("messageType", 0);
			String title = "";
			switch (messageType) {
			case 1:
				title = "发布供应信息";
				break;
			case 2:
				title = "发布需求信息";
				break;
			case 3:
				title = "发布招聘信息";
				break;
			default:
				break;
			}
			this.titleTextView.setText(title);
			
			String content = this.getIntent().getStringExtra("content");
			if(StringUtil.isEmpty(content)){
				this.messageEditText.setText(content);
			}
			
			this.submitImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any value other than -1 makes update check the network first, so 0 keeps
					// that check on.
					int postStatus = 0;
					// 1：供应，2：需求，3：招聘
					int messageType = getIntent().getIntExtra("messageType", 0);
					String content = messageEditText.getText().toString();
					String userId = getIntent().getStringExtra("userId");
					updateByThread(postStatus, messageType, content, userId);
				}
			});
			
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);			
		}
	}
	
	/**
	 * 后台线程更新信息，完成后返回结果
	 * @param postStatus
	 * @param messageType
	 * @param content
	 * @param userId
	 */
	private void updateByThread(final int postStatus, final int messageType, final String content, final String userId){
		// The dialog opened here is closed in onPostExecute, whatever update returned.
		this.handler.showProgressDialog("正在更新...", true);
		// The values after the callback reach doInBackground as objects[0] to objects[3], boxed,
		// so their order here must match the casts there.
		BaseThread baseThread = new BaseThread(this.handler, new BaseThread.DoInBackground() {
			
			@Override
			public Object doInBackground(Object... objects) {
				int postStatus = (Integer) objects[0];
				int messageType = (Integer) objects[1];
				String content = (String) objects[2];
				String userId = (String) objects[3];
				return update(postStatus, messageType, content, userId);
			}
		}, postStatus, messageType, content, userId);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			
			@Override
			public void onPostExecute(Object obj) {	
				handler.closeProgressDialog();
								
				// Only a saved text is returned with RESULT_OK; after a failure the screen stays
				// open with the text, and update() has shown why.
				if (!Boolean.TRUE.equals(obj)) {
					return;
				}
				String result =  messageEditText.getText().toString();
	            Intent intent = new Intent();  
	            intent.putExtra("result", result);  
	           
	            setResult(RESULT_OK, intent);  
	            activity.finish();
			}
		});
		baseThread.start();
	}
	
	/**
	 * 更新信息
	 * @param postStatus
	 * @param messageType
	 * @param content
	 * @param userId
	 * @return 保存成功为true
	 */
	private boolean update(int postStatus, int messageType, String content, String userId){
		try {
			// -1 skips the network check; this screen passes 0, so a missing connection toasts and
			// returns false before any request.
			if(postStatus != -1){
				boolean isNet = ConnectUtil.netWorkStatusNoToast(activity);
				if(!isNet){
					this.handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return false;
				}
			}
			
			// 1：供应，2：需求，3：招聘
			String supplyInfo = "";
			String demandInfo = "";
			String recruitInfo = "";
			// For example, type 2 with text "X" posts supply "", demand "X", recruit ""; an
			// unknown type posts all three empty.
			switch (messageType) {
			case 1:
				supplyInfo = content;
				break;
			case 2:
				demandInfo = content;
				break;
			case 3:
				recruitInfo = content;
				break;

			default:
				break;
			}
			
			String dataString = ConnectUtil.getDataFromServerByPost("Deal_saveOrUpdate", 
	        		new String[] {"deal.user.id", "deal.supply", "deal.demand", "deal.recruit" }, new String[] { userId, supplyInfo, demandInfo, recruitInfo });		
			// An empty reply, or one that starts with an HTML "<!DOCTYPE" page, counts as failure
			// before any JSON parsing.
			if(dataString == null || "".equals(dataString.trim()) || dataString.trim().startsWith("<!DOCTYPE")){
				this.handler.sendToastMessage("信息更新失败");
				return false;
			}
			
			JSONObject json = new JSONObject(dataString);
			// Any status other than "Success" shows the server's error field as the toast.
			if(json == null || json.get("status") == null || !"Success".equals(json.getString("status"))){
				this.handler.sendToastMessage(json.getString("error"));
				return false;
			}
			this.handler.sendToastMessage("信息更新成功");
			return true;
			
        } catch (Exception e) {
            Log.e(tag, msg + "update", e);
            this.handler.sendToastMessage("信息更新失败");
            return false;
        }
	}
	
	
	/**
	 * 通过Activity名称开始页面统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause, so page time is counted while the screen
		// is in front.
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
