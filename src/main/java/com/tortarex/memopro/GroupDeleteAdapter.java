/*
 * Binds each group row of a cursor to a delete list. It shows the group name and greys out the
 * fixed groups 100, 2 and 1. For every other group, a tap on the whole row sends DELETE with the
 * group's id and name to the GroupModification passed in.
 */
package com.tortarex.memopro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.memo.R;

public class GroupDeleteAdapter extends SimpleCursorAdapter {
    public String TAG = "GroupDeleteAdapter";

    GroupModification mGroupOperation;

    public GroupDeleteAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, GroupModification groupOperation) {
        super(context, layout, c, from, to);
        this.mGroupOperation = groupOperation;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        Log.d(TAG, "bindView");
        super.bindView(view, context, cursor);
        TextView tv = (TextView) view.findViewById(R.id.tv_group_name);
        ImageView iv_delete = (ImageView) view.findViewById(R.id.iv_delete);

        // The cursor must include group_name and group_id columns; getColumnIndex returns -1 for a
        // missing one, and the reads below then fail.
        int memoGroupNameIdx = cursor.getColumnIndex("group_name");
        int memoGroupIdIdx = cursor.getColumnIndex("group_id");

        final long groupId;
        final String groupName;

        // The values are copied into finals so the click listener keeps this row's id and name
        // after the cursor moves on to other rows.
        groupId = cursor.getLong(memoGroupIdIdx);
        groupName = cursor.getString(memoGroupNameIdx);

        // Groups 100, 2 and 1 are built in and cannot be deleted
        if(groupId == 100L || groupId == 2L || groupId == 1L) {
            iv_delete.setImageResource(R.drawable.ic_delete_disabled_small);
            iv_delete.setEnabled(false);
            tv.setTextColor(Color.GRAY);
            // Row views are recycled, so each branch resets the icon, enabled state, text colour
            // and listener. Clearing the listener here stops a greyed row from sending DELETE with
            // the values of the row it last showed.
            view.setOnClickListener(null);
        } else {
            iv_delete.setImageResource(R.drawable.ic_delete_small);
            iv_delete.setEnabled(true);
            tv.setTextColor(Color.BLACK);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 fills the order and flag arguments, which this list does not read.
                    mGroupOperation.onModify(GroupOperationEnum.DELETE, groupId, groupName, -1, -1);
                }
            });
        }

        tv.setText(cursor.getString(memoGroupNameIdx));
    }

}
