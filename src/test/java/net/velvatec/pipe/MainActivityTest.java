/*
 * Checks the main screen under Robolectric: two rows inserted through the provider appear in the
 * list with the higher send_order first and their content as stored, setting up the activity
 * starts PipeService, and the settings menu item opens PipePreference with its preferences.
 */
package net.velvatec.pipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsRowsNewestFirstStartsServiceAndOpensSettings() throws Exception {
		// Row i gets send_order i, so the second row has the higher order and the test expects it
		// at position 0.
		for (int i = 1; i <= 2; i++) {
			ContentValues v = new ContentValues();
			v.put("to_who", "who" + i);
			v.put("content", "text" + i);
			v.put("send_order", i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(PipeDefine.CONTENT_URI, v);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		// await runs the main looper until the adapter counts both rows, giving up after about 30
		// seconds, after which getView below fails.
		PipeServiceTest.await(() -> list.getAdapter().getCount() == 2);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("who2", ((TextView) newest.findViewById(R.id.to_who)).getText().toString());
		// The list shows content as the provider stores it, Base64-encoded on insert, so the plain
		// text never appears here.
		assertEquals("dGV4dDI=", ((TextView) newest.findViewById(R.id.content)).getText().toString());

		// The start was recorded while setup ran the activity's lifecycle.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(PipeService.class.getName(), service.getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// The intent the menu click recorded is fed to buildActivity, so PipePreference is created
		// the way the app would launch it.
		PreferenceScreen screen = Robolectric.buildActivity(PipePreference.class, settings).setup().get()
			.getPreferenceScreen();
		// Only the first and third keys are checked.
		assertEquals(3, screen.getPreferenceCount());
		assertEquals("hostport", screen.getPreference(0).getKey());
		assertEquals("passwd", screen.getPreference(2).getKey());
	}
}
