/*
 * Drives the password screens with Robolectric and judges each outcome by the latest toast text,
 * whether the screen is finishing, and what sits in the "MemoActivity" shared preferences. The
 * submit helper builds a fresh MemoPasswordSettings for every attempt, fills its fields and clicks
 * set. storePassword seeds a stored password with the login flag on. The login tests start
 * MemoActivity, take the login intent it asked for with a result, build MemoPasswordLogin from
 * that intent, and hand the login's result back to the same main screen with returnToMain, which
 * must follow a click that sets a result.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tortarex.memo.R;

/** Setting, changing and clearing the password, and the login gate, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class MemoPasswordTest {

	/**
	 * Reopened before each test so that asserts read the same preferences file the screens write
	 * to.
	 */
	private SharedPreferences prefs;

	@Before
	public void prefs() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MemoActivity", Context.MODE_PRIVATE);
	}

	@After
	public void closeTheMainScreen() {
		// Only the tests that start the main screen set mainController, so the null check skips
		// teardown for the others.
		if (mainController != null) {
			// Pause, stop and destroy are driven in lifecycle order, as the controller expects.
			mainController.pause().stop().destroy();
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * A null oldPw leaves the old-password field untouched, which is the case when no password is
	 * stored and the field is hidden; the activity is returned so the caller can check its toast
	 * and finishing state.
	 */
	private MemoPasswordSettings submit(String oldPw, String newPw, String confirm) {
		MemoPasswordSettings a = Robolectric.buildActivity(MemoPasswordSettings.class).setup().get();
		if (oldPw != null) type(a, R.id.et_password_old, oldPw);
		type(a, R.id.et_password_new, newPw);
		type(a, R.id.et_password_confirm, confirm);
		a.findViewById(R.id.btn_set_password).performClick();
		return a;
	}

	private void storePassword(String pw) {
		// Both keys are written together to mimic a password being turned on; commit writes
		// synchronously, so an activity built right after reads the values.
		prefs.edit().putString(MemoActivity.PREFS_NAME_PASSWORD, pw)
				.putBoolean(MemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD, true).commit();
	}

	@Test
	public void setPasswordNeedsNewAndConfirmToMatch() {
		// With 1234 and 4321 the pair is refused: the screen stays open and nothing is stored.
		MemoPasswordSettings a = submit(null, "1234", "4321");
		assertEquals(a.getString(R.string.str_as_new_and_confirm_not_same_error), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(prefs.contains(MemoActivity.PREFS_NAME_PASSWORD));

		// An empty pair matches but is still refused, with its own empty-password message.
		a = submit(null, "", "");
		assertEquals(a.getString(R.string.str_as_new_password_empty_error), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains(MemoActivity.PREFS_NAME_PASSWORD));

		// No password yet: the old-password field is not shown.
		a = submit(null, "1234", "1234");
		assertEquals(View.GONE, a.findViewById(R.id.et_password_old).getVisibility());
		assertEquals(a.getString(R.string.str_as_password_set_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// On success the password is stored and the login flag is turned on with it.
		assertEquals("1234", prefs.getString(MemoActivity.PREFS_NAME_PASSWORD, ""));
		assertTrue(prefs.getBoolean(MemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD, false));
	}

	@Test
	public void changePasswordNeedsTheOldOne() {
		storePassword("1234");
		// A wrong old password (0000 against the stored 1234) is refused and leaves 1234 stored.
		MemoPasswordSettings a = submit("0000", "5678", "5678");
		assertEquals(a.getString(R.string.str_as_old_password_error), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals("1234", prefs.getString(MemoActivity.PREFS_NAME_PASSWORD, ""));

		a = submit("1234", "5678", "5678");
		assertTrue(a.isFinishing());
		assertEquals("5678", prefs.getString(MemoActivity.PREFS_NAME_PASSWORD, ""));
	}

	@Test
	public void clearingThePasswordInTheSettingsTurnsTheLoginOff() {
		storePassword("1234");
		MemoSettingsActivity s = Robolectric.buildActivity(MemoSettingsActivity.class).setup().get();
		CheckBox on = s.findViewById(R.id.cb_password_on);
		assertTrue(on.isEnabled());
		assertTrue(on.isChecked());
		on.performClick();
		// The read defaults to true, so a key that was removed rather than set to false also fails
		// this check.
		assertFalse(prefs.getBoolean(MemoActivity.PREFS_NAME_NEED_TO_INPUT_PASSWORD, true));
		// The app now starts straight on the main screen.
		mainController = Robolectric.buildActivity(MemoActivity.class).setup();
		MemoActivity app = mainController.get();
		Intent next = shadowOf((Activity) app).getNextStartedActivity();
		// Passes when nothing was started, or when whatever was started is not the login screen.
		assertTrue(next == null || !MemoPasswordLogin.class.getName().equals(next.getComponent().getClassName()));
		assertFalse(app.isFinishing());
	}

	/**
	 * Shared by startApp, returnToMain and the login tests; mainController also feeds the
	 * teardown.
	 */
	private ActivityController<MemoActivity> mainController;
	private MemoActivity main;
	private MemoPasswordLogin login;
	private Intent asked;

	/** Starts the app with the password on and opens the login screen it asks for. */
	private void startApp() {
		storePassword("1234");
		mainController = Robolectric.buildActivity(MemoActivity.class).setup();
		main = mainController.get();
		// The main screen starts the login for a result, and the request intent is kept so
		// receiveResult can be matched to it.
		ShadowActivity.IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
		asked = started.intent;
		assertEquals(MemoPasswordLogin.class.getName(), asked.getComponent().getClassName());
		login = Robolectric.buildActivity(MemoPasswordLogin.class, asked).setup().get();
	}

	/** Hands the login screen's result back to the main screen. */
	private void returnToMain() {
		ShadowActivity shadowLogin = shadowOf(login);
		// Passes the request intent with the login's result code and data to the main screen, as
		// the system would when the login finishes.
		shadowOf((Activity) main).receiveResult(asked, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
	}

	@Test
	public void loginRefusesAWrongPasswordAndTheRightOneOpensTheMainScreen() {
		startApp();
		// 12345 begins with the stored 1234 but is refused, so the match has to be exact, not a
		// prefix.
		type(login, R.id.et_password, "12345");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.str_as_password_error), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		type(login, R.id.et_password, "1234");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(login.isFinishing());
		// The main screen looks for this constant when it receives the result.
		assertEquals(MemoActivity.PASSOWRD_LOGIN_RESULT_CODE, shadowOf(login).getResultCode());
		returnToMain();
		assertFalse(main.isFinishing());
	}

	@Test
	public void leavingTheLoginClosesTheApp() {
		startApp();
		login.findViewById(R.id.btn_cancel).performClick();
		assertTrue(login.isFinishing());
		returnToMain();
		// Cancel finishes the login, and once the main screen receives that result it finishes
		// too.
		assertTrue(main.isFinishing());
	}
}
