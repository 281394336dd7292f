/*
 * Shows a paged, pull-to-refresh list of the 人脉 rows tied to a user and lets the viewer send an
 * add request for any row. onCreate fetches page "0" on a BaseThread. initData parses the rows
 * into the shared data list and the paging fields. The post-execute step then calls setView to
 * build the adapter and title. Refresh and load-more repeat the fetch, then either replace or
 * extend the adapter's own row copy, and stopLoadAdapter records the refresh time. Each row's add
 * button runs addByThread, which posts the request and hides the button on success. Head images
 * come from ImageLoader, with a cached placeholder.
 */
package cn.dornevan.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.common.BaseActivity;
import cn.dornevan.client.common.BaseThread;
import cn.dornevan.client.util.CommonUtil;
import cn.dornevan.client.util.ConfigUtil;
import cn.dornevan.client.util.ConnectUtil;
import cn.dornevan.client.util.ImageLoader;
import cn.dornevan.client.util.SharedPreferencesUtil;
import cn.dornevan.client.util.StringUtil;
import cn.dornevan.client.view.XListView;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDealCircleActivity extends BaseActivity {
    private TextView titleTextView;
    private XListView listView;
    private CustomApplication application;
    private Activity activity = this;
    /**
     * Holds only the rows of the latest fetch: initData appends to it, and refresh and load-more
     * clear it first, while the adapter keeps its own copy in mList.
     */
    private List<Map<String,String>> data;
    private CustomAdapter adapter;
    private ImageLoader imageLoader = new ImageLoader();
    /**
     * Paging state kept as strings and overwritten by every parsed row; load-more compares pageNow
     * and pageCount with string equality before sending any request.
     */
    private String pageNow="0";
    private String pageCount="1";
    /**
     * count and ownName feed the title, so if nothing is parsed the title reads " 的人脉(0)" from
     * these defaults.
     */
    private String count="0";
    private String ownName="";
    /**
     * Stays null unless the intent's userId extra passes the StringUtil.isEmpty check; it is sent
     * as user.id on every list request.
     */
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UserDealCircleActivity";
        application = (CustomApplication)activity.getApplication();
        application.addActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_deal_circle);
        // userInfo's "id" is sent as circle.id in list requests and as ownUser.id in add requests,
        // so it must be set before any fetch.
        userInfo = application.getUserMap();
        if(getIntent()!=null && StringUtil.isEmpty(getIntent().getStringExtra("userId"))){
            userId = getIntent().getStringExtra("userId");
        }

        // The dialog opened here is closed only in the post-execute step, after setView has run.
        handler.showProgressDialog("正在获取数据...", true);
        BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
            @Override
            public Object doInBackground(Object... params) {
                initView();
                pageNow="0";
                // The first argument 0 makes getDataString check the network itself; refresh and
                // load-more pass -1 because they have already checked.
                String resultData = getDataString(0, pageNow, userId);
                initData(resultData);
                return null;
            }
        });
        baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
            @Override
            public void onPostExecute(Object result) {
                // Runs after the background step, so initListView receives the list that initData
                // just filled.
                setView();
                handler.closeProgressDialog();
            }
        });
        baseThread.start();
    }

    private void initView(){
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        listView      = (XListView) findViewById(R.id.listView);
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Builds a new adapter seeded with a copy of listData, since appendToList uses addAll; later
     * clears of data leave the shown rows intact.
     */
    private void initListView(final List<Map<String,String>> listData){
        adapter = new CustomAdapter();
        adapter.appendToList(listData);
        listView.setAdapter(adapter);

        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        // Restores the last refresh time that stopLoadAdapter saved under the same preference key.
        listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    handler.sendToastMessage("您的网络连接错误，请检查网络");
                } else {
                    final BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
                        @Override
                        public Object doInBackground(Object... params) {
                            // Waits one second on the worker thread before fetching.
                            SystemClock.sleep(1000);
                            if (data!=null){data.clear();}
                            // Refresh always restarts from page "0" whatever page load-more had
                            // reached.
                            pageNow="0";
                            String resultData = getDataString(-1, pageNow, userId);
                            initData(resultData);
                            return null;
                        }
                    });
                    baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
                        @Override
                        public void onPostExecute(Object result) {
                            // Replaces the shown rows instead of appending, so a refresh never
                            // duplicates earlier pages.
                            adapter.mList.clear();
                            adapter.appendToList(data);
                            stopLoadAdapter();
                        }
                    });
                    baseThread.start();
                }
            }

            @Override
            public void onLoadMore() {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    handler.sendToastMessage("您的网络连接错误，请检查网络");
                } else {
                    final BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
                        @Override
                        public Object doInBackground(Object... params) {
                            SystemClock.sleep(1000);
                            // Cleared so that only the newly fetched page is appended in the
                            // post-execute step.
                            if (data!=null){data.clear();}
                            // For example, with pageNow "3" and pageCount "3" no request is sent
                            // and "lastData" is returned.
                            if(pageNow.equals(pageCount)){
                                handler.sendToastMessage("这是最后一页");
                                return "lastData";
                            }
                            String resultData = getDataString(-1, pageNow, userId);
                            initData(resultData);
                            // Checked again after parsing, because initData may have just set
                            // pageNow to the last page.
                            if(pageNow.equals(pageCount)){
                                handler.sendToastMessage("这是最后一页");
                                return "Success_lastData";
                            }
                            return "Success";
                        }
                    });
                    baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
                        @Override
                        public void onPostExecute(Object result) {
                            // The returned status is not read here; on the "lastData" path data is
                            // empty, so nothing is added but the list still stops loading.
                            adapter.appendToList(data);
                            stopLoadAdapter();
                        }
                    });
                    baseThread.start();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener's position is one past the adapter index; position 0 is clamped to
                // the first row.
                int pos = position-1;
                if (pos < 0) {
                    pos = 0;
                }
                Map<String, String> map = adapter.mList.get(pos);
                // Rows without a userId open nothing.
                if(map!=null && map.get("userId")!=null){
                    Intent intent = new Intent();
                    intent.setClass(activity, UserDetailActivity.class);
                    intent.putExtra("userId",map.get("userId"));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Ends both the pull-refresh and load-more animations. It stores the current time as
     * "yyyy-MM-dd HH:mm:ss" under tag + "_RefreshDate", which initListView reads back on the next
     * start.
     */
    private void stopLoadAdapter() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String tempData = df.format(new Date());
        SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, tempData);
        listView.setRefreshTime(tempData);
    }

    /**
     * Any exception while building the list or title is only logged, so the screen stays without
     * rows rather than closing.
     */
    private void setView(){
        try{
            initListView(data);
            titleTextView.setText(ownName+" 的人脉("+count+")");
        }catch (Exception e){
            Log.e(tag, msg+"setView",e);
        }
    }

    /**
     * Posts pageNow, user.id and circle.id to Deal_findCircleByUser. It returns the response's
     * "msg" string when "status" is "Success", and null for any other outcome.
     */
    private String getDataString(int one,String pageNow, String userId) {
        String result = null;
        try {
            // -1 skips the network check; any other value checks first and returns null with a
            // toast when offline.
            if (one == -1) {
            } else {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    handler.sendToastMessage("您的网络连接失败,请检查您的网络");
                    return null;
                }
            }
            String url = "Deal_findCircleByUser";
            String[] name  = {"pageNow","user.id","circle.id"};
            String[] value = {pageNow, userId, userInfo.get("id")};
            result = ConnectUtil.getDataFromServerByPost(url,name,value);

            // An empty or HTML reply becomes null. The JSONObject constructor below then throws,
            // and the catch returns null.
            if (result == null || "".equals(result.trim())
                    || result.trim().startsWith("<!DOCTYPE")) {
                result = null;
            }
            JSONObject object = new JSONObject(result);
            if (object.get("status") == null || !("Success".equals(object.getString("status")))) {
                result = null;
            } else {
                // "msg" is itself a JSON array string, which initData parses again.
                result = object.getString("msg");
            }
        } catch (Exception e) {
            Log.e(tag,msg+"getDataString",e);
            result = null;
        }
        return result;
    }

    /**
     * Appends one map per element of the JSON array in result. A null or empty result leaves data
     * unchanged but makes sure the list exists.
     */
    private void initData(String result) {
        if (data == null) {
            data = new ArrayList<Map<String, String>>();
        }
        try {
            if(result!=null && !"".equals(result)){
                HashMap<String, String> map = null;
                JSONArray array = new JSONArray(result);
                if (array != null && array.length() > 0) {
                    JSONObject object = null;
                    for (int i = 0; i < array.length(); i++) {
                        object = array.getJSONObject(i);
                        map = new HashMap<String, String>();
                        map.put("userId",object.getString("userId"));
                        map.put("userName",object.getString("userName"));
                        map.put("userHeadPath",object.getString("userHeadPath"));
                        map.put("userAddress",object.getString("userAddress"));
                        map.put("department",object.getString("department"));
                        map.put("duties",object.getString("duties"));
                        map.put("userCompanyName",object.getString("userCompanyName"));
                        map.put("userCompanyIndustryName",object.getString("userCompanyIndustryName"));
                        // isFriend, supply, demand and recruit are kept as strings and decide what
                        // getView shows for the row.
                        map.put("isFriend",object.getString("isFriend"));
                        map.put("supply",object.getString("supply"));
                        map.put("demand",object.getString("demand"));
                        map.put("recruit",object.getString("recruit"));
                        // The paging fields are overwritten for each element, so the last
                        // element's values stand. An empty array keeps the previous pageNow.
                        ownName=object.getString("ownName");
                        pageNow=object.getString("pageNow");
                        pageCount=object.getString("pageCount");
                        count=object.getString("count");
                        data.add(map);
                    }
                }
            }
            Log.e(tag, msg);
        } catch (Exception e) {
            // getString throws when a key is missing; rows added before the failing element stay
            // in data.
            handler.sendToastMessage("初始化数据失败");
            Log.e(tag, msg+"initData", e);
        }
    }

    /**
     * Runs add on a BaseThread behind a progress dialog that closes when the worker finishes,
     * whatever the outcome.
     */
    private void addByThread(final int one, final String userId, final String ownUserId, final View view) {
        handler.showProgressDialog("正在处理...", true);
        BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
            @Override
            public Object doInBackground(Object... params) {
                // The casts depend on the order of the extra arguments given to BaseThread: one,
                // userId, ownUserId, view.
                int one = (Integer) params[0];
                String userId = (String)params[1];
                String ownUserId =  (String)params[2];
                View view = (View)params[3];
                add(one, userId, ownUserId, view);
                return null;
            }
        },one,userId,ownUserId,view);
        baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
            @Override
            public void onPostExecute(Object result) {
                handler.closeProgressDialog();
            }
        });
        baseThread.start();
    }

    /**
     * Posts circle.user.id and circle.ownUser.id to Deal_saveCircleByRequest. Every outcome is
     * reported by toast, and the clicked view is hidden only on "Success".
     */
    private void add(int one, String userId, String ownUserId,final View view) {
        String result = null;
        try {
            if (one == -1) {
            } else {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    handler.sendToastMessage("您的网络连接失败,请检查您的网络");
                    return;
                }
            }
            String url = "Deal_saveCircleByRequest";
            String[] name  = {"circle.user.id","circle.ownUser.id"};
            String[] value = {userId, ownUserId};
            result = ConnectUtil.getDataFromServerByPost(url,name,value);

            // An empty or HTML reply counts as failure before any JSON parsing.
            if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
                handler.sendToastMessage("请求失败！");
                return;
            }
            JSONObject object = new JSONObject(result);
            if (object != null && object.get("status") != null && "Success".equals(object.getString("status"))) {
                handler.sendToastMessage("请求成功，一经对方确认，双方即互为商业人脉！");
                // The visibility change goes through handler.post instead of touching the view
                // directly from the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
            } else {
                // Shows the server's "error" text; if that key is missing, getString throws and
                // the catch shows the generic failure toast.
                handler.sendToastMessage(object.getString("error"));
            }
        } catch (Exception e) {
            Log.e(tag, msg+"update", e);
            handler.sendToastMessage("请求失败！");
        }
    }

    /**
     * Sets the cached or loaded bitmap now; a bitmap that arrives later is set through the
     * callback while the row still shows uri. Otherwise a placeholder is shown.
     */
    private void loadImageByList(String uri, final ImageView imageView,int id){
        // 记下这一行要显示的图片；行被复用后，迟到的图片不再设到它上面
        imageView.setTag(uri);
        Bitmap bitmap = null;
        if(uri!=null && !"".equals(uri.trim())){
            bitmap = imageLoader.loadImage(uri,CommonUtil.Deal_Cache_File_Path,new ImageLoader.BitmapCallback(){
                @Override
                public void loadBitmapByFirst(Bitmap bitmap) {
                    if(bitmap!=null && uri.equals(imageView.getTag())){
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            if(bitmap!=null){
                imageView.setImageBitmap(bitmap);
            }else {
                boolean flag=false;
                // The placeholder is cached under the fixed key "defaultImage", so resource id is
                // decoded only on the first miss and the cached bitmap is reused after that.
                bitmap=imageLoader.getBitmapFromCache("defaultImage");
                if(bitmap!=null){
                    imageView.setImageBitmap(bitmap);
                    flag=true;
                }
                if(!flag){
                    bitmap = BitmapFactory.decodeResource(getResources(), id);
                    imageView.setImageBitmap(bitmap);
                    imageLoader.addImage2Cache("defaultImage", bitmap);
                }
            }
        }else {
            boolean flag=false;
            // Rows without a usable uri get the same cached placeholder as rows whose image is not
            // loaded yet.
            bitmap=imageLoader.getBitmapFromCache("defaultImage");
            if(bitmap!=null){
                imageView.setImageBitmap(bitmap);
                flag=true;
            }
            if(!flag){
                bitmap = BitmapFactory.decodeResource(getResources(), id);
                imageView.setImageBitmap(bitmap);
                imageLoader.addImage2Cache("defaultImage", bitmap);
            }
        }
    }

    /**
     * Keeps the row's child views so a recycled row skips the findViewById lookups.
     */
    private static class CustomViewHolder{
        TextView nameTextView;
        TextView gTextView;//供应
        TextView xTextView;//需求
        TextView zTextView;//招聘
        LinearLayout gLinearLayout;//供应
        LinearLayout xLinearLayout;//需求
        LinearLayout zLinearLayout;//招聘
        TextView msgTextView;
        ImageView headImageView;
        Button addCircleButton;
    }

    private class CustomAdapter extends BaseAdapter {
        /**
         * Uses the activity's inflater service, so every row is inflated in this activity's
         * context.
         */
        private LayoutInflater layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public List<Map<String,String>> mList=new ArrayList<Map<String,String>>();

        /**
         * A null list is ignored; an empty list still triggers notifyDataSetChanged.
         */
        public void appendToList(List<Map<String,String>> lists){
            if(lists!=null){
                mList.addAll(lists);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift whenever mList is replaced on refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            CustomViewHolder holder;
            // Inflates and stores a holder only when no recycled row is offered; otherwise the
            // holder stored in the view's tag is reused.
            if(convertView==null){
                holder=new CustomViewHolder();
                convertView = layoutInflater.inflate(R.layout.user_deal_circle_item,null);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.gTextView = (TextView) convertView.findViewById(R.id.gTextView);
                holder.xTextView = (TextView) convertView.findViewById(R.id.xTextView);
                holder.zTextView = (TextView) convertView.findViewById(R.id.zTextView);
                holder.msgTextView = (TextView) convertView.findViewById(R.id.msgTextView);
                holder.gLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_gongying);
                holder.xLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_xuqiu);
                holder.zLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_zhaoping);
                holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
                holder.addCircleButton = (Button) convertView.findViewById(R.id.addCircleButton);
                convertView.setTag(holder);
            }else{
                holder=(CustomViewHolder)convertView.getTag();
            }
            Map<String,String> map = mList.get(position);
            // A null entry keeps whatever the recycled view last showed.
            if(map==null){
                return convertView;
            }

            holder.nameTextView.setText(map.get("userName"));
            String msg=null;
            // Joins userAddress and userCompanyIndustryName with a comma or picks one of them,
            // based on StringUtil.isEmpty for each, and then shows the result in square brackets.
            if(StringUtil.isEmpty(map.get("userAddress")) && StringUtil.isEmpty(map.get("userCompanyIndustryName"))){
                msg=map.get("userAddress")+","+map.get("userCompanyIndustryName");
            }else if (StringUtil.isEmpty(map.get("userAddress"))){
                msg=map.get("userAddress");
            }else if (StringUtil.isEmpty(map.get("userCompanyIndustryName"))){
                msg=map.get("userCompanyIndustryName");
            }
            if(StringUtil.isEmpty(msg)){
                msg="["+msg+"]";
                holder.msgTextView.setText(msg);
                holder.msgTextView.setVisibility(View.VISIBLE);
            }else {
                holder.msgTextView.setVisibility(View.GONE);
            }

            //加载商圈
            holder.gLinearLayout.setVisibility(View.GONE);
            holder.xLinearLayout.setVisibility(View.GONE);
            holder.zLinearLayout.setVisibility(View.GONE);
            // All three sections were set to GONE just above because a recycled row keeps the
            // previous user's visibility; each is reopened only for its own field.
            if(StringUtil.isEmpty(map.get("supply"))){
                holder.gTextView.setText(map.get("supply"));
                holder.gLinearLayout.setVisibility(View.VISIBLE);
            }
            if(StringUtil.isEmpty(map.get("demand"))){
                holder.xTextView.setText(map.get("demand"));
                holder.xLinearLayout.setVisibility(View.VISIBLE);
            }
            if(StringUtil.isEmpty(map.get("recruit"))){
                holder.zTextView.setText(map.get("recruit"));
                holder.zLinearLayout.setVisibility(View.VISIBLE);
            }

            // The add button is hidden only when isFriend is exactly "true"; any other value shows
            // it.
            if(StringUtil.isEmpty(map.get("isFriend"))&&"true".equals(map.get("isFriend"))){
                holder.addCircleButton.setVisibility(View.GONE);
            }else {
                holder.addCircleButton.setVisibility(View.VISIBLE);
            }
            // The tag carries this row's userId into the click listener. The listener is replaced
            // on every bind, so a recycled button always targets its current row.
            holder.addCircleButton.setTag(map.get("userId"));
            holder.addCircleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userId = view.getTag().toString();
                    String ownUserId= userInfo.get("id");
                    // Passing 0 makes add check the network before posting.
                    addByThread(0, userId, ownUserId, view);
                }
            });

            String uri = null;
            // The relative head path is prefixed with the configured "url"; otherwise uri stays
            // null and loadImageByList shows the placeholder.
            if(StringUtil.isEmpty(map.get("userHeadPath"))){
                uri = ConfigUtil.getString("url")+map.get("userHeadPath");
            }
            loadImageByList(uri, holder.headImageView, R.drawable.user_photo_df);
            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause called in pairs from these lifecycle
        // methods.
        MobclickAgent.onResume(activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
    }
}
