/*
 * Tests MemoDatabaseHelper directly on the Robolectric application: adding, editing, finishing and
 * clearing tasks, the content length limit, and the group add, rename and delete calls.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoDatabaseHelperTest {
	private static final String TASKS = MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME;
	private MemoDatabaseHelper mDb;

	@Before
	public void setUp() {
		mDb = MemoDatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private long addTask(long groupId, String content) {
		TaskInfo task = new TaskInfo();
		// Using the largest id plus one avoids clashing with the tasks created at first launch.
		task.initTask(mDb.getMaxMemoId() + 1, groupId, content);
		assertTrue(mDb.insertTask(task) > 0);
		return task.memoId;
	}

	@Test
	public void tasksAreAddedEditedFinishedAndCleared() {
		long work = addTask(100, "write report");
		// Group 2 is the one the clear step below treats as a daily group.
		long daily = addTask(2, "water plants");
		assertEquals(100, mDb.getGroupId(TASKS, work));

		mDb.setContentAndPriority(TASKS, work, "write the report", 2);
		assertEquals("write the report", mDb.getContentByMemoId(TASKS, work));
		assertEquals(2, mDb.getPriorityByMemoId(TASKS, work));

		mDb.setIsFinish(TASKS, work, true);
		mDb.setIsFinish(TASKS, daily, true);
		assertTrue(mDb.getIsFinishByMemoId(TASKS, work));
		// The finished flag can be set and cleared again before the clear.
		mDb.setIsFinish(TASKS, daily, false);
		assertFalse(mDb.getIsFinishByMemoId(TASKS, daily));
		mDb.setIsFinish(TASKS, daily, true);

		mDb.clearFinishTasks(TASKS);
		// a finished task of a user group is deleted; a daily one is only hidden until its period resets
		assertEquals(-1, mDb.getGroupId(TASKS, work));
		assertEquals(2, mDb.getGroupId(TASKS, daily));
		assertFalse(mDb.getNeedToShowByMemoId(TASKS, daily));
	}

	@Test
	public void tooLongContentIsRefused() {
		TaskInfo task = new TaskInfo();
		// One char over NOTE_CONTENT_MAX makes insertTask refuse the task with -1.
		task.initTask(mDb.getMaxMemoId() + 1, 100, new String(new char[MemoDatabaseHelper.NOTE_CONTENT_MAX + 1]));
		assertEquals(-1, mDb.insertTask(task));
	}

	@Test
	public void groupsAreAddedRenamedAndDeleted() {
		// Using the largest group id plus one gives a free id; 102 is the category the new group
		// goes in.
		long gid = mDb.getMaxGroupId() + 1;
		mDb.addNewGroup(gid, 102, "Garden", 0);
		assertEquals("Garden", mDb.getGroupNameByGID(gid));
		mDb.renameGroup(gid, "Yard");
		assertEquals("Yard", mDb.getGroupNameByGID(gid));
		assertFalse(mDb.isGroupDeleted(MemoDatabaseHelper.MEMO_GROUP_TABLE_NAME, gid));
		mDb.deleteGroupById(gid);
		// After deleteGroupById, isGroupDeleted reports the group.
		assertTrue(mDb.isGroupDeleted(MemoDatabaseHelper.MEMO_GROUP_TABLE_NAME, gid));
	}
}
