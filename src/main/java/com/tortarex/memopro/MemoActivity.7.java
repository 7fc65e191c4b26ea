package com.tortarex.memopro;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.tortarex.fingerpainthelper.ColorPickerDialog;
import com.tortarex.memo.R;

/**
 * Hosts the memo lists in one of three display styles and the group menus, dialogs and options
 * menu that act on them.
 */
public class MemoActivity extends TabActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        ColorPickerDialog.OnColorChangedListener {
    /**
     * Tells showAddOrRenameGroupDialog whether to create a group or rename an existing one.
     */
    enum GroupOperation {
        ADD_GROUP, RENAME_GROUP
    }

    private RelativeLayout mMain_layout_for_theme;
    private LinearLayout mTitleBarLayout;
    private LinearLayout mTitleBarLayoutNew;
    private Utility mUtility;
    private SharedPreferences mPreferences;
    MemoDatabaseHelper mMemoDatabaseHelper = null;
    private Dialog mClearDoneProgressDialog;
    private Dialog mGroupOperationsDialog;
    private Dialog mGroupLongClickDialog = null;
    private ItemOperateHelper mItemOperateHelper;
    // 100: plain list, 200: tabs, 300: group bar on top
    private int mTaskDisplayStyle = 100;
    private LinearLayout mTab_main_layout;
    private ScrollView mTabScrollView;
    private ExpandableListView mCurrentListView;
    private ExpandableListAdapter mCurrentAdapter;
    private LinearLayout mTTSLayoutGroupOnTop;
    private LinearLayout mTTSLayoutGroupListHolder;

    /**
     * Builds the group operations dialog from the options menu. Each button first dismisses this
     * dialog, then opens its own follow-up dialog or screen.
     */
    public void showGroupOperationDialog() {
        View v = LayoutInflater.from(this).inflate(
                R.layout.dialog_group_operation, null);
        mGroupOperationsDialog = new Dialog(this, R.style.CustomDialog);
        Button menu_modify = (Button) v.findViewById(R.id.menu_modify_group);
        Button menu_add = (Button) v.findViewById(R.id.menu_add_new_group);
        Button menu_share = (Button) v.findViewById(R.id.menu_share_group_content);
        Button menu_delete = (Button) v.findViewById(R.id.menu_delete_group);
        Button menu_rename = (Button) v.findViewById(R.id.menu_rename_group);
        Button menu_reorder_move = (Button) v.findViewById(R.id.menu_reorder_move_group);
        menu_reorder_move.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showReorderAndMoveGroupDialog();

            }
        });

        menu_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showDeleteGroupDialog();

            }
        });

        menu_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showRenameGroupDialog();

            }
        });

        menu_modify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }
                showModifyGroupDialog();

            }
        });

        menu_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }

                // Adding a group has no target group, so the id is -1 and the current name is
                // null.
                showAddOrRenameGroupDialog(GroupOperation.ADD_GROUP,
                        -1L, null);
            }
        });
        menu_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (mGroupOperationsDialog.isShowing()) {
                    mGroupOperationsDialog.dismiss();
                }

                Intent it = new Intent(MemoActivity.this,
                        MemoShare.class);
                startActivity(it);
            }
        });
        // The click listeners above read mGroupOperationsDialog only when clicked. By then this
        // instance has been assigned and shown, so they dismiss the dialog the user sees.
        mGroupOperationsDialog = new Dialog(this, R.style.CustomDialog);
        mGroupOperationsDialog.setContentView(v);
        mGroupOperationsDialog.setCanceledOnTouchOutside(true);
        mGroupOperationsDialog.show();
    }


    public void showItemLongClickMenu(final long memoId) {

        mItemOperateHelper.showItemLongClickMenu(memoId);


    }

    /**
     * Long-click menu for one group. The id and name are captured final so each button's listener
     * acts on the group that was pressed.
     */
    public void showGroupLongClickMenu(final long groupId,
                                       final String currentGroupName) {

        View groupLongClickMenu = LayoutInflater.from(this).inflate(
                R.layout.group_long_click_menu, null);

        Button menu_rename = (Button) groupLongClickMenu
                .findViewById(R.id.menu_rename_group);
        Button menu_delete = (Button) groupLongClickMenu
                .findViewById(R.id.menu_delete_group);
        Button menu_add = (Button) groupLongClickMenu
                .findViewById(R.id.menu_add_new_group);
        Button menu_share = (Button) groupLongClickMenu
                .findViewById(R.id.menu_share_group_content);
        // Groups 1 and 2 can be neither deleted nor renamed; group 100 cannot be deleted
        if ((groupId == 2L)
                || (groupId == 1L)) {
            menu_delete.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_delete_disabled, 0, 0);
            menu_rename.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_rename_disabled, 0, 0);
            menu_delete.setEnabled(false);
            menu_rename.setEnabled(false);
        } else if (groupId == 100L) {
            menu_delete.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_delete_disabled, 0, 0);
            menu_delete.setEnabled(false);
        }

        // These listeners read mGroupLongClickDialog when clicked, not when created. It is
        // assigned just below, before show(), so it is never null at click time.
        menu_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                // Renaming passes the current name along with the id, so the dialog can start from
                // the existing name.
                showAddOrRenameGroupDialog(GroupOperation.RENAME_GROUP,
                        groupId, currentGroupName);
            }
        });
        menu_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                // Deleting goes through a confirmation step rather than removing the group at
                // once.
                showDeleteGroupConfirm(groupId);
            }
        });
        menu_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                showAddOrRenameGroupDialog(GroupOperation.ADD_GROUP,
                        -1L, null);
            }
        });
        menu_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mGroupLongClickDialog.isShowing()) {
                    mGroupLongClickDialog.dismiss();
                }
                Intent it = new Intent(MemoActivity.this,
                        MemoShare.class);
                startActivity(it);
            }
        });
        mGroupLongClickDialog = new Dialog(this, R.style.CustomDialog);
        mGroupLongClickDialog.setContentView(groupLongClickMenu);
        mGroupLongClickDialog.setCanceledOnTouchOutside(true);
        mGroupLongClickDialog.show();

    }

    MyHandler mHandler;


    /**
     * Clears finished tasks on a background thread so the database work does not block the UI
     * thread while the progress dialog is up.
     */
    private void doClearFinishTasks() {

        mClearDoneProgressDialog = new Dialog(this, R.style.CustomDialog);
        mUtility.showCommonProgressDialog(this,
                mClearDoneProgressDialog, R.string.str_deleting);
        Thread thread = new Thread() {  // 创建一个线程类。
            public void run() {
                mMemoDatabaseHelper
                        .clearFinishTasks("memo_everyday_table_name");

                // arg1 = 3 tells mHandler which job has finished. Sending the message is the only
                // way this thread hands control back to the UI thread.
                Message msg = new Message();
                msg.arg1 = 3;
                mHandler.sendMessage(msg);

                // The widget shows task text, so it is told to refresh after the table changes.
                Intent it = new Intent("com.tortarex.memopro.widget.WidgetCommon.text_change");
                sendBroadcast(it);

            }
        };
        thread.start();

    }

    /**
     * The item ids 1 to 6 set here are the ones onOptionsItemSelected switches on and
     * onPrepareOptionsMenu looks up, so the three must stay in step.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.str_menu_clear_finish_tasks).setIcon(
                R.drawable.ic_delete);
        menu.add(0, 2, 0, R.string.str_group_operation).setIcon(
                R.drawable.ic_group_operation);
        menu.add(0, 3, 0, R.string.str_expand_all).setIcon(
                R.drawable.ic_expand_all);
        menu.add(0, 4, 0, R.string.str_settings).setIcon(R.drawable.ic_settings);
        menu.add(0, 5, 0, R.string.str_menu_preformance).setIcon(
                R.drawable.ic_performance);
        menu.add(0, 6, 0, R.string.str_menu_toggle_tds).setIcon(
                R.drawable.ic_notebook);
        return true;
    }

    /**
     * An empty list counts as all collapsed, so the toggle then takes the expand path.
     */
    private boolean isCurrentGroupsAllShrink() {
        int rowNumber = mCurrentListView.getCount();
        Log.d("MemoActivity", "rowNumber : " + rowNumber);
        for (int i = 0; i < rowNumber; i++) {
            if (mCurrentListView.isGroupExpanded(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Setting the adapter again resets the ExpandableListView's expanded state, which collapses
     * every group in one step.
     */
    private void doShrinkAllGroups() {

        mCurrentListView.setAdapter(mCurrentAdapter);

    }

    private void doExpandAllGroups() {

        int rowNumber = mCurrentListView.getCount();
        Log.d("MemoActivity", "rowNumber : " + rowNumber);
        for (int i = 0; i < rowNumber; i++) {
            if (!mCurrentListView.isGroupExpanded(i)) {
                mCurrentListView.expandGroup(i);
            }
        }

    }

    /**
     * A single menu entry toggles between the two states. If any group is expanded, everything is
     * collapsed; only a fully collapsed list gets expanded.
     */
    private void doExpandOrShrinkAllGroups() {

        if (isCurrentGroupsAllShrink()) {
            doExpandAllGroups();
        } else {
            doShrinkAllGroups();
        }
    }

    /**
     * Runs before each display of the menu, so item 3's label and icon match the current state. In
     * styles 200 and 300 it shows or hides the group bar; in style 100 it expands or collapses
     * groups.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mTaskDisplayStyle == 200) {
            if ((mTabScrollView != null)
                    && (mTabScrollView.getVisibility() == View.VISIBLE)) {
                menu.findItem(3).setTitle(R.string.str_hide_group_bar).setIcon(
                        R.drawable.ic_shrink_all);
            } else {
                menu.findItem(3).setTitle(R.string.str_show_group_bar).setIcon(
                        R.drawable.ic_expand_all);
            }
        } else if (mTaskDisplayStyle == 300) {
            if ((mTTSLayoutGroupListHolder != null)
                    && (mTTSLayoutGroupListHolder.getVisibility() == View.VISIBLE)) {
                menu.findItem(3).setTitle(R.string.str_hide_group_bar).setIcon(
                        R.drawable.ic_shrink_all);
            } else {
                menu.findItem(3).setTitle(R.string.str_show_group_bar).setIcon(
                        R.drawable.ic_expand_all);
            }
        } else {
            if (isCurrentGroupsAllShrink()) {
                menu.findItem(3).setTitle(R.string.str_expand_all).setIcon(
                        R.drawable.ic_expand_all);
            } else {
                menu.findItem(3).setTitle(R.string.str_shrink_all).setIcon(
                        R.drawable.ic_shrink_all);
            }
        }

        return true;
    }

    /**
     * Reads the stored style and shows only the layout that belongs to it. A value other than 100,
     * 200 or 300 changes no visibility and only updates the divider.
     */
    void doUpdateDisplayStyle() {

        mTaskDisplayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        Log.d("MemoActivity", "mTaskDisplayStyle:" + mTaskDisplayStyle);

        if (mTaskDisplayStyle == 200) {
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTab_main_layout.setVisibility(View.VISIBLE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            // Styles 200 and 300 share one preference for whether the group bar is shown. Toggling
            // the bar in one style affects the other.
            boolean showTab = mPreferences.getBoolean(
                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
            if (!showTab) {
                mTabScrollView.setVisibility(View.GONE);
            }
            mTitleBarLayout.setVisibility(View.VISIBLE);
            mTitleBarLayoutNew.setVisibility(View.GONE);
            updateHWViewForTab();
        } else if (mTaskDisplayStyle == 100) {
            mMain_layout_for_theme.setVisibility(View.VISIBLE);
            mTab_main_layout.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            mTitleBarLayout.setVisibility(View.VISIBLE);
            mTitleBarLayoutNew.setVisibility(View.GONE);
        } else if (mTaskDisplayStyle == 300) {
            mTab_main_layout.setVisibility(View.GONE);
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.VISIBLE);
            boolean showTab = mPreferences.getBoolean(
                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
            if (!showTab) {
                mTTSLayoutGroupListHolder.setVisibility(View.GONE);
            }
            updateTTSRebuild();
        }
        updateDivider();
    }

    /**
     * Moves the display style one step round the cycle 100 to 200 to 300 and back to 100. It then
     * rebuilds the content for the newly visible layout.
     */
    void doToggleDisplayStyle() {

        mTaskDisplayStyle = mPreferences.getInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", 100);
        if (mTaskDisplayStyle == 200) {
            mTaskDisplayStyle = 300;
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTab_main_layout.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.VISIBLE);
            updateTTSRebuild();
        } else if (mTaskDisplayStyle == 100) {
            mTaskDisplayStyle = 200;
            mTab_main_layout.setVisibility(View.VISIBLE);
            mMain_layout_for_theme.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            updateTab();
        } else if (mTaskDisplayStyle == 300) {
            mTaskDisplayStyle = 100;
            mMain_layout_for_theme.setVisibility(View.VISIBLE);
            mTab_main_layout.setVisibility(View.GONE);
            mTTSLayoutGroupOnTop.setVisibility(View.GONE);
            updateData();
        }

        // The new style is written back so the next doUpdateDisplayStyle and the next toggle start
        // from it. An unrecognised stored value is written back unchanged.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("Cst.PREFS_NAME_TASK_DISPLAY_STYLE", mTaskDisplayStyle);
        editor.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Created before the switch and given a target class only by the cases that start a
        // screen.
        Intent it = new Intent();
        switch (item.getItemId()) {
            case 1:

                showClearFinishTasksConfirm();
                break;
            case 2:

                showGroupOperationDialog();

                break;
            // Item 3 changes meaning with the style, matching the label set in
            // onPrepareOptionsMenu. The null checks skip the toggle if that style's group bar view
            // is not there.
            case 3:

                if (mTaskDisplayStyle == 200) {

                    if (mTabScrollView != null) {
                        // The new visibility is stored, so doUpdateDisplayStyle can restore a
                        // hidden group bar later.
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (mTabScrollView.getVisibility() == View.VISIBLE) {
                            mTabScrollView.setVisibility(View.GONE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", false);
                        } else {
                            mTabScrollView.setVisibility(View.VISIBLE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
                        }
                        editor.commit();
                    }
                } else if (mTaskDisplayStyle == 300) {

                    if (mTTSLayoutGroupListHolder != null) {
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (mTTSLayoutGroupListHolder.getVisibility() == View.VISIBLE) {
                            mTTSLayoutGroupListHolder
                                    .setVisibility(View.GONE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", false);
                        } else {
                            mTTSLayoutGroupListHolder
                                    .setVisibility(View.VISIBLE);
                            editor.putBoolean(
                                    "Cst.PREFS_NAME_SHOW_TAB_OR_NOT", true);
                        }
                        editor.commit();
                    }

                } else {

                    doExpandOrShrinkAllGroups();
                }

                break;
            case 4:

                it.setClass(this, MemoSettingsActivity.class);
                startActivity(it);
                break;
            case 5:

                it.setClass(this, MemoPerformanceActivity.class);
                startActivity(it);
                break;
            case 6:

                showConfigDisplayDialog();
                break;
            default:
                break;
        }
        // Returns true for every item, including unknown ids, so the selection always counts as
        // handled here.
        return true;
    }

}
