/*
 * Drives the contacts screens under Robolectric against the replacement server. Each test builds
 * its people, requests and contacts through AppTestCase helpers that call the store directly, such
 * as newUser, makeContacts and call. It then logs in by seeding preferences with loggedInAs and
 * opens screens through the main tabs or by building the started activity. Checks read the rows
 * drawn by each list's adapter, where row 0 is the header, and confirm results in the server's
 * replies.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cn.dornevan.client.activity.MainActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserLoginActivity;
import cn.dornevan.client.activity.UserRegisterActivity;
import cn.dornevan.client.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Registering, logging in and the login screen's public deal feed.
 */
public class AccountTest extends AppTestCase {

	@Test
	public void registerChecksTheFormThenLandsOnTheMainTabs() {
		// The first click has only a username, so the form stops at the missing password; the
		// second click has mismatched passwords.
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		fill(register, R.id.usernameEditText, "lisi");
		register.findViewById(R.id.submitButton).performClick();
		waitForToast("请输入登录密码");

		fill(register, R.id.passwordEditText, "abc123");
		fill(register, R.id.confirmEditText, "abc124");
		fill(register, R.id.nameEditText, "李四");
		register.findViewById(R.id.submitButton).performClick();
		waitForToast("密码不一致");

		fill(register, R.id.confirmEditText, "abc123");
		// Choosing female is what makes the stored gender "0", where newUser always registers with
		// "1".
		register.findViewById(R.id.female).performClick();
		register.findViewById(R.id.submitButton).performClick();
		waitForToast("注册成功");
		nextStarted(MainActivity.class);
		assertEquals("0", RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("gender", null));
	}

	@Test
	public void aTakenUsernameShowsTheServersMessage() throws Exception {
		// The username is already on the server, so the form passes its own checks and the toast
		// shown is the server's duplicate-name reply.
		newUser("taken", "张三");
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		fill(register, R.id.usernameEditText, "taken");
		fill(register, R.id.passwordEditText, "pw");
		fill(register, R.id.confirmEditText, "pw");
		fill(register, R.id.nameEditText, "另一个张三");
		register.findViewById(R.id.submitButton).performClick();
		waitForToast("用户名已被注册");
	}

	@Test
	public void loginChecksTheFieldsAndThePassword() throws Exception {
		String id = newUser("wangwu", "王五");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// Waits for the feed's adapter, so the screen's first load has come back before any button
		// is pressed.
		waitFor("login screen", () -> ((XListView) login.findViewById(R.id.listView)).getAdapter() != null);
		login.findViewById(R.id.loginButton).performClick();
		waitForToast("请输入登录用户名");

		fill(login, R.id.usernameEditText, "wangwu");
		fill(login, R.id.passwordEditText, "wrong");
		login.findViewById(R.id.loginButton).performClick();
		waitForToast("用户名或密码错误");

		// newUser gives every user the password "secret", so this attempt succeeds and the stored
		// id must be that user's.
		fill(login, R.id.passwordEditText, "secret");
		login.findViewById(R.id.loginButton).performClick();
		nextStarted(MainActivity.class);
		assertEquals(id, RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("id", null));
	}

	@Test
	public void theLoginScreenShowsEveryonesDealsPageByPage() throws Exception {
		String newest = null;
		for (int i = 1; i <= 17; i++) {
			saveDeal(newest = newUser("feed" + i, "用户" + i), "供应" + i, "", "");
		}
		// Only the newest user gets industry 101 and a comment, so row 1 shows "[机床]" and a count
		// of 1, while row 2 must show neither.
		call("Deal_updateUser", "user.id", newest, "user.userCompanyIndustry.id", "101");
		Runnable head = lateHead(newest);
		call("Deal_saveDealComment", "deal.id", dealIdOf(newest), "user.id", newest, "comment.ownUser.id", newest,
				"comment.content", "有货");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		XListView list = (XListView) login.findViewById(R.id.listView);
		// With 17 deals and a first page of 15 rows, the footer tap loads the last two, and row 17
		// is the oldest, 用户1.
		waitForRows(list, 15);
		View first = row(list, 1);
		assertEquals("用户17", text(first, R.id.nameTextView));
		assertEquals("供应17", text(first, R.id.gTextView));
		assertEquals("[机床]", text(first, R.id.msgTextView));
		assertEquals("1", text(first, R.id.text_comment_count));
		// the row recycled for a deal with neither keeps nothing of the first
		View recycled = list.getAdapter().getView(2, first, list);
		assertEquals("用户16", text(recycled, R.id.nameTextView));
		assertEquals("", text(recycled, R.id.msgTextView));
		assertEquals("", text(recycled, R.id.text_comment_count));
		assertLateHeadSkipsRecycledRow(list, 1, 2, head);

		tapFooter(list);
		waitForRows(list, 17);
		waitForToast("这是最后一页");
		assertEquals("用户1", text(row(list, 17), R.id.nameTextView));
		// Tapping a row while nobody is logged in only asks for a login.
		tapRow(list, 3);
		waitForToast("请您先登录");
	}

	private static void fill(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
