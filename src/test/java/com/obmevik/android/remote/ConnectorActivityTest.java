/*
 * Tests the remote-control screen end to end against a loopback server socket that plays the PC.
 * Each test opens the screen for a host whose port is the test's server, accepts its connection
 * and reads back the exact newline-ended commands the screen writes. connect() consumes the
 * opening "launchbar" command, so every later expect() starts at the command under test. Touches,
 * keys and dialog clicks are injected through Robolectric, and the MainActivityTest helpers supply
 * hosts, preferences and polling.
 */
package com.obmevik.android.remote;

import static com.obmevik.android.remote.MainActivityTest.host;
import static com.obmevik.android.remote.MainActivityTest.preferences;
import static com.obmevik.android.remote.MainActivityTest.saveHosts;
import static com.obmevik.android.remote.MainActivityTest.savedHosts;
import static com.obmevik.android.remote.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obmevik.android.classes.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectorActivityTest {

	/**
	 * A fresh ephemeral loopback listener for each test; mPeer stays null in tests that never
	 * accept.
	 */
	private ServerSocket mServer;
	private Socket mPeer;
	private ActivityController<ConnectorActivity> mController;

	@Before
	public void listen() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 1 covers the screen's single
		// connection; the timeout makes accept() throw instead of hanging when the screen never
		// connects.
		mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		mServer.setSoTimeout(10000);
	}

	@After
	public void close() throws IOException {
		// Only tests that called connect() have a controller to pause.
		if (mController != null)
			mController.pause();
		if (mPeer != null)
			mPeer.close();
		mServer.close();
	}

	/**
	 * Builds the screen without starting it, so callers choose how far to drive the lifecycle. The
	 * host travels as a Serializable extra keyed by Host's class name, with its port overwritten.
	 */
	private ActivityController<ConnectorActivity> open(int port) {
		Host host = host("Office", "127.0.0.1", "aa:bb:cc:dd:ee:01");
		host.Port = port;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectorActivity.class);
		intent.putExtra(Host.class.getName(), host);
		return Robolectric.buildActivity(ConnectorActivity.class, intent);
	}

	// The screen, connected to the peer, which has received "launchbar"
	private ConnectorActivity connect() throws IOException {
		mController = open(mServer.getLocalPort()).setup();
		mPeer = mServer.accept();
		// Reads also give up after 10 seconds, so a missing command fails the test instead of
		// blocking it.
		mPeer.setSoTimeout(10000);
		expect("launchbar\n");
		return mController.get();
	}

	private void expect(String sent) throws IOException {
		// Reads exactly the UTF-8 byte count of the expected text. Any command sent beyond it
		// stays in the stream and fails the next expect(), and a short stream throws once the read
		// timeout passes.
		byte[] bytes = new byte[sent.getBytes(StandardCharsets.UTF_8).length];
		new DataInputStream(mPeer.getInputStream()).readFully(bytes);
		assertEquals(sent, new String(bytes, StandardCharsets.UTF_8));
	}

	// A touch event with pointer i at (xy[2i], xy[2i+1]); pointer is the index that a POINTER action is for
	private static MotionEvent touch(long downTime, long eventTime, int action, int pointer, float... xy) {
		// Coordinates come in x,y pairs, so four floats make two pointers, and pointer ids equal
		// their indexes.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The pointer index goes into the action's index bits, so ACTION_POINTER_UP with pointer 1
		// marks the second finger as lifting. The remaining arguments are zero meta and button
		// state, precision 1, and zero device, edge flags, source and flags.
		return MotionEvent.obtain(downTime, eventTime, action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static boolean softInputVisible(Activity activity) {
		return shadowOf((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void openingAHostSavesItOncePerMAC() throws Exception {
		// The first saved host has the opened host's MAC in upper case. The list is expected to
		// end as Den then Office, so the opened host replaces the entry whose MAC matches
		// regardless of case and moves to the end.
		saveHosts(host("Old name", "127.0.0.2", "AA:BB:CC:DD:EE:01"), host("Den", "127.0.0.3", "aa:bb:cc:dd:ee:02"));
		open(4998).create();

		List<Host> hosts = savedHosts();
		assertEquals(2, hosts.size());
		assertEquals("Den", hosts.get(0).Name);
		assertEquals("Office", hosts.get(1).Name);
	}

	@Test
	public void launchBarItemsFromTheHostLaunchTheirProgram() throws Exception {
		ConnectorActivity activity = connect();
		String icon = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
		// Sends "add-launch-item,PATH,BASE64" as the host does, using the launcher PNG as the
		// icon; clicking the item must send the same PATH back in "launch,PATH".
		mPeer.getOutputStream().write(("add-launch-item,C:/Programs/editor.exe," + icon + "\n").getBytes(StandardCharsets.UTF_8));

		LinearLayout launchbar = activity.findViewById(R.id.activity_connector_launchbar);
		waitFor(() -> launchbar.getChildCount() == 1);
		launchbar.getChildAt(0).performClick();
		expect("launch,C:/Programs/editor.exe\n");
	}

	@Test
	public void noHostListeningShowsTheToastAndCloses() throws Exception {
		int port = mServer.getLocalPort();
		// With the server closed, nothing listens on the port, so the connection attempt is
		// refused.
		mServer.close();
		ConnectorActivity activity = open(port).setup().get();

		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.toast_connect_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchpadMovesClicksAndScrolls() throws Exception {
		// Movement is scaled by these speeds. The drag from (10,10) to (15,30) is (5,20) times 2,
		// sent as "mm,10.0,40.0".
		preferences().edit().putInt("mouse-speed", 2).putInt("mouse-scroll-speed", 3).commit();
		View pad = connect().findViewById(R.id.activity_connector_mousepad);

		// drag, too slow to be a click
		pad.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 10));
		pad.dispatchTouchEvent(touch(0, 300, MotionEvent.ACTION_MOVE, 0, 15, 30));
		pad.dispatchTouchEvent(touch(0, 400, MotionEvent.ACTION_UP, 0, 15, 30));
		expect("mm,10.0,40.0\n");

		// second finger's quick tap, then the first finger lifts late
		pad.dispatchTouchEvent(touch(1000, 1000, MotionEvent.ACTION_DOWN, 0, 10, 10));
		pad.dispatchTouchEvent(touch(1000, 1010, MotionEvent.ACTION_POINTER_DOWN, 1, 10, 10, 50, 50));
		// The second finger is down only 50 ms, which gives the right click; the first finger's
		// late lift adds no bytes.
		pad.dispatchTouchEvent(touch(1000, 1060, MotionEvent.ACTION_POINTER_UP, 1, 10, 10, 50, 50));
		pad.dispatchTouchEvent(touch(1000, 1500, MotionEvent.ACTION_UP, 0, 10, 10));
		expect("mrd\nmru\n");

		// two-finger drag: the first finger moves the pointer, the second scrolls
		pad.dispatchTouchEvent(touch(2000, 2000, MotionEvent.ACTION_DOWN, 0, 10, 10));
		pad.dispatchTouchEvent(touch(2000, 2010, MotionEvent.ACTION_POINTER_DOWN, 1, 10, 10, 50, 50));
		pad.dispatchTouchEvent(touch(2000, 2300, MotionEvent.ACTION_MOVE, 0, 12, 10, 52, 55));
		pad.dispatchTouchEvent(touch(2000, 2400, MotionEvent.ACTION_POINTER_UP, 1, 12, 10, 52, 55));
		pad.dispatchTouchEvent(touch(2000, 2500, MotionEvent.ACTION_UP, 0, 12, 10));
		// The first finger moved (2,0), which times 2 gives "mm,4.0,0.0". The second moved (2,5),
		// which times 3 gives "ms,6,15" in whole numbers.
		expect("mm,4.0,0.0\nms,6,15\n");

		// quick tap
		pad.dispatchTouchEvent(touch(3000, 3000, MotionEvent.ACTION_DOWN, 0, 10, 10));
		pad.dispatchTouchEvent(touch(3000, 3050, MotionEvent.ACTION_UP, 0, 10, 10));
		// An up 50 ms after the down is a left click, sent as a press and then a release.
		expect("mld\nmlu\n");
	}

	@Test
	public void mouseButtonsPressReleaseAndMoveWithASecondFinger() throws Exception {
		ConnectorActivity activity = connect();
		activity.findViewById(R.id.activity_connector_mouse).performClick();
		View left = activity.findViewById(R.id.partial_mouse_left);
		View right = activity.findViewById(R.id.partial_mouse_right);

		// While left is held, the second finger's move from (20,20) to (25,28) is sent as (5,8).
		// The release waits for the first finger to lift.
		left.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 5));
		left.dispatchTouchEvent(touch(0, 100, MotionEvent.ACTION_POINTER_DOWN, 1, 5, 5, 20, 20));
		left.dispatchTouchEvent(touch(0, 200, MotionEvent.ACTION_MOVE, 0, 5, 5, 25, 28));
		left.dispatchTouchEvent(touch(0, 300, MotionEvent.ACTION_POINTER_UP, 1, 5, 5, 25, 28));
		left.dispatchTouchEvent(touch(0, 400, MotionEvent.ACTION_UP, 0, 5, 5));
		expect("mld\nmm,5.0,8.0\nmlu\n");

		right.dispatchTouchEvent(touch(1000, 1000, MotionEvent.ACTION_DOWN, 0, 5, 5));
		right.dispatchTouchEvent(touch(1000, 1100, MotionEvent.ACTION_UP, 0, 5, 5));
		expect("mrd\nmru\n");
	}

	@Test
	public void webMediaAndArrowBarsSendTheirKeys() throws Exception {
		ConnectorActivity activity = connect();
		// Each row holds a bar's button, a button inside that bar, and the number its press must
		// send.
		int[][] buttons = {
			{ R.id.activity_connector_web, R.id.partial_web_back, 166 },
			{ R.id.activity_connector_web, R.id.partial_web_forward, 167 },
			{ R.id.activity_connector_web, R.id.partial_web_refresh, 168 },
			{ R.id.activity_connector_web, R.id.partial_web_cancel, 169 },
			{ R.id.activity_connector_web, R.id.partial_web_home, 172 },
			{ R.id.activity_connector_web, R.id.partial_web_search, 170 },
			{ R.id.activity_connector_media, R.id.partial_media_stop, 178 },
			{ R.id.activity_connector_media, R.id.partial_media_back, 177 },
			{ R.id.activity_connector_media, R.id.partial_media_forward, 176 },
			{ R.id.activity_connector_media, R.id.partial_media_play, 179 },
			{ R.id.activity_connector_media, R.id.partial_media_volume_down, 174 },
			{ R.id.activity_connector_media, R.id.partial_media_mute, 173 },
			{ R.id.activity_connector_media, R.id.partial_media_volume_up, 175 },
			{ R.id.activity_connector_arrows, R.id.partial_arrows_up, 38 },
			{ R.id.activity_connector_arrows, R.id.partial_arrows_left, 37 },
			{ R.id.activity_connector_arrows, R.id.partial_arrows_right, 39 },
			{ R.id.activity_connector_arrows, R.id.partial_arrows_down, 40 },
		};
		for (int[] button : buttons) {
			activity.findViewById(button[0]).performClick();
			activity.findViewById(button[1]).performClick();
			// The number is sent twice: first cast to a char, then in decimal, so 38 gives
			// "rkds,&,38".
			expect("rkds," + (char)button[2] + "," + button[2] + "\n");
		}
	}

	@Test
	public void keyboardTogglesAndSendsKeys() throws Exception {
		ConnectorActivity activity = connect();
		// Each click toggles the soft keyboard: the first shows it and the second hides it.
		activity.findViewById(R.id.activity_connector_keyboard).performClick();
		assertTrue(softInputVisible(activity));
		activity.findViewById(R.id.activity_connector_keyboard).performClick();
		assertFalse(softInputVisible(activity));

		key(activity, KeyEvent.KEYCODE_SHIFT_LEFT);
		key(activity, KeyEvent.KEYCODE_A);
		key(activity, KeyEvent.KEYCODE_DEL);
		key(activity, KeyEvent.KEYCODE_ENTER);
		key(activity, KeyEvent.KEYCODE_COMMA);
		expect("rqd,a,97\nrkds,\b,8\nrkds,\r,13\nrkds,\u00bc,188\n");
	}

	@Test
	public void backClosesAnOpenBarThenLeaves() throws Exception {
		ConnectorActivity activity = connect();
		activity.findViewById(R.id.activity_connector_media).performClick();
		LinearLayout bar = activity.findViewById(R.id.activity_connector_custombar);
		assertEquals(1, bar.getChildCount());

		// The first back only empties the media bar, and the second one finishes the screen.
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(0, bar.getChildCount());
		assertFalse(activity.isFinishing());
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensTheKeyboardAndTheMouseSettings() throws Exception {
		ConnectorActivity activity = connect();
		key(activity, KeyEvent.KEYCODE_MENU);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(softInputVisible(activity));

		key(activity, KeyEvent.KEYCODE_MENU);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 opens the mouse settings; each seek bar is expected to store its value in the
		// preferences straight away.
		android.app.Dialog settings = ShadowDialog.getLatestDialog();
		((SeekBar)settings.findViewById(R.id.dialog_settings_mouse_ms)).setProgress(3);
		((SeekBar)settings.findViewById(R.id.dialog_settings_mouse_mss)).setProgress(5);
		((SeekBar)settings.findViewById(R.id.dialog_settings_mouse_mlcs)).setProgress(0);
		((SeekBar)settings.findViewById(R.id.dialog_settings_mouse_mrcs)).setProgress(300);
		SharedPreferences preferences = preferences();
		assertEquals(3, preferences.getInt("mouse-speed", -1));
		assertEquals(5, preferences.getInt("mouse-scroll-speed", -1));
		assertEquals(0, preferences.getInt("mouse-left-click", -1));
		assertEquals(300, preferences.getInt("mouse-right-click", -1));

		// the touchpad takes the new values at once: a slower right click, and no tap is quick enough for a left click
		View pad = activity.findViewById(R.id.activity_connector_mousepad);
		// At speed 3 and scroll speed 5, the first finger's (1,0) becomes "mm,3.0,0.0" and the
		// second finger's (0,2) becomes "ms,0,10". That finger is down 240 ms, within the new 300
		// ms right-click limit.
		pad.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 10));
		pad.dispatchTouchEvent(touch(0, 10, MotionEvent.ACTION_POINTER_DOWN, 1, 10, 10, 50, 50));
		pad.dispatchTouchEvent(touch(0, 20, MotionEvent.ACTION_MOVE, 0, 11, 10, 50, 52));
		pad.dispatchTouchEvent(touch(0, 250, MotionEvent.ACTION_POINTER_UP, 1, 11, 10, 50, 52));
		pad.dispatchTouchEvent(touch(0, 260, MotionEvent.ACTION_UP, 0, 11, 10));
		pad.dispatchTouchEvent(touch(1000, 1000, MotionEvent.ACTION_DOWN, 0, 10, 10));
		// With the left-click limit at 0, this 50 ms tap sends nothing.
		pad.dispatchTouchEvent(touch(1000, 1050, MotionEvent.ACTION_UP, 0, 10, 10));
		// The key shows that nothing was sent between the right click and it.
		key(activity, KeyEvent.KEYCODE_A);
		expect("mm,3.0,0.0\nms,0,10\nmrd\nmru\nrqd,a,97\n");
	}
}
