/*
 * Shows the signed-in user's profile from the server and lets each field, and the head image, be
 * edited. onCreate runs getDataString and initData through a BaseThread, then its post-execute
 * step calls setView to fill the text views from the shared user map and attach click listeners.
 * Each listener opens UserUpdateActivity with a request code from 39 to 51 and a form type from 1
 * to 6, and onActivityResult writes the returned text back into user and the matching view. A new
 * head image comes either from the album picker or from a camera shot passed to a crop screen;
 * both return a bitmap under request 2, which is saved to external storage, uploaded as a
 * multipart POST, and then recorded with update.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageUtil;
import cn.dornevan.client.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人信息activity
 */
public class UserActivity extends BaseActivity {
	
	// 页面窗口
	private Activity activity = this;
	
	/**
	 * Text views are looked up in initView and written by setView after loading and by
	 * onActivityResult after an edit; each one shows a single key of user.
	 */
	private Button editButton;
	private TextView nameTextView;
	private TextView departmentTextView;
	private TextView dutiesTextView;
	private TextView introTextView;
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
	
	/**
	 * Clicking it opens the album-or-camera chooser handled by AlertDialogOnClickListener.
	 */
	private ImageView headImageView; // 头像
	private LinearLayout headLinearLayout; // 头像和姓名
	/**
	 * The number in each aNN name is the request code its listener sends to the editor; for
	 * example a46 sends 46, and case 46 in onActivityResult writes the mobile value back.
	 */
	private LinearLayout a40LinearLayout; // 动态
	private LinearLayout a41LinearLayout; // 公司名称
	private LinearLayout a42LinearLayout; // 公司地址
	private LinearLayout a43LinearLayout; // 公司行业
	private LinearLayout a44LinearLayout; // 经营性质
	private LinearLayout a45LinearLayout; // 主营业务
	private LinearLayout a46LinearLayout; // 手机
	private LinearLayout a47LinearLayout; // 邮箱
	private LinearLayout a48LinearLayout; // QQ
	private LinearLayout a49LinearLayout; // MSN
	private LinearLayout a50LinearLayout; // 电话
	private LinearLayout a51LinearLayout; // 传真
	
	// 存储解析数据
	private Map<String, String> user = new HashMap<String, String>();
	
	/**
	 * Set only by goTakePhoto and read back when request 1 returns; its path matches the file that
	 * request 2 writes, so the saved crop replaces the camera shot.
	 */
	private File photoFile; // 拍照头像临时文件
	/**
	 * Taken from the application's user map in onCreate; it is sent as user.id in every server
	 * call and forms part of the cached head image file name.
	 */
	private String userId; // 用户ID
	
	/**
	 * Its imageCache holds soft references to loaded bitmaps, including the shared "defaultImage"
	 * fallback; onDestroy recycles all of them.
	 */
	private ImageUtil imageUtil = new ImageUtil(); // 加载图片
	
	private CustomApplication application; // 当前应用
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "UserActivity";
		// The activity registers itself with the application, and the application's user map
		// supplies userId before any request is made.
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		userInfo = application.getUserMap();
		// Android requires requestWindowFeature to run before setContentView; calling it
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user);
		userId = userInfo.get("id");
		// The dialog stays up until post-execute closes it, so the user cannot act on half-filled
		// views.
		handler.showProgressDialog("正在加载...", true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				// initView runs inside the task, before the fetch, so every view field is assigned
				// before setView reads it in post-execute.
				initView();
				// 获取信息
				String result = getDataString(0);
				// 解析数据
				initData(result);
				// The return value is not used; the parsed data reaches setView only through the
				// user field.
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				handler.closeProgressDialog();
				// setView runs after the dialog closes; if the fetch or parse failed, user lacks
				// some keys and those views keep the layout's text.
				setView();
			}
		});
		baseThread.start();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		editButton = (Button) findViewById(R.id.editButton);
		headImageView = (ImageView) findViewById(R.id.headImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		departmentTextView = (TextView) findViewById(R.id.departmentTextView);
		dutiesTextView = (TextView) findViewById(R.id.dutiesTextView);
		introTextView = (TextView) findViewById(R.id.introTextView);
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
		// 关闭
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		
		// The back button finishes the screen without setting a result.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		headLinearLayout = (LinearLayout) findViewById(R.id.headLinearLayout);
		a40LinearLayout = (LinearLayout) findViewById(R.id.a40LinearLayout);
		a41LinearLayout = (LinearLayout) findViewById(R.id.a41LinearLayout);
		a42LinearLayout = (LinearLayout) findViewById(R.id.a42LinearLayout);
		a43LinearLayout = (LinearLayout) findViewById(R.id.a43LinearLayout);
		a44LinearLayout = (LinearLayout) findViewById(R.id.a44LinearLayout);
		a45LinearLayout = (LinearLayout) findViewById(R.id.a45LinearLayout);
		a46LinearLayout = (LinearLayout) findViewById(R.id.a46LinearLayout);
		a47LinearLayout = (LinearLayout) findViewById(R.id.a47LinearLayout);
		a48LinearLayout = (LinearLayout) findViewById(R.id.a48LinearLayout);
		a49LinearLayout = (LinearLayout) findViewById(R.id.a49LinearLayout);
		a50LinearLayout = (LinearLayout) findViewById(R.id.a50LinearLayout);
		a51LinearLayout = (LinearLayout) findViewById(R.id.a51LinearLayout);
	}
	
	/**
	 * 设置界面值
	 */
	private void setView() {
		// The whole body sits in one try, so an exception at any step is only logged and every
		// listener after that step stays unattached.
		try {
			// 设置头像
			if (StringUtil.isEmpty(user.get("userHeadPath"))) {
				// The full URL is the configured "url" base followed by the relative path from the
				// server, for example base + "/uploadHead/x.png".
				String url = ConfigUtil.getString("url") + user.get("userHeadPath");
				loadImage(url, headImageView, R.drawable.user_photo_df);
			}
			// The click listener is attached whatever the outcome of the head path check above.
			headImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CharSequence[] item = { "相册", "拍照" };
					// Item index 0 is the album and index 1 is the camera;
					// AlertDialogOnClickListener maps these indexes to goPhotoPick and
					// goTakePhoto.
					AlertDialog aDialog = new AlertDialog.Builder(activity).setTitle("选择头像图片").setItems(item, new AlertDialogOnClickListener()).create();
					aDialog.show();
				}
			});
			// 设置姓名
			if (StringUtil.isEmpty(user.get("name"))) {
				// Each field below is written only when StringUtil.isEmpty returns true for its
				// value; otherwise the view keeps the text from the layout.
				nameTextView.setText(user.get("name"));
			}
			// 设置部门
			if (StringUtil.isEmpty(user.get("department"))) {
				departmentTextView.setText(user.get("department"));
			}
			// 设置职务
			if (StringUtil.isEmpty(user.get("duties"))) {
				dutiesTextView.setText(user.get("duties"));
			}
			// 设置动态
			if (StringUtil.isEmpty(user.get("intro"))) {
				introTextView.setText(user.get("intro"));
			}
			// 设置公司名称
			if (StringUtil.isEmpty(user.get("userCompanyName"))) {
				userCompanyNameTextView.setText(user.get("userCompanyName"));
			}
			// 设置公司地址
			if (StringUtil.isEmpty(user.get("divisionPrName")) && StringUtil.isEmpty(user.get("divisionCName")) && StringUtil.isEmpty(user.get("userCompanyAddress"))) {
				// The three parts are joined with no separator, so "A" + "B" + "C" shows as "ABC";
				// nothing is shown unless all three checks pass.
				String userCompanyAddress = user.get("divisionPrName") + user.get("divisionCName") + user.get("userCompanyAddress");
				userCompanyAddressTextView.setText(userCompanyAddress);
			}
			// 设置公司行业
			if (StringUtil.isEmpty(user.get("userCompanyIndustryName"))) {
				userCompanyIndustryTextView.setText(user.get("userCompanyIndustryName"));
			}
			// 设置经营性质
			if (StringUtil.isEmpty(user.get("nature"))) {
				natureTextView.setText(user.get("nature"));
			}
			// 设置主营业务
			if (StringUtil.isEmpty(user.get("userMainProduct"))) {
				userMainProductTextView.setText(user.get("userMainProduct"));
			}
			// 设置手机
			if (StringUtil.isEmpty(user.get("mobile"))) {
				mobileTextView.setText(user.get("mobile"));
			}
			// 设置邮箱
			if (StringUtil.isEmpty(user.get("email"))) {
				emailTextView.setText(user.get("email"));
			}
			// 设置QQ
			if (StringUtil.isEmpty(user.get("qq"))) {
				qqTextView.setText(user.get("qq"));
			}
			// 设置MSN
			if (StringUtil.isEmpty(user.get("msn"))) {
				msnTextView.setText(user.get("msn"));
			}
			// 设置电话
			if (StringUtil.isEmpty(user.get("tel"))) {
				telTextView.setText(user.get("tel"));
			}
			// 设置传真
			if (StringUtil.isEmpty(user.get("fax"))) {
				faxTextView.setText(user.get("fax"));
			}
			
			// The edit button and the header row launch the same type 6 editor.
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request 39 uses the type 6 form, and contents[i] is the current value for
					// keys[i]; the editor sends back the comma-joined string that case 39 splits.
					int requestCode = 39;
					String title = "基本信息";
					String lable = "基本信息";
					String[] contents = { user.get("name"), user.get("department"), user.get("duties") };
					String[] keys = { "user.name", "user.department", "user.duties" };
					sendDataSix(requestCode, title, lable, contents, keys);
				}
			});
			// Same launch as the edit button, so both return through case 39.
			headLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 39;
					String title = "基本信息";
					String lable = "基本信息";
					String[] contents = { user.get("name"), user.get("department"), user.get("duties") };
					String[] keys = { "user.name", "user.department", "user.duties" };
					sendDataSix(requestCode, title, lable, contents, keys);
				}
			});
			// The intro, like the main product under request 45, opens the multi-line type 2 form.
			a40LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 40;
					String title = "发布每日动态";
					String lable = "动态";
					String content = user.get("intro");
					String key = "user.intro";
					sendDataTwo(requestCode, title, lable, content, key);
				}
			});
			a41LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 41;
					String title = "公司信息";
					String lable = "公司名称";
					String content = user.get("userCompanyName");
					String key = "user.userCompanyName";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
			// The contents are display names, but the first two keys are id keys; case 42 expects
			// ids and names back together.
			a42LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 42;
					String title = "公司信息";
					String lable = "公司地址";
					String[] contents = { user.get("divisionPrName"), user.get("divisionCName"), user.get("userCompanyAddress") };
					String[] keys = { "user.divisionPr.id", "user.divisionC.id", "user.userCompanyAddress" };
					sendDataThree(requestCode, title, lable, contents, keys);
				}
			});
			// Passes the industry name as content but the id key, and case 43 reads back an
			// "id,name" pair.
			a43LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 43;
					String title = "行业信息";
					String lable = "所属行业";
					String content = user.get("userCompanyIndustryName");
					String key = "user.userCompanyIndustry.id";
					sendDataFour(requestCode, title, lable, content, key);
				}
			});
			// Only this field uses the type 5 form.
			a44LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 44;
					String title = "公司信息";
					String lable = "经营性质";
					String content = user.get("nature");
					String key = "user.nature";
					sendDataFive(requestCode, title, lable, content, key);
				}
			});
			a45LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 45;
					String title = "公司业务";
					String lable = "主营业务";
					String content = user.get("userMainProduct");
					String key = "user.userMainProduct";
					sendDataTwo(requestCode, title, lable, content, key);
				}
			});
			// Mobile, email, QQ, MSN, tel and fax, like the company name, all use the single-line
			// type 1 form and differ only in request code, labels and key.
			a46LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 46;
					String title = "电话信息";
					String lable = "手机";
					String content = user.get("mobile");
					String key = "user.mobile";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
			a47LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 47;
					String title = "邮箱信息";
					String lable = "邮箱";
					String content = user.get("email");
					String key = "user.email";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
			a48LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 48;
					String title = "联系信息";
					String lable = "QQ";
					String content = user.get("qq");
					String key = "user.qq";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
			a49LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 49;
					String title = "联系信息";
					String lable = "MSN";
					String content = user.get("msn");
					String key = "user.msn";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
			a50LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 50;
					String title = "电话信息";
					String lable = "电话";
					String content = user.get("tel");
					String key = "user.tel";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
			a51LinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int requestCode = 51;
					String title = "传真信息";
					String lable = "传真";
					String content = user.get("fax");
					String key = "user.fax";
					sendDataOne(requestCode, title, lable, content, key);
				}
			});
		} catch (Exception e) {
			// tag and msg are base-class fields that prefix the log line.
			Log.e(tag, msg + "setView", e);
		}
	}
	
	/**
	 * 单内容跳转
	 * @param requestCode
	 * @param title
	 * @param lable
	 * @param content
	 * @param key
	 */
	private void sendDataOne(int requestCode, String title, String lable, String content, String key) {
		// The editor reads the extras "type", "title", "lable", "content" and "key"; the request
		// code returns to onActivityResult to choose which field is updated.
		Intent intent = new Intent();
		intent.setClass(activity, UserUpdateActivity.class);
		// Type 1 selects the single-line form.
		intent.putExtra("type", 1);
		intent.putExtra("title", title);
		intent.putExtra("lable", lable);
		intent.putExtra("content", content);
		intent.putExtra("key", key);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 多行内容跳转
	 * @param requestCode
	 * @param title
	 * @param lable
	 * @param content
	 * @param key
	 */
	private void sendDataTwo(int requestCode, String title, String lable, String content, String key) {
		Intent intent = new Intent();
		intent.setClass(activity, UserUpdateActivity.class);
		// Type 2 selects the multi-line form; the extras match sendDataOne.
		intent.putExtra("type", 2);
		intent.putExtra("title", title);
		intent.putExtra("lable", lable);
		intent.putExtra("content", content);
		intent.putExtra("key", key);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 行政区域联动跳转
	 * @param requestCode
	 * @param title
	 * @param lable
	 * @param contents
	 * @param keys
	 */
	private void sendDataThree(int requestCode, String title, String lable, String[] contents, String[] keys) {
		Intent intent = new Intent();
		intent.setClass(activity, UserUpdateActivity.class);
		// Type 3 passes parallel arrays under the plural extras "contents" and "keys" rather than
		// single values.
		intent.putExtra("type", 3);
		intent.putExtra("title", title);
		intent.putExtra("lable", lable);
		intent.putExtra("contents", contents);
		intent.putExtra("keys", keys);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 选择内容跳转
	 * @param requestCode
	 * @param title
	 * @param lable
	 * @param content
	 * @param key
	 */
	private void sendDataFour(int requestCode, String title, String lable, String content, String key) {
		Intent intent = new Intent();
		intent.setClass(activity, UserUpdateActivity.class);
		// Type 4 uses the single-value extras with a selection form.
		intent.putExtra("type", 4);
		intent.putExtra("title", title);
		intent.putExtra("lable", lable);
		intent.putExtra("content", content);
		intent.putExtra("key", key);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 下拉列表跳转
	 * @param requestCode
	 * @param title
	 * @param lable
	 * @param content
	 * @param key
	 */
	private void sendDataFive(int requestCode, String title, String lable, String content, String key) {
		Intent intent = new Intent();
		intent.setClass(activity, UserUpdateActivity.class);
		// Type 5 uses the single-value extras with a drop-down form.
		intent.putExtra("type", 5);
		intent.putExtra("title", title);
		intent.putExtra("lable", lable);
		intent.putExtra("content", content);
		intent.putExtra("key", key);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 基本信息跳转
	 * @param requestCode
	 * @param title
	 * @param lable
	 * @param contents
	 * @param keys
	 */
	private void sendDataSix(int requestCode, String title, String lable, String[] contents, String[] keys) {
		Intent intent = new Intent();
		intent.setClass(activity, UserUpdateActivity.class);
		// Type 6 uses the same array extras as type 3 but a different form.
		intent.putExtra("type", 6);
		intent.putExtra("title", title);
		intent.putExtra("lable", lable);
		intent.putExtra("contents", contents);
		intent.putExtra("keys", keys);
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 1 and 2 belong to the photo flow; every other request code goes to the
		// RESULT_OK switch below.
		switch (requestCode) {
		case 1: // 拍照
			// photoFile was set by goTakePhoto, where the camera was told to write its image; a
			// cancelled camera leaves nothing to crop.
			if (resultCode == RESULT_OK) {
				doCropPhoto(photoFile);
			}
			break;
		case 2: // 裁剪后的图片
			try {
				// 直接截取返回的图片
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
					// The path is the same one goTakePhoto uses, so each user keeps a single
					// cached head file.
					sdcardPicPath += CommonUtil.User_Cache_File_Path + userId + "_lsbasehead.png";
					File picFile = new File(sdcardPicPath);
					// 存储
					if (!picFile.getParentFile().exists()) {
						picFile.getParentFile().mkdirs();
					}
					OutputStream oStream = new FileOutputStream(picFile);
					// PNG is lossless, so Android ignores the quality value of 100.
					photo.compress(Bitmap.CompressFormat.PNG, 100, oStream);
					oStream.flush();
					oStream.close();
					// The new image is shown before the upload finishes and stays even if the
					// upload fails.
					headImageView.setImageBitmap(photo);
					// Type 0 makes update check the network before it sends the new head path.
					userHeadByThread(0, sdcardPicPath);
				}
				// This break leaves the first switch, and execution continues to the RESULT_OK
				// block, which has no case for 1 or 2.
				break;
			} catch (Exception e) {}
		}
		if (Activity.RESULT_OK == resultCode) {
			String result;
			switch (requestCode) {
			case 39: // 基本信息
				// The editor returns name, department and duties joined by commas, and the parts
				// are applied in that order: "A,B" sets name and department and leaves duties as
				// they were. Empty parts are kept, so "A,," clears department and duties; a value
				// holding its own comma shifts the rest, and more than three parts change nothing.
				String[] nameParts = data.getStringExtra("result").split(",", -1);
				if (nameParts != null) {
					switch (nameParts.length) {
					case 1:
						user.put("name", nameParts[0]);
						nameTextView.setText(nameParts[0]);
						break;
					case 2:
						user.put("name", nameParts[0]);
						user.put("department", nameParts[1]);
						nameTextView.setText(nameParts[0]);
						departmentTextView.setText(nameParts[1]);
						break;
					case 3:
						user.put("name", nameParts[0]);
						user.put("department", nameParts[1]);
						user.put("duties", nameParts[2]);
						nameTextView.setText(nameParts[0]);
						departmentTextView.setText(nameParts[1]);
						dutiesTextView.setText(nameParts[2]);
						break;

					default:
						break;
					}
				}
				break;
			case 40: // 动态
				result = data.getStringExtra("result");
				user.put("intro", result);
				introTextView.setText(result);
				break;
			case 41: // 公司名称
				result = data.getStringExtra("result");
				user.put("userCompanyName", result);
				userCompanyNameTextView.setText(result);
				break;
			case 42: // 公司地址
				// The editor must return at least five comma-separated parts, in this order:
				// province id, city id, province name, city name, address; for example "1,2,P,C,S"
				// stores those values and shows "PCS".
				String[] addressParts = data.getStringExtra("result").split(",");
				user.put("divisionPrId", addressParts[0]);
				user.put("divisionCId", addressParts[1]);
				user.put("divisionPrName", addressParts[2]);
				user.put("divisionCName", addressParts[3]);
				user.put("userCompanyAddress", addressParts[4]);
				userCompanyAddressTextView.setText(addressParts[2] + addressParts[3] + addressParts[4]);
				break;
			case 43: // 公司行业
				// Expects "id,name", for example "12,Retail", which stores 12 as the id and shows
				// Retail.
				String[] industryParts = data.getStringExtra("result").split(",");
				user.put("userCompanyIndustryId", industryParts[0]);
				user.put("userCompanyIndustryName", industryParts[1]);
				userCompanyIndustryTextView.setText(industryParts[1]);
				break;
			case 44: // 经营性质
				result = data.getStringExtra("result");
				user.put("nature", result);
				natureTextView.setText(result);
				break;
			case 45: // 主营业务
				result = data.getStringExtra("result");
				user.put("userMainProduct", result);
				userMainProductTextView.setText(result);
				break;
			case 46: // 手机
				result = data.getStringExtra("result");
				user.put("mobile", result);
				mobileTextView.setText(result);
				break;
			case 47: // 邮箱
				result = data.getStringExtra("result");
				user.put("email", result);
				emailTextView.setText(result);
				break;
			case 48: // QQ
				result = data.getStringExtra("result");
				user.put("qq", result);
				qqTextView.setText(result);
				break;
			case 49: // MSN
				result = data.getStringExtra("result");
				user.put("msn", result);
				msnTextView.setText(result);
				break;
			case 50: // 电话
				result = data.getStringExtra("result");
				user.put("tel", result);
				telTextView.setText(result);
				break;
			case 51: // 传真
				result = data.getStringExtra("result");
				user.put("fax", result);
				faxTextView.setText(result);
				break;
			}
		}
		// The superclass sees every result, including the photo requests.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Index 1 opens the camera; any other index, in practice 0, opens the album.
	 */
	private class AlertDialogOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			if (item == 1) { // 拍照
				goTakePhoto();
			} else { // 相册
				goPhotoPick();
			}
		}
	}
	
	/**
	 * 通过线程上传头像
	 * @param type
	 * @param sdcardPicPath
	 */
	private void userHeadByThread(int type, String sdcardPicPath) {
		// type and sdcardPicPath are passed to BaseThread as params and read back by position
		// inside doInBackground.
		handler.showProgressDialog("正在上传头像...", true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer) params[0];
				// The next step calls update only when StringUtil.isEmpty returns true for the
				// uploaded path, and returns the upload-failure message otherwise.
				String sdcardPicPath = (String) params[1];
				// 上传图片到服务端
				String userHeadPaath = uploadFileByServer(sdcardPicPath);
				// 更新数据库
				return StringUtil.isEmpty(userHeadPaath) ? update(type, "user.userHeadPath", userHeadPaath) : "上传头像失败";
			}
		}, type, sdcardPicPath);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				String msg = (String) result;
				handler.closeProgressDialog();
				// "Success" is the exact string update returns on success; any other string, such
				// as a network, server or upload message, is shown as it is.
				if ("Success".equals(msg)) {
					handler.sendToastMessage("上传头像成功");
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}
	
	private void goTakePhoto() {
		try {
			// The camera needs a file to write to, so without mounted external storage the user
			// gets a toast and no request is made.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
				sdcardPicPath += CommonUtil.User_Cache_File_Path + userId + "_lsbasehead.png";
				// The camera writes its image to this file, and request 1 reads it back through
				// photoFile.
				photoFile = new File(sdcardPicPath);
				// 存储
				if (!photoFile.getParentFile().exists()) {
	                photoFile.getParentFile().mkdirs();
	            }
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				// Request code 1 routes the camera result to doCropPhoto.
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(activity, "没有SD卡", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {}
	}
	
	private void goPhotoPick() {
		try {
			// Asks the picker to crop a square (aspect 3:3), scale it to 100 by 100 pixels and
			// return the bitmap in the "data" extra.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 3);
			intent.putExtra("aspectY", 3);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			// Request code 2 is shared with doCropPhoto, so both paths end in the same
			// save-and-upload step.
			startActivityForResult(intent, 2);
		} catch (Exception e) {}
	}
	
	private void doCropPhoto(File file) {
		try {
			// Crops the camera shot with the same square 100 by 100 settings as the album picker.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 3);
			intent.putExtra("aspectY", 3);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			// If no activity handles the crop action, startActivityForResult throws, and the user
			// sees this toast instead of a crash.
			handler.sendToastMessage("无法裁剪图片");
		}
	}
	
	/**
	 * 上传头像到服务端
	 * @param srcPath
	 * @return
	 */
	private String uploadFileByServer(String srcPath) {
		// Posts the file to the upload servlet under the configured base URL and returns the
		// server's path for it, or null.
		String uploadUrl = ConfigUtil.getString("url") + "/lsmobile/UploadServlet";
		String result = null;
		try {
			// The multipart body is written by hand: a boundary line, a part header with field
			// "file" and the name after the last '/', a blank line, the raw bytes, CRLF, and the
			// closing boundary with a trailing "--". A path ending in "/7_lsbasehead.png" is sent
			// with fileName "7_lsbasehead.png".
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "******";
			URL url = new URL(uploadUrl);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; fileName=\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
			dos.writeBytes(end);
			FileInputStream fis = new FileInputStream(srcPath);
			// The file is copied in chunks of up to 8192 bytes.
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
			fis.close();
			dos.writeBytes(end);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			// getInputStream completes the request and waits for the server's response.
			InputStream is = httpURLConnection.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the response is read.
			result = br.readLine();
			dos.close();
			is.close();
			// A reply counts as a success only when it starts with "/uploadHead/"; any other
			// reply, or an exception above, makes the method return null.
			if (result == null || "".equals(result) || result.indexOf("/uploadHead/") != 0) {
				// 说明上传遇到问题
				result = null;
			}
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * 更新信息线程
	 * @param type 为-1时不检查网络
	 * @param key
	 * @param value
	 */
	private void updateByThread(int type, String key, String value) {
		// Works like userHeadByThread, but sends one key and value through update and shows its
		// own success toast.
		handler.showProgressDialog("正在更新...", true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer) params[0];
				String key = (String) params[1];
				String value = (String) params[2];
				return update(type, key, value);
			}
		}, type, key, value);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				String msg = (String) result;
				handler.closeProgressDialog();
				if ("Success".equals(msg)) {
					handler.sendToastMessage("信息更新成功");
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}
	
	/**
	 * 更新信息
	 */
	private String update(int type, String key, String value) {
		// Returns "Success", the network message, the server's "error" text, or the generic
		// failure text; callers compare against "Success" exactly.
		String message = "";
		try {
			// 是否检查网络
			if (type != -1) {
				// 无网直接返回
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					message = "您的网络连接失败,请检查您的网络";
					return message;
				}
			}
			// 获取信息
			String result = ConnectUtil.getDataFromServerByPost("Deal_updateUser", new String[] { "user.id", key }, new String[] { userId, value });
			// An empty reply, or one that begins like an HTML page, is treated as a failure and is
			// not parsed as JSON.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				// 请求错误
				message = "更新信息失败";
			} else {
				JSONObject object = new JSONObject(result);
				if (object != null && object.get("status") != null && "Success".equals(object.getString("status"))) {
					message = "Success";
				} else {
					// getString throws if the reply has no "error" key; the catch below then turns
					// that into the generic failure text.
					message = object.getString("error");
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
			message = "更新信息失败";
		}
		return message;
	}
	
	/**
	 * 获取数据
	 * @param type 为-1时不检查网络
	 */
	private String getDataString(int type) {
		// Returns the response's "msg" field, which initData parses as a second JSON object; it
		// returns null when there is no network, the request fails or the status is not "Success".
		String message = null;
		try {
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					// The toast is sent here because the caller ignores why the result is null.
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return message;
				}
			}
			// 获取信息
			String result = ConnectUtil.getDataFromServerByPost("Deal_findUser", new String[] { "user.id" }, new String[] { userId });
			// Setting result to null makes the JSONObject constructor below fail, so the exception
			// is logged and null is returned.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				// 请求错误
				result = null;
			}
			JSONObject object = new JSONObject(result);
			if (object.get("status") != null && "Success".equals(object.getString("status"))) {
				message = object.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return message;
	}
	
	/**
	 * 解析json数据
	 * @param result
	 */
	private void initData(String result) {
		// getString throws when a key is missing or the input is null, so parsing stops at that
		// key: earlier keys stay in user, later ones are never set, and the toast is shown.
		try {
			JSONObject jsonObject = new JSONObject(result);
			// 获取详细信息
			user.put("id", jsonObject.getString("id"));
			user.put("username", jsonObject.getString("username"));
			user.put("gender", jsonObject.getString("gender"));
			user.put("name", jsonObject.getString("name"));
			user.put("userHeadPath", jsonObject.getString("userHeadPath"));
			user.put("department", jsonObject.getString("department"));
			user.put("duties", jsonObject.getString("duties"));
			user.put("intro", jsonObject.getString("intro"));
			user.put("supply", jsonObject.getString("supply"));
			user.put("demand", jsonObject.getString("demand"));
			user.put("recruit", jsonObject.getString("recruit"));
			user.put("userCompanyName", jsonObject.getString("userCompanyName"));
			user.put("divisionPrId", jsonObject.getString("divisionPrId"));
			user.put("divisionCId", jsonObject.getString("divisionCId"));
			user.put("divisionPrName", jsonObject.getString("divisionPrName"));
			user.put("divisionCName", jsonObject.getString("divisionCName"));
			user.put("userCompanyAddress", jsonObject.getString("userCompanyAddress"));
			user.put("userCompanyIndustryId", jsonObject.getString("userCompanyIndustryId"));
			user.put("userCompanyIndustryName", jsonObject.getString("userCompanyIndustryName"));
			user.put("nature", jsonObject.getString("nature"));
			user.put("userMainProduct", jsonObject.getString("userMainProduct"));
			user.put("mobile", jsonObject.getString("mobile"));
			user.put("email", jsonObject.getString("email"));
			user.put("qq", jsonObject.getString("qq"));
			user.put("msn", jsonObject.getString("msn"));
			user.put("tel", jsonObject.getString("tel"));
			user.put("fax", jsonObject.getString("fax"));
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 * @param defaultId
	 */
	private void loadImage(String url, final ImageView imageView, int defaultId) {
		// A non-null return is shown at once; otherwise the default image is shown, and the
		// callback sets any bitmap it later receives.
		Bitmap bitmap = imageUtil.loadAsynchronizationImage(url, CommonUtil.Deal_Cache_File_Path, new ImageUtil.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			boolean isExists = false;
			// The default bitmap is shared under the "defaultImage" key, so it is decoded again
			// only when the entry is missing or its soft reference has been cleared.
			if (imageUtil.imageCache.containsKey("defaultImage")) {
				SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage");
				if (softReference.get() != null) {
					imageView.setImageBitmap(softReference.get());
					isExists = true;
				}
			}
			if (!isExists) {
				// Decoded from the drawable resource and cached softly, so memory pressure can
				// reclaim it.
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				imageView.setImageBitmap(nowBitmap);
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// 回收内存
		if (imageUtil != null && imageUtil.imageCache != null && imageUtil.imageCache.size() > 0) {
			Log.e(tag, "开始释放Bitmap");
			for (Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()) {
				if (entry.getValue() != null) {
					SoftReference<Bitmap> softReference = entry.getValue();
					if (softReference.get() != null && !softReference.get().isRecycled()) {
						softReference.get().recycle();
						Log.e(tag, msg);
					}
				}
			}
			imageUtil.imageCache.clear();
			Log.e(tag, "成功释放Bitmap");
		}
		// The superclass teardown runs after the bitmaps are released.
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause paired in every activity to measure session
		// time.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Matches the onResume call so the analytics session for this screen closes.
        MobclickAgent.onPause(activity);
	}
	
}
