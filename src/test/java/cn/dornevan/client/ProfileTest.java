/*
 * Tests editing my profile in Robolectric, using native graphics so bitmaps keep real sizes
 * through PNG encoding and decoding. openProfile logs a new user in, keeps its id in me, and opens
 * the profile from the More tab. edit taps a row, builds the update screen from the started
 * intent, and keeps that intent in editing. saved then submits, waits for the screen to finish,
 * and returns the result through that same intent, so each edit must come before its saved. Picker
 * fields are chosen through list dialogs with pick and waitForQuery, and head images are checked
 * by decoding what the server stores.
 */
package cn.dornevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dornevan.client.activity.MoreActivity;
import cn.dornevan.client.activity.R;
import cn.dornevan.client.activity.UserActivity;
import cn.dornevan.client.activity.UserDetailActivity;
import cn.dornevan.client.activity.UserUpdateActivity;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * My profile: each kind of field is edited through UserUpdateActivity and shows on return; the head image comes
 * from the gallery or the camera, is cropped and uploaded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {

	/**
	 * Id of the user that openProfile created; uploadedHead and the detail screen look this user
	 * up.
	 */
	private String me;

	@Test
	public void textFieldsAreCheckedSavedAndShown() throws Exception {
		UserActivity profile = openProfile("texts", "文字");
		// An empty company name is refused with a toast before a valid one is saved.
		UserUpdateActivity update = edit(profile, R.id.a41LinearLayout, "公司名称");
		setText(update, R.id.contentEditText, "");
		update.findViewById(R.id.saveImageButton).performClick();
		waitForToast("请填写公司名称");
		setText(update, R.id.contentEditText, "恒力机床厂");
		saved(profile, update);
		assertEquals("恒力机床厂", shown(profile, R.id.userCompanyNameTextView));

		update = edit(profile, R.id.a40LinearLayout, "动态");
		setText(update, R.id.contentEditText, "今天新到一批货");
		saved(profile, update);
		assertEquals("今天新到一批货", shown(profile, R.id.introTextView));

		// The edit button opens the form for name, department and duties, which has no label to
		// check.
		update = edit(profile, R.id.editButton, null);
		setText(update, R.id.nameEditText, "");
		update.findViewById(R.id.saveImageButton).performClick();
		waitForToast("请填写姓名");
		setText(update, R.id.nameEditText, "王经理");
		setText(update, R.id.departmentEditText, "销售部");
		setText(update, R.id.dutiesEditText, "经理");
		saved(profile, update);
		assertEquals("王经理", shown(profile, R.id.nameTextView));
		assertEquals("经理", shown(profile, R.id.dutiesTextView));

		// Emptying duties is allowed and saves an empty string.
		update = edit(profile, R.id.editButton, null);
		setText(update, R.id.dutiesEditText, "");
		saved(profile, update);
		assertEquals("", shown(profile, R.id.dutiesTextView));

		JSONObject user = call("Deal_findUser", "user.id", me).getJSONObject("msg");
		assertEquals("恒力机床厂", user.getString("userCompanyName"));
		assertEquals("王经理", user.getString("name"));
		assertEquals("销售部", user.getString("department"));
		assertEquals("", user.getString("duties"));
	}

	@Test
	public void pickedFieldsNeedAChoiceThenShow() throws Exception {
		UserActivity profile = openProfile("pickers", "选择");
		UserUpdateActivity update = edit(profile, R.id.a42LinearLayout, null);
		// The province list must load before a region can be chosen.
		waitFor("provinces", () -> ((TextView) update.findViewById(R.id.lableTextView)).getText().length() > 0);
		setText(update, R.id.contentEditText, "和平里3号");
		// A street without a chosen region is refused.
		update.findViewById(R.id.saveImageButton).performClick();
		waitForToast("请选择公司地址");
		update.findViewById(R.id.lableLinearLayout).performClick();
		pick("北京市");
		pick("东城区");
		waitForQuery();
		waitFor("chosen city", () -> "北京市-东城区".equals(((TextView) update.findViewById(R.id.lableTextView)).getText().toString()));
		saved(profile, update);
		// The address shows region and street joined with no separator, while the picker label
		// joins the region parts with a dash.
		assertEquals("北京市东城区和平里3号", shown(profile, R.id.userCompanyAddressTextView));

		UserUpdateActivity industry = edit(profile, R.id.a43LinearLayout, null);
		// The label reads 所属行业 until a choice is made; the chosen industry then shows in the
		// content text.
		waitFor("industries", () -> "所属行业".equals(((TextView) industry.findViewById(R.id.lableTextView)).getText().toString()));
		industry.findViewById(R.id.saveImageButton).performClick();
		waitForToast("请选择行业");
		industry.findViewById(R.id.lableLinearLayout).performClick();
		pick("机械");
		pick("机床");
		waitForQuery();
		waitFor("chosen industry", () -> "机床".equals(((TextView) industry.findViewById(R.id.contentTextView)).getText().toString()));
		saved(profile, industry);
		assertEquals("机床", shown(profile, R.id.userCompanyIndustryTextView));

		UserUpdateActivity nature = edit(profile, R.id.a44LinearLayout, "经营性质");
		// Saving with no nature chosen is refused.
		nature.findViewById(R.id.saveImageButton).performClick();
		waitForToast("请选择经营性质");
		nature.findViewById(R.id.lableLinearLayout).performClick();
		pick("招商代理");
		waitForQuery();
		saved(profile, nature);
		assertEquals("招商代理", shown(profile, R.id.natureTextView));
	}

	@Test
	public void aHeadImageFromTheGalleryOrTheCameraIsUploaded() throws Exception {
		// External storage is reported as mounted for the image choices below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserActivity profile = openProfile("face", "头像");

		profile.findViewById(R.id.headImageView).performClick();
		// The first dialog entry picks from the gallery. Its result carries an 80-pixel bitmap in
		// data, which is uploaded.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = nextStarted(null);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", square(80, Color.RED)));
		waitForToast("上传头像成功");
		assertEquals(80, uploadedHead().getWidth());

		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, new Intent().putExtra("userId", me))
				.setup().get();
		ImageView head = (ImageView) detail.findViewById(R.id.headImageView);
		waitFor("my new head elsewhere", () -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 80);

		profile.findViewById(R.id.headImageView).performClick();
		// The second entry uses the camera. The test writes a 300-pixel PNG to the output path
		// given in the intent and returns no data, so the app asks to crop that photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = nextStarted(null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		android.net.Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(photo.getPath());
		square(300, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = nextStarted(null);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(photo, crop.getData());
		// The crop result carries the 60-pixel image that is uploaded next.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square(60, Color.GREEN)));
		// The lambda wraps the checked exceptions of uploadedHead, which the wait condition cannot
		// throw.
		waitFor("second upload", () -> {
			try {
				return uploadedHead().getWidth() == 60;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Logs in a new user and opens My profile from the More tab. */
	private UserActivity openProfile(String username, String name) throws Exception {
		me = newUser(username, name);
		loggedInAs(me, username, name);
		MoreActivity more = tab(startMain(), R.id.radio_more, MoreActivity.class);
		more.findViewById(R.id.recordLinearLayout).performClick();
		UserActivity profile = open(UserActivity.class);
		waitFor("profile", () -> name.equals(shown(profile, R.id.nameTextView)));
		return profile;
	}

	/**
	 * Intent of the last opened update screen, which saved needs in order to hand the result back.
	 */
	private Intent editing;

	/** Taps a row of the profile and opens the update screen it starts. */
	private UserUpdateActivity edit(UserActivity profile, int rowId, String label) {
		profile.findViewById(rowId).performClick();
		editing = nextStarted(UserUpdateActivity.class);
		UserUpdateActivity update = Robolectric.buildActivity(UserUpdateActivity.class, editing).setup().get();
		if (label != null) {
			assertEquals(label, ((TextView) update.findViewById(R.id.lableTextView)).getText().toString());
		}
		return update;
	}

	/** Saves on the update screen and hands its result back to the profile. */
	private void saved(UserActivity profile, UserUpdateActivity update) {
		update.findViewById(R.id.saveImageButton).performClick();
		waitFor("saved", update::isFinishing);
		returnResult(profile, editing, update);
	}

	/** Chooses an entry of the list dialog that is showing. */
	private static void pick(String name) {
		// Polls until the latest alert dialog has a loaded list holding the name, so entries that
		// arrive from the server are waited for. Returning false makes waitFor retry.
		waitFor("list with " + name, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView list = dialog == null ? null : (ListView) dialog.getWindow().findViewById(R.id.listView);
			if (list == null || list.getAdapter() == null) {
				return false;
			}
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.textView))) {
					list.performItemClick(null, i, i);
					return true;
				}
			}
			return false;
		});
	}

	/** Waits for the 正在查询中... dialog that a final choice shows while it is taken. */
	private static void waitForQuery() {
		waitFor("choice taken", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The query dialog is the latest dialog that is not an alert dialog, and the choice
			// counts as taken once it has closed.
			return !(dialog instanceof AlertDialog) && !dialog.isShowing();
		});
	}

	private static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap square(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** The head image the server now holds for me. */
	private Bitmap uploadedHead() throws Exception {
		String path = call("Deal_findUser", "user.id", me).getJSONObject("msg").getString("userHeadPath");
		// A fresh upload is stored under /uploadHead/. Its bytes are read from the server store
		// and decoded to check the size.
		assertTrue(path, path.startsWith("/uploadHead/"));
		byte[] png = server.getStore().files.get(path);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}
}
