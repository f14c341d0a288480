/*
 * Runs the driver's main screen: an offline mapsforge map that follows the GPS fix, plus timers
 * that keep a web server informed and fetch orders, dispatch messages and driver status. onCreate
 * builds the map, location updates, menu and buttons, then starts a 30 s status poll, a 5 s
 * request tick and a 60 s link check, the last two after a 1 to 3 s delay. The polls send their
 * requests through MapWebService, whose MyPostExecute routes each reply by its tag to
 * ShowRequests, ShowRequestsStatie, ShowMessageFromDispatch, SetDriverStatus or the server switch.
 * The "status" value in the "USER" preferences is the shared state: GetActualStatus reads it,
 * while buttons, replies and menu flows rewrite it, and it decides whether a new order opens a
 * screen, plays a sound or is ignored. Static flags and send times decide when positions are
 * resent and when the network error dialog appears.
 */
package com.melsarel.sofertotaltaxi;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rotation.RotateView;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class Map extends Activity implements LocationListener
{
	/**
	 * Set by the receiver on a "new_command" broadcast. The next GetRequests then sends at once
	 * with action "get_requests" instead of "send_position", ignoring the 15 s wait, and clears
	 * the flag again.
	 */
	private boolean newCommand=false;
	/**
	 * Time in ms of the latest fix. Once it is 30 s or more old, GetRequests turns the call sign
	 * red and blanks the accuracy label.
	 */
	private long lastPositionTime=0;
	/**
	 * Static time of the last cache clean. GetRequests starts a clean at most every 300000 ms (5
	 * minutes) for the whole process, not per activity instance.
	 */
	private static long myClearCache=0;
	/**
	 * Set only by GetRequests and only while current_location is non-null, so it stays null before
	 * the first fix.
	 */
	Boolean isFakeGPS;
    /**
     * One dialog serves two screens. ShowBlocatWindow and ShowOutOfWorkWindow each swap in their
     * own layout, and isBlocat or isOutOfWork records which one is up so SetDriverStatus can
     * switch between them.
     */
    private Dialog dialog_blocat_window;
	protected MapView mMap = null;
	protected RotateView myRotateView = null;
	boolean mapOK = false;
	/**
	 * Set in onCreate and returned by GetInstance.
	 */
	public static Map myInstance; 
	/**
	 * Default zoom, used for the first fix and whenever the user's zoom falls outside 14..20.
	 */
	float cameraZoomlevel=17;
	/**
	 * 0 means no zoom has been chosen yet, and onLocationChanged then uses cameraZoomlevel.
	 */
	public float cameraZoom=0;
	/**
	 * 0 until the first fix, then the screen height in pixels. The non-zero value also stops the
	 * marker layout from running again.
	 */
	int myOffset=0;
	private Boolean GpsEnabled=false;
	private Boolean getMessageEnabled=true;
	/**
	 * Holds the last order MakeSound reacted to. MakeSound stores the reply's "rid" here and
	 * ShowRequests stores the whole reply text. MakeSound does nothing when the incoming "rid"
	 * equals this value.
	 */
	private String IdUltimaComanda="0";
	/**
	 * Period of the request tick in ms.
	 */
	private int TimeForRequests=5000;
	Timer TimerGetDriverStatus;
	/**
	 * Period of the driver status poll in ms.
	 */
	int TimeForDriverStatus=30000;
	TimerTask TimerTaskGetDriverStatus;
	
	private TimerTask TimerTaskLinkCheck;
	private static Timer TimerLinkCheck; 
    /**
     * True while the network error dialog may be shown. GetRequests clears it when the dialog
     * shows, and hideneterror sets it again 4 s later, so the dialog shows at most once per outage
     * window.
     */
    private static boolean myNetRestart=true;
    /**
     * Tracks whether dialog_neterr is up, so ShowRequests, ShowNetError1 and HideNetError1 only
     * dismiss it when it was shown.
     */
    private static boolean dialog_showerror=true;
    private static Dialog dialog_neterr;
    /**
     * Lets initMap show its load-failure alert once; onCreate resets it.
     */
    private static boolean isfirst=true;

	/**
	 * Allows one station request in flight. GetCmdStatie sends only while this is true and clears
	 * it, and ShowRequestsStatie sets it back when a reply is handled.
	 */
	private static boolean myReceivedStatie=true;
	/**
	 * True when the last position send has been answered. GetRequests then sends on the next tick;
	 * otherwise it waits until 15 s have passed since mySendTime1.
	 */
	private static boolean myReceived=true;
    private static Timer TimerRequests; 
	private Location current_location = null;
	private TimerTask TimerTaskRequests; 
	private Context mContext = null;
	private boolean isOutOfWork=false;
	private boolean isBlocat=false;
	/**
	 * Time of the last token refresh send, which is repeated every 60 s.
	 */
	private static long mySendTimeFBCM=0;
	/**
	 * Time of the oldest unanswered position send. GetRequests shows the network error once it is
	 * more than 60 s old.
	 */
	private static long mySendTime=0;
	/**
	 * Time of the latest position send of any kind, used for the 15 s resend.
	 */
	private static long mySendTime1=0;
	/**
	 * Values confirmed by the server. ShowRequests copies them from the _i fields once a
	 * getRequests reply arrives.
	 */
	Double old_Latitude=0.0;
	Double old_Longitude=0.0;
	boolean old_receiveron=true;
	int old_Status=0;
	long old_Date=0;
	
	/**
	 * Values staged by GetRequests at send time. They become the old_* values only after the reply
	 * is parsed.
	 */
	Double old_Latitude_i=0.0;
	Double old_Longitude_i=0.0;
	/**
	 * Last bearing taken while moving faster than 2.77 m/s (2.77 × 3.6 ≈ 10 km/h). Slower fixes
	 * leave it unchanged, so the map keeps its previous heading.
	 */
	float  myBearing=0;
	boolean old_receiveron_i=true;
	int old_Status_i=0;
	long old_Date_i=0;

	/**
	 * Copied from current_location in GetRequests and passed as extras to ShowRequest. Null until
	 * a send happens with a fix.
	 */
	Double current_Latitude;
	Double current_Longitude;
	/**
	 * Order fields filled by ShowRequests from the reply. MakeSound reads them to build its
	 * ShowRequest intent, so they must be set before it runs.
	 */
	private String NumeClientInt;
	private String AdresaInt;
	private String AdresaNrInt;
	private String CladireInt;
	private String DetaliiInt;
	private String DistantaInt;
	private String TimpInt;
	private String IdInt;
	private String TotCmd;
	
	/**
	 * Acquired as a screen-dim lock in onCreate, swapped for a full wake lock by ShowRequests when
	 * an order arrives, and released by StartInchide.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Runs one GetRequests right away. The status button and StartInchide post it so a changed
	 * status reaches the server without waiting for the next tick.
	 */
	private Runnable initNewRequests = new Runnable()
	{
		public void run()
		{
			// mContext is first set by whichever of these runnables runs first, and myNotification
			// builds its notification from it.
			mContext = getApplicationContext();
			GetRequests();
		}
	};

	/**
	 * Starts the 5 s request tick. onCreate and onResume both post it, so the previous timer is
	 * cancelled first to keep only one running.
	 */
	private Runnable initRequests = new Runnable()
	{
		public void run()
		{
			mContext = getApplicationContext();
			if(TimerRequests != null)
			{
				try
				{
					TimerRequests.cancel();
				}
				catch(Exception e)
				{
					Log.e("taxiapp", "Eroare cancel Timer:" + e.getMessage());
				}
			}
			// Timer tasks run on the timer's own thread, so each tick moves to the UI thread
			// before touching views. There it updates the network label and then calls
			// GetRequests.
			TimerTaskRequests = new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							try
							{

								// With no active network, getActiveNetworkInfo returns null. The
								// exception lands in the catch below, which shows the
								// no-connection text.
								ConnectivityManager myConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
								String myNetworkType = myConnMgr.getActiveNetworkInfo().getTypeName();
								if(myNetworkType.toUpperCase().contains("WIFI"))
								{
									WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
									WifiInfo wi = wfm.getConnectionInfo();
									// Link speed is in Mbps, and above 40 only the type is shown.
									// Example: 54 shows "WIFI", while 24 shows "WIFI - Semnal
									// Slab.".
									int speedint = wi.getLinkSpeed();
									if(speedint > 40)
									{
										((TextView) findViewById(R.id.NET_prec)).setText(myNetworkType.toUpperCase());
									}
									else
									{
										((TextView) findViewById(R.id.NET_prec)).setText(myNetworkType.toUpperCase() + " - Semnal Slab.");
									}
								}
								else if(myNetworkType.toUpperCase().contains("MOBILE"))
								{
									

									String myNetworkSubType = myConnMgr.getActiveNetworkInfo().getSubtypeName();
									// Only HSPA, WIMAX and LTE subtypes get a bar count. Any other
									// mobile subtype is shown after the "semnal" string instead.
									if(myNetworkSubType.toUpperCase().contains("HSPA") || myNetworkSubType.toUpperCase().contains("WIMAX") || myNetworkSubType.toUpperCase().contains("LTE"))
									{
										// signal level 0..4 from the GSM signal strength (99 = unknown)
										int Dbm = mSignalStrength.getGsmSignalStrength();
										int fixedValue = 0;
										// Example: a reading of 10 falls in 8..11 and gives 3. A
										// reading of 99 or 0..2 gives 0, and 12 or more gives 4.
										if(Dbm <= 2 || Dbm == 99)
										{
											fixedValue = 0;
										}
										else if(Dbm >= 12)
										{
											fixedValue = 4;
										}
										else if(Dbm >= 8)
										{
											fixedValue = 3;
										}
										else if(Dbm >= 5)
										{
											fixedValue = 2;

										}
										else
										{
											fixedValue = 1;

										}
										String txtTag;
										// The singular string is used only for exactly one bar.
										// There is no space between subtype and count: an LTE link
										// with 3 bars shows "MOBILE - LTE3" followed by the plural
										// string.
										if(fixedValue == 1)
										{
											txtTag = getResources().getString(R.string.linie);
										}
										else
										{
											txtTag = getResources().getString(R.string.linii);
										}

										((TextView) findViewById(R.id.NET_prec)).setText(myNetworkType.toUpperCase() + " - " + myNetworkSubType.toUpperCase() + String.valueOf(fixedValue) + txtTag);
									}
									else
									{
										((TextView) findViewById(R.id.NET_prec)).setText(myNetworkType.toUpperCase() + getResources().getString(R.string.semnal) + myNetworkSubType.toUpperCase());
									}
								}
								else
								{
									((TextView) findViewById(R.id.NET_prec)).setText(myNetworkType.toUpperCase());
								}

							}
							catch(Exception n)
							{
								((TextView) findViewById(R.id.NET_prec)).setText(getResources().getString(R.string.NoInternetConnection));

							}				
							
							// Runs after the label update whether or not it failed, so positions
							// are still sent when the network query throws.
							GetRequests();
						}
					});
				}
			};
			TimerRequests = new Timer();
			// First tick at once, then every TimeForRequests ms.
			TimerRequests.schedule(TimerTaskRequests, 0L, TimeForRequests);
		}
	};
	
	
	/**
	 * Every 60 s, asks the server chosen by "linknumber" whether it answers. MapWebService turns
	 * the reply into "currentlinknumber", the setting every other request reads to pick its
	 * server.
	 */
	private Runnable initLinkCheck = new Runnable()
	{
		public void run()
		{
			
			if(TimerLinkCheck != null)
			{
				try
				{
					TimerLinkCheck.cancel();
				}
				catch(Exception e)
				{
					Log.e("taxiapp", "Eroare cancel Timer:" + e.getMessage());
				}
			}
			TimerTaskLinkCheck = new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
			
				// Only the action is posted; no device identifier goes with this check.
				List<Pair<String, String>> postData2 = new ArrayList<>();
				postData2.add(new Pair<>("action", "check_link"));
				Object[] postData = null;
				SharedPreferences p2 = getSharedPreferences("USER", MODE_PRIVATE);
				// A missing "linknumber" counts as "1", which selects the first URL.
				String zp2=p2.getString("linknumber", "1");
                if (zp2.equalsIgnoreCase("1")) 
                {
                   postData = new Object[]{getString(R.string.WEB_URL1), "check_link", postData2 ,getApplicationContext()};
                }
                else
                {
          		 postData = new Object[]{getString(R.string.WEB_URL2), "check_link", postData2,getApplicationContext() };
                }
                // The array holds URL, tag, parameters and context. The tag string matches a case
                // in MapWebService.MyPostExecute, which routes the reply.
                new MapWebService().execute(postData);
		
                        }
					});
				}
			};
			TimerLinkCheck = new Timer();
			// First check at once, then every 60000 ms.
			TimerLinkCheck.schedule(TimerTaskLinkCheck, 0L, 60000);
		}
	};
	
	
	
	
	/**
	 * Latest reading pushed by mListener. The request tick reads it to count signal bars.
	 */
	private SignalStrength mSignalStrength;
	private LocationManager locationManager = null;
	Button s_cancel;
	String searchAddr;
	Button s_trimite;

	Dialog dialog_search_addr;
	/**
	 * mHandler starts the request tick, mHandler1 the link check, and mHandler2 the one-off
	 * GetRequests calls.
	 */
	private Handler mHandler = new Handler();
	private Handler mHandler1 = new Handler();
	private Handler mHandler2 = new Handler();
	private TelephonyManager mManager;
	/**
	 * Registered for signal strength changes in onCreate and stopped in onDestroy with
	 * LISTEN_NONE.
	 */
	final PhoneStateListener mListener = new PhoneStateListener()
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			mSignalStrength = signalStrength;
		}
	};
	TileRendererLayer tileRendererLayer;
	TileCache tileCache;

	/**
	 * Three players, for dispatch messages, notifications and order alarms. Each is stopped and
	 * released before being replaced, and again in onPause.
	 */
	MediaPlayer varShowMessageFromDispatch = null;
	Button myButtonSearch;
	String myDispatchMessage;
	Button myButtonStatus;
	private Handler handleNetErr = new Handler();
	/**
	 * Runs 4 s after the network error dialog appears and acts as if a reply had arrived. The next
	 * tick then sends at once, and another full 60 s must pass before the dialog can show again.
	 */
	private Runnable hideneterror = new Runnable()
	{
		public void run()
		{
			myReceived = true;
			myNetRestart = true;
			mySendTime = System.currentTimeMillis();
			HideNetError1();
		}
	};
	MediaPlayer varmyNotification = null;
	MediaPlayer varMakeSound=null;

	/**
	 * Undoes what onCreate registered: the broadcast receiver, the signal strength listener and
	 * the driver status poll.
	 */
	@Override
	protected void onDestroy() 
	{
		
		
		try
		{
			// The map view is torn down first. Failures are only logged, so the listener, timer
			// and receiver below are still released.
			mMap.destroyAll();
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map onDestroy ERROR: " + e.getMessage());
		}
		// Frees bitmaps held by the graphic factory that onCreate set up with createInstance.
		AndroidGraphicFactory.clearResourceMemoryCache();
		mManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
		if(TimerGetDriverStatus != null)
		{
			TimerGetDriverStatus.cancel();
		}
		try
		{
			// unregisterReceiver throws if the receiver is not registered; the catch keeps
			// super.onDestroy reachable.
			unregisterReceiver(receiver);
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare unregister receiver:" + e.getMessage());
		}
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Statics outlive the activity, so each new instance resets them. Sends then start
		// immediately and the map alert may show again.
		myInstance = this;
		myReceivedStatie=true;
		myReceived=true;
		isfirst=true;
		
		// Must run before any MapView is created, because mapsforge views draw through this
		// factory.
		AndroidGraphicFactory.createInstance(this.getApplication());
	       
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melsarel.MAP");
        // Receives "com.melsarel.MAP" broadcasts; unregistered in onDestroy.
        registerReceiver(receiver, filter);

	       try
	       {
				// The layout must be set before any findViewById. Order matters further down too:
				// dialog_search_addr and myButtonSearch must exist before initStatusButtons wires
				// their listeners.
				setContentView(R.layout.activity_map_v2);
				

                myRotateView = (RotateView) findViewById(R.id.rotateView);
                // Rotation is drawn in a software layer on Honeycomb and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	myRotateView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                ((TextView)findViewById(R.id.indicativ)).setText(LoadPreferences("indicativ"));

				dialog_blocat_window = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog_blocat_window.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_blocat_window.setCancelable(false);
				
				mMap = new MapView(getApplicationContext());
				
				myRotateView.addView(mMap);
				// Overdraw factor 1 keeps the frame buffer the size of the view. initMap reads
				// this factor when sizing the tile cache.
				mMap.getModel().frameBufferModel.setOverdrawFactor(1);
				// Restores the map model, such as position and zoom, from preferences named after
				// this class.
				mMap.getModel().init(new AndroidPreferences(getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE)));
				mMap.setClickable(true);


				mMap.getMapScaleBar().setVisible(false);
				mMap.setBuiltInZoomControls(false);

				// Clears the stored "regId" on every start.
				SavePreferences("regId", "");
				dialog_showerror = false;
				// Built once here and shown or hidden by ShowNetError1, HideNetError1 and
				// ShowRequests. The user cannot cancel it.
				dialog_neterr = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog_neterr.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_neterr.setCancelable(false);
				dialog_neterr.setContentView(R.layout.noneterror);


				try
				{
					mManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					mManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				}
				catch(Exception e)
				{
					Log.e("taxiapp Error: ", "Map onCreate ERROR1: " + e.getMessage());
				}
				TimerTaskRequests = null;
				try
				{
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					// A screen-dim wake lock keeps the screen from turning off while it is held.
					// ShowRequests later swaps it for a full lock.
					wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
					wl.acquire();
				}
				catch(Exception e)
				{
					Log.e("taxiapp Error: ", "Map onCreate ERROR2: " + e.getMessage());
				}
				// Zero makes the first fix use cameraZoomlevel.
				cameraZoom=0;
				try
				{
					// A failed map load is only logged here, because initMap shows its own alert.
					initMap();
				}
				catch(Exception e)
				{
					Log.e("taxiapp", "Eroare initializare harta: " + e.getMessage());
				}

				initMeniu();
				initLocation();
				initSearchAddress();
				myButtonSearch = findViewById(R.id.SearchAddr);
				initStatusButtons();

				// spread the first requests of different devices over 1-3 seconds
				long myms=System.currentTimeMillis();
				// Example: at second 100, 100 % 3 = 1 gives 2000 ms. A remainder of 0 gives 3000 ms
				// and 2 keeps 1000 ms.
				long mySec=myms/1000;
				int myDelay=1000;
				if(mySec%3==0)
				{
					myDelay=3000;
				}
				else if(mySec%3==1)
				{
					myDelay=2000;
				}
				
					// Status is polled at once, while the request and link timers start after the
					// delay.
					initGetDriverStatus();
					mHandler.postDelayed(initRequests, myDelay);
					mHandler1.postDelayed(initLinkCheck, myDelay);

			}
			catch(Exception e)
			{
				Log.e("taxiapp", "Eroare OnCreate+" + e.getMessage());
				// Any failure while building the screen closes the activity.
				this.finish();
			}
		
		mySetButStatus();
	}

	
	/**
	 * Any status except 1110 shows the OnDuty text on the red button and shows the search button;
	 * 1110 shows the OffDuty text and hides search. GetActualStatus can return 110 in the
	 * background, and here 110 counts as not 1110.
	 */
	protected void mySetButStatus()
	{
		if(GetActualStatus() != 1110)
		{
			myButtonStatus.setText(getResources().getString(R.string.OnDuty));
			myButtonStatus.setBackgroundResource(R.drawable.button_red);
			myButtonSearch.setVisibility(View.VISIBLE);
		}
		else
		{
			myButtonStatus.setText(getResources().getString(R.string.OffDuty));
			myButtonStatus.setBackgroundResource(R.drawable.button);
			myButtonSearch.setVisibility(View.GONE);

		}
	}

	/**
	 * Toggles the stored status: 1110 becomes 10, and every other value becomes 1110. Example: a
	 * stored 1111 turns into 1110. The button is set to what mySetButStatus would show for the new
	 * value.
	 */
	protected void myChangeButStatus()
	{
		if(GetActualStatus() == 1110)
		{
			myButtonStatus.setText(getResources().getString(R.string.OnDuty));
			myButtonStatus.setBackgroundResource(R.drawable.button_red);
			myButtonSearch.setVisibility(View.VISIBLE);
			SavePreferences("status", "10");
		}
		else
		{
			myButtonStatus.setText(getResources().getString(R.string.OffDuty));
			myButtonStatus.setBackgroundResource(R.drawable.button);
			myButtonSearch.setVisibility(View.GONE);
			SavePreferences("status", "1110");

		}
	}
	@Override
	protected void onResume()
	{
			super.onResume();

			// ShowCommand.mMap is removed from ShowCommand's rotate view before mMap is added
			// here. A view can have only one parent, so if mMap still has one, addView throws and
			// the error is only logged.
			try {
				ShowCommand.myRotateView.removeView (ShowCommand.mMap) ;
			} catch (Exception e) {
			} 
			try
			{
				myRotateView.addView(mMap);

			}
			catch(Exception e)
			{
				Log.e("taxiapp Error: ", "Map ERROR: " + e.getMessage());
			}
		// An unset "c_lumina" or a value of "1" keeps the screen on; any other value lets it turn
		// off.
		if(LoadPreferences("c_lumina")==null)
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
		else
		{
			if(LoadPreferences("c_lumina").equalsIgnoreCase("1"))
			{
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		if(LoadPreferences("i_lumina")!=null)
		{
			// "i_lumina" is a percentage, clamped to 0..100 and scaled to window brightness.
			// Example: 150 is clamped to 100 and gives 1.0, while 40 gives 0.4.
			int percent=Integer.parseInt(LoadPreferences("i_lumina"));
			if(percent<0)
			{
				percent=0;
			}
			if(percent>100)
			{
				percent=100;
			}
		    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		    lp.screenBrightness = percent * 0.01f;
		    this.getWindow().setAttributes(lp);
			
			

		}
		
			// onPause cleared this. While it is false, map moves, order handling and dispatch
			// messages are suppressed.
			getMessageEnabled=true;
			// Posting both runnables again restarts the timers; each one cancels its previous
			// timer first.
			mHandler.postDelayed(initRequests, 0);
			mHandler1.postDelayed(initLinkCheck, 0);
			setMapStyle();
			setUpLocationClientIfNeeded();
			int myStatus=GetActualStatus();
			
			// 1114 is stored before opening settings, old orders, problem report or stations, and
			// GetActualStatus reports 110 when the app is not in front. Both are set back to 1110
			// on return.
			if(myStatus==110 || myStatus==1114)
			{
				SavePreferences("status", "1110");
				
			}
			mySetButStatus();

	}

	@Override
	public void onPause()
	{
		// Stops order and message handling first, then stops and releases every alarm player so
		// none keeps playing while the screen is hidden.
		getMessageEnabled=false;

		try
		{
			if(varMakeSound != null)
			{
				varMakeSound.setLooping(false);
				varMakeSound.stop();
				varMakeSound.release();
				varMakeSound = null;
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map onPause ERROR1: " + e.getMessage());
		}
		try
		{
			if(varmyNotification != null)
			{
				varmyNotification.setLooping(false);
				varmyNotification.stop();
				varmyNotification.release();
				varmyNotification = null;
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map onPause ERROR2: " + e.getMessage());
		}
		try
		{
			if(varShowMessageFromDispatch != null)
			{
				varShowMessageFromDispatch.setLooping(false);
				varShowMessageFromDispatch.stop();
				varShowMessageFromDispatch.release();
				varShowMessageFromDispatch = null;
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map onPause ERROR3: " + e.getMessage());
		}
		super.onPause();
	}


	

	/**
	 * Returns the instance stored by onCreate, or null if no onCreate has run.
	 */
	public static Map GetInstance()
	{
		return myInstance;
	}
    /**
     * Handles "com.melsarel.MAP" broadcasts by their "mesaj" extra. A missing extra throws and is
     * logged, and unknown values do nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context1, Intent intent)
		{
			try
			{
				String mesaj = intent.getStringExtra("mesaj");
				if(mesaj.equalsIgnoreCase("new_message"))
				{
					GetMessagesFromDispatch();
				}
				if(mesaj.equalsIgnoreCase("new_command"))
				{
					// Set before the call so GetRequests skips its 15 s wait and asks for requests
					// instead of only sending the position.
					newCommand = true;
					GetRequests();
				}
				if(mesaj.equalsIgnoreCase("new_stcommand"))
				{
					GetCmdStatie();
				}
			}
			catch(Exception e)
			{
				Log.e("taxiapp", "Eroare BroadcastReceiver:" + e.getMessage());

			}
	    }
    };
	@Override
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void onLocationChanged(Location location)
	{
		try
		{
			// First fix only. The map is scrolled up by one sixth of the screen height, which puts
			// its centre two thirds down, and the marker is placed there. Example for a 1920 px
			// tall screen: scroll -320, centre 960 + 320 = 1280, marker top 1280 minus half its
			// height.
			if(myOffset==0)
			{
				ImageView myimg=(ImageView) findViewById(R.id.imageView2);
	            Display display = getWindowManager().getDefaultDisplay();
	            Point size = new Point();
	            display.getSize(size);
	            myOffset=size.y;
	            myRotateView.setScrollY(-1*myOffset/6);
	            RelativeLayout.LayoutParams CurrentParams = (RelativeLayout.LayoutParams) myimg.getLayoutParams();
	            int h=myimg.getHeight();
	            CurrentParams.topMargin=(myOffset*2/3)-(h/2);
	            myimg.setLayoutParams(CurrentParams);
	            myimg.requestLayout();
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map onLocationChanged ERROR: " + e.getMessage());
		}
		try
		{
			// Every fix refreshes the timestamp that GetRequests uses for its 30 s freshness
			// check.
			lastPositionTime=System.currentTimeMillis();
			((TextView) findViewById(R.id.GPS_prec)).setText(getResources().getString(R.string.precgps) + (int)location.getAccuracy() + " m");
			// Accuracy over 40 m colours the call sign red; otherwise it is green. Example: 35 m
			// gives green, 52 m gives red.
			if((int)location.getAccuracy() > 40)
			{
				((TextView)findViewById(R.id.indicativ)).setTextColor(Color.RED);
			}
			else
			{
				((TextView)findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
			}

			MapViewPosition mapPosition = mMap.getModel().mapViewPosition;

			if(getMessageEnabled)
			{
				// The user may zoom freely within 14..20; outside that range the camera returns to
				// 17. Example: zoom 15 is kept, while zoom 12 is replaced by 17.
				float zoom_level = mapPosition.getZoomLevel();
				if(zoom_level < 14 || zoom_level > 20)
				{
					cameraZoom = cameraZoomlevel;
				}
				else
				{
					if(cameraZoom == 0)
					{
						cameraZoom = cameraZoomlevel;
					}
					else
					{
						cameraZoom = zoom_level;
					}
				}
				// The bearing is updated only above 2.77 m/s; slower fixes keep the previous
				// heading.
				if(location.getSpeed()> 2.77)
				{
					myBearing = location.getBearing();
				}

			}
			if(location != null)
			{
				// SetGpsStatus(true) also turns the call sign green when GPS was marked off.
				current_location = location;
				SetGpsStatus(true);
			}
			if(getMessageEnabled)
			{
				// The cast truncates, so 16.7 becomes zoom 16. The map then rotates to the bearing
				// and animates to the fix.
				mapPosition.setZoomLevel((byte) cameraZoom, true);
				myRotateView.setHeading(myBearing);
				mapPosition.animateTo(new LatLong(location.getLatitude(), location.getLongitude()));
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare on location change: " + e.getMessage());
		}


	}

	/**
	 * Provider on/off is not tracked here; onStatusChanged drives the GPS flag.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}
	/**
	 * Builds the search dialog once. Sending a non-empty text starts MySearchAddr with the text,
	 * this activity and the dialog, while an empty text only shows an error alert.
	 */
	private void initSearchAddress() 
	{
		dialog_search_addr=new Dialog(this,android.R.style.Theme_Dialog);
        dialog_search_addr.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_search_addr.setCancelable(true);
        dialog_search_addr.setContentView(R.layout.dialog_str); 
		
        s_cancel=(Button) dialog_search_addr.findViewById(R.id.btncancel);
        s_trimite=(Button) dialog_search_addr.findViewById(R.id.btntrimite);
        s_cancel.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            { 
            	dialog_search_addr.dismiss();
            }
        });
        s_trimite.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            { 
                EditText str=(EditText) dialog_search_addr.findViewById(R.id.strsearch);
                searchAddr=str.getText().toString();
            	if(searchAddr.length()>0)
            	{
        			new MySearchAddr(searchAddr,Map.this,dialog_search_addr).execute();
            	}
            	else
            	{
            		runOnUiThread(new Runnable()
            		{
                        
                        @Override
                        public void run()
                        {
        					AlertDialog.Builder ale = new  AlertDialog.Builder(Map.this);
        					ale.setTitle(getResources().getString(R.string.Atention));
        					ale.setMessage(getResources().getString(R.string.EroareAdresa));
        					ale.setPositiveButton(getResources().getString(R.string.Close),null);
        					ale.show();
                        }
                    });

            	}
            }
        });
		
	}
	


	/**
	 * Reacts only to a reply with a "mesaj" key; the literal text "null" or any other reply does
	 * nothing. It plays alarm7 once and shows the text in a closable alert.
	 */
	public void ShowMessageFromDispatch(String result)
	{
		if(!result.equalsIgnoreCase("null"))
		{
			try
			{

				JSONObject mjo = new JSONObject(result);
				if(mjo.has("mesaj"))
				{
					try
					{
						// Any earlier message sound is stopped and released before a new one
						// starts.
						if(varShowMessageFromDispatch != null)
						{
							varShowMessageFromDispatch.setLooping(false);
							varShowMessageFromDispatch.stop();
							varShowMessageFromDispatch.release();
							varShowMessageFromDispatch = null;
						}
					}
					catch(Exception e)
					{
						Log.e("taxiapp Error: ", "Map ShowMessageFromDispatch ERROR: " + e.getMessage());
					}

					varShowMessageFromDispatch = MediaPlayer.create(getBaseContext(), R.raw.alarm7);
					varShowMessageFromDispatch.setLooping(false);
					varShowMessageFromDispatch.setOnCompletionListener(new OnCompletionListener()
					{
						public void onCompletion(MediaPlayer mp)
						{
							// The player releases itself when the sound ends.
							mp.release();
						}

					});
					varShowMessageFromDispatch.setVolume(1, 1);
					varShowMessageFromDispatch.start();
					// Kept in a field because the alert runnable below reads it.
					myDispatchMessage = mjo.getString("mesaj");

					runOnUiThread(new Runnable()
					{

						public void run()
						{
							AlertDialog.Builder ale = new  AlertDialog.Builder(Map.this);
							ale.setTitle(getResources().getString(R.string.MessageFromDispatch));
							ale.setMessage(myDispatchMessage);
							ale.setCancelable(true);
							ale.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});
							ale.create().show();
						}

					});
				}
			}
			catch(Exception e)
			{
				Log.e("taxiapp", "Eroare Get Message from Dispatch:" + e.getMessage());
			}
		}
	}
	/**
	 * Handles the station command reply. The flag is re-armed first, so the next station broadcast
	 * can send again even when this reply is ignored or malformed.
	 */
	public void ShowRequestsStatie(String result)
	{
		myReceivedStatie=true;
		if(getMessageEnabled)
		{
			// Status 10 is stored and shown, then 1111 is stored just before ShowCommand opens. If
			// the JSON lacks a field, the status stays 10.
			SavePreferences("status", "10");
			mySetButStatus();
			try
			{

				JSONObject jgText = new JSONObject(result);
				SavePreferences("status", "1111");
				Intent mint = new Intent(Map.this, ShowCommand.class);
				mint.putExtra("NumeClient", jgText.getString("first_name"));
				mint.putExtra("Adresa", jgText.getString("adresa"));
				mint.putExtra("Cladire",jgText.getString("cladire") );
				mint.putExtra("Detalii", jgText.getString("detalii"));
				mint.putExtra("Id", jgText.getString("id"));
				mint.putExtra("from_web","1");
				mint.putExtra("Latitudine",jgText.getDouble("latitude"));
				mint.putExtra("Longitudine", jgText.getDouble("longitude"));
				// ETA is passed as the int 1.
				mint.putExtra("ETA", 1);
				startActivity(mint);
				
			}
			catch(Exception e)
			{
				Log.e("taxiapp", "Eroare ShowRequestsStatie:" + e.getMessage());
			}
		}
	}
	/**
	 * Handles each getRequests reply. It updates the station label, commits the staged send values
	 * and clears the network error. It may also end the process, and it passes new orders on when
	 * the status allows.
	 */
	public void ShowRequests(String result)
	{
		int myStatus = GetActualStatus();
	
		try
		{
				JSONObject jgText = new JSONObject(result);
				String myTxtStatie=jgText.getString("new_status");
				// Positions are committed only when a fix exists; status, date and receiver flag
				// below are committed every time.
				if(current_location!=null)
				{
					old_Latitude=old_Latitude_i;
					old_Longitude=old_Longitude_i;
				}
				// A "new_status" containing "Statie: " is shown as the station label; anything
				// else clears it.
				if(myTxtStatie.indexOf("Statie: ")!=-1)
				{
					runOnUiThread(new MyRunOnUiThread(myTxtStatie)
					{
						
						@Override
						public void run()
						{
							((TextView)findViewById(R.id.Statie_Text)).setText(myParamStr);
							
						}
					});
					
				}
				else
				{
					runOnUiThread(new MyRunOnUiThread("")
					{
						
						@Override
						public void run()
						{
							((TextView)findViewById(R.id.Statie_Text)).setText(myParamStr);
							
						}
					});

					
				}
				// Marks the send as answered, so the next tick sends at once, and hides the
				// network error if it is up.
				myReceived = true;
				if(dialog_showerror)
				{
					dialog_neterr.dismiss();
				}
				dialog_showerror = false;
				old_Status=old_Status_i;
				old_Date=old_Date_i;
				old_receiveron=old_receiveron_i;
				
				
				// Status 0 is stored by StartInchide. When the server answers it with "OkToClose",
				// the request timer stops and the process is killed.
				if(myStatus == 0 && jgText.getString("new_status").equals("OkToClose"))
				{

					TimerRequests.cancel();
					TimerRequests = null;
					try
					{
						moveTaskToBack(true);
						android.os.Process.killProcess(android.os.Process.myPid());

					}
					catch(Exception e)
					{
						Log.e("taxiapp Error: ", "Map ShowRequests ERROR1: " + e.getMessage());
					}
					try
					{

						System.exit(1);
					}
					catch(Exception e)
					{
						Log.e("taxiapp Error: ", "Map ShowRequests ERROR2: " + e.getMessage());
					}
				}

				// Orders are handled only for statuses 1110, 1114 and 110, and only between
				// onResume and onPause. A "total" of "0" skips them.
				if((myStatus == 1110 || myStatus == 1114 || myStatus == 110) && getMessageEnabled)
				{
					
					if(!jgText.getString("total").equalsIgnoreCase("0"))
					{
						try
						{
							PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
							// The lock it replaces is released first, so only one is held.
							if(wl != null && wl.isHeld()) wl.release();
							wl = power.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
							wl.acquire();
						}
						catch(Exception e)
						{
							Log.e("taxiapp Error: ", "Map ShowRequests ERROR3: " + e.getMessage());
						}

						NumeClientInt = jgText.getString("first_name");
						AdresaInt = jgText.getString("street");
						AdresaNrInt = jgText.getString("street_no");
						CladireInt = jgText.getString("building");
						DetaliiInt = jgText.getString("details");
						DistantaInt = jgText.getString("distance");
						TimpInt = jgText.getString("timp_real");
						IdInt = jgText.getString("id");
						TotCmd = jgText.getString("total");
						// "Idlast" is kept in preferences, so an order id already handled is not
						// shown again, even after a restart. Example: if "Idlast" is "512", a
						// reply with id 512 does nothing.
						String lastCmd = LoadPreferences("Idlast");
						if(lastCmd == null)
						{
							lastCmd = "";
						}
						if(!lastCmd.equalsIgnoreCase(IdInt))
						{
							SavePreferences("Idlast", IdInt);
							// At 1114 or 110 the order goes through MakeSound. At 1110 ShowRequest
							// opens directly and the status becomes 1111.
							if(myStatus == 1114 || myStatus == 110)
							{
								MakeSound(jgText.getString("rid"), AdresaInt, "Distanta: " + DistantaInt + " km");
							}
							else
							{
								IdUltimaComanda=result;
								SavePreferences("status", "1111");
								Intent mint = new Intent(Map.this, ShowRequest.class);
								mint.putExtra("NumeClient", NumeClientInt);
								mint.putExtra("Adresa", AdresaInt);
								mint.putExtra("AdresaNr", AdresaNrInt);
								mint.putExtra("Cladire", CladireInt);
								mint.putExtra("Detalii", DetaliiInt);
								mint.putExtra("Distanta", DistantaInt);
								mint.putExtra("Timp", TimpInt);
								mint.putExtra("Id", IdInt);
								mint.putExtra("TotCmd", TotCmd);
								mint.putExtra("Latitude", current_Latitude);
								mint.putExtra("Longitude", current_Longitude);
								startActivity(mint);
							}
						}
					}
				}


		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare ShowRequests:" + e.getMessage());
		}
		
	}

	/**
	 * Applies the status poll reply. A literal "null" sets a 1116 status back to 1110 and hides
	 * any window. Otherwise a "tura_txt" of "null" brings up the blocked window with its
	 * countdown, and any other text brings up the out-of-work window showing that text.
	 */
	public void SetDriverStatus(String result)
	{
		if(!result.equalsIgnoreCase("null"))
		{
			try
			{
				JSONObject jgText = new JSONObject(result);
				if(jgText.getString("tura_txt").equalsIgnoreCase("null"))
				{
					SavePreferences("status", "1116");
					// An out-of-work window that is up is hidden first, so the check below opens
					// the blocked layout.
					if(dialog_blocat_window.isShowing() && isOutOfWork)
					{
						HideBlocatWindow();
					}
					if(!dialog_blocat_window.isShowing())
					{
						ShowBlocatWindow(result);
						// The countdown may dismiss the new window at once when "timp_ramas" is
						// below 1.
						UpdateTimeBlocat(result);
					}
					else
					{
						UpdateTimeBlocat(result);
					}
				}
				else
				{
					// Likewise, a blocked window is hidden before the out-of-work one is shown. An
					// out-of-work window already up is left as it is.
					if(dialog_blocat_window.isShowing() && isBlocat)
					{
						HideBlocatWindow();
					}
					if(!dialog_blocat_window.isShowing())
					{
						ShowOutOfWorkWindow(result);
					}
		
				}
			}
			catch(Exception e)
			{
				Log.e("taxiapp", "Eroare SetDriverStatus:" + e.getMessage());
			}
		}
		else
		{
			if(GetActualStatus() == 1116)
			{
				SavePreferences("status", "1110");
			}
			if(dialog_blocat_window.isShowing())
			{
				HideBlocatWindow();
			}
		}
	}
		/**
		 * Warns that orders may be missed, then opens ComenziVechi at most once per 10 s.
		 */
		public void StartComenziVechi()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					android.app.AlertDialog.Builder builder3 = new android.app.AlertDialog.Builder(Map.this);
					builder3.setTitle("ATENTIE!!!");
					builder3.setMessage("In timpul accesarii acestei sectiuni e posibil sa ratati unele comenzi!");
					builder3.setCancelable(true);
					builder3.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();

						}
					});

					builder3.setPositiveButton("Continua", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							if(System.currentTimeMillis() - ComenziVechi.lastRunComenzi > 10000L)
							{
								ComenziVechi.lastRunComenzi = System.currentTimeMillis();
								// ToateComenzile's timestamp is set 20 s earlier. Example: at
								// 100000 ms, ComenziVechi gets 100000 and ToateComenzile gets
								// 80000.
								ToateComenzile.lastRunComenzi=ComenziVechi.lastRunComenzi - 20000L;
								// 1110 becomes 1114 while the other screen is open. ShowRequests
								// then routes orders through MakeSound, and onResume sets 1110
								// again.
								if(GetActualStatus() == 1110)
								{
									SavePreferences("status", "1114");
								}
								Intent mint = new Intent(Map.this, ComenziVechi.class);
								startActivity(mint);
								dialog.cancel();
							}
							else
							{
								AlertDialog.Builder ale = new  AlertDialog.Builder(Map.this);
								ale.setTitle("ATENTIE!!!");
								ale.setMessage("Rulati prea des aceasta functie. Mai asteptati!");
								ale.setCancelable(false);
								ale.setPositiveButton("Continua", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});
								ale.create().show();
							}
						}

					});
					android.app.AlertDialog alert3 = builder3.create();

					alert3.show();

				}
			});

	}
	/**
	 * Posts "get_status" with the device ID to the server chosen by "currentlinknumber". The reply
	 * reaches SetDriverStatus through the "getStatus" tag.
	 */
	private void GetDriverStatus()
	{
		try
		{
			Object[] postData;
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs the phone state permission. If it throws, the catch below logs it
			// and no status request is sent.
			String IMEI = mTelephonyMgr.getDeviceId();
			List<Pair<String, String>> postData2 = new ArrayList<>();
			postData2.add(new Pair<>("action", "get_status"));
			postData2.add(new Pair<>("imei", IMEI));
			SharedPreferences p = getSharedPreferences("USER", MODE_PRIVATE);
			String zp = p.getString("currentlinknumber", "1");
			if(zp.equalsIgnoreCase("1"))
			{
				postData = new Object[]{getString(R.string.WEB_URL1), "getStatus", postData2, getApplicationContext()};
			}
			else
			{
				postData = new Object[]{getString(R.string.WEB_URL2), "getStatus", postData2, getApplicationContext() };
			}
			new MapWebService().execute(postData);
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map GetDriverStatus ERROR: " + e.getMessage());
		}
	}
	/**
	 * Fetches dispatch messages only between onResume and onPause; replies go to
	 * ShowMessageFromDispatch.
	 */
	private void GetMessagesFromDispatch()
	{
		if(getMessageEnabled)
		{
			try
			{
				Object[] postData;
				TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String IMEI = mTelephonyMgr.getDeviceId();
				List<Pair<String, String>> postData2 = new ArrayList<>();
				postData2.add(new Pair<>("action", "getmessages"));
				postData2.add(new Pair<>("imei", IMEI));
				SharedPreferences p = getSharedPreferences("USER", MODE_PRIVATE);
				String zp = p.getString("currentlinknumber", "1");
				if(zp.equalsIgnoreCase("1"))
				{
					postData = new Object[]{getString(R.string.WEB_URL1), "getMessages", postData2, getApplicationContext()};
				}
				else
				{
					postData = new Object[]{getString(R.string.WEB_URL2), "getMessages", postData2, getApplicationContext()};
				}
				new MapWebService().execute(postData);

			}
			catch(Exception e)
			{
				Log.e("taxiapp Error: ", "Map GetMessagesFromDispatch ERROR: " + e.getMessage());
			}
		}
	}
	/**
	 * Fetches a station command only when the previous one was answered. The flag is cleared
	 * before sending, so repeated broadcasts send once.
	 */
	private void GetCmdStatie()
	{
		if(myReceivedStatie)
		{
			try
			{
				Object[] postData;
				TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String IMEI = mTelephonyMgr.getDeviceId();
				List<Pair<String, String>> postData2 = new ArrayList<>();
				postData2.add(new Pair<>("action", "new_stcommand"));
				postData2.add(new Pair<>("imei", IMEI));
				myReceivedStatie = false;
				SharedPreferences p = getSharedPreferences("USER", MODE_PRIVATE);
				String zp = p.getString("currentlinknumber", "1");
				if(zp.equalsIgnoreCase("1"))
				{
					postData = new Object[]{getString(R.string.WEB_URL1), "getRequestsStatie", postData2, getApplicationContext()};
				}
				else
				{
					postData = new Object[]{getString(R.string.WEB_URL2), "getRequestsStatie", postData2, getApplicationContext()};
				}
				new MapWebService().execute(postData);
			}
			catch(Exception e)
			{
				Log.e("taxiapp Error: ", "Map GetCmdStatie ERROR: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Runs on every tick and on demand. It checks free heap, checks for mock locations, runs the
	 * 5-minute cache clean and the 60 s token refresh, sends the position when due, and raises the
	 * network error after 60 s without a reply. The mock check has its own catch, so a failure
	 * there does not stop the send.
	 */
	private void GetRequests()
    {
		try
		{			
			Runtime runtime = Runtime.getRuntime();
			// Example: 2 621 440 free bytes / 1 048 576 = 2.5 MB, below the 3.0 threshold.
			Double freeSize = runtime.freeMemory() / (1024 * 1024.);
			if(freeSize < 3.0)
			{
				// Under 3 MB of free heap, a garbage collection is requested.
				freeMemory();				
			}

			if(current_location!=null)
			{
						// On API 18 and later, the fix itself says whether it is mocked; before
						// that, the global allow-mock-locations setting is read. Devices whose ID
						// contains one of the five listed strings are never flagged.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						{
							if(!current_location.isFromMockProvider())
							{
								isFakeGPS = false;
							}
							else
							{
								TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								String IMEI = mTelephonyMgr.getDeviceId();
								if(!IMEI.contains("350000000000011") && !IMEI.contains("350000000000022") && !IMEI.contains("350000000000033") && !IMEI.contains("350000000000044") && !IMEI.contains("350000000000055"))
								{
									isFakeGPS = true;
								}
								else
								{
									isFakeGPS = false;
								}
							}
						}
						else
						{
							if(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
							{
								isFakeGPS = false;
							}
							else
							{
								TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								String IMEI = mTelephonyMgr.getDeviceId();
								if(!IMEI.contains("350000000000011") && !IMEI.contains("350000000000022") && !IMEI.contains("350000000000033") && !IMEI.contains("350000000000044") && !IMEI.contains("350000000000055"))
								{
									isFakeGPS = true;

								}
								else
								{
									isFakeGPS = false;
								}
							}
						}

						// A flagged device gets an alert linking to developer settings and is set
						// to status 10. Status 10 is not alerted again, so the alert appears once
						// until the status changes.
						if(isFakeGPS)
						{
							int myStatus = GetActualStatus();
							if(myStatus != 10)
							{
								runOnUiThread(new Runnable()
								{
									
									@Override
									public void run()
									{
										android.app.AlertDialog.Builder builder = new  android.app.AlertDialog.Builder(Map.this);
										builder.setMessage("Se pare ca aveti un FakeGPS.\r\n" + "Invalidati permisiunea pentru Locatii fictive si reveniti.");
										builder.setTitle("Atentie");
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
												try
												{
													startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
												}
												catch(Exception e)
												{
													Log.e("taxiapp Error: ", "Map GetRequests ERROR1: " + e.getMessage());

												}
											}
										});
										builder.create().show();
										SavePreferences("status", "10");
										mySetButStatus();
									}
								});
								
							}
						}
				}
				
			

		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map GetRequests ERROR2: " + e.getMessage());
		}
		try
		{

			long myTime=System.currentTimeMillis();
			
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String IMEI = mTelephonyMgr.getDeviceId();
			// At most every 300000 ms, the cache is cleared on a background thread. On API 23 and
			// later without the permission, this only asks for it, and onRequestPermissionsResult
			// with code 998 clears the cache once granted.
			if(myTime - myClearCache>300000)
			{
				myClearCache=myTime;
				AsyncTask.execute(new Runnable()
				{						
					@Override
					public void run()
					{
						try
						{
				            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) 
				            {
				            	if(checkSelfPermission(Manifest.permission.CLEAR_APP_CACHE)!= PackageManager.PERMISSION_GRANTED)
				            	{
						              requestPermissions(new String[]{Manifest.permission.CLEAR_APP_CACHE}, 998);
				            	}
				            	else
				            	{
				            		deleteCache(getApplicationContext());
				            	}
				            }
				            else 
				            {
				              deleteCache(getApplicationContext());
				            }
						}
						catch(Exception e)
						{
							Log.e("taxiapp","ClearMem4:" + e.getMessage());
						}
						
					}});
			}
			// Every 60 s the stored "fbcmID" is sent again. MyPostExecute has no case for
			// "refreshedTokenMAP", so the reply is ignored.
			if(myTime - mySendTimeFBCM > 60000)
			{
				mySendTimeFBCM=myTime;
				Object[] notif;
				List<Pair<String,String>> arr =  new ArrayList<Pair<String,String>>();
				arr.add(new Pair<String,String>("action","refreshedToken"));
				arr.add(new Pair<String,String>("imei",IMEI));
				arr.add(new Pair<String,String>("fbcmID",LoadPreferences("fbcmID")));
				SharedPreferences p=getSharedPreferences("USER",MODE_PRIVATE);
		         String zp=p.getString("currentlinknumber", "1");
		         if(zp.equalsIgnoreCase("1")){
		          notif = new Object[]{getString(R.string.WEB_URL1), "refreshedTokenMAP", arr,getApplicationContext()};}
		         else{
		          notif = new Object[]{getString(R.string.WEB_URL2), "refreshedTokenMAP", arr,getApplicationContext()};
		         }
		         new MapWebService().execute(notif);
		         
			}
			// A send happens when the last one was answered, when 15 s have passed since the last
			// send, or when a command is pending. Example: unanswered and sent 10 s ago means no
			// send; at 16 s it is resent.
			if(myReceived || myTime - mySendTime1 > 15000 || newCommand)
			{
				// Green only when GPS is on and a fix came in the last 30 s; otherwise red, with
				// the accuracy shown as "-".
				if(System.currentTimeMillis()-lastPositionTime<30000 && GpsEnabled)
				{
					((TextView)findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
				}
				else
				{
					((TextView) findViewById(R.id.GPS_prec)).setText(getResources().getString(R.string.precgps) + "-");
					((TextView)findViewById(R.id.indicativ)).setTextColor(Color.RED);
				}
				String action;
				if(newCommand)
				{
					action = "get_requests";
					newCommand = false;
				}
				else
				{
					action = "send_position";
				}

				int current_status= GetActualStatus();
				String myGps = "0";
				if(GpsEnabled)
				{
					myGps = "1";
				}
				if(current_location != null)
				{
					current_Latitude = current_location.getLatitude();
					current_Longitude = current_location.getLongitude();

				}
				// Always true at this point, so "receiveron" is always posted as "on".
				old_receiveron_i=true;
				if(current_location != null)
				{
					old_Latitude_i=current_Latitude;
					old_Longitude_i=current_Longitude;
				}
				// Staged only; ShowRequests commits these to the old_* fields when the reply
				// arrives.
				old_Status_i=current_status;
				old_Date_i=myTime;
				List<Pair<String, String>> postData2 = new ArrayList<>();
				if(old_receiveron_i)
				{
					postData2.add(new Pair<>("receiveron", "on"));
				}
				else
				{
					postData2.add(new Pair<>("receiveron", "off"));
				}
				postData2.add(new Pair<>("action", action));
				postData2.add(new Pair<>("imei", IMEI));
				postData2.add(new Pair<>("versiune", getVersionName(this)));
				// Coordinates are posted only when a fix exists, while status and GPS flag always
				// are.
				if(current_location != null)
				{
					postData2.add(new Pair<>("latitude", current_Latitude.toString()));
					postData2.add(new Pair<>("longitude", current_Longitude.toString()));
				}

				postData2.add(new Pair<>("new_status", String.valueOf(current_status)));
				postData2.add(new Pair<>("gpsEnabled", myGps));
				Object[] postData;
				// mySendTime moves only when the previous send was answered, so it keeps the time
				// of the oldest unanswered send. mySendTime1 moves on every send.
				if(myReceived)
				{
					myReceived = false;
					mySendTime = myTime;
				}
				mySendTime1 = myTime;
				SharedPreferences p2 = getSharedPreferences("USER", MODE_PRIVATE);
				String zp2 = p2.getString("currentlinknumber", "1");
				if(zp2.equalsIgnoreCase("1"))
				{
					postData = new Object[]{getString(R.string.WEB_URL1), "getRequests", postData2, getApplicationContext()};
				}
				else
				{
					postData = new Object[]{getString(R.string.WEB_URL2), "getRequests", postData2, getApplicationContext()};
				}

				new MapWebService().execute(postData);
			}

			// mySendTime follows the clock while messages are disabled, so the 60 s gap counts only
			// time in the foreground without a reply. myNetRestart stops the dialog from showing
			// again until hideneterror re-arms it 4 s later.
			if(myTime - mySendTime > 60000 && getMessageEnabled)
			{
				// Example: a send at 0 s goes unanswered. The first tick after 60 s shows the
				// dialog. 4 s later hideneterror hides it and sets mySendTime, so the dialog can
				// reappear no sooner than another 60 s later.
				if(myNetRestart)
				{
					ShowNetError1();
					myNetRestart = false;
					try
					{
						handleNetErr.postDelayed(hideneterror, 4000);
					}
					catch(Exception e_err)
					{
						Log.e("taxiapp", "Eroare resetare retea: " + e_err.getMessage());
					}
				}
			}
			else if(!getMessageEnabled)
			{
				mySendTime = myTime;
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare GetRequest:" + e.getMessage());
		}
	}
    /**
     * Shows the full-screen network error, dismissing it first when it is already marked as up.
     */
    public void ShowNetError1()
    {
    	try
    	{
	        if(dialog_showerror)
	        {
	        	dialog_neterr.dismiss();
	        }
	        dialog_showerror = true;
	        dialog_neterr.show();
    	}
    	catch(Exception e)
    	{
    		Log.e("taxiapp", "Eroare ShowNetError1:" + e.getMessage());
    	}
    }
    /**
     * Dismisses the network error only when it is marked as up, then marks it down.
     */
    public void HideNetError1()
    {
    	try
    	{
	        if(dialog_showerror)
	        {
	        	dialog_neterr.dismiss();
	        }
	        dialog_showerror = false;
    	}
    	catch(Exception e)
    	{
    		Log.e("taxiapp", "Eroare HideNetError1:" + e.getMessage());
    	}
    }
	/**
	 * Clears both window flags whether or not the dismiss succeeded.
	 */
	private void HideBlocatWindow()
	{
		try
		{

			dialog_blocat_window.dismiss();
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map HideBlocatWindow ERROR: " + e.getMessage());
		}
		isBlocat = false;
		isOutOfWork = false;
	}

	/**
	 * Returns true when a foreground process lists this package. On any exception it also returns
	 * true, so GetActualStatus does not report 110 after a failed check.
	 */
	private boolean IsActive()
	{
		try
		{
			Context context = getApplicationContext();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo processInfo : procInfos)
			{
				if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					for(String activeProcess : processInfo.pkgList)
					{
						if(activeProcess.equals(context.getPackageName()))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare IsActive:" + e.getMessage());

		}
		return true;
	}
	/**
	 * Posts a notification for an order and can play a sound. The builder uses mContext rather
	 * than the context argument, and on API 26 and later the app name string serves as the channel
	 * ID.
	 */
	public void myNotification(Context context, String title, String Linie2, int sunet, Intent i)
	{
		Notification.Builder builder;

		// With FLAG_UPDATE_CURRENT and request code 0, one PendingIntent is reused with its extras
		// replaced, so tapping opens the latest order.
		PendingIntent intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			builder = new Notification.Builder(mContext,mContext.getResources().getString(R.string.app_name));
		}
		else
		{
			builder = new Notification.Builder(mContext);
		}
		
		// DEFAULT_ALL turns on all defaults: sound, vibration and lights.
		builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_launcher).setTicker(this.getString(R.string.app_name)).setContentTitle(title).setContentText(Linie2).setContentInfo("INFO");

		// Without an intent, the notification opens nothing when tapped.
		if(i != null)
		{
			builder.setContentIntent(intent);
		}
		if(varmyNotification != null)
		{
			varmyNotification.setLooping(false);
			varmyNotification.stop();
			varmyNotification.release();
			varmyNotification = null;
		}
		// A sound of 0 means no player is created.
		if(sunet != 0)
		{
			try
			{
				varmyNotification = MediaPlayer.create(this, sunet);
				varmyNotification.setLooping(false);
				varmyNotification.setVolume(1, 1);
				varmyNotification.setOnCompletionListener(new OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						mp.release();
					}
				});
				varmyNotification.start();

			}
			catch(Exception e)
			{
				Log.e("taxiapp", "Eroare myNotification1:" + e.getMessage());
			}
		}
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A random ID from 1 to 1000 lets successive notifications stand side by side instead of
		// replacing each other, unless two IDs collide.
		notificationmanager.notify(new Random().nextInt(1000) + 1, builder.build());		
		}
		catch(Exception e)
		{
			Log.e("taxiapp Error: ", "Map myNotification ERROR2: " + e.getMessage());
		}
	}
    
    /**
     * Reacts only to an order whose "rid" is non-empty and differs from the last one. It picks the
     * alarm from the "alarma" setting, plays it, then notifies or reopens ShowRequest depending on
     * the status.
     */
    private void MakeSound(String result, String adr, String Dist)
    {
    			if(result.length()>0)
    			{
		    			if(!IdUltimaComanda.equalsIgnoreCase(result))
		    			{
		    				IdUltimaComanda=result;
							int sunet=R.raw.alarm;
		    				// "alarma" values "1" to "8" select alarm through alarm8; an unset or
		    				// any other value keeps the default alarm.
		    				if(LoadPreferences("alarma")!=null)
		    				{
		    					if(LoadPreferences("alarma").equalsIgnoreCase("1"))
		    					{
		    						sunet=R.raw.alarm;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("2"))
		    					{
		    						sunet=R.raw.alarm2;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("3"))
		    					{
		    						sunet=R.raw.alarm3;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("4"))
		    					{
		    						sunet=R.raw.alarm4;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("5"))
		    					{
		    						sunet=R.raw.alarm5;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("6"))
		    					{
		    						sunet=R.raw.alarm6;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("7"))
		    					{
		    						sunet=R.raw.alarm7;
		    					}
		    					if(LoadPreferences("alarma").equalsIgnoreCase("8"))
		    					{
		    						sunet=R.raw.alarm8;
		    					}

						    	
		    				}
		    				else
		    				{
		    					sunet=R.raw.alarm;
		    				}
		        	
							try
							{
								if(varMakeSound != null)
								{
									varMakeSound.setLooping(false);
									varMakeSound.stop();
									varMakeSound.release();
									varMakeSound = null;
								}
							}
							catch(Exception e)
							{
								Log.e("taxiapp Error: ", "Map MakeSound ERROR: " + e.getMessage());
							}
							 varMakeSound=MediaPlayer.create(this, sunet);
							 varMakeSound.setLooping(false);
							 varMakeSound.setVolume(1, 1);
							 varMakeSound.setOnCompletionListener(new OnCompletionListener()
							 {
								 public void onCompletion(MediaPlayer mp) 
				         		    {
									 mp.release(); 
				         		    }
	        				});	
							 varMakeSound.start();
		    					// The intent reuses the order fields that ShowRequests filled just
		    					// before this call and adds "from_back".
		    					Intent mint =new Intent(this, ShowRequest.class);

				    		    	mint.putExtra("NumeClient", NumeClientInt);
						            mint.putExtra("Adresa", AdresaInt);
						            mint.putExtra("AdresaNr", AdresaNrInt);
						            mint.putExtra("Cladire", CladireInt);
						            mint.putExtra("Detalii", DetaliiInt);
						            mint.putExtra("Distanta", DistantaInt);
						            mint.putExtra("Timp", TimpInt);
						            mint.putExtra("Id", IdInt);
						            mint.putExtra("TotCmd", TotCmd);
						            mint.putExtra("Latitude", current_Latitude);
						            mint.putExtra("Longitude", current_Longitude);
						            mint.putExtra("from_back","1");
					             
						     // The status is read again here. 110 posts a notification with the
						     // same sound, 1114 brings ShowRequest to the front, and any other
						     // status only plays the alarm.
						     if(GetActualStatus()==110)
						     {
						    	 myNotification(this, getString(R.string.app_name), "Comanda noua", sunet, mint);
						     }
						     else if(GetActualStatus()==1114)
						     {
						    	 mint.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						         startActivity(mint);
						     }
		        	}
    			}
    }
    

	
	/**
	 * Warns that orders may be missed, then opens Setari. Unlike the other menu screens, it has no
	 * 10 s limit.
	 */
	private void SchimbaSunet()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				android.app.AlertDialog.Builder builder3 = new android.app.AlertDialog.Builder(Map.this);
				builder3.setTitle("ATENTIE!!!");
				builder3.setMessage("In timpul accesarii acestei sectiuni e posibil sa ratati unele comenzi!");
				builder3.setCancelable(true);
				builder3.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

					}
				});

				builder3.setPositiveButton("Continua", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if(GetActualStatus() == 1110)
						{
							SavePreferences("status", "1114");
						}
						Intent mint = new Intent(Map.this, Setari.class);
						startActivity(mint);
						dialog.cancel();
					}

				});
				android.app.AlertDialog alert3 = builder3.create();
				alert3.show();

			}
		});

	}


	/**
	 * The shared dialog gets the blocked layout each time, filled with "motiv" and "eta". It is
	 * shown and flagged even if the JSON fails.
	 */
	private void ShowBlocatWindow(String result)
	{
	
		dialog_blocat_window.setContentView(R.layout.dialog_blocat_window);

		try
		{
			JSONObject jgText = new JSONObject(result);
			((TextView) dialog_blocat_window.findViewById(R.id.Static_Text1)).setText(getResources().getString(R.string.Motiv) + "\n" + jgText.getString("motiv"));
			((TextView) dialog_blocat_window.findViewById(R.id.textView3)).setText(getResources().getString(R.string.AuMaiRamas) + " " + jgText.getString("eta"));


		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare ShowBlocatWindow:" + e.getMessage());
		}
		isBlocat = true;
		dialog_blocat_window.show();
	}

	/**
	 * Works like ShowBlocatWindow but uses the out-of-work layout and the "tura_txt" text.
	 */
	private void ShowOutOfWorkWindow(String result)
	{

		dialog_blocat_window.setContentView(R.layout.dialog_outofwork_window);

		try
		{
			JSONObject jgText = new JSONObject(result);
			((TextView) dialog_blocat_window.findViewById(R.id.tv)).setText(jgText.getString("tura_txt"));
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare ShowOutOfWorkWindow:" + e.getMessage());

		}
		isOutOfWork = true;
		dialog_blocat_window.show();
	}
	/**
	 * Stores status 0 first, so the request posted below reports it; the server's "OkToClose"
	 * reply then ends the process in ShowRequests. It also stops location updates, clears the
	 * login flags, finishes this activity and opens the home screen.
	 */
	private void StartInchide()
	{

		SavePreferences("status", "0");
		wl.release();
		try
		{
			locationManager.removeUpdates(this);
		}
			catch(Exception e)
			{
				Log.e("taxiapp Error: ", "MapStartInchide ERROR: " + e.getMessage());
			}

			mHandler2.post(initNewRequests);
		LoginActivity.sintLogat = false;
		SplashScreen.sintLogat = false;
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.finish();
			startActivity(setIntent);
		}
	
	/**
	 * Time of the last opening of the problem report, used for its 10 s limit.
	 */
	public static long lastRunMesaj=0;
	/**
	 * Warns that orders may be missed, then opens ReportAProblem at most once per 10 s.
	 */
	private void StartReportProblem()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				android.app.AlertDialog.Builder builder3 = new android.app.AlertDialog.Builder(Map.this);
				builder3.setTitle("ATENTIE!!!");
				builder3.setMessage("In timpul accesarii acestei sectiuni e posibil sa ratati unele comenzi!");
				builder3.setCancelable(true);
				builder3.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

					}
				});

				builder3.setPositiveButton("Continua", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					if(System.currentTimeMillis() - Map.lastRunMesaj > 10000L)
					{
						lastRunMesaj = System.currentTimeMillis();

						if(GetActualStatus() == 1110)
						{
							SavePreferences("status", "1114");
						}
						Intent mint = new Intent(Map.this, ReportAProblem.class);
						startActivity(mint);
						dialog.cancel();
					}
					else
					{
						AlertDialog.Builder ale = new  AlertDialog.Builder(Map.this);
						ale.setTitle("ATENTIE!!!");
						ale.setMessage("Rulati prea des aceasta functie. Mai asteptati!");
						ale.setCancelable(false);
						ale.setPositiveButton("Continua", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
						ale.create().show();
					}
					}

				});
				android.app.AlertDialog alert3 = builder3.create();

				alert3.show();

			}
		});
	}
	/**
	 * Warns that orders may be missed, then opens Statii at most once per 10 s, with
	 * Statii.lastRunStatii as the timestamp.
	 */
	private void StartStatii()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				android.app.AlertDialog.Builder builder3 = new android.app.AlertDialog.Builder(Map.this);
				builder3.setTitle("ATENTIE!!!");
				builder3.setMessage("In timpul accesarii acestei sectiuni e posibil sa ratati unele comenzi!");
				builder3.setCancelable(true);
				builder3.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

					}
				});

				builder3.setPositiveButton("Continua", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if(System.currentTimeMillis() - Statii.lastRunStatii > 10000L)
						{
							Statii.lastRunStatii = System.currentTimeMillis();
							if(GetActualStatus() == 1110)
							{
								SavePreferences("status", "1114");
							}
							Intent mint = new Intent(Map.this, Statii.class);
							startActivity(mint);
							dialog.cancel();
						}
						else
						{
							AlertDialog.Builder ale = new  AlertDialog.Builder(Map.this);
							ale.setTitle("ATENTIE!!!");
							ale.setMessage("Rulati prea des aceasta functie. Mai asteptati!");
							ale.setCancelable(false);
							ale.setPositiveButton("Continua", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});
							ale.create().show();
						}
					}

				});
				android.app.AlertDialog alert3 = builder3.create();

				alert3.show();

			}
		});

	}

	/**
	 * Updates the blocked countdown. Example: a "timp_ramas" of 0.5 sets status 1110 and dismisses
	 * the window, while 12 shows the "eta" text. The window is dismissed directly, so isBlocat
	 * keeps its value.
	 */
	private void UpdateTimeBlocat(String result)
	{
		try
		{
			JSONObject jgText = new JSONObject(result);
			double numar = jgText.getDouble("timp_ramas");
			if(numar < 1)
			{
				SavePreferences("status", "1110");
				dialog_blocat_window.dismiss();
			}
			else
			{
				((TextView) dialog_blocat_window.findViewById(R.id.textView3)).setText(getResources().getString(R.string.AuMaiRamas) + " " + jgText.getString("eta"));
			}
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare UpdateTimeBlocat:" + e.getMessage());
		}
	}
    
    /**
     * Returns the installed versionName, or "0" if the lookup fails.
     */
    public String getVersionName(Context con)
    {
    	String ver="0";
    	PackageManager manager = con.getPackageManager();
    	PackageInfo info;
		try
		{
			info = manager.getPackageInfo(con.getPackageName(), 0);
			ver=info.versionName;
		}
		catch(Exception e)
		{
			Log.e("taxiapp", "Eroare getVersionName:" + e.getMessage());
		}
    	return ver ;
    }
    
	/**
	 * The menu button opens a popup whose items go through onOptionsItemSelected. The version
	 * entry is retitled with the current version and disabled, so it only displays.
	 */
	private void initMeniu()
	{
		ImageButton mymenu = (ImageButton) findViewById(R.id.buttonmyMenu);
		mymenu.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                	PopupMenu popupMenu = new PopupMenu(Map.this, v);
    				popupMenu.getMenuInflater().inflate(R.menu.mymenu, popupMenu.getMenu());
    				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
    				{
    					public boolean onMenuItemClick(MenuItem item)
    					{
    						return onOptionsItemSelected(item);
    					}
    				});
    				MenuItem item =popupMenu.getMenu().findItem(R.id.versiune);
    				item.setTitle(getString(R.string.versiune) + " " + getVersionName(Map.this));
    				item.setEnabled( false );
    				
    				popupMenu.show();

                }
                catch(Exception e)
                {
                	Log.e("taxiapp", "Eroare initMeniu:" + e.getMessage());
                }
            }
        });
	}

    /**
     * Request code 95 comes from the map download item, and a successful download reloads the map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 95 && resultCode == RESULT_OK)
            initMap();
        
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
		
	
        // Each handled item returns true; other items fall through to the superclass.
        switch(item.getItemId())
        {
            case R.id.mapdownload:
                Intent browserIntent;                
                browserIntent = new Intent(this, MapDownload.class);
               startActivityForResult(browserIntent, 95);
                return true;
            case R.id.setari:
            	SchimbaSunet();
            	return true;
            case R.id.comenzi:
            	StartComenziVechi();
            	return true;
             case R.id.inchide_app:
            	StartInchide();
            	 return true;
             case R.id.probleme:
            	StartReportProblem();
            	 return true;
             case R.id.statii:
             	StartStatii();
              	 return true;
             
        }
		}
		catch(Exception ee)
		{
			Log.e("taxiapp", "Map onOptionsItemSelected Error: " + ee.getMessage());
		}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does nothing, so the screen is left only through the menu or another activity.
     */
    @Override
    public void onBackPressed()
    {
       
    }

	/**
	 * First poll at once, then every TimeForDriverStatus ms (30 s).
	 */
	private void initGetDriverStatus()
	{
		// Each tick moves to the UI thread before polling.
		TimerTaskGetDriverStatus =  new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						GetDriverStatus();
					}
				});

			}
		};
		TimerGetDriverStatus = new Timer();
		TimerGetDriverStatus.schedule(TimerTaskGetDriverStatus, 0L, TimeForDriverStatus);
	}
	/**
	 * The status button toggles the stored status and posts an immediate send. The search button
	 * clears the text field and opens the search dialog.
	 */
	private void initStatusButtons()
	{
		myButtonStatus=(Button) findViewById(R.id.buttonStatus);
		myButtonStatus.setOnClickListener(new OnClickListener()
		{
            public void onClick(View v)
            {
				myChangeButStatus();
				mHandler2.post(initNewRequests);
			}
		});
		myButtonSearch.setOnClickListener(new OnClickListener()
		{
            public void onClick(View v)
            {
            	EditText str=(EditText) dialog_search_addr.findViewById(R.id.strsearch);
            	str.setText("");
            	dialog_search_addr.show();
           }
        });
	}
	
	/**
	 * Returns null when the key is missing.
	 */
	private String LoadPreferences(String typ)
	{
		SharedPreferences p = getSharedPreferences("USER", MODE_PRIVATE);
		String zp = p.getString(typ, null);
		return zp;
	}
	/**
	 * apply writes asynchronously but updates the in-memory values at once, so a following
	 * LoadPreferences sees the new value.
	 */
	private void SavePreferences(String string1, String string2)
	{
		SharedPreferences p = getSharedPreferences("USER",MODE_PRIVATE);
		Editor edit = p.edit();
		edit.putString(string1,string2);
		edit.apply();
	}
	/**
	 * Recolours the call sign only when the flag changes.
	 */
	private void SetGpsStatus(Boolean status)
	{
		if(GpsEnabled!=status)
		{
			if(status==true)
			{
				((TextView) findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
			}
			else
			{
				((TextView) findViewById(R.id.indicativ)).setTextColor(Color.RED);
			}
		}
		GpsEnabled=status;
	}
	/**
	 * Parses the stored "status"; a missing value throws NumberFormatException. Statuses 10, 1111,
	 * 1112, 1113, 0 and 1116 are returned as stored, and any other is reported as 110 while the
	 * app is not in front. Example: a stored 1110 in the background gives 110, and the stored
	 * value is not changed.
	 */
	private int GetActualStatus()
	{
		int myStatus=Integer.parseInt(LoadPreferences("status"));
		if(myStatus != 10 && myStatus != 1111 && myStatus != 1112 && myStatus != 1113 && myStatus != 0 && myStatus != 1116)
		{
			if(!IsActive())
			{
				myStatus = 110;
			}
		}
		return myStatus;
	}
	private void setUpLocationClientIfNeeded()
	{	   
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Out of service and temporarily unavailable both mark GPS off; available marks it on.
		switch(status)
		{
			case LocationProvider.OUT_OF_SERVICE:
				SetGpsStatus(false);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				SetGpsStatus(false);
				break;
			case LocationProvider.AVAILABLE:
				SetGpsStatus(true);
				break;
		}
	}
	
	/**
	 * Asks for GPS fixes every 2000 ms with no minimum distance. On API 23 and later without
	 * permission, it only requests the permission with code 999, and onRequestPermissionsResult
	 * registers once it is granted.
	 */
	private void initLocation()
	{
		try
		{
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) 
            {
            	if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            	{
		              requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 999);
            	}
            	else
            	{
         			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
         			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
            	}
            }
            else 
            {
      			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
       			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
            }
		}
			catch(Exception e)
			{
				Log.e("taxiapp Error: ", "Map initLocation ERROR: " + e.getMessage());
			} 
	}

    /**
     * Code 999 registers for location updates and code 998 clears the cache; a denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if ((requestCode == 999) && grantResults.length > 0 && (grantResults[0]== PackageManager.PERMISSION_GRANTED))
        {
        	try
        	{
                if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
        			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
                }

        	}
        	catch(Exception e)
        	{
        		Log.e("taxiapp","Eroare onRequestPermissionsResult1:" + e.getMessage());
        	}
        } 
        else if ((requestCode == 998) && grantResults.length > 0 && (grantResults[0]== PackageManager.PERMISSION_GRANTED))
        {
        	try
        	{
        		deleteCache(getApplicationContext());
        	}
        	catch(Exception e)
        	{
        		Log.e("taxiapp","Eroare onRequestPermissionsResult2:" + e.getMessage());
        	}
        	
        }
    }

	/**
	 * Only asks the runtime to finalize and collect, which it may ignore.
	 */
	public void  freeMemory()
	{
		try
		{
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}
		catch(Exception e)
		{
			Log.e("taxiapp","Eroare freeMemory:" + e.getMessage());
		}
	}

	
	/**
	 * Loads the offline map into mMap from a tile cache, a map file on external storage and the
	 * OSMARENDER theme. mapOK becomes true only when every step succeeds; otherwise an alert tells
	 * the user to download the map from the menu.
	 */
	public void initMap()
	{

		mapOK = false;
		try
		{

			final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			int hypot = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				Point size = new Point();
				display.getSize(size);
				// Example: 1080 x 1920 gives a 2202 px diagonal. Both cache dimensions use it, so
				// tiles cover the screen at any rotation.
				hypot=(int) Math.hypot(size.x, size.y);

			}
			else
			{
				hypot=(int) Math.hypot(display.getWidth(), display.getHeight());

			}

			// The tile cache "mapcache" uses the diagonal for both width and height, plus the tile
			// size and the overdraw factor set in onCreate. The final false means it is not kept
			// between runs.
			tileCache = AndroidUtil.createTileCache(this, "mapcache", mMap.getModel().displayModel.getTileSize(), hypot, hypot, mMap.getModel().frameBufferModel.getOverdrawFactor(), false);

			// The map file is the map_name file inside map_directory under external storage. A
			// missing file throws and leaves mapOK false.
			final MapFile mapFile = new MapFile(new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.map_directory), getString(R.string.map_name)));
			this.tileRendererLayer = new TileRendererLayer(tileCache, mapFile, mMap.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
			this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
			this.tileRendererLayer.setTextScale(1);
			mMap.getLayerManager().getLayers().add(this.tileRendererLayer);
	
			this.setMapStyle();
			mapOK = true;
			freeMemory();
		}
		catch(Exception err)
		{
			Log.e("taxiapp", "Map generation error:" + err.getMessage());
		}
		if(!mapOK)
		{
			// The alert shows once per onCreate, even when a later reload also fails.
			if(isfirst)
			{
				isfirst = false;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						android.app.AlertDialog.Builder builder3 = new android.app.AlertDialog.Builder(Map.this);
						builder3.setTitle("ATENTIE!!!");
						builder3.setMessage("Eroare incarcare harta!\n" + "Incarcati harta din MENU!");
						builder3.setCancelable(true);
						builder3.setPositiveButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}

						});
						android.app.AlertDialog alert3 = builder3.create();
						alert3.show();
					}
				});

			}
		}
	}
	/**
	 * A "nightmode" of "1" inverts the map colours on a black background with white labels. An
	 * unset or any other value uses the normal map on light grey with black labels. Both paths end
	 * with a redraw.
	 */
	private void setMapStyle()
	{
		if(LoadPreferences("nightmode")!=null)
		{
			if(LoadPreferences("nightmode").equalsIgnoreCase("1"))
			{
				mMap.getModel().displayModel.setFilter(Filter.INVERT);
				mMap.getModel().displayModel.setBackgroundColor(Color.BLACK);
			    ((RelativeLayout)findViewById(R.id.map_parent)).setBackgroundColor(Color.BLACK);
			    ((TextView)findViewById(R.id.Statie_Text)).setTextColor(Color.WHITE);
			    ((TextView)findViewById(R.id.GPS_prec)).setTextColor(Color.WHITE);
			    ((TextView)findViewById(R.id.NET_prec)).setTextColor(Color.WHITE);
				mMap.getLayerManager().redrawLayers();
			}
			else
			{
			    mMap.getModel().displayModel.setFilter(Filter.NONE);
			    mMap.getModel().displayModel.setBackgroundColor(Color.LTGRAY);
			    findViewById(R.id.map_parent).setBackgroundColor(Color.LTGRAY);
			    ((TextView)findViewById(R.id.Statie_Text)).setTextColor(Color.BLACK);
			    ((TextView)findViewById(R.id.GPS_prec)).setTextColor(Color.BLACK);
			    ((TextView)findViewById(R.id.NET_prec)).setTextColor(Color.BLACK);
				mMap.getLayerManager().redrawLayers();
			}
		}
		else
		{
		    mMap.getModel().displayModel.setFilter(Filter.NONE);
		    mMap.getModel().displayModel.setBackgroundColor(Color.LTGRAY);
		    findViewById(R.id.map_parent).setBackgroundColor(Color.LTGRAY);
		    ((TextView)findViewById(R.id.Statie_Text)).setTextColor(Color.BLACK);
		    ((TextView)findViewById(R.id.GPS_prec)).setTextColor(Color.BLACK);
		    ((TextView)findViewById(R.id.NET_prec)).setTextColor(Color.BLACK);
		    mMap.getLayerManager().redrawLayers();
		}
	}
    /**
     * Deletes the app cache directory and everything in it; errors are only logged.
     */
    public void deleteCache(Context context)
    {

    	try 
    	{
            File dir = context.getCacheDir();
            deleteDir(dir);
        } 
    	catch (Exception e) 
    	{
    		Log.e("taxiapp","Eroare deleteCache:" + e.getMessage());
    	}
    }

    /**
     * Deletes depth first and stops at the first entry that cannot be deleted. A null or missing
     * path returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } 
        else if(dir!= null && dir.isFile()) 
        {
            return dir.delete();
        } 
        else 
        {
            return false;
        }
    }



	/**
	 * Receives each reply as result[0], the tag, and result[1], the body or "error", and routes
	 * it. Errors are ignored except for the link check.
	 */
	private class MapWebService extends MyWebService
	{
		@Override
		void MyPostExecute(String[] result)
		{
			if(!result[1].equalsIgnoreCase("error"))
			{
				switch(result[0])
				{
					case "getRequests":
						ShowRequests(result[1]);
						break;
					case "getRequestsStatie":
						ShowRequestsStatie(result[1]);
						break;
					case "getMessages":
						ShowMessageFromDispatch(result[1]);
						break;
					case "getStatus":
						SetDriverStatus(result[1]);
						break;
					case "check_link":
						// "ok" points "currentlinknumber" back to "linknumber", and any other
						// reply points it at the other server. Example: with "linknumber" at "1",
						// "ok" gives "1" and anything else gives "2".
						if(result[1].equalsIgnoreCase("ok"))
						{
							SharedPreferences p1=getSharedPreferences("USER",MODE_PRIVATE);
					        String zp1=p1.getString("currentlinknumber", "1");
					        SharedPreferences p2=getSharedPreferences("USER",MODE_PRIVATE);
					        String zp2=p2.getString("linknumber", "1");
					        
					        if(!zp1.equalsIgnoreCase(zp2))
					        {
					        	SavePreferences("currentlinknumber", getSharedPreferences("USER",MODE_PRIVATE).getString("linknumber", "1"));
					        }
						}
						else
						{
					        SharedPreferences p2=getSharedPreferences("USER",MODE_PRIVATE);
					        String zp2=p2.getString("linknumber", "1");
					        if(zp2.equalsIgnoreCase("1"))
					        {
					        	SavePreferences("currentlinknumber","2");
					        }
					        else
					        {
					        	SavePreferences("currentlinknumber", "1");
					        }
						}
						break;
					default:
						break;

				}
			}
			else if(result[0].equals("check_link"))
			{
				// link failed: switch to the other server
		        SharedPreferences p1=getSharedPreferences("USER",MODE_PRIVATE);
		        String zp1=p1.getString("linknumber", "1");
		        if(zp1.equalsIgnoreCase("1"))
		        {
		        	SavePreferences("currentlinknumber","2");
		        }
		        else
		        {
		        	SavePreferences("currentlinknumber", "1");
		        }
			}
		}
	}
}
