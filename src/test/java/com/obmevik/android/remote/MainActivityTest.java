package com.obmevik.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevik.android.classes.Host;
import com.obmevik.android.classes.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static Host host(String name, String ip, String mac) {
		Host host = new Host();
		host.Name = name;
		host.IP = ip;
		host.Port = 4998;
		host.Version = "1";
		host.MAC = mac;
		return host;
	}

	static SharedPreferences preferences() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName(), 0);
	}

	static void saveHosts(Host... hosts) throws Exception {
		preferences().edit().putString("hosts", Settings.serialize(new ArrayList<Host>(Arrays.asList(hosts)))).commit();
	}

	// Discovery and Wake-on-LAN go to this machine only
	@Before
	public void broadcastToThisMachine() {
		preferences().edit().putString("broadcast-address", "127.0.0.1").commit();
	}

	@SuppressWarnings("unchecked")
	static List<Host> savedHosts() throws Exception {
		return (List<Host>)Settings.deserialize(preferences().getString("hosts", ""));
	}

	@Test
	public void welcomeShowsOnTheFirstStartOnly() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(welcome);
		assertEquals(first.get().getString(R.string.welcome), shadowOf(welcome).getMessage().toString());
		first.pause().stop().destroy();

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void savedHostsAreListedAtStart() throws Exception {
		saveHosts(host("Office", "127.0.0.2", "aa:bb:cc:dd:ee:01"), host("Den", "127.0.0.3", "aa:bb:cc:dd:ee:02"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();

		LinearLayout items = activity.findViewById(R.id.activity_main_items);
		assertEquals(2, items.getChildCount());
		assertEquals("Office", ((TextView)items.getChildAt(0).findViewById(R.id.partial_item_title)).getText().toString());
		assertEquals("127.0.0.3", ((TextView)items.getChildAt(1).findViewById(R.id.partial_item_description)).getText().toString());
	}
}
