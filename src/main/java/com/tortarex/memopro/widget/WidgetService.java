/*
 * Supplies scrollable widget list rows by handing each bound intent to a new MemoViewsFactory.
 */
package com.tortarex.memopro.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new MemoViewsFactory(this.getApplicationContext(), intent);
	}
}
