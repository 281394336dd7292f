/*
 * A Handler that owns at most one progress dialog and one alert dialog, and shows toasts, all
 * driven by messages. The public show, close and toast methods only pack their arguments into a
 * Message bundle and send it, so they can be called from any thread. handleMessage then reads the
 * bundle on the handler's own looper thread and builds, shows or dismisses the dialog there. The
 * two dialog fields are the shared state: a show message replaces the current dialog, and a close
 * message dismisses it and clears the field. Alert button clicks go to the listener set with
 * setOnAlertDialogButton.
 */
package cn.dornevan.client.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dornevan.client.activity.R;

/**
 * 用来显示进度对话框，提示框和吐司类。
 * <p>
 * 可以通过比如发送对应在消息开关的消息信息，让handler处理这个消息，比如要显示一个对话框，吐司等等，发送消息后，
 * 然后handler收到消息后就会处理相对应的操作，关闭类似关闭，然后显示类似显示。
 * <p>
 * <b>各消息的开关</b><br>
 * {@link #SHOW_ALERT_DIALOG }/{@link #CLOSE_ALERT_DIALOG}<br>
 * {@link #SHOW_PROGRESS_DIALOG }/{@link #CLOSE_PROGRESS_DIALOG}<br>
 * {@link #TOAST_MESSAGE }<br>
 * 
 * 
 */
public class BaseHandler extends Handler {
	/** 用于显示和关闭进度对话框的消息开关 */
	public static final int SHOW_PROGRESS_DIALOG = -2, CLOSE_PROGRESS_DIALOG = -3;
	/** 用于显示和关闭普通警告对话框的消息开关 */
	public static final int SHOW_ALERT_DIALOG = -4, CLOSE_ALERT_DIALOG = -5;
	/** 用于显示吐司类的消息开关 */
	public static final int TOAST_MESSAGE = -1;

	/** 用于进度对话框 */
	private Dialog dialog;
	/** 用于普通警告的对话框 */
	private Dialog alertDialog;
	/** 为警告对话框按钮设置的监听器，主要为确定/取消按钮等 */
	private OnAlertDialogButton onAlertDialogButton;

	/** 要显示提示消息的上下文 */
	// 在使用Context进行引用的时候可以通过引用应用级的上下文解决单例造成内存泄露的问题
	private Context context;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public BaseHandler(Context context) {
		// The implicit Handler() superconstructor binds this handler to the looper of the
		// constructing thread, so it has to be created on a thread that has one, normally the UI
		// thread.
		this.context = context;
	}

	public void handleMessage(Message msg) {

		// Codes other than the five constants match no case and pass straight to super, so
		// subclasses can use other what values for their own messages.
		switch (msg.what) {

		// 显示假进度条对话框
		case SHOW_PROGRESS_DIALOG:
			String content = msg.getData().getString("content");
			// getBoolean returns false when the key is absent, so a hand-built message without it
			// gives a dialog that cannot be cancelled.
			boolean cancelable = msg.getData().getBoolean("cancelable");
			// 已显示的进度对话框先关闭，否则它的引用丢失后再也关不掉
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = createProgressDialog(content);
			dialog.setCancelable(cancelable);
			dialog.show();
			break;
		// 关闭假进度条对话框
		case CLOSE_PROGRESS_DIALOG:
			// Closing when nothing is shown does nothing, so extra close messages are harmless.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			break;
		case TOAST_MESSAGE:
			String message = msg.getData().getString("message");
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			break;
		case SHOW_ALERT_DIALOG:
			String title = msg.getData().getString("title");
			message = msg.getData().getString("message");
			cancelable = msg.getData().getBoolean("cancelable");
			String submit = msg.getData().getString("submit");
			String cancel = msg.getData().getString("cancel");

			// As with the progress dialog, the previous alert is dismissed before its reference is
			// overwritten.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			alertDialog = createAlertDialog(title, message, submit, cancel);
			alertDialog.setCancelable(cancelable);
			alertDialog.show();
			break;
		case CLOSE_ALERT_DIALOG:
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			break;
		}
		super.handleMessage(msg);
	}

	/**
	 * 创建进度对话框
	 * 
	 * @param content
	 *            ：对话框显示的信息
	 * @return
	 */
	private Dialog createProgressDialog(String content) {
		Dialog mProgressDialog = new Dialog(context, R.style.custom_dialog);
		// requestWindowFeature has to come before setContentView, or the platform throws; the
		// layout must contain a TextView with id textView.
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog.setContentView(R.layout.custom_progressbar);
		TextView mProgressText = (TextView) mProgressDialog
				.findViewById(R.id.textView);
		mProgressText.setText(content);
		return mProgressDialog;
	}

	/**
	 * 通过发送消息来发送吐司消息
	 * 
	 * @param message
	 *            弹出提示性消息
	 */
	public void sendToastMessage(String message) {
		// getData creates the bundle on first use, so values can be put straight into it.
		Message msg = new Message();
		msg.what = TOAST_MESSAGE;
		msg.getData().putString("message", message);
		this.sendMessage(msg);
	}

	/**
	 * 通过发送消息来显示进度对话框
	 * 
	 * @param content
	 *            对话框显示的提示信息
	 * @param cancelable
	 *            能否取消这个对话框 false为不能，true为能
	 */
	public void showProgressDialog(String content, boolean cancelable) {
		Message msg = new Message();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.getData().putString("content", content);
		msg.getData().putBoolean("cancelable", cancelable);
		this.sendMessage(msg);
	}

	/**
	 * 通过发送消息来关闭进度对话框
	 */
	public void closeProgressDialog() {
		Message msg = new Message();
		msg.what = CLOSE_PROGRESS_DIALOG;
		this.sendMessage(msg);
	}

	private Dialog createAlertDialog(String title, String message,
			String submitStr, String cancelStr) {
		final Dialog mAlertDialog = new Dialog(context, R.style.custom_dialog);
		mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlertDialog.setContentView(R.layout.tishikuang);

		TextView titleTextView = (TextView) mAlertDialog
				.findViewById(R.id.titleTextView);
		titleTextView.setText(title);

		TextView messageTextView = (TextView) mAlertDialog
				.findViewById(R.id.messageTextView);
		messageTextView.setText(message);

		Button ok = (Button) mAlertDialog.findViewById(R.id.button_enter);
		// The listener field is read when a button is clicked, not when the dialog is built, so it
		// must be set by the time of a click. The buttons do not dismiss the dialog; that is left
		// to the listener or to closeAlertDialog.
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAlertDialogButton.onOkClick(v);
			}
		});
		ok.setText(submitStr);

		Button cancel = (Button) mAlertDialog.findViewById(R.id.button_quxiao);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAlertDialogButton.onCancelClick(v);
			}
		});
		cancel.setText(cancelStr);
		return mAlertDialog;
	}

	/**
	 * 为Alert对话框按钮添加监听器。
	 * 
	 * @param onAlertDialogButton
	 */
	public void setOnAlertDialogButton(OnAlertDialogButton onAlertDialogButton) {
		this.onAlertDialogButton = onAlertDialogButton;
	}

	/**
	 * 显示Alert对话框。
	 * 
	 * @param title
	 *            ：对话框的标题
	 * @param message
	 *            ：对话框显示给用户的消息
	 * @param submit
	 *            ：确定按钮的提示文字或消息
	 * @param cancel
	 *            ：取消按钮的提示文字或消息
	 * @param cancelable
	 *            ：是否可以点返回键取消对话框，true为可以，false为不可以
	 */
	public void showAlertDialog(String title, String message, String submit,
			String cancel, boolean cancelable) {
		// The bundle keys here must match the ones handleMessage reads, or the dialog shows null
		// text.
		Message msg = new Message();
		msg.what = SHOW_ALERT_DIALOG;
		msg.getData().putString("title", title);
		msg.getData().putString("message", message);
		msg.getData().putString("submit", submit);
		msg.getData().putString("cancel", cancel);
		msg.getData().putBoolean("cancelable", cancelable);
		this.sendMessage(msg);
	}

	/**
	 * 关闭AlertDialog对话框
	 */
	public void closeAlertDialog() {
		Message msg = new Message();
		msg.what = CLOSE_ALERT_DIALOG;
		this.sendMessage(msg);
	}

	/**
	 * 用来实现对包含取消/确定按钮的AlertDialog对话框进行监听
	 */
	public interface OnAlertDialogButton {
		/**
		 * 对话框的取消按钮事件
		 * 
		 * @param view
		 */
		public void onCancelClick(View view);

		/**
		 * 对话框的确定按钮事件
		 * 
		 * @param view
		 */
		public void onOkClick(View view);
	}
}
