/*
 * Tests group handling on the main screen through a new MainScreenDriver per test: adding and
 * renaming groups, deleting them with their tasks, reordering, moving between categories, the
 * selector, expanding and collapsing the list, and showing daily and weekly groups. At first
 * launch the group bar lists groups 107, 101 and 100, and group 100 cannot be deleted.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.tortarex.memo.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: groups, through the options menu's group operations, the group bar and the selector. */
@RunWith(RobolectricTestRunner.class)
public class MemoGroupsTest {
	private MainScreenDriver s;

	@Before
	public void start() {
		s = new MainScreenDriver();
	}

	@After
	public void end() {
		s.destroy();
	}

	/**
	 * Fills the name box shared by the add and rename dialogs.
	 */
	private static void type(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.et_new_group_name)).setText(name);
	}

	@Test
	public void addsAGroupAndWithoutAKeyTheFifthAsksForProAndGetOpensUpgradeByKey() {
		s.menu(2);
		s.click(R.id.menu_add_new_group);
		Dialog add = s.dialog();
		type(add, "Shopping");
		((CheckBox) add.findViewById(R.id.cb_show_on_widget)).setChecked(false);
		s.click(R.id.btn_ok);

		assertFalse(add.isShowing());
		long gid = s.groupId("Shopping");
		// A new group goes into category 102 and is not a handwriting group unless the box is
		// checked.
		assertEquals(102L, s.db.getCategoryIdByGroupId(gid));
		assertFalse(s.db.isHandwriteGroup(gid));
		// not on the widget: only the three first groups are
		Cursor onWidget = s.db.getAllWidgetVisibleGroups(102L, false, false);
		assertEquals(3, onWidget.getCount());
		onWidget.close();
		assertTrue(s.names(R.id.tts_group_list).contains("Shopping"));

		// four groups now; a fifth is for the pro edition only
		s.menu(2);
		s.click(R.id.menu_add_new_group);
		Dialog pro = s.dialog();
		// The pro dialog hides the name box, shows the hint, and labels OK as get; pressing it
		// starts UpgradeByKey and adds no group.
		assertEquals(View.VISIBLE, pro.findViewById(R.id.tv_hint_pro_edition).getVisibility());
		assertEquals(View.GONE, pro.findViewById(R.id.et_new_group_name).getVisibility());
		Button get = (Button) pro.findViewById(R.id.btn_ok);
		assertEquals(s.activity.getString(R.string.str_get), get.getText().toString());
		s.click(R.id.btn_ok);

		assertFalse(pro.isShowing());
		Intent started = shadowOf((Activity) s.activity).getNextStartedActivity();
		assertEquals(UpgradeByKey.class.getName(), started.getComponent().getClassName());
		assertEquals(4, s.names(R.id.tts_group_list).size());
	}

	@Test
	public void groupLongClickMenuAddsAHandwritingGroupAndKeepsTheDefaultGroup() {
		s.entry(R.id.tts_group_list, s.groupName(100L)).performLongClick();
		s.idle();
		Dialog menu = s.dialog();
		// For the default group, delete is disabled while rename stays enabled.
		assertFalse(menu.findViewById(R.id.menu_delete_group).isEnabled());
		assertTrue(menu.findViewById(R.id.menu_rename_group).isEnabled());

		s.click(R.id.menu_add_new_group);
		assertFalse(menu.isShowing());
		Dialog add = s.dialog();
		type(add, "Sketch");
		((CheckBox) add.findViewById(R.id.cb_hw_group)).setChecked(true);
		s.click(R.id.btn_ok);

		assertTrue(s.db.isHandwriteGroup(s.groupId("Sketch")));
		assertTrue(s.names(R.id.tts_group_list).contains("Sketch"));
	}

	@Test
	public void renamesAndDeletesAGroupWithConfirm() {
		String work = s.groupName(101L);
		s.menu(2);
		s.click(R.id.menu_rename_group);
		s.row(R.id.group_list, work).performClick();
		s.idle();
		Dialog rename = s.dialog();
		EditText name = (EditText) rename.findViewById(R.id.et_new_group_name);
		// The rename dialog is filled with the current name and hides the handwriting box.
		assertEquals(work, name.getText().toString());
		assertEquals(View.GONE, rename.findViewById(R.id.cb_hw_group).getVisibility());
		name.setText("Office");
		s.click(R.id.btn_ok);
		assertEquals("Office", s.groupName(101L));
		assertTrue(s.names(R.id.tts_group_list).contains("Office"));
		// The latest dialog is dismissed so the next menu starts with nothing left open.
		s.dialog().dismiss();
		TaskInfo task = new TaskInfo();
		// A task is put in group 101 directly so the delete can be shown to remove tasks too.
		task.initTask(s.db.getMaxMemoId() + 1, 101L, "Call the bank");
		s.db.insertTask(task);

		s.menu(2);
		s.click(R.id.menu_delete_group);
		// the default group's row does nothing
		assertFalse(s.row(R.id.group_list, s.groupName(100L)).hasOnClickListeners());
		s.row(R.id.group_list, "Office").performClick();
		s.idle();
		s.click(R.id.btn_ok);
		assertEquals(-1, s.groupId("Office"));
		// its tasks go with it
		assertEquals(-1, s.db.getGroupId(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, task.memoId));
		assertFalse(s.names(R.id.tts_group_list).contains("Office"));
	}

	@Test
	public void reordersAGroupAndMovesOneToAnotherCategory() {
		String personal = s.groupName(100L), work = s.groupName(101L), hand = s.groupName(107L);
		assertEquals(Arrays.asList(hand, work, personal), s.names(R.id.tts_group_list));
		s.menu(2);
		s.click(R.id.menu_reorder_move_group);
		// Moving the first group down swaps it with the second.
		s.clickInRow(R.id.group_list, hand, R.id.iv_movedown);
		assertEquals(Arrays.asList(work, hand, personal), s.names(R.id.tts_group_list));

		s.clickInRow(R.id.group_list, work, R.id.iv_move);
		String notes = s.activity.getString(R.string.str_category_note_name);
		// Moving work into notes (category 101) takes it off the current bar.
		s.clickInRow(R.id.category_list, notes, R.id.tv_group_name);
		assertEquals(101L, s.db.getCategoryIdByGroupId(101L));
		assertEquals(Arrays.asList(hand, personal), s.names(R.id.tts_group_list));
	}

	@Test
	public void groupSelectorSwitchesTheCurrentGroup() {
		s.activity.findViewById(R.id.iv_select_group).performClick();
		s.idle();
		Dialog selector = s.dialog();
		String work = s.groupName(101L);
		s.row(R.id.group_list, work).performClick();
		s.idle();
		assertFalse(selector.isShowing());
		EditText input = (EditText) s.activity.findViewById(R.id.et_task_inputbox);
		// The new current group shows in the input box hint.
		assertEquals(MemoGroupNameFormator.format_length16(work), input.getHint().toString());
	}

	@Test
	public void menuExpandsAndShrinksAllGroups() {
		// the group list of style 100
		s.menu(6);
		s.click(R.id.radio_exp_list);
		s.dialog().dismiss();
		ExpandableListView list = (ExpandableListView) s.activity.findViewById(R.id.schedule_current_list);
		assertEquals(View.VISIBLE, s.activity.findViewById(R.id.main_layout_for_theme).getVisibility());
		// Three groups are listed and the first starts expanded.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.isGroupExpanded(0));

		// Options-menu item 3 collapses every group, and a second press expands them all.
		s.menu(3);
		for (int i = 0; i < 3; i++) {
			assertFalse(list.isGroupExpanded(i));
		}
		s.menu(3);
		for (int i = 0; i < 3; i++) {
			assertTrue(list.isGroupExpanded(i));
		}
	}

	@Test
	public void dailyAndWeeklyGroupsShowAsTheSettingsSay() {
		String daily = s.groupName(2L), weekly = s.groupName(1L);
		// The daily group is hidden by default.
		assertFalse(s.names(R.id.tts_group_list).contains(daily));

		s.setting("MmemoActivity.prefs_name_show_daily_task", true);
		s.setting("prefs_name_show_everyweek_task", true);
		assertTrue(s.names(R.id.tts_group_list).containsAll(Arrays.asList(daily, weekly)));
		ExpandableListView list = (ExpandableListView) s.activity.findViewById(R.id.schedule_current_list);
		// With daily and weekly shown, the expandable list holds five groups; turning daily off
		// again hides only the daily group.
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());

		s.setting("MmemoActivity.prefs_name_show_daily_task", false);
		assertFalse(s.names(R.id.tts_group_list).contains(daily));
		assertTrue(s.names(R.id.tts_group_list).contains(weekly));
	}
}
