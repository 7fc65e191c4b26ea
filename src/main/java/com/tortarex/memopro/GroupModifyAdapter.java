/*
 * Binds each group row of a cursor to an editing list with move up, move down, rename, delete,
 * move-to-category and show-on-widget controls. bindView reads the row's id, name, order and flag,
 * then sets each control's icon and enabled state from the group id. Each control gets a listener
 * that passes its operation and these row values to the GroupModification given at construction.
 * Groups 1 and 2 cannot be renamed, deleted or moved to a category; group 100 cannot be deleted
 * and is always shown on the widget.
 */
package com.tortarex.memopro;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.memo.R;

public class GroupModifyAdapter extends SimpleCursorAdapter {
    public String TAG = "GroupModifyAdapter";

    GroupModification mGroupOperation;

    public GroupModifyAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, GroupModification groupOperation) {
        super(context, layout, c, from, to);
        this.mGroupOperation = groupOperation;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        Log.d(TAG, "bindView");
        super.bindView(view, context, cursor);
        TextView tv = (TextView) view.findViewById(R.id.tv_group_name);
        ImageView iv_moveup = (ImageView) view.findViewById(R.id.iv_moveup);
        ImageView iv_movedown = (ImageView) view.findViewById(R.id.iv_movedown);
        ImageView iv_rename = (ImageView) view.findViewById(R.id.iv_rename);
        ImageView iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
        ImageView iv_move = (ImageView) view.findViewById(R.id.iv_move);

        LinearLayout tv_widget = (LinearLayout) view.findViewById(R.id.layout_show_on_widget);
        ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
        TextView tv_text = (TextView) view.findViewById(R.id.tv_show_on_widget);

        LinearLayout layout_more = (LinearLayout) view.findViewById(R.id.layout_more);

        // The extra panel is hidden on every bind, so a recycled view never keeps it shown for
        // another row.
        layout_more.setVisibility(View.GONE);

        // All four columns must be in the cursor; a missing one gives index -1, and the read below
        // then fails.
        int memoGroupNameIdx = cursor.getColumnIndex("group_name");
        int memoGroupIdIdx = cursor.getColumnIndex("group_id");
        int memoGroupOrderIdx = cursor.getColumnIndex("group_order");
        int memoGroupFlagIdx = cursor.getColumnIndex("group_flag");

        final long groupId;
        final String groupName;
        final long groupOrder;
        final long groupFlag;

        // Copied into finals so each listener keeps this row's values once the cursor moves on.
        groupId = cursor.getLong(memoGroupIdIdx);
        groupName = cursor.getString(memoGroupNameIdx);
        groupOrder = cursor.getLong(memoGroupOrderIdx);
        groupFlag = cursor.getLong(memoGroupFlagIdx);

        // A flag of 1 shows the selected mark; any other value, such as 0, shows the unselected
        // one.
        if(groupFlag == 1) {
            iv_select.setImageResource(R.drawable.ic_selected);
        } else {
            iv_select.setImageResource(R.drawable.ic_unselected);
        }

        // Group 100 is always shown on the widget
        if(groupId == 100L) {
            // A disabled view does not report taps, so the toggle listener below never fires for
            // group 100, and its check mark is hidden.
            tv_widget.setEnabled(false);
            tv_text.setText(R.string.str_settings_group_show_on_widget_as_default);
            iv_select.setVisibility(View.INVISIBLE);
        } else {
            tv_widget.setEnabled(true);
            tv_text.setText(R.string.str_settings_group_show_on_widget_short);
            iv_select.setVisibility(View.VISIBLE);
        }

        Log.d(TAG, "groupId " + groupId);
        Log.d(TAG, "groupName " + groupName);
        Log.d(TAG, "groupFlag " + groupFlag);

       tv_widget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the flipped flag as the new value: a row with flag 1 sends 0, and a row
                // with 0 (or any other value) sends 1.
                if(groupFlag == 1) {
                    mGroupOperation.onModify(GroupOperationEnum.SHOW_ON_WIDGET, groupId, groupName, groupOrder, 0);
                } else {
                    mGroupOperation.onModify(GroupOperationEnum.SHOW_ON_WIDGET, groupId, groupName, groupOrder, 1);
                }
            }
        });

       // Each branch sets both the icon and the enabled state, because a recycled row view would
       // otherwise keep another group's settings.
       if(groupId == 2L || groupId == 1L) {
            iv_rename.setImageResource(R.drawable.ic_rename_disabled_small);
            iv_rename.setEnabled(false);
            iv_delete.setImageResource(R.drawable.ic_delete_disabled_small);
            iv_delete.setEnabled(false);
            iv_move.setImageResource(R.drawable.ic_move_disabled);
            iv_move.setEnabled(false);
        } else {
            iv_rename.setImageResource(R.drawable.ic_modify_small);
            iv_rename.setEnabled(true);
            iv_move.setImageResource(R.drawable.ic_move);
            iv_move.setEnabled(true);

            // Group 100 can be renamed and moved, but its delete button stays disabled.
            if(groupId == 100L) {
                iv_delete.setImageResource(R.drawable.ic_delete_disabled_small);
                iv_delete.setEnabled(false);
            } else {
                iv_delete.setImageResource(R.drawable.ic_delete_small);
                iv_delete.setEnabled(true);
            }
        }

        tv.setText(groupName);

        // Move up and move down stay enabled for every group, including the fixed ones; each
        // passes the row's current order and flag unchanged.
        iv_moveup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupOperation.onModify(GroupOperationEnum.MOVEUP, groupId, groupName, groupOrder, groupFlag);
            }
        });
        iv_movedown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupOperation.onModify(GroupOperationEnum.MOVEDOWN, groupId, groupName, groupOrder, groupFlag);
            }
        });
        iv_rename.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupOperation.onModify(GroupOperationEnum.RENAME, groupId, groupName, groupOrder, groupFlag);
            }
        });
        // Rename, delete and move only fire when enabled above, so groups 1 and 2 never send them,
        // and group 100 never sends DELETE.
        iv_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupOperation.onModify(GroupOperationEnum.DELETE, groupId, groupName, groupOrder, groupFlag);
            }
        });
        iv_move.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupOperation.onModify(GroupOperationEnum.MOVETOCATEGORY, groupId, groupName, groupOrder, groupFlag);
            }
        });
    }

}
