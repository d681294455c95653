package com.wr.noc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows one server's details on a phone-sized screen; on a large screen ServerListActivity shows
 * them beside the list instead.
 */
public class ServerDetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_detail);

		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString(ServerDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(ServerDetailFragment.ARG_ITEM_ID));
			ServerDetailFragment fragment = new ServerDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.server_detail_container, fragment).commit();
		}
	}
}
