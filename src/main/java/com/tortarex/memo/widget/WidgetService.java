/*
 * Supplies the scrollable widget's list adapter: each bound intent gets a MemoViewsFactory built
 * with the application context.
 */
package com.tortarex.memo.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MemoViewsFactory(this.getApplicationContext(), intent);
	}

}
