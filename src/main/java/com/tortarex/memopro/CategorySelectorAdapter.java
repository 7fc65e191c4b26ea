/*
 * Lists categories from a cursor and reports the id of the one whose name is tapped to a
 * GroupSelector callback.
 */
package com.tortarex.memopro;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.memo.R;

public class CategorySelectorAdapter extends SimpleCursorAdapter{
	public String TAG = "CategorySelectorAdapter";
	GroupSelector mSelector;
	
	public CategorySelectorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, GroupSelector sel) {
		super(context, layout, c, from, to);
		
		mSelector = sel;
	}
	
	/**
	 * Each bind sets a fresh listener that captures this row's id, so a reused view reports the
	 * row it currently shows; the cursor must contain category_name and category_id columns.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor){
		Log.d(TAG, "bindView");
		super.bindView(view, context, cursor);
		
		final TextView tv = (TextView)view.findViewById(R.id.tv_group_name);
		
		int indexName = cursor.getColumnIndex("category_name");
		int indexId = cursor.getColumnIndex("category_id");
		
		final long categoryId = cursor.getLong(indexId);
		final String categoryName = cursor.getString(indexName);

		tv.setText(categoryName);
		
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelector.onSelect(categoryId);
			}
		});
	}
	

	/**
	 * Receives only the id, so a listener that needs the name has to look it up itself.
	 */
	public interface GroupSelector{
		public void onSelect(long categoryId);
	}
}
