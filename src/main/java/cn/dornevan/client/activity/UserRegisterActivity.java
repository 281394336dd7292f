/*
 * Registers a new account: the submit button checks the four text fields locally, then
 * registerByThread shows a progress dialog and runs register on a BaseThread, which posts the form
 * to the server's User_save action. On a JSON reply, the returned user fields are saved to shared
 * preferences and to the CustomApplication. The post-execute callback receives register's boolean
 * result and, on true, opens MainActivity and finishes this screen. Any failure only shows a toast
 * through the inherited handler, so the form stays in place for another try. The screen adds
 * itself to the application's activity list on creation and reports resume and pause to the
 * analytics agent.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.common.BaseThread.DoInBackground;
import cn.dornevan.client.common.BaseThread.OnPostExecute;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.SharedPreferencesUtil;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用户注册
 * 
 */
public class UserRegisterActivity extends BaseActivity {
	// 用户名
	private EditText usernameEditText;
	// 登录密码
	private EditText passwordEditText;
	/**
	 * confirmEditText holds the repeated password, which is compared with passwordEditText before
	 * sending; nameEditText holds the name sent as the name parameter.
	 */
	private EditText confirmEditText;
	private EditText nameEditText;
	// 提交按钮
	private Button submitButton;
	/**
	 * Only the female option is read; any other state, including no selection, sends gender "1".
	 */
	private RadioButton femaleRadio;

	/**
	 * Shared application object that keeps the activity list and, after a successful registration,
	 * the current user map.
	 */
	private CustomApplication application;

	private Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "UserRegisterActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_register);

		initView();
		setView();
	}

	private void initView() {
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmEditText = (EditText) findViewById(R.id.confirmEditText);
		nameEditText = (EditText) findViewById(R.id.nameEditText);
		submitButton = (Button) findViewById(R.id.submitButton);
		femaleRadio = (RadioButton) findViewById(R.id.female);
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * 注册
	 */
	private void setView() {
		try {
			submitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 如果注册数据存在，那么就进行注册操作
					boolean usernameIsNull = StringUtil
							.isEmpty(usernameEditText.getText().toString());
					// Fields are checked in the order username, password, confirmation, name; the
					// first check that trips shows its own prompt and returns, so only one message
					// appears per tap.
					if (!usernameIsNull) {
						handler.sendToastMessage("请输入登录用户名");
						return;
					}
					boolean passwordIsNull = StringUtil
							.isEmpty(passwordEditText.getText().toString());
					if (!passwordIsNull) {
						handler.sendToastMessage("请输入登录密码");
						return;
					}
					boolean confirmIsNull = StringUtil
							.isEmpty(confirmEditText.getText().toString());
					if (!confirmIsNull) {
						handler.sendToastMessage("请输入确认密码");
						return;
					}
					boolean isNameNull = StringUtil.isEmpty(nameEditText
							.getText().toString());
					if (!isNameNull) {
						handler.sendToastMessage("请输入您的姓名");
						return;
					}
					// "1" is the default gender value; the female radio switches it to "0".
					String gender = "1";

					if (femaleRadio.isChecked()) {
						gender = "0";
					}
					final String username = usernameEditText.getText()
							.toString();
					final String password = passwordEditText.getText()
							.toString();
					String confirm = confirmEditText.getText().toString();
					final String name = nameEditText.getText().toString();
					// The comparison trims both values, so "abc " and "abc" match, while the
					// untrimmed password is the one that gets sent.
					if (!password.trim().equals(confirm.trim())) {
						handler.sendToastMessage("密码不一致");
						return;
					}
					// Action 0 is not -1, so register checks the network before posting.
					registerByThread(0, username, password, name, gender);
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 使用子线程注册
	 * 
	 * @param action
	 */
	private void registerByThread(final int action, final String username,
			final String password, final String name, final String gender) {
		// 显示进度条
		handler.showProgressDialog("正在注册...", true);

		// 注册
		BaseThread baseThread = new BaseThread(handler,
				new DoInBackground() {
					@Override
					public Object doInBackground(Object... arg0) {
						// These indexes follow the order of the values passed after the
						// DoInBackground: 0 action, 1 username, 2 password, 3 name, 4 gender.
						int type = (Integer) arg0[0];
						String username = (String) arg0[1];
						String password = (String) arg0[2];
						String name = (String) arg0[3];
						String gender = (String) arg0[4];

						// 注册
						boolean isRegister = register(type, username,
								password, name, gender);
						return isRegister;
					}

				}, action, username, password, name, gender);

		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// The cast relies on doInBackground returning register's boolean, and register
				// returns only true or false.
				boolean isRegister = (Boolean) result;
				// 关闭进度条
				handler.closeProgressDialog();
				// 如果注册成功，那么就跳转到主页
				if (isRegister) {
					// 进入主页
					Intent intent = new Intent(activity, MainActivity.class);
					startActivity(intent);
					activity.finish();
				}
			}
		});
		baseThread.start();
	}

	/**
	 * 注册
	 * 
	 * @param username
	 * @param password
	 */
	private boolean register(int type, String username, String password,
			String name, String gender) {
		try {
			// A type of -1 would skip the connectivity check; any other value, such as the 0 from
			// the submit handler, requires a working network first.
			if (type != -1) {
				// 判断网络状态
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return false;
				}
			}

			// 判断注册状态
			String result = ConnectUtil.getDataFromServerByPost("User_save",
					new String[] { "username", "password", "confirmPassword",
							"gender", "isMobile", "name" }, new String[] {
							username, password, password, gender, "true", name });
			// 如果结果为空，表示注册失败
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				// A null or blank reply, or an HTML page starting with <!DOCTYPE, counts as
				// failure; the request sent the password in both the password and confirmPassword
				// slots, plus isMobile "true".
				handler.sendToastMessage("注册失败");
				return false;
			}
			JSONObject jsonObject;
			try {
				// A parse error, or a missing id, username, gender or name key, throws into the
				// inner catch. That catch shows the raw server text as the toast, so the server's
				// own message reaches the user, and the method then returns false.
				jsonObject = new JSONObject(result);
				// 获取用户信息
				if (jsonObject != null) {
					userInfo = new HashMap<String, String>();
					userInfo.put("id", jsonObject.getString("id"));
					userInfo.put("username", jsonObject.getString("username"));
					userInfo.put("gender", jsonObject.getString("gender"));
					userInfo.put("name", jsonObject.getString("name"));
					// 保存用户信息
					SharedPreferencesUtil.saveUserInfo(userInfo, activity);
					application.setUserMap(userInfo);
					// 发送提示消息
					handler.sendToastMessage("注册成功");
					return true;
				}
			} catch (Exception e) {
				handler.sendToastMessage(result);
			}

		} catch (Exception e) {
			// The outer catch covers exceptions from the network check and the POST; it logs them
			// and shows a generic failure message.
			Log.e(tag, msg + "login", e);
			handler.sendToastMessage("注册失败");
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session tracking expects onResume and onPause calls to be paired in each
		// activity.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
