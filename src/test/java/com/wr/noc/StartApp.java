package com.wr.noc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app as the phone would. It puts the backend addresses given on
 * the command line (-Dserver.url, -Dserver.ip) where the Settings screen keeps them, starts
 * MainActivity, follows the screens it opens and prints the one in front with its visible texts.
 * Only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", System.getProperty("server.url", "http://127.0.0.1:8080/ajax.php"))
				.putString("server_ip", System.getProperty("server.ip", "127.0.0.1")).commit();
		Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int screens = 0; screens < 5; screens++) {
			for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				break;
			}
			front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Screen: " + front.getClass().getSimpleName());
		print(front.getWindow().getDecorView());
	}

	private void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
