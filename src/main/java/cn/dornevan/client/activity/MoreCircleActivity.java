/*
 * Loads the cooperation requests sent to the current user from the server, shows them in a list,
 * and lets the user accept or reject each one. onCreate runs the fetch on a BaseThread:
 * getDataString posts the user id and returns the "msg" JSON array text, and initData turns it
 * into one map per request in data. On the post-execute callback, setView hands data to a
 * CustomAdapter. Each row's accept or reject button calls agreedRequestByThread, which posts the
 * request id and drops the row when the server replies "Success". dealCircleCount tracks how many
 * requests are still pending, and both the back button and the back key return it to the caller as
 * the "dealCircleCount" result extra.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import cn.dornevan.client.util.StringUtil;
import cn.dornevan.client.view.XListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类 <code>MoreCircleActivity</code>
 * 
 * 收到合作申请相关类
 */
public class MoreCircleActivity extends BaseActivity {
	private Activity activity = this;
	private CustomApplication application;
	private XListView listView;
	/**
	 * Filled by initData on the worker thread, then copied into the adapter's mList by
	 * initListView; rows removed afterwards leave this list as it was.
	 */
	private List<Map<String, String>> data;
	private CustomAdapter adapter;
	/** 加载图片 */
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Goes up once per request parsed in initData and down once per successful accept or reject,
	 * so for 5 loaded and 2 handled the caller gets 3.
	 */
	private int dealCircleCount = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "MoreCircleActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_circle);
		userInfo = application.getUserMap();

		// The dialog stays up until onPostExecute closes it, after the fetch and the list setup
		// have both finished.
		handler.showProgressDialog("正在获取数据...", true);
		// Runs in order: find the views, fetch the JSON text, parse it into data. setView depends
		// on all three having finished.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			public Object doInBackground(Object... params) {
				initView();
				// 获取合作申请列表
				String string = getDataString(0, userInfo.get("id"));
				initData(string);
				return null;
			}
		});
		// Runs after doInBackground returns. It builds the adapter from the data list that the
		// background step filled.
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/** 初始化控件 */
	private void initView() {
		listView = (XListView) findViewById(R.id.listView);
		// 返回按钮
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Same result as the KEYCODE_BACK branch in onKeyDown, so the caller sees the
				// count however the screen is left.
				intent.putExtra("dealCircleCount", dealCircleCount);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});

	}

	/**
	 * 初始化listview
	 */
	private void initListView(final List<Map<String, String>> data) {
		adapter = new CustomAdapter();
		adapter.appendToList(data);
		listView.setAdapter(adapter);
		// Paging and refresh are both switched off, so the list holds only what the single fetch
		// in onCreate returned.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Lowers the list position by one so it indexes mList, and clamps it at 0;
				// position 1 maps to item 0, and position 0 also maps to item 0.
				position = position - 1 < 0 ? 0 : position - 1;
				Map<String, String> clickItemMap = adapter.mList
						.get(position);
				// Rows without a userId do nothing when tapped; otherwise that id opens
				// UserDetailActivity.
				if (clickItemMap != null && clickItemMap.get("userId") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailActivity.class);
					intent.putExtra("userId", clickItemMap.get("userId"));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 设置控件
	 */

	private void setView() {
		try {
			initListView(data);
		} catch (Exception e) {
			Log.e(tag, msg +"setView", e);
		}
	}

	/**
	 * 获取合作申请列表
	 */
	private String getDataString(int deviceType, String userId) {
		String returnString = null;
		try {
			boolean netWorkStatus = true;
			// Passing -1 skips the connectivity check. onCreate passes 0, so the check always runs
			// here and a failure returns null after the toast.
			if (deviceType != -1) {// 判断网络通畅
				netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return returnString;
				}
			}

			String string = ConnectUtil.getDataFromServerByPost(
					"Deal_findCircleByRequest",
					new String[] { "circle.user.id" }, new String[] { userId });

			// Blank replies and HTML pages are nulled before parsing, so their JSON parse cannot
			// yield a "Success" status and returnString stays null.
			if (string == null || "".equals(string.trim())
					|| string.trim().startsWith("<!DOCTYPE")) {
				string = null;
			}
			JSONObject jsonObject = new JSONObject(string);
			if (jsonObject.get("status") != null
					&& "Success".equals(jsonObject.getString("status"))) {
				// On success the "msg" field holds the request list as JSON array text, which
				// initData parses.
				returnString = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg +"getDataString", e);
		}
		return returnString;
	}

	/**
	 * 初始化数据
	 */
	private void initData(String data) {
		// Created only once, so calling this again adds to the existing entries instead of
		// replacing them.
		if (this.data == null) {
			this.data = new ArrayList<Map<String, String>>();
		}

		try {
			// A null or empty string leaves the list empty with no toast, so the screen just shows
			// no rows.
			if (data != null && !"".equals(data)) {
				JSONArray jsonArray = new JSONArray(data);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						// getString throws when a key is absent. The catch then stops the loop,
						// but entries already added and counted stay in the list.
						map.put("id", jsonObject.getString("id"));
						map.put("createDate", jsonObject.getString("createDate"));
						map.put("userId", jsonObject.getString("userId"));
						map.put("userName", jsonObject.getString("userName"));
						map.put("userHeadPath", jsonObject.getString("userHeadPath"));
						map.put("userAddress", jsonObject.getString("userAddress"));
						map.put("department", jsonObject.getString("department"));
						map.put("duties", jsonObject.getString("duties"));
						map.put("userCompanyName", jsonObject.getString("userCompanyName"));
						map.put("userCompanyIndustryName", jsonObject.getString("userCompanyIndustryName"));
						dealCircleCount++;
						this.data.add(map);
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
	 * 合作请求
	 */
	private void agreedRequestByThread(int deviceType, String id,
			final int position, int typeMethod) {
		handler.showProgressDialog("正在操作...", true);
		BaseThread baseThread = new BaseThread(handler,
				new BaseThread.DoInBackground() {
					public Object doInBackground(Object... params) {
						// The casts follow the varargs passed to BaseThread: an Integer, a String,
						// then an Integer.
						int type = (Integer) params[0];
						String id = (String) params[1];
						int method = (Integer) params[2];

						// params arrive in the order passed to BaseThread: deviceType, id, typeMethod.
						return agreedRequest(type, id, method);
					}
				}, deviceType, id, typeMethod);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				// Holds either "Success" or a user-facing message from agreedRequest, which is
				// shown as a toast.
				String msg = (String) result;
				handler.closeProgressDialog();
				if ("Success".equals(msg)) {
					// position comes from the button tag written at bind time.
					// notifyDataSetChanged rebinds the rows, so the remaining rows get tags for
					// their new indexes.
					adapter.mList.remove(position);
					adapter.notifyDataSetChanged();
					dealCircleCount = dealCircleCount -1;
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}

	/**
	 * 处理合作请求
	 */
	private String agreedRequest(int deviceType, String id, int typeMethod) {
		String returnString = null;
		try {
			boolean netWorkStatus = true;
			if (deviceType != -1) {// 判断网络通畅
				netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					returnString = "您的网络连接失败,请检查您的网络";
					return returnString;
				}
			}

			String jsonString = null;
			// 1 accepts and 2 rejects. Any other value sends nothing, leaves jsonString null, and
			// returns "操作有误".
			if (typeMethod == 1) {// 同意
				jsonString = ConnectUtil.getDataFromServerByPost(
						"Deal_saveCircleByAgreed",
						new String[] { "circle.id" }, new String[] { id });
			} else if (typeMethod == 2) {// 拒绝
				jsonString = ConnectUtil.getDataFromServerByPost(
						"Deal_saveCircleByDelete",
						new String[] { "circle.id" }, new String[] { id });
			}

			if (jsonString == null || "".equals(jsonString.trim())
					|| jsonString.trim().startsWith("<!DOCTYPE")) {
				returnString = "操作有误";
			} else {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject != null
						&& jsonObject.get("status") != null
						&& "Success".equals(jsonObject.getString("status"))) {
					returnString = "Success";
				} else {
					// A reply without "Success" returns its "error" field. If that key is missing,
					// getString throws and the catch returns "操作失败".
					returnString = jsonObject.getString("error");
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
			returnString = "操作失败";
		}
		return returnString;
	}

	/**
	 * 自定义Adapter
	 */
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		/**
		 * The adapter's own list; getView, the click listeners and the removal after a successful
		 * request all index into it.
		 */
		public List<Map<String, String>> mList;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * 设置Adapter数据
		 */
		public void appendToList(List<Map<String, String>> list) {
			// A null list adds nothing and skips the change notification.
			if (list == null) {
				return;
			}
			mList.addAll(list);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder customViewHolder = null;
			// A new row inflates the item layout and keeps its child views in a holder on the
			// view's tag; a reused row takes them back from the tag.
			if (convertView == null) {
				customViewHolder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.more_circle_item,
						null);
				customViewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				customViewHolder.userCompanyNameTextView = (TextView) convertView.findViewById(R.id.userCompanyNameTextView);
				customViewHolder.dutiesTextView = (TextView) convertView.findViewById(R.id.dutiesTextView);
				customViewHolder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
				customViewHolder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
				customViewHolder.addImageButton = (ImageButton) convertView.findViewById(R.id.addImageButton);
				customViewHolder.deleteImageButton = (ImageButton) convertView.findViewById(R.id.deleteImageButton);
				customViewHolder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
				convertView.setTag(customViewHolder);
			} else {
				customViewHolder = (CustomViewHolder) convertView.getTag();
			}

			Map<String, String> itemMap = mList.get(position);
			if (itemMap != null) {
				customViewHolder.nameTextView.setText(itemMap.get("userName"));// 用户名
				
				customViewHolder.dateTextView.setText(itemMap.get("createDate"));// 时间
				
				String msgString = null;
				// When StringUtil.isEmpty holds for both address and industry, they are joined
				// with a comma. Otherwise the first of the two for which it holds is used alone,
				// and if it holds for neither, msgString stays null.
				if (StringUtil.isEmpty(itemMap.get("userAddress")) && StringUtil.isEmpty(itemMap.get("userCompanyIndustryName"))){
					msgString = itemMap.get("userAddress") + "," + itemMap.get("userCompanyIndustryName");
				} else {
					if (StringUtil.isEmpty(itemMap.get("userAddress"))){
						msgString = itemMap.get("userAddress");
					}else if(StringUtil.isEmpty(itemMap.get("userCompanyIndustryName"))){
						msgString = itemMap.get("userCompanyIndustryName");
					}
				}	
				// When StringUtil.isEmpty holds for the result, it is shown in square brackets;
				// otherwise the text is cleared so a reused row shows nothing stale.
				if (StringUtil.isEmpty(msgString)){
					msgString = "[" + msgString + "]";
					customViewHolder.msgTextView.setText(msgString);
				} else {
					customViewHolder.msgTextView.setText("");
				}
				
				String dutiesString = null;
				// Built the same way as the address line, with department and duties joined by a
				// space.
				if (StringUtil.isEmpty(itemMap.get("department")) && StringUtil.isEmpty(itemMap.get("duties"))){
					dutiesString = itemMap.get("department") + " " + itemMap.get("duties");
				} else {
					if (StringUtil.isEmpty(itemMap.get("department"))){
						dutiesString = itemMap.get("department");
					}else if(StringUtil.isEmpty(itemMap.get("duties"))){
						dutiesString = itemMap.get("duties");
					}
				}
				if (StringUtil.isEmpty(dutiesString)){
					customViewHolder.dutiesTextView.setText(dutiesString);
				} else {
					customViewHolder.dutiesTextView.setText("");
				}
				
				if (StringUtil.isEmpty(itemMap.get("userCompanyName"))){
					customViewHolder.userCompanyNameTextView.setText(itemMap.get("userCompanyName"));
				} else {
					customViewHolder.userCompanyNameTextView.setText("");
				}
				
				String imageString = null;
				// The head URL is the configured "url" prefix plus the item's path; otherwise it
				// stays null and loadImageByList falls back to the default drawable.
				if (StringUtil.isEmpty(itemMap.get("userHeadPath"))) {
					imageString = ConfigUtil.getString("url") + itemMap.get("userHeadPath");
				}
				loadImageByList(imageString, customViewHolder.headImageView, R.drawable.user_photo_df);
				// The tag packs "id,position" for the click handler; for example "17,3" is split
				// into id "17" and list index 3.
				customViewHolder.addImageButton.setTag(itemMap.get("id") + "," + position);
				customViewHolder.addImageButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String string = v.getTag().toString();
						String[] stringArray = string.split("[,]");
						// Passes 0 so the network check runs, and 1 to accept the request.
						agreedRequestByThread(0, stringArray[0], Integer.parseInt(stringArray[1]), 1);
					}
				});
				
				customViewHolder.deleteImageButton.setTag(itemMap.get("id") + "," + position);
				customViewHolder.deleteImageButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String string = v.getTag().toString();
						String[] stringArray = string.split("[,]");
						// Same as the accept handler, but passes 2, which sends the reject
						// request.
						agreedRequestByThread(0, stringArray[0], Integer.parseInt(stringArray[1]), 2);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Shows the image at url, or the default drawable when url is null or blank or loadImage
	 * returns no bitmap. The callback sets the bitmap if loadImage delivers it later and the row
	 * still shows url.
	 */
	private void loadImageByList(String url, final ImageView imageView,
			int defaultImageResId) {
		// 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
		imageView.setTag(url);
		// A null or blank URL skips the loader and goes straight to the default image.
		if (url != null && !"".equals(url.trim())) {
			Bitmap bitmap = imageLoader.loadImage(url,
					CommonUtil.Deal_Cache_File_Path,
					new ImageLoader.BitmapCallback() {
						public void loadBitmapByFirst(Bitmap bitmap) {
							if (bitmap != null && url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// The default drawable is decoded once and then shared through the loader cache
				// under the key "defaultImage", so later rows reuse that bitmap.
				boolean isExists = false;
				bitmap = imageLoader
						.getBitmapFromCache("defaultImage");
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if (!isExists) {
					bitmap = BitmapFactory.decodeResource(this.getResources(),
							defaultImageResId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage",
							bitmap);
				}
			}
		} else {
			boolean isExists = false;
			Bitmap bitmap = imageLoader
					.getBitmapFromCache("defaultImage");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(this.getResources(),
						defaultImageResId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage",
						bitmap);
			}
		}
	}
	
	/**
	 * 自定义ViewHolder
	 */
	private static class CustomViewHolder {
		TextView nameTextView;
		TextView userCompanyNameTextView;
		TextView dutiesTextView;
		TextView msgTextView;
		TextView dateTextView;
		ImageButton addImageButton;
		ImageButton deleteImageButton;
		ImageView headImageView;
	}

	/**
	 * Handles only the back key here and passes every other key to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("dealCircleCount", dealCircleCount);
			setResult(Activity.RESULT_OK, intent);
			activity.finish();
			keyDown = true;
		} else {
			keyDown = super.onKeyDown(keyCode, event);
		}
		return keyDown;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the Umeng analytics session for this screen; the matching onPause call ends it.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
