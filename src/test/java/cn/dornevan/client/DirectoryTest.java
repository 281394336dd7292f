/*
 * Checks the company directory tab in Robolectric against the test server, whose seeded companies
 * the assertions name. openDirectory logs in and opens the tab. The tests then page, search, pick
 * a category from a dialog through chooseCategory, wait for the poster, and check the browser
 * intents that rows and the apply button start. One test stops the server to see that the first
 * page is still shown, and restarts it in a finally block so the shared field holds a running
 * server again.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dornevan.client.activity.DirectoryActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.view.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/**
 * The company directory (旺铺): browsing with a kept first page, searching, categories, the poster and opening a
 * company in the browser.
 */
public class DirectoryTest extends AppTestCase {

	@Test
	public void companiesPageInAndTheFirstPageIsKept() throws Exception {
		DirectoryActivity directory = openDirectory();
		XListView list = (XListView) directory.findViewById(R.id.listView);
		// The seeded directory spans two pages: 15 rows, then 6 more for 21 in all, followed by
		// the last-page toast.
		waitForRows(list, 15);
		assertEquals("恒力机床厂", text(row(list, 1), R.id.titleTextView));
		assertEquals("机械行业", text(row(list, 1), R.id.keywordTextView));
		tapFooter(list);
		waitForRows(list, 21);
		waitForToast("这是最后一页");
		assertEquals("锦绣制衣", text(row(list, 21), R.id.titleTextView));

		// With the server down, a new directory screen can only show the first page it kept from
		// before.
		server.stop();
		try {
			DirectoryActivity again = openDirectory();
			XListView kept = (XListView) again.findViewById(R.id.listView);
			waitForRows(kept, 15);
			assertEquals("恒力机床厂", text(row(kept, 1), R.id.titleTextView));
		} finally {
			server = ReplacementServer.start();
		}
	}

	@Test
	public void searchingAndChoosingACategoryReplaceTheList() throws Exception {
		DirectoryActivity directory = openDirectory();
		XListView list = (XListView) directory.findViewById(R.id.listView);
		waitForRows(list, 15);
		((EditText) directory.findViewById(R.id.searchEditText)).setText("机");
		directory.findViewById(R.id.searchButton).performClick();
		// Searching for 机 narrows the list to five companies.
		waitFor("search result", () -> list.getAdapter().getCount() == 5);
		assertEquals("华中机电", text(row(list, 3), R.id.titleTextView));

		directory.findViewById(R.id.category_linearLayout).performClick();
		chooseCategory("珠宝行业");
		waitFor("jewellers", () -> list.getAdapter().getCount() == 5);
		assertEquals("金源珠宝", text(row(list, 1), R.id.titleTextView));
		assertEquals("珠宝行业", ((TextView) directory.findViewById(R.id.categoryTextView)).getText().toString());

		directory.findViewById(R.id.category_linearLayout).performClick();
		// The label must match the dialog text exactly, including its full-width space. Choosing
		// it restores the unfiltered first page.
		chooseCategory("全　 部");
		waitForRows(list, 15);
		assertEquals("恒力机床厂", text(row(list, 1), R.id.titleTextView));
	}

	@Test
	public void thePosterShowsAboveTheListAtItsHeight() throws Exception {
		DirectoryActivity directory = openDirectory();
		ImageView poster = (ImageView) directory.findViewById(R.id.columnImageView);
		waitFor("poster", () -> poster.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() == 120);
		assertEquals(View.VISIBLE, poster.getVisibility());
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// This is 110 dp in pixels, rounded: at density 1.5 it is (int) 165.5 = 165. The width of
		// -1 is MATCH_PARENT.
		assertEquals((int) (110 * density + 0.5f), poster.getLayoutParams().height);
		assertEquals(-1, poster.getLayoutParams().width);
	}

	@Test
	public void aCompanyAndTheApplicationOpenInTheBrowser() throws Exception {
		DirectoryActivity directory = openDirectory();
		XListView list = (XListView) directory.findViewById(R.id.listView);
		waitForRows(list, 15);
		tapRow(list, 2);
		// Any started intent is accepted, since the browser intent names a package rather than an
		// app class.
		Intent company = nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, company.getAction());
		assertEquals("http://www.example.com/shop/2", company.getDataString());
		assertEquals("com.android.browser", company.getComponent().getPackageName());

		directory.findViewById(R.id.shenqingButton).performClick();
		Intent apply = nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, apply.getAction());
		assertNotNull(apply.getData());

		// without the stock browser, another browser opens both
		deviceResolvesOnly(new Intent(Intent.ACTION_VIEW, company.getData()), new Intent(Intent.ACTION_VIEW, apply.getData()));
		tapRow(list, 2);
		assertNull(nextStarted(null).getComponent());
		directory.findViewById(R.id.shenqingButton).performClick();
		assertEquals(apply.getData(), nextStarted(null).getData());
	}

	/** Logs in and opens the directory tab. */
	private static DirectoryActivity openDirectory() throws Exception {
		loggedInAs("1", "visitor", "访客");
		return tab(startMain(), R.id.radio_company, DirectoryActivity.class);
	}

	private static void chooseCategory(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView categories = (ListView) dialog.findViewById(R.id.share_list);
		// Each category row is rendered from the adapter so its name can be read. The first match
		// is clicked, and no match fails the test.
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			if (name.equals(text(categories.getAdapter().getView(i, null, categories), R.id.share_item_name))) {
				categories.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}
}
