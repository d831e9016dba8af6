/*
 * Exercises PipeProvider through the application's ContentResolver: the columns insert fills in by
 * itself, which URIs insert and query refuse, how an update on one row differs from one on the
 * table, and the counts delete returns. The insert and row helpers are shared; PipeServiceTest
 * also calls insert.
 */
package net.velvatec.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PipeProviderTest {

	Application app = RuntimeEnvironment.getApplication();
	ContentResolver cr = app.getContentResolver();

	/**
	 * Sets only to_who and content, so every other column comes from the provider; the returned
	 * URI ends in the new row's _id.
	 */
	static Uri insert(ContentResolver cr, String toWho, String content) {
		ContentValues v = new ContentValues();
		v.put("to_who", toWho);
		v.put("content", content);
		return cr.insert(PipeDefine.CONTENT_URI, v);
	}

	/**
	 * Reads a row back by _id through the table URI, since the row URI is refused for query; the
	 * test fails if nothing matches.
	 */
	Cursor row(Uri uri) {
		Cursor c = cr.query(PipeDefine.CONTENT_URI, MainActivity.PROJECTION, "_id = ?",
			new String[]{uri.getLastPathSegment()}, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void insertStoresBase64ContentTimesAndTagAndTicks() {
		Cursor c = row(insert(cr, "bob", "hello"));
		String content = c.getString(c.getColumnIndex("content"));
		long now = c.getLong(c.getColumnIndex("time_create"));
		assertEquals("aGVsbG8=", content);
		// time_execute and send_order both default to time_create.
		assertEquals(now, c.getLong(c.getColumnIndex("time_execute")));
		assertEquals(now, c.getLong(c.getColumnIndex("send_order")));
		// Expiry is 31 days later: 31 × 24 × 60 × 60 × 1000 = 2,678,400,000 ms after time_create.
		assertEquals(now + 31L * 24 * 60 * 60 * 1000, c.getLong(c.getColumnIndex("time_expire")));
		// The tag is the MD5 of to_who, the encoded content and time_create joined with no
		// separator.
		assertEquals(PipeProvider.getMD5("bob" + content + now), c.getString(c.getColumnIndex("msgtag")));
		// Each insert broadcasts HeartTick, which PipeService turns into an exchange.
		Intent tick = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("net.velvatec.pipe.HeartTick", tick.getAction());
	}

	@Test
	public void rowUriIsRefusedForInsertAndQuery() {
		Uri row = ContentUris.withAppendedId(PipeDefine.CONTENT_ID_URI_BASE, 1);
		assertThrows(IllegalArgumentException.class, () -> cr.insert(row, new ContentValues()));
		assertThrows(IllegalArgumentException.class, () -> cr.query(row, null, null, null, null));
	}

	@Test
	public void updateOnRowKeepsLockedColumnsAndOnTableAppliesAll() {
		Uri uri = insert(cr, "bob", "hi");
		Cursor c = row(uri);
		long created = c.getLong(c.getColumnIndex("time_create"));
		ContentValues v = new ContentValues();
		v.put("status", 1);
		v.put("content", "changed");
		v.put("time_create", 1L);
		// The update still counts one row although content and time_create are dropped; only
		// status changes.
		assertEquals(1, cr.update(uri, v, null, null));
		c = row(uri);
		assertEquals(1, c.getInt(c.getColumnIndex("status")));
		assertEquals("aGk=", c.getString(c.getColumnIndex("content")));
		assertEquals(created, c.getLong(c.getColumnIndex("time_create")));

		// The row update took the locked keys out of v.
		v.put("content", "changed");
		v.put("time_create", 1L);
		// With no selection the table update reaches every row, here the single one, and no column
		// is locked.
		assertEquals(1, cr.update(PipeDefine.CONTENT_URI, v, null, null));
		c = row(uri);
		assertEquals("changed", c.getString(c.getColumnIndex("content")));
		assertEquals(1L, c.getLong(c.getColumnIndex("time_create")));
	}

	@Test
	public void deleteOneRowThenTheTable() {
		Uri first = insert(cr, "bob", "one");
		insert(cr, "bob", "two");
		insert(cr, "ann", "three");
		// A row URI deletes just that row and returns 1.
		assertEquals(1, cr.delete(first, null, null));
		assertEquals(2, cr.query(PipeDefine.CONTENT_URI, null, null, null, null).getCount());
		assertEquals(1, cr.delete(PipeDefine.CONTENT_URI, "to_who = ?", new String[]{"ann"}));
		// Only one row was left, so a null selection deletes that one.
		assertEquals(1, cr.delete(PipeDefine.CONTENT_URI, null, null));
	}
}
