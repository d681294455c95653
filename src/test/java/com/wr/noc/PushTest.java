/*
 * Tests the app's push handling by driving GCMIntentService directly inside a Robolectric app.
 * push() creates a fresh service and hands it an intent whose "message" extra holds JSON text, and
 * notifications() reads back what the shadow NotificationManager recorded. The registration tests
 * follow the start intents that GCMRegistrar queues into the service, then poll the test backend.
 * The status and sync tests depend on servers seeded through the base class's helpers, and results
 * that arrive later are polled with waitUntil instead of being asserted at once.
 */
package com.wr.noc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.wr.noc.api.ServerUtilities;
import com.wr.noc.controllers.ServersController;
import com.wr.noc.models.ServersDataSource;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

	/**
	 * Each call builds and runs onCreate on a new instance, so two pushes never share a service
	 * object.
	 */
	private GCMIntentService service() {
		return Robolectric.buildService(GCMIntentService.class).create().get();
	}

	/**
	 * Any object works because only its toString reaches the service; a JSONObject gives its JSON
	 * text, which is read back from the "message" extra.
	 */
	private void push(Object message) throws Exception {
		service().onMessage(app, new Intent().putExtra("message", message.toString()));
	}

	/**
	 * Returns every notification posted in this test so far, including those from earlier pushes,
	 * so counts are cumulative.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registrationReachesTheBackendAndUnregistrationRemovesIt() throws Exception {
		String email = loggedIn();
		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		// register() only queues a start intent; building the service from getNextStartedService
		// and calling startCommand is what actually runs it, as the platform would.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// The server-side flag is awaited before the id is read, so the id is not read before
		// registration has finished.
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		String regId = GCMRegistrar.getRegistrationId(app);
		waitUntil(() -> backend.devices.containsKey(regId));
		assertEquals(email, backend.devices.get(regId));

		GCMRegistrar.unregister(app);
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);

		// Clearing the local id and removing the backend entry can finish at different moments, so
		// both are polled together.
		waitUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty() && !backend.devices.containsKey(regId));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void aRegistrationThatCannotBeSentIsNotTakenAsDone() {
		// Points the app's server setting at an address where sending is expected to fail.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_ip", "127.0.0.1:1030").commit();

		Thread.currentThread().interrupt(); // ends the retries' back-off at the first wait
		try {
			assertFalse(ServerUtilities.register(app, "device-1"));
		} finally {
			// Clears the interrupt flag in the finally block so it cannot leak into later code on
			// this thread, even when the assertion fails.
			Thread.interrupted();
		}
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void syncPushReloadsTheOpenList() throws Exception {
		loggedIn();
		addServer("first", "127.0.0.1", "ping", true);
		ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		ServerListFragment list = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list);
		// Waiting for the first load and its dialog to finish means the second server can only
		// appear through the reload the sync push triggers.
		waitUntil(() -> list.getListAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		addServer("second", "127.0.0.1", "ping", true);

		push(new JSONObject().put("timestamp", "1").put("sync", "sync_servers"));

		waitUntil(() -> list.getListAdapter().getCount() == 2);
	}

	@Test
	public void customNotificationOpensItsUrlOrTheList() throws Exception {
		push(new JSONObject().put("custom_notification", new JSONObject().put("title", "Maintenance").put("message", "Tonight").put("url", "https://status.example/news")));
		push(new JSONObject().put("custom_notification", new JSONObject().put("message", "Plain")));

		assertEquals(2, notifications().size());
		for (Notification notification : notifications()) {
			Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
			// The notification is picked out by its title; the push without a title falls back to
			// the custom_notification string and opens the server list, because it has no URL.
			if ("Maintenance".equals(shadowOf(notification).getContentTitle())) {
				assertEquals("https://status.example/news", opens.getDataString());
			} else {
				assertEquals(app.getString(R.string.custom_notification), shadowOf(notification).getContentTitle());
				assertEquals(ServerListActivity.class.getName(), opens.getComponent().getClassName());
			}
		}
	}

	@Test
	public void statusPushForAKnownServerNotifies() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "ftp", true);
		// Fetches the servers into the local store so the pushed server_id is known; the next test
		// skips this step.
		new ServersController(app).GetServersServices();

		push(new JSONObject().put("server_id", String.valueOf(id)).put("server_status", "0").put("service_title", "FTP"));

		waitUntil(() -> notifications().size() == 1);
		// With server_status "0" the title is the service title followed by service_down, and the
		// text also starts with the server title, for example "box FTP …".
		assertEquals("FTP " + app.getString(R.string.service_down), shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("box FTP " + app.getString(R.string.service_down), shadowOf(notifications().get(0)).getContentText());
	}

	@Test
	public void statusPushForAnUnknownServerRefreshesTheServers() throws Exception {
		loggedIn();
		long id = addServer("box", "127.0.0.1", "ftp", true);
		ServersDataSource servers = new ServersDataSource(app);
		servers.open();

		// The local store was never filled here, so the service treats the id as unknown and
		// refreshes the servers instead of posting a notification.
		push(new JSONObject().put("server_id", String.valueOf(id)).put("server_status", "1").put("service_title", "FTP"));

		// The lookup returns an id of 0 until the row is stored, so this waits for the refresh to
		// land.
		waitUntil(() -> servers.getByServerId(String.valueOf(id)).getId() != 0);
		assertEquals("box", servers.getByServerId(String.valueOf(id)).getTitle());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void deletedMessagesAndErrorsAreBroadcast() {
		GCMIntentService service = service();

		service.onDeletedMessages(app, 3);
		service.onError(app, "ACCOUNT_MISSING");

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Only the last two broadcasts are checked, in call order, because earlier broadcasts from
		// other components may also be in the list.
		assertEquals(app.getString(R.string.gcm_deleted, 3), broadcasts.get(broadcasts.size() - 2).getStringExtra("message"));
		assertEquals(app.getString(R.string.gcm_error, "ACCOUNT_MISSING"), broadcasts.get(broadcasts.size() - 1).getStringExtra("message"));
	}

	@Test
	public void bootServiceIsDeclaredAndCanOnlyBeStarted() throws Exception {
		// getServiceInfo throws if the service is not declared in the manifest, and that alone
		// fails the test.
		app.getPackageManager().getServiceInfo(new ComponentName(app, BootListerService.class), 0);

		BootListerService boot = Robolectric.buildService(BootListerService.class).create().startCommand(0, 1).get();

		// A null binder means the service can be started but not bound.
		assertNull(boot.onBind(new Intent()));
	}
}
