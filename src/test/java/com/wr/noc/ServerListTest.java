package com.wr.noc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.wr.noc.api.SendData;
import com.wr.noc.controllers.ServersController;
import com.wr.noc.models.DatabaseHelper;
import com.wr.noc.models.ServersDataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest extends AppTestBase {

	/** Something listening on svn's port, and an echo server for custom checks. */
	private static ServerSocket svn;
	/**
	 * Bound to port 0 so the system picks a free port, which tests read back through getLocalPort.
	 */
	private static ServerSocket echo;

	@BeforeClass
	public static void listen() throws Exception {
		// A failed bind is ignored and leaves svn null, so svn checks then depend on whatever
		// already holds that port.
		try {
			svn = new ServerSocket(3690, 50, InetAddress.getByName("127.0.0.1"));
		} catch (Exception alreadyListening) {
		}
		echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time: it reads up to 100 bytes, waiting at most 500 ms, and
		// replies "hello " plus what it read, so "ping" gets "hello ping". At end of stream read
		// is -1, Math.max turns that into 0, and the reply is just "hello ". A timeout throws, and
		// the socket closes without any reply.
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = echo.accept()) {
					socket.setSoTimeout(500);
					byte[] buffer = new byte[100];
					InputStream in = socket.getInputStream();
					int read = in.read(buffer);
					OutputStream out = socket.getOutputStream();
					out.write(("hello " + new String(buffer, 0, Math.max(read, 0))).getBytes());
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread, so the endless accept loop cannot keep the JVM alive after the tests
		// end.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Waits for both the expected row count and the closed dialog, so later steps cannot race the
	 * load.
	 */
	private ServerListFragment openList(int servers) throws Exception {
		ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		ServerListFragment list = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list);
		waitUntil(() -> list.getListAdapter().getCount() == servers && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	private View row(ServerListFragment list, int position) {
		// A null convertView makes the adapter build a new row from its current data, instead of
		// reusing a stale view.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private int imageOf(View view) {
		// Returns the resource id the ImageView's drawable was created from, which lets tests
		// compare status icons by resource.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private ViewGroup openDetail(ServerListFragment list, int position) throws Exception {
		// On a normal screen the click starts ServerDetailActivity. The helper checks that, then
		// builds the activity from that intent and returns its container.
		list.getListView().performItemClick(null, position, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(ServerDetailActivity.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(ServerDetailActivity.class, detail).setup().get().findViewById(R.id.server_detail_container);
	}

	@Test
	public void listShowsEachServerWithItsStatusAndRefreshes() throws Exception {
		loggedIn();
		// svn is up and ftp is down, which makes the three servers all up, mixed and all down,
		// mapped to green, yellow and red.
		addServer("all up", "127.0.0.1", "svn", true);
		addServer("some down", "127.0.0.1", "svn|ftp", true);
		addServer("all down", "127.0.0.1", "ftp", true);

		ServerListFragment list = openList(3);

		assertEquals("all up", ((TextView) row(list, 0).findViewById(R.id.txt)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) row(list, 0).findViewById(R.id.cur)).getText().toString());
		assertEquals(R.drawable.ic_server_status_green, imageOf(row(list, 0).findViewById(R.id.flag)));
		assertEquals(R.drawable.ic_server_status_yellow, imageOf(row(list, 1).findViewById(R.id.flag)));
		assertEquals(R.drawable.ic_server_status_red, imageOf(row(list, 2).findViewById(R.id.flag)));

		addServer("fourth", "127.0.0.1", "ping", true);
		// The refresh item must pick up the fourth server, which was added after the first load.
		shadowOf(list.getActivity()).clickMenuItem(R.id.menuRefreshServersList);
		waitUntil(() -> list.getListAdapter().getCount() == 4);
	}

	@Test
	public void emptyListOpensTheServerFormUnlessTheRefreshFailed() throws Exception {
		loggedIn();
		// The original URL is kept so it can be restored for the second half of the test.
		String url = PreferenceManager.getDefaultSharedPreferences(app).getString("server_url", "");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:1/ajax.php").commit();
		Robolectric.buildActivity(ServerListActivity.class).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Once the refresh fails, an empty list must not open the form.
		assertNull(shadowOf(app).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", url).commit();
		Robolectric.buildActivity(ServerListActivity.class).setup();

		// With a working URL and still no servers, the list opens AddEditServer by itself.
		assertEquals(AddEditServer.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void detailShowsTheServerAndEachService() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "svn|ftp", true);
		ServerListFragment list = openList(1);

		ViewGroup detail = openDetail(list, 0);

		assertEquals("box", ((TextView) detail.findViewById(R.id.serverDetail)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) detail.findViewById(R.id.serverIPTextView)).getText().toString());
		assertEquals(String.valueOf(id), ((TextView) detail.findViewById(R.id.serverIDTextView)).getText().toString());
		// "1/2" means one of the two services is online: svn is up and ftp is down.
		assertEquals("1/2", ((TextView) detail.findViewById(R.id.textOnlineProtocols)).getText().toString());
		assertEquals(R.drawable.ic_server_status_yellow, imageOf(detail.findViewById(R.id.serverStatusImageView)));
		ViewGroup columns = detail.findViewById(R.id.serverServicesList);
		// There are eight columns even though the server has two services. In each column, child 0
		// holds the title, child 2 the status image, and child 3 a time cell that reads like "12
		// s".
		assertEquals(8, columns.getChildCount());
		ViewGroup ftp = (ViewGroup) columns.getChildAt(0);
		assertEquals("FTP", ((TextView) ((ViewGroup) ftp.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(R.drawable.ic_server_status_red, imageOf(ftp.getChildAt(2)));
		assertTrue(((TextView) ((ViewGroup) ftp.getChildAt(3)).getChildAt(1)).getText().toString().matches("\\d+ s"));
		// The last addServer argument is true here and false in the next test, and it decides
		// whether real CPU figures or the "Setup" link are shown.
		assertNotEquals("Setup", ((TextView) detail.findViewById(R.id.textCPULast1Min)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.textUsedRam)).getText().toString().endsWith("%"));

		detail.findViewById(R.id.editServerImageButton).performClick();
		// The edit button passes the server's id as SERVER_ID.
		assertEquals(id, shadowOf(app).getNextStartedActivity().getLongExtra("SERVER_ID", 0));
	}

	@Test
	public void detailWithoutResourceFiguresLinksToTheResourceMonitor() throws Exception {
		loggedIn();
		addServer("off", "127.0.0.1", "svn", false);
		ServerListFragment list = openList(1);

		ViewGroup detail = openDetail(list, 0);

		TextView cpu = detail.findViewById(R.id.textCPULast1Min);
		assertEquals("Setup", cpu.getText().toString());
		cpu.performClick();
		assertEquals("https://status.example/server-resource-monitor", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsTheDetailBesideTheListWithItsMenu() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "svn", true);
		ServerListFragment list = openList(1);
		ServerListActivity activity = (ServerListActivity) list.getActivity();

		// A MenuBuilder stands in for the real options menu, so item visibility can be read before
		// and after a server is picked.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.editServer).isVisible());

		list.getListView().performItemClick(null, 0, 0);
		// Idling the main looper lets the pending fragment change commit before the views are
		// inspected.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("box", ((TextView) activity.findViewById(R.id.serverDetail)).getText().toString());
		assertTrue(menu.findItem(R.id.editServer).isVisible());
		assertTrue(menu.findItem(R.id.protocolBuilder).isVisible());
		shadowOf(activity).clickMenuItem(R.id.editServer);
		assertEquals(id, shadowOf(app).getNextStartedActivity().getLongExtra("SERVER_ID", 0));
		shadowOf(activity).clickMenuItem(R.id.protocolBuilder);
		Intent builder = shadowOf(app).getNextStartedActivity();
		assertEquals(AddEditCustomProtocol.class.getName(), builder.getComponent().getClassName());
		assertEquals(id, builder.getLongExtra("SERVER_ID", 0));
	}

	@Test
	public void addedServerShowsInTheReopenedList() throws Exception {
		loggedIn();
		ActivityController<ServerListActivity> controller = Robolectric.buildActivity(ServerListActivity.class).setup();
		ServerListFragment list = (ServerListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.server_list);
		// An empty list has already opened the form, so nextStarted supplies the intent to build
		// it from.
		AddEditServer form = Robolectric.buildActivity(AddEditServer.class, nextStarted()).setup().get();
		((EditText) form.findViewById(R.id.serverTitleField)).setText("web");
		((EditText) form.findViewById(R.id.serverDomainField)).setText("127.0.0.1");
		((Spinner) form.findViewById(R.id.timeIntervalSpinner)).setSelection(3);
		((CheckBox) form.findViewById(R.id.subversionCheckBox)).setChecked(true);

		form.findViewById(R.id.saveButton).performClick();

		Intent reopened = nextStarted();
		assertTrue(reopened.getBooleanExtra("REFRESH", false));
		// Pausing and then delivering the REFRESH intent through newIntent reproduces returning to
		// the list activity that is already open.
		controller.pause().newIntent(reopened).resume();
		waitUntil(() -> list.getListAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("web", ((TextView) row(list, 0).findViewById(R.id.txt)).getText().toString());
		assertEquals(R.drawable.ic_server_status_green, imageOf(row(list, 0).findViewById(R.id.flag)));
	}

	@Test
	public void editingFillsTheFormFromTheStoredServerAndSavesTheChange() throws Exception {
		loggedIn();
		long id = addServer("old", "127.0.0.1", "svn|ping", true);
		new ServersController(app).GetServersServices();

		AddEditServer form = Robolectric.buildActivity(AddEditServer.class,
				new Intent(app, AddEditServer.class).putExtra("SERVER_ID", id)).setup().get();

		assertEquals("old", ((EditText) form.findViewById(R.id.serverTitleField)).getText().toString());
		// The form shows "5 Minutes", and after saving the backend stores 300.0, which is 5 × 60
		// seconds.
		assertEquals("5 Minutes", ((Spinner) form.findViewById(R.id.timeIntervalSpinner)).getSelectedItem().toString());
		assertTrue(((CheckBox) form.findViewById(R.id.subversionCheckBox)).isChecked());
		assertTrue(((CheckBox) form.findViewById(R.id.pingCheckBox)).isChecked());
		assertFalse(((CheckBox) form.findViewById(R.id.fTPCheckBox)).isChecked());
		assertTrue(((CheckBox) form.findViewById(R.id.enabledCheckBox)).isChecked());

		((EditText) form.findViewById(R.id.serverTitleField)).setText("new");
		form.findViewById(R.id.saveButton).performClick();
		// Takes the intent the save started, so later checks do not see it.
		nextStarted();

		ServersDataSource servers = new ServersDataSource(app);
		servers.open();
		// Empties the local table and fetches again, so the title and interval come from the
		// backend, not from the form's local write.
		servers.emptyServersTable();
		new ServersController(app).GetServersServices();
		assertEquals("new", servers.getByServerId(String.valueOf(id)).getTitle());
		assertEquals(300.0, servers.getByServerId(String.valueOf(id)).getFetch_interval(), 0);
	}

	@Test
	public void deletedServerLeavesTheListAndTheBackend() throws Exception {
		loggedIn();
		addServer("first", "127.0.0.1", "svn", true);
		addServer("second", "127.0.0.1", "svn", true);
		ServerListFragment list = openList(2);
		View firstRow = row(list, 0);

		// This menu item supplies an AdapterContextMenuInfo for position 0, as a long-press on the
		// first row would.
		list.onContextItemSelected(new RoboMenuItem(R.id.menu_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(firstRow, 0, 0);
			}
		});

		waitUntil(() -> list.getListAdapter().getCount() == 1);
		assertEquals("second", ((TextView) row(list, 0).findViewById(R.id.txt)).getText().toString());
		// Asks the backend directly, to show the deletion reached it and not only the local list.
		JSONArray left = new JSONArray(SendData.SendDataToServer("user", "get_server_services", "x=1", app));
		assertEquals(1, left.length());
		assertEquals("second", left.getJSONObject(0).getString("title"));
	}

	@Test
	public void customCheckIsTestedSavedAndReopenedFromItsGearButton() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "svn", true);
		AddEditCustomProtocol form = Robolectric.buildActivity(AddEditCustomProtocol.class,
				new Intent(app, AddEditCustomProtocol.class).putExtra("SERVER_ID", id)).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) form.findViewById(R.id.ruleTitleField)).setText("echo");
		((EditText) form.findViewById(R.id.portField)).setText(String.valueOf(echo.getLocalPort()));
		// Clicking the checkbox enables data analysis. The "ping" sent to the echo server returns
		// "hello ping", which the pattern "hel+o ping" matches.
		form.findViewById(R.id.analyseDataCheckBox).performClick();
		((EditText) form.findViewById(R.id.sendField)).setText("ping");
		((EditText) form.findViewById(R.id.regularExpressionField)).setText("hel+o ping");
		((EditText) form.findViewById(R.id.textOnMatchField)).setText("echo answered");

		form.findViewById(R.id.testConnectionButton).performClick();

		// The latest alert stops being the ProgressDialog once the test result dialog replaces it.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String reply = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(reply, reply.contains("echo answered"));
		assertTrue(reply, reply.contains("hello ping"));

		form.findViewById(R.id.saveButton).performClick();
		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Only the custom check's column has an ImageButton as the second child of its header; the
		// loop keeps the last one it finds.
		ViewGroup columns = openDetail(openList(1), 0).findViewById(R.id.serverServicesList);
		ImageButton gear = null;
		for (int i = 0; i < columns.getChildCount(); i++) {
			View button = ((ViewGroup) ((ViewGroup) columns.getChildAt(i)).getChildAt(0)).getChildAt(1);
			if (button instanceof ImageButton) {
				gear = (ImageButton) button;
			}
		}
		gear.performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		// Custom checks are identified by a SERVICE_ID that starts with "custom_".
		assertTrue(edit.getStringExtra("SERVICE_ID").startsWith("custom_"));
		AddEditCustomProtocol reopened = Robolectric.buildActivity(AddEditCustomProtocol.class, edit).setup().get();
		// The reopened form fills its fields asynchronously, so this waits for the title before
		// checking the others.
		waitUntil(() -> "echo".equals(((EditText) reopened.findViewById(R.id.ruleTitleField)).getText().toString()));
		assertEquals(String.valueOf(echo.getLocalPort()), ((EditText) reopened.findViewById(R.id.portField)).getText().toString());
		assertTrue(((CheckBox) reopened.findViewById(R.id.analyseDataCheckBox)).isChecked());
	}

	@Test
	public void customCheckSaveSurvivesARecreatedForm() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "svn", true);
		ActivityController<AddEditCustomProtocol> controller = Robolectric.buildActivity(AddEditCustomProtocol.class,
				new Intent(app, AddEditCustomProtocol.class).putExtra("SERVER_ID", id)).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) controller.get().findViewById(R.id.ruleTitleField)).setText("echo");
		((EditText) controller.get().findViewById(R.id.portField)).setText(String.valueOf(echo.getLocalPort()));

		controller.get().findViewById(R.id.saveButton).performClick();
		// Recreating the form right after the save must not lose the save's result, so the list
		// still gets started.
		controller.recreate();

		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void savesRefusedByTheBackendStayOnTheirFormWithItsMessage() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "svn", true);
		new ServersController(app).GetServersServices();
		AddEditServer form = Robolectric.buildActivity(AddEditServer.class,
				new Intent(app, AddEditServer.class).putExtra("SERVER_ID", id)).setup().get();
		AddEditCustomProtocol check = Robolectric.buildActivity(AddEditCustomProtocol.class,
				new Intent(app, AddEditCustomProtocol.class).putExtra("SERVER_ID", id)).setup().get();
		// Both forms are opened while the server still exists, and then it is deleted on the
		// backend, so both saves are refused.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		new ServersController(app).DeleteServer(id);

		form.findViewById(R.id.saveButton).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		check.findViewById(R.id.saveButton).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() == 2);

		// Both refusals are shown as toasts, and neither form starts another activity.
		assertEquals("Unknown server", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void listMenuLinksAndShare() throws Exception {
		loggedIn();
		addServer("box", "127.0.0.1", "svn", true);
		ServerListActivity activity = (ServerListActivity) openList(1).getActivity();
		// Each entry pairs an R.id field name with the URL its menu item should open; the id is
		// looked up by reflection.
		String[][] links = { { "rateApp", "https://play.google.com/store/apps/details?id=com.wr.noc" },
				{ "fbPage", "https://www.facebook.com/ExampleApp" }, { "twitterPage", "https://twitter.com/ExampleApp" },
				{ "googlePlusPage", "https://plus.google.com/+ExampleApp" }, { "contactUsAndSupport", "https://status.example/#contact" } };

		for (String[] link : links) {
			shadowOf(activity).clickMenuItem(R.id.class.getField(link[0]).getInt(null));
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link[1], intent.getDataString());
		}
		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		assertEquals(Preferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menuAddEditServers);
		assertEquals(AddEditServer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_item_share).getActionProvider() instanceof ShareActionProvider);
		// The share intent is read from the chooser model under the provider's default history
		// file, which is where ShareActionProvider keeps it.
		Intent share = android.widget.ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals("text/plain", share.getType());
		assertEquals(app.getString(R.string.app_share_text) + " https://play.google.com/store/apps/details?id=com.wr.noc",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void calculatedDetailsAreStored() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "svn|ftp", true);

		// Computes and stores details for this server id only; the queries below read the stored
		// rows back.
		new ServersController(app).GetServerDetailsList("id=" + id);

		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor details = db.rawQuery("SELECT title, services_total, services_down FROM server_details WHERE server_id = ?", new String[] { String.valueOf(id) });
		assertTrue(details.moveToFirst());
		assertEquals("box", details.getString(0));
		// Two services in total and one down, because ftp fails and svn answers.
		assertEquals(2, details.getInt(1));
		assertEquals(1, details.getInt(2));
		Cursor services = db.rawQuery("SELECT service_type, enabled FROM server_details_services WHERE server_id = ? ORDER BY service_type", new String[] { String.valueOf(id) });
		// Eight service rows are stored, matching the eight detail columns, although only two
		// services were set on this server.
		assertEquals(8, services.getCount());
	}
}
