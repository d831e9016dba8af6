package net.velvatec.pipe;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

/**
 * Lists every row of the pipe table through a CursorLoader on PipeDefine.CONTENT_URI; each row is
 * bound into the activity_main layout, which also serves as the row layout.
 */
public class MainActivity extends ListActivity
implements LoaderManager.LoaderCallbacks<Cursor> {
		
	SimpleCursorAdapter mAdapter;

	/**
	 * Every name here must be a key of the provider's projection map, otherwise the query builder
	 * rejects the column.
	 */
	static final String[] PROJECTION = new String[]{
		"_id",
		"dir",
		"status",
		"type",
		"to_who",
		"to_device",
		"content",
		"time_create",
		"time_execute",
		"time_expire",
		"send_order",
		"from_who",
		"from_device",
		"md5",
		"msgtag"};
	static final String SELECTION = null;
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Started before the loader so the service runs while the list is open.
		startService(new Intent(MainActivity.this, PipeService.class)); 
		
		// Must stay the same length and order as to_col: the adapter pairs them index by index, so
		// a column shifted here shows up in the wrong view.
		String [] from_col= new String[]{
			"_id",
			"dir",
			"status",
			"type",
			"to_who",
			"to_device",
			"content",
			"time_create",
			"time_execute",
			"time_expire",
			"send_order",
			"from_who",
			"from_device",
			"md5",
			"msgtag"};
	
		int [] to_col= new int[]{
			R.id._id,
			R.id.dir,
			R.id.status,
			R.id.type,
			R.id.to_who,
			R.id.to_device,
			R.id.content,
			R.id.time_create,
			R.id.time_execute,
			R.id.time_expire,
			R.id.send_order,
			R.id.from_who,
			R.id.from_device,
			R.id.md5,
			R.id.msgtag};
		// The cursor starts null and the list stays empty until onLoadFinished swaps in the first
		// result.
		mAdapter = new SimpleCursorAdapter(
			this,
			R.layout.activity_main,
			null,
			from_col,
			to_col,
			0);
		setListAdapter(mAdapter);

		LoaderManager lm = getLoaderManager();
		// Loader id 0 is the only loader; on a configuration change initLoader reuses the existing
		// one instead of querying again.
		lm.initLoader(0,null,this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
			// Only the settings item is handled here; any other id goes to the superclass.
			if (id == R.id.action_settings) {
				startActivity(new Intent(MainActivity.this, PipePreference.class));
				return true;
			}

			return super.onOptionsItemSelected(item);
		}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null sort order makes the provider fall back to "send_order DESC", so the newest
		// messages come first.
		Log.v("pipe_LoaderManager","CreateLoader");
		// This is called when a new Loader needs to be created.  This
		// activity only has one Loader with no arguments, so it is simple.
		return new CursorLoader(this, PipeDefine.CONTENT_URI, PROJECTION, SELECTION, null, null);
		}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.v("pipe_LoaderManager","LoadFinished");
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
		}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
		Log.v("pipe_LoaderManager","LoaderReset");
		}
	
}
