package com.tortarex.memopro;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.memo.R;

public class MemoActivity extends TabActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        ColorPickerDialog.OnColorChangedListener {

    MemoDatabaseHelper mMemoDatabaseHelper = null;

    private boolean mShowEveryweekTask = true;    
    private boolean mShowDailyTask = false;

    private Cursor mCurrentGroupCursor;
    private Cursor mCursorForGroupNameList;
    private Cursor mCursorForCategoryNameList;

    private ListView mGroupNameList;
    private ListView mCategoryNameList;

    private SharedPreferences mPreferences;

    private String mDailyGroupName;
    private String mWeeklyGroupName;
    
    private Dialog mGroupModifyDialog = null;
    private Dialog mCategorySelectDialog = null;
    
    private long mCurrentCategoryId = 100;

    private Dialog mConfigDisplayDialog = null;

    private Dialog mGroupReorderAndMoveDialog;

    private ExpandableListView mCurrentListView;

    enum GroupOperation {
        ADD_GROUP,
        RENAME_GROUP
    }

    public void showConfigDisplayDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.memo_settings_outlook_on_main_activity, null);

        final RadioGroup organizeStyleGroup = (RadioGroup)view.findViewById(R.id.rg_set_organize_style);

        final RadioButton rdbtn_exp_list = (RadioButton) view.findViewById(R.id.radio_exp_list);
        final RadioButton rdbtn_tab_on_right = (RadioButton) view.findViewById(R.id.radio_tab_on_right);
        final RadioButton rdbtn_tab_on_top = (RadioButton) view.findViewById(R.id.radio_tab_on_top);
        
        // The stored display style is 100, 200 or 300; any value other than 100 or 200 is shown as
        // the third option, the same as 300.
        int displayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        if(displayStyle == 100) {
            rdbtn_exp_list.setChecked(true);
            rdbtn_tab_on_right.setChecked(false);
            rdbtn_tab_on_top.setChecked(false);
        } else if(displayStyle == 200) {
            rdbtn_exp_list.setChecked(false);
            rdbtn_tab_on_right.setChecked(true);
            rdbtn_tab_on_top.setChecked(false);
        } else {
            rdbtn_exp_list.setChecked(false);
            rdbtn_tab_on_right.setChecked(false);
            rdbtn_tab_on_top.setChecked(true);
        }
        // The listener is set after the buttons are pre-checked, so restoring the saved state does
        // not write the preference back or trigger doUpdateDisplayStyle().
        organizeStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = mPreferences.edit();
                if (checkedId == R.id.radio_exp_list) {
                    editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
                } else if (checkedId == R.id.radio_tab_on_right) {
                    editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 200);
                } else {
                    editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 300);
                }
                editor.commit();
                
                doUpdateDisplayStyle();
            }
        });
        final TextView tbcTitle = (TextView) view.findViewById(R.id.tv_tbc_title);
        final RadioGroup radioTbcGroup = (RadioGroup) view.findViewById(R.id.rg_set_tbc);
        final RadioButton rdbtn_tbc_blue = (RadioButton) view.findViewById(R.id.radio_tbc_blue);
        final RadioButton rdbtn_tbc_white = (RadioButton) view.findViewById(R.id.radio_tbc_white);
        final RadioButton rdbtn_tbc_pink = (RadioButton) view.findViewById(R.id.radio_tbc_pink);
        final RadioButton rdbtn_tbc_green = (RadioButton) view.findViewById(R.id.radio_tbc_green);
        final RadioButton rdbtn_tbc_purple = (RadioButton) view.findViewById(R.id.radio_tbc_purple);
        final RadioButton rdbtn_tbc_red = (RadioButton) view.findViewById(R.id.radio_tbc_red);
        final RadioButton rdbtn_tbc_black = (RadioButton) view.findViewById(R.id.radio_tbc_black);
        final RadioButton rdbtn_tbc_orange = (RadioButton) view.findViewById(R.id.radio_tbc_orange);
        final RadioGroup radioStyleGroup = (RadioGroup) view.findViewById(R.id.rg_set_style);
        final RadioButton rdbtn_traditional = (RadioButton) view.findViewById(R.id.radio_traditional);
        final RadioButton rdbtn_flat = (RadioButton) view.findViewById(R.id.radio_flat);
        final TextView tvStyleTitle = (TextView) view.findViewById(R.id.tv_style_title2);
        // The style chooser is hidden here, so its listener below can only fire if this visibility
        // is changed.
        tvStyleTitle.setVisibility(View.GONE);
        radioStyleGroup.setVisibility(View.GONE);
        TextView tvMore = (TextView) view.findViewById(R.id.tv_more_body);
        tvMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving so it is not left showing over the
                // activity when the user returns.
                mConfigDisplayDialog.dismiss();
                Intent it = new Intent();
                it.setClass(MemoActivity.this, MemoSettingsDisplay.class);
                startActivity(it);
            }
        });
        // The stored style is 1 or 2; other values leave both buttons unchecked and the colour row
        // visible.
        int style = mPreferences.getInt("Style.PREFS_NAME_STYLE", 1);
        if (style == 2) {
            Log.d("MemoActivity", "STYLE_FLAT");
            rdbtn_flat.setChecked(true);
            rdbtn_traditional.setChecked(false);
        } else if (style == 1) {
            Log.d("MemoActivity", "STYLE_TRADITIONAL");
            rdbtn_flat.setChecked(false);
            rdbtn_traditional.setChecked(true);
            // The colour choice only applies to style 2, so under style 1 its title and group are
            // hidden.
            tbcTitle.setVisibility(View.GONE);
            radioTbcGroup.setVisibility(View.GONE);
        }
        radioStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = mPreferences.edit();
                if (checkedId == R.id.radio_traditional) {
                    editor.putInt("Style.PREFS_NAME_STYLE", 1);
                    tbcTitle.setVisibility(View.GONE);
                    radioTbcGroup.setVisibility(View.GONE);
                } else if (checkedId == R.id.radio_flat) {
                    editor.putInt("Style.PREFS_NAME_STYLE", 2);
                    tbcTitle.setVisibility(View.VISIBLE);
                    radioTbcGroup.setVisibility(View.VISIBLE);
                }
                editor.commit();
                try {
                    // Calling onResume() directly re-runs the activity's resume path so the new
                    // style applies at once; anything it throws is only printed, and the dialog
                    // stays open.
                    onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // rbArr and tbcArray are parallel arrays: index i pairs a colour button with the int
        // stored for it, so both must keep the same length and order.
        final RadioButton[] rbArr = {rdbtn_tbc_blue, rdbtn_tbc_white, rdbtn_tbc_pink, rdbtn_tbc_green, rdbtn_tbc_purple,
                rdbtn_tbc_red, rdbtn_tbc_black, rdbtn_tbc_orange};
        final int[] tbcArray = {0, 1, 2, 3, 4,
                5, 6, 7};
        int tbc = mPreferences.getInt("Style.PREFS_NAME_TBC", 3);
        for (int i = 0; i < rbArr.length; i++) {
            rbArr[i].setChecked(false);
            // Only a stored value that equals an entry of tbcArray checks a button; any other
            // stored value leaves all eight unchecked.
            if (tbc == tbcArray[i]) {
                rbArr[i].setChecked(true);
            }
        }
        radioTbcGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = mPreferences.edit();
                // The loop maps the checked view id back to its index; an id that matches no
                // button writes nothing, and commit() then saves an unchanged value.
                for (int i = 0; i < rbArr.length; i++) {
                    if (checkedId == rbArr[i].getId()) {
                        editor.putInt("Style.PREFS_NAME_TBC", tbcArray[i]);
                    }
                }
                editor.commit();
                updateUI();
            }
        });

        LinearLayout layout_for_theme = (LinearLayout) view.findViewById(R.id.layout_for_theme);
        layout_for_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping this layout closes the dialog; isShowing() guards against dismissing a
                // dialog that is already gone.
                if (mConfigDisplayDialog.isShowing()) {
                    mConfigDisplayDialog.dismiss();
                }
            }
        });

        // The dialog is built after the listeners that refer to it; they only run once it is
        // shown, by which time the field is set.
        mConfigDisplayDialog = new Dialog(this, R.style.ConfigDisplayCustomDialog);
        mConfigDisplayDialog.setContentView(view);
        mConfigDisplayDialog.setCanceledOnTouchOutside(true);

        mConfigDisplayDialog.show();
    }

    /**
     * groupId is captured by the selector, so the chosen category is applied to the group that
     * opened this dialog.
     */
    public void showSelectCategoryDialog(final long groupId) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_category_select, null);

        mCategoryNameList = (ListView)view.findViewById(R.id.category_list);
        mCursorForCategoryNameList = mMemoDatabaseHelper.getAllCategorys();
        // The activity manages this cursor's lifecycle, and every call replaces the field with a
        // new cursor.
        startManagingCursor(mCursorForCategoryNameList);
        
        CategorySelectorAdapter.GroupSelector sl = new CategorySelectorAdapter.GroupSelector() {
            @Override
            public void onSelect(long categoryId) {
                // After the move, the group list and the current task page are requeried and
                // redrawn so both show the new category at once.
                mMemoDatabaseHelper.moveGroupToCategory(groupId, categoryId);
                mCursorForGroupNameList.requery();
                mGroupNameList.invalidateViews();
                // The category dialog closes before the main page refreshes, leaving the group
                // dialog on top.
                mCategorySelectDialog.dismiss();
                //refresh current task page
                mCurrentGroupCursor.requery();
                mCurrentListView.invalidateViews();
                // Tabs and the TTS data are rebuilt because group membership of the current
                // category has changed.
                updateTab();
                updateTTSRebuild();
            }
        };
        
        mCategoryNameList.setAdapter(new CategorySelectorAdapter(this, 
                R.layout.dialog_category_select_subview, 
                mCursorForCategoryNameList, 
                new String[] {"category_name"}, 
                new int[] { R.id.tv_group_name }, 
                sl));
        mCategoryNameList.setDivider(null);

        mCategorySelectDialog = new Dialog(this, R.style.CustomDialog);
        mCategorySelectDialog.setContentView(view);
        mCategorySelectDialog.setCanceledOnTouchOutside(true);
        mCategorySelectDialog.show();
    }
    
    public void showModifyGroupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_group_modify, null);
        mGroupNameList = (ListView)view.findViewById(R.id.group_list);   
        // The group list is filtered by the current category and by whether the daily and weekly
        // groups are shown, matching the main page.
        mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
                mCurrentCategoryId, 
                mShowDailyTask, 
                mShowEveryweekTask);        
        startManagingCursor(mCursorForGroupNameList);
        TextView tv_title = (TextView)view.findViewById(R.id.textview_dialog_title);
        TextView tv_hint = (TextView)view.findViewById(R.id.textview_dialog_hint);
        tv_title.setText(R.string.str_menu_group_modify_others);
        tv_hint.setVisibility(View.GONE);
        
        Button done = (Button) view.findViewById(R.id.btn_ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupModifyDialog.dismiss();
            }
        });

        GroupModification gm = new GroupModification() {
            @Override
            public void onModify(GroupOperationEnum operation, long groupId, String groupName, long order, long flag) {
                if (operation == GroupOperationEnum.DELETE) {
                    showDeleteGroupConfirm(groupId);
                } else if (operation == GroupOperationEnum.RENAME) {
                    showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP, groupId, groupName);
                } else if (operation == GroupOperationEnum.MOVEUP) {
                    // The current list cursor and the item's order are passed so the helper can
                    // find the neighbour to swap with.
                    mMemoDatabaseHelper.moveUpGroup(mCursorForGroupNameList, groupId, order);
                    // Requery the dialog list and the main page together so the two orders never
                    // differ on screen.
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVEDOWN) {
                    mMemoDatabaseHelper.moveDownGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVETOCATEGORY) {
                	showSelectCategoryDialog(groupId);
                } else if (operation == GroupOperationEnum.SHOW_ON_WIDGET) {
                	mMemoDatabaseHelper.setNeedToShowOnWidget(groupId, flag);
                	mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    // 100 is the fallback when no widget group is stored, and it is also the value
                    // written back below.
                    long widgetCurentGroupId = mPreferences.getLong("prefs_name_widget_current_group_id", 100L);
                    // If the group the widget is showing has its widget flag changed, the widget
                    // is reset to group 100 and told to refresh through the broadcast.
                    if (widgetCurentGroupId == groupId) {
                    	SharedPreferences.Editor editor = mPreferences.edit();
                		editor.putLong("prefs_name_widget_current_group_id", 100L);
                		editor.commit();
                		Intent switchIntent = new Intent("com.tortarex.memopro.widget.WidgetCommon.action.widget_group_updated");
                        sendBroadcast(switchIntent);
                    }
                }
            }
        };
        mGroupNameList.setAdapter(new GroupModifyAdapter(this, 
                R.layout.dialog_group_modify_subview, 
                mCursorForGroupNameList, 
                new String[] {"group_name"}, 
                new int[] { R.id.tv_group_name }, 
                gm));
        mGroupNameList.setDivider(null);

        // Unlike the category dialog, this one does not close on an outside touch; it closes only
        // through the Done button or back.
        mGroupModifyDialog = new Dialog(this, R.style.CustomDialog);
        mGroupModifyDialog.setContentView(view);
        mGroupModifyDialog.show();
    }
    
    /**
     * This dialog uses the same layout as the modify dialog but a reorder adapter, and it handles
     * only moving up, moving down and moving to another category.
     */
    public void showReorderAndMoveGroupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_group_modify, null);
        mGroupNameList = (ListView)view.findViewById(R.id.group_list);   
        mCursorForGroupNameList = mMemoDatabaseHelper.getAllGroups(
                mCurrentCategoryId, 
                mShowDailyTask, 
                mShowEveryweekTask);        
        startManagingCursor(mCursorForGroupNameList);
        TextView tv_title = (TextView)view.findViewById(R.id.textview_dialog_title);
        TextView tv_hint = (TextView)view.findViewById(R.id.textview_dialog_hint);
        tv_title.setText(R.string.str_reorder_move_groups);
        tv_hint.setVisibility(View.GONE);
        // For category 102 a hint lists the groups that cannot be moved: group 100 always, and the
        // daily and weekly groups only when they are shown.
        if (mCurrentCategoryId == 102L) {
        	tv_hint.setVisibility(View.VISIBLE);
        	String hint = "[" + mMemoDatabaseHelper.getGroupName(
            	"memo_group_table_name",
            	100L);
			if (mShowDailyTask) {
				hint += ", " + mDailyGroupName;
			}
			if (mShowEveryweekTask) {
				hint += ", " + mWeeklyGroupName;
			}
        	// The result reads like "[name, daily, weekly] " followed by the localized unmovable
        	// message.
        	hint += "] " + this.getString(R.string.str_group_unmovable);
        	tv_hint.setText(hint);
        }
        Button done = (Button) view.findViewById(R.id.btn_ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupReorderAndMoveDialog.dismiss();
            }
        });

        GroupModification gm = new GroupModification() {
            @Override
            public void onModify(GroupOperationEnum operation, long groupId, String groupName, long order, long flag) {
                if (operation == GroupOperationEnum.MOVEUP) {
                    mMemoDatabaseHelper.moveUpGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVEDOWN) {
                    mMemoDatabaseHelper.moveDownGroup(mCursorForGroupNameList, groupId, order);
                    mCursorForGroupNameList.requery();
                    mGroupNameList.invalidateViews();
                    //refresh current task page
                    mCurrentGroupCursor.requery();
                    mCurrentListView.invalidateViews();
                    updateTab();
                    updateTTSRebuild();
                } else if (operation == GroupOperationEnum.MOVETOCATEGORY) {
                	showSelectCategoryDialog(groupId);
                }
            }
        };
        mGroupNameList.setAdapter(new GroupReorderAdapter(this, 
                R.layout.dialog_group_reorder_subview, 
                mCursorForGroupNameList, 
                new String[] {"group_name"}, 
                new int[] { R.id.tv_group_name }, 
                gm));
        mGroupNameList.setDivider(null);

        mGroupReorderAndMoveDialog = new Dialog(this, R.style.CustomDialog);
        mGroupReorderAndMoveDialog.setContentView(view);
        mGroupReorderAndMoveDialog.show();
    }
}
