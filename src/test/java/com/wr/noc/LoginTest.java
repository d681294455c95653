/*
 * Robolectric tests of the start screen, login, registration, logout and settings, run against the
 * backend that AppTestBase starts, using real accounts made through the app's controllers. Most
 * tests click a button and then wait with nextStarted or waitUntil, because the Tasks run on
 * background threads and report on the main looper. Some tests recreate the activity while its
 * task is still running, to check that AsyncTaskManager hands the task over. loginAnsweredWith
 * plays one HTTP reply over a local socket to check how SendData reads replies and cookies.
 */
package com.wr.noc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wr.noc.api.SendData;
import com.wr.noc.classes.Global;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	/**
	 * Returns right after the click, before the login task has finished; callers wait for its
	 * effects.
	 */
	private Login login(String email, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.emailField)).setText(email);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.loginButton1).performClick();
		return login;
	}

	private void remember(String email) {
		// Writes the values Login saves on stop, so MainActivity finds a remembered, automatic
		// login; the password matches the one newAccount uses.
		app.getSharedPreferences("PREFS", 0).edit().putString("rememberEmailPasswordCheckBoxValue", "isChecked")
				.putString("loginAutomaticallyCheckBoxValue", "isChecked").putString("emailFieldValue", email)
				.putString("passwordFieldValue", "secret1").commit();
	}

	@Test
	public void startWithoutRememberedLoginRegistersForPushAndOpensLogin() throws Exception {
		// No login is remembered, so the start screen opens Login and also starts the push
		// registration service.
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
	}

	@Test
	public void startWithRememberedLoginLogsInAndOpensTheServerList() throws Exception {
		// A real account, so the automatic login must succeed and leave a session behind.
		remember(newAccount());

		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(Global.PHPSESSID.isEmpty());
	}

	@Test
	public void cancellingTheStartsLoginGoesToLogin() throws Exception {
		// An address with no account, so the automatic login stays pending behind its progress
		// dialog.
		remember("nobody@noc.test");
		Robolectric.buildActivity(MainActivity.class).setup();

		// Cancelling the dialog reaches AsyncTaskManager.onCancel, which reports the task; idling
		// the main looper lets the activity act on the report.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginOpensTheServerListWithASession() throws Exception {
		login(newAccount(), "secret1");

		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The backend's session id is expected to be 32 characters long.
		assertEquals(32, Global.PHPSESSID.length());
	}

	@Test
	public void loginSurvivesARecreatedActivity() throws Exception {
		String email = newAccount();
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		((EditText) controller.get().findViewById(R.id.emailField)).setText(email);
		((EditText) controller.get().findViewById(R.id.passwordField)).setText("secret1");
		controller.get().findViewById(R.id.loginButton1).performClick();

		// Recreating while the login task runs makes the old activity retain the task and the new
		// one take it over; the server list must still open.
		controller.recreate();

		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loginRefusalsShowTheirMessage() throws Exception {
		String email = newAccount();
		// A wrong password reaches the backend, and its refusal message is shown while nothing is
		// started.
		login(email, "wrong-password");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// An empty password is caught before anything is sent.
		login(email, "");
		assertEquals(app.getString(R.string.fill_email_pass), ShadowToast.getTextOfLatestToast());

		// The network is removed last because the change lasts for the rest of this test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(email, "secret1");
		assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginReportsAnUnreachableBackend() throws Exception {
		// Port 1 on the loopback address, where the test expects the connection to be refused; the
		// exception's name must reach the toast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:1/ajax.php").commit();

		login(newAccount(), "secret1");

		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
	}

	/** Answers one request with this body and these header lines, as a backend other than the stand-in may; returns SendData's reply. */
	private String loginAnsweredWith(String body, String... headers) throws Exception {
		// Port 0 picks a free port; the socket is bound to loopback with a backlog of one.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					int length = 0;
					for (String line; !(line = in.readLine()).isEmpty(); ) {
						// Reads headers up to the blank line and keeps Content-Length;
						// substring(15) skips the 15 characters of "content-length:".
						length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
					}
					// Drains the request body before answering, so the reply does not arrive ahead
					// of the request being fully read.
					for (int i = 0; i < length; i++) {
						in.read();
					}
					// body.length() counts characters, which equals bytes for these ASCII bodies.
					// Each header already ends in \r\n, and the extra \r\n closes the header
					// block.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n"
							+ String.join("", headers) + "\r\n" + body).getBytes());
				} catch (Exception e) {
				}
			}).start();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:" + server.getLocalPort() + "/ajax.php").commit();
			// Calls SendData directly, without a screen, and returns the text it produces.
			return SendData.SendDataToServer("user", "login", "email=me@noc.test&md5=&pass=x", app);
		}
	}

	@Test
	public void loginTakesTheSessionCookieInItsUsualFormAmongOthersOrNone() throws Exception {
		String refused = "[{\"result\":\"0\",\"message\":\"Wrong e-mail or password\"}]";
		// The body comes back with a newline appended.
		assertEquals(refused + "\n", loginAnsweredWith(refused));

		String welcome = "[{\"result\":\"1\"}]";
		// The session cookie is the second of three lowercase set-cookie headers, and only its
		// value is kept.
		assertEquals(welcome + "\n", loginAnsweredWith(welcome, "set-cookie: lang=en; path=/\r\n",
				"set-cookie: PHPSESSID=abc123; path=/\r\n", "set-cookie: theme=dark\r\n"));
		assertEquals("abc123", Global.PHPSESSID);
	}

	@Test
	public void rememberedChoicesAreKeptOnStop() {
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		Login login = controller.get();
		((EditText) login.findViewById(R.id.emailField)).setText("me@noc.test");
		((EditText) login.findViewById(R.id.passwordField)).setText("secret1");
		((CheckBox) login.findViewById(R.id.rememberEmailPasswordCheckBox)).setChecked(true);
		((CheckBox) login.findViewById(R.id.loginAutomaticallyCheckBox)).setChecked(true);

		// Pausing and stopping is what makes Login store the fields and checkboxes.
		controller.pause().stop();

		SharedPreferences prefs = app.getSharedPreferences("PREFS", 0);
		assertEquals("me@noc.test", prefs.getString("emailFieldValue", ""));
		assertEquals("secret1", prefs.getString("passwordFieldValue", ""));
		assertEquals("isChecked", prefs.getString("loginAutomaticallyCheckBoxValue", ""));
	}

	@Test
	public void registrationMakesTheAccountAndReturnsToLogin() throws Exception {
		String email = "new-" + System.nanoTime() + "@noc.test";
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		((EditText) register.findViewById(R.id.emailField)).setText(email);
		((EditText) register.findViewById(R.id.reEmailField)).setText(email);
		((EditText) register.findViewById(R.id.passwordField)).setText("se+cret&1");
		register.findViewById(R.id.registerButton2).performClick();

		Intent next = nextStarted();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// Starting Login with the intent returned by Register is what shows the
		// registration_successful toast.
		Robolectric.buildActivity(Login.class, next).setup();
		assertEquals(app.getString(R.string.registration_successful), ShadowToast.getTextOfLatestToast());
		login(email, "se+cret&1");
		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void registrationMistakesAreToldAndNothingIsSent() {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		EditText email = register.findViewById(R.id.emailField);
		EditText reEmail = register.findViewById(R.id.reEmailField);
		EditText password = register.findViewById(R.id.passwordField);

		// Checks are tried in order: empty fields, then mismatched e-mails, then a five-character
		// password.
		register.findViewById(R.id.registerButton2).performClick();
		assertEquals(app.getString(R.string.validate_required), ShadowToast.getTextOfLatestToast());

		email.setText("a@noc.test");
		reEmail.setText("b@noc.test");
		password.setText("secret1");
		register.findViewById(R.id.registerButton2).performClick();
		assertEquals(app.getString(R.string.validate_re_email), ShadowToast.getTextOfLatestToast());

		reEmail.setText("a@noc.test");
		password.setText("short");
		register.findViewById(R.id.registerButton2).performClick();
		assertEquals(app.getString(R.string.validate_pass_length), ShadowToast.getTextOfLatestToast());
		// No progress dialog was shown, so no task was started for any of the refusals.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void loginLinksOpenTheirPages() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();

		login.findViewById(R.id.forgotPasswordTextView).performClick();
		Intent forgot = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertEquals("https://app.example/forgot", forgot.getDataString());

		// The contact menu item opens its page in the same way as the forgotten-password link.
		shadowOf(login).clickMenuItem(R.id.contactUsAndSupport);
		assertEquals("https://app.example/#contact", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutEndsTheSessionAndOpensLogin() throws Exception {
		loggedIn();
		String session = Global.PHPSESSID;
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

		shadowOf(list).clickMenuItem(R.id.menuLogout);

		waitUntil(() -> list.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Puts the old session id back to show that the backend no longer accepts it.
		Global.PHPSESSID = session;
		assertTrue(SendData.SendDataToServer("user", "get_server_services", "x=1", app).contains("Not logged in"));
	}

	@Test
	public void logoutSurvivesARecreatedList() throws Exception {
		loggedIn();
		ActivityController<ServerListActivity> controller = Robolectric.buildActivity(ServerListActivity.class).setup();

		shadowOf(controller.get()).clickMenuItem(R.id.menuLogout);
		// Recreating the list while logout runs; the new list must still finish, and the session
		// must be cleared.
		controller.recreate();

		waitUntil(() -> controller.get().isFinishing());
		assertTrue(Global.PHPSESSID.isEmpty());
	}

	@Test
	public void settingsShowTheBackendAddresses() {
		PreferenceActivity preferences = Robolectric.buildActivity(Preferences.class).setup().get();

		EditTextPreference url = (EditTextPreference) preferences.findPreference("server_url");
		EditTextPreference ip = (EditTextPreference) preferences.findPreference("server_ip");
		// The settings screen shows the addresses that AppTestBase put into the default
		// preferences.
		assertEquals("http://127.0.0.1:" + backend.httpPort() + "/ajax.php", url.getText());
		assertEquals("127.0.0.1", ip.getText());
	}
}
