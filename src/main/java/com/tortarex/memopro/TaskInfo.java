/*
 * Holds one memo task as public mutable fields and prints them for logging. The constructor sets
 * defaults, using -1 for ids and times that are not yet known. initTask then sets the task's
 * identity and content, and stamps its creation time.
 */
package com.tortarex.memopro;

public class TaskInfo {
	public long memoId; 
	public long groupId;
	public long parentId;
	public int  priority;
	public long createTime;
	public long finishTime;
	public long orderTime;
	public long expectedFinishTime;
	
	public boolean needToShow;
	public boolean isFinish;
	
	public int alarmMode;
	public int alarmDayInWeek;
	
	public int imageNumber;
	public String content;
	
	public TaskInfo(){
		memoId             = -1;
		groupId            = -1;
		parentId           = -1;
		priority           = 0;
		createTime         = -1;
		finishTime         = -1;
		orderTime          = -1;
		expectedFinishTime = -1;
		needToShow         = true;
		isFinish           = false;
		alarmMode          = 0;
		// The alarm day defaults to MemoCalendarHelper's every-day constant, not zero.
		alarmDayInWeek     = MemoCalendarHelper.ALARM_DAY_EVERYDAY_IN_WEEK;
		imageNumber        = 0;
		content            = null;
	}
	
	
	public void initTask(long task_memoId, long task_groupId, String task_content){
		memoId      = task_memoId;
		groupId     = task_groupId;
		content     = task_content; 
		// Creation time is wall-clock milliseconds. orderTime copies it, so a fresh task orders by
		// when it was made. finishTime goes back to -1, marking the task unfinished.
		createTime  = System.currentTimeMillis();
		finishTime  = -1;
		orderTime   = createTime;
		parentId    = 10;
	}
	
	
	/**
	 * Lists every field except imageNumber, each on its own line between banner lines.
	 */
	public String toString(){
		String str =
				"\n----------- task info --------\n" +
				"memoId: "          + memoId         + "\n" +
				"groupId: "         + groupId        + "\n" +
				"parentId: "        + parentId       + "\n" +
				"priority: "        + priority       + "\n" +
				"createTime: "      + createTime     + "\n" +
				"finishTime: "      + finishTime     + "\n" +
				"orderTime:  "      + orderTime      + "\n" +
				"needToShow: "      + needToShow     + "\n" +
				"isFinish: "        + isFinish       + "\n" +
				"alarmMode: "       + alarmMode      + "\n" +
				"alarmDayInWeek: "  + alarmDayInWeek + "\n" +
				"expectedFinishTime: "  + expectedFinishTime + "\n" +
				"content: "         + content + "\n" + 
				"--------- task info end ------\n";
		return str;
	}
}
