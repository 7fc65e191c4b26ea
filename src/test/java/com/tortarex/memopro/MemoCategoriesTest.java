package com.tortarex.memopro;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import com.tortarex.memo.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the category bar, a group put in a category, the category dialog. */
@RunWith(RobolectricTestRunner.class)
public class MemoCategoriesTest {
	private MainScreenDriver s;

	@Before
	public void start() {
		// A new driver per test means each test starts from first-launch data and settings.
		s = new MainScreenDriver();
	}

	@After
	public void end() {
		s.destroy();
	}

	@Test
	public void categoryBarShowsTheChosenCategorysGroups() {
		View bar = s.activity.findViewById(R.id.category_layout);
		assertEquals(View.GONE, bar.getVisibility());
		// its switch sits on the time board's bar
		s.setting("Cst.PREFS_NAME_SHOW_TIME_TABLE", true);
		s.activity.findViewById(R.id.iv_toggle_category).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Toggling the bar also saves its shown state.
		assertTrue(s.activity.getSharedPreferences("MemoActivity", 0)
				.getBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", false));
		String todo = s.activity.getString(R.string.str_category_todo_name);
		String notes = s.activity.getString(R.string.str_category_note_name);
		String project = s.activity.getString(R.string.str_category_project_name);
		assertEquals(Arrays.asList(todo, notes, project), s.names(R.id.category_list));

		s.entry(R.id.category_list, notes).performClick();
		s.idle();
		// Notes has id 101; reading the default 102 would mean the choice was not saved.
		assertEquals(101L, s.activity.getSharedPreferences("MemoActivity", 0)
				.getLong("Cst.PREFS_NAME_CURRENT_CATEGORY", 102L));
		// The notes category lists groups 104, 103 and 102 in that order, with one tab for each.
		assertEquals(Arrays.asList(s.groupName(104L), s.groupName(103L), s.groupName(102L)),
				s.names(R.id.tts_group_list));
		assertEquals(3, s.activity.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void modifyGroupsDialogPutsAGroupInACategory() {
		String work = s.groupName(101L);
		// Options-menu item 2 opens the group operations, and modify is picked from them.
		s.menu(2);
		s.click(R.id.menu_modify_group);
		// The move icon in the row for group 101 opens the category selector.
		s.clickInRow(R.id.group_list, work, R.id.iv_move);
		Dialog select = s.dialog();
		s.clickInRow(R.id.category_list, s.activity.getString(R.string.str_category_project_name),
				R.id.tv_group_name);
		// Picking a category closes the selector and puts the group in project (id 100), so the
		// group leaves the current group bar.
		assertFalse(select.isShowing());
		assertEquals(100L, s.db.getCategoryIdByGroupId(101L));
		assertFalse(s.names(R.id.tts_group_list).contains(work));
	}

	@Test
	public void categoryDialogDeletesACategoryAndItsGroupsAfterConfirm() {
		s.setting("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", true);
		assertEquals(View.VISIBLE, s.activity.findViewById(R.id.category_layout).getVisibility());
		s.activity.findViewById(R.id.iv_config_category).performClick();
		s.idle();
		String todo = s.activity.getString(R.string.str_category_todo_name);
		String project = s.activity.getString(R.string.str_category_project_name);
		// the fallback category cannot be deleted
		assertFalse(s.row(R.id.category_list, todo).findViewById(R.id.iv_delete).isEnabled());

		// Deleting project and confirming with OK removes the category and both of its groups,
		// whose lookups then give -1.
		s.clickInRow(R.id.category_list, project, R.id.iv_delete);
		s.click(R.id.btn_ok);
		assertFalse(s.db.getAllCagetoryIdList().contains(100L));
		assertEquals(-1, s.groupId(s.activity.getString(R.string.str_group_part_a_name)));
		assertEquals(-1, s.groupId(s.activity.getString(R.string.str_group_part_b_name)));
		assertFalse(s.names(R.id.category_list).contains(project));
	}

	@Test
	public void addingOrRenamingACategoryWithoutAKeyIsRefused() {
		s.setting("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", true);
		assertEquals(View.VISIBLE, s.activity.findViewById(R.id.category_layout).getVisibility());
		s.activity.findViewById(R.id.iv_config_category).performClick();
		s.idle();
		Dialog config = s.dialog();
		// The exact refusal text the toast must show.
		String refusal = "对不起，你需要升级为专业版之后，才可以添加新分类";

		s.click(R.id.iv_add_category);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		// The configuration dialog stays on screen and the number of categories stays at three.
		assertSame(config, s.dialog());
		assertEquals(3, s.db.getAllCagetoryIdList().size());

		// The toast is cleared so the rename check cannot pass on the earlier toast.
		ShadowToast.reset();
		String notes = s.activity.getString(R.string.str_category_note_name);
		s.clickInRow(R.id.category_list, notes, R.id.iv_rename);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertSame(config, s.dialog());
		assertTrue(s.db.getAllCagetoryNameList().contains(notes));
	}
}
