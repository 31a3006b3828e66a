/*
 * Shows the device call log, newest first, as a list. It queries CallLog.Calls ordered by date,
 * lets the activity manage the cursor's lifecycle, and binds each row's number and cached name
 * through CallCursorAdapter.
 */
package com.calvotec.android.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import com.calvotec.android.R;
import com.calvotec.android.adapter.CallCursorAdapter;

public class AdvanctWeiCallActivtiy extends ListActivity {
	
	private String sort = "DESC";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sort field is appended to "date ", so the order clause is "date DESC".
		Cursor cursor=getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date "+ sort);
		// The activity then deactivates, requeries and closes the cursor in step with its own
		// lifecycle.
		startManagingCursor(cursor);
		CallCursorAdapter adapter=new CallCursorAdapter(this, R.layout.contact_history_item, cursor, new String[]{android.provider.CallLog.Calls.NUMBER,android.provider.CallLog.Calls.CACHED_NAME}, new int[]{R.id.nickname_tv,R.id.calltime_tv});
		setListAdapter(adapter);
	}
	
	private void setListAdapter1(String where,String order){
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

}
