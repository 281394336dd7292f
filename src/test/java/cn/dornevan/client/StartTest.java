/*
 * Robolectric tests of the launch path. They check the application class and launcher activity the
 * package declares, and then follow WelcomeActivity to the guide and login for a fresh install, or
 * to MainActivity's deal tab for a stored user. swipeLeft builds its own touch sequence, because
 * the guide changes page only on a drag across its scrolling view.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.dornevan.client.activity.CustomApplication;
import cn.dornevan.client.activity.DealActivity;
import cn.dornevan.client.activity.MainActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserLoginActivity;
import cn.dornevan.client.activity.WelcomeActivity;
import cn.dornevan.client.activity.WelcomeIntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start path: application and launcher from the manifest, the guide on first install, the main tabs for a
 * stored user.
 */
public class StartTest extends AppTestCase {

	@Test
	public void firstInstallLeadsThroughTheGuideToLogin() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CustomApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(WelcomeActivity.class, launch).setup();

		WelcomeIntroActivity guide = open(WelcomeIntroActivity.class);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.llayout);
		// A dot is disabled while its page is shown. After one swipe the first dot is enabled
		// again and the second is disabled, which shows the guide moved to page two.
		assertFalse(dots.getChildAt(0).isEnabled());
		swipeLeft(guide.findViewById(R.id.ScrollLayout));
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());

		guide.findViewById(R.id.startBtn).performClick();
		// The start button on the guide must lead to login, since no user is stored in this test.
		nextStarted(UserLoginActivity.class);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void storedUserGoesStraightToTheMainTabs() throws Exception {
		loggedInAs(newUser("start", "老王"), "start", "老王");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		MainActivity main = open(MainActivity.class);
		// MainActivity hosts its tabs through LocalActivityManager. The wait lasts until that
		// manager's current child is DealActivity, the first tab.
		waitFor("deal tab", () -> main.getLocalActivityManager().getCurrentActivity() instanceof DealActivity);
	}

	/**
	 * A leftward drag at mid-height from x=300 to x=50 over 60 ms, with moves at 200 and 100
	 * between down and up. The moves give the view movement to track before the finger lifts.
	 * Every event shares the down time t, as MotionEvent.obtain expects for one gesture.
	 */
	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, y, 0));
	}
}
