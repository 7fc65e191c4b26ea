/*
 * Binds each group row of a cursor to a rename list. It shows the name and greys out groups 1 and
 * 2. For every other group, a tap on the whole row sends RENAME with the group's id and name to
 * the GroupModification given at construction.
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

public class GroupRenameAdapter extends SimpleCursorAdapter {
    public String TAG = "GroupRenameAdapter";

    GroupModification mGroupOperation;

    public GroupRenameAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, GroupModification groupOperation) {
        super(context, layout, c, from, to);
        this.mGroupOperation = groupOperation;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        Log.d(TAG, "bindView");
        super.bindView(view, context, cursor);
        TextView tv = (TextView) view.findViewById(R.id.tv_group_name);
        ImageView iv_rename = (ImageView) view.findViewById(R.id.iv_rename);

        // Needs group_name and group_id in the cursor; a missing column gives index -1, and the
        // reads below fail.
        int memoGroupNameIdx = cursor.getColumnIndex("group_name");
        int memoGroupIdIdx = cursor.getColumnIndex("group_id");

        final long groupId;
        final String groupName;

        // Kept in finals so the listener holds this row's values after the cursor moves.
        groupId = cursor.getLong(memoGroupIdIdx);
        groupName = cursor.getString(memoGroupNameIdx);

        // Groups 2 and 1 cannot be renamed
        if(groupId == 2L || groupId == 1L) {
            iv_rename.setImageResource(R.drawable.ic_rename_disabled_small);
            iv_rename.setEnabled(false);
            tv.setTextColor(Color.GRAY);
            // Recycled rows keep their old listeners, so clearing it here stops a greyed row from
            // renaming the group it last showed.
            view.setOnClickListener(null);
        } else {
            iv_rename.setImageResource(R.drawable.ic_modify_small);
            iv_rename.setEnabled(true);
            tv.setTextColor(Color.BLACK);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 fills the order and flag arguments, which this list does not read.
                    mGroupOperation.onModify(GroupOperationEnum.RENAME, groupId, groupName, -1, -1);
                }
            });
        }

        tv.setText(cursor.getString(memoGroupNameIdx));
    }

}
