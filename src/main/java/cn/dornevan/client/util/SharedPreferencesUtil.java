/*
 * Persists small groups of string values in private SharedPreferences stores, one store name per
 * concern: user info, a first-install marker, default category and division selections, refresh
 * timestamps and cached result strings. Each saver opens the store, puts its keys and commits
 * synchronously. Each getter reads the same keys back into a new HashMap, with null for any key
 * never written. Stores are shared by name, so methods using the same store name and keys read and
 * overwrite each other's values. Timestamps are written with the pattern "yyyy-MM-dd HH:mm:ss" in
 * the device's default time zone.
 */
package cn.dornevan.client.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesUtil {

	private static final String Tag = "SharedPreferencesUtil";

	/**
	 * Returns a map with exactly the four keys id, username, gender and name; a value is null when
	 * that key was never saved or has been removed.
	 */
	public static Map<String,String> getUserInfo(Activity activity){
		Map<String,String> map = new HashMap<String, String>();
		SharedPreferences sp = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
		
		Log.i(Tag, "getUserInfo() ---- username:"+sp.getString("username", null));
		
		map.put("id", sp.getString("id", null));
		map.put("username", sp.getString("username", null));
		map.put("gender", sp.getString("gender", null));
		map.put("name", sp.getString("name", null));
		return map;
	}
	
	public static void saveUserInfo(Map<String,String> userInfo,Activity activity){
		
		// userInfo must be non-null, or this log line throws a NullPointerException before
		// anything is written.
		Log.i(Tag, "saveUserInfo() ---- username:"+userInfo.get("username"));
		
		SharedPreferences sp = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A key absent from the map yields null, and putString with null removes the key. Saving a
		// partial map therefore clears the missing fields rather than keeping older values.
		editor.putString("id", userInfo.get("id"));
		editor.putString("username", userInfo.get("username"));
		editor.putString("gender", userInfo.get("gender"));
		editor.putString("name", userInfo.get("name"));
		// commit writes before returning, so a getUserInfo call right afterwards sees the new
		// values.
		editor.commit();
	}
	
	public static void deleteUserInfo(Activity activity){
		Log.i(Tag, "deleteUserInfo() ---- ");
		SharedPreferences sp = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Clears only the "user" store; other stores, such as the first-install marker or the
		// refresh dates, keep their values.
		editor.clear();
		editor.commit();
	}
	
	
	/**
	 * 判断登录是否过期
	 * @param activity
	 * @return
	 * boolean
	 */
	public static boolean judgeLoginPast(Activity activity){
		
		// With no stored username the default null makes StringUtil.isEmpty return false, so this
		// returns false both before login and after deleteUserInfo.
		SharedPreferences sp = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
		String username = sp.getString("username", null);
		if (StringUtil.isEmpty(username)) {// isEmpty 返回true表示有值
			return true;
		} else {
			return false;
		}
	}
	
	/** 
	 *第一次安装的时候返回true，并记录
	 * 第二次启动的时候返回false
	 * @param activity
	 */
	public static boolean isFirstInstall(Activity activity){
		boolean bool = false;
		SharedPreferences sp = activity.getSharedPreferences("FirstInstall", Activity.MODE_PRIVATE);
		// Only the marker's presence matters, never its text. Once it is written, every later call
		// returns false until the app's data is cleared.
		String str = sp.getString("first_install", null);
		if(str == null){//第一次安装
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("first_install", "true");
			editor.commit();
			bool = true;
		}
		return bool;
	}
	
	/**
	 * 保存商业供应默认分类信息
	 * @param activity
	 * @param map
	 */
	public static void saveDefaultCategory(Activity activity,Map<String,String> map){
		// The map must be non-null; keys it lacks are removed from this store, as described for
		// saveUserInfo.
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultCategory", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("categoryPId", map.get("categoryPId"));
		editor.putString("categoryCId", map.get("categoryCId"));
		editor.putString("categoryName", map.get("categoryName"));
		editor.commit();
	}
	
	public static Map<String,String> getDefaultCategory(Activity activity){
		// Keys never saved come back as null, so callers must handle a map whose three values are
		// all null on first use.
		Map<String,String> map = new HashMap<String, String>();
		
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultCategory", Activity.MODE_PRIVATE);
		map.put("categoryPId", sp.getString("categoryPId", null));
		map.put("categoryCId", sp.getString("categoryCId", null));
		map.put("categoryName", sp.getString("categoryName", null));
		
		return map;
	}
	
	/**
	 * 保存业务默认分类信息
	 * @param activity
	 * @param map
	 */
	public static void saveDefaultDivision(Activity activity,Map<String,String> map){
		// Uses the same store and keys as saveDefaultDivisionByBusiness, so either method
		// overwrites what the other saved.
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultDivision", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("divisionPId", map.get("divisionPId"));
		editor.putString("divisionCId", map.get("divisionCId"));
		editor.putString("divisionName", map.get("divisionName"));
		editor.commit();
	}
	
	/**
	 * 得到业务默认分类信息
	 * @param activity
	 */
	public static Map<String,String> getDefaultDivision(Activity activity){
		// Reads the same values that saveDefaultDivision and saveDefaultDivisionByBusiness write.
		Map<String,String> map = new HashMap<String, String>();
		
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultDivision", Activity.MODE_PRIVATE);
		map.put("divisionPId", sp.getString("divisionPId", null));
		map.put("divisionCId", sp.getString("divisionCId", null));
		map.put("divisionName", sp.getString("divisionName", null));
		
		return map;
	}
	
	
	/**
	 * 保存列表刷新时间
	 * @param activity
	 */
	public static void saveRefreshDate(Activity activity){
		SharedPreferences sp = activity.getSharedPreferences("refresh_date", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A new SimpleDateFormat is created per call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		editor.putString("date", df.format(new Date()));
		editor.commit();
	}
	
	/**
	 * 获取刷新的时间
	 * @param activity
	 */
	public static String getRefreshDate(Activity activity){
		SharedPreferences sp = activity.getSharedPreferences("refresh_date", Activity.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// When nothing has been saved, the default is the current time, so the first read reports
		// the moment of the call rather than null. Nothing is written back.
		return sp.getString("date", df.format(new Date()));
	}
	
	/**
	 * 保存列表刷新时间
	 * @param activity
	 */
	public static void saveLiaisonRefreshDate(Activity activity){
		// Same format as saveRefreshDate but in a separate store, so the two timestamps never
		// affect each other.
		SharedPreferences sp = activity.getSharedPreferences("liaison_refresh_date", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		editor.putString("date", df.format(new Date()));
		editor.commit();
	}
	
	/**
	 * 获取刷新的时间
	 * @param activity
	 */
	public static String getLiaisonRefreshDate(Activity activity){
		SharedPreferences sp = activity.getSharedPreferences("liaison_refresh_date", Activity.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// As in getRefreshDate, a missing value falls back to the current time without being
		// stored.
		return sp.getString("date", df.format(new Date()));
	}
	
	/**
	 * 保存异步任务取得的数据
	 * @param activity
	 */
	public static void saveResultData(Activity activity,String result,String sharedPreferencesName){
		// The store name comes from the caller, so each distinct name holds its own string under
		// the key "result".
		SharedPreferences sp = activity.getSharedPreferences(sharedPreferencesName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("result", result);
		editor.commit();
	}
	
	/**
	 * 获取异步任务取得的数据
	 * @param activity
	 * @return 
	 */
	public static String getResultData(Activity activity,String sharedPreferencesName){
		SharedPreferences sp = activity.getSharedPreferences(sharedPreferencesName, Activity.MODE_PRIVATE);
		// Returns null when nothing was saved under this name; getData reads the same key but
		// defaults to "".
		return sp.getString("result", null);
	}
	
	
	/**
	 * 保存业务默认分类信息
	 * @param activity
	 * @param map
	 */
	public static void saveDefaultDivisionByBusiness(Activity activity,Map<String,String> map){
		// Writes the same store and keys as saveDefaultDivision, so the two methods are
		// interchangeable.
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultDivision", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("divisionPId", map.get("divisionPId"));
		editor.putString("divisionCId", map.get("divisionCId"));
		editor.putString("divisionName", map.get("divisionName"));
		editor.commit();
	}
	
	/**
	 * 得到业务默认分类信息
	 * @param activity
	 */
	public static Map<String,String> getDefaultDivisionByBusiness(Activity activity){
		Map<String,String> map = new HashMap<String, String>();
		
		// Returns the same values as getDefaultDivision.
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultDivision", Activity.MODE_PRIVATE);
		map.put("divisionPId", sp.getString("divisionPId", null));
		map.put("divisionCId", sp.getString("divisionCId", null));
		map.put("divisionName", sp.getString("divisionName", null));
		
		return map;
	}
	
	
	public static void saveDefaultCategoryByPurchase(Activity activity,Map<String,String> map){
		// A separate store from saveDefaultCategory, so purchase defaults do not overwrite the
		// general category defaults.
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultCategoryByPurchase", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("categoryPId", map.get("categoryPId"));
		editor.putString("categoryCId", map.get("categoryCId"));
		editor.putString("categoryName", map.get("categoryName"));
		editor.commit();
	}
	
	public static Map<String,String> getDefaultCategoryByPurchase(Activity activity){
		Map<String,String> map = new HashMap<String, String>();
		
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultCategoryByPurchase", Activity.MODE_PRIVATE);
		map.put("categoryPId", sp.getString("categoryPId", null));
		map.put("categoryCId", sp.getString("categoryCId", null));
		map.put("categoryName", sp.getString("categoryName", null));
		
		return map;
	}
	
	public static void saveDefaultCategoryBySupply(Activity activity,Map<String,String> map){
		// Another separate store, so supply defaults stay independent of both the purchase and the
		// general category defaults.
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultCategoryBySupply", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("categoryPId", map.get("categoryPId"));
		editor.putString("categoryCId", map.get("categoryCId"));
		editor.putString("categoryName", map.get("categoryName"));
		editor.commit();
	}
	
	public static Map<String,String> getDefaultCategoryBySupply(Activity activity){
		Map<String,String> map = new HashMap<String, String>();
		
		SharedPreferences sp = activity.getSharedPreferences("BusinessDefaultCategoryBySupply", Activity.MODE_PRIVATE);
		map.put("categoryPId", sp.getString("categoryPId", null));
		map.put("categoryCId", sp.getString("categoryCId", null));
		map.put("categoryName", sp.getString("categoryName", null));
		
		return map;
	}
	
	/**
	 * 保存分类信息
	 * @param activity
	 */
	public static void saveInfo(Activity activity,String infoName,String parentId,String childId,String name){
		// Generic form with keys parentId, childId and name in a store chosen by infoName. These
		// keys differ from the category and division keys, so sharing a store name with those
		// methods keeps both sets side by side.
		SharedPreferences sp = activity.getSharedPreferences(infoName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("parentId", parentId);
		editor.putString("childId", childId);
		editor.putString("name", name);
		editor.commit();
	}
	
	/**
	 * 得到分类信息
	 * @param activity
	 */
	public static Map<String,String> getInfo(Activity activity,String infoName){
		// Each of the three values is null when saveInfo was never called with this infoName.
		Map<String,String> map = new HashMap<String, String>();
		
		SharedPreferences sp = activity.getSharedPreferences(infoName, Activity.MODE_PRIVATE);
		map.put("parentId", sp.getString("parentId", null));
		map.put("childId", sp.getString("childId", null));
		map.put("name", sp.getString("name", null));
		
		return map;
	}
	
	/**
	 * 保存列表刷新时间
	 * @param activity
	 */
	public static void saveLssjRefreshDate(Activity activity){
		// A third independent timestamp store, written in the same format as the other refresh
		// dates.
		SharedPreferences sp = activity.getSharedPreferences("lssj_refresh_date", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		editor.putString("date", df.format(new Date()));
		editor.commit();
	}
	
	/**
	 * 获取刷新的时间
	 * @param activity
	 */
	public static String getLssjRefreshDate(Activity activity){
		SharedPreferences sp = activity.getSharedPreferences("lssj_refresh_date", Activity.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Falls back to the current time, unsaved, when no date was stored.
		return sp.getString("date", df.format(new Date()));
	}
	
	public static void saveData(String dataName,Activity activity,String result){
		// Uses the same key "result" as saveResultData, so both methods overwrite each other when
		// given the same store name.
		SharedPreferences sp = activity.getSharedPreferences(dataName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("result", result);
		editor.commit();
	}
	
	public static String getData(String dataName,Activity activity){
		SharedPreferences sp = activity.getSharedPreferences(dataName, Activity.MODE_PRIVATE);
		// Defaults to "" rather than the null that getResultData returns for a missing value.
		return sp.getString("result", "");
	}
}
