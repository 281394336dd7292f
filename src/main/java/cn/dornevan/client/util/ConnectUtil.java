package cn.dornevan.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.provider.Settings;
import android.util.Log;

import cn.dornevan.client.activity.MainActivity;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

/**  
 * @Title: ConnectUtil.java
 * @Package cn.dornevan.client.util
 * @Description: 链接工具类
 */
public class ConnectUtil {

	public final static String TAG="ConnectUtil";
	
	/**
	 * 根据网络和代理选择网络链接
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static HttpURLConnection requestHttpURLConnectionByNetOrWap(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn;
		String proxyHost = Proxy.getDefaultHost();
		// A non-null default host means a system proxy is set, and the request is routed through
		// it as an HTTP proxy.
		if (proxyHost != null) {// WAP接入
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
			conn = (HttpURLConnection) url.openConnection(proxy);
		} else {// NET接入
			conn = (HttpURLConnection) url.openConnection();
		}
		// The connection is configured but not yet connected; callers set the method and headers
		// before anything is sent.
		return conn;		
	}
	
	/**
	 * 开启Get连接
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static HttpURLConnection openGETConnection(String path) throws Exception {
		HttpURLConnection conn=requestHttpURLConnectionByNetOrWap(path);
		conn.setRequestMethod("GET");
		// Only the connect phase is bounded to 5 seconds; reads use the connection's default
		// timeout.
		conn.setConnectTimeout(5000);
		return conn;
	}
	/**
	 * 开启Post连接
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static HttpURLConnection openPOSTConnection(String path,byte[] param) throws Exception {
		HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);
		conn.setConnectTimeout(5000);
		conn.setDoOutput(true);
		conn.setUseCaches(false); 
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection","Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		// The length counts the bytes of the already encoded body, not characters.
		conn.setRequestProperty("Content-Length", String.valueOf(param.length));
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// getOutputStream opens the connection and sends the headers, so every setRequestProperty
		// above must come before it, and setDoOutput(true) is needed for the call to be allowed.
		DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());  
		outStream.write(param);
		outStream.flush();
		return conn;
	}
	/**
	 * 开启带Session的Post连接
	 * @param path
	 * @param param
	 * @param jsessionid
	 * @return
	 * @throws Exception
	 */
	public static HttpURLConnection openPOSTConnection(String path,byte[] param,String jsessionid) throws Exception {
		HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);
		conn.setConnectTimeout(5000);
		conn.setDoOutput(true);
		conn.setUseCaches(false); 
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection","Keep-Alive");
		conn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Length", String.valueOf(param.length));
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());  
		outStream.write(param);
		outStream.flush();
		return conn;
	}
	
	/**
	 * 从服务端获取数据 使用GET
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String getDataFromServerByGet(String path) throws Exception{
		Log.i(TAG,"path:"+path);
		String result=null;
		HttpURLConnection conn =openGETConnection(path);
		Log.i(TAG,"ResponseCode:"+conn.getResponseCode());
		// Any status other than 200 yields null; the code is only logged, not thrown.
		if (conn.getResponseCode() == 200) {
			InputStream inputStream = conn.getInputStream();
			result=IOUtil.inputStreamToString(inputStream,"UTF-8");
			Log.i(TAG,"result:"+result);
		}
		return result;
	}
	
	public static String getDataFromServerByGet(String path,String[] params,String[] paramValues) throws Exception{
		// path is a configuration key, resolved to a full URL before the query string is appended.
		String url=getRemotePath(path);
		url = appendParams(params, paramValues, url);
		return getDataFromServerByGet(url);
	}
    
	/**
	 * 从服务端获取数据 使用Post
	 * @param path 服务端请求路径
	 * @param param 请求参数
	 * @param jsessionid 服务端需求session
	 * @return
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String path,String param,String jsessionid) throws Exception{
		Log.i(TAG,"path:"+path);
		Log.i(TAG,"param:"+param);
		String result=null;
		// getBytes uses the default charset, and Content-Length is taken from these same bytes, so
		// multi-byte text keeps the header and body consistent.
		HttpURLConnection conn=openPOSTConnection(path,param.getBytes(),jsessionid);
		Log.i(TAG,"ResponseCode:"+conn.getResponseCode());
		if (conn.getResponseCode() == 200) {
			InputStream inputStream = conn.getInputStream();
			result=IOUtil.inputStreamToString(inputStream,"UTF-8");
			Log.i(TAG,"result:"+result);
		} 
		return result;
	}
	
	public static String getDataFromServerByPost(String path,String param) throws Exception{
		Log.i(TAG,"path:"+path);
		Log.i(TAG,"param:"+param);
		String result=null;
		HttpURLConnection conn=openPOSTConnection(path,param.getBytes());
		Log.i(TAG,"ResponseCode:"+conn.getResponseCode());
		if (conn.getResponseCode() == 200) {
			InputStream inputStream = conn.getInputStream();
			result=IOUtil.inputStreamToString(inputStream,"UTF-8");
			Log.i(TAG,"result:"+result);
		} 
		return result;
	}
	/**
	 * 从服务端获取数据 使用Post
	 * @param path 请求路径
	 * @param params 请求的参数
	 * @param paramValues 请求参数的值
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String path,String[] params,String[] paramValues,Context context) throws Exception{
		String url=getRemotePath(path);
		String param=buildParams(params,paramValues);
		SharedPreferences preferences=context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String jsessionid=preferences.getString("jsessionid",null);
		// Without a stored session id no request is made, and null is returned, the same as for a
		// non-200 reply.
		if (jsessionid==null||"".equals(jsessionid.trim())) {
			return null;
		}
		return getDataFromServerByPost(url,param,jsessionid);
	}
	
	/**
	 * 从目录者服务端获取数据 使用Post
	 * @param path 请求路径
	 * @param params 请求的参数
	 * @param paramValues 请求参数的值
	 * @return
	 * @throws Exception
	 */
	public static String getDataFromServerByPostByDirectory(String path,String[] params,String[] paramValues) throws Exception{
		String url=getRemotePathByDirectory(path);
		String param=buildParams(params,paramValues);
		return getDataFromServerByPost(url,param);
	}
	
	/**
	 * 获取目录者请求路径
	 * @param key
	 * @return
	 */
	public static String getRemotePathByDirectory(String key){
		StringBuilder requestUrl=new StringBuilder(ConfigUtil.getString("directory_url"));
		return requestUrl.append(ConfigUtil.getString(key)).toString();
	}
	
	/**
	 * 从服务端获取数据 使用Post
	 * @param path 请求路径
	 * @param params 请求的参数
	 * @param paramValues 请求参数的值
	 * @return
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String path,String[] params,String[] paramValues) throws Exception{
		String url=getRemotePath(path);
		String param=buildParams(params,paramValues);
		return getDataFromServerByPost(url,param);
	}
	
	/**
	 * 获取服务端请求路径
	 * @param key
	 * @return
	 */
	public static String getRemotePath(String key){
		// The base URL from "url" is joined directly to the value looked up for key, with no
		// separator added.
		StringBuilder requestUrl=new StringBuilder(ConfigUtil.getString("url"));
		return requestUrl.append(ConfigUtil.getString(key)).toString();
	}
	
	/**
	 * 通过值构建参数
	 * @param params
	 * @param paramValues
	 * @return
	 */
	public static String buildParams(String[] params,String[] paramValues) throws Exception{
		String param="";
		if (params!=null&&paramValues!=null) {
			for (int i = 0; i < params.length; i++) {
				// Values are URL-encoded as UTF-8 (null is sent as "null"); paramValues must be at
				// least as long as params.
				param+="&"+params[i]+"=";
				param+=URLEncoder.encode(String.valueOf(paramValues[i]), "UTF-8");
			}
			// Drops the leading separator: {"a","b"} with {"1","2"} gives "&a=1&b=2", then
			// "a=1&b=2". Null arrays give "".
			param=param.replaceFirst("&", "");
		}
		return param;
	}
	
	/**
	 * 通过值追加到路径上
	 * @param params
	 * @param paramValues
	 * @param url
	 * @return
	 */
	public static String appendParams(String[] params,String[] paramValues,String url) throws Exception{
		if (params!=null&&paramValues!=null) {
			for (int i = 0; i < params.length; i++) {
				url+="&"+params[i]+"=";
				url+=URLEncoder.encode(String.valueOf(paramValues[i]), "UTF-8");
			}
			url=url.replaceFirst("&", "?");
		}
		return url;
	}
	
	/**
	 * 判断当前WIFI、GPRS是否打开可用
	 * @param activity
	 * @return boolean
	 */
	public static boolean getNetWorkState(Activity activity) { 
        boolean netState = false;
        try {                                              
            ConnectivityManager connectivityManager 
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);                 
            NetworkInfo info=connectivityManager.getActiveNetworkInfo();
            if(info!=null){
                netState = connectivityManager.getActiveNetworkInfo()
                    .isAvailable();                    
            }
        } catch (Exception e) {                        
        }        
        return netState;
    }
	
	/**
	 * 判断网络连接是否可用
	 * 检查网络类型、网络的连接状态  
	 * @param activity
	 * @return true表示网络可用
	 */
	public static boolean netWorkStatus(final Activity activity){
		boolean netSataus = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=connectivityManager.getActiveNetworkInfo();
		if(info!=null){
			netSataus = connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		// The dialog does not block: false is returned at once and the user's choice is handled
		// later in the listeners. The dialog is built on the UI thread, whichever thread calls.
		if (!netSataus) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			AlertDialog.Builder builder  = new AlertDialog.Builder(activity).setTitle("没有可用的网络").setMessage("是否对网络进行设置？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener(){  
					public void onClick(DialogInterface dialog, int whichButton){  
							Intent mIntent = new Intent("/");  
							// Opens the wireless settings screen by explicit component, or by the
							// settings action where that component is missing or not exported; request
							// code 0 comes back to the calling activity's onActivityResult.
							ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");  
							mIntent.setComponent(comp);  
							mIntent.setAction("android.intent.action.VIEW");  
							try {
								activity.startActivityForResult(mIntent, 0);  		
							} catch (ActivityNotFoundException | SecurityException e) {
								activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
							}
					}  
				}).setNeutralButton("否", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Declining sends the user to MainActivity and closes the current
						// activity.
						Intent intent = new Intent(activity, MainActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}
				}).show();
				}
			});
		}
		return netSataus;
	}
	/**
	 * 判断网络连接是否可用
	 * 检查网络类型、网络的连接状态  
	 * @param activity
	 * @return true表示网络可用
	 */
	public static boolean netWorkStatusNoToast(Activity activity){
		// Same check as netWorkStatus, but with no dialog.
		boolean netSataus = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=connectivityManager.getActiveNetworkInfo();
		if(info!=null){
			netSataus = connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		return netSataus;
	}
}
