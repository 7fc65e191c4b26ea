/*
 * Stores memos, their groups, categories and attached image paths in one SQLite database, and
 * offers the queries and updates the app runs on them. onCreate builds four tables and seeds three
 * categories, ten groups, a guide task and a handwrite task with its image row; onUpgrade chains
 * step methods from versions 5 to 8 up to 9. Task rows with parent_memo_id 10 are the tasks
 * themselves, and rows with any other parent id are treated as result rows. Group ids 1, 2 and 100
 * select the weekly, everyday and ongoing queries, and every other id is a user group. Many
 * lookups open a full-table cursor, match ids in Java and close it before returning, while methods
 * that return a Cursor leave closing to the caller.
 */
package com.tortarex.memopro;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;
import com.tortarex.memopro.alarm.MemoAlarmManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate when the database file does not exist
 * and onUpgrade when the stored version is lower than DATABASE_VERSION. Other methods call
 * getWritableDatabase each time instead of keeping a database reference in a field.
 */
public class MemoDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "MemoDatabaseHelper";
	private static final String DATABASE_NAME = "memo.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version as oldVersion.
	 * onUpgrade only acts when newVersion equals this value and oldVersion is 5 to 8, so a new
	 * version needs its own step method and a matching call in every branch.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Holds every memo row: task items with parent_memo_id 10 and rows with other parent ids, for
	 * user groups as well as everyday group 2 and weekly group 1.
	 */
	public static final String MEMO_EVERYDAY_TABLE_NAME = "memo_everyday_table_name";
	public static final String MEMO_GROUP_TABLE_NAME = "memo_group_table_name";
	public static final String MEMO_CATEGORY_TABLE_NAME = "memo_category_table";

	public static final String MEMO_IMAGE_TABLE_NAME = "memo_image_table";
	
    /**
     * Upper bound on String.length() of memo content. The content setters, modifyTask and the
     * insert methods return -1 without writing when content is longer. Content of exactly 10000
     * characters is still accepted, because the check is strictly greater-than.
     */
    public static final int NOTE_CONTENT_MAX = 10000;
    private static MemoDatabaseHelper noteWidgetDatabaseHelper = null;

    /**
     * Localized names read once in the constructor. They reach the database only when onCreate or
     * the 7-to-8 upgrade seeds default groups, and are stored as text from then on. Later renames
     * go through renameGroup or updateGroupName.
     */
    private String mGroupWorkName = null;
    private String mGroupHandwriteName = null;
    private String mGroupPersonalName = null;
    private String mGroupEverydayName = null;
    private String mGroupEveryweekName = null;
    private String mGroupNoteName = null;
    private String mGroupFavoriteBooksName = null;
    private String mGroupFavoriteSongsName = null;
    private String mGroupPartAName = null;
    private String mGroupPartBName = null;
    /**
     * Names of the three default categories. They are seeded with ids 102, 101 and 100, in that
     * order.
     */
    private String mCategoryTodoName = null;
    private String mCategoryNoteName = null;
    private String mCategoryProjectName = null;
    /**
     * Content of the guide task that onCreate inserts into group 100.
     */
    private String mTaskGuideString2 = null;
    
    public static MemoDatabaseHelper getDatabaseHelper(Context context) {
        if (noteWidgetDatabaseHelper == null) {
            return new MemoDatabaseHelper(context);
        }
        return noteWidgetDatabaseHelper;
    }
    
	/**
	 * Strings and preferences are resolved here, before any database is opened. onCreate and
	 * onUpgrade run later, inside the first getWritableDatabase call, and they read these fields.
	 */
	private MemoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mGroupWorkName = context.getResources().getString(R.string.str_work_group_title);
		mGroupPersonalName = context.getResources().getString(R.string.str_personal_group_title);
		mGroupHandwriteName = context.getResources().getString(R.string.str_handwrite_title);
		mGroupEverydayName = context.getResources().getString(R.string.str_everyday_title);
		mGroupEveryweekName = context.getResources().getString(R.string.str_everyweek_title);
        mGroupNoteName = context.getResources().getString(R.string.str_group_note_name);
        mGroupFavoriteBooksName = context.getResources().getString(R.string.str_group_favorite_books_name);
        mGroupFavoriteSongsName = context.getResources().getString(R.string.str_group_favorite_songs_name);
        mGroupPartAName = context.getResources().getString(R.string.str_group_part_a_name);
        mGroupPartBName = context.getResources().getString(R.string.str_group_part_b_name);
        mCategoryTodoName = context.getResources().getString(R.string.str_category_todo_name);
        mCategoryNoteName = context.getResources().getString(R.string.str_category_note_name);
        mCategoryProjectName = context.getResources().getString(R.string.str_category_project_name);
        mTaskGuideString2 = context.getResources().getString(R.string.str_guide_task_5);
        
        // clearFinishTasks uses this manager to cancel alarms of deleted tasks. recoveryAllAlarm
        // and cancelAllAlarm take a manager as a parameter instead, and the daily and weekly
        // resets build their own.
        mMemoAlarmManager = new MemoAlarmManager(context);

        // The same preferences file supplies the memo and image id counters that Utility advances
        // during onCreate. It also supplies the category-bar flag read by getAllGroupsMoreCommon.
        mPreferences = context.getSharedPreferences("MemoActivity", 0);
	}

	/**
	 * Java runs field initializers before the constructor body, so these nulls are applied first.
	 * They do not overwrite the objects the constructor assigns above, even though the
	 * declarations sit below it.
	 */
	private MemoAlarmManager mMemoAlarmManager = null;
	private SharedPreferences mPreferences = null;
    
    @Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		// memo_id is the app-level task id that every lookup, update and delete in this class
		// matches on. _id is only the SQLite row key and is not read anywhere in this class.
		db.execSQL("CREATE TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ("
				+ "_id" + " INTEGER PRIMARY KEY,"
				+ "memo_id" + " INTEGER,"
				+ "parent_memo_id" + " INTEGER,"
				+ "memo_create_day" + " INTEGER,"
				+ "memo_finish_day" + " INTEGER,"
				+ "memo_group_id" + " INTEGER,"
				+ "content" + " TEXT,"
				+ "priority" + " INTEGER,"
				+ "is_finish" + " BOOLEAN,"
				+ "need_to_show" + " BOOLEAN,"
				+ "expected_finish_time" + " INTEGER,"
				+ "alarm_mode" + " INTEGER,"
				+ "alarm_interval" + " INTEGER,"
				+ "alarm_day_in_week" + " INTEGER,"
				+ "memo_type" + " INTEGER,"
				+ "memo_order" + " INTEGER,"
				+ "memo_mood" + " INTEGER,"
				+ "memo_weather" + " INTEGER,"
				+ "memo_modify_time" + " INTEGER,"
				+ "memo_mark_type" + " INTEGER NOT NULL DEFAULT -1,"
				+ "memo_alarm_ringtone" + " TEXT,"
				+ "memo_image_number" + " INTEGER NOT NULL DEFAULT 0);");

        // Groups link to categories through group_category_id and to tasks through group_id =
        // memo_group_id. group_flag 1 marks a group included by getAllWidgetVisibleGroups and
        // getAllTaskCursor.
        db.execSQL("CREATE TABLE " + MEMO_GROUP_TABLE_NAME + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "group_name" + " TEXT,"
				+ "group_id" + " INTEGER,"
				+ "group_create_time" + " INTEGER,"
                + "group_modify_time" + " INTEGER,"
				+ "group_order" + " INTEGER,"
                + "group_flag" + " INTEGER,"
                + "group_category_id" + " INTEGER);");

        // The image table has to exist before the handwrite task's image row is inserted at the
        // end of this method.
        createImageTable(db);

		// Creates the category table and its three rows. The default groups below refer to those
		// ids through group_category_id.
		createCategoryTable_and_buildDefaultCategory(db);
		
		//build default group.
		long[] id1 =  {100, 101, 107, 2, 1, 102, 103, 104, 105, 106};
		// The four arrays are read by the same index, so they must stay the same length and
		// aligned. Entry 0 is group 100 (personal name, category 102, flag 1), entry 2 is group
		// 107 (handwrite), and entries 3 and 4 are everyday group 2 and weekly group 1. The five
		// groups in category 102 get flag 1; the five in categories 101 and 100 get flag 0.
		String[] group_name1 =  new String[]{mGroupPersonalName , mGroupWorkName, mGroupHandwriteName, mGroupEverydayName, mGroupEveryweekName, mGroupFavoriteBooksName, mGroupFavoriteSongsName, mGroupNoteName, mGroupPartBName, mGroupPartAName};
        long[] group_category_id =  new long[]{102, 102, 102, 102, 102, 101, 101, 101, 100, 100};
        long[] group_flag =  new long[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
		for (int i = 0; i < id1.length; i++) {
			// Positional insert in column order: _id, group_name, group_id, group_create_time,
			// group_modify_time, group_order, group_flag, group_category_id. group_order therefore
			// starts equal to group_id. For example, the second row gets _id 2, group_id 101,
			// group_order 101 and category 102.
			String sql = "insert into " + MEMO_GROUP_TABLE_NAME + " values(?, ?, ?, ?, ?, ?, ?, ?)";
			Object[] bindArgs = { (i + 1), group_name1[i], id1[i], System.currentTimeMillis(), System.currentTimeMillis(), id1[i], group_flag[i], group_category_id[i]};
			db.execSQL(sql, bindArgs);
		}

		//init database content.
		Utility util = new Utility();
		TaskInfo task1 = new TaskInfo();

		//guide task.
		task1 = new TaskInfo();
		// The first argument is the id drawn from the preferences counter in Utility. Group 100
		// and the guide string are the other inputs to initTask.
		task1.initTask(util.getNextMemoId(mPreferences), 100, mTaskGuideString2);
        // Uses the db handed to onCreate rather than insertTask. insertTask calls
        // getWritableDatabase, which SQLiteOpenHelper rejects as a recursive call while onCreate
        // is still running.
        insertTaskInternal(db, task1);
        
        //handwrite task.
        task1 = new TaskInfo();
        // The handwrite task is built field by field. parentId 10 makes it a task item, so the
        // group 107 query in getUserCustomedCursor and the group lookup in isHandwriteGroup both
        // find it.
        task1.memoId = util.getNextMemoId(mPreferences);
        task1.groupId = 107;
        task1.content = "";
		task1.createTime = System.currentTimeMillis();
		// -1 marks an unfinished task, the same value setIsFinish writes when a task is reopened.
		task1.finishTime = -1;
        task1.alarmMode = 0;
		// Order starts at the creation time, the same value the 6-to-7 backfill copies into
		// memo_order.
		task1.orderTime = task1.createTime;
        task1.parentId = 10;
        // The marker isHandwriteGroup looks for.
        task1.imageNumber = MemoTaskModel.HW_GROUP_FAKE_IMAGE_NUMBER;
        Log.d(TAG, "Add task for handwrite group: " + task1.toString());
        insertTaskInternal(db, task1);
        
        //add handwrite image
        String imageName = MyView.buildImageName(task1.groupId);
        String fullImagePath = FileUtils.getImageFullPath(imageName);
        // Uses the internal variant for the same reason as insertTaskInternal: the database is
        // still being created.
        addNewImageInternal(db, util.getNextImageId(mPreferences), task1.memoId, fullImagePath);
	}

	/**
	 * Backfills the alarm and type columns added by the 5-to-6 step. The updates run in order and
	 * later ones win. A row with a future expected_finish_time first gets alarm_mode 1; if it is
	 * also in group 2, the next update turns it into mode 2 with the everyday day mask. memo_type
	 * then becomes 2 for group 2 and 3 for group 1, and other rows keep the column default 1.
	 */
	void init_IS_ALARM_ON_and_ALARM_INTERVAL(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();

		//init alarm for task item.
		cv.put("alarm_mode", 1);
		// Only rows whose alarm time is still ahead of the upgrade moment get mode 1. Past times
		// and the -1 of an unset time keep the default mode 0.
		db.update(MEMO_EVERYDAY_TABLE_NAME, cv, "expected_finish_time > '" + System.currentTimeMillis() + "'", null);
		
		ContentValues cv1 = new ContentValues();
		cv1.put("alarm_mode", 2);
		cv1.put("alarm_day_in_week", MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK);

		//init alarm for everyday item
		db.update(MEMO_EVERYDAY_TABLE_NAME, cv1, "expected_finish_time > '0' AND memo_group_id = '2'", null);
		
		//init memo type
		ContentValues cv2 = new ContentValues();
		cv2.put("memo_type", 2);
		db.update(MEMO_EVERYDAY_TABLE_NAME, cv2, "memo_group_id = '2'", null);

		//init memo type
		ContentValues cv3 = new ContentValues();
		cv3.put("memo_type", 3);
		db.update(MEMO_EVERYDAY_TABLE_NAME, cv3, "memo_group_id = '1'", null);
	}

	/**
	 * Adds the four alarm and type columns, then fills them. The fill has to follow the ALTER
	 * statements because its updates write those columns.
	 */
	void db_upgrate_from_5_to_6(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN alarm_mode INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN alarm_interval INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN alarm_day_in_week INTEGER NOT NULL DEFAULT " + MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK);
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_type INTEGER NOT NULL DEFAULT 1");

		//init value.
		init_IS_ALARM_ON_and_ALARM_INTERVAL(db);
	}

	/**
	 * Copies the creation time into memo_order, so existing tasks sort by age under the memo_order
	 * DESC ordering the task cursors use.
	 */
	void init_TASK_ORDER(SQLiteDatabase db) {
		db.execSQL("UPDATE " + MEMO_EVERYDAY_TABLE_NAME + " SET memo_order = memo_create_day");
	}

	void init_TASK_MARK_TYPE(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("memo_mark_type", -1);
		db.update(MEMO_EVERYDAY_TABLE_NAME, cv, null, null);
	}

	/**
	 * Adds order, mood, weather, modify-time and mark columns to tasks, and time, order and flag
	 * columns to groups, all defaulting to -1. It then backfills memo_order. group_order stays -1
	 * here; initGroupOrderIfNeedBe later finds orders below 1 and replaces them with group_id.
	 */
	void db_upgrate_from_6_to_7(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_order INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_mood INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_weather INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_modify_time INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_mark_type INTEGER NOT NULL DEFAULT -1");
		
		db.execSQL("ALTER TABLE " + MEMO_GROUP_TABLE_NAME + " ADD COLUMN group_create_time INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_GROUP_TABLE_NAME + " ADD COLUMN group_modify_time INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_GROUP_TABLE_NAME + " ADD COLUMN group_order INTEGER NOT NULL DEFAULT -1");
		db.execSQL("ALTER TABLE " + MEMO_GROUP_TABLE_NAME + " ADD COLUMN group_flag INTEGER NOT NULL DEFAULT -1");

		init_TASK_ORDER(db);
	}

	void createCategoryTable_and_buildDefaultCategory(SQLiteDatabase db){
		db.execSQL("CREATE TABLE " + MEMO_CATEGORY_TABLE_NAME + " ("
				+ "_id" + " INTEGER PRIMARY KEY,"
				+ "category_name" + " TEXT,"
				+ "category_id" + " INTEGER,"
				+ "category_create_time" + " INTEGER,"
				+ "category_modify_time" + " INTEGER,"
				+ "category_order" + " INTEGER,"
				+ "category_flag" + " INTEGER);");

		//build default category.
		long[] category_id =  {102, 101, 100};
		String[] category_name =  new String[]{mCategoryTodoName, mCategoryNoteName , mCategoryProjectName};
		for (int i = 0; i < category_id.length; i++) {
			String sql = "insert into " + MEMO_CATEGORY_TABLE_NAME + " values(?, ?, ?, ?, ?, ?, ?)";
			Object[] bindArgs = { (i + 1), category_name[i], category_id[i], System.currentTimeMillis(), System.currentTimeMillis(), category_id[i], 0};
			db.execSQL(sql, bindArgs);
		}
	}

	/**
	 * Marks every existing group as widget-visible. It is called before new groups are added, so
	 * only the pre-existing ones get flag 1.
	 */
	void init_GROUP_FLAG(SQLiteDatabase db) {
		db.execSQL("UPDATE " + MEMO_GROUP_TABLE_NAME + " SET group_flag = 1");
	}

	void db_upgrate_from_7_to_8(SQLiteDatabase db) {
		// init existed group to visible.
		init_GROUP_FLAG(db);

		//add category id column.
		db.execSQL("ALTER TABLE " + MEMO_GROUP_TABLE_NAME + " ADD COLUMN group_category_id INTEGER NOT NULL DEFAULT "  + 102);

		//add new table for category.
		createCategoryTable_and_buildDefaultCategory(db);
		
		//Add new default groups.
        long[] group_id =  {102, 103, 104, 105, 106};
        // Same ids, names and categories as the last five default groups in onCreate. Their create
        // and modify times are not written and keep the -1 column default.
        String[] group_name =  new String[]{mGroupFavoriteBooksName, mGroupFavoriteSongsName, mGroupNoteName, mGroupPartBName, mGroupPartAName};
        long[] group_category_id =  new long[]{101, 101, 101, 100, 100};
        for (int i = 0; i < group_id.length; i++) {
            // Uses the internal variant because onUpgrade runs inside getWritableDatabase, which
            // cannot be called again here. group_order is set to the group id.
            addNewGroupInternal(db, group_id[i], group_category_id[i], group_name[i], 0L);
        }
	}

	/**
	 * Each image row ties an image id and a task memo_id to a stored file path. This class creates
	 * the order and flag columns but never writes them.
	 */
	void createImageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MEMO_IMAGE_TABLE_NAME + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "image_id" + " INTEGER,"
                + "image_task_id" + " INTEGER,"
                + "image_uri_in_string" + " TEXT,"
                + "image_create_time" + " INTEGER,"
                + "image_modify_time" + " INTEGER,"
                + "image_order" + " INTEGER,"
                + "image_flag" + " INTEGER);");
	}
	
	/**
	 * On older databases this runs after the 7-to-8 step. It adds the image table and two task
	 * columns; existing rows get memo_image_number -1 and a null ringtone.
	 */
	void db_upgrate_from_8_to_9(SQLiteDatabase db) {
        //add image table for image.
	    createImageTable(db);
	    
	    //add ringtone column
	    db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_alarm_ringtone TEXT");
	    
	    //add image number column
	    db.execSQL("ALTER TABLE " + MEMO_EVERYDAY_TABLE_NAME + " ADD COLUMN memo_image_number INTEGER NOT NULL DEFAULT -1");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		if(oldVersion == 5 && newVersion == DATABASE_VERSION){
			//add alarm columns.
			db_upgrate_from_5_to_6(db);
			//add order, mood, weather and mark columns.
			db_upgrate_from_6_to_7(db);
			//add category.
			db_upgrate_from_7_to_8(db);
            //add image column.
            db_upgrate_from_8_to_9(db);
		}else if(oldVersion == 6 && newVersion == DATABASE_VERSION){
			//add order, mood, weather and mark columns.
			db_upgrate_from_6_to_7(db);
			//add category.
			db_upgrate_from_7_to_8(db);
            //add image column.
            db_upgrate_from_8_to_9(db);
		}else if(oldVersion == 7 && newVersion == DATABASE_VERSION){
			//add category.
			db_upgrate_from_7_to_8(db);
            //add image column.
            db_upgrate_from_8_to_9(db);
		}else if(oldVersion == 8 && newVersion == DATABASE_VERSION){
            //add image column.
            db_upgrate_from_8_to_9(db);
		}
	}
    
	/**
	 * Sets alarm_mode 0 on every task row. Only the stored mode changes; alarms already handed to
	 * MemoAlarmManager stay scheduled, and cancelAllAlarm is what cancels those.
	 */
	public void clearAllAlarm() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		//init alarm for task item.
		ContentValues cv = new ContentValues();
		cv.put("alarm_mode", 0);
		db.update(MEMO_EVERYDAY_TABLE_NAME, cv, null, null);
	}
	
	/**
	 * Rewrites the path of every image row linked to the task, not just one. Returns the number of
	 * rows changed, or 0 if the task has no image rows.
	 */
	public long updateTaskImage(long taskId, String imagePath) {
	    ContentValues cv = new ContentValues();
	    cv.put("image_uri_in_string", imagePath);
	    SQLiteDatabase db = this.getWritableDatabase();
	    long result = db.update(MEMO_IMAGE_TABLE_NAME, cv, "image_task_id = '" + taskId + "'", null);
	    return result;
	}
    
    /**
     * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does. The caller
     * supplies the image id, and nothing here stops a task from having several image rows.
     */
    public long addNewImage(long imageId, long taskId, String imagePath) {
        long result = -1;
        ContentValues cv = new ContentValues();
        cv.put("image_id", imageId);
        cv.put("image_task_id", taskId);
        cv.put("image_uri_in_string", imagePath);
        SQLiteDatabase db = this.getWritableDatabase();
        result = db.insert(MEMO_IMAGE_TABLE_NAME, null, cv);
        return result;
    }
    
    /**
     * Performs the same insert on a handle the caller already holds, for use from onCreate, where
     * getWritableDatabase cannot be called.
     */
    public long addNewImageInternal(SQLiteDatabase db, long imageId, long taskId, String imagePath) {
        ContentValues cv = new ContentValues();
        cv.put("image_id", imageId);
        cv.put("image_task_id", taskId);
        cv.put("image_uri_in_string", imagePath);
        long result = db.insert(MEMO_IMAGE_TABLE_NAME, null, cv);
        return result;
    }
    
    /**
     * Removes every image row linked to the task and returns how many were deleted. The image
     * files on storage are not touched here.
     */
    public long deleteImageByTaskId(long taskId) {
        SQLiteDatabase db = this.getWritableDatabase();
        long result = db.delete(MEMO_IMAGE_TABLE_NAME, "image_task_id = '" + taskId + "'", null);
        return result;
    }
    
    /**
     * Scans the whole image table and returns the largest image_id, or -1 when the table is empty.
     */
    public long getMaxImageId() {
        long mMaxImageId = -1;

        Cursor cursor = getCursor(MEMO_IMAGE_TABLE_NAME);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int imageIdColumnIndex = cursor.getColumnIndex("image_id");
                long tempImageId = 0;
                do {
                    tempImageId = cursor.getLong(imageIdColumnIndex);
                    if (tempImageId > mMaxImageId) {
                        mMaxImageId = tempImageId;
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return mMaxImageId;
    }
    
    /**
     * Returns null when the image table is empty, and an empty list when it has rows but none for
     * this task. All rows are read and filtered in Java by image_task_id, keeping the table's
     * natural order.
     */
    public ArrayList<String> getImageUriByTaskId(final long taskId) {
        ArrayList<String> pathString = null;
        FileUtils.getImageFolderPath();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(MEMO_IMAGE_TABLE_NAME, null, null, null, null, null, null);
        
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                pathString = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    final int imageTaskIdColumnIndex = cursor.getColumnIndex("image_task_id");
                    final int imageUriColumnIndex = cursor.getColumnIndex("image_uri_in_string");
                    long tempTaskId = 0;
                    String tempImagePath = null;
                    do {
                        tempTaskId = cursor.getLong(imageTaskIdColumnIndex);
                        if (tempTaskId == taskId) {
                            tempImagePath = cursor.getString(imageUriColumnIndex);
                            
                            Log.d(TAG, "old imagePath:" + tempImagePath);
                            // A path that contains the images folder segment after some prefix can
                            // be rebased. An index of 0 (segment at the very start) or -1 (segment
                            // absent) leaves the path as stored.
                            final int index = tempImagePath.indexOf("DailyPlanner/images/");
                            if (index > 0) {
                                final String prefix = tempImagePath.substring(0, index);
                                final String suffix = tempImagePath.substring(index);
                                Log.d(TAG, "prefix:" + prefix);
                                Log.d(TAG, "suffix:" + suffix);
                                
                                // Rebase the path onto the current storage root when the stored file is gone.
                                final File file = new File(tempImagePath);
                                if(!file.exists()) {
                                    // Only the prefix is swapped. For a stored path
                                    // /old/root/DailyPlanner/images/a.png whose file is gone, the
                                    // result is FileUtils.getESD() followed by
                                    // DailyPlanner/images/a.png. The database row is not updated,
                                    // so the rebase is repeated on every call.
                                    tempImagePath = FileUtils.getESD() + suffix;
                                    Log.d(TAG, "new imagePath:" + tempImagePath);
                                }
                            }

                            pathString.add(tempImagePath);
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return pathString;
    }
    
    /**
     * Returns every stored path in table order, or null when the image table is empty.
     */
    public ArrayList<String> getAllImagePath() {
        ArrayList<String> pathString = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(MEMO_IMAGE_TABLE_NAME, null, null, null, null, null, null);
        
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                pathString = new ArrayList<String>();
                
                if (cursor.moveToFirst()) {
                    final int imageUriColumnIndex = cursor.getColumnIndex("image_uri_in_string");
                    String tempImagePath = null;
                    do {
                        tempImagePath = cursor.getString(imageUriColumnIndex);
                        pathString.add(tempImagePath);
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return pathString;
    }
    
    public ArrayList<Long> getAllImageID() {
        ArrayList<Long> imageIDs = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(MEMO_IMAGE_TABLE_NAME, null, null, null, null, null, null);
        
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                imageIDs = new ArrayList<Long>();
                
                if (cursor.moveToFirst()) {
                    final int imageTaskIdColumnIndex = cursor.getColumnIndex("image_task_id");
                    long tempImageId = 0;
                    do {
                        tempImageId = cursor.getLong(imageTaskIdColumnIndex);
                        imageIDs.add(tempImageId);
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return imageIDs;
    }
    
    /**
     * Collects memo_id for every row in the group, including result rows, since there is no
     * parent_memo_id filter. Returns null rather than an empty list when the group has no rows.
     */
    public ArrayList<Long> getTaskIdListByGroupId(final long groupId) {
        ArrayList<Long> taskIdList = null;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(MEMO_EVERYDAY_TABLE_NAME, null, "memo_group_id = " + groupId, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                taskIdList = new ArrayList<Long>();
                final int taskIdColumnIndex = cursor.getColumnIndex("memo_id");
                long tempId = 0;
                do {
                    tempId = cursor.getLong(taskIdColumnIndex);
                    taskIdList.add(tempId);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        
        return taskIdList;
    }
    
    /**
     * Deletes image rows one task at a time. Nothing happens for a group with no rows, because the
     * id list is then null.
     */
    public void deleteImageByGroupId(final long groupId) {
        final ArrayList<Long> taskIdList = getTaskIdListByGroupId(groupId);
        if (taskIdList != null) {
            final int listCount = taskIdList.size();
            for (int i = 0 ; i < listCount; i++) {
                deleteImageByTaskId(taskIdList.get(i));
            }
        }
    }
	
	/**
	 * Drops only the task and group tables; the category and image tables are kept.
	 */
	public void dropTable(){
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + MEMO_EVERYDAY_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MEMO_GROUP_TABLE_NAME);
	}

	/**
	 * Deletes every row of the given table without touching image rows or scheduled alarms.
	 */
	public void deleteAll(String table_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table_name, null, null);
	}
	
	/**
	 * Removes rows that are both finished and hidden, which is the state clearFinishTasks leaves
	 * everyday and weekly tasks in.
	 */
	public void deleteAllFinishAndNeedNotToShowTasks(String table_name){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table_name, "is_finish = 1 AND need_to_show = 0", null);
	}
	
	/**
	 * Removes only the group row. Its tasks and images stay until deleteItemsByGroupId runs.
	 */
	public void deleteGroupById(final long gid){
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(MEMO_GROUP_TABLE_NAME, "group_id = '" + gid + "'", null);
	}

	public void deleteCategoryById(final long cid){
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(MEMO_CATEGORY_TABLE_NAME, "category_id = '" + cid + "'", null);
	}

	/**
	 * Images are deleted first because deleteImageByGroupId finds tasks by their group id, and
	 * those rows are gone after the delete below. The task delete then removes only task items,
	 * those with parent_memo_id 10.
	 */
	public void deleteItemsByGroupId(final long groupId){
        deleteImageByGroupId(groupId);
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(MEMO_EVERYDAY_TABLE_NAME, "memo_group_id = '" + groupId + "' AND parent_memo_id = 10", null);
	}
	
	/**
	 * Images go first for the same reason: their rows are found through this memo id. The delete
	 * matches on memo_id, so every row carrying that id is removed.
	 */
	public void deleteById(String table_name , long memo_id) {
	    deleteImageByTaskId(memo_id);
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table_name, "memo_id = '" + memo_id + "'", null);
	}

	/**
	 * Used from the 7-to-8 upgrade with the database the framework passes in. group_order is set
	 * to the id, so under group_order DESC a group with a higher id sorts above lower ones.
	 * Timestamps are not written and take the column defaults. Returns the row id, or -1 on
	 * failure.
	 */
	public long addNewGroupInternal(SQLiteDatabase db, long id, long category_id,  String newGroupName, long flag) {
	    final ContentValues cv = new ContentValues();
		cv.put("group_name", newGroupName);
		cv.put("group_id", id);
		cv.put("group_order", id);
		cv.put("group_category_id", category_id);
		cv.put("group_flag", flag);
        return db.insert(MEMO_GROUP_TABLE_NAME, null, cv);
	}

	/**
	 * Performs the same insert through getWritableDatabase, for callers outside creation and
	 * upgrade. The caller chooses the id; getMaxGroupId returns the current highest, or -1 on an
	 * empty table.
	 */
	public long addNewGroup(long id, long category_id, String newGroupName, long flag) {
		final ContentValues cv = new ContentValues();
		cv.put("group_name", newGroupName);
		cv.put("group_id", id);
		cv.put("group_order", id);
		cv.put("group_category_id", category_id);
		cv.put("group_flag", flag);
		return getWritableDatabase().insert(MEMO_GROUP_TABLE_NAME, null, cv);
	}
	
	/**
	 * Changes the category of the group with this group_id. Returns the number of rows changed,
	 * which is 0 for an unknown id.
	 */
	public long moveGroupToCategory(long gid, long cid) {
		final ContentValues cv = new ContentValues();
		cv.put("group_category_id", cid);
		final SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + gid + "'", null);
		return result;
	}
	
	public long renameGroup(long gid, String newGroupName) {
		final ContentValues cv = new ContentValues();
		cv.put("group_name", newGroupName);
		final SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + gid + "'", null);
		return result;
	}

	/**
	 * category_order is set equal to the id, so under category_order DESC a category with a higher
	 * id lists first. Times and flag are not written.
	 */
	public long addNewCategory(long id, String newName) {
		final ContentValues cv = new ContentValues();
		cv.put("category_name", newName);
		cv.put("category_id", id);
		cv.put("category_order", id);
		return getWritableDatabase().insert(MEMO_CATEGORY_TABLE_NAME, null, cv);
	}

	public long renameCategory(long cid, String newName) {
		final ContentValues cv = new ContentValues();
		cv.put("category_name", newName);
		final SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(MEMO_CATEGORY_TABLE_NAME, cv, "category_id = '" + cid + "'", null);
		return result;
	}

	/**
	 * Deletes every row whose parent_memo_id is the given id, whatever its finish time. The today
	 * and this-week variants below narrow the same delete by memo_finish_day.
	 */
	public void deleteCurrentResultTaskByParentMemoId(String table_name , long parent_memo_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table_name, "parent_memo_id = '" + parent_memo_id + "'", null);
	}

	/**
	 * The window runs from the start of today, inclusive, to the end bound, exclusive; a row
	 * finished exactly at the end bound is kept. Both bounds come from MemoCalendarHelper.
	 */
	public void deleteTodayResultTaskByParentMemoId(String table_name , long parent_memo_id) {
		final long today_min_timestamp = MemoCalendarHelper.getTodayMinTimeMillis();
		final long today_max_timestamp = MemoCalendarHelper.getTodayMaxTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table_name, "parent_memo_id = '" + parent_memo_id + "' AND memo_finish_day >= " + today_min_timestamp + " AND memo_finish_day < " + today_max_timestamp, null);
	}

	/**
	 * Same delete, limited to the current week. Its bounds depend on first_day, which is passed
	 * through to MemoCalendarHelper.
	 */
	public void deleteThisWeekResultTaskByParentMemoId(String table_name , long parent_memo_id, int first_day) {
		final long min_timestamp = MemoCalendarHelper.getThisWeekMinTimeMillis(first_day);
		final long max_timestamp = MemoCalendarHelper.getThisWeekMaxTimeMillis(first_day);
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table_name, "parent_memo_id = '" + parent_memo_id + "' AND memo_finish_day >= " + min_timestamp + " AND memo_finish_day < " + max_timestamp, null);
	}

	/**
	 * Cycles through widget-visible groups in group_order DESC and returns the group after gid,
	 * wrapping to the first when gid is last. With the default groups in category 102 and both
	 * regular groups shown, the order is 107, 101, 100, 2, 1: gid 101 gives 100, and gid 1 wraps
	 * to 107. If gid is not in the list, or the list is empty, it returns 100.
	 */
	public long getWidgetNextGroupId(long category_id, String table_name , long gid, boolean showDaily, boolean showWeekly) {
		final Cursor cursor = getAllWidgetVisibleGroups(category_id, showDaily, showWeekly);
		long result = 100;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int gIdColumnIndex = cursor.getColumnIndex("group_id");
				long first_gid = cursor.getLong(gIdColumnIndex);
				long tempId = 0;
				do {
					tempId = cursor.getLong(gIdColumnIndex);
					if(gid == tempId){
						// moveToNext both tests for a following row and moves onto it, so that
						// row's group id is read directly.
						if(cursor.moveToNext()){
							result = cursor.getLong(gIdColumnIndex);
						}else{
							result = first_gid;
						}
						break;
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the highest category_id over all rows, or -1 when the table is empty. With only the
	 * three default categories it is 102.
	 */
	public long getMaxCategoryId() {
	    final Cursor cursor = getCursor(MEMO_CATEGORY_TABLE_NAME);
        long pre_cid = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Log.w(TAG, "moveToFirst");
                final int cIdColumnIndex = cursor.getColumnIndex("category_id");
                long cur_cid = 0;
                do {
                    cur_cid = cursor.getLong(cIdColumnIndex);
                    if (cur_cid > pre_cid) {
                        pre_cid = cur_cid;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return pre_cid;
	}
	
	/**
	 * Returns the highest group_id in the group table, or -1 when it is empty. Right after
	 * onCreate this is 107.
	 */
	public long getMaxGroupId() {
	    final Cursor cursor = getCursor(MEMO_GROUP_TABLE_NAME);
        long groupId = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int groupIdColumnIndex = cursor.getColumnIndex("group_id");
                long tempId = 0;
                do {
                    tempId = cursor.getLong(groupIdColumnIndex);
                    if (tempId > groupId) {
                        groupId = tempId;
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return groupId;
    }

    /**
     * Returns the highest memo_id across all task and result rows, or -1 when the table is empty.
     */
    public long getMaxMemoId() {
        final Cursor cursor = getCursor(MEMO_EVERYDAY_TABLE_NAME);
        long memoId = -1;
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
                long tempMemoId = -1;
                do {
                    tempMemoId = cursor.getLong(memoIdColumnIndex);
                    if (tempMemoId > memoId) {
                        memoId = tempMemoId;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        return memoId;
    }

    /**
     * Returns the smallest memo_order among the rows getChildCursorByGroupId gives for the group.
     * For groups 2 and 1 hidden rows are included, since need_to_show is not required. Returns -1
     * when the group has no rows.
     */
    public long getMinOrder(final long groupId){
        long minOrder = - 1;

        final Cursor cursor = getChildCursorByGroupId(groupId, true, false);
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long orderTime = -1;
                final int orderIdColumnIndex = cursor.getColumnIndex("memo_order");
                do {
                    orderTime = cursor.getLong(orderIdColumnIndex);
                    if (minOrder == -1) {
                        minOrder = orderTime;
                    } else if (orderTime < minOrder) {
                        minOrder = orderTime;
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return minOrder;
    }

	/**
	 * Scans the whole table for the first row with this memo_id and returns its group, or -1 if
	 * none matches.
	 */
	public long getGroupId(String table_name , long memo_id) {
		long group_id = -1;
		Cursor cursor = getCursor(table_name);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int gIdColumnIndex = cursor.getColumnIndex("memo_group_id");
				final int iIdColumnIndex = cursor.getColumnIndex("memo_id");
				do {
					if (memo_id == cursor.getLong(iIdColumnIndex)){
						group_id = cursor.getLong(gIdColumnIndex);
						break;
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return group_id;
	}
	
	//Handwrite group is a group holding exactly one task whose image number is HW_GROUP_FAKE_IMAGE_NUMBER.
	public boolean isHandwriteGroup(final long gid) {
	    final ArrayList<Long> taskIdList = getTaskIdListByGroupId(gid);
	    if (taskIdList != null && taskIdList.size() == 1) {
	        final long taskId = taskIdList.get(0);
	        if (getTaskImageNumber(taskId) == MemoTaskModel.HW_GROUP_FAKE_IMAGE_NUMBER) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	public String getGroupNameByGID(final long group_id) {
		return getGroupName(MemoDatabaseHelper.MEMO_GROUP_TABLE_NAME, group_id);
	}
	
	/**
	 * Returns the name on the first row with this group_id, or an empty string when there is none.
	 * The table passed in must have group_id and group_name columns.
	 */
	public String getGroupName(String table_name , long group_id) {
		String group_name = "";
		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = db.query(table_name, null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int gIdColumnIndex = cursor.getColumnIndex("group_id");
				final int contentColumnIndex = cursor.getColumnIndex("group_name");
				do {
					if (group_id == cursor.getLong(gIdColumnIndex)) {
						group_name = cursor.getString(contentColumnIndex);
						break;
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return group_name;
	}
	
	/**
	 * Returns true when no row carries the id, which includes an empty table. It returns false as
	 * soon as a match is found.
	 */
	public boolean isGroupDeleted(String table_name , long group_id) {
		boolean isDeleted = true;
		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = db.query(table_name, null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int gIdColumnIndex = cursor.getColumnIndex("group_id");
				do {
					if (group_id == cursor.getLong(gIdColumnIndex)) {
						isDeleted = false;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return isDeleted;
	}

	/**
	 * Same effect as renameGroup, but on a table the caller names. Returns the number of rows
	 * changed.
	 */
	public int updateGroupName(String table_name , long group_id, String name) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("group_name", name);
		return db.update(table_name, cv, "group_id = '" + group_id + "'", null);
	}

	/**
	 * The caller owns the returned cursor and must close it. Rows are sorted by category_order
	 * DESC, the value the move-category methods swap.
	 */
	public Cursor getAllCategorys(){
		final SQLiteDatabase db = this.getWritableDatabase();
		return db.query(MEMO_CATEGORY_TABLE_NAME, null, null, null, null, null, "category_order DESC");
	}
	
	/**
	 * When the flag stored under the key Cst.PREFS_NAME_SHOW_CATEGORY_BAR is true, the category
	 * filter is dropped by passing -1, which getAllGroups reads as all categories. Otherwise the
	 * given category is used, and a missing flag counts as false.
	 */
	public Cursor getAllGroupsMoreCommon(final long category_id, final boolean showDailyTask, final boolean showEveryweekTask) {
        final boolean mIsShowCategoryBar = mPreferences.getBoolean("Cst.PREFS_NAME_SHOW_CATEGORY_BAR", false);
        final long cateId = mIsShowCategoryBar ? -1 : category_id;
	    return getAllGroups(cateId, showDailyTask, showEveryweekTask);
	}

	/**
	 * Builds the WHERE clause from three inputs, where a category_id of 0 or less means no
	 * category filter. With both regular groups shown and category 0, the selection is null and
	 * every group returns. With category 102 and only daily shown, it becomes group_category_id =
	 * 102 AND group_id <> 1, which hides weekly group 1. When neither is shown, groups 1 and 2 are
	 * both excluded.
	 */
	public Cursor getAllGroups(final long category_id, final boolean showDailyTask, final boolean showEveryweekTask) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection = "";
		if (showEveryweekTask && showDailyTask) {
		    if (category_id > 0) {
		        selection = (new StringBuilder()).append("group_category_id").append(" = ").append(category_id).toString();
		    } else {
		        selection = null;
		    }
		} else {
		    if (category_id > 0) {
		        selection = (new StringBuilder()).append("group_category_id").append(" = ").append(category_id).append(" AND ").toString();
		    }
            if (showEveryweekTask) {
        		// In this branch selection starts as an empty string rather than null, so the
        		// append works when no category prefix was added.
        		selection += "group_id <> 2";
            } else if (showDailyTask) {
        		selection += "group_id <> 1";
            } else {
        		selection += "group_id <> 1 AND group_id <> 2";
            }
		}

		// Groups are ordered by category first and then by their own order, both descending.
		// getGroupPositionByGroupId counts positions in this same ordering.
		return db.query(MEMO_GROUP_TABLE_NAME, null, selection, null, null, null, "group_category_id DESC, group_order DESC");
	}

	/**
	 * Like getAllGroups, but always limited to group_flag 1 and ordered by group_order alone, not
	 * by category first.
	 */
	public Cursor getAllWidgetVisibleGroups(final long category_id, final boolean showDailyTask, final boolean showEveryweekTask) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection = "";
		if (showEveryweekTask && showDailyTask) {
		    selection = "group_flag = 1";
		    if (category_id > 0) {
		        selection = selection + (new StringBuilder()).append(" AND group_category_id = ").append(category_id).toString();
		    }
		} else {
		    selection = "group_flag = 1 AND ";
	        if (category_id > 0) {
	            // The category variant replaces the whole prefix instead of appending to it, so
	            // the flag test appears only once.
	            selection = (new StringBuilder()).append("group_flag = 1 AND group_category_id = ").append(category_id).append(" AND ").toString();
	        }
            if (showEveryweekTask) {
                selection += "group_id <> 2";
            } else if (showDailyTask) {
                selection += "group_id <> 1";
            } else {
                selection += "group_id <> 1 AND group_id <> 2";
            }
		}
		return db.query(MEMO_GROUP_TABLE_NAME, null, selection, null, null, null, "group_order DESC");
	}

	/**
	 * Excludes weekly group 1, everyday group 2 and ongoing group 100, so they never appear in
	 * this cursor. The highest group id comes first.
	 */
	public Cursor getDeletableGroups() {
		final SQLiteDatabase db = this.getWritableDatabase();
		return db.query(MEMO_GROUP_TABLE_NAME, null, "group_id <> 1 AND group_id <> 2 AND group_id <> 100", null, null, null, "group_id DESC");
	}

	/**
	 * Reads names from a cursor the caller owns and does not close it. Returns null only for a
	 * null cursor; an empty cursor gives an empty list. The cursor is left past its last row.
	 */
	public ArrayList<String> getAllGroupNameList(Cursor cursor) {
		ArrayList<String> groupName = null;

		if (cursor != null) {
			groupName = new ArrayList<String>();
			if (cursor.moveToFirst()) {
				final int groupNameColumnIndex = cursor.getColumnIndex("group_name");
				do {
					groupName.add(cursor.getString(groupNameColumnIndex));
				} while(cursor.moveToNext());
			}
		}
		
		return groupName;
	}
	
	/**
	 * Same contract as getAllGroupNameList, but collects group_id. Called on the same cursor, the
	 * two lists line up index by index, since both walk it from the first row.
	 */
	public ArrayList<Long> getAllGroupIdList(Cursor cursor) {
		ArrayList<Long> groupIds = null;

		if (cursor != null) {
		    groupIds = new ArrayList<Long>();
			if (cursor.moveToFirst()) {
				final int gIds = cursor.getColumnIndex("group_id");
				do {
				    groupIds.add(cursor.getLong(gIds));
				} while(cursor.moveToNext());
			}
		}
		
		return groupIds;
	}

	/**
	 * Returns category names in category_order DESC. getAllCagetoryIdList runs the same query, so
	 * the two lists align index by index. An empty table gives an empty list.
	 */
	public ArrayList<String> getAllCagetoryNameList() {
		ArrayList<String> cagetoryName = null;
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(MEMO_CATEGORY_TABLE_NAME, null, null, null, null, null, "category_order DESC");
		if (cursor != null) {
			cagetoryName = new ArrayList<String>();
			if (cursor.moveToFirst()) {
				final int groupNameColumnIndex = cursor.getColumnIndex("category_name");
				do {
					cagetoryName.add(cursor.getString(groupNameColumnIndex));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return cagetoryName;
	}

	public long getCategoryIdByGroupId(long gid){
		long cid = 102;
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(MEMO_GROUP_TABLE_NAME, null, null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int guideColumnIndex = cursor.getColumnIndex("group_id");
				final int categoryColumnIndex = cursor.getColumnIndex("group_category_id");
				do {
					long tmpgid = cursor.getLong(guideColumnIndex);
					long tmpcid = cursor.getLong(categoryColumnIndex);
					if(tmpgid == gid){
						cid = tmpcid;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return cid;
	}
	
	public ArrayList<Long> getAllCagetoryIdList() {
		ArrayList<Long> cagetoryId = null;
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(MEMO_CATEGORY_TABLE_NAME, null, null, null, null, null, "category_order DESC");
		if (cursor != null) {
		    cagetoryId = new ArrayList<Long>();
			if (cursor.moveToFirst()) {
				final int gIds = cursor.getColumnIndex("category_id");
				do {
					cagetoryId.add(cursor.getLong(gIds));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return cagetoryId;
	}
	
	/**
	 * Returns the 0-based position of the group in the list getAllGroups builds for the same
	 * arguments, or -1 when the group is filtered out or absent. With the default groups, category
	 * 102 and both regular groups shown, group 100 is at position 2, after 107 and 101.
	 */
	public int getGroupPositionByGroupId(final long category_id, final long groupId, final boolean showDailyTask, final boolean showEveryweekTask) {
		int result = -1;
		int i = 0;
		Cursor cursor = getAllGroups(category_id, showDailyTask, showEveryweekTask);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int idColumnIndex = cursor.getColumnIndex("group_id");
				do {
					if (groupId == cursor.getLong(idColumnIndex)){
						result = i;
						break;
					}
					i++;
				} while(cursor.moveToNext());
			}
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Dispatches by group id: 100 uses the ongoing query, 2 the everyday query, 1 the weekly
	 * query, and any other id the custom-group query. only_show_need_to_show affects only groups 2
	 * and 1; the other two queries always require need_to_show = 1. The caller closes the cursor.
	 */
	public Cursor getChildCursorByGroupId(final long groupId, final boolean do_sort, final boolean only_show_need_to_show) {
		final Cursor cursor;
		
		if (100 == groupId) { //If group is ongoing.
			cursor = getOngoingCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, do_sort);
		} else if (2 == groupId) { //If group is everyday.
			cursor = getEverydayCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, do_sort, only_show_need_to_show);
		} else if (1 == groupId) { //If group is weekly.
			cursor = getEveryweekCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, do_sort, only_show_need_to_show);
		} else { // If group is not regular group.
			cursor = getUserCustomedCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, groupId, do_sort);
		}
		
		return cursor;
	}

	/**
	 * Returns an unfiltered, unordered cursor over the whole table. Many lookups in this class
	 * walk it row by row and then close it.
	 */
	public Cursor getCursor(String table_name) {
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(table_name, null, null, null, null, null, null);
		return cursor;
	}
	
	/**
	 * Joins tasks to their groups so that only task items (parent 10) that are shown and belong to
	 * groups with group_flag 1 come back. Group filters for weekly and everyday are prefixed to
	 * the selection. With only weekly shown it reads memo_group_id <> 2 AND group_flag = 1 AND
	 * need_to_show = 1 AND parent_memo_id = 10, with each column qualified by its table name.
	 */
	public Cursor getAllTaskCursor(boolean do_sort, boolean only_show_need_to_show, final boolean showDailyTask, final boolean showEveryweekTask) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String TTPX = MEMO_EVERYDAY_TABLE_NAME + ".";
		final String GTPX = MEMO_GROUP_TABLE_NAME + ".";
		String orderBy;
		if(do_sort){
			orderBy = TTPX + "is_finish ASC, " + TTPX + "priority DESC, " + GTPX + "group_order DESC, " + TTPX + "memo_order DESC";
		}else{
			orderBy =TTPX + "is_finish ASC, " + TTPX + "priority DESC, " + GTPX + "group_order DESC, " + TTPX + "memo_order DESC";
		}

        String selection = (new StringBuilder()).append(GTPX).append("group_flag").append(" = ").append(1).append(" AND ").toString();
		selection += (new StringBuilder()).append(TTPX).append("need_to_show").append(" = 1 AND ").append(TTPX).append("parent_memo_id").append(" = ").append(10).toString();
		if (showEveryweekTask && showDailyTask) {
			// Both regular groups are shown: no extra group filter.
		} else if (showEveryweekTask) {
			selection = (new StringBuilder()).append(TTPX).append("memo_group_id").append(" <> ").append(2).append(" AND ").append(selection).toString();
        } else if (showDailyTask) {
			selection = (new StringBuilder()).append(TTPX).append("memo_group_id").append(" <> ").append(1).append(" AND ").append(selection).toString();
        } else {
			selection = (new StringBuilder()).append(TTPX).append("memo_group_id").append(" <> ").append(2).append(" AND ").append(TTPX).append("memo_group_id").append(" <> ").append(1).append(" AND ").append(selection).toString();
        }

		// Selects every task column plus the group's group_order. Rows are ordered unfinished
		// first, then higher priority, then group order and task order, both descending.
		final String sqlStatement = "SELECT "+TTPX+"*, "+GTPX+"group_order"+"  FROM "+MEMO_EVERYDAY_TABLE_NAME+" INNER JOIN "+MEMO_GROUP_TABLE_NAME+" " +
		" ON "+TTPX+"memo_group_id"+" = "+GTPX+"group_id"+" " +
		" WHERE  "+selection+" ORDER BY "+orderBy+";";

		final Cursor cursor = db.rawQuery(sqlStatement, null);
		return cursor;
	}

	/**
	 * Counts rows whose mark type is set (not -1) and below 1023. Returns -1 only when the query
	 * returns no cursor.
	 */
	public int getMarkedTaskNumber(final String table_name) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection = "memo_mark_type <> -1 AND memo_mark_type < 1023";
		int result = -1;

		Cursor cursor = db.query(table_name, null, selection, null, null, null, null);
		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Same count, limited to one group. Result rows are counted too, since there is no parent
	 * filter.
	 */
	public int getMarkedTaskNumberInThisGroup(final String table_name, final long groupId) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection = "memo_group_id = " + groupId + " AND memo_mark_type <> -1 AND memo_mark_type < 1023";
		int result = -1;

		Cursor cursor = db.query(table_name, null, selection, null, null, null, null);
		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}
		return result;
	}
	
	
	/**
	 * Returns finished result rows (parent_memo_id not 10) whose finish time falls on the day n
	 * days before today. The window is today's bounds shifted back n days, start inclusive and end
	 * exclusive: n = 0 is today and n = 1 is yesterday. A negative n returns null. When
	 * showRegularTask is false, rows of groups 2 and 1 are dropped too. newAtTop switches the
	 * order to finish time descending.
	 */
	public Cursor getNDaysAgoFinishTasks(final String table_name, final int n_days_ago, final boolean showRegularTask, final boolean newAtTop) {
		if (n_days_ago < 0) {
			Log.d(TAG, "Stupid bug!! n_days_ago < 0");
			return null;
		}
		
		Cursor cursor = null;
        String orderBy = "memo_finish_day ASC";
        if (newAtTop) {
            orderBy = "memo_finish_day DESC";
        }
		final long nDaysAgoMinTime = MemoCalendarHelper.getTodayMinTimeMillis() - n_days_ago * MemoCalendarHelper.mDayInMillis;
		final long nDaysAgoMaxTime = MemoCalendarHelper.getTodayMaxTimeMillis() - n_days_ago * MemoCalendarHelper.mDayInMillis;
		Log.d(TAG, " nDaysAgoMinTime " + nDaysAgoMinTime);
		Log.d(TAG, " nDaysAgoMaxTime " + nDaysAgoMaxTime);
		final SQLiteDatabase db = this.getWritableDatabase();

		if (showRegularTask) {
			cursor = db.query(table_name, null, "is_finish = 1 AND memo_finish_day >= " + nDaysAgoMinTime + " AND memo_finish_day < " + nDaysAgoMaxTime + " AND parent_memo_id <> 10", null, null, null, orderBy);
		} else {
			final long everydayGroupId = 2;
			final long everyweekGroupId = 1;
			cursor = db.query(table_name, null, "memo_group_id <> " + everydayGroupId + " AND memo_group_id <> " + everyweekGroupId + " AND is_finish = 1 AND memo_finish_day >= " + nDaysAgoMinTime + " AND memo_finish_day < " + nDaysAgoMaxTime + " AND parent_memo_id <> 10", null, null, null, orderBy);
		}

		return cursor;
	}
	
	/**
	 * Week counterpart of the day query: this week's bounds for firstDayOfWeek, shifted back
	 * n_week_ago times seven day lengths, so n_week_ago 1 is last week. A negative count is not
	 * rejected here and shifts the window forward.
	 */
	public Cursor getNWeeksAgoFinishTasks(final String table_name, final int firstDayOfWeek, final int n_week_ago, final boolean showRegularTask, final boolean newAtTop) {
		Cursor cursor = null;
		final long nWeeksAgoMinTime = MemoCalendarHelper.getThisWeekMinTimeMillis(firstDayOfWeek) - n_week_ago * 7 * MemoCalendarHelper.mDayInMillis;
		final long nWeeksAgoMaxTime = MemoCalendarHelper.getThisWeekMaxTimeMillis(firstDayOfWeek) - n_week_ago * 7 * MemoCalendarHelper.mDayInMillis;
        String orderBy = "memo_finish_day ASC";
        if (newAtTop) {
            orderBy = "memo_finish_day DESC";
        }

		Log.d(TAG, " nWeeksAgoMinTime " + nWeeksAgoMinTime);
		Log.d(TAG, " nWeeksAgoMaxTime " + nWeeksAgoMaxTime);
		final SQLiteDatabase db = this.getWritableDatabase();

		if (showRegularTask) {
			cursor = db.query(table_name, null, "is_finish = 1 AND memo_finish_day >= " + nWeeksAgoMinTime + " AND memo_finish_day < " + nWeeksAgoMaxTime + " AND parent_memo_id <> 10", null, null, null, orderBy);
		} else {
			final long everydayGroupId = 2;
			final long everyweekGroupId = 1;
			cursor = db.query(table_name, null, "memo_group_id <> " + everydayGroupId + " AND memo_group_id <> " + everyweekGroupId + " AND is_finish = 1 AND memo_finish_day >= " + nWeeksAgoMinTime + " AND memo_finish_day < " + nWeeksAgoMaxTime + " AND parent_memo_id <> 10", null, null, null, orderBy);
		}

		return cursor;
	}
	
	/**
	 * Returns group 100 task items that are shown, with unfinished first, then higher priority,
	 * then higher memo_order.
	 */
	public Cursor getOngoingCursor(String table_name, boolean do_sort) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final long ongoingGroupId = 100;
		final String selection = "memo_group_id = " + ongoingGroupId + " AND need_to_show = 1 AND parent_memo_id = 10";
		String orderBy;
		if(do_sort){
			orderBy = "is_finish ASC, priority DESC, memo_order DESC";
		}else{
			orderBy = "is_finish ASC, priority DESC, memo_order DESC";
		}

		final Cursor cursor = db.query(table_name, null, selection, null, null, null, orderBy);
		return cursor;
	}

	/**
	 * Without do_sort, finished and unfinished everyday tasks are mixed and ordered only by
	 * priority and memo_order. With only_show_need_to_show false, hidden rows also come back, such
	 * as the finished ones clearFinishTasks hides.
	 */
	public Cursor getEverydayCursor(String table_name, boolean do_sort, boolean only_show_need_to_show) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection, orderBy;
		
		if(do_sort){
			orderBy = "is_finish ASC, priority DESC, memo_order DESC";
		}else{
			orderBy = "priority DESC, memo_order DESC";
		}

		if(only_show_need_to_show){
			selection = "memo_group_id = 2 AND need_to_show = 1 AND parent_memo_id = 10";
		}else{
			selection = "memo_group_id = 2 AND parent_memo_id = 10";
		}
		final Cursor cursor = db.query(table_name, null, selection, null, null, null, orderBy);

		return cursor;
	}
	
	/**
	 * Weekly (group 1) counterpart of getEverydayCursor, with the same sort and visibility
	 * switches.
	 */
	public Cursor getEveryweekCursor(String table_name, boolean do_sort, boolean only_show_need_to_show) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection, orderBy;
		
		if(do_sort){
			orderBy = "is_finish ASC, priority DESC, memo_order DESC";
		}else{
			orderBy = "priority DESC, memo_order DESC";
		}

		if(only_show_need_to_show){
			selection = "memo_group_id = 1 AND need_to_show = 1 AND parent_memo_id = 10";
		}else{
			selection = "memo_group_id = 1 AND parent_memo_id = 10";
		}
		final Cursor cursor = db.query(table_name, null, selection, null, null, null, orderBy);

		return cursor;
	}
	
	/**
	 * Returns task items of any other group id. Hidden rows are always excluded.
	 */
	public Cursor getUserCustomedCursor(String table_name, long group_id, boolean do_sort) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String selection, orderBy;
		
		if(do_sort){
			orderBy = "is_finish ASC, priority DESC, memo_order DESC";
		}else{
			orderBy = "is_finish ASC, priority DESC, memo_order DESC";
		}

		selection = "memo_group_id = " + group_id + " AND need_to_show = 1 AND parent_memo_id = 10";
		final Cursor cursor = db.query(table_name, null, selection, null, null, null, orderBy);

		return cursor;
	}

	/**
	 * Writes group_flag for the group, the column that getAllWidgetVisibleGroups and
	 * getAllTaskCursor filter on. Returns the number of rows changed.
	 */
	public long setNeedToShowOnWidget(long id, long value) {
		long row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("group_flag", value);
		row = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + id + "'", null);
		return row;
	}

	/**
	 * Sets visibility on every row with this memo_id and returns the number of rows changed.
	 */
	public long setNeedToShow(String table_name , long id, boolean value) {
		long row = -1;
		Log.d(TAG, "updateNote need_to_show :" + value);
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("need_to_show", value);
		row = db.update(table_name, cv, "memo_id = '" + id + "'", null);
		return row;
	}

	/**
	 * Finishing stamps memo_finish_day with the current time, which the day and week history
	 * queries and the daily and weekly resets compare against. Unfinishing sets it back to -1.
	 */
	public long setIsFinish(String table_name, long id, boolean value) {
		long row = -1;
		Log.d(TAG, "updateNote is_finish :" + value);
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("is_finish", value);
		if(value){
			cv.put("memo_finish_day", System.currentTimeMillis());
			row = db.update(table_name, cv, "memo_id = '" + id + "'", null);
		}else{
			cv.put("memo_finish_day", -1);
			row = db.update(table_name, cv, "memo_id = '" + id + "'", null);
		}
		return row;
	}

	/**
	 * Returns -1 without touching the database for null or over-long content. Otherwise returns
	 * the number of rows updated, which is 0 if the memo id does not exist.
	 */
	public long setContentAndPriority(String table_name, long id, String content, int priority) {
		if(content == null || content.length() > NOTE_CONTENT_MAX){
			return -1;
		}
		long row = -1;
		final SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("content", content);
		cv.put("priority", priority);
		row = db.update(table_name, cv, "memo_id = '" + id + "'", null);
		return row;
	}

	/**
	 * Overwrites the listed columns of the row with mTaskInfo.memoId, using values from the
	 * object. memo_order, alarm_interval and the ringtone are not written and keep their stored
	 * values. -1 means the length check rejected the task.
	 */
	public long modifyTask(TaskInfo mTaskInfo) {
		if(mTaskInfo == null || mTaskInfo.content.length() > NOTE_CONTENT_MAX){
			return -1;
		}
		long row = -1;
		final ContentValues cv = new ContentValues();
		cv.put("parent_memo_id", mTaskInfo.parentId);
		cv.put("memo_create_day", mTaskInfo.createTime);
		cv.put("memo_finish_day", mTaskInfo.finishTime);
		cv.put("memo_group_id", mTaskInfo.groupId);
		cv.put("content", mTaskInfo.content);
		cv.put("priority", mTaskInfo.priority);
		cv.put("is_finish", mTaskInfo.isFinish);
		cv.put("need_to_show", mTaskInfo.needToShow);
		cv.put("alarm_mode", mTaskInfo.alarmMode);
		cv.put("alarm_day_in_week", mTaskInfo.alarmDayInWeek);
		cv.put("expected_finish_time", mTaskInfo.expectedFinishTime);
		cv.put("memo_image_number", mTaskInfo.imageNumber);
		final SQLiteDatabase db = this.getWritableDatabase();
		row = db.update(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, cv, "memo_id = '" + mTaskInfo.memoId + "'", null);
		return row;
	}
	
	/**
	 * Moves the task into another group in the same update that sets content and priority. The
	 * length check is the same as in setContent.
	 */
	public long setContentAndPriorityAndGroupId(final String table_name, final long id, final long groupId, final String content, final int priority) {
		Log.d(TAG, "setContentAndPriorityAndGroupId:" + groupId);

		if (content == null || content.length() > NOTE_CONTENT_MAX) {
			return -1;
		}

		long row = -1;
		final SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("content", content);
		cv.put("priority", priority);
		cv.put("memo_group_id", groupId);
		row = db.update(table_name, cv, "memo_id = '" + id + "'", null);
		return row;
	}

	/**
	 * Repairs group orders left at -1 by the 6-to-7 upgrade. If any group in the category has an
	 * order below 1, every group in the whole table gets group_order = group_id. For example,
	 * groups 100 and 101 with orders -1 and -1 end up with 100 and 101.
	 */
	void initGroupOrderIfNeedBe(final long cateId) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = getAllGroups(cateId, true, true);
		boolean needInit = false;
		if(cursor.moveToFirst()) {
			final int orderColumnIndex = cursor.getColumnIndex("group_order");
			do {
				long tempOrder = cursor.getLong(orderColumnIndex);
				if(tempOrder < 1){
					needInit = true;
					break;
				}
			}while (cursor.moveToNext());
		}
		if(needInit){
			Log.d(TAG, "----- init group order.");
			db.execSQL("UPDATE " + MEMO_GROUP_TABLE_NAME + " SET group_order = group_id");
		}
		cursor.close();
	}
	
	/**
	 * Swaps this group's order with the nearest lower order among the cursor's rows, which moves
	 * it down in a DESC list. With orders 107, 101, 100 and order 101, the neighbor is 100: this
	 * group gets 100 and that group gets 101. Returns the second update's row count, -100 when no
	 * lower order exists, or -1 for a null cursor. The cursor is read but not closed.
	 */
	public long moveDownGroup(Cursor cursor, long groupId, long order) {
		Log.d(TAG, "------- moveDownGroup");
		long result = -1;
		long tmpGroupId = -1;
		long tmpGroupOrder = -1;
		long wantedOrder = -1;
		long wantedGroupId = -1;
		int orderColumnIndex;
		int groupIdColumnIndex;

		if (cursor == null) {
			return result;
		}

		if (cursor.moveToFirst()) {
			groupIdColumnIndex = cursor.getColumnIndex("group_id");
			orderColumnIndex = cursor.getColumnIndex("group_order");
			do {
				tmpGroupId = cursor.getLong(groupIdColumnIndex);
				tmpGroupOrder = cursor.getLong(orderColumnIndex);
				if (tmpGroupOrder < order) {
					// -1 means nothing found yet. After that, only a larger order still below the
					// limit replaces the candidate, so the closest one is kept.
					if (wantedOrder == -1) {
						wantedOrder = tmpGroupOrder;
						wantedGroupId = tmpGroupId;
					} else if (tmpGroupOrder > wantedOrder) {
						wantedOrder = tmpGroupOrder;
						wantedGroupId = tmpGroupId;
					}
				}
			}while (cursor.moveToNext());
		}

		if(wantedGroupId != -1){
			final SQLiteDatabase db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();

			//set current value to wanted value.
			cv.put("group_order", wantedOrder);
			long row = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + groupId + "'", null);

			//set wanted id to current value.
			cv.put("group_order", order);
			// cv is reused: the put just above replaced group_order, so the neighbor receives the
			// moved group's old order.
			row = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + wantedGroupId + "'", null);

			result = row;
		}else{
			result = -100;
		}

		return result;
	}
	
	/**
	 * Mirror of moveDownGroup: picks the smallest order above the given one. For example, order
	 * 100 among 107, 101 and 100 swaps with 101. Return codes and cursor ownership are the same.
	 */
	public long moveUpGroup(Cursor cursor, long groupId, long order) {
		Log.d(TAG, "------- moveUpGroup");
		long result = -1;
		long tmpGroupId = -1;
		long tmpGroupOrder = -1;
		long wantedOrder = -1;
		long wantedGroupId = -1;
		int orderColumnIndex;
		int groupIdColumnIndex;

		if (cursor == null) {
			return result;
		}

		if (cursor.moveToFirst()) {
			groupIdColumnIndex = cursor.getColumnIndex("group_id");
			orderColumnIndex = cursor.getColumnIndex("group_order");
			do {
				tmpGroupId = cursor.getLong(groupIdColumnIndex);
				tmpGroupOrder = cursor.getLong(orderColumnIndex);
				if (tmpGroupOrder > order) {
					if (wantedOrder == -1) {
						wantedOrder = tmpGroupOrder;
						wantedGroupId = tmpGroupId;
					} else if (tmpGroupOrder < wantedOrder) {
						wantedOrder = tmpGroupOrder;
						wantedGroupId = tmpGroupId;
					}
				}
			}while (cursor.moveToNext());
		}

		if(wantedGroupId != -1){
			final SQLiteDatabase db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();

			//set current value to wanted value.
			cv.put("group_order", wantedOrder);
			long row = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + groupId + "'", null);

			//set wanted id to current value.
			cv.put("group_order", order);
			row = db.update(MEMO_GROUP_TABLE_NAME, cv, "group_id = '" + wantedGroupId + "'", null);

			result = row;
		}else{
			result = -100;
		}

		return result;
	}
	
	/**
	 * Category version of moveDownGroup: swaps category_order with the closest lower value among
	 * the cursor's rows, and returns -100 when none exists.
	 */
	public long moveDownCategory(Cursor cursor, long categoryId, long order) {
		Log.d(TAG, "------- moveDownCategory");
		long result = -1;
		long tmpCategoryId = -1;
		long tmpCategoryOrder = -1;
		long wantedOrder = -1;
		long wantedCategoryId = -1;
		int orderColumnIndex;
		int categoryIdColumnIndex;

		if (cursor == null) {
			return result;
		}

		if (cursor.moveToFirst()) {
			categoryIdColumnIndex = cursor.getColumnIndex("category_id");
			orderColumnIndex = cursor.getColumnIndex("category_order");
			do {
				tmpCategoryId = cursor.getLong(categoryIdColumnIndex);
				tmpCategoryOrder = cursor.getLong(orderColumnIndex);
				if (tmpCategoryOrder < order) {
					if (wantedOrder == -1) {
						wantedOrder = tmpCategoryOrder;
						wantedCategoryId = tmpCategoryId;
					} else if (tmpCategoryOrder > wantedOrder) {
						wantedOrder = tmpCategoryOrder;
						wantedCategoryId = tmpCategoryId;
					}
				}
			}while (cursor.moveToNext());
		}

		if(wantedCategoryId != -1){
			final SQLiteDatabase db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();

			//set current value to wanted value.
			cv.put("category_order", wantedOrder);
			long row = db.update(MEMO_CATEGORY_TABLE_NAME, cv, "category_id = '" + categoryId + "'", null);

			//set wanted id to current value.
			cv.put("category_order", order);
			row = db.update(MEMO_CATEGORY_TABLE_NAME, cv, "category_id = '" + wantedCategoryId + "'", null);

			result = row;
		}else{
			result = -100;
		}

		return result;
	}
	
	/**
	 * Category version of moveUpGroup. Returns -100 when the category already has the highest
	 * order in the cursor.
	 */
	public long moveUpCategory(Cursor cursor, long categoryId, long order) {
		Log.d(TAG, "------- moveUpCategory");
		long result = -1;
		long tmpCategoryId = -1;
		long tmpCategoryOrder = -1;
		long wantedOrder = -1;
		long wantedCategoryId = -1;
		int orderColumnIndex;
		int categoryIdColumnIndex;

		if (cursor == null) {
			return result;
		}

		if (cursor.moveToFirst()) {
			categoryIdColumnIndex = cursor.getColumnIndex("category_id");
			orderColumnIndex = cursor.getColumnIndex("category_order");
			do {
				tmpCategoryId = cursor.getLong(categoryIdColumnIndex);
				tmpCategoryOrder = cursor.getLong(orderColumnIndex);
				if (tmpCategoryOrder > order) {
					if (wantedOrder == -1) {
						wantedOrder = tmpCategoryOrder;
						wantedCategoryId = tmpCategoryId;
					} else if (tmpCategoryOrder < wantedOrder) {
						wantedOrder = tmpCategoryOrder;
						wantedCategoryId = tmpCategoryId;
					}
				}
			}while (cursor.moveToNext());
		}

		if(wantedCategoryId != -1){
			final SQLiteDatabase db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();

			//set current value to wanted value.
			cv.put("category_order", wantedOrder);
			long row = db.update(MEMO_CATEGORY_TABLE_NAME, cv, "category_id = '" + categoryId + "'", null);

			//set wanted id to current value.
			cv.put("category_order", order);
			row = db.update(MEMO_CATEGORY_TABLE_NAME, cv, "category_id = '" + wantedCategoryId + "'", null);

			result = row;
		}else{
			result = -100;
		}

		return result;
	}
	
	/**
	 * Moves a task one step down within its group, among tasks of the same priority only.
	 * finishTime is compared with memo_order values, so it stands for the task's current
	 * memo_order. The neighbor is the largest memo_order below it, and the two rows swap orders.
	 * This method opens and closes its own cursor. Returns -100 when there is no lower neighbor.
	 */
	public long moveDownTask(long memoId, long groupId, long finishTime, int priority) {
	    final Cursor cursor = getChildCursorByGroupId(groupId, true, true);
		long result = -1;
		long tmpMemoId = -1;
		long tmpFinishTime = -1;
		long wantedFinishTime = -1;
		long wantedMemoId = -1;
		int orderTimeColumnIndex;
		int memoIdColumnIndex;
		int priorityIndex;

		if (cursor == null) {
			return result;
		}

		if (cursor.moveToFirst()) {
			memoIdColumnIndex = cursor.getColumnIndex("memo_id");
			orderTimeColumnIndex = cursor.getColumnIndex("memo_order");
			priorityIndex = cursor.getColumnIndex("priority");
			do {
				tmpMemoId = cursor.getLong(memoIdColumnIndex);
				tmpFinishTime = cursor.getLong(orderTimeColumnIndex);
				final int tmpPriority = cursor.getInt(priorityIndex);
				// Equal priority is required because the cursor sorts by priority before
				// memo_order, so a swap across priorities would not change the displayed position.
				if (tmpFinishTime < finishTime && tmpPriority == priority) {
					if (wantedFinishTime == -1) {
						wantedFinishTime = tmpFinishTime;
						wantedMemoId = tmpMemoId;
					} else if (tmpFinishTime > wantedFinishTime) {
						wantedFinishTime = tmpFinishTime;
						wantedMemoId = tmpMemoId;
					}
				}
			}while (cursor.moveToNext());
		}
		cursor.close();

		if(wantedMemoId != -1){
			final SQLiteDatabase db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();

			//set current value to wanted value.
			cv.put("memo_order", wantedFinishTime);
			long row = db.update(MEMO_EVERYDAY_TABLE_NAME, cv, "memo_id = '" + memoId + "'", null);

			//set wanted id to current value.
			cv.put("memo_order", finishTime);
			row = db.update(MEMO_EVERYDAY_TABLE_NAME, cv, "memo_id = '" + wantedMemoId + "'", null);

			result = row;
		}else{
			result = -100;
		}

		return result;
	}
	
	/**
	 * Upward counterpart: picks the smallest memo_order above finishTime with the same priority.
	 * For example, orders 500, 300, 200 with a current order of 300 swap with 500.
	 */
	public long moveUpTask(long memoId, long groupId, long finishTime, int priority) {
	    final Cursor cursor = getChildCursorByGroupId(groupId, true, true);
		long result = -1;
		long tmpMemoId = -1;
		long tmpFinishTime = -1;
		long wantedFinishTime = -1;
		long wantedMemoId = -1;
		int orderTimeColumnIndex;
		int memoIdColumnIndex;
		int priorityIndex;

		if (cursor == null) {
			return result;
		}

		if (cursor.moveToFirst()) {
			memoIdColumnIndex = cursor.getColumnIndex("memo_id");
			orderTimeColumnIndex = cursor.getColumnIndex("memo_order");
			priorityIndex = cursor.getColumnIndex("priority");
			do {
				tmpMemoId = cursor.getLong(memoIdColumnIndex);
				tmpFinishTime = cursor.getLong(orderTimeColumnIndex);
				final int tmpPriority = cursor.getInt(priorityIndex);
				if (tmpFinishTime > finishTime && tmpPriority == priority) {
					if (wantedFinishTime == -1) {
						wantedFinishTime = tmpFinishTime;
						wantedMemoId = tmpMemoId;
					} else if (tmpFinishTime < wantedFinishTime) {
						wantedFinishTime = tmpFinishTime;
						wantedMemoId = tmpMemoId;
					}
				}
			}while (cursor.moveToNext());
		}
        cursor.close();

		if(wantedMemoId != -1){
			final SQLiteDatabase db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();

			//set current value to wanted value.
			cv.put("memo_order", wantedFinishTime);
			long row = db.update(MEMO_EVERYDAY_TABLE_NAME, cv, "memo_id = '" + memoId + "'", null);

			//set wanted id to current value.
			cv.put("memo_order", finishTime);
			row = db.update(MEMO_EVERYDAY_TABLE_NAME, cv, "memo_id = '" + wantedMemoId + "'", null);

			result = row;
		}else{
			result = -100;
		}

		return result;
	}

	/**
	 * Returns -1 for null or over-long content, otherwise the number of rows updated.
	 */
	public long setContent(String table_name, long id, String content) {
		if(content == null || content.length() > NOTE_CONTENT_MAX){
			return -1;
		}
		long row = -1;
		final SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("content", content);
		row = db.update(table_name, cv, "memo_id = '" + id + "'", null);
		return row;
	}
	
	/**
	 * Stores the priority as given; no range check is made.
	 */
	public long setPriority(String table_name , long id, int priority) {
		long row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("priority", priority);
		row = db.update(table_name, cv, "memo_id = '" + id + "'", null);

		return row;
	}

	/**
	 * Writes the mark type that getMarkedTaskNumber counts when it is not -1 and below 1023.
	 */
	public long setMarkerType(String table_name , long memo_id, int m_type) {
		long row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("memo_mark_type", m_type);
		row = db.update(table_name, cv, "memo_id = '" + memo_id + "'", null);
		return row;
	}
	
	/**
	 * Changes only the stored alarm time. alarm_mode and any already scheduled alarm stay as they
	 * are.
	 */
	public long setExpectedAlarmTime(String table_name , long memo_id, long expected_alarm_time) {
		long row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("expected_finish_time", expected_alarm_time);
		row = db.update(table_name, cv, "memo_id = '" + memo_id + "'", null);
		return row;
	}

	/**
	 * Reschedules alarms from the stored rows. A mode 2 (daily) time in the past moves forward one
	 * mDayInMillis step at a time until it is not before now: an 08:00 time three days old,
	 * checked at 10:00, ends at 08:00 tomorrow. A mode 1 time still ahead is set as stored; an
	 * expired one is stored and set 15 seconds from now. Rows with other modes are skipped.
	 */
	public void recoveryAllAlarm(MemoAlarmManager mMemoAlarmManager){
		final Cursor cursor = getCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int eftColumnIndex = cursor.getColumnIndex("expected_finish_time");
				final int alarmModeIdx = cursor.getColumnIndex("alarm_mode");
				do {
					final int alarmMode = cursor.getInt(alarmModeIdx);
					final long tempMemoId = cursor.getLong(memoIdColumnIndex);
					long eft = cursor.getLong(eftColumnIndex);
					if(alarmMode == 2){
						// A daily row without a positive time gets no alarm.
						if(eft > 0){
							while(eft < System.currentTimeMillis()) {
								eft += MemoCalendarHelper.mDayInMillis;
							}
							mMemoAlarmManager.setDailyAlarm(tempMemoId, eft);
						}
					}else if(alarmMode == 1){
						if(eft > System.currentTimeMillis()){
							mMemoAlarmManager.setAlarm(tempMemoId, eft);
						}else{
							// The new time is written before scheduling, so the stored
							// expected_finish_time follows the rescheduled alarm. For mode 1,
							// updateAlarm ignores the -1 day mask.
							updateAlarm(tempMemoId, 1, System.currentTimeMillis() + 15 * 1000, -1);
							mMemoAlarmManager.setAlarm(tempMemoId, System.currentTimeMillis() + 15 * 1000);
						}
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * Cancels the scheduled alarm of every row with a nonzero mode. Stored modes and times are
	 * kept, so recoveryAllAlarm can set them again.
	 */
	public void cancelAllAlarm(MemoAlarmManager mMemoAlarmManager){
		final Cursor cursor = getCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int alarmModeIndex = cursor.getColumnIndex("alarm_mode");
				do {
					final int alarmMode = cursor.getInt(alarmModeIndex);
					if(alarmMode != 0){
						mMemoAlarmManager.cancelAlarm(cursor.getLong(memoIdColumnIndex));
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Mode 0 clears expected_finish_time to -1; mode 1 stores the time; mode 2 stores the time and
	 * the day mask. Any other mode value changes only alarm_mode. updateAlarm(id, 0, -1, -1), as
	 * the daily and weekly resets call it, switches the alarm off.
	 */
	public long updateAlarm(long memo_id, int alarm_mode, long expected_alarm_time, int alarm_day_in_week) {
		long row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put("alarm_mode", alarm_mode);
		if(alarm_mode == 0){
			cv.put("expected_finish_time", -1);
		}else if(alarm_mode == 1){
			cv.put("expected_finish_time", expected_alarm_time);
		}else if(alarm_mode == 2){
			cv.put("expected_finish_time", expected_alarm_time);
			cv.put("alarm_day_in_week", alarm_day_in_week);
		}
		row = db.update(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, cv, "memo_id = '" + memo_id + "'", null);
		return row;
	}
	
	/**
	 * Handles every finished task item. In an ongoing or user group, the row and its images are
	 * deleted and its alarm is cancelled through the field manager. In everyday group 2 or weekly
	 * group 1, the row is only hidden, so updateEverydayItems and updateEveryweekItems can show it
	 * again later. Result rows are never touched. The return value is always -1.
	 */
	public long clearFinishTasks(String table_name) {
		final Cursor cursor = getCursor(table_name);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int isFinishColumnIndex = cursor.getColumnIndex("is_finish");
				final int parentMemoIdColumnIndex = cursor.getColumnIndex("parent_memo_id");
				final int memoGroupIdColumnIndex = cursor.getColumnIndex("memo_group_id");
				long memoId = 0;
				final long everydayGroupId = 2;
				final long everyweekGroupId = 1;
				do {
					memoId = cursor.getLong(memoIdColumnIndex);
					final boolean isFinish = 1 == cursor.getInt(isFinishColumnIndex) ? true : false;
					final boolean isTaskItem = 10 == cursor.getLong(parentMemoIdColumnIndex) ? true : false;
					final long memoGroupId = cursor.getLong(memoGroupIdColumnIndex);
					final boolean isEveryday = (memoGroupId == everydayGroupId) ? true : false;
					final boolean isEveryweek = (memoGroupId == everyweekGroupId) ? true : false;
					if (isFinish && isTaskItem) {
						if (!isEveryday && !isEveryweek) {
							deleteById(table_name, memoId);
							mMemoAlarmManager.cancelAlarm(memoId);
						} else {
							setNeedToShow(table_name, cursor.getLong(memoIdColumnIndex), false);
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return -1;
	}

	/**
	 * Returns the priority on the first row with this memo_id, or -1 if none matches.
	 */
	public int getPriorityByMemoId(String table_name , long memo_id) {
		Cursor cursor = getCursor(table_name);
		int result = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int priorityColumnIndex = cursor.getColumnIndex("priority");
				do {
					if (memo_id == cursor.getLong(memoIdColumnIndex)) {
						result = cursor.getInt(priorityColumnIndex);
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Classifies a memo by its row. A parent_memo_id other than 10 gives a result type; then group
	 * 2, group 1 or any other group picks the everyday, weekly or current variant. A row in group
	 * 1 with parent 10 is EVERYWEEK, and a row in group 100 with another parent is
	 * RESULT_OF_CURRENT. Returns UNKNOWN when no row matches.
	 */
	public MemoEditor.TaskType getTaskTypeByMemoId(String table_name , long memo_id) {
		final Cursor cursor = getCursor(table_name);
		MemoEditor.TaskType type = MemoEditor.TaskType.UNKNOWN;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int memoGroupIdColumnIndex = cursor.getColumnIndex("memo_group_id");
				final int parentMemoIdColumnIndex = cursor.getColumnIndex("parent_memo_id");
				long cur_memo_id = 0;
				long cur_memo_gid = 0;
				boolean isEverdayGropItem = false;
				boolean isEveryweekGroupItem = false;
				boolean isResultTask = false;
				final long everydayGroupId = 2;
				final long everyweekGroupId = 1;
				do {
					cur_memo_id = cursor.getLong(memoIdColumnIndex);
					cur_memo_gid = cursor.getLong(memoGroupIdColumnIndex);
					isEverdayGropItem = (cur_memo_gid == everydayGroupId) ? true : false;
					isEveryweekGroupItem = (cur_memo_gid == everyweekGroupId) ? true : false;
					isResultTask = (10 != cursor.getLong(parentMemoIdColumnIndex)) ? true : false;
					if (memo_id == cur_memo_id) {
						type = MemoEditor.TaskType.RESULT_OF_EVERYDAY;
						if (isResultTask) {
							if (isEverdayGropItem) {
								type = MemoEditor.TaskType.RESULT_OF_EVERYDAY;
							} else if (isEveryweekGroupItem) {
								type = MemoEditor.TaskType.RESULT_OF_EVERYWEEK;
							} else {
								type = MemoEditor.TaskType.RESULT_OF_CURRENT;
							}
						} else {
							if (isEverdayGropItem) {
								type = MemoEditor.TaskType.EVERYDAY;
							} else if (isEveryweekGroupItem) {
								type = MemoEditor.TaskType.EVERYWEEK;
							} else {
								type = MemoEditor.TaskType.CURRENT;
							}
						}
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return type;
	}

	/**
	 * Copies the first matching row into a new TaskInfo and returns it, closing the cursor on both
	 * paths. Returns null when the memo id is missing or no cursor is returned. Ringtone, mood,
	 * weather and mark columns are not read.
	 */
	public TaskInfo getTaskInfo(long memoId) {
		final TaskInfo task = new TaskInfo();
		final Cursor cursor = getCursor(MEMO_EVERYDAY_TABLE_NAME);
		if(cursor == null){
			return null;
		}
		if (cursor.moveToFirst()) {
			final int memoIdIndex = cursor.getColumnIndex("memo_id");
			final int groupIdIndex = cursor.getColumnIndex("memo_group_id");
			final int parentIdIndex = cursor.getColumnIndex("parent_memo_id");
			final int priorityIndex = cursor.getColumnIndex("priority");
			final int contentIndex = cursor.getColumnIndex("content");
			final int createTimeIndex = cursor.getColumnIndex("memo_create_day");
			final int finishTimeIndex = cursor.getColumnIndex("memo_finish_day");
			final int orderTimeIndex = cursor.getColumnIndex("memo_order");
			final int expectedFinishTimeIndex = cursor.getColumnIndex("expected_finish_time");
			final int needToShowIndex = cursor.getColumnIndex("need_to_show");
			final int isFinishIndex = cursor.getColumnIndex("is_finish");
			final int alarmModeIndex = cursor.getColumnIndex("alarm_mode");
			final int alarmDayInWeekIndex = cursor.getColumnIndex("alarm_day_in_week");
			final int imageNumIndex = cursor.getColumnIndex("memo_image_number");
			do {
				if (memoId == cursor.getLong(memoIdIndex)) {
					task.memoId = memoId;
					task.groupId = cursor.getLong(groupIdIndex);
					task.parentId = cursor.getLong(parentIdIndex);
					task.priority = cursor.getInt(priorityIndex);
					task.content = cursor.getString(contentIndex);
					task.createTime = cursor.getLong(createTimeIndex);
					task.finishTime = cursor.getLong(finishTimeIndex);
					task.orderTime = cursor.getLong(orderTimeIndex);
					task.expectedFinishTime = cursor.getLong(expectedFinishTimeIndex);
					task.needToShow = 1 == cursor.getInt(needToShowIndex) ? true : false;
					task.isFinish = 1 == cursor.getInt(isFinishIndex) ? true : false;
					task.alarmMode = cursor.getInt(alarmModeIndex);
					task.alarmDayInWeek = cursor.getInt(alarmDayInWeekIndex);
					task.imageNumber = cursor.getInt(imageNumIndex);
					cursor.close();
					return task;
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		return null;
	}
	
    /**
     * Returns the image count column of the task, or -1 when the task is absent. isHandwriteGroup
     * compares this value with the handwrite marker.
     */
    public int getTaskImageNumber(long memoId) {
        final Cursor cursor = getCursor(MEMO_EVERYDAY_TABLE_NAME);
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int memoIdIndex = cursor.getColumnIndex("memo_id");
                final int imageNumIndex = cursor.getColumnIndex("memo_image_number");
                do {
                    if (memoId == cursor.getLong(memoIdIndex)) {
                        result = cursor.getInt(imageNumIndex);
                        break;
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

	/**
	 * Returns false both for an unfinished task and for an unknown memo id.
	 */
	public boolean getIsFinishByMemoId(String table_name , long memo_id) {
		final Cursor cursor = getCursor(table_name);
		boolean result = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int isFinishColumnIndex = cursor.getColumnIndex("is_finish");
				do {
					if (memo_id == cursor.getLong(memoIdColumnIndex)) {
						result = 1 == cursor.getInt(isFinishColumnIndex) ? true : false;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns -1 both for a task whose time is -1 and for an unknown memo id.
	 */
	public long getExpectedFinishTimeByMemoId(String table_name , long memo_id) {
		final Cursor cursor = getCursor(table_name);
		long result = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int finishTimeIndex = cursor.getColumnIndex("expected_finish_time");
				do {
					if (memo_id == cursor.getLong(memoIdColumnIndex)) {
						result = cursor.getLong(finishTimeIndex);
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns false both for hidden tasks and for unknown memo ids.
	 */
	public boolean getNeedToShowByMemoId(String table_name , long memo_id) {
		final Cursor cursor = getCursor(table_name);
		boolean result = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int needToShowColumnIndex = cursor.getColumnIndex("need_to_show");
				do {
					if (memo_id == cursor.getLong(memoIdColumnIndex)) {
						result = 1 == cursor.getInt(needToShowColumnIndex) ? true : false;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns null when no row has this memo id.
	 */
	public String getContentByMemoId(String table_name , long memo_id) {
		Cursor cursor = getCursor(table_name);
		String result = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int contentColumnIndex = cursor.getColumnIndex("content");
				do {
					if (memo_id == cursor.getLong(memoIdColumnIndex)) {
						result = cursor.getString(contentColumnIndex);
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
	
	//update weekly memo item.
	public void updateEveryweekItems(int first_day_of_week, Context context){
		// The reset runs only when today is the first day of the week for first_day_of_week; on
		// other days nothing happens. On that day, each finished weekly task item (group 1, parent
		// 10) finished before today is shown again and unfinished, so last week's completions
		// reopen. A task finished earlier the same day stays finished.
		if(MemoCalendarHelper.isTodayTheFirstDayOfWeek(first_day_of_week)){
			final Cursor cursor = getCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME);
			if (cursor != null) {
				final long current_min_day_milli = MemoCalendarHelper.getTodayMinTimeMillis();
				if (cursor.moveToFirst()) {
					final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
					final int memoParentIdColumnIndex = cursor.getColumnIndex("parent_memo_id");
					final int isFinishColumnIndex = cursor.getColumnIndex("is_finish");
					final int finishTimeIndex = cursor.getColumnIndex("memo_finish_day");
					final int memoGroupIdColumnIndex = cursor.getColumnIndex("memo_group_id");
					long tempId = 0;
					long tempGroupId = 0;
					long tempParentId = 0;
					boolean isTaskItem = false;
					boolean isFinish = false;
					boolean isEveryweekItem = false;
					final MemoAlarmManager mMemoAlarmManager = new MemoAlarmManager(context);
					final int eftColumnIndex = cursor.getColumnIndex("expected_finish_time");
					final int alarmModeIdx = cursor.getColumnIndex("alarm_mode");
					do {
						tempId = cursor.getLong(memoIdColumnIndex);
						tempGroupId = cursor.getLong(memoGroupIdColumnIndex);
						tempParentId = cursor.getLong(memoParentIdColumnIndex);
						isTaskItem = (10 == tempParentId) ? true : false;
						isFinish = (1 == cursor.getInt(isFinishColumnIndex)) ? true : false;
						isEveryweekItem = (tempGroupId == 1) ? true : false;
						// The alarm reset below runs for every finished weekly task item,
						// including those finished today that were not reopened.
						if (isTaskItem && isFinish && isEveryweekItem) {
							long finishTime = cursor.getLong(finishTimeIndex);
							if (finishTime < current_min_day_milli) {
								setNeedToShow(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, tempId, true);
								setIsFinish(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, tempId, false);
							}
							final int alarmMode = cursor.getInt(alarmModeIdx);
							final long eft = cursor.getLong(eftColumnIndex);
							// resetAlarm decides from the stored mode and time. When it returns
							// true, the row's alarm is switched off in the database with mode 0
							// and time -1.
							final boolean need2DisableAlarm = mMemoAlarmManager.resetAlarm(alarmMode, eft, tempId);
							if(need2DisableAlarm){ //turn the alarm off when resetAlarm asks for it.
								updateAlarm(tempId, 0, -1, -1);
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
	}
	
	//update everyday item.
	public void updateEverydayItems(Context context) {
		// There is no day check, so this runs on every call. Each finished everyday task item
		// (group 2, parent 10) finished before today's start is shown and unfinished again:
		// finished yesterday evening means reopened, while finished this morning stays finished. A
		// second call on the same day changes nothing more, since reopened rows are no longer
		// finished.
		final Cursor cursor = getCursor(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME);
		if (cursor != null) {
			final long today_min_timestamp = MemoCalendarHelper.getTodayMinTimeMillis();
			if (cursor.moveToFirst()) {
				final int memoIdColumnIndex = cursor.getColumnIndex("memo_id");
				final int memoParentIdColumnIndex = cursor.getColumnIndex("parent_memo_id");
				final int isFinishColumnIndex = cursor.getColumnIndex("is_finish");
				final int finishTimeIndex = cursor.getColumnIndex("memo_finish_day");
				final int memoGroupIdColumnIndex = cursor.getColumnIndex("memo_group_id");
				long tempId = 0;
				long tempGroupId = 0;
				long tempParentId = 0;
				boolean isTaskItem = false;
				boolean isFinish = false;
				boolean isEverdayItem = false;
				// Uses a new manager built from the given context rather than the field.
				final MemoAlarmManager mMemoAlarmManager = new MemoAlarmManager(context);
				final int eftColumnIndex = cursor.getColumnIndex("expected_finish_time");
				final int alarmModeIdx = cursor.getColumnIndex("alarm_mode");
				do {
					tempId = cursor.getLong(memoIdColumnIndex);
					tempGroupId = cursor.getLong(memoGroupIdColumnIndex);
					tempParentId = cursor.getLong(memoParentIdColumnIndex);
					isTaskItem = (10 == tempParentId) ? true : false;
					isFinish = (1 == cursor.getInt(isFinishColumnIndex)) ? true : false;
					isEverdayItem = (tempGroupId == 2) ? true : false;
					if (isTaskItem && isFinish && isEverdayItem) {
						long finishTime = cursor.getLong(finishTimeIndex);
						if (finishTime < today_min_timestamp) {
							setNeedToShow(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, tempId, true);
							setIsFinish(MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME, tempId, false);
						}
						final int alarmMode = cursor.getInt(alarmModeIdx);
						final long eft = cursor.getLong(eftColumnIndex);
						final boolean need2DisableAlarm = mMemoAlarmManager.resetAlarm(alarmMode, eft, tempId);
						if(need2DisableAlarm){ //turn the alarm off when resetAlarm asks for it.
							updateAlarm(tempId, 0, -1, -1);
						}
					}
				}while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * Inserts on a handle passed in, for use from onCreate, where getWritableDatabase must not be
	 * called. Writes every TaskInfo field that has a column. Returns the new row id, or -1 when
	 * the task is null, its content is too long, or the insert fails.
	 */
	private long insertTaskInternal(SQLiteDatabase db, TaskInfo task) {
		long result = -1;
        if (task == null || task.content.length() > NOTE_CONTENT_MAX) {
            return result;
        }
        
        final ContentValues cv = new ContentValues();
        cv.put("memo_id", task.memoId);
        cv.put("parent_memo_id", task.parentId);
        cv.put("memo_create_day", task.createTime);
        cv.put("memo_finish_day", task.finishTime);
        cv.put("memo_order", task.orderTime);
        cv.put("memo_group_id", task.groupId);
        cv.put("content", task.content);
        cv.put("priority", task.priority);
        cv.put("is_finish", task.isFinish);
        cv.put("need_to_show", task.needToShow);
        cv.put("alarm_mode", task.alarmMode);
        cv.put("alarm_day_in_week", task.alarmDayInWeek);
        cv.put("expected_finish_time", task.expectedFinishTime);
        cv.put("memo_image_number", task.imageNumber);

        result = db.insert(MEMO_EVERYDAY_TABLE_NAME, null, cv);
        return result;
	}

    /**
     * Same column mapping as insertTaskInternal, but through getWritableDatabase. memo_id comes
     * from the task and is not checked for duplicates, so a repeated id adds a second row that
     * every memo_id lookup, update and delete also matches.
     */
    public long insertTask(TaskInfo task) {
        long result = -1;
        
        if (task == null || task.content.length() > NOTE_CONTENT_MAX) {
            return result;
        }
        
        final ContentValues cv = new ContentValues();
        cv.put("memo_id", task.memoId);
        cv.put("parent_memo_id", task.parentId);
        cv.put("memo_create_day", task.createTime);
        cv.put("memo_finish_day", task.finishTime);
        cv.put("memo_order", task.orderTime);
        cv.put("memo_group_id", task.groupId);
        cv.put("content", task.content);
        cv.put("priority", task.priority);
        cv.put("is_finish", task.isFinish);
        cv.put("need_to_show", task.needToShow);
        cv.put("alarm_mode", task.alarmMode);
        cv.put("alarm_day_in_week", task.alarmDayInWeek);
        cv.put("expected_finish_time", task.expectedFinishTime);
        cv.put("memo_image_number", task.imageNumber);

        final SQLiteDatabase db = this.getWritableDatabase();
        result = db.insert(MEMO_EVERYDAY_TABLE_NAME, null, cv);
        return result;
    }

    /**
     * Field-by-field insert into the named table. alarm_mode and alarm_day_in_week are not written
     * and get whatever the table declares for them. Returns -1 for null or over-long content,
     * otherwise the insert result.
     */
    public long insertData(String table_name, long memo_id, long parent_memo_id, long create_time , long finish_time, 
            long order_time, long memo_group_id, String content,int priority, boolean isFinish, boolean need2show, long expected_finish_time, int imageNumber) {
        if(content == null || content.length() > NOTE_CONTENT_MAX){
            return -1;
        }
        long result = -1;
        final ContentValues cv = new ContentValues();
        cv.put("memo_id", memo_id);
        cv.put("parent_memo_id", parent_memo_id);
        cv.put("memo_create_day", create_time);
        cv.put("memo_finish_day", finish_time);
        cv.put("memo_order", order_time);
        cv.put("memo_group_id", memo_group_id);
        cv.put("content", content);
        cv.put("priority", priority);
        cv.put("is_finish", isFinish);
        cv.put("need_to_show", need2show);
        cv.put("expected_finish_time", expected_finish_time);
        cv.put("memo_image_number", imageNumber);
        final SQLiteDatabase db = this.getWritableDatabase();
        result = db.insert(table_name, null, cv);
        return result;
    }
}
