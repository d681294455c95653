/*
 * Shows the server list in a master-detail flow and keeps it in step with a background refresh.
 * onCreate builds the rows from the shared MasterDetailFlowContent.ITEMS and starts a refresh
 * through the AsyncTaskManager. Each task started records its name in operation, and
 * onTaskComplete uses that name to decide how to rebuild the list or react. A long press offers
 * edit and delete, a tap forwards the item id to the host activity through Callbacks, and while
 * resumed a "Refresh list" broadcast starts a new refresh.
 */
package com.wr.noc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.wr.noc.classes.Server;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;
import com.wr.noc.helpers.MasterDetailFlowContent;
import com.wr.noc.models.ServersDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServerListFragment extends ListFragment implements
		OnTaskCompleteListener {
	private boolean paused = false;
	/**
	 * Gates list rebuilding after a refresh; onTaskComplete sets it back to true after every
	 * completion.
	 */
	private boolean generateList = true;
	/**
	 * Name of the task started last; onTaskComplete reads it and clears it after a completion that
	 * was not cancelled.
	 */
	private String operation = "";
	/**
	 * Row chosen for deletion while its delete task runs; -1 means none is pending.
	 */
	private int selectedServerListPosition = -1;
	private AsyncTaskManager mAsyncTaskManager;
	private ArrayList<Server> servers;
	private List<HashMap<String, String>> aList;
	private ServersDataSource datasource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Keeps this fragment, its task manager and pending operation across configuration changes
		// instead of creating a fresh one.
		setRetainInstance(true);
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		// Hands the manager the object the activity retained across its last configuration change.
		mAsyncTaskManager.handleRetainedTask(
				getActivity().getLastNonConfigurationInstance());

		// The adapter is built first from the current ITEMS so rows show at once, before the
		// refresh started next completes.
		setServerListAdapter();
		getServersServices();
	}
	
	private SimpleAdapter adapter;

	/**
	 * Rebuilds aList and a new SimpleAdapter from ITEMS on every call, so row i always matches
	 * ITEMS.get(i); other methods rely on that to index ITEMS by list position.
	 */
	public void setServerListAdapter(){
		aList = new ArrayList<HashMap<String, String>>();
		
		for (int i = 0; i < MasterDetailFlowContent.ITEMS.size(); i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("txt", MasterDetailFlowContent.ITEMS.get(i).content);
			hm.put("cur", MasterDetailFlowContent.ITEMS.get(i).serverIP);
			// The drawable id is stored as text because SimpleAdapter binds strings; for an
			// ImageView it parses the text as a resource id.
			hm.put("flag", Integer.toString(MasterDetailFlowContent.ITEMS.get(i).serverStatusDrawable));
			aList.add(hm);
		}
		
		// from and to are matched pairwise, so "flag" fills R.id.flag, "txt" fills R.id.txt and
		// "cur" fills R.id.cur; keep both arrays in the same order.
		String[] from = { "flag", "txt", "cur" };
		
		int[] to = { R.id.flag, R.id.txt, R.id.cur };
	
		// Instantiating an adapter to store each items
		// R.layout.listview_layout defines the layout of each item
		adapter = new SimpleAdapter(getActivity().getBaseContext(), aList,
				R.layout.listview_layout, from, to);
	
		setListAdapter(adapter);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		// Lets a long press on any row open the context menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, 
		       ContextMenu.ContextMenuInfo menuInfo) {
		    super.onCreateContextMenu(menu, v, menuInfo);
		    MenuInflater inflater = getActivity().getMenuInflater();
		    inflater.inflate(R.menu.server_status_context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
	    // info.position is used straight as an ITEMS index, which holds because rows are built in
	    // ITEMS order.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
	    CommonFunctions.NewLog("i", "ServerListFragment onContextItemSelected Server ID: " + 
	    		MasterDetailFlowContent.ITEMS.get(info.position).id);
	    switch (menuItem.getItemId()) {
	    	case R.id.menu_edit:
	    		Intent i = new Intent(getActivity(), AddEditServer.class);
	    		// The id is kept as a string and parsed here, so a non-numeric id throws
	    		// NumberFormatException.
	    		i.putExtra("SERVER_ID", Long.parseLong(MasterDetailFlowContent.ITEMS.get(info.position).id));
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				break;
	    	case R.id.menu_delete:
	    		// Position and operation are saved before the task starts because onTaskComplete
	    		// needs both to drop the row once deletion finishes.
	    		selectedServerListPosition = info.position;
		    	operation = "DeleteServer";
		    	mAsyncTaskManager.setupTask(new Task(getResources(), getActivity(),
						getResources().getString(R.string.deleting), operation,
						Long.parseLong(MasterDetailFlowContent.ITEMS.get(info.position).id), ""));
	    		break;
	    	default: 
	    }
	    // Reports every menu item as handled, including unknown ones.
	    return true;
	}
	
	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// position indexes ITEMS because the rows mirror it one to one.
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks
				.onItemSelected(MasterDetailFlowContent.ITEMS.get(position).id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * On INVALID_POSITION unchecks the previously activated row; otherwise checks the new one, and
	 * single choice mode unchecks the old row itself.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Works because SimpleAdapter extends BaseAdapter; another adapter type here would throw
	 * ClassCastException.
	 */
	public void notifyDataSetChanged() {
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Closes any earlier data source before replacing it, then empties the servers table before
	 * the refresh task starts, so a later getAllServers reads only rows written after this point.
	 */
	public void getServersServices() {
		if (datasource != null) {
			datasource.close();
		}
		datasource = new ServersDataSource(getActivity());
		datasource.open();
		datasource.emptyServersTable();
		operation = "GetServersServices";
		mAsyncTaskManager.setupTask(new Task(getResources(), getActivity(),
				getResources().getString(R.string.refreshing), operation));
	}
	
	/**
	 * Dispatches on operation; a cancelled task skips all handling and leaves operation unchanged,
	 * while generateList is reset either way.
	 */
	@Override
	public void onTaskComplete(Task task) {
		CommonFunctions.NewLog("i", "ServerListFragment onTaskComplete");
		if (task.isCancelled() == false) {
			if (operation.equals("logout")) {
				this.getActivity().finish();
				Intent i = new Intent(getActivity(), Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				this.getActivity().startActivity(i);
			} else if (operation.equals("GetSevers")) {
				CommonFunctions.NewLog("i", "ServerListFragment onTaskComplete else");
				try {
					task.get();
				} catch (Exception e) {
					CommonFunctions.NewLog("e", "ServersStatus onTaskComplete error: " + e.toString());
				}
				// An empty result leaves the previously shown list untouched, because rebuilding
				// happens only when at least one server came back.
				servers = datasource.getAllServers();
				if (servers.size() > 0) {
					if (generateList) {
						MasterDetailFlowContent.setContext(servers);
						CommonFunctions.NewLog("i", "ServerListFragment onTaskComplete else 1");
						setServerListAdapter();
						notifyDataSetChanged();
					}
				}
			} else if (operation.equals("DeleteServer")) {
				if(selectedServerListPosition > -1){
					// Removing from ITEMS shifts later entries down by one, and the adapter is
					// rebuilt so positions match ITEMS again.
					MasterDetailFlowContent.ITEMS.remove(selectedServerListPosition);
					MasterDetailFlowContent.ITEM_MAP.remove(Integer.valueOf(selectedServerListPosition));
					setServerListAdapter();
					notifyDataSetChanged();
					selectedServerListPosition = -1;
				}
			} else if (operation.equals("GetServersServices")) {
				CommonFunctions.NewLog("i", "ServerListFragment onTaskComplete else GetServersServices");
				// Stays false when get throws, so a failed refresh never opens the add-server
				// screen.
				Boolean refreshed = false;
				try {
					refreshed = task.get();
				} catch (Exception e) {
					CommonFunctions.NewLog("e", "ServersStatus onTaskComplete error GetServersServices: " + e.toString());
				}
				servers = datasource.getAllServers();
				if (servers.size() > 0) {
					if (generateList) {
						MasterDetailFlowContent.setContext(servers);
						CommonFunctions.NewLog("i", "ServerListFragment onTaskComplete else 1 GetServersServices");
						setServerListAdapter();
						notifyDataSetChanged();
					}
				} else if(servers.size() < 1 && refreshed){
					Intent i = new Intent(getActivity(), AddEditServer.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			} else {
				CommonFunctions.NewLog("e", "UNKOWN OPERATION");			}
			
			operation = "";
		}
		generateList = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and unregistered in onPause, so calls stay paired and
		// broadcasts arriving while paused are not seen.
		getActivity().registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mMessageReceiver);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent){
	    	if (intent.getStringExtra("MESSAGE").equals("Refresh list")) {
	    		// This read is replaced when the refresh started next completes and reloads
	    		// servers.
	    		servers = datasource.getAllServers();
	    		getServersServices();
	    	}
	    }
	};

}
