/*
 * Column names and fixed values for a memo group table. Implementing BaseColumns adds the standard
 * _ID and _COUNT column names, and the private constructor keeps the class from being created.
 * Reserved IDs are 1 to 3 for system groups and 100 to 107 for preset categories, and new groups
 * start numbering at 200.
 */
package com.tortarex.memopro;

import android.provider.BaseColumns;

public class MemoGroupModel implements BaseColumns {

	
	/*
	 * Database Design for Group Page
	 */
   private MemoGroupModel(){}

   /**
    * A bit value for the GROUP_FLAG column; it equals VAL_SHOW_ON_WIDGET.
    */
   public static final long GROUP_FLAG_SHOW_ON_WIDGET = 1 ;

   public static final String GROUP_ID = "group_id";
   public static final String GROUP_NAME = "group_name";
   public static final String GROUP_ORDER = "group_order"; 
   
   public static final String GROUP_CATEGORY_ID    = "group_category_id";
   public static final String GROUP_CREATE_TIME     = "group_create_time";
   public static final String GROUP_MODIFY_TIME     = "group_modify_time";
   public static final String GROUP_FLAG     = "group_flag";

   
   // following is the group id that are reserved for system use . not user defined groups
   
   public static final long GRUOP_ID_EVERYWEEK 	= 1;
   public static final long GRUOP_ID_EVERYDAY 	= 2;
   public static final long GRUOP_ID_ALL_GROUP 	= 3;
   
   // following is group id for major category
   public static final long GRUOP_ID_ONGOING 			= 100;
   public static final long GRUOP_ID_WORK 				= 101;
   public static final long GRUOP_ID_FAVORITE_BOOKS 	= 102;
   public static final long GRUOP_ID_FAVORITE_SONGS 	= 103;
   public static final long GRUOP_ID_NOTE 			    = 104;
   public static final long GRUOP_ID_PROJECT_B 			= 105;
   public static final long GRUOP_ID_PROJECT_A 			= 106;  
  
   public static final long GRUOP_ID_HANDWRITE          = 107;
   
   /**
    * The first ID for new groups, above both reserved ranges so the two never collide.
    */
   public static final long GRUOP_ID_NEW_ID_DEFAULT_VALUE = 200;
   
   
   /**
    * The two values stored to say whether a group is shown on the widget.
    */
   public static final long VAL_NOT_SHOW_ON_WIDGET		= 0;
   public static final long VAL_SHOW_ON_WIDGET			= 1;
   
}
