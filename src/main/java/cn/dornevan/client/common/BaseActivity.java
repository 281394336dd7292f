/*
 * Base activity that gives its subclasses server requests, login and a message handler that can
 * forward to an optional callback. The request helpers call ConnectUtil and turn any exception,
 * blank reply or HTML page into null. login builds on the POST helper, parses the JSON reply and,
 * on success, stores the user map both in shared preferences and on the CustomApplication. The
 * handler field starts out bound to this activity and can be replaced with initCustomHandler. Each
 * message it receives is handled first by BaseHandler and then passed to whatever callback was set
 * with setCustomBaseHandlerInterface.
 */
package cn.dornevan.client.common;

import android.app.Activity;
import android.os.Message;

import cn.dornevan.client.activity.CustomApplication;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends Activity {
	protected String tag = "BaseActivity";// 如果使用System.out.prin(msg)则使用该标记来检索该输出消息
	protected String msg = "---------------------";
	private Activity baseActivity = this;
	public Map<String, String> userInfo;
	/**
	 * Created when the field is initialised, so it is bound to the looper of the thread that
	 * constructs the activity. initCustomHandler swaps in a new instance, and code still holding
	 * the old reference keeps using the old one.
	 */
	public CustomHandler handler = new CustomHandler(baseActivity);
	private CustomBaseHandlerInterface customBaseHandlerInterface;

	public boolean isLoginPast() {
		return SharedPreferencesUtil.judgeLoginPast(baseActivity);
	}

	public Map<String, String> getUserInfoBySharedPreferences() {
		return SharedPreferencesUtil.getUserInfo(baseActivity);
	}

	/**
	 * 
	 * @param userInfo
	 *            存在当前的用户信息的Map集合（username: 必须的，password: 必须的，jsessionid: 如果有则必填，没有则不需要）
	 *            ：用来进行登录操作，如果登录成功则会返回一个新的用户信息Map集合
	 * @return 登录成功返回的用户信息Map集合（id, username, nickname, jsessionid, name）， 失败返回null
	 */
	public Map<String, String> login(Map<String, String> userInfo) {
		try {
			String[] params = new String[] { "username", "password", "isMobile",
					"loginJsessionid" };
			// params and values are paired by position; the stored jsessionid goes out under the
			// name loginJsessionid, and a missing key sends null.
			String[] values = new String[] { userInfo.get("username"),
					userInfo.get("password"), "true",
					userInfo.get("jsessionid") };
			// 返回的数据可能为null或返回的数据格式不对，jo就可能空，在解析的时候会抛出异常，返回null
			String result = getDataStringByPost("user_center_login", params,
					values);
			boolean loginSuccess = false;
			if (result == null) {
				userInfo = null;
			} else {
				JSONObject jo = new JSONObject(result);
				// Success means the reply's username equals the one sent; the loop checks the same
				// key every time, so it amounts to one comparison. A reply without a username
				// makes getString throw, which ends in the catch and returns null.
				if (jo != null && jo.length() > 0) {
					for (int i = 0; i < jo.length(); i++) {
						if (userInfo.get("username").equals(
								jo.getString("username"))) {
							loginSuccess = true;
							break;
						}
					}
				}

				// The caller's map is changed in place. If a later getString throws because a
				// field is missing, the earlier values have already been overwritten even though
				// null is returned.
				if (loginSuccess) {
					userInfo.put("id", jo.getString("id"));
					userInfo.put("username", jo.getString("username"));
					userInfo.put("nickname", jo.getString("nickname"));
					userInfo.put("jsessionid", jo.getString("jsessionid"));
					userInfo.put("name", jo.getString("name"));

					// Saved before returning so that isLoginPast and
					// getUserInfoBySharedPreferences see the new session.
					SharedPreferencesUtil.saveUserInfo(userInfo, baseActivity);
					CustomApplication userApplication = (CustomApplication) baseActivity.getApplication();
					userApplication.setUserMap(userInfo);
				} else {
					userInfo = null;
				}
			}
		} catch (Exception e) {
			userInfo = null;
		}

		return userInfo;
	}

	/**
	 * 
	 * @param prePath
	 *            :前部路径,不包括后面的访问后缀和?
	 * @param params
	 *            :参数
	 * @param values
	 *            :参数值
	 * @return 返回从服务器返回的数据，null为出错
	 */
	public String getDataStringByPost(String prePath, String[] params,
			String[] values) {
		try {
			String data = ConnectUtil.getDataFromServerByPost(prePath, params,
					values);

			// A blank body or one starting with a doctype declaration, meaning an HTML page
			// instead of data, counts as failure just like an exception, so callers only need a
			// null check.
			if (data == null || "".equals(data.trim())
					|| data.trim().startsWith("<!DOCTYPE")) {
				return null;
			} else {
				return data;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * @param prePath
	 *            :前部路径,不包括后面的访问后缀和?
	 * @param params
	 *            :参数
	 * @param values
	 *            :参数值
	 * @param activity
	 *            : 要发送请求的Activity，最好为当前的Activity,这样不影响原页面
	 * @return 返回从服务器返回的数据，null为出错
	 */
	public String getDataStringByPost(String prePath, String[] params,
			String[] values, Activity activity) {
		try {
			// Same as the three-argument version, except that the activity is handed on to
			// ConnectUtil.
			String data = ConnectUtil.getDataFromServerByPost(prePath, params,
					values, activity);

			if (data == null || "".equals(data.trim())
					|| data.trim().startsWith("<!DOCTYPE")) {
				return null;
			} else {
				return data;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * @param prePath
	 *            :前部路径,不包括后面的访问后缀和?
	 * @param params
	 *            :参数
	 * @param values
	 *            :参数值
	 * @return 返回从服务器返回的数据，null为出错
	 */
	public String getDataStringByGet(String prePath, String[] params,
			String[] values) {
		try {
			String data = ConnectUtil.getDataFromServerByGet(prePath, params,
					values);

			if (data == null || "".equals(data.trim())
					|| data.trim().startsWith("<!DOCTYPE")) {
				return null;
			} else {
				return data;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 初始化一个自定义的Handler对象
	 * 
	 * @param activity
	 *            : 当前的Activity将其传进来
	 */
	public void initCustomHandler(Activity activity) {
		this.handler = new CustomHandler(activity);
	}

	public class CustomHandler extends BaseHandler {
		public CustomHandler(Activity activity) {
			super(activity);
		}

		/**
		 * 要处理的消息
		 * 
		 * @param msg
		 */
		public void handleMessage(Message msg) {
			// The built-in dialog and toast codes are handled first. Every message, including
			// those codes, then also goes to the callback if one is set.
			super.handleMessage(msg);
			if (customBaseHandlerInterface != null) {
				customBaseHandlerInterface.customHandleMessage(msg);
			}
		}
	}

	/**
	 * 为自定义的Handler对象实现这个接口，然后重写方法用来处理要处理的信息
	 * 
	 * @see #customHandleMessage(Message)
	 * @see CustomHandler#handleMessage(Message)
	 */
	public static interface CustomBaseHandlerInterface {
		/**
		 * 要处理的信息
		 * 
		 * @param msg
		 */
		public void customHandleMessage(Message msg);
	}

	/**
	 * 
	 * @param customBaseHandlerInterface
	 *            处理额外接收的
	 */
	public void setCustomBaseHandlerInterface(
			CustomBaseHandlerInterface customBaseHandlerInterface) {
		// Read on every message, so it can be set or replaced at any time; null turns forwarding
		// off.
		this.customBaseHandlerInterface = customBaseHandlerInterface;
	}
}
