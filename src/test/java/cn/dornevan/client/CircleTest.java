/*
 * Tests the contacts features end to end: the plaza feed, the industry-grouped contact list,
 * finding people, incoming requests and a user's profile with that user's contacts.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dornevan.client.activity.DealCircleActivity;
import cn.dornevan.client.activity.DealCircleNearbyActivity;
import cn.dornevan.client.activity.DealCirclePlazaActivity;
import cn.dornevan.client.activity.DealCirclePlazaDetailActivity;
import cn.dornevan.client.activity.DealLetterSendActivity;
import cn.dornevan.client.activity.MainActivity;
import cn.dornevan.client.activity.MoreActivity;
import cn.dornevan.client.activity.MoreCircleActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserDealCircleActivity;
import cn.dornevan.client.activity.UserDetailActivity;
import cn.dornevan.client.view.XListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Business contacts: the plaza, my contacts by industry, finding people, requests to me and a user's profile.
 */
public class CircleTest extends AppTestCase {

	@Test
	public void thePlazaShowsWhoAddedWhomAndOpensTheirContacts() throws Exception {
		// A user who has no contacts of their own is logged in, so the plaza content comes only
		// from the hub's 17 contacts.
		loggedInAs(newUser("plaza-me", "我"), "plaza-me", "我");
		String hub = newUser("hub", "中心");
		String last = null;
		for (int i = 1; i <= 17; i++) {
			// makeContacts has p_i ask and the hub agree, so each of the 17 users adds one plaza
			// event involving the hub, and p17 is the newest.
			makeContacts(last = newUser("p" + i, "人" + i), hub);
		}
		Runnable head = lateHead(last);
		MainActivity main = startMain();
		DealCirclePlazaActivity plaza = tab(main, R.id.radio_liaison, DealCirclePlazaActivity.class);
		XListView list = (XListView) plaza.findViewById(R.id.listView);
		waitForRows(list, 15);
		assertEquals("人17 与 中心 添加了商业人脉", text(row(list, 1), R.id.nameTextView));
		// Only the first 12 characters are compared, which covers the hub and its two newest
		// contacts; the rest of the name list is not checked.
		assertEquals("中心 与 人17,人16", text(row(list, 2), R.id.nameTextView).substring(0, 12));
		assertLateHeadSkipsRecycledRow(list, 1, 2, head);

		tapFooter(list);
		// After the footer tap the list holds 18 rows, meaning the plaza has one more entry than
		// the 17 contact events.
		waitForRows(list, 18);
		waitForToast("这是最后一页");
		// The first late head has already been served, so a second one is withheld for p17 before
		// the refresh, ready for the detail screen.
		Runnable again = lateHead(last);
		pullToRefresh(list);
		// A count of 17 is the 15-row first page plus header and footer, which shows the refresh
		// replaced the 18 loaded rows rather than appending.
		waitFor("first page again", () -> list.getAdapter().getCount() == 17);

		LinearLayout avatars = (LinearLayout) row(list, 1).findViewById(R.id.imageLinearLayout);
		// The first avatar in row 1 belongs to the hub, so its profile is the one that opens.
		avatars.getChildAt(0).performClick();
		assertEquals(hub, nextStarted(UserDetailActivity.class).getStringExtra("userId"));

		tapRow(list, 2);
		// Row 2 is the hub's summary, so the detail screen lists the hub's 17 contacts, newest
		// first.
		DealCirclePlazaDetailActivity detail = open(DealCirclePlazaDetailActivity.class);
		XListView contacts = (XListView) detail.findViewById(R.id.listView);
		waitForRows(contacts, 17);
		assertEquals("中心的人脉动态", ((TextView) detail.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("人17", text(row(contacts, 1), R.id.nameTextView));
		assertLateHeadSkipsRecycledRow(contacts, 1, 2, again);
		// p17 is no contact of the logged-in user, so the row offers adding and the request
		// succeeds.
		row(contacts, 1).findViewById(R.id.addCircleButton).performClick();
		waitForToast("请求成功，一经对方确认，双方即互为商业人脉！");
	}

	@Test
	public void myContactsAreGroupedByIndustry() throws Exception {
		String me = newUser("grouped", "我");
		loggedInAs(me, "grouped", "我");
		// Each entry is username, name and industry id. 101 shows as 机床, 201 as 烘焙, and an empty
		// id leaves the user without an industry, so that user falls under 其他.
		String[][] people = { { "b", "机床甲", "101" }, { "c", "机床乙", "101" }, { "d", "烘焙丙", "201" }, { "e", "无行业", "" } };
		Runnable head = null;
		for (String[] person : people) {
			String id = newUser(person[0], person[1]);
			if (person[1].equals("机床乙")) {
				// Only 机床乙 gets a late head, and that user is the first row once the list is
				// filtered to 机床.
				head = lateHead(id);
			}
			if (!person[2].isEmpty()) {
				call("Deal_updateUser", "user.id", id, "user.userCompanyIndustry.id", person[2]);
			}
			makeContacts(id, me);
		}
		DealCirclePlazaActivity plaza = tab(startMain(), R.id.radio_liaison, DealCirclePlazaActivity.class);
		// Waits until the plaza's list has its adapter before its my-contacts button is pressed.
		waitFor("plaza", () -> ((XListView) plaza.findViewById(R.id.listView)).getAdapter() != null);
		plaza.findViewById(R.id.myCircleButton).performClick();
		DealCircleActivity circle = open(DealCircleActivity.class);
		LinearLayout left = (LinearLayout) circle.findViewById(R.id.leftLinearLayout);
		// Four tiles are expected: one for all contacts plus one each for 机床, 烘焙 and the
		// no-industry group, with counts 4, 2, 1 and 1.
		waitFor("industries", () -> left.getChildCount() == 4);
		assertEquals("我的人脉（4）", ((TextView) circle.findViewById(R.id.tilteTextview)).getText().toString());
		assertEquals("全部\r\n(4)", label(left, 0));
		assertEquals("机床\r\n(2)", label(left, 1));
		assertEquals("烘焙\r\n(1)", label(left, 2));
		assertEquals("其他\r\n(1)", label(left, 3));

		XListView list = (XListView) circle.findViewById(R.id.listView);
		left.getChildAt(1).performClick();
		// A count of 4 is two rows plus header and footer: only the two 机床 contacts remain, the
		// later-added 机床乙 first.
		waitFor("machine tools", () -> list.getAdapter().getCount() == 4);
		assertEquals("机床乙", text(row(list, 1), R.id.nameTextView));
		assertEquals("机床甲", text(row(list, 2), R.id.nameTextView));
		assertLateHeadSkipsRecycledRow(list, 1, 2, head);

		row(list, 1).findViewById(R.id.sendLetterImageButton).performClick();
		assertEquals("机床乙", nextStarted(DealLetterSendActivity.class).getStringExtra("toName"));
		tapRow(list, 2);
		// Tapping the row, rather than its letter button, opens the profile.
		nextStarted(UserDetailActivity.class);
	}

	@Test
	public void findingPeopleShowsTheNewestAndThoseNearby() throws Exception {
		String me = newUser("finder", "找人的");
		loggedInAs(me, "finder", "找人的");
		// "near" sits 0.005 degrees from the finder in both directions and "far" 0.3 degrees
		// north, so only "near" is expected in the nearby list.
		position(me, "31.2", "121.4");
		String near = newUser("near", "附近的");
		position(near, "31.205", "121.405");
		position(newUser("far", "远处的"), "31.5", "121.4");
		String friend = newUser("friend", "朋友");
		makeContacts(friend, me);
		String asked = newUser("asked", "已请求");
		// The finder asks "asked" but no agreement follows, which leaves a pending request.
		call("Deal_saveCircleByRequest", "circle.user.id", asked, "circle.ownUser.id", me);
		String newest = null;
		for (int i = 1; i <= 13; i++) {
			newest = newUser("new" + i, "新人" + i);
		}
		// The 13 "new" users are registered last, so they fill rows 1 to 13, newest first, ahead
		// of asked, friend, far and near.
		Runnable head = lateHead(newest);

		DealCirclePlazaActivity plaza = tab(startMain(), R.id.radio_liaison, DealCirclePlazaActivity.class);
		waitFor("plaza", () -> ((XListView) plaza.findViewById(R.id.listView)).getAdapter() != null);
		plaza.findViewById(R.id.findCircleButton).performClick();
		DealCircleNearbyActivity find = open(DealCircleNearbyActivity.class);
		XListView list = (XListView) find.findViewById(R.id.listView);
		waitForRows(list, 15);
		assertEquals("新人13", text(row(list, 1), R.id.nameTextView));
		assertLateHeadSkipsRecycledRow(list, 1, 2, head);
		tapFooter(list);
		waitForRows(list, 17);
		// After the footer tap, rows 14 to 16 are the older users. A pending request shows neither
		// button, a contact only the letter button, and a stranger only the add button.
		assertButtons(row(list, 14), View.GONE, View.GONE);    // 已请求
		assertButtons(row(list, 15), View.GONE, View.VISIBLE); // 朋友
		assertButtons(row(list, 16), View.VISIBLE, View.GONE); // 远处的

		find.findViewById(R.id.nearCircleButton).performClick();
		// A count of 3 is one row plus header and footer: "far" is left out and only "near"
		// remains.
		waitFor("nearby list", () -> list.getAdapter().getCount() == 3);
		assertEquals("附近的", text(row(list, 1), R.id.nameTextView));
		row(list, 1).findViewById(R.id.addImageButton).performClick();
		waitForToast("请求成功，一经对方确认，双方即互为商业人脉！");
		// the toast is sent before the row is marked, so wait for the marked row
		waitFor("marked row", () -> row(list, 1).findViewById(R.id.addImageButton).getVisibility() == View.GONE);
		assertButtons(row(list, 1), View.GONE, View.GONE);
		// Entry 13 of the server's newest list is "asked", the same user as row 14. A request that
		// has not been agreed still leaves isMyFriend at "no".
		assertEquals("no", call("Deal_findUserByNew", "pageNow", "0", "user.id", me).getJSONArray("msg")
				.getJSONObject(13).getString("isMyFriend"));
	}

	@Test
	public void requestsToMeCanBeAgreedOrRefused() throws Exception {
		String me = newUser("popular", "受欢迎的");
		loggedInAs(me, "popular", "受欢迎的");
		String first = newUser("first", "先来的");
		String second = newUser("second", "后来的");
		// Both users ask the logged-in user, "second" after "first", so the list shows "second"
		// first.
		call("Deal_saveCircleByRequest", "circle.user.id", me, "circle.ownUser.id", first);
		call("Deal_saveCircleByRequest", "circle.user.id", me, "circle.ownUser.id", second);
		// Only "second" gets department, duties, company and industry. Row 1 shows department and
		// duties joined by a space, and row 2 must show none of them.
		call("Deal_updateUser", "user.id", second, "user.department", "销售部", "user.duties", "经理", "user.userCompanyName",
				"甲公司", "user.userCompanyIndustry.id", "101");
		Runnable head = lateHead(second);

		MoreActivity more = tab(startMain(), R.id.radio_more, MoreActivity.class);
		more.findViewById(R.id.circleLinearLayout).performClick();
		MoreCircleActivity requests = open(MoreCircleActivity.class);
		XListView list = (XListView) requests.findViewById(R.id.listView);
		waitForRows(list, 2);
		assertEquals("后来的", text(row(list, 1), R.id.nameTextView));
		assertEquals("销售部 经理", text(row(list, 1), R.id.dutiesTextView));
		// the row recycled for a request without details keeps nothing of the first
		View recycled = assertLateHeadSkipsRecycledRow(list, 1, 2, head);
		assertEquals("先来的", text(recycled, R.id.nameTextView));
		assertEquals("", text(recycled, R.id.msgTextView));
		assertEquals("", text(recycled, R.id.dutiesTextView));
		assertEquals("", text(recycled, R.id.userCompanyNameTextView));
		tapRow(list, 2);
		assertEquals(first, nextStarted(UserDetailActivity.class).getStringExtra("userId"));

		row(list, 1).findViewById(R.id.addImageButton).performClick();
		// Agreeing removes the row, leaving one row plus header and footer; refusing the last one
		// leaves only header and footer.
		waitFor("agreed row gone", () -> list.getAdapter().getCount() == 3);
		assertEquals("先来的", text(row(list, 1), R.id.nameTextView));
		row(list, 1).findViewById(R.id.deleteImageButton).performClick();
		waitFor("refused row gone", () -> list.getAdapter().getCount() == 2);

		// Agreeing makes the contact mutual: each side's list holds the other. Refusing adds
		// nothing for "first", and no request to the logged-in user is left pending.
		assertEquals(second, call("Deal_findAllCircle", "user.id", me).getJSONArray("msg").getJSONObject(0).getString("userId"));
		assertEquals(me, call("Deal_findAllCircle", "user.id", second).getJSONArray("msg").getJSONObject(0).getString("userId"));
		assertEquals(0, call("Deal_findAllCircle", "user.id", first).getJSONArray("msg").length());
		assertEquals(0, call("Deal_findCircleByRequest", "circle.user.id", me).getJSONArray("msg").length());
	}

	@Test
	public void aProfileOffersAddingInvitingAndTheirContacts() throws Exception {
		String me = newUser("visitor", "来访者");
		loggedInAs(me, "visitor", "来访者");
		String stranger = newUser("stranger", "陌生人");
		// The profile is opened for a stranger, so baseUserLinearLayout stays hidden and
		// wanshangziliao is shown.
		call("Deal_updateUser", "user.id", stranger, "user.department", "销售部", "user.mobile", "13800000000");
		UserDetailActivity profile = profile(stranger);
		waitFor("profile", () -> "陌生人".equals(((TextView) profile.findViewById(R.id.nameTextView)).getText().toString()));
		assertEquals("销售部", ((TextView) profile.findViewById(R.id.departmentTextView)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.baseUserLinearLayout).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.wanshangziliao).getVisibility());
		profile.findViewById(R.id.yaoqingButton).performClick();
		waitForToast("邀请成功！");
		// The store records each invitation; element 0 of the first one is the inviting user.
		assertEquals(me, server.getStore().getInvitations().get(0)[0]);
		profile.findViewById(R.id.addCircleButton).performClick();
		waitForToast("请求成功，一经对方确认，双方即互为商业人脉！");

		String contact = newUser("contact", "老朋友");
		makeContacts(contact, me);
		String theirs = newUser("theirs", "朋友的朋友");
		// "contact" ends up with two contacts, the visitor and "theirs", the latter added later,
		// which gives the title count 2 and puts "theirs" in row 1.
		makeContacts(theirs, contact);
		Runnable head = lateHead(theirs);
		UserDetailActivity friend = profile(contact);
		waitFor("contact profile", () -> "老朋友".equals(((TextView) friend.findViewById(R.id.nameTextView)).getText().toString()));
		assertEquals(View.VISIBLE, friend.findViewById(R.id.circleButton).getVisibility());
		assertEquals(View.VISIBLE, friend.findViewById(R.id.baseUserLinearLayout).getVisibility());
		friend.findViewById(R.id.letter_sent_Button).performClick();
		assertEquals(contact, nextStarted(DealLetterSendActivity.class).getStringExtra("toId"));

		friend.findViewById(R.id.circleButton).performClick();
		UserDealCircleActivity circle = open(UserDealCircleActivity.class);
		XListView list = (XListView) circle.findViewById(R.id.listView);
		waitForRows(list, 2);
		assertEquals("老朋友 的人脉(2)", ((TextView) circle.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("朋友的朋友", text(row(list, 1), R.id.nameTextView));
		assertLateHeadSkipsRecycledRow(list, 1, 2, head);
		// Row 2 is the visitor's own entry in the contact's list, and it offers no add button.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.addCircleButton).getVisibility());
		row(list, 1).findViewById(R.id.addCircleButton).performClick();
		waitForToast("请求成功，一经对方确认，双方即互为商业人脉！");
	}

	private static UserDetailActivity profile(String userId) {
		// Builds the profile directly from an intent carrying userId, since no screen in these
		// tests starts it for the activity.
		return Robolectric.buildActivity(UserDetailActivity.class, new Intent().putExtra("userId", userId)).setup().get();
	}

	private static void position(String userId, String latitude, String longitude) throws Exception {
		// Stores a user's position through the server, as the app would, so that the nearby search
		// has coordinates to compare.
		call("Deal_updateUserLatLon", "user.id", userId, "user.latitude", latitude, "user.longitude", longitude);
	}

	private static String label(LinearLayout left, int index) {
		// Each industry tile is a LinearLayout whose first child holds its label, such as
		// "机床\r\n(2)".
		return ((TextView) ((LinearLayout) left.getChildAt(index)).getChildAt(0)).getText().toString();
	}

	/**
	 * add and letter are the visibility constants expected on the add and letter buttons of the
	 * row.
	 */
	private static void assertButtons(View row, int add, int letter) {
		assertEquals(add, row.findViewById(R.id.addImageButton).getVisibility());
		assertEquals(letter, row.findViewById(R.id.sendLetterImageButton).getVisibility());
		// the words are on the buttons' images: a hidden button leaves none behind
		ArrayList<View> words = new ArrayList<View>();
		row.findViewsWithText(words, "加人脉", View.FIND_VIEWS_WITH_TEXT);
		row.findViewsWithText(words, "私信", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(words.isEmpty());
	}
}
