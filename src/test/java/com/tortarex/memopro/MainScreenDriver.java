package com.tortarex.memopro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortarex.memo.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MemoActivity's main screen as a user does: menu items, the dialog on top, its rows. */
class MainScreenDriver {
	final ActivityController<MemoActivity> controller;
	final MemoActivity activity;
	final MemoDatabaseHelper db;

	MainScreenDriver() {
		controller = Robolectric.buildActivity(MemoActivity.class).setup();
		activity = controller.get();
		// Work the activity posted at setup runs before the test starts.
		idle();
		db = MemoDatabaseHelper.getDatabaseHelper(activity);
	}

	/**
	 * Ends the activity, which closes the cursors it manages; a cursor left to the finalizer can
	 * take the list adapter it feeds down with it on another thread.
	 */
	void destroy() {
		controller.pause().stop().destroy();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A setting changed as the settings screens change it; the main screen then resumes. */
	void setting(String key, boolean value) {
		// commit writes synchronously, so the value is stored before onResume reads it.
		activity.getSharedPreferences("MemoActivity", 0).edit().putBoolean(key, value).commit();
		// Pausing and resuming makes the main screen read the changed setting.
		controller.pause().resume();
		idle();
	}

	void menu(int item) {
		shadowOf((Activity) activity).clickMenuItem(item);
		idle();
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the view with this id in the dialog on top. */
	void click(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	/** The row of a dialog list whose tv_group_name shows this name. */
	View row(int listId, String name) {
		ListView list = (ListView) dialog().findViewById(listId);
		// A ListView creates no child rows without layout. This builds them so getChildCount sees
		// them.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.tv_group_name)).getText().toString())) {
				return row;
			}
		}
		// fail throws. The return only satisfies the compiler.
		fail("no row " + name);
		return null;
	}

	/** Clicks the view with id inside the named row of a dialog list. */
	void clickInRow(int listId, String name, int id) {
		row(listId, name).findViewById(id).performClick();
		idle();
	}

	String groupName(long gid) {
		return db.getGroupNameByGID(gid);
	}

	/** The id of the group with this name, -1 if there is none. */
	long groupId(String name) {
		Cursor c = db.getAllGroups(-1, true, true);
		try {
			while (c.moveToNext()) {
				if (name.equals(c.getString(c.getColumnIndex("group_name")))) {
					return c.getLong(c.getColumnIndex("group_id"));
				}
			}
			return -1;
		} finally {
			// The cursor is closed here rather than left to the finalizer, for the reason given at
			// destroy.
			c.close();
		}
	}

	/** The names shown by a bar of TextViews (the style-300 group bar, the category strip). */
	List<String> names(int barId) {
		LinearLayout bar = (LinearLayout) activity.findViewById(barId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			names.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** The entry of such a bar that shows this name. */
	View entry(int barId, String name) {
		LinearLayout bar = (LinearLayout) activity.findViewById(barId);
		// A missing name gives indexOf -1, and getChildAt(-1) then returns null rather than
		// throwing.
		return bar.getChildAt(names(barId).indexOf(name));
	}
}
