/*
 * Binds each category row from a cursor to a name label and to move up, move down, rename and
 * delete icons. Every tap becomes a call on the CategoryModification callback with the operation
 * and the row's id, name and order. The adapter itself changes no data; the callback decides what
 * each operation does.
 */
package com.tortarex.memopro;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.memo.R;

public class CategoryModifyAdapter extends SimpleCursorAdapter{
	public String TAG = "CategoryModifyAdapter";
	enum CategoryOperationEnum{
		ADD, MOVEUP, MOVEDOWN, RENAME, DELETE
	}
	
	CategoryModification mCategoryOperation;
	
	public CategoryModifyAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, CategoryModification operation) {
		super(context, layout, c, from, to);
		
		this.mCategoryOperation = operation;
	}
	
	/**
	 * Views are reused, so every bind reads the row again and replaces all listeners; the values
	 * they capture belong to the row bound last.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor){
		Log.d(TAG, "bindView");
		super.bindView(view, context, cursor);
		
		final TextView tv = (TextView)view.findViewById(R.id.tv_group_name);
		final ImageView iv_moveup =(ImageView)view.findViewById(R.id.iv_moveup);
		final ImageView iv_movedown =(ImageView)view.findViewById(R.id.iv_movedown);
		final ImageView iv_rename = (ImageView)view.findViewById(R.id.iv_rename);
		final ImageView iv_delete = (ImageView)view.findViewById(R.id.iv_delete);
		
		// getColumnIndex returns -1 for a missing column, so the cursor must contain
		// category_name, category_id and category_order.
		int indexName = cursor.getColumnIndex("category_name");
		int indexId = cursor.getColumnIndex("category_id");
		final int indexOrder = cursor.getColumnIndex("category_order");
		
		final long categoryId = cursor.getLong(indexId);
		final String categoryName = cursor.getString(indexName);
		final long categoryOrder = cursor.getLong(indexOrder);
		
		// this category can't be deleted
		if(categoryId == 102L){
			iv_delete.setEnabled(false);
			iv_delete.setImageResource(R.drawable.ic_delete_disabled_small);
		}else{
			iv_delete.setEnabled(true);
			iv_delete.setImageResource(R.drawable.ic_delete_small);
		}

		tv.setText(categoryName);

		iv_moveup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCategoryOperation.onModify
				(CategoryOperationEnum.MOVEUP, categoryId, categoryName, categoryOrder) ;
			}
		});
		iv_movedown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCategoryOperation.onModify
				(CategoryOperationEnum.MOVEDOWN, categoryId, categoryName, categoryOrder) ;
			}
		});
		
		// Tapping the name and tapping the rename icon both send RENAME.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCategoryOperation.onModify
				(CategoryOperationEnum.RENAME, categoryId, categoryName, categoryOrder) ;
			}
		});
		iv_rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCategoryOperation.onModify
				(CategoryOperationEnum.RENAME, categoryId, categoryName, categoryOrder) ;
			}
		});
		iv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCategoryOperation.onModify
				(CategoryOperationEnum.DELETE, categoryId, categoryName, categoryOrder) ;
			}
		});
	}
	

	/**
	 * categoryOrder arrives as read at bind time, so a new order only reaches the callback after
	 * the row is bound again.
	 */
	public interface CategoryModification{
		public void onModify(CategoryOperationEnum operation,long categoryId,
				String categoryName, long categoryOrder);
	}
}
