/*
 * Finds remote hosts on the local network and lists them, letting the user open a connection, wake
 * a host or forget it. onResume opens one UDP socket and starts two threads on it: one broadcasts
 * a "ping" every five seconds, the other reads "pong" replies. Each reply becomes a Host that is
 * passed through a Handler to the UI thread, which adds a row unless one with the same name
 * exists. Hosts saved in shared preferences are shown in onCreate. onPause stops both threads by
 * clearing mRunning and closing the socket.
 */
package com.obmevik.android.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmevik.android.classes.Host;
import com.obmevik.android.classes.Settings;
import com.obmevik.android.tools.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

	/**
	 * Shared by the UI thread and both worker threads; each worker loop checks it on every pass,
	 * so clearing it in onPause ends them.
	 */
	private boolean mRunning = false;
	private static final int BROADCAST_INTERVALMS = 5000;
	/**
	 * One socket for sending pings and receiving pongs, so replies come back to the port the pings
	 * left from; recreated on each onResume because onPause closes it.
	 */
	private DatagramSocket mDatagramSocket = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		if (BuildConfig.DEBUG)
			Logger.Log("onCreate");
		
		// These preferences, keyed by the package name, hold the "welcome" flag, the saved "hosts"
		// list and the optional "broadcast-address".
		SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The dialog appears only while the key is absent; committing the flag right away keeps it
		// from showing on later launches.
		if (!settings.contains("welcome")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.ic_launcher);
			alertDialogBuilder.setMessage(R.string.welcome);
			alertDialogBuilder.setCancelable(true);
			
			AlertDialog welcomeAlert = alertDialogBuilder.create();
			welcomeAlert.show();
			
			// Need to "linkify" for URLs to be clickable...
			TextView welcomeText = (TextView)welcomeAlert.findViewById(android.R.id.message);
			// The message view only exists once show() has built the dialog, so this has to come
			// after show().
			welcomeText.setMovementMethod(LinkMovementMethod.getInstance());
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("welcome", true);
			editor.commit();
		}
		
		// Any failure while reading or deserializing the saved list is swallowed, so the panel
		// just starts with fewer or no rows.
		try {
			// Recall all hosts configured previously
			if (settings.contains("hosts")) {
				String hostsSettings = settings.getString("hosts", "");
				if (!hostsSettings.equals("")) {
					@SuppressWarnings("unchecked")
					List<Host> hosts = (List<Host>)Settings.deserialize(hostsSettings);
					Iterator<Host> hostsIterator = hosts.iterator();
					while (hostsIterator.hasNext()){
					    Host host = hostsIterator.next();
					    AddHost(host);
					}
				}
			}
		} catch (Exception e) {
			if (BuildConfig.DEBUG)
				e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (BuildConfig.DEBUG)
			Logger.Log("onResume");
		
		// Establish running controller
		mRunning = true;
		 
		// Bind UDP socket
		try {
			// Port 0 lets the system pick a free local port.
			mDatagramSocket = new DatagramSocket(0);
		} catch (Exception e) {
			if (BuildConfig.DEBUG)
				e.printStackTrace();
		}
		
		try {
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wm.getConnectionInfo();
			String macAddress = connectionInfo.getMacAddress();
			
			int ipAddress = connectionInfo.getIpAddress();
			// getIpAddress keeps the first octet in the low byte, so the int 0x04030201 is printed
			// as 1, 2, 3 and 4 in that order.
			String ipAddressAsString = String.format("%d.%d.%d.%d", 
				(ipAddress         & 0xff),
				(ipAddress >>  8   & 0xff),
				(ipAddress >> 16   & 0xff),
				(ipAddress >> 24   & 0xff));
	
			// If Wi-Fi info is unavailable and anything here throws, the label keeps its previous
			// text.
			TextView tv = ((TextView)findViewById(R.id.activity_main_network));
			tv.setText(ipAddressAsString + " - " + macAddress);
		} catch (Exception e) {
			// Wi-Fi info not available
		}

		TextView tv = ((TextView)findViewById(R.id.activity_main_name));
		tv.setText(Build.MODEL);
		
		// Launch listener and broadcaster threads
		(new Thread(ScanListener)).start();
		(new Thread(ScanBroadcaster)).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (BuildConfig.DEBUG)
			Logger.Log("onPause");
		
		// Closing the socket makes a receive blocked in ScanListener throw, so that thread wakes
		// up, sees mRunning is false and exits.
		mRunning = false;
		if (mDatagramSocket != null && mDatagramSocket.isBound()) {
			mDatagramSocket.close();
			mDatagramSocket = null;
		}
	}
	
	private Runnable ScanBroadcaster = new Runnable() { 
		public void run() {
			if (BuildConfig.DEBUG)
				Logger.Log("entering ScanBroadcaster");
		    
			// The payload "ping,<model>" is built once and reused for every broadcast.
			byte[] send = ("ping,"+Build.MODEL).getBytes();
			while (mRunning) {
				try {
					// The broadcast address is read from preferences on every send, so a changed
					// setting applies to the next ping; it falls back to the limited broadcast
					// address.
					DatagramPacket dgp = new DatagramPacket(send, send.length, InetAddress.getByName(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("broadcast-address", "255.255.255.255")), 4998);
					mDatagramSocket.send(dgp);
					Thread.sleep(BROADCAST_INTERVALMS);
				} catch (Exception e) {
					if (BuildConfig.DEBUG)
						e.printStackTrace();
				}
			}
			
			if (BuildConfig.DEBUG)
				Logger.Log("exiting ScanBroadcaster");
		}
	};
	
	private Runnable ScanListener = new Runnable() { 
		public void run() {
			if (BuildConfig.DEBUG)
				Logger.Log("entering ScanListener");
		    
			// The buffer and packet are reused for every receive; only dgp.getLength() bytes of
			// each datagram are decoded.
			byte[] receive = new byte[1024];
			DatagramPacket dgp = new DatagramPacket(receive, receive.length);
			while (mRunning) {
				try {
					mDatagramSocket.receive(dgp);

					// One datagram may carry several newline-separated messages; each line is
					// parsed on its own.
					String[] datareceived = (new String(receive, 0, dgp.getLength() , "UTF-8")).split("\n");
					for (String msg : datareceived) {
						String[] command = msg.split(",");
						// A reply is expected as "pong,<version>,<name>"; fields 1 and 2 are read
						// without a length check, so a shorter pong throws and the catch below
						// drops the rest of that datagram.
						if (command.length > 0 && command[0].equalsIgnoreCase("pong")) {
							Host h = new Host();
							// Address and port come from the datagram's sender, not from the
							// payload.
							h.IP = dgp.getAddress().getHostAddress();
							h.Port = dgp.getPort();
							h.Version = command[1];
							h.Name = command[2];
							// The reply carries no MAC, so it is looked up in the ARP table; an
							// empty string means none was found.
							h.MAC = tryGetMAC(h.IP);
							
							Message m = new Message();
							m.what = MESSAGE_ADD_HOST;
							m.obj = h;
							// Views may only be changed on the UI thread, so the Host is handed
							// over through the Handler instead of calling AddHost here.
							BroadcastHandler.sendMessage(m);
						}
						
					}
				} catch (Exception e) {
					if (BuildConfig.DEBUG)
						e.printStackTrace();
				}
			}
			
			if (BuildConfig.DEBUG)
				Logger.Log("exiting ScanListener");
		}
	};
	
	private static final int MESSAGE_ADD_HOST = 1;
	
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and can
	 * touch views.
	 */
	private final Handler BroadcastHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_ADD_HOST: {
					Host host = (Host)msg.obj;
					AddHost(host);
					
					break;
				}
			}
			
		}
	};
	
	/**
	 * Rows are matched by name, ignoring case: the first host seen under a name keeps its row, and
	 * a later reply with a new IP does not update it.
	 */
	private void AddHost(Host host) {

		LinearLayout hostsPanel = (LinearLayout)findViewById(R.id.activity_main_items);
		for (int index = 0; index <= hostsPanel.getChildCount()-1; index++) {
			LinearLayout child = (LinearLayout)hostsPanel.getChildAt(index);
			if (child.getTag() != null && child.getTag() instanceof Host) {
				Host h = (Host)child.getTag();
				if (h.Name.equalsIgnoreCase(host.Name)) {
					// Host already added
					
					return;
				}
			}
		}
		
		if (BuildConfig.DEBUG)
			Logger.Log("adding host view " + host.Name);
		
		// The row's tag holds its Host; the click handlers and the duplicate and delete scans read
		// it back from there.
		LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.partial_item, null, false);
		linearLayout.setTag(host);
		linearLayout.setOnClickListener(this.onHostClick);
		linearLayout.setOnLongClickListener(this.onHostLongClick);
		TextView title = (TextView)linearLayout.findViewById(R.id.partial_item_title);
		title.setText(host.Name);
		TextView description = (TextView)linearLayout.findViewById(R.id.partial_item_description);
		description.setText(host.IP);
		
		hostsPanel.addView(linearLayout);
	}
	
	private View.OnClickListener onHostClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Host remoteHost = (Host)v.getTag();
			if (BuildConfig.DEBUG)
				Logger.Log(remoteHost.Name + " clicked");
			
			Intent myIntent = new Intent(MainActivity.this, ConnectorActivity.class);
			// The key is Host's class name, so the receiving activity must read it under the same
			// key, and Host must be Serializable or Parcelable for this overload.
			myIntent.putExtra(Host.class.getName(), remoteHost); // Key-value pair 
			MainActivity.this.startActivity(myIntent); // Will start in a new activity
		}
	};
	
	private View.OnLongClickListener onHostLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			// Choices are matched by their text against the WOL and delete strings, so the array
			// entries must equal those exactly; any other entry does nothing.
			final String[] choices = MainActivity.this.getResources().getStringArray(R.array.host_choices); 
			builder.setTitle(MainActivity.this.getResources().getString(R.string.choice_host_title))
					   		.setItems(choices, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (choices[which].equalsIgnoreCase(MainActivity.this.getResources().getString(R.string.choice_host_wol))){
									Host host = (Host)v.getTag();
									// The toast means only that the packet was sent, not that the
									// host woke.
									if (WOL(host.MAC))
										Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_wol_sent), Toast.LENGTH_LONG).show();
								}
								else if (choices[which].equalsIgnoreCase(MainActivity.this.getResources().getString(R.string.choice_host_delete))){
									Host host = (Host)v.getTag();
									SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
									try {
										// Removing host from shared preferences
										if (settings.contains("hosts")) {
											String hostsSettings = settings.getString("hosts", "");
											if (!hostsSettings.equalsIgnoreCase("")) {
												@SuppressWarnings("unchecked")
												List<Host> hosts = (List<Host>)Settings.deserialize(hostsSettings);
												// Scans from the end and removes only the first
												// match found, that is the last entry with this MAC,
												// then writes the list back.
												for (int index = hosts.size()-1; index >= 0; index--) {
												    Host h = hosts.get(index);
												    if (h.MAC.equalsIgnoreCase(host.MAC)) {
												    	hosts.remove(index);
												    	break;
												    }
												}
												
												SharedPreferences.Editor editor = settings.edit();
												editor.putString("hosts", Settings.serialize(hosts));
												editor.commit();
											}
										}
	
										// Removing host from UI
										LinearLayout hostsPanel = (LinearLayout)findViewById(R.id.activity_main_items);
										// UI rows are matched by MAC here, while AddHost matches
										// by name.
										for (int index = 0; index <= hostsPanel.getChildCount()-1; index++) {
											LinearLayout child = (LinearLayout)hostsPanel.getChildAt(index);
											if (child.getTag() != null && child.getTag() instanceof Host) {
												Host h = (Host)child.getTag();
												if (h.MAC.equalsIgnoreCase(host.MAC))
													hostsPanel.removeView(child);
											}
										}
									} catch (Exception e) {
										if (BuildConfig.DEBUG)
											e.printStackTrace();
									}
								}
							}
						});
			AlertDialog dialog = builder.create();
			dialog.show();
			// Returning true consumes the long press so the click listener does not also open the
			// connector.
			return true;
		}
	};
	
	// WOL: broadcasts a magic packet (6 x 0xff followed by the MAC repeated 16 times); true once it is sent
	public boolean WOL(String macAddress) {
		try {
			DatagramSocket socket = new DatagramSocket();
			InetAddress IPAddress = InetAddress.getByName(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("broadcast-address", "255.255.255.255"));
			
			if (BuildConfig.DEBUG)
				Logger.Log("attempting to WOL to " + macAddress);
			
			// 102 bytes = 6 bytes of 0xff plus 16 copies of a 6-byte MAC.
			byte[] buffer = new byte[102];
			String[] macbits = macAddress.split(":");
			
			for (int index = 0; index <= 5; index++)
				buffer[index] = (byte)0xff;
			
			// index advances only inside the inner loop; with a six-part MAC, each pass writes one
			// copy and 16 passes fill bytes 6 to 101.
			for (int index = 6; index <= buffer.length-1;) { 
				for (int c= 0; c <= macbits.length -1; c++){ 
					// Each part is parsed as hex, so "ff" gives 255, stored as the byte -1.
					buffer[index++] = (byte)Integer.parseInt(macbits[c], 16);
				} 
			}
			
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length , IPAddress, 7);
			socket.send(packet);
			socket.close();
			return true;
		} catch (Exception ex) {
			if (BuildConfig.DEBUG)
				ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the kernel ARP table line by line and returns the first MAC-shaped token on the line
	 * for this IP, or "" when no line matches, the line holds no MAC, or reading fails.
	 */
	public String tryGetMAC (String ip) {
	    // BufferedReader for /proc/net/arp 
	    BufferedReader br = null;
	    FileReader fileReader = null;
	    try {
	        fileReader = new FileReader("/proc/net/arp");
	        br = new BufferedReader(fileReader);
	        String line;
	
	        while ((line = br.readLine()) != null) {
	            // If line starts with the IP address then parse it for the MACaddress
	        	final Pattern macPattern = Pattern.compile(".*((:?[0-9a-f]{2}[-:]){5}[0-9a-f]{2}).*", Pattern.CASE_INSENSITIVE);
	        	// The trailing space keeps an IP ending in ".1" from matching a line for one
	        	// ending in ".12".
	        	if (line.startsWith(ip + " ")) {
        			final Matcher matcher = macPattern.matcher(line);
					// The first matching line decides; if it holds no MAC, the method returns ""
					// without reading further.
					if (matcher.matches()) {
						String mac = matcher.group(1);
						return mac;
					}
					else return "";
	        	}
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	        if (fileReader != null) {
	            try { fileReader.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
	        if (br != null) {
	        	try { br.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
	    }
	    
	    return "";
	}
}
