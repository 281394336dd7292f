/*
 * Shows pick-lists and a text-entry dialog, writes the user's choice into a caller's TextView, and
 * passes it to ExecuteInterface on a worker thread behind a progress dialog. Call init before any
 * show method. Each show method builds its dialog and then posts messages to CustomHandler, which
 * fills in the title and list. Picking a parent may load a child list through ChildDataInterface
 * and open a second dialog. Views, selections and staged text live in shared fields, so the most
 * recent dialog's views replace earlier ones.
 */
package cn.dornevan.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dornevan.client.activity.R;
import cn.dornevan.client.common.BaseHandler;

import java.util.List;
import java.util.Map;

/**  
 * @Title: CustomAlert.java
 * @Package cn.dornevan.client.util
 * @Description: 自定义列表
 */
public class CustomAlert {

	/**
	 * Owns the dialogs, adapters and handler created here.
	 */
	private Activity activity;
	
	/**
	 * Used by both showParentCustomDialog and showCustomDialog; the last one shown is the one
	 * dismissed.
	 */
	private AlertDialog parentDialog;
	private AlertDialog childDialog;
	/**
	 * Text-entry dialog built by showEditCustomDialog.
	 */
	private Dialog dialog;
	
	/**
	 * Point at the views of the most recently shown dialog; opening the child dialog replaces the
	 * parent's references.
	 */
	private TextView titleTextView;
	private EditText contentEditText;
	private Button cancelButton;
	private Button button_cancel;
	private Button enterButton;
	private ListView listView;
	private TextView mTextView;
	private SimpleAdapter adapter;
	/**
	 * Every view update after a dialog is shown goes through this handler.
	 */
	private CustomHandler handler;
	private ChildDataInterface childDataInterface;
	
	/**
	 * Empty messages carry no data, so title and content are staged here before SET_TITLE_TEXT or
	 * SET_TEXT is sent, and are read when the handler runs.
	 */
	private String title;
	private String content;
	private String parentString;
	/**
	 * Title of the child dialog, or the prefilled text in the edit dialog.
	 */
	private String childString;
	private String childId;
	private String childName;
	private String parentId;
	private String parentName;
	
	/**
	 * Each entry is read by the keys "id" and "name"; "name" is what each row shows.
	 */
	private List<Map<String, String>> parentList;
	private List<Map<String, String>> childList;
	
	private ExecuteInterface executeInterface;
	
	/**
	 * Only stores its arguments; nothing is shown until a show method is called.
	 */
	public void init(Activity activity,List<Map<String, String>> parentList,TextView mTextView,String parentString,String childString,ChildDataInterface childDataInterface,ExecuteInterface executeInterface) {
		this.parentList=parentList;
		this.mTextView=mTextView;
		this.activity=activity;
		this.handler=new CustomHandler(activity);
		this.childDataInterface=childDataInterface;
		this.executeInterface=executeInterface;
		this.parentString=parentString;
		this.childString=childString;
	}
	
	/**
	 * Runs on a worker thread; ids and names are null for levels that were not chosen.
	 */
	public interface ExecuteInterface{
		public void execute(String parentId,String parentName,String childId,String childName);
	}
	
	/**
	 * Called on a worker thread, so it may block, for example on a network call.
	 */
	public interface ChildDataInterface{
		public List<Map<String, String>> getChildList(String parentId);
	}
	
	/**
	 * 显示父类列表
	 */
	public void showParentCustomDialog() {
		// The dialog is shown before its window gets the custom layout, so that layout replaces
		// the one the AlertDialog installs.
		parentDialog = new AlertDialog.Builder(activity).create();
		parentDialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		parentDialog.show();
		Window window = parentDialog.getWindow();
		// 设置窗口里的内容
		window.setContentView(R.layout.custom_list_alert);
		titleTextView = (TextView)window.findViewById(R.id.titleTextView);
		listView = (ListView)window.findViewById(R.id.listView);
		button_cancel=(Button) window.findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parentDialog.dismiss();
			}
		});
		
		title=parentString;
		// Messages are handled in the order they are sent, so the title is set before the list is
		// filled.
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);
		handler.sendEmptyMessage(CustomHandler.SET_PARENT_LISTVIEW);
		
	}
	
	/**
	 * 显示子类列表
	 */
	private void showChildCustomDialog() {
		// Reached only through SHOW_CHILD_CUSTOM_DIALOG, after childList is loaded.
		childDialog = new AlertDialog.Builder(activity).create();
		childDialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		childDialog.show();
		Window window = childDialog.getWindow();
		// 设置窗口里的内容
		window.setContentView(R.layout.custom_list_alert);
		titleTextView = (TextView)window.findViewById(R.id.titleTextView);
		listView = (ListView)window.findViewById(R.id.listView);
		button_cancel=(Button) window.findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				childDialog.dismiss();
			}
		});
		title=childString;
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);
		handler.sendEmptyMessage(CustomHandler.SET_CHILD_LISTVIEW);
		
	}

	private void setParentListView(){
		// Binds each map's "name" value to the row's textView.
		adapter=new SimpleAdapter(activity,parentList,
				R.layout.custom_list_alert_item,new String[] { "name" }, new int[] {R.id.textView});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// arg2 is the clicked row's index in parentList.
				parentDialog.dismiss();
				parentId=parentList.get(arg2).get("id");
				parentName=parentList.get(arg2).get("name");
				content=parentName;
				handler.sendEmptyMessage(CustomHandler.SET_TEXT);
				// An id of "-1" means the parent has no child level, so execute runs at once with
				// no child id or name.
				if ("-1".equals(parentId)) {
					handler.showProgressDialog("正在查询中...", true);
					// The child fields are cleared so that execute receives no stale child from an
					// earlier pick.
					new Thread(new Runnable() {
						@Override
						public void run() {
							childId=null;
							childName=null;
							executeInterface.execute(parentId, parentName, childId, childName);
							handler.closeProgressDialog();
						}
					}).start();
				}else if (parentId!=null&&!"".equals(parentId.trim())) {
					handler.showProgressDialog("正在查询中...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// childList is assigned before the message is sent, so the child
							// dialog reads the loaded list.
							childList=childDataInterface.getChildList(parentId);	
							handler.sendEmptyMessage(CustomHandler.SHOW_CHILD_CUSTOM_DIALOG);
							handler.closeProgressDialog();
						}
					}).start();
				}
			}
		});
		
	}
	
	private void setChildListView(){
		adapter=new SimpleAdapter(activity,childList,
				R.layout.custom_list_alert_item,new String[] { "name" }, new int[] {R.id.textView});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				 childDialog.dismiss();
				 childId=childList.get(arg2).get("id");
				 childName=childList.get(arg2).get("name");
				 // For parent "A" and child "B" the text becomes "A-B"; a child id of "-1" leaves
				 // just "A".
				 content=parentName+"-"+childName;
				 if ("-1".equals(childId)) {
					 content=parentName;
				 }
				 handler.sendEmptyMessage(CustomHandler.SET_TEXT);
				 handler.showProgressDialog("正在查询中...", true);
				 new Thread(new Runnable() {
					@Override
					public void run() {
						 executeInterface.execute(parentId, parentName, childId, childName);
						 handler.closeProgressDialog();
					}
				 }).start();
			}
		});
	}
	
	/**
	 * 显示自定义弹出框
	 */
	public void showCustomDialog() {
		// Single-level variant: picking a row runs execute with no child lookup.
		parentDialog = new AlertDialog.Builder(activity).create();
		parentDialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		parentDialog.show();
		Window window = parentDialog.getWindow();
		// 设置窗口里的内容
		window.setContentView(R.layout.custom_list_alert);
		titleTextView = (TextView)window.findViewById(R.id.titleTextView);
		listView = (ListView)window.findViewById(R.id.listView);
		button_cancel=(Button) window.findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parentDialog.dismiss();
			}
		});
		
		title=parentString;
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);
		handler.sendEmptyMessage(CustomHandler.SET_LISTVIEW);
	}

	/**
	 * Same list as the parent dialog, but execute gets null child values.
	 */
	private void setListView(){
		adapter=new SimpleAdapter(activity,parentList,
				R.layout.custom_list_alert_item,new String[] { "name" }, new int[] {R.id.textView});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				parentDialog.dismiss();
				parentId=parentList.get(arg2).get("id");
				parentName=parentList.get(arg2).get("name");
				content=parentName;
				handler.sendEmptyMessage(CustomHandler.SET_TEXT);
				if (parentId!=null&&!"".equals(parentId.trim())) {
					handler.showProgressDialog("正在查询中...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							executeInterface.execute(parentId, parentName, null, null);
							handler.closeProgressDialog();
						}
					}).start();
				}
			}
		});
	}
	
	/**
	 * 编辑框弹出框
	 */
	public void showEditCustomDialog(int inputType) {
		// The title feature must be removed before setContentView, because window features cannot
		// change after content is added.
		dialog = new Dialog(activity,R.style.custom_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示系统标题栏
		dialog.setContentView(R.layout.dialog_edittext);
		dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		dialog.show();
		titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
		contentEditText = (EditText)dialog.findViewById(R.id.contentEditText);
		// inputType uses the EditText input-type flags, for example a number-only keyboard.
		contentEditText.setInputType(inputType);
		contentEditText.setSingleLine(false);
		enterButton = (Button)dialog.findViewById(R.id.enterButton);
		cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
		
		// parentString becomes the title, and childString is used later as the prefilled text.
		title=parentString;
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);
		handler.sendEmptyMessage(CustomHandler.SET_EDIT_CUSTOM_DIALOG);
	}

	private void setEditCustomDialog(){
		// Prefilled text puts the cursor at its end; for "abc" the selection is 3.
		if (childString!=null&&!"".equals(childString.trim())) {
			contentEditText.setText(childString);
			contentEditText.setSelection(childString.length());
		}
		
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Click handlers run on the UI thread, so the TextView is set directly. Blank
				// input leaves it unchanged, but execute still runs with that text.
				parentName = contentEditText.getText().toString();
				if (parentName!=null&&!"".equals(parentName.trim())) {
					mTextView.setText(parentName);
				}
				handler.showProgressDialog("正在查询中...", true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						executeInterface.execute(null, parentName, null, null);
						handler.closeProgressDialog();
					}
				}).start();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Inner class, so it reads and writes CustomAlert's fields directly; each code picks one UI
	 * step.
	 */
	private class CustomHandler extends BaseHandler{
		
		public static final int SET_TEXT=0x001;
		public static final int SET_TITLE_TEXT=0x002;
		public static final int SET_PARENT_LISTVIEW=0x003;
		public static final int SET_CHILD_LISTVIEW=0x004;
		public static final int SHOW_CHILD_CUSTOM_DIALOG=0x005;
		public static final int SET_LISTVIEW=0x006;
		public static final int SET_EDIT_CUSTOM_DIALOG=0x007;
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes not listed here are ignored.
			switch (msg.what) {
			case SET_TEXT:
				mTextView.setText(content);
				break;
			case SET_TITLE_TEXT:
				titleTextView.setText(title);
				break;
			case SET_CHILD_LISTVIEW:
				setChildListView();
				break;
			case SHOW_CHILD_CUSTOM_DIALOG:
				showChildCustomDialog();
				break;
			case SET_PARENT_LISTVIEW:
				setParentListView();
				break;
			case SET_LISTVIEW:
				setListView();
				break;
			case SET_EDIT_CUSTOM_DIALOG:
				setEditCustomDialog();
				break;
			}
		}
		
	}

}
