package com.obmevik.android.remote;

import static com.obmevik.android.remote.MainActivityTest.host;
import static com.obmevik.android.remote.MainActivityTest.saveHosts;
import static com.obmevik.android.remote.MainActivityTest.savedHosts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obmevik.android.classes.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectorActivityTest {

	@Test
	public void openingAHostSavesItOncePerMAC() throws Exception {
		saveHosts(host("Old name", "127.0.0.2", "aa:bb:cc:dd:ee:01"), host("Den", "127.0.0.3", "aa:bb:cc:dd:ee:02"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectorActivity.class);
		intent.putExtra(Host.class.getName(), host("Office", "127.0.0.1", "AA:BB:CC:DD:EE:01"));
		Robolectric.buildActivity(ConnectorActivity.class, intent).create();

		List<Host> hosts = savedHosts();
		assertEquals(2, hosts.size());
		assertEquals("Den", hosts.get(0).Name);
		assertEquals("Office", hosts.get(1).Name);
	}
}
