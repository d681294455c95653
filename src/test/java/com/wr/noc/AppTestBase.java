package com.wr.noc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.wr.noc.api.SendData;
import com.wr.noc.classes.Global;
import com.wr.noc.classes.Globals;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.controllers.ServersController;
import com.wr.noc.controllers.UserController;
import com.wr.noc.helpers.MasterDetailFlowContent;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * A new process's state, with the app's backend settings pointing at the stand-in on 127.0.0.1 as a user sets them on the Settings screen.
 */
public abstract class AppTestBase {

	static Backend backend;
	private static final AtomicInteger users = new AtomicInteger();
	protected Application app;

	@Before
	public void pointAtBackend() throws Exception {
		if (backend == null) {
			backend = new Backend(0, 1030);
			backend.start();
		}
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + backend.httpPort() + "/ajax.php")
				.putString("server_ip", "127.0.0.1").commit();
		Global.PHPSESSID = "";
		MasterDetailFlowContent.ITEMS.clear();
		MasterDetailFlowContent.ITEM_MAP.clear();
		Globals.getInstance().data.clear();
	}

	/** Lets background work and the main looper run until the condition holds. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	protected Intent nextStarted() throws Exception {
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Registers a new account on the backend; returns its e-mail, the password being "secret1". */
	protected String newAccount() {
		String email = "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@noc.test";
		new UserController(app).RegisterUser("reg_email=" + email + "&reg_pass=secret1");
		return email;
	}

	/** A new account, logged in through the app's controller. */
	protected String loggedIn() {
		String email = newAccount();
		new UserController(app).LoginUser("email=" + email + "&md5=&pass=" + CommonFunctions.md5("secret1"));
		return email;
	}

	/** Adds a server through the app's controller; returns its backend id. */
	protected long addServer(String title, String host, String services, boolean enabled) throws Exception {
		ServersController controller = new ServersController(app);
		controller.AddServer("data=" + new JSONObject().put("id", "0").put("title", title).put("url", host)
				.put("enabled", String.valueOf(enabled)).put("services", services).put("fetch_interval", "5"));
		JSONArray servers = new JSONArray(SendData.SendDataToServer("user", "get_server_services", "x=1", app));
		long id = 0;
		for (int i = 0; i < servers.length(); i++) {
			id = Math.max(id, servers.getJSONObject(i).getLong("id"));
		}
		return id;
	}
}
