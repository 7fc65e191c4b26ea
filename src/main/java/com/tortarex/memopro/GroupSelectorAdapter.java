/*
 * Binds each group row of a cursor to a single-choice picker. The row whose id equals
 * mCurrentSelectedGroupId gets the selected mark. A tap on the name, the mark or the row posts a
 * Message with the group's id and name to the Handler given at construction, and mMesgArg1 is
 * carried in arg1 for the receiver to match.
 */
package com.tortarex.memopro;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.memo.R;

public class GroupSelectorAdapter extends SimpleCursorAdapter {

    public String TAG = "GroupSelectorAdapter";

    public Handler mHandler;
    public int mMesgArg1;

    /**
     * Only compared in bindView; a tap does not change it, so the mark moves only if this field is
     * updated and the rows are rebound.
     */
    public long mCurrentSelectedGroupId;

    public GroupSelectorAdapter(MemoDatabaseHelper dbHelper, long currentSelectedGroupId, int mesgArg1,
            Handler handler, Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);

        this.mCurrentSelectedGroupId = currentSelectedGroupId;
        this.mMesgArg1 = mesgArg1;
        this.mHandler = handler;

        if(dbHelper == null) {
            dbHelper = MemoDatabaseHelper.getDatabaseHelper(context);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.d(TAG, "bindView");
        super.bindView(view, context, cursor);
        TextView tv = (TextView) view.findViewById(R.id.tv_group_name);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_selected);

        // Needs group_name and group_id columns; a missing one gives index -1, and the reads below
        // fail.
        int memoGroupNameIdx = cursor.getColumnIndex("group_name");
        int memoGroupIdIdx = cursor.getColumnIndex("group_id");

        final long groupId;
        final String groupName;

        groupId = cursor.getLong(memoGroupIdIdx);
        groupName = cursor.getString(memoGroupNameIdx);

        if(mCurrentSelectedGroupId == groupId) {
            iv.setImageResource(R.drawable.ic_selected);
        } else {
            iv.setImageResource(R.drawable.ic_unselected);
        }

        tv.setText(cursor.getString(memoGroupNameIdx));

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "tv on click");
                // The bundle keys are these exact strings, so the handler must read them with the
                // same text.
                final Message msg = new Message();
                msg.arg1 = mMesgArg1;
                Bundle bd = new Bundle();
                bd.putLong("Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_ID", groupId);
                bd.putString("Cst.BUNDLE_KEY_GSD_SELECTED_GROUP_NAME", groupName);
                msg.setData(bd);
                // mHandler must be non-null; sendMessage queues the message for the thread the
                // handler belongs to.
                mHandler.sendMessage(msg);
            }
        };

        // One listener is set on all three views, so a tap on any part of the row gives the same
        // result.
        tv.setOnClickListener(listener);
        iv.setOnClickListener(listener);
        view.setOnClickListener(listener);

    }
}
