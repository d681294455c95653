package com.wr.noc;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.plus.PlusOneButton;
import com.wr.noc.classes.Global;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;

/**
 * An activity representing a list of Servers. In single-pane mode, touching
 * an item leads to a {@link ServerDetailActivity} representing item details.
 * In two-pane mode, the activity presents the list of items and item details
 * side-by-side.
 * <p>
 * The list of items is a {@link ServerListFragment} and the item details
 * (if present) is a {@link ServerDetailFragment}.
 * <p>
 * This activity also implements the required {@link ServerListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class ServerListActivity extends FragmentActivity implements ServerListFragment.Callbacks, OnTaskCompleteListener {

	/**
	 * Names the task started from the menu. onTaskComplete checks it to decide what to do next,
	 * then resets it.
	 */
	private String operation = "";

	private AsyncTaskManager mAsyncTaskManager;
	private Bundle bundleExtras;

	/**whether or not the activity is in two-pane mode. */
	private boolean mTwoPane;

	// Shown once a server is selected in two-pane mode
	private MenuItem editServer;
	private MenuItem protocolBuilderMenuItem;

	private String selectedServerID;

	private PlusOneButton mPlusOneButton;

	/**
	define ShareActionProvider object
	*/
	private ShareActionProvider mShareActionProvider;

	ClipData.Item protocolBuilder;

	// Code to identify the PlusOne interaction
    private static final int PLUS_ONE_REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_list);

		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
		CommonFunctions.NewLog("i", "ServerListActivity onCreate");

		// With no session ID, Login is started. This activity is neither finished nor stopped, so
		// the rest of onCreate still runs.
		if (Global.PHPSESSID.length() == 0) {
			Intent i = new Intent(this, Login.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		if (savedInstanceState != null) {
			operation = savedInstanceState.getString("operation");
		}

		// Reattaches a task kept across a configuration change so its progress and completion
		// still reach this activity.
		mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());

		// The detail container exists only in two-pane layouts, so its presence alone selects
		// two-pane mode.
		if (findViewById(R.id.server_detail_container) != null) {
			// The detail container view is present only in the two-pane
			// layouts. If this view is present, then the activity should
			// be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list))
					.setActivateOnItemClick(true);
		}
	}

	/**
	 * Callback method from {@link ServerListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// editServer and protocolBuilderMenuItem are assigned in onCreateOptionsMenu. This branch
		// expects the menu to have been created first.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			editServer.setVisible(true);
			protocolBuilderMenuItem.setVisible(true);

			// Kept for the protocolBuilder and editServer menu actions, which parse it as a long.
			// It is set only here, in two-pane mode.
			selectedServerID = id;

			Bundle arguments = new Bundle();
			arguments.putString(ServerDetailFragment.ARG_ITEM_ID, id);
			ServerDetailFragment fragment = new ServerDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.server_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, ServerDetailActivity.class);
			detailIntent.putExtra(ServerDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	}

	/**
	keep the latest intent so that getIntent().getExtras() in onResume sees its extras
	*/
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    	setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		CommonFunctions.NewLog("i", "ServerListActivity onResume");
		try {
			// Done in every onResume so the button state refreshes. Failures are only logged and
			// do not stop the resume.
			mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=com.wr.noc", PLUS_ONE_REQUEST_CODE);
		} catch (Exception e) {
			CommonFunctions.NewLog("e", "ServerListActivity onResume plus one initialize: " + e.toString());
		}

		bundleExtras = getIntent().getExtras();

		if (bundleExtras != null) {
			CommonFunctions.NewLog("i", "ServerListActivity onResume bundleExtras");
			// REFRESH reloads the server list once. The extra is removed so later resumes with the
			// same intent do not reload again.
			if (bundleExtras.getBoolean("REFRESH")) {
				CommonFunctions.NewLog("i", "ServerListActivity onResume bundleExtras REFRESH");
				((ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list)).getServersServices();
				getIntent().removeExtra("REFRESH");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_server_status, menu);


		/**
		Locate MenuItem with ShareActionProvider
		*/
		MenuItem item = menu.findItem(R.id.menu_item_share);

		/**
		Fetch and store ShareActionProvider
		*/
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();


		// Built from the running package name so the shared link matches the installed app.
		String GooglePlayStoreLink=	 "https://play.google.com/store/apps/details?id="
				+ this.getPackageName();
		final String mimeType = "text/plain";
		final String title = getResources().getString(R.string.app_share_text) + " "+GooglePlayStoreLink;

		Intent shareIntent = ShareCompat.IntentBuilder.from(this)
				.setType(mimeType)
				.setText(title).getIntent();



		mShareActionProvider.setShareIntent(shareIntent);

		// Stored so onItemSelected can show these items once a server is picked in two-pane mode.
		editServer = menu.findItem(R.id.editServer);
		protocolBuilderMenuItem = menu.findItem(R.id.protocolBuilder);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menuSettings:
			Intent i = new Intent(this, Preferences.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			break;
		case R.id.menuRefreshServersList:
			((ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list)).getServersServices();
			break;
		case R.id.menuAddEditServers:
			Intent addEditServerPage = new Intent(this, AddEditServer.class);
			addEditServerPage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(addEditServerPage);
			break;
		case R.id.menuLogout:
			// The field is set before the task starts so onTaskComplete knows this was a logout.
			operation = "logout";
			mAsyncTaskManager.setupTask(new Task(getResources(), this, getResources().getString(R.string.logging_out),
					operation, 0L, ""));
			break;
		case R.id.rateApp:
			Intent intentRateApp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.wr.noc"));
			startActivity(intentRateApp);
			break;
		case R.id.fbPage:
			Intent intentFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleApp"));
			startActivity(intentFacebook);
			break;
		case R.id.twitterPage:
			Intent intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApp"));
			startActivity(intentTwitter);
			break;
		case R.id.googlePlusPage:
			Intent intentGooglePlus = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleApp"));
			startActivity(intentGooglePlus);
			break;
		case R.id.contactUsAndSupport:
			Intent intentContactUs = new Intent(Intent.ACTION_VIEW, Uri.parse("https://status.example/#contact"));
			startActivity(intentContactUs);
			break;
		case R.id.protocolBuilder:

			Intent protocolBuilderPage = new Intent(this, AddEditCustomProtocol.class);
			// Needs a server selected in two-pane mode. Otherwise selectedServerID is null and
			// Long.parseLong throws NumberFormatException.
			protocolBuilderPage.putExtra("SERVER_ID", Long.parseLong(selectedServerID));
			protocolBuilderPage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(protocolBuilderPage);
			break;

		case R.id.editServer:

			Intent intent = new Intent(this, AddEditServer.class);
			intent.putExtra("SERVER_ID", Long.parseLong(selectedServerID));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		}

		// The superclass is called even for handled items, so its return value is what reaches the
		// framework.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mAsyncTaskManager.retainTask();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("operation", operation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTaskComplete(Task task) {
		// A cancelled task leaves operation as it was and does not log the user out.
		if (!task.isCancelled()) {
			if (operation.equals("logout")) {
				// This list is finished before Login starts, so going back from Login does not
				// return here.
				this.finish();
				Intent i = new Intent(this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}

			operation = "";
		}
	}

    @Override
    public void onStart() {
       super.onStart();

       // activityStart here is paired with activityStop in onStop so each visible period is
       // tracked once.
       EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
       super.onStop();

       EasyTracker.getInstance(this).activityStop(this);
    }
}
