/*
 * Holds process-wide state shared by all screens. That state is a list of the activities that
 * registered themselves, one String-keyed Bitmap map per screen, an optional user map and a single
 * bitmap slot for an enlarged image. Activities fetch this object through getApplication() and a
 * cast, then call addActivity() in onCreate so that exit() can later finish them all and end the
 * process. Getters return the stored objects themselves, so every caller reads and writes the same
 * shared instances. onCreate installs the crash handler before any activity starts.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import cn.dornevan.client.common.CrashHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 应用级别数据管理
 * 
 * 
 */
public class CustomApplication extends Application {

	/**
	 * 用户
	 */
	private Map<String, String> userMap;

	/**
	 * 页面管理
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	/**
	 * 信息传递
	 */
	private Map<String, Bitmap> liaisonLetterBoxBitmapMap = new HashMap<String, Bitmap>();
	/**
	 * Each map below starts empty and is keyed by String. Its getter returns this same instance,
	 * so a screen fills and reads it in place, and the bitmaps stay reachable for as long as the
	 * process lives unless someone removes them.
	 */
	private Map<String, Bitmap> liaisonLetterSendBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonTwitterBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonAttentionBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> newsListDetailBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonCardFlipperBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonMyCardBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> posterBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> businessPurchaseDetailBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> businessPurchaseBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> newsListBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonLetterContactBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonCardDetailBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> userCenterBaseBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonTwitterDetailBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> newsHomeBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> newsCategoryBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> companyDetailBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonLetterContactNearbyBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonLetterContactShakeBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> liaisonLetterContactSearchBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> businessBitmapMap = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> newsListDetailCommentBitmapMap = new HashMap<String, Bitmap>();

	/**
	 * 点击查看图片时，放大的图片
	 */
	private Bitmap zoomBitmap;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process, before any activity is created, so crashes in any screen pass
		// through the handler. It is given the application context, which lives as long as the
		// process rather than as long as one screen.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

	/**
	 * A single slot, null until set; each call to the setter replaces the previous bitmap.
	 */
	public Bitmap getZoomBitmap() {
		return zoomBitmap;
	}

	public void setZoomBitmap(Bitmap zoomBitmap) {
		this.zoomBitmap = zoomBitmap;
	}

	/**
	 * No duplicate check is made, and nothing in this class removes entries. A finished activity
	 * stays in the list until the process ends, and exit() skips those that are already finishing.
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Returns the live list, so a caller's additions or removals change what exit() will finish.
	 */
	public List<Activity> getActivityList() {
		return activityList;
	}

	/**
	 * Asks each registered activity that is not already finishing to finish, which avoids
	 * requesting finish twice. It then ends the process. With an empty list it goes straight to
	 * killing the process.
	 */
	public void exit() {
		if (activityList != null && activityList.size() > 0) {
			for (Activity activity : activityList) {
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
				}
			}
		}
		// Ends the current process by its own id; the statement after it is normally not reached
		// because the process is already gone.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public Map<String, Bitmap> getNewsListDetailCommentBitmapMap() {
		return newsListDetailCommentBitmapMap;
	}

	/**
	 * Like every setter here, this swaps the map reference. A screen that fetched the old map
	 * earlier keeps writing into a map the application no longer holds, and passing null makes the
	 * getter return null.
	 */
	public void setNewsListDetailCommentBitmapMap(
			Map<String, Bitmap> newsListDetailCommentBitmapMap) {
		this.newsListDetailCommentBitmapMap = newsListDetailCommentBitmapMap;
	}

	public Map<String, Bitmap> getBusinessBitmapMap() {
		return businessBitmapMap;
	}

	public void setBusinessBitmapMap(Map<String, Bitmap> businessBitmapMap) {
		this.businessBitmapMap = businessBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterContactSearchBitmapMap() {
		return liaisonLetterContactSearchBitmapMap;
	}

	public void setLiaisonLetterContactSearchBitmapMap(
			Map<String, Bitmap> liaisonLetterContactSearchBitmapMap) {
		this.liaisonLetterContactSearchBitmapMap = liaisonLetterContactSearchBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterContactShakeBitmapMap() {
		return liaisonLetterContactShakeBitmapMap;
	}

	public void setLiaisonLetterContactShakeBitmapMap(
			Map<String, Bitmap> liaisonLetterContactShakeBitmapMap) {
		this.liaisonLetterContactShakeBitmapMap = liaisonLetterContactShakeBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterContactNearbyBitmapMap() {
		return liaisonLetterContactNearbyBitmapMap;
	}

	public void setLiaisonLetterContactNearbyBitmapMap(
			Map<String, Bitmap> liaisonLetterContactNearbyBitmapMap) {
		this.liaisonLetterContactNearbyBitmapMap = liaisonLetterContactNearbyBitmapMap;
	}

	public Map<String, Bitmap> getCompanyDetailBitmapMap() {
		return companyDetailBitmapMap;
	}

	public void setCompanyDetailBitmapMap(
			Map<String, Bitmap> companyDetailBitmapMap) {
		this.companyDetailBitmapMap = companyDetailBitmapMap;
	}

	public Map<String, Bitmap> getNewsCategoryBitmapMap() {
		return newsCategoryBitmapMap;
	}

	public void setNewsCategoryBitmapMap(
			Map<String, Bitmap> newsCategoryBitmapMap) {
		this.newsCategoryBitmapMap = newsCategoryBitmapMap;
	}

	public Map<String, Bitmap> getNewsHomeBitmapMap() {
		return newsHomeBitmapMap;
	}

	public void setNewsHomeBitmapMap(Map<String, Bitmap> newsHomeBitmapMap) {
		this.newsHomeBitmapMap = newsHomeBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonTwitterDetailBitmapMap() {
		return liaisonTwitterDetailBitmapMap;
	}

	public void setLiaisonTwitterDetailBitmapMap(
			Map<String, Bitmap> liaisonTwitterDetailBitmapMap) {
		this.liaisonTwitterDetailBitmapMap = liaisonTwitterDetailBitmapMap;
	}

	public Map<String, Bitmap> getUserCenterBaseBitmapMap() {
		return userCenterBaseBitmapMap;
	}

	public void setUserCenterBaseBitmapMap(
			Map<String, Bitmap> userCenterBaseBitmapMap) {
		this.userCenterBaseBitmapMap = userCenterBaseBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonCardDetailBitmapMap() {
		return liaisonCardDetailBitmapMap;
	}

	public void setLiaisonCardDetailBitmapMap(
			Map<String, Bitmap> liaisonCardDetailBitmapMap) {
		this.liaisonCardDetailBitmapMap = liaisonCardDetailBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterContactBitmapMap() {
		return liaisonLetterContactBitmapMap;
	}

	public void setLiaisonLetterContactBitmapMap(
			Map<String, Bitmap> liaisonLetterContactBitmapMap) {
		this.liaisonLetterContactBitmapMap = liaisonLetterContactBitmapMap;
	}

	public Map<String, Bitmap> getNewsListBitmapMap() {
		return newsListBitmapMap;
	}

	public void setNewsListBitmapMap(Map<String, Bitmap> newsListBitmapMap) {
		this.newsListBitmapMap = newsListBitmapMap;
	}

	public Map<String, Bitmap> getBusinessPurchaseBitmapMap() {
		return businessPurchaseBitmapMap;
	}

	public void setBusinessPurchaseBitmapMap(
			Map<String, Bitmap> businessPurchaseBitmapMap) {
		this.businessPurchaseBitmapMap = businessPurchaseBitmapMap;
	}

	public Map<String, Bitmap> getBusinessPurchaseDetailBitmapMap() {
		return businessPurchaseDetailBitmapMap;
	}

	public void setBusinessPurchaseDetailBitmapMap(
			Map<String, Bitmap> businessPurchaseDetailBitmapMap) {
		this.businessPurchaseDetailBitmapMap = businessPurchaseDetailBitmapMap;
	}

	public Map<String, Bitmap> getPosterBitmapMap() {
		return posterBitmapMap;
	}

	public void setPosterBitmapMap(Map<String, Bitmap> posterBitmapMap) {
		this.posterBitmapMap = posterBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonBitmapMap() {
		return liaisonBitmapMap;
	}

	public void setLiaisonBitmapMap(Map<String, Bitmap> liaisonBitmapMap) {
		this.liaisonBitmapMap = liaisonBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonMyCardBitmapMap() {
		return liaisonMyCardBitmapMap;
	}

	public void setLiaisonMyCardBitmapMap(
			Map<String, Bitmap> liaisonMyCardBitmapMap) {
		this.liaisonMyCardBitmapMap = liaisonMyCardBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonCardFlipperBitmapMap() {
		return liaisonCardFlipperBitmapMap;
	}

	public void setLiaisonCardFlipperBitmapMap(
			Map<String, Bitmap> liaisonCardFlipperBitmapMap) {
		this.liaisonCardFlipperBitmapMap = liaisonCardFlipperBitmapMap;
	}

	public Map<String, Bitmap> getNewsListDetailBitmapMap() {
		return newsListDetailBitmapMap;
	}

	public void setNewsListDetailBitmapMap(
			Map<String, Bitmap> newsListDetailBitmapMap) {
		this.newsListDetailBitmapMap = newsListDetailBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonAttentionBitmapMap() {
		return liaisonAttentionBitmapMap;
	}

	public void setLiaisonAttentionBitmapMap(
			Map<String, Bitmap> liaisonAttentionBitmapMap) {
		this.liaisonAttentionBitmapMap = liaisonAttentionBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonTwitterBitmapMap() {
		return liaisonTwitterBitmapMap;
	}

	public void setLiaisonTwitterBitmapMap(
			Map<String, Bitmap> liaisonTwitterBitmapMap) {
		this.liaisonTwitterBitmapMap = liaisonTwitterBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterSendBitmapMap() {
		return liaisonLetterSendBitmapMap;
	}

	public void setLiaisonLetterSendBitmapMap(
			Map<String, Bitmap> liaisonLetterSendBitmapMap) {
		this.liaisonLetterSendBitmapMap = liaisonLetterSendBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterBoxBitmapMap() {
		return liaisonLetterBoxBitmapMap;
	}

	public void setLiaisonLetterBoxBitmapMap(
			Map<String, Bitmap> liaisonLetterBoxBitmapMap) {
		this.liaisonLetterBoxBitmapMap = liaisonLetterBoxBitmapMap;
	}

	/**
	 * Unlike the bitmap maps, this starts as null and stays null until setUserMap is called, so
	 * callers must handle a missing user.
	 */
	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
