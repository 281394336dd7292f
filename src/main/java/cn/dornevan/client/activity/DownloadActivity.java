/*
 * Downloads the file at the URL given in the apkUrl extra into the external storage root, showing
 * a progress bar and percentage, then opens the file with the Android package installer type. A
 * worker thread runs FileDownloader and reports each downloaded size as a message to MsgHandler,
 * which updates the views and starts the install intent.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dornevan.client.util.download.DownloadProgressListener;
import cn.dornevan.client.util.download.FileDownloader;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DownloadActivity extends Activity {
    /**
     * Message codes: -1 reports a failure and 1 carries a downloaded size.
     */
    protected static final int GET_FILE_SIZE_FAIL = -1;
    protected static final int DOWNLOAD_FILE_SIZE = 1;
	private Activity activity = this;
	private CustomApplication application;
    private String apkUrl;
    private ProgressBar progressBar;
    private TextView resultView;
    
    /**
     * Created while the activity is constructed, so its messages are handled on the thread that
     * built the activity.
     */
    private Handler handler = new MsgHandler();
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        application = (CustomApplication) activity.getApplication(); 
  		application.addActivity(activity);
  		
        setContentView(R.layout.download);
        
        apkUrl = this.getIntent().getExtras().getString("apkUrl");
        Log.i("VersionActivity", "apkUrl:" + apkUrl);
        progressBar = (ProgressBar) findViewById(R.id.downloadbar);
        resultView = (TextView) findViewById(R.id.result);
        // Downloads only when external storage is mounted; otherwise a toast is shown and nothing
        // is fetched.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        download(apkUrl, Environment.getExternalStorageDirectory());
        }
        else {
        	Toast.makeText(this, "内存卡已满或写保护!", Toast.LENGTH_LONG).show();
        }
        
    }

    /**
     * 下载文件
     */
    private void download(final String path, final File saveDir) {
    	new Thread(new DownloadThread(path, saveDir)).start();
    }
    
    private class DownloadThread implements Runnable {

    	private String path;
    	private File saveDir;
    	
    	public DownloadThread (String path, File saveDir) {
    		this.path = path;
    		this.saveDir = saveDir;
    	}
    	
    	@Override
		public void run() {
			try {
				// 实例化一个文件下载器
				FileDownloader loader = new FileDownloader(DownloadActivity.this, path, saveDir, 3);
				// 设置进度条的最大刻度为文件的长度
				progressBar.setMax(loader.getFileSize()); 

				loader.download(new DownloadProgressListener() {
					@Override
					public void onDownloadSize(int size) {// 可以实时得到文件下载的长度
						// Each reported size travels in the message bundle under the key size.
						Message msg = new Message();
						msg.what = DOWNLOAD_FILE_SIZE;
						msg.getData().putInt("size", size);
						handler.sendMessage(msg);
					}
				});
   	        }
			   catch(Exception e){
			   		// Any exception thrown while creating the downloader or downloading becomes a
			   		// single failure message.
			   		Message msg = new Message();
			   		msg.what = GET_FILE_SIZE_FAIL;
			   		handler.sendMessage(msg);
			   }
		}
	}
    
    /**
     * 更新界面
     */
	private class MsgHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWNLOAD_FILE_SIZE:
					int size = msg.getData().getInt("size");
					progressBar.setProgress(size); //设置进度条的当前位置 
					// Percent shown, truncated toward zero: for example 512 of 2048 gives 0.25,
					// which is shown as 25%.
					float num = (float)progressBar.getProgress()/progressBar.getMax();
					int result = (int)(num * 100); //计算进度
					resultView.setText(result+ "%");
					// Completion is when progress reaches the maximum; the file name is the last
					// segment of apkUrl appended to the external storage root.
					if(progressBar.getProgress()==progressBar.getMax()){ //下载完成 
						Toast.makeText(DownloadActivity.this, "下载成功",Toast.LENGTH_LONG).show();
						String fileName = Environment.getExternalStorageDirectory() + "/" + new File(apkUrl).getName();
						Toast.makeText(DownloadActivity.this, "fileName:" + fileName,Toast.LENGTH_LONG).show();
						Intent intent = new Intent(Intent.ACTION_VIEW); 
			            intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive"); 
			            DownloadActivity.this.startActivity(intent);
					}
					break;
				case GET_FILE_SIZE_FAIL :
					   Toast.makeText(DownloadActivity.this, "网络连接失败！请检查您的网络是否通畅...", Toast.LENGTH_LONG).show();
					   break;
			}
		}
	}
    
    /**
     * The analytics resume and pause calls are paired in onResume and onPause.
     */
    @Override  
	protected void onResume() {   
	    super.onResume();   
	    MobclickAgent.onResume(activity);   
	} 
	
	@Override  
	protected void onPause() {   
	    super.onPause();   
    	MobclickAgent.onPause(activity);  
	} 
}
