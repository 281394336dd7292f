package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dornevan.client.activity.CustomApplication;
import cn.dornevan.client.activity.MainActivity;
import cn.dornevan.client.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;
import replacement.Store;

/**
 * Runs the app under Robolectric against a fresh replacement server for each test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Calls an endpoint of the server directly, as the app would, and returns the parsed reply. */
	protected static JSONObject call(String key, String... params) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return new JSONObject(Store.json(server.getStore().handle(key, p)));
	}

	/** Registers a user (password "secret") and returns the id. */
	protected static String newUser(String username, String name) throws Exception {
		return call("User_save", "username", username, "password", "secret", "confirmPassword", "secret", "gender", "1",
				"isMobile", "true", "name", name).getString("id");
	}

	protected static void saveDeal(String userId, String supply, String demand, String recruit) throws Exception {
		call("Deal_saveOrUpdate", "deal.user.id", userId, "deal.supply", supply, "deal.demand", demand, "deal.recruit", recruit);
	}

	/** The id of a user's deal, from the first page of the feed. */
	protected static String dealIdOf(String userId) throws Exception {
		for (int i = 0;; i++) {
			JSONObject deal = call("Deal_findDeal", "pageNow", "0").getJSONArray("msg").getJSONObject(i);
			if (deal.getString("userId").equals(userId)) {
				return deal.getString("id");
			}
		}
	}

	/** Gives the user a head image that the server serves only once the returned task has run: it arrives late. */
	protected static Runnable lateHead(String userId) throws Exception {
		String path = server.getStore().saveHead(userId + ".png", server.getStore().files.get("/data/12_poster.png"));
		call("Deal_updateUser", "user.id", userId, "user.userHeadPath", path);
		byte[] image = server.getStore().files.remove(path);
		return () -> server.getStore().files.put(path, image);
	}

	/**
	 * Draws the row with the late head image, recycles that row view for a row without one before the image
	 * arrives, and checks that the image lands only on a row that still shows it. Returns the recycled view.
	 */
	protected static View assertLateHeadSkipsRecycledRow(ListView list, int withHead, int without, Runnable serve) {
		serve.run();
		View recycled = list.getAdapter().getView(withHead, null, list);
		list.getAdapter().getView(without, recycled, list);
		Bitmap shown = head(recycled);
		View fresh = list.getAdapter().getView(withHead, null, list);
		waitFor("head image", () -> head(fresh) != shown);
		assertSame(shown, head(recycled));
		return recycled;
	}

	private static Bitmap head(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.headImageView)).getDrawable()).getBitmap();
	}

	/** A device without the stock apps' components, where only these intents find an activity. */
	protected static void deviceResolvesOnly(Intent... intents) {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Intent intent : intents) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "other.app";
			info.activityInfo.name = "other.app.MainActivity";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
		}
	}

	/** Makes two users contacts: a asks, b agrees. */
	protected static void makeContacts(String a, String b) throws Exception {
		call("Deal_saveCircleByRequest", "circle.user.id", b, "circle.ownUser.id", a);
		String requestId = call("Deal_findCircleByRequest", "circle.user.id", b).getJSONArray("msg").getJSONObject(0)
				.getString("id");
		call("Deal_saveCircleByAgreed", "circle.id", requestId);
	}

	/** The state the login screen leaves behind (an app started before, a stored user). */
	protected static void loggedInAs(String id, String username, String name) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("FirstInstall", Context.MODE_PRIVATE).edit().putString("first_install", "true").commit();
		SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
		Map<String, String> user = new HashMap<String, String>();
		user.put("id", id);
		user.put("username", username);
		user.put("gender", "1");
		user.put("name", name);
		for (Map.Entry<String, String> entry : user.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
		((CustomApplication) RuntimeEnvironment.getApplication()).setUserMap(user);
	}

	/** Lets the main looper run until the condition holds (about 10 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the activity the app starts next (of this class, or any for null) and returns its Intent. */
	protected static Intent nextStarted(Class<? extends Activity> expected) {
		Intent[] next = new Intent[1];
		waitFor("start of " + expected, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		if (expected != null) {
			assertNotNull(next[0].getComponent());
			assertEquals(expected.getName(), next[0].getComponent().getClassName());
		}
		return next[0];
	}

	/** Does the host's part: builds the activity the app started. */
	protected static <T extends Activity> T open(Class<T> expected) {
		return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
	}

	/** Switches tabs with the bottom radio button and returns the tab's activity. */
	protected static <T extends Activity> T tab(MainActivity main, int radioId, Class<T> type) {
		main.findViewById(radioId).performClick();
		return currentTab(main, type);
	}

	/** Starts the main screen for the logged-in user and waits for its first tab. */
	@SuppressWarnings("deprecation")
	protected static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("first tab", () -> main.getLocalActivityManager().getCurrentActivity() != null);
		return main;
	}

	/** The activity shown in the current tab. */
	@SuppressWarnings({ "deprecation", "unchecked" })
	protected static <T extends Activity> T currentTab(MainActivity main, Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(main.getLocalActivityManager().getCurrentActivity()));
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits until the list shows at least this many rows (header and footer aside). */
	protected static void waitForRows(ListView list, int rows) {
		waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 >= rows);
	}

	/** The row at a list position (position 0 is the header), drawn by the app's adapter. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the view that shows this text. */
	protected static void tapText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (text.equals(((TextView) view).getText().toString())) {
				view.performClick();
				return;
			}
		}
		fail("no view shows " + text);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps a list row (position 0 is the header). */
	protected static void tapRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	/** Pulls the list down from its top and lets go. */
	protected static void pullToRefresh(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Taps the list's footer (load more). */
	protected static void tapFooter(ListView list) {
		list.findViewById(R.id.xlistview_footer_content).performClick();
	}

	/** Hands a finished activity's result back to the activity that started it for a result. */
	protected static void returnResult(Activity caller, Intent started, Activity callee) {
		assert callee.isFinishing();
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}
}
