/*
 * Drives the deal screens of the app in Robolectric against the test server. Users, deals and
 * comments are seeded through call and the base-class helpers, then the tests tap views and check
 * rows, toasts and started intents. Each test logs a user in first, so the screens load as that
 * user. Lists load asynchronously, so every check waits with waitForRows, waitFor or waitForToast
 * before reading a row. Detail screens are built straight from an intent, either the one a tap
 * started or one that openDeal makes from the server's first page of deals.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dornevan.client.activity.DealActivity;
import cn.dornevan.client.activity.DealDetailActivity;
import cn.dornevan.client.activity.DealMessageActivity;
import cn.dornevan.client.activity.DealMessageCommentActivity;
import cn.dornevan.client.activity.DealReleaseActivity;
import cn.dornevan.client.activity.MainActivity;
import cn.dornevan.client.activity.MoreActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserDetailActivity;
import cn.dornevan.client.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Deals and their comments: the deal list, a deal's page, asking its owner, commenting, my own texts and the
 * comments on my deal.
 */
public class DealTest extends AppTestCase {

	@Test
	public void theDealListPagesRefreshesAndOpensADeal() throws Exception {
		loggedInAs(newUser("list-me", "我"), "list-me", "我");
		// Sixteen deals from sixteen users fill more than one page: the first page shows 15 rows,
		// with the newest, 商家16, on top.
		for (int i = 1; i <= 16; i++) {
			saveDeal(newUser("list" + i, "商家" + i), "钢材" + i, "", "");
		}
		DealActivity deals = currentTab(startMain(), DealActivity.class);
		XListView list = (XListView) deals.findViewById(R.id.listView);
		waitForRows(list, 15);
		assertEquals("商家16", text(row(list, 1), R.id.nameTextView));

		// This deal has only a demand text, so its row hides the supply block. Being the newest,
		// it becomes row 1 once the list is pulled to refresh.
		saveDeal(newUser("list-new", "新商家"), "", "求购木材", "");
		pullToRefresh(list);
		waitFor("refreshed list", () -> "新商家".equals(text(row(list, 1), R.id.nameTextView)));
		assertEquals("求购木材", text(row(list, 1), R.id.xTextView));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.linearlayout_gongying).getVisibility());

		// The footer loads the second page, so all 17 deals show and the app reports that no
		// further page exists.
		tapFooter(list);
		waitForRows(list, 17);
		waitForToast("这是最后一页");

		// After the refresh 新商家 is row 1, so row 2 is 商家16, and its deal's fields travel as string
		// extras.
		tapRow(list, 2);
		Intent detail = nextStarted(DealDetailActivity.class);
		assertEquals("商家16", detail.getStringExtra("userName"));
		assertEquals("钢材16", detail.getStringExtra("supply"));
	}

	@Test
	public void aDealShowsItsOwnerAndItsCommentsPageByPage() throws Exception {
		String owner = newUser("owner", "老板");
		loggedInAs(newUser("reader", "读者"), "reader", "读者");
		saveDeal(owner, "供应水泥", "需要砂石", "招聘司机");
		String dealId = dealIdOf(owner);
		// Sixteen comments come from sixteen users. The list has the deal as a header row, then 15
		// comments newest first, so it shows 16 rows before paging and 17 after, with 评论1 last.
		for (int i = 1; i <= 16; i++) {
			call("Deal_saveDealComment", "deal.id", dealId, "user.id", owner, "comment.ownUser.id",
					newUser("c" + i, "评论人" + i), "comment.content", "评论" + i);
		}
		DealDetailActivity detail = openDeal(owner);
		XListView list = (XListView) detail.findViewById(R.id.listView);
		waitForRows(list, 16);
		View header = row(list, 1);
		assertEquals("老板", text(header, R.id.nameTextView));
		assertEquals("供应水泥", text(header, R.id.gTextView));
		assertEquals("需要砂石", text(header, R.id.xTextView));
		assertEquals("招聘司机", text(header, R.id.zTextView));
		assertEquals("评论16", text(row(list, 2), R.id.msgTextView));

		tapFooter(list);
		waitForRows(list, 17);
		assertEquals("评论1", text(row(list, 17), R.id.msgTextView));

		tapRow(list, 2);
		Intent profile = nextStarted(UserDetailActivity.class);
		// Logging in as the 16th commenter yields that user's id, which must match the profile
		// that the comment row opens.
		assertEquals(call("Deal_userLogin", "user.username", "c16", "user.password", "secret").getJSONObject("msg")
				.getString("id"), profile.getStringExtra("userId"));
	}

	@Test
	public void askingADealsOwnerStoresTheRequestOnce() throws Exception {
		String owner = newUser("asked", "被加的人");
		String me = newUser("asker", "加人的人");
		loggedInAs(me, "asker", "加人的人");
		saveDeal(owner, "供应玻璃", "", "");
		// This page is opened and its add button kept before any request exists, so that button is
		// still offered later.
		DealDetailActivity earlier = openDeal(owner);
		XListView earlierList = (XListView) earlier.findViewById(R.id.listView);
		waitForRows(earlierList, 1);
		View earlierAdd = row(earlierList, 1).findViewById(R.id.addCircleButton);
		DealDetailActivity detail = openDeal(owner);
		XListView list = (XListView) detail.findViewById(R.id.listView);
		waitForRows(list, 1);
		View add = row(list, 1).findViewById(R.id.addCircleButton);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		waitForToast("请求成功，一经对方确认，双方即互为商业人脉！");
		// The first pending circle request listed for the owner must come from me.
		assertEquals(me, call("Deal_findCircleByRequest", "circle.user.id", owner).getJSONArray("msg").getJSONObject(0)
				.getString("userId"));

		// redrawn, the header row no longer offers it
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.addCircleButton).getVisibility());

		// a page opened before the request still offers it, and the server refuses
		earlierAdd.performClick();
		waitForToast("已经发送过请求，请等待对方确认");

		// A freshly opened page asks the server again and hides the button for an owner who was
		// already asked.
		DealDetailActivity again = openDeal(owner);
		XListView againList = (XListView) again.findViewById(R.id.listView);
		waitForRows(againList, 1);
		assertEquals(View.GONE, row(againList, 1).findViewById(R.id.addCircleButton).getVisibility());
	}

	@Test
	public void commentingChecksTheTextReloadsTheListAndClosesTheDialog() throws Exception {
		String owner = newUser("commented", "卖家");
		loggedInAs(newUser("commenter", "买家"), "commenter", "买家");
		saveDeal(owner, "供应大米", "", "");
		DealDetailActivity detail = openDeal(owner);
		XListView list = (XListView) detail.findViewById(R.id.listView);
		waitForRows(list, 1);
		// With the comment box empty, nothing is sent and a toast asks for text.
		detail.findViewById(R.id.button_sent).performClick();
		waitForToast("请填写评论内容");

		((EditText) detail.findViewById(R.id.editText_pinglun)).setText("多少钱一吨？");
		detail.findViewById(R.id.button_sent).performClick();
		waitForToast("评论成功");
		// After success the list reloads with the comment under the header, the box is emptied,
		// and the server counts one comment on the only deal.
		waitForRows(list, 2);
		assertEquals("多少钱一吨？", text(row(list, 2), R.id.msgTextView));
		assertEquals("", ((EditText) detail.findViewById(R.id.editText_pinglun)).getText().toString());
		assertEquals("1", call("Deal_findDeal", "pageNow", "0").getJSONArray("msg").getJSONObject(0)
				.getString("commentCount"));

		// a deal that is gone: the server refuses and the progress dialog closes
		Intent gone = new Intent().putExtra("id", "999999").putExtra("userId", owner);
		DealDetailActivity stale = Robolectric.buildActivity(DealDetailActivity.class, gone).setup().get();
		waitForRows((XListView) stale.findViewById(R.id.listView), 1);
		((EditText) stale.findViewById(R.id.editText_pinglun)).setText("还有吗？");
		stale.findViewById(R.id.button_sent).performClick();
		waitForToast("供求信息不存在");
		waitFor("closed progress dialog", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void myTextsShowAndSaveThroughTheMessageScreen() throws Exception {
		String me = newUser("seller", "卖家甲");
		loggedInAs(me, "seller", "卖家甲");
		saveDeal(me, "", "求购钢管", "");
		// The stored poster bytes become this user's head image, which the release screen must
		// decode and show, checked by a bitmap height of 100.
		String head = server.getStore().saveHead("seller.png", server.getStore().files.get("/data/12_poster.png"));
		call("Deal_updateUser", "user.id", me, "user.userHeadPath", head);

		MainActivity main = startMain();
		MoreActivity more = tab(main, R.id.radio_more, MoreActivity.class);
		// The business row of the More tab opens my own texts, loaded from my saved deal.
		more.findViewById(R.id.businessLinearLayout).performClick();
		DealReleaseActivity release = open(DealReleaseActivity.class);
		waitFor("my texts", () -> "求购钢管".equals(((TextView) release.findViewById(R.id.xTextView)).getText().toString()));
		assertEquals("卖家甲", ((TextView) release.findViewById(R.id.nameTextView)).getText().toString());
		ImageView headView = (ImageView) release.findViewById(R.id.headImageView);
		waitFor("my head image", () -> headView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) headView.getDrawable()).getBitmap().getHeight() == 100);

		// Editing the supply text starts the message screen, which is built here from the started
		// intent.
		release.findViewById(R.id.linearlayout_edit_gongying).performClick();
		Intent started = nextStarted(DealMessageActivity.class);
		DealMessageActivity message = Robolectric.buildActivity(DealMessageActivity.class, started).setup().get();
		assertEquals("发布供应信息", ((TextView) message.findViewById(R.id.titleTextView)).getText().toString());
		((EditText) message.findViewById(R.id.messageEditText)).setText("供应铝板&钢管");
		// offline: nothing is saved and the screen stays open with the text
		ConnectivityManager connectivity = (ConnectivityManager) message.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		message.findViewById(R.id.submitImageButton).performClick();
		waitForToast("您的网络连接失败,请检查您的网络");
		waitFor("closed progress dialog", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(message.isFinishing());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// tapped twice: both progress dialogs close
		message.findViewById(R.id.submitImageButton).performClick();
		message.findViewById(R.id.submitImageButton).performClick();
		waitForToast("信息更新成功");
		waitFor("message screen closed", message::isFinishing);
		waitFor("closed progress dialogs", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// The finished screen's result goes back to the release screen, which must show the new
		// supply text with its ampersand intact.
		returnResult(release, started, message);
		assertEquals("供应铝板&钢管", ((TextView) release.findViewById(R.id.gTextView)).getText().toString());

		DealActivity deals = tab(main, R.id.radio_business, DealActivity.class);
		XListView list = (XListView) deals.findViewById(R.id.listView);
		waitForRows(list, 1);
		// Pulling to refresh reloads my deal: its supply text has changed while its demand text
		// stayed the same.
		pullToRefresh(list);
		waitFor("new text in the deal list", () -> "供应铝板&钢管".equals(text(row(list, 1), R.id.gTextView)));
		assertEquals("求购钢管", text(row(list, 1), R.id.xTextView));
	}

	@Test
	public void theCommentsOnMyDealOpenTheDeal() throws Exception {
		String me = newUser("mine", "我自己");
		loggedInAs(me, "mine", "我自己");
		saveDeal(me, "供应茶叶", "", "");
		// A visitor comments on my deal, so the comments screen lists that comment with the
		// visitor's name.
		call("Deal_saveDealComment", "deal.id", dealIdOf(me), "user.id", me, "comment.ownUser.id",
				newUser("visitor", "访客"), "comment.content", "茶叶怎么卖");

		MoreActivity more = tab(startMain(), R.id.radio_more, MoreActivity.class);
		more.findViewById(R.id.commentLinearLayout).performClick();
		DealMessageCommentActivity comments = open(DealMessageCommentActivity.class);
		XListView list = (XListView) comments.findViewById(R.id.listView);
		waitForRows(list, 1);
		assertEquals("访客", text(row(list, 1), R.id.nameTextView));
		assertEquals("茶叶怎么卖", text(row(list, 1), R.id.commentTextView));

		// Tapping the row must carry every listed field of the deal as an extra, the same way a
		// deal-list row opens the detail page.
		tapRow(list, 1);
		Intent detail = nextStarted(DealDetailActivity.class);
		for (String key : new String[] { "id", "supply", "demand", "recruit", "updateDate", "praise", "userId",
				"userName", "userHeadPath", "userAddress", "commentCount", "department", "duties", "userCompanyName",
				"userCompanyIndustryName" }) {
			assertTrue(key, detail.hasExtra(key));
		}
		assertEquals("供应茶叶", detail.getStringExtra("supply"));
		assertEquals(me, detail.getStringExtra("userId"));
	}

	/** Opens a user's deal from the deal list, as the list's row does. */
	private static DealDetailActivity openDeal(String owner) throws Exception {
		JSONObject deal = null;
		// Scans the first page of deals until a row has the owner's id. With no match,
		// getJSONObject runs past the end of the array and throws JSONException, which fails the
		// test.
		for (int i = 0; deal == null; i++) {
			JSONObject row = call("Deal_findDeal", "pageNow", "0").getJSONArray("msg").getJSONObject(i);
			deal = row.getString("userId").equals(owner) ? row : null;
		}
		Intent intent = new Intent();
		// Every field of the row is copied as a string extra, whatever its JSON type, because
		// getString turns numbers into text.
		for (java.util.Iterator<String> keys = deal.keys(); keys.hasNext();) {
			String key = keys.next();
			intent.putExtra(key, deal.getString(key));
		}
		return Robolectric.buildActivity(DealDetailActivity.class, intent).setup().get();
	}
}
