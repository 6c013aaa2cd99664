/*
 * Runs a remote-control session with one host. It saves the host in shared preferences, opens a
 * TCP socket on a background thread, and turns touches, toolbar taps and key presses into
 * newline-terminated, comma-separated text commands written to that socket. onCreate saves the
 * host and loads the mouse tuning values. onResume registers the preference listener and starts
 * the receiver thread; onPause clears mRunning and closes the socket, which ends that thread's
 * blocking read. The receiver thread posts its results to MessageHandler, so the launch bar is
 * changed only on the main thread.
 */
package com.obmevik.android.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obmevik.android.classes.Host;
import com.obmevik.android.classes.Settings;
import com.obmevik.android.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ConnectorActivity extends Activity
	{
		/**
		 * What-codes for MessageHandler. The receiver thread posts all four, but the handler's
		 * switch acts only on the connect-failed and add-launch-icon codes; the others are just
		 * logged.
		 */
		private final static int MESSAGE_TCP_CONNECT_FAILED = 1;
		private final static int MESSAGE_TCP_CONNECT_SUCCEEDED = 2;
		private final static int MESSAGE_SOCKET_INIT_ERROR = 3;
		private final static int MESSAGE_ADD_LAUNCH_ICON = 4;
		/**
		 * Loaded once for the class and used by onKeyDown to turn a key code plus meta state into
		 * a Unicode character; get returns 0 when the key has no character.
		 */
		private final static KeyCharacterMap KeyMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		
		// Key codes the host expects for the toolbar buttons and for DEL, ENTER and COMMA
		private final static int VK_BACK = 8;
		private final static int VK_RETURN = 13;
		private final static int VK_LEFT = 37;
		private final static int VK_UP = 38;
		private final static int VK_RIGHT = 39;
		private final static int VK_DOWN = 40;
		private final static int VK_BROWSER_BACK = 166;
		private final static int VK_BROWSER_FORWARD = 167;
		private final static int VK_BROWSER_REFRESH = 168;
		private final static int VK_BROWSER_STOP = 169;
		private final static int VK_BROWSER_SEARCH = 170;
		private final static int VK_BROWSER_HOME = 172;
		private final static int VK_VOLUME_MUTE = 173;
		private final static int VK_VOLUME_DOWN = 174;
		private final static int VK_VOLUME_UP = 175;
		private final static int VK_MEDIA_NEXT_TRACK = 176;
		private final static int VK_MEDIA_PREVIOUS_TRACK = 177;
		private final static int VK_MEDIA_STOP = 178;
		private final static int VK_MEDIA_PLAY_PAUSE = 179;
		private final static int VK_OEM_COMMA = 188;
		
		/**
		 * Event time of the most recent second-finger down. ACTION_POINTER_UP measures the
		 * right-click duration from it and then resets it to 0.
		 */
		private long SecondaryDownTime = 0;
		/**
		 * Id of the finger that moves the cursor, or -1 when no finger is down; the -1 is restored
		 * on ACTION_UP and ACTION_CANCEL.
		 */
		private int PrimaryPointerId = -1;
		private int SecondaryPointerId = -1;
		/**
		 * Last seen position of the primary finger. Each move sends the difference from this point
		 * and then overwrites it, so deltas are relative to the previous event, not to the first
		 * touch.
		 */
		private final PointF PrimaryPointerPoint = new PointF();
		private final PointF SecondaryPointerPoint = new PointF();
		/**
		 * Used only by onMouseButtonTouch to track a second finger that moves the cursor while a
		 * mouse button is held down.
		 */
		private final PointF TrackedPointerPoint = new PointF(-1, -1);
		private int TrackedPointerId = -1;
		
		/**
		 * Tuning values, overwritten from preferences in onCreate and by the change listener.
		 * Cursor deltas are multiplied by mMouseSpeed and scroll deltas by mMouseScrollMultiplier;
		 * the two MS values are the longest touch, in milliseconds, that still counts as a click.
		 */
		private int mMouseScrollMultiplier = 4;
		private int mMouseSpeed = 1;
		private int mMouseLeftClickMS = 200;
		private int mMouseRightClickMS = 200;
		
		/**
		 * Set true in onResume and false in onPause before the socket is closed. The receiver's
		 * catch checks it, so the exception caused by that close neither reports a failure nor
		 * finishes the activity.
		 */
		private boolean mRunning = false;
		/**
		 * Assigned by the receiver thread, closed and cleared by onPause, and read by send from
		 * whichever thread calls it.
		 */
		private Socket mSocket = null;
		private Host mHost = null;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) 
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_connector);
				
				Logger.Log("onCreate");
				
				// The host arrives as a serializable intent extra keyed by the Host class name, so
				// the launching intent must carry extras.
				mHost = (Host)this.getIntent().getExtras().getSerializable(Host.class.getName());
				
				Logger.Log("connecting to "+mHost.Name +" " + mHost.IP + ":" + mHost.Port + ":" + mHost.MAC);
				
				// Saves the host before the settings are read. The socket is opened only later, in
				// onResume.
				InitializeHost(mHost);
				
				SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				// These keys are shared with the settings dialog and the change listener, and the
				// defaults here match the field initialisers.
				mMouseScrollMultiplier = sharedPreferences.getInt("mouse-scroll-speed", 4);
				mMouseSpeed = sharedPreferences.getInt("mouse-speed", 1);
				mMouseLeftClickMS = sharedPreferences.getInt("mouse-left-click", 200);
				mMouseRightClickMS = sharedPreferences.getInt("mouse-right-click", 200);
				
				// The mouse pad turns raw touches into cursor movement, scrolling and click
				// commands.
				findViewById(R.id.activity_connector_mousepad).setOnTouchListener(onMouseTouch);
				
	      // All five toolbar icons share one listener, which tells them apart by view id.
	      findViewById(R.id.activity_connector_keyboard).setOnClickListener(onIconClick);
	      findViewById(R.id.activity_connector_mouse).setOnClickListener(onIconClick);
	      findViewById(R.id.activity_connector_web).setOnClickListener(onIconClick);
	      findViewById(R.id.activity_connector_media).setOnClickListener(onIconClick);
	      findViewById(R.id.activity_connector_arrows).setOnClickListener(onIconClick);
	      

			}
		
		/**
		 * Moves the host to the end of the saved "hosts" list. It deserializes the list, removes
		 * every entry whose MAC equals this one ignoring case, appends the host and writes the
		 * list back. Example: saved [A, B, C] where B has the same MAC gives [A, C, host]. Any
		 * exception, for example from deserializing, is printed and not rethrown.
		 */
		private void InitializeHost(Host host)
			{
				SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

				try
					{
						String serializedHosts = "";
						
						List<Host> hosts = new ArrayList<Host>();

						if(sharedPreferences.contains("hosts"))
							{
								serializedHosts = sharedPreferences.getString("hosts", "");
								
								// A stored empty string is treated the same as no saved list, so
								// the new list holds only this host.
								if(!serializedHosts.equals(""))
									{
										hosts = (List<Host>) Settings.deserialize(serializedHosts);
										
										// Walking backwards lets remove(i) shift only elements
										// already checked, so every duplicate is removed, not just
										// the first.
										for(int i = hosts.size() - 1; i >= 0; i--)
											{
												if(hosts.get(i).MAC.equalsIgnoreCase(host.MAC))
													{
														hosts.remove(i);
													}
											}
									}
							}
						
						hosts.add(host);
						
						serializedHosts = Settings.serialize(hosts);
						
						final SharedPreferences.Editor editor = sharedPreferences.edit();
						
						editor.putString("hosts", serializedHosts);
						// commit writes synchronously before returning, so the list is on disk
						// before preferences are read in onCreate.
						editor.commit();
					}
				catch(Exception e)
					{
						e.printStackTrace();
					}
			}
		
		/**
		 * Trackpad logic. One finger moves the cursor. With two fingers, the first still moves the
		 * cursor and the second's motion scrolls. A short single-finger touch sends a left click,
		 * and a short second-finger touch sends a right click. Every branch returns true, so the
		 * view keeps receiving the rest of the gesture.
		 */
		private View.OnTouchListener onMouseTouch = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
					{
						int action = event.getAction();
						int pointerIndex;
    		    
						// The mask strips the pointer-index bits, so multi-touch down and up
						// events match their cases.
						switch (action & MotionEvent.ACTION_MASK) 
							{
								case MotionEvent.ACTION_DOWN:
	    		        			try
										{
		    		        			// Records the starting point, so the first move sends only
		    		        			// the distance from here.
		    		        			float adx = event.getX();
		    		        			float ady = event.getY();
		    		        			PrimaryPointerPoint.x = adx;
		    		        			PrimaryPointerPoint.y = ady;
		    		        			PrimaryPointerId = event.getPointerId(0);    			    				
										}
	    		        			catch(Exception e)
											{
												e.printStackTrace();
											}
	    		        			finally
												{
													return true;
												}
		    		        			
	    		        case MotionEvent.ACTION_POINTER_DOWN:
	    		        	try
									{
										// Takes the pointer index from the action bits and uses it
										// as the value passed to findPointerIndex.
										pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
										SecondaryPointerId = pointerIndex;
										int secondaryIndex = event.findPointerIndex(SecondaryPointerId);
	    					        	SecondaryPointerPoint.x = event.getX(secondaryIndex);
	    					        	SecondaryPointerPoint.y = event.getY(secondaryIndex);
	    					        	// Start time for the right-click test when this finger
	    					        	// lifts.
	    					        	SecondaryDownTime = event.getEventTime();
									}
	    		        	catch(Exception e)
										{
											e.printStackTrace();
										}
	    		        	finally
											{
												return true;
											}

	    		        case MotionEvent.ACTION_UP:
	    		        	try
	    		        		{
	    		        			// Tap test on the whole gesture. Example: down at 1000 ms and
	    		        			// up at 1150 ms with a 200 ms threshold gives 150 < 200, so a
	    		        			// press and a release are sent. The up event must also report
	    		        			// a single pointer.
	    		        			if((event.getEventTime() - event.getDownTime()) < mMouseLeftClickMS)
	    		        				{
	    		    			  	  if(event.getPointerCount() == 1)
	    		    			  	  	{
	    		    					  	send("mld\n");
	    		    					  	send("mlu\n");
	    		    			  	  	}
	    		        				}
	    		        			
	    		        			PrimaryPointerId = -1;
	    		        			
	    		        			// The break leaves the try block, but the finally block's
	    		        			// return true still runs and ends the method.
	    		        			break;
	    		        		}
	    		        		catch(Exception e)
												{
													e.printStackTrace();
												}
	    		        		finally
													{
														return true;
													}
	    		        		
	    		        case MotionEvent.ACTION_POINTER_UP:
		    		        // Index of the finger that is lifting, taken from the action bits.
		    		        pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		    		        
		    		        try
										{
			    		        	int pid = event.getPointerId(pointerIndex);
			    		        	
			    		        	// If the lifting finger was driving the cursor, the other
			    		        	// finger takes over: index 1 when index 0 lifts, otherwise
			    		        	// index 0. Its position is reset, so the cursor does not jump
			    		        	// on the next move.
			    		        	if(pid == PrimaryPointerId)
			    		        		{
			    		        			int ni = (pointerIndex == 0 ? 1 : 0);
			    		        			
			    		        			PrimaryPointerPoint.x = event.getX(ni);
			    		        			PrimaryPointerPoint.y = event.getY(ni);
			    		        			
			    		        			PrimaryPointerId = event.getPointerId(ni);
			    		        		}
			    		        	
			    		        	// Right-click if the second finger was down for less than the
			    		        	// threshold. Resetting SecondaryDownTime to 0 below makes
			    		        	// later lifts measure from time 0, so they exceed the
			    		        	// threshold and cannot click again.
			    		        	if((event.getEventTime() - SecondaryDownTime) < mMouseRightClickMS)
			    		    			  {
			    		    				  send("mrd\n");
			    		    				  send("mru\n");
			    		    			  }
			    		        	
			    		        	SecondaryDownTime = 0;
										}
		    		        catch(Exception e)
		    		        	{
		    		        		e.printStackTrace();
		    		        	}
		    		        	finally
													{
														return true;
													}
	    		        case MotionEvent.ACTION_MOVE:
	    		        	try
	    		        		{
	    		        			// If the lookup or getX throws, the exception is caught below,
	    		        			// printed, and the event is still consumed.
	    		        			int mdi = event.findPointerIndex(PrimaryPointerId);
	    		        			float amx = event.getX(mdi);
	    		        			float amy = event.getY(mdi);
	    		        			// Example: previous x 100, new x 110, speed 2 gives damx 20,
	    		        			// sent as "mm,20.0,…".
	    		        			float damx = (amx - PrimaryPointerPoint.x) * mMouseSpeed;
	    		        			float damy = (amy - PrimaryPointerPoint.y) * mMouseSpeed;
	    		        			
	    		        			PrimaryPointerPoint.x = amx;
	    		        			PrimaryPointerPoint.y = amy;
	    		        			
	    		        			send("mm," + Float.toString(damx) + "," + Float.toString(damy)+ "\n");
	    		        			
	    		        			if(event.getPointerCount() > 1)
	    		        				{
	    		        					pointerIndex = event.findPointerIndex(SecondaryPointerId);
	    			        			int sx = Math.round(event.getX(pointerIndex));
	    			        			int sy = Math.round(event.getY(pointerIndex));
	    			        			// Positions are rounded before the difference is taken.
	    			        			// Example: stored y 300 and new y 290.4 give sy 290 and
	    			        			// scrollY -10, which a multiplier of 4 sends as -40.
	    			        			int scrollX = Math.round(sx - SecondaryPointerPoint.x);
	    			        			int scrollY = Math.round(sy - SecondaryPointerPoint.y);
	    			        			
	    		        					send("ms," + (mMouseScrollMultiplier * scrollX)  + "," + (mMouseScrollMultiplier * scrollY) + "\n");
	    		        				
		    		        			// The rounded positions are stored, so sub-pixel
		    		        			// remainders are dropped at each step.
		    		        			SecondaryPointerPoint.x = sx;
	    		        			SecondaryPointerPoint.y = sy;
	    		        				}
	    		        			
	    		        			break;
	    		        		}
	    		        		catch(Exception e)
												{
													e.printStackTrace();
												}
	      		        		finally
														{
															return true;
														}

	    		        case MotionEvent.ACTION_CANCEL:
	    		        	try
	    		        		{
	    		        			// A cancelled gesture drops the primary finger without sending
	    		        			// a click.
	    		        			PrimaryPointerId = -1;
	    		        			break;
	    		        		}
	    		        		catch(Exception e)
												{
													e.printStackTrace();
												}
	    		        		finally
													{
														return true;
													}
												
	    		        // Other actions are consumed without sending anything.
	    		        default:
	    		        	return true;
	    		    }
					}
			};
	      
		/**
		 * Has two roles. A toolbar icon replaces the contents of the custom bar with a panel whose
		 * buttons are wired back to this same listener; a panel button sends "rkds" with its key
		 * code, first as a character and then in decimal. The keyboard icon clears the bar and
		 * toggles the soft keyboard.
		 */
		private View.OnClickListener onIconClick = new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
					{
						LayoutInflater inflater = getLayoutInflater();
						LinearLayout parent = (LinearLayout)findViewById(R.id.activity_connector_custombar);
						
						switch(view.getId())
							{
				        case R.id.activity_connector_keyboard:
				        	// Clearing the bar first means at most one panel is shown, and the
				        	// back key in onKeyDown can close it.
				        	parent.removeAllViews();
				        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				          imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				          break;
				        case R.id.activity_connector_mouse:
				        	{
				        		parent.removeAllViews();
				        		// With attachToRoot true, inflate returns the parent itself, so
				        		// child is the custom bar and the lookups search the whole bar.
				        		LinearLayout child = (LinearLayout)inflater.inflate(R.layout.partial_mouse_buttons, parent, true);
				        		child.findViewById(R.id.partial_mouse_left).setOnClickListener(onIconClick);
				        		// The touch listener sends the press and release. The click
				        		// listener also fires, but this switch has no case for these two
				        		// ids.
				        		child.findViewById(R.id.partial_mouse_left).setOnTouchListener(onMouseButtonTouch);
				        		child.findViewById(R.id.partial_mouse_right).setOnClickListener(onIconClick);
				        		child.findViewById(R.id.partial_mouse_right).setOnTouchListener(onMouseButtonTouch);
				        	}
				        	break;
				        case R.id.activity_connector_web:
				        	{
				        		parent.removeAllViews();
				        		LinearLayout child = (LinearLayout)inflater.inflate(R.layout.partial_web, parent, true);
				        		// Wires every ImageView in the panel, at any depth, to this
				        		// listener.
				        		setChildClick(child, ImageView.class, onIconClick);
				        	}
				        	break;
				        case R.id.activity_connector_media:
				        	{
				        		parent.removeAllViews();
				        		LinearLayout child = (LinearLayout)inflater.inflate(R.layout.partial_media, parent, true);
				        		setChildClick(child, ImageView.class, onIconClick);
				        	}
				        	break;
				        case R.id.activity_connector_arrows:
				        	{
				        		parent.removeAllViews();
				        		LinearLayout child = (LinearLayout)inflater.inflate(R.layout.partial_arrows, parent, true);
				        		setChildClick(child, ImageView.class, onIconClick);
				        	}
				        	break;
				        	
				        	/* Arrows */
				        case R.id.partial_arrows_up:
				        	// Message format: "rkds," then the key code as a single character,
				        	// then the same code in decimal, then a newline.
				        	send("rkds," + Character.toString((char) VK_UP) + "," + VK_UP + "\n");
				        	break;
				        case R.id.partial_arrows_left:
				        	send("rkds," + Character.toString((char) VK_LEFT) + "," + VK_LEFT + "\n");
				        	break;
				        case R.id.partial_arrows_right:
				        	send("rkds," + Character.toString((char) VK_RIGHT) + "," + VK_RIGHT + "\n");
				        	break;
				        case R.id.partial_arrows_down:
				        	send("rkds," + Character.toString((char) VK_DOWN) + "," + VK_DOWN + "\n");
				        	break;

				        	/* Media */
				        case R.id.partial_media_stop:
				        	send("rkds," + Character.toString((char) VK_MEDIA_STOP) + "," + VK_MEDIA_STOP + "\n");
				        	break;
				        case R.id.partial_media_back:
				        	send("rkds," + Character.toString((char) VK_MEDIA_PREVIOUS_TRACK) + "," + VK_MEDIA_PREVIOUS_TRACK + "\n");
				        	break;
				        case R.id.partial_media_forward:
				        	send("rkds," + Character.toString((char) VK_MEDIA_NEXT_TRACK) + "," + VK_MEDIA_NEXT_TRACK + "\n");
				        	break;
				        case R.id.partial_media_play:
				        	send("rkds," + Character.toString((char) VK_MEDIA_PLAY_PAUSE) + "," + VK_MEDIA_PLAY_PAUSE + "\n");
				        	break;
				        case R.id.partial_media_volume_down:
				        	send("rkds," + Character.toString((char) VK_VOLUME_DOWN) + "," + VK_VOLUME_DOWN + "\n");
				        	break;
				        case R.id.partial_media_mute:
				        	send("rkds," + Character.toString((char) VK_VOLUME_MUTE) + "," + VK_VOLUME_MUTE + "\n");
				        	break;
				        case R.id.partial_media_volume_up:
				        	send("rkds," + Character.toString((char) VK_VOLUME_UP) + "," + VK_VOLUME_UP + "\n");
				        	break;
				        
				        	/* Web */
				        case R.id.partial_web_back:
				        	send("rkds," + Character.toString((char) VK_BROWSER_BACK) + "," + VK_BROWSER_BACK + "\n");
				        	break;
				        case R.id.partial_web_forward:
				        	send("rkds," + Character.toString((char) VK_BROWSER_FORWARD) + "," + VK_BROWSER_FORWARD + "\n");
				        	break;
				        case R.id.partial_web_refresh:
				        	send("rkds," + Character.toString((char) VK_BROWSER_REFRESH) + "," + VK_BROWSER_REFRESH + "\n");
				        	break;
				        case R.id.partial_web_cancel:
				        	send("rkds," + Character.toString((char) VK_BROWSER_STOP) + "," + VK_BROWSER_STOP + "\n");
				        	break;
				        case R.id.partial_web_home:
				        	send("rkds," + Character.toString((char) VK_BROWSER_HOME) + "," + VK_BROWSER_HOME + "\n");
				        	break;
				        case R.id.partial_web_search:
				        	send("rkds," + Character.toString((char) VK_BROWSER_SEARCH) + "," + VK_BROWSER_SEARCH + "\n");
				        	break;
							}
					}
			};
			
			/**
			 * Depth-first walk. A ViewGroup is descended into and never gets the listener itself.
			 * A leaf matches only when its class equals childClass exactly, so a subclass such as
			 * ImageButton is skipped. An empty group does nothing.
			 */
			private void setChildClick(ViewGroup parent, Class childClass, View.OnClickListener onClickListener)
				{
					int childCount = parent.getChildCount();
					View child;

					for(int i = 0; i <= childCount - 1; i++)
						{
							child = parent.getChildAt(i);
							
							if(child instanceof ViewGroup)
								{
									setChildClick((ViewGroup)child, childClass, onClickListener);
								}
							else if(child.getClass() == childClass)
								{
									child.setOnClickListener(onClickListener);
								}
						}
				}
	      
	      /**
	       * Press-and-hold mouse buttons. Down sends the matching press and up sends the release;
	       * while the button is held, a second finger on it moves the cursor. Returning false lets
	       * the view's own touch handling, including its click listener, run as well.
	       */
	      private View.OnTouchListener onMouseButtonTouch = new View.OnTouchListener()
	      	{
						@Override
						public boolean onTouch(View view, MotionEvent event)
							{
								try
								{
									int action = event.getAction();
				          // For pointer down and up events, this is the index of the finger that
				          // changed.
				          int pointerIndex = event.getActionIndex();
				          
				          switch (action & MotionEvent.ACTION_MASK) 
				              {
				                  case MotionEvent.ACTION_DOWN:
				                  	// Any id other than the left button is treated as the right
				                  	// button.
				                  	if(view.getId() == R.id.partial_mouse_left)
				                  		{
				    									send("mld\n");
				                  		}
				                  	else
				                  		{				                  		
				                  			send("mrd\n");
				                  		}
				                  	
				                      break;
				
				                  case MotionEvent.ACTION_MOVE:
				                  	int pointCount = event.getPointerCount();
				                  	
				                  	// Only a second finger moves the cursor; the finger holding
				                  	// the button does not.
				                  	if (pointCount > 1)
				                  		{
				                  			int mdi = event.findPointerIndex(TrackedPointerId);
				                  			float x = event.getX(mdi);
				                  			float y = event.getY(mdi);
				                  			
				                  			// The same relative-delta scheme as the mouse pad,
				                  			// scaled by mMouseSpeed.
				                  			float dx = (x - TrackedPointerPoint.x) * mMouseSpeed;
				                  			float dy = (y - TrackedPointerPoint.y) * mMouseSpeed;
				                  			
				                  			send("mm," + Float.toString(dx) + "," + Float.toString(dy)+ "\n");
				                  			TrackedPointerPoint.x = x;
				                  			TrackedPointerPoint.y = y;
				                  		}
				
				                      break;
				
				                  case MotionEvent.ACTION_UP:
				                  	if(view.getId() == R.id.partial_mouse_left)
			                			{
			    									send("mlu\n");
			                			}
				                  	else
				                  		{
				                  			send("mru\n");
				                  		}
				
				                      break;
				
				                  case MotionEvent.ACTION_POINTER_DOWN:
				                  	// Records the second finger's starting point, so its first
				                  	// move sends only the distance from here.
				                  	TrackedPointerId = event.getPointerId(pointerIndex);
				                  	TrackedPointerPoint.x = event.getX(TrackedPointerId);
				                  	TrackedPointerPoint.y = event.getY(TrackedPointerId);
                      break;
				
				                  case MotionEvent.ACTION_POINTER_UP:
				                  	Logger.Log("ACTION_POINTER_1_UP");
				                  	break;
				                  default:
				              }
								}
								catch(Exception e)
									{
										e.printStackTrace();
									}
								
								return false;
							}
	      	};
	      	
	      /**
	       * Reloads all four tuning values whenever any preference changes, using the same
	       * defaults as onCreate. SharedPreferences holds listeners weakly, so this field keeps
	       * the listener alive.
	       */
	      private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() 
	      	{
						@Override
						public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
							{
								mMouseScrollMultiplier = sharedPreferences.getInt("mouse-scroll-speed", 4);
								mMouseSpeed = sharedPreferences.getInt("mouse-speed", 1);
								mMouseLeftClickMS = sharedPreferences.getInt("mouse-left-click", 200);
								mMouseRightClickMS = sharedPreferences.getInt("mouse-right-click", 200);
							}
	      	};
		
		@Override
		protected void onResume()
			{
				super.onResume();
				
				Logger.Log("onResume");
				
				SharedPreferences sharedPreferences = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				// Registered here and unregistered in onPause, so settings changed in the dialog
				// take effect at once while the activity is visible.
				sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
				
				((LinearLayout)findViewById(R.id.activity_connector_launchbar)).removeAllViews();
		        
				// Each resume starts a new thread with a new socket. The flag is set first, so
				// failures on this connection are reported.
				mRunning = true;
				Thread thread = new Thread(tcpReceiver);
				thread.setName(mHost.Name + " connection");
				thread.start();
			}
		
		@Override
		protected void onPause()
			{
				super.onPause();
				Logger.Log("onPause");
				
				SharedPreferences sharedPreferences = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
				
				// Cleared before closing the socket, because the close makes the blocked read
				// throw and the receiver must treat that as a normal exit.
				mRunning = false;

      	if(mSocket != null)
      		{
      			try {
	                mSocket.close();
                } catch (IOException e) {
	                e.printStackTrace();
                }
      		}
				
				// Cleared so the next resume starts from no socket.
				mSocket = null;
			}
		
    /**
     * Background connection loop. It connects with a 3 s timeout, asks for the launch bar, then
     * reads lines until the host closes the stream or the socket is closed. Launch items are
     * turned into ImageViews here and handed to MessageHandler for the main thread to add.
     */
    private Runnable tcpReceiver = new Runnable() 
	  	{
        public void run() 
          {
        	  Logger.Log("initializing tcp thread");
        	  
        	  try
        	  	{
        	  		SocketAddress sockaddress = new InetSocketAddress(mHost.IP, mHost.Port);
        	  		
        	  		mSocket = new Socket();
        	  		// Disables Nagle's algorithm, so each small command is sent at once instead of
        	  		// being batched.
        	  		mSocket.setTcpNoDelay(true);
        	  		
        	  		try 
        	  			{
            	  		mSocket.connect(sockaddress, 3000);
            	  		
            	  		MessageHandler.sendEmptyMessage(MESSAGE_TCP_CONNECT_SUCCEEDED);

            	  		// Written from this thread right after connecting; the replies arrive as
            	  		// "add-launch-item" lines.
            	  		send("launchbar\n");
            	  		
            	  		BufferedReader br = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            					String line;
            					
            				  // readLine returns null when the host closes the connection, which
            				  // ends the loop and the thread.
            				  while ((line = br.readLine()) != null)
        				  		{
        				  			String[] fields = line.split(",");
        				  			if(fields.length > 0)
        				  				{
        				  					// Expected form is "add-launch-item,<path>,<base64
        				  					// icon>"; other first fields are ignored.
        				  					if(fields[0].equalsIgnoreCase("add-launch-item"))
        				  						{
        				  							// A line with fewer than three fields throws here,
        				  							// lands in the catch below and ends the session.
        				  							String path = fields[1];
        				  							String base64Item = fields[2];
        				  							// BitmapFactory returns null for bytes it cannot
        				  							// decode, and the image view then shows no bitmap.
        				  							byte[] iconBuffer = Base64.decode(base64Item.getBytes(), Base64.DEFAULT);
        				  							Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBuffer, 0, iconBuffer.length);
        				  							
        				  							LayoutInflater inflater = getLayoutInflater();
        				  			        ImageView imageView = (ImageView)inflater.inflate(R.layout.partial_launch_icon, (LinearLayout) findViewById(R.id.activity_connector_launchbar), false);
        				  			        imageView.setImageBitmap(iconBitmap);
        				  			        // The path travels as the view's tag, and
        				  			        // onLaunchItemClick sends it back.
        				  			        imageView.setTag(path);
        				  			        imageView.setId(-1);
        				  			        
        				  			        // Only the view's owning thread may change the layout,
        				  			        // so the view is posted to the handler rather than
        				  			        // added here.
        				  			        Message msg = new Message();
          				  					msg.what = MESSAGE_ADD_LAUNCH_ICON;
          				  					msg.obj = imageView;
          				  					MessageHandler.sendMessage(msg);
        				  						}
        				  				}
        				  		}
            	  		}
        	  		catch(Exception ce)
        	  			{
	        	  				// Suppressed after onPause, so closing the socket on purpose does
	        	  				// not show a toast or finish the activity.
	        	  				if(mRunning)
	        	  					{
		        	  					Message msg = new Message();
	    	  							msg.what = MESSAGE_TCP_CONNECT_FAILED;
	    	  							msg.obj = ce.getMessage();
	    	  							MessageHandler.sendMessage(msg);
	    	  							ce.printStackTrace();
	        	  					}
        	  			}
        	  	}
        	  catch(Exception sie)
        	  	{
        	  		// Reached when the address or socket setup throws before the connect attempt.
        	  		Message msg = new Message();
  							msg.what = MESSAGE_SOCKET_INIT_ERROR;
  							msg.obj = sie.getMessage();
  							MessageHandler.sendMessage(msg);
  							sie.printStackTrace();
        	  	}
        	  
        	  Logger.Log("exiting tcp thread");
          }
	  	};
	  	
	    /**
	     * Created on the activity's thread, so its messages run on the main thread, after the
	     * receiver thread has posted them.
	     */
	    final Handler MessageHandler = new Handler() 
		    {
	        @Override  
	        public void handleMessage(Message msg) 
            {
		        	Logger.Log("received " + msg.what);
		        	
		        	switch(msg.what)
		        		{
		        			case MESSAGE_TCP_CONNECT_FAILED:
  			        Toast.makeText(ConnectorActivity.this, ConnectorActivity.this.getResources().getString(R.string.toast_connect_failed), Toast.LENGTH_LONG).show();
  			        // A failed connection closes this screen and returns to the previous one.
  			        ConnectorActivity.this.finish();
  			        break;
		        			case MESSAGE_ADD_LAUNCH_ICON:
		        				ImageView imageView = (ImageView)msg.obj;
		        				// The click listener is attached here rather than on the receiver
		        				// thread.
		        				imageView.setOnClickListener(onLaunchItemClick);
  			        ((LinearLayout)ConnectorActivity.this.findViewById(R.id.activity_connector_launchbar)).addView(imageView);
  			        break;
		        		}
            }  
		    };
		    
		    private View.OnClickListener onLaunchItemClick = new View.OnClickListener()
		    {
					@Override
					public void onClick(View view)
						{
							Logger.Log("launching " + view.getTag());
							// Example: a tag "notes" sends "launch,notes\n".
							send("launch," + view.getTag() + "\n");
						}
		    };
		    
		  /**
		   * Writes and flushes on the caller's thread and returns the number of bytes written. If
		   * mSocket is null or the write fails, the exception is printed and -1 is returned, so
		   * callers can ignore failures.
		   */
		  private int send(byte[] data)
		  	{
		  		int length = -1;
		  		
		      try
					{
						OutputStream os = mSocket.getOutputStream();
						os.write(data);
			      os.flush();
			      length = data.length;
					}
		      catch (Exception e)
			      {
			      	e.printStackTrace();
			      }
		  		
		  		return length;
		  	}
		  
		  private int send(String data)
		  	{
		  		// Encodes with the platform default charset.
		  		return send(data.getBytes());
		  	}
		  
		  /**
		   * Shows the settings dialog with four seek bars. Speed bars run from 0 to 10 and
		   * click-time bars from 0 to 400 ms. Each change is written at once by
		   * onMouseSettingChange, and the preference listener then updates the fields.
		   */
		  private void DisplayMouseSettings()
		  	{
		  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  		LayoutInflater inflater = LayoutInflater.from(this);
		  		
		  		builder.setView(inflater.inflate(R.layout.dialog_settings, null));
		  		
		  		Dialog dialog = builder.create();
		  		// Window features must be requested before show.
		  		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		  		dialog.show();
		  		
		  		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		  		SeekBar sb = (SeekBar)dialog.findViewById(R.id.dialog_settings_mouse_ms);
		  		sb.setMax(10);
		  		sb.setProgress(sharedPreferences.getInt("mouse-speed", 4));
		  		// The listener is attached after setProgress, so filling in the stored value does
		  		// not write it back.
		  		sb.setOnSeekBarChangeListener(onMouseSettingChange);
		  		
		  		sb = (SeekBar)dialog.findViewById(R.id.dialog_settings_mouse_mss);
		  		sb.setMax(10);
		  		sb.setProgress(sharedPreferences.getInt("mouse-scroll-speed", 4));
		  		sb.setOnSeekBarChangeListener(onMouseSettingChange);
		  		
		  		sb = (SeekBar)dialog.findViewById(R.id.dialog_settings_mouse_mlcs);
		  		sb.setMax(400);
		  		sb.setProgress(sharedPreferences.getInt("mouse-left-click", 200));
		  		sb.setOnSeekBarChangeListener(onMouseSettingChange);

		  		sb = (SeekBar)dialog.findViewById(R.id.dialog_settings_mouse_mrcs);
		  		sb.setMax(400);
		  		sb.setProgress(sharedPreferences.getInt("mouse-right-click", 200));
		  		sb.setOnSeekBarChangeListener(onMouseSettingChange);
		  	}
		  
		  private SeekBar.OnSeekBarChangeListener onMouseSettingChange = new SeekBar.OnSeekBarChangeListener()
		  	{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
					
					// Stores each change at once, whether from the user or not, keyed by the seek
					// bar's id. A mouse-speed of 0 makes every cursor delta 0.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							
							switch(seekBar.getId())
								{
									case R.id.dialog_settings_mouse_ms:
										editor.putInt("mouse-speed", progress);
										break;
									case R.id.dialog_settings_mouse_mss:
										editor.putInt("mouse-scroll-speed", progress);
										break;
									case R.id.dialog_settings_mouse_mlcs:
										editor.putInt("mouse-left-click", progress);
										break;
									case R.id.dialog_settings_mouse_mrcs:
										editor.putInt("mouse-right-click", progress);
										break;
								}
							
							// One commit per change; the preference listener reloads all four
							// fields.
							editor.commit();
						}
		  	};
		  
		  /**
		   * Back closes an open panel before leaving. DEL, ENTER and COMMA send fixed key codes.
		   * Menu opens a choice dialog. Any other key with a mapped character is sent as "rqd" and
		   * also left to the system.
		   */
		  @Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
				{
		  		boolean handled = true;
		  		
		  		final int metaState = event.getMetaState();
				  // Combines the key code with the meta state, so Shift and similar keys select
				  // the character.
				  final int uc = KeyMap.get(keyCode, metaState);
				  final String val = Character.toString((char)uc);
				  
				  Logger.Log("keycode:"+keyCode+ " uc:"+uc + " char:"+val);
				  
				  switch(keyCode)
				  	{
				  		case KeyEvent.KEYCODE_BACK:
				  			LinearLayout parent = (LinearLayout)findViewById(R.id.activity_connector_custombar);
				  			// Back with no panel open falls through to the default handling, which
				  			// finishes the activity.
				  			if(parent.getChildCount() == 0)
				  				{
					  				handled = super.onKeyDown(keyCode, event);
				  				}
				  			else
				  				{
				  					parent.removeAllViews();
				  				}
				  			
				  			break;
				  		case KeyEvent.KEYCODE_DEL:
				  		case KeyEvent.KEYCODE_ENTER:
				  		case KeyEvent.KEYCODE_COMMA:
								// DEL maps to VK_BACK, ENTER to VK_RETURN and anything else here
								// to VK_OEM_COMMA.
								final int vk = (keyCode == KeyEvent.KEYCODE_DEL ? VK_BACK : (keyCode == KeyEvent.KEYCODE_ENTER ? VK_RETURN : VK_OEM_COMMA));
								send("rkds," + Character.toString((char) vk) +  "," + vk + "\n");
				  			break;
				  		case KeyEvent.KEYCODE_MENU:
				  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				  			final String[] choices = getResources().getStringArray(R.array.menu_choices);
			        
				  			builder.setTitle(getResources().getString(R.string.menu_title));
				  			builder.setItems(choices, new DialogInterface.OnClickListener() 
			        	{
			            @Override
				          public void onClick(DialogInterface dialog, int which) 
			            	{
				          	dialog.dismiss();
				          	
				          	// Choices are matched by their label text, so the array entries must
				          	// equal these strings ignoring case.
				          	if(choices[which].equalsIgnoreCase(getResources().getString(R.string.menu_choice_keyboard)))
				          		{
						      		
					            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				          		}
				          	else if(choices[which].equalsIgnoreCase(getResources().getString(R.string.menu_choice_mouse_settings)))
				          		{
				          			DisplayMouseSettings();
				          		}
			            	}
			        	});
				  			
			        AlertDialog dialog = builder.create();
              dialog.show();
              
              // The key is also passed to the superclass after the dialog is shown.
              handled = super.onKeyDown(keyCode, event);
				  			break;
				  		default:
				  			// keys without a mapped character send nothing
				  			if (uc != 0)
				  				{
				  					// Example: with Shift held, the A key maps to 'A' and sends
				  					// "rqd,A,65\n".
				  					send("rqd," + Character.toString((char) uc) +  "," + uc + "\n");
				  				}
			    	  		// Reported as unhandled, so the system still processes the key.
			    	  		handled = false;
				  			break;
				  	}
				    
					return handled;
				}
	}
