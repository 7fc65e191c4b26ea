/*
 * Adds one task to group 101, finds that group's row in MemoShare's list by the name the database
 * gives for id 101, and selects it. It then checks both the text sent through ACTION_SEND and the
 * .txt file the export writes. The file's bytes read as UTF-8 must equal the sent text, so both
 * paths have to render the group the same way.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tortarex.memo.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoShareTest {

	@Test
	public void selectedGroupIsSharedAsTextAndSavedToATxtFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication());
		TaskInfo task = new TaskInfo();
		// The id is max plus one to avoid existing ids; the group name comes from the database
		// rather than being written in.
		task.initTask(db.getMaxMemoId() + 1, 101, "send invoice");
		db.insertTask(task);
		String work = db.getGroupNameByGID(101);
		db.close();

		MemoShare share = Robolectric.buildActivity(MemoShare.class).setup().get();
		ListView list = share.getListView();
		int row = -1;
		// Passing a null convertView makes the adapter inflate a fresh row for each index; if
		// names repeat, the last match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_share_group_name);
			if (work.equals(name.getText().toString()))
				row = i;
		}
		assertTrue("the work group is listed", row >= 0);
		// The shadow's item click fires the list's click listener, just as a tap would.
		shadowOf(list).performItemClick(row);

		share.findViewById(R.id.btn_share_to_network).performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The group name, then numbered tasks, then a blank line; e.g. a group named Work gives
		// "Work\n1. send invoice\n\n".
		assertEquals(work + "\n1. send invoice\n\n", text);

		share.findViewById(R.id.btn_export_group_to_sdcard).performClick();
		// Polls for up to ten seconds, idling the main looper, until the latest dialog has an OK
		// button.
		long end = System.currentTimeMillis() + 10000;
		Dialog shown = null;
		while (System.currentTimeMillis() < end && (shown = ShadowDialog.getLatestDialog()).findViewById(R.id.btn_ok) == null) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String where = ((TextView) shown.findViewById(R.id.tv_text)).getText().toString();
		// The path runs from the first '/' in the message through ".txt".
		String path = where.substring(where.indexOf('/'), where.indexOf(".txt") + 4);
		assertEquals(text, new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}
}
