/*
 * Robolectric tests that drive the app shell from outside. They log a user in, start MainActivity,
 * and move between its tab children, dialogs and the screens those open. Device state is set up
 * first through Robolectric shadows: storage, location, connectivity and resolvable intents. Tests
 * then read results back from Robolectric shadows, from files on the emulated storage, or from the
 * replacement server through call. Work that finishes off the main thread is awaited with waitFor
 * instead of being asserted at once. Steps that end the process run inside exitApp, so the refused
 * System.exit does not stop the test JVM.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.dornevan.client.activity.CrashActivity;
import cn.dornevan.client.activity.CustomApplication;
import cn.dornevan.client.activity.CustomCommonExitActivity;
import cn.dornevan.client.activity.DealActivity;
import cn.dornevan.client.activity.DealCirclePlazaActivity;
import cn.dornevan.client.activity.DirectoryActivity;
import cn.dornevan.client.activity.DownloadActivity;
import cn.dornevan.client.activity.MainActivity;
import cn.dornevan.client.activity.MoreActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserLoginActivity;
import cn.dornevan.client.activity.WelcomeActivity;
import cn.dornevan.client.service.DBOpenHelper;
import cn.dornevan.client.util.ConfigUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The app shell: the main tabs and the exit screen, the start-up work, updates, no network, logging out and the
 * crash notice.
 */
public class ShellTest extends AppTestCase {

	@Test
	public void theTabsSwitchAndBackOffersToExit() throws Exception {
		loggedInAs(newUser("tabs", "用户"), "tabs", "用户");
		MainActivity main = startMain();
		// The deal tab is current on start. The directory, plaza and more tabs are each reached
		// through their radio button, and each yields the child activity of the given class.
		currentTab(main, DealActivity.class);
		tab(main, R.id.radio_company, DirectoryActivity.class);
		tab(main, R.id.radio_liaison, DealCirclePlazaActivity.class);
		MoreActivity more = tab(main, R.id.radio_more, MoreActivity.class);

		// Back pressed inside a tab child, not only on MainActivity, must bring up the exit
		// screen.
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CustomCommonExitActivity exit = open(CustomCommonExitActivity.class);
		// Cancelling closes just the exit screen and leaves the host running, so the second back
		// press below still has a main activity to act on.
		tapText(exit, "取消");
		assertTrue(exit.isFinishing());
		assertTrue(!main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CustomCommonExitActivity exitAgain = open(CustomCommonExitActivity.class);
		// Tapping the exit button ends in System.exit. That is why the tap runs inside exitApp,
		// which turns the exit into a caught exception.
		exitApp(() -> tapText(exitAgain, "退出"));
		// After exiting, every activity the application keeps in its list must be finishing. The
		// class name is the failure message, so a survivor is named in the report.
		for (Activity activity : ((CustomApplication) RuntimeEnvironment.getApplication()).getActivityList()) {
			assertTrue(activity.getClass().getSimpleName(), activity.isFinishing());
		}
	}

	@Test
	public void startUpSavesThePosterPostsThePositionAndStartsPush() throws Exception {
		String me = newUser("startup", "启动");
		loggedInAs(me, "startup", "启动");
		// Storage is mounted and a fresh GPS fix at 31.23, 121.47 is made the last known location.
		// This gives the start-up work a place for the poster and a position to post.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		startMain();
		// The push ServiceManager logs its startService arguments. The first line under its tag
		// must start with the value newUser returned, the same value later sent as user.id.
		assertTrue(ShadowLog.getLogsForTag("ServiceManager").get(0).msg.startsWith("startService: " + me));
		File poster = new File(Environment.getExternalStorageDirectory(), ".linshang/data/12_poster.png");
		// the first start makes the poster folder, the next one fills it
		waitFor("poster folder", () -> poster.getParentFile().isDirectory());
		startMain();
		// the file is made before the picture is written into it
		waitFor("saved poster", () -> {
			try {
				// A missing file reads as zero bytes and fails the check below, so the loop keeps
				// waiting instead of throwing.
				byte[] png = poster.isFile() ? Files.readAllBytes(poster.toPath()) : new byte[0];
				// A PNG ends with the IEND chunk: 4 length bytes, the 4 type bytes and a 4-byte
				// CRC. The type therefore sits at length-8 once the last byte is written. For
				// example, a 100-byte file is complete when bytes 92 to 95 read IEND. The length >
				// 12 test keeps the offset from going negative on an empty or short file.
				// ISO-8859-1 maps each byte to one char.
				return png.length > 12 && "IEND".equals(new String(png, png.length - 8, 4, "ISO-8859-1"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With the poster saved, a new welcome screen must show it as its background bitmap; 100
		// is the height this test expects of it.
		BitmapDrawable background = (BitmapDrawable) welcome.findViewById(R.id.linshang_welcome).getBackground();
		assertEquals(100, background.getBitmap().getHeight());

		waitFor("posted position", () -> {
			try {
				// The position is read back from the server, where it was stored as sent. The
				// comparison is therefore with the string "31.23", not a number.
				return "31.23".equals(call("Deal_findUserLatLon", "user.id", me).getJSONObject("msg").getString("latitude"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		loggedInAs(newUser("updater", "更新"), "updater", "更新");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MoreActivity more = tab(startMain(), R.id.radio_more, MoreActivity.class);
		more.findViewById(R.id.updateLinearLayout).performClick();
		// Before the server's version record is changed, the check reports up to date by toast and
		// opens no dialog.
		waitForToast("已经是最新版本");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The version record with id "1" now gives version "2", which the app must treat as newer
		// on both paths below.
		server.getStore().setVersion("1", "2");
		more.findViewById(R.id.updateLinearLayout).performClick();
		waitFor("update dialog from More", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("应用更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// reset clears the latest dialog. Without it, the wait after the next start would pass at
		// once on the dialog that was just dismissed.
		ShadowAlertDialog.reset();

		startMain();
		waitFor("update dialog at start", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用更新", shadowOf(dialog).getTitle().toString());
		// Confirming the update opens DownloadActivity, and its result text reaching 100% marks
		// the end of the download.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DownloadActivity download = open(DownloadActivity.class);
		waitFor("100%", () -> "100%".equals(((TextView) download.findViewById(R.id.result)).getText().toString()));
		assertTrue(ShadowToast.showedToast("下载成功"));
		// After a successful download the app starts a VIEW intent with the Android package MIME
		// type, which hands the file to the system installer.
		Intent install = nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file the install intent points at must equal the server's package byte for byte.
		assertTrue(Arrays.equals(server.getStore().files.get("/download/dealcircle.apk"), Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void aBrokenDownloadResumesFromItsRecords() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String apkUrl = ConfigUtil.getString("url") + "/download/dealcircle.apk";
		byte[] apk = server.getStore().files.get("/download/dealcircle.apk");
		// This is the ceiling of a third, so three blocks always cover the file; for example, 10
		// bytes give (10+2)/3 = 4, and the blocks are 4, 4 and 2. The checks below expect the
		// downloader to split the same way.
		int block = (apk.length + 2) / 3;
		// an earlier run got the whole first block (kept here as zeros) and nothing else
		File file = new File(Environment.getExternalStorageDirectory(), "dealcircle.apk");
		Files.write(file.toPath(), new byte[apk.length]);
		SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// There is one record per download thread, keyed by the same URL the activity receives.
		// Thread 1 reports its whole block as done; threads 2 and 3 report 0.
		for (int thread = 1; thread <= 3; thread++) {
			db.execSQL("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
					new Object[] { apkUrl, thread, thread == 1 ? block : 0 });
		}

		// The activity is started directly with the URL in the apkUrl extra, without going through
		// the update dialog.
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class,
				new Intent().putExtra("apkUrl", apkUrl)).setup().get();
		waitFor("100%", () -> "100%".equals(((TextView) download.findViewById(R.id.result)).getText().toString()));
		byte[] saved = Files.readAllBytes(file.toPath());
		// The first block must still be zeros. Had the download ignored its record and fetched
		// that block again, it would hold the real bytes.
		assertTrue(Arrays.equals(new byte[block], Arrays.copyOfRange(saved, 0, block)));
		// Everything after the first block must match the server's file, so threads 2 and 3
		// fetched their whole parts.
		assertTrue(Arrays.equals(Arrays.copyOfRange(apk, block, apk.length), Arrays.copyOfRange(saved, block, apk.length)));
		// Once the download completes, the records for it must all be deleted. waitFor allows for
		// that happening after the result text shows 100%.
		waitFor("records gone", () -> {
			Cursor records = db.rawQuery("select * from filedownlog", null);
			int count = records.getCount();
			records.close();
			return count == 0;
		});
	}

	@Test
	public void withoutANetworkTheSettingsDialogShows() throws Exception {
		loggedInAs(newUser("offline", "离线"), "offline", "离线");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the no-connection case that MainActivity checks at start.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = startMain();
		waitFor("no network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("没有可用的网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// 是 opens the wireless settings, also where the old settings component is gone
		deviceResolvesOnly(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		// The positive button must start the wireless settings action itself, which is the only
		// intent the device can resolve here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(null).getAction());
		// The dialog is cleared so that the wait below only passes on a dialog opened from the
		// More tab.
		ShadowAlertDialog.reset();

		MoreActivity more = tab(main, R.id.radio_more, MoreActivity.class);
		// The update check on the More tab runs the same network test and shows the same dialog.
		more.findViewById(R.id.updateLinearLayout).performClick();
		waitFor("no network dialog from More", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("没有可用的网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void loggingOutClearsTheUserForTheNextStart() throws Exception {
		loggedInAs(newUser("leaving", "离开"), "leaving", "离开");
		MoreActivity more = tab(startMain(), R.id.radio_more, MoreActivity.class);
		more.findViewById(R.id.outLinearLayout).performClick();
		nextStarted(UserLoginActivity.class);
		// Logging out must empty the whole "user" preferences file, not just one entry, before it
		// sends the user to login.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).getAll().isEmpty());

		// With nothing stored, a fresh start through the welcome screen must lead to login rather
		// than to the main tabs.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		nextStarted(UserLoginActivity.class);
	}

	@Test
	public void anUncaughtExceptionOpensTheCrashNotice() throws Exception {
		// The exception is thrown on a plain thread, so it reaches the default uncaught-exception
		// handler rather than the test. join waits until the handler has run before the checks
		// below.
		Thread failing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		failing.start();
		failing.join();
		CrashActivity crash = open(CrashActivity.class);
		// Besides opening the notice, the handler must kill its own process; ShadowProcess records
		// the kill instead of performing it.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		exitApp(() -> crash.findViewById(R.id.enter).performClick());
		assertTrue(crash.isFinishing());
	}

	/**
	 * The app ends its process when it exits; here the test JVM must go on, so System.exit is refused for the
	 * duration of the call.
	 */
	@SuppressWarnings("removal")
	private static void exitApp(Runnable exit) {
		// The manager in place before the call is kept, so the finally block can put it back
		// whatever happens inside.
		SecurityManager previous = System.getSecurityManager();
		// checkExit throws, so System.exit returns as a SecurityException instead of halting.
		// checkPermission is left empty so every other check passes, including the call that
		// restores the previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			exit.run();
		} catch (RuntimeException e) {
			// the refused System.exit
		} finally {
			System.setSecurityManager(previous);
		}
	}
}
