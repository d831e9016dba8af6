package net.velvatec.pipe;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the server's host:port, the user's name and password, kept in the default
 * shared preferences where PipeService reads them.
 */
public class PipePreference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
}
