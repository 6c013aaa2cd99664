/*
 * Tests the host list screen and holds helpers that both screen tests share: building hosts,
 * reading and writing the app's preferences, and polling while the main looper runs. Discovery and
 * Wake-on-LAN are checked against real UDP sockets on loopback, which the before-method makes the
 * broadcast address. Taps, long presses and dialog choices are driven through Robolectric.
 */
package com.obmevik.android.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Every helper host has port 4998 and version "1"; callers change the fields they need.
	 */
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
		// The preferences file named after the package, which the tests treat as the app's own.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	static void saveHosts(Host... hosts) throws Exception {
		// Stores the list under "hosts" in the form that Settings.serialize gives and the screens
		// read at start.
		preferences().edit().putString("hosts", Settings.serialize(new ArrayList<Host>(Arrays.asList(hosts)))).commit();
	}

	@SuppressWarnings("unchecked")
	static List<Host> savedHosts() throws Exception {
		return (List<Host>)Settings.deserialize(preferences().getString("hosts", ""));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times, 25 ms apart (about 5 seconds), and runs posted main-looper work
		// between checks. The last assertion fails the test if the condition never came true.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(View item, int id) {
		return ((TextView)item.findViewById(id)).getText().toString();
	}

	// Discovery and Wake-on-LAN go to this machine only
	@Before
	public void broadcastToThisMachine() {
		preferences().edit().putString("broadcast-address", "127.0.0.1").commit();
	}

	@Test
	public void welcomeShowsOnTheFirstStartOnly() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(welcome);
		assertEquals(first.get().getString(R.string.welcome), shadowOf(welcome).getMessage().toString());
		first.pause().stop().destroy();

		// Clears the recorded dialog, so a null result proves the second start showed none; the
		// preferences carry over within the test.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void savedHostsAreListedAtStart() throws Exception {
		saveHosts(host("Office", "127.0.0.2", "aa:bb:cc:dd:ee:01"), host("Den", "127.0.0.3", "aa:bb:cc:dd:ee:02"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();

		LinearLayout items = activity.findViewById(R.id.activity_main_items);
		// Items keep the saved order, and each description shows the host's IP.
		assertEquals(2, items.getChildCount());
		assertEquals("Office", text(items.getChildAt(0), R.id.partial_item_title));
		assertEquals("127.0.0.3", text(items.getChildAt(1), R.id.partial_item_description));
	}

	@Test
	public void headerShowsTheModelAndTheNetwork() throws Exception {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// The shadow WifiInfo supplies the address and MAC that the header joins as "IP - MAC".
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.1.23"));
		shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();

		assertEquals(Build.MODEL, ((TextView)activity.findViewById(R.id.activity_main_name)).getText().toString());
		assertEquals("127.0.1.23 - aa:bb:cc:dd:ee:ff", ((TextView)activity.findViewById(R.id.activity_main_network)).getText().toString());
	}

	@Test
	public void discoveryListsEachHostThatAnswersOnce() throws Exception {
		// Takes the discovery port on loopback, so the screen's ping arrives here.
		DatagramSocket pc = new DatagramSocket(4998, InetAddress.getByName("127.0.0.1"));
		pc.setSoTimeout(10000);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			DatagramPacket ping = new DatagramPacket(new byte[1024], 1024);
			pc.receive(ping);
			assertEquals("ping," + Build.MODEL, new String(ping.getData(), 0, ping.getLength(), "UTF-8"));
			// All four replies come from one address. The "hello" is not listed and the second
			// "PC" pong adds no item, but "Laptop" does, so two items are expected.
			for (String reply : new String[] { "pong,1.0,PC", "hello,1.0,Printer", "pong,1.1,PC", "pong,1.0,Laptop" })
				pc.send(new DatagramPacket(reply.getBytes(), reply.length(), ping.getSocketAddress()));

			LinearLayout items = controller.get().findViewById(R.id.activity_main_items);
			waitFor(() -> items.getChildCount() == 2);
			assertEquals("PC", text(items.getChildAt(0), R.id.partial_item_title));
			assertEquals("127.0.0.1", text(items.getChildAt(0), R.id.partial_item_description));
			// An item's tag is its Host, and its port is the one the reply came from.
			assertEquals(4998, ((Host)items.getChildAt(0).getTag()).Port);
			assertEquals("Laptop", text(items.getChildAt(1), R.id.partial_item_title));
		} finally {
			controller.pause();
			pc.close();
		}
	}

	@Test
	public void tappingAHostOpensItsRemoteControl() throws Exception {
		saveHosts(host("Office", "127.0.0.2", "aa:bb:cc:dd:ee:01"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		((LinearLayout)activity.findViewById(R.id.activity_main_items)).getChildAt(0).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConnectorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Office", ((Host)intent.getSerializableExtra(Host.class.getName())).Name);
	}

	@Test
	public void wakeOnLanSendsTheMagicPacketWithoutOpeningTheHost() throws Exception {
		saveHosts(host("Office", "127.0.0.2", "01:23:45:67:89:ab"));
		// The magic packet is expected on port 7 of the broadcast address set before the test.
		DatagramSocket port7 = new DatagramSocket(7, InetAddress.getByName("127.0.0.1"));
		port7.setSoTimeout(10000);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
			View item = ((LinearLayout)activity.findViewById(R.id.activity_main_items)).getChildAt(0);
			// A finger's long-press: down, held past the long-press timeout, up
			long down = SystemClock.uptimeMillis();
			item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// Runs the main looper past the long-press timeout so the long press fires before the
			// up. The assertion below checks that the up does not then open the host.
			ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
			item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(activity).getNextStartedActivity());

			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			port7.receive(packet);
			// Six 0xff bytes followed by the MAC sixteen times make 6 + 16 × 6 = 102 bytes; the
			// loop fills offsets 6, 12, … 96.
			assertEquals(102, packet.getLength());
			byte[] expected = new byte[102];
			Arrays.fill(expected, 0, 6, (byte)0xff);
			for (int index = 6; index < 102; index += 6)
				System.arraycopy(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xab }, 0, expected, index, 6);
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), 102));
			assertEquals(activity.getString(R.string.toast_wol_sent), ShadowToast.getTextOfLatestToast());
		} finally {
			port7.close();
		}
	}

	@Test
	public void deleteRemovesTheHostFromTheListAndTheSavedHosts() throws Exception {
		saveHosts(host("Office", "127.0.0.2", "aa:bb:cc:dd:ee:01"), host("Den", "127.0.0.3", "aa:bb:cc:dd:ee:02"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		LinearLayout items = activity.findViewById(R.id.activity_main_items);
		// In the long-press dialog, item 1 deletes and item 0, used above, wakes the host.
		items.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertEquals(1, items.getChildCount());
		assertEquals("Den", text(items.getChildAt(0), R.id.partial_item_title));
		// Deletion reaches the saved preferences as well as the visible list.
		assertEquals(1, savedHosts().size());
		assertEquals("Den", savedHosts().get(0).Name);
	}
}
