/*
 * This test opens the UpgradeByKey screen and checks that its id reads as three groups of four
 * word characters joined by dashes. An empty key and an eight-digit key each raise the bad-key
 * toast, leave pro mode off and keep the key field enabled. When no page address arrives for "get
 * key", the waiting dialog closes by itself, no activity is started and the screen stays open.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tortarex.memo.R;
import com.tortarex.memopro.upgrade_key_helper.ProJudger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeByKeyTest {

	@Test
	public void showsTheIdRefusesBadKeysAndSurvivesTheMissingKeyServer() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		UpgradeByKey screen = Robolectric.buildActivity(UpgradeByKey.class).setup().get();
		String id = ((TextView) screen.findViewById(R.id.tv_id)).getText().toString();
		// The id is passed as the assertion message so a mismatch shows its text.
		assertTrue(id, id.matches("\\w{4}-\\w{4}-\\w{4}"));

		EditText key = (EditText) screen.findViewById(R.id.et_key);
		for (String typed : new String[] { "", "12345678" }) {
			key.setText(typed);
			screen.findViewById(R.id.btn_upgrade).performClick();
			assertEquals(ctx.getString(R.string.str_bad_key), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(ProJudger.isPro(screen));
		assertTrue(key.isEnabled());

		// "get key": nothing answers the buy-key address request, so the wait ends without a page
		screen.findViewById(R.id.tv_get_key).performClick();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		long end = System.currentTimeMillis() + 60000;
		// Polls for up to 60 s, sleeping 50 ms and idling the main looper in each round, so the
		// request's callback can close the dialog.
		while (waiting.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(waiting.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}
}
