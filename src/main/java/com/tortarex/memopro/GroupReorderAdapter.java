/*
 * Binds each group row of a cursor to a reorder list with move up, move down and move-to-category
 * buttons. bindView reads the row's id, name, order and flag, and gives each button a listener
 * that sends the matching operation with those values to the GroupModification passed in. The
 * move-to-category button is hidden for groups 100, 2 and 1, while move up and move down stay
 * available on every row.
 */
package com.tortarex.memopro;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.memo.R;

public class GroupReorderAdapter extends SimpleCursorAdapter {
    public String TAG = "GroupModifyAdapter";

    GroupModification mGroupOperation;

    public GroupReorderAdapter(Context context, int layout, Cursor c, String[] from,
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
        ImageView iv_move = (ImageView) view.findViewById(R.id.iv_move);

        int memoGroupNameIdx = cursor.getColumnIndex("group_name");
        int memoGroupIdIdx = cursor.getColumnIndex("group_id");
        // All four columns must exist; getColumnIndex gives -1 for a missing one, and the read
        // then fails.
        int memoGroupOrderIdx = cursor.getColumnIndex("group_order");
        int memoGroupFlagIdx = cursor.getColumnIndex("group_flag");

        final long groupId;
        final String groupName;
        final long groupOrder;
        final long groupFlag;

        // Finals let the listeners keep this row's values after the cursor moves on.
        groupId = cursor.getLong(memoGroupIdIdx);
        groupName = cursor.getString(memoGroupNameIdx);
        groupOrder = cursor.getLong(memoGroupOrderIdx);
        groupFlag = cursor.getLong(memoGroupFlagIdx);

        tv.setText(groupName);

        // Built-in groups cannot be moved to another category
        if(groupId == 100L ||
           groupId == 2L ||
           groupId == 1L ) {
            iv_move.setImageResource(R.drawable.ic_move_disabled);
            // INVISIBLE keeps the button's space in the layout, so the fixed rows take the same
            // width as the others.
            iv_move.setVisibility(View.INVISIBLE);
        } else {
            iv_move.setImageResource(R.drawable.ic_move);
            iv_move.setEnabled(true);
            // Visibility and the enabled state are both reset, because a recycled view may come
            // from a row where the button was hidden.
            iv_move.setVisibility(View.VISIBLE);
        }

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
        // Hidden views get no taps, so MOVETOCATEGORY is only sent for groups other than 100, 2
        // and 1.
        iv_move.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupOperation.onModify(GroupOperationEnum.MOVETOCATEGORY, groupId, groupName, groupOrder, groupFlag);
            }
        });
    }

}
