/*
 * Runs a background task on its own thread and reports to a Handler in the style of AsyncTask. run
 * posts the pre-execute callback, calls doInBackground on this thread, then posts the post-execute
 * callback with the result. doPublishProgress posts progress values the same way. The callbacks
 * are optional and are looked up only when each posted Runnable runs, so they should be set before
 * start.
 */
package cn.dornevan.client.common;

import android.os.Handler;

/**
 * 
 * 提供与{@link android.os.AsyncTask}相似的对任务进度处理的方法。
 * 
 */
public class BaseThread extends Thread {
	private Handler handler;
	private Object[] params;
	private Object result;
	private DoInBackground doInBackground;
	private OnPreExecute onPreExecute;
	private OnPostExecute onPostExecute;
	private OnProgressUpdate onProgressUpdate;

	/**
	 * 
	 * @param handler
	 *            传的消息用来以后执行的操作
	 * @param doInBackground
	 *            执行的后台操作
	 * @param params
	 *            用来传给后台操作的参数
	 */
	public BaseThread(Handler handler, DoInBackground doInBackground,
			Object... params) {
		this.handler = handler;
		this.doInBackground = doInBackground;
		this.params = params;
	}

	public void setOnPreExecute(OnPreExecute onPreExecute) {
		this.onPreExecute = onPreExecute;
	}

	public void setOnPostExecute(OnPostExecute onPostExecute) {
		this.onPostExecute = onPostExecute;
	}

	public void setOnProgressUpdate(OnProgressUpdate onProgressUpdate) {
		this.onProgressUpdate = onProgressUpdate;
	}

	@Override
	public void run() {
		// 不能在子线程里设置Handler，会抛异常：
		// java.lang.RuntimeException: Can't create handler inside thread that
		// has not called Looper.prepare()
		// 但可以在子线程里调用拥有所在线程Handler的方法
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Because it is posted instead of called, onPreExecute runs on the handler's
				// thread and may still be waiting while doInBackground is already running. It
				// still runs before onPostExecute, since both go through the same queue in order.
				if (onPreExecute != null) {
					onPreExecute.onPreExecute();
				}
			}
		});

		// If doInBackground throws, the thread ends and no post-execute runnable is posted.
		result = doInBackground.doInBackground(params);

		handler.post(new Runnable() {

			@Override
			public void run() {
				if (onPostExecute != null) {
					onPostExecute.onPostExecute(result);
				}
			}
		});
	}

	/**
	 * Can be called from doInBackground or any other thread. The values are captured in the final
	 * array and delivered in call order on the handler's thread.
	 */
	public void doPublishProgress(final Object... values) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (onProgressUpdate != null) {
					onProgressUpdate.onProgressUpdate(values);
				}
			}
		});
	}

	/**
	 * 
	 * 模拟在 {@link android.os.AsyncTask#onProgressUpdate}方法内调用
	 * {@link android.os.AsyncTask#publishProgress}方法，
	 * 更新任务当前的进度以更新UI界面等操作的方法 ,可以在
	 * {@link cn.dornevan.client.common.BaseThread.OnProgressUpdate}中处理任务进度
	 */
	public interface OnProgressUpdate {
		public void onProgressUpdate(Object... values);
	}

	/**
	 * 模拟 {@link android.os.AsyncTask#doInBackground} 方法，任务要执行的主要操作
	 */
	public interface DoInBackground {
		public Object doInBackground(Object... params);
	}

	/**
	 * 模拟{@link android.os.AsyncTask#onPostExecute}方法
	 */
	public interface OnPostExecute {
		/**
		 * 
		 * @param result
		 *            ：{@link android.os.AsyncTask#doInBackground}的返回值
		 */
		public void onPostExecute(Object result);
	}

	/**
	 * 模拟 {@link android.os.AsyncTask#onPreExecute}方法
	 */
	public interface OnPreExecute {
		public void onPreExecute();
	}
}
