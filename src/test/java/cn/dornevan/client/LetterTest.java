/*
 * Tests the letter screens in Robolectric. Letters are stored directly on the server by letter and
 * read back through box, which returns a user's first inbox entry. The inbox is reached from the
 * More tab, and a conversation is built from the intent that a row or the test supplies. When a
 * conversation closes, its result is handed back to the inbox. Checks cover the unread counter,
 * paging of older letters by pull to refresh, rejection of blank text, and the refusal to write to
 * oneself.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dornevan.client.activity.DealLetterActivity;
import cn.dornevan.client.activity.DealLetterSendActivity;
import cn.dornevan.client.activity.MoreActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserDetailActivity;
import cn.dornevan.client.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Letters: the inbox with its unread counts, a conversation, and the text checks.
 */
public class LetterTest extends AppTestCase {

	@Test
	public void theInboxShowsUnreadLettersUntilTheConversationIsRead() throws Exception {
		String me = newUser("reader", "收信人");
		String friend = newUser("writer", "写信人");
		loggedInAs(me, "reader", "收信人");
		// Three letters are stored, two of them to me. The inbox row therefore shows the total 3
		// beside the name, the newest text, and 2 unread.
		letter(friend, me, "你好");
		letter(me, friend, "你好，请讲");
		letter(friend, me, "明天见面谈");

		MoreActivity more = tab(startMain(), R.id.radio_more, MoreActivity.class);
		more.findViewById(R.id.letterLinearLayout).performClick();
		DealLetterActivity inbox = open(DealLetterActivity.class);
		XListView list = (XListView) inbox.findViewById(R.id.listView);
		waitForRows(list, 1);
		assertEquals("写信人[3]", text(row(list, 1), R.id.nameTextView));
		assertEquals("明天见面谈", text(row(list, 1), R.id.msgTextView));
		assertEquals("2", text(row(list, 1), R.id.letterCountButton));

		tapRow(list, 1);
		Intent started = nextStarted(DealLetterSendActivity.class);
		DealLetterSendActivity conversation = Robolectric.buildActivity(DealLetterSendActivity.class, started).setup().get();
		waitForRows((XListView) conversation.findViewById(R.id.listView), 3);
		// Reading the conversation and going back clears the unread counter both on the row and on
		// the server.
		conversation.findViewById(R.id.backButton).performClick();
		returnResult(inbox, started, conversation);
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.letterCountButton).getVisibility());
		assertEquals("0", box(me).getString("noReadCount"));
	}

	@Test
	public void aConversationPagesOlderLettersAndSendsNewOnes() throws Exception {
		String me = newUser("talker", "甲");
		String other = newUser("listener", "乙");
		loggedInAs(me, "talker", "甲");
		// Odd-numbered letters go from the other user to me and even ones from me to them. The
		// conversation first shows the latest 15, 第3封 to 第17封, with the oldest on top.
		for (int i = 1; i <= 17; i++) {
			letter(i % 2 == 0 ? me : other, i % 2 == 0 ? other : me, "第" + i + "封");
		}
		Intent intent = new Intent().putExtra("ownId", me).putExtra("toId", other).putExtra("toName", "乙");
		DealLetterSendActivity conversation = Robolectric.buildActivity(DealLetterSendActivity.class, intent).setup().get();
		XListView list = (XListView) conversation.findViewById(R.id.listView);
		waitForRows(list, 15);
		assertEquals("第3封", text(row(list, 1), R.id.contentTextView));
		assertEquals("第17封", text(row(list, 15), R.id.contentTextView));

		// Pulling to refresh loads the two older letters above them.
		pullToRefresh(list);
		waitForRows(list, 17);
		assertEquals("第1封", text(row(list, 1), R.id.contentTextView));

		EditText content = (EditText) conversation.findViewById(R.id.contentEditText);
		conversation.findViewById(R.id.sendButton).performClick();
		waitForToast("请输入消息内容");
		// Text made only of spaces, a newline and a tab counts as empty.
		content.setText(" \n\t ");
		conversation.findViewById(R.id.sendButton).performClick();
		waitForToast("请输入消息内容");

		content.setText("货已发出");
		conversation.findViewById(R.id.sendButton).performClick();
		waitForRows(list, 18);
		assertEquals("货已发出", text(row(list, 18), R.id.contentTextView));
		assertEquals("", content.getText().toString());
		JSONObject otherBox = box(other);
		assertEquals("货已发出", otherBox.getString("newLetter"));
		// The other user's unread count is the 8 even-numbered letters sent to them plus the new
		// one, which makes 9.
		assertEquals("9", otherBox.getString("noReadCount"));
	}

	@Test
	public void writingToMyselfIsRefused() throws Exception {
		String me = newUser("alone", "独自");
		loggedInAs(me, "alone", "独自");
		UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent().putExtra("userId", me)).setup().get();
		waitFor("my profile", () -> "独自".equals(((TextView) profile.findViewById(R.id.nameTextView)).getText().toString()));
		// The letter button also shows on my own profile; only tapping it is refused.
		View letter = profile.findViewById(R.id.letter_sent_Button);
		assertEquals(View.VISIBLE, letter.getVisibility());
		letter.performClick();
		waitForToast("不能给自己发私信");
	}

	private static void letter(String from, String to, String text) throws Exception {
		call("Deal_saveDealLetter", "box.ownUser.id", from, "box.user.id", to, "letter.letter", text);
	}

	/** The user's first conversation, as the inbox gets it. */
	private static JSONObject box(String userId) throws Exception {
		return call("Deal_findDealLetterBox", "pageNow", "0", "user.id", userId).getJSONArray("msg").getJSONObject(0);
	}
}
