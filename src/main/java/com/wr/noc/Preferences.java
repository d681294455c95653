package com.wr.noc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings: the backend addresses that SendData and ServerUtilities read.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
