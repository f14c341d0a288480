/*
 * Runs the screen for one dispatched taxi order: it shows the client's details, follows the
 * driver's GPS position on a shared mapsforge map, draws an offline GraphHopper route to the
 * client and reports each order step to the dispatch server. onCreate borrows the MapView from the
 * Map singleton, loads the routing graph in the background and asks for GPS updates every 3 s. If
 * no order is already running, it also starts an ETA countdown, reports receipt of the order and
 * loops an alarm. The confirm button moves through the order stages by its own label text. Each
 * location update re-centres and rotates the map and, when the throttle allows, recomputes the
 * route through calcPath and createPathLayer. Server answers come back through MapWebService,
 * which routes them by tag to the message, cancellation and dispatch handlers. The running flag is
 * kept in preferences and in saved instance state, so a recreated screen comes back in the
 * picked-up state.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rotation.RotateView;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.MapViewPosition;

public class ShowCommand extends Activity implements LocationListener {
    MediaPlayer mp_confirma_comanda = null;
    /**
     * Static, so it outlives one instance. It becomes true once the order is confirmed. onCreate
     * restores it from saved state or from the "prefIsRuning" preferences, and when it is true
     * onCreate skips the countdown, the receipt report and the alarm.
     */
    private static boolean isRunning=false;
    /**
     * Parsed from the intent's "Id" extra in FillCommandInfo. It is sent as "id" with the
     * received, confirmed and picked-up reports.
     */
    private int id_comanda =0;
    /**
     * Gates the close button. It becomes true when the countdown reaches 00:00, or at once when
     * onCreate restores a running order.
     */
    private Boolean CanClose = false;
    private Boolean GpsEnabled = true;
    /**
     * Gates map following in onLocationChanged and dispatch message fetches. onCreate and onResume
     * set it, and the close button clears it just before finish().
     */
    private Boolean getMessageEnabled = true;
    /**
     * The client's position from the intent extras, defaulting to 0.0 when absent. It is the route
     * destination, the red marker and the navigation target.
     */
    Double Latitudine = 0.0, Longitudine = 0.0;
    Dialog dialog_search_addr;
    Dialog dialog_info;
    Dialog dialog_mesaj;
    Dialog dialog_raspuns;
    Dialog dialog_cant_send;
    Button s_cancel;
    Button s_trimite;
    Button inchide_comanda;
    Button button_confirma_comanda;
    /**
     * False while a route request is pending or after clearTraseu. createPathLayer sets it true
     * once a route is drawn, which shortens the wait before the next request.
     */
    private Boolean TraseuFacut = true;
    /**
     * Time in milliseconds of the last route request or last drawn route. The reroute throttle in
     * onLocationChanged measures from it.
     */
    private long lastTraseu = 0;
    /**
     * While true, location updates trigger rerouting. The picked-up step, cancellation and close
     * set it false so the route stays cleared.
     */
    private Boolean ValidareTraseu = true;
    /**
     * Together with myReceived, this limits client-message checks. Both fields are static, so the
     * limit is shared by every instance of this screen.
     */
    private static long mySendTime;
    /**
     * Set false when a check is sent and set back to true only by ShowMessages.
     */
    private static boolean myReceived = true;
    /**
     * Written from a background thread by loadGraphStorage, only after the graph has loaded. Until
     * then calcPath's route call throws, the error is logged and no path is drawn.
     */
    private GraphHopper hopper;
    private LocationManager locationManager;
    private volatile boolean prepareInProgress = false;
    /**
     * Static reference to the single MapView that onCreate takes from Map.GetInstance() and
     * re-parents into this screen's RotateView.
     */
    protected static MapView mMap;
    protected static RotateView myRotateView;
    Marker mStop, mStart;
    Polyline mPolyline;
    TimerTask countdownTaskx;
    Timer countdownx;
    /**
     * Remaining whole minutes of the countdown. StartCountdown sets it to ETA minus one because
     * the seconds field starts at 59.
     */
    private Integer minutes_all;
    private Integer seconds;
    private Integer seconds_all;
    String add_minutes="";
    String add_seconds="";
    /**
     * Latest location from GPS. It stays null until the first update, and route building and
     * marker placement read it as the origin.
     */
    private Location current_location = null;
    /**
     * The "from_web" extra. When it is "1", the send-message button shows the cannot-send dialog
     * instead of the message dialog.
     */
    private String from_web="0";
    /**
     * Default zoom, used when the map zoom is outside 14..20 or when no zoom has been chosen since
     * onResume.
     */
    private float cameraZoomlevel=17;
    /**
     * Zero means no zoom has been chosen yet. onResume resets it to zero, and the next location
     * update picks either this default or the user's zoom.
     */
    public float cameraZoom=0;
    /**
     * Heading applied to the RotateView. It is updated only from locations faster than 2.77 m/s,
     * so slower readings keep the previous heading.
     */
    float myBearing=0;
    /**
     * Screen height in pixels, captured on the first location update. Zero means the status icon
     * has not been positioned yet.
     */
    int myOffset=0;
    String searchAddress;
    String myMessageFromDisp;
    MediaPlayer dispatchPlayer=null;
    long myClearMem;
    /**
     * Handles the "com.melsarel.SHOWCOMMAND" broadcast. The "mesaj" extra selects a dispatch message
     * fetch or a client message check. A missing extra throws and is only logged.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String veri = intent.getStringExtra("mesaj");
                if (veri.equalsIgnoreCase("new_message")) {
                    GetMessagesFromDispatch();
                }
                if (veri.equalsIgnoreCase("new_client_message")){
                    CheckMessages();
                }
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand BroadcastReceiver Error: " + e.toString());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mp_confirma_comanda = null;
        // Writes "status" = "10" into the USER preferences each time the screen is created.
        // Closing and cancelling later write "1110".
        SavePreferences("status", "10");
        myOffset=0;
        myClearMem=System.currentTimeMillis();
        lastTraseu=System.currentTimeMillis();
        SharedPreferences prefs = ShowCommand.this.getSharedPreferences("prefIsRuning", this.MODE_PRIVATE);
        // Saved instance state takes priority. Otherwise the "isRuning" int that onPause wrote is
        // used, and any non-zero value counts as running.
        isRunning = (savedInstanceState != null ? savedInstanceState.getInt("isRunning") : prefs.getInt("isRuning", 0)) != 0;
        getMessageEnabled=true;
        setContentView(R.layout.show_command);
        myRotateView = (RotateView) findViewById(R.id.rotateView1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            myRotateView.setLayerType (View. LAYER_TYPE_SOFTWARE , null);
        }
        TextView ind=((TextView) findViewById(R.id.indicativ));
        ind.setText(LoadPreferences("indicativ"));
        try {
            // A view can have only one parent, so the shared MapView is removed from the Map
            // singleton's RotateView before it is added here. Doing it the other way round would
            // throw, and the error would only be logged.
            mMap = Map.GetInstance().mMap;
            Map.GetInstance().myRotateView.removeView(mMap);
            myRotateView.addView(mMap);
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand onCreate1 Error: " + e.getMessage());
        }
        // Starts the graph load without waiting, so location updates that arrive before it
        // finishes produce no route.
        loadGraphStorage();
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS updates every 3000 ms with no minimum distance, delivered to this activity's
            // onLocationChanged and onStatusChanged.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000, 0.0f, this);
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand onCreate2 Error: " + e.getMessage());
        }
        inchide_comanda = (Button) findViewById(R.id.buttonInchideComanda);
        // Must run before the receipt report below, because it sets id_comanda, the coordinates
        // and from_web from the intent.
        FillCommandInfo();
        // Starting values for the countdown. StartCountdown replaces minutes_all and seconds_all
        // from the ETA, and seconds keeps its start of 59.
        minutes_all = 0;
        seconds = 59;
        seconds_all = 0;
        initButtons();
        initChatDialogs();
        // First showing of a new order: start the countdown, tell the server the order was
        // received and loop the alarm until the driver confirms or the screen pauses.
        if (!isRunning) {
            StartCountdown();
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telephonyManager.getDeviceId();
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair("action", "comanda_primita"));
                params.add(new Pair("imei", imei));
                params.add(new Pair("id", Integer.toString(id_comanda)));
                Object[] data;
                SharedPreferences prefs_link = ShowCommand.this.getSharedPreferences("USER", MODE_PRIVATE);
                // Server choice used by every request on this screen: "1", and the default when
                // unset, selects WEB_URL1, and any other value selects WEB_URL2.
                String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
                if (currentlinknumber.equalsIgnoreCase("1")) {
                    data = new Object[]{getString(R.string.WEB_URL1), "comanda_primita", params, getApplicationContext()};
                } else {
                    data = new Object[]{getString(R.string.WEB_URL2), "comanda_primita", params, getApplicationContext()};
                }
                // The array holds the URL, a result tag, the parameters and a context.
                // MyPostExecute acts only on the tags "anuleaza_comanda", "check_messages",
                // "trimite_mesaj" and "getMessages", so no handler here runs for this
                // "comanda_primita" answer.
                new MapWebService().execute(data);
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand onCreate3 Error: " + e.getMessage());
            }
            try {
                if (mp_confirma_comanda != null) {//opresc sunetul ridicat
                    mp_confirma_comanda.setLooping(false);
                    mp_confirma_comanda.stop();
                    mp_confirma_comanda.release();
                    mp_confirma_comanda = null;
                }
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand onCreate4 Error: " + e.getMessage());
            }
            // The alarm loops at full volume. OpresteMuzica, called from the confirm case and from
            // onPause, stops and releases it.
            mp_confirma_comanda = MediaPlayer.create(getBaseContext(), R.raw.alarma_comanda);
            mp_confirma_comanda.setVolume(1.0f, 1.0f);
            mp_confirma_comanda.setLooping(true);
            mp_confirma_comanda.start();
        }
        button_confirma_comanda = (Button) findViewById(R.id.confirma_comanda);
        button_confirma_comanda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's label is its state. "Confirma Comanda" leads to "Client Preluat",
                // that leads to the Search label, and any label without a case opens the address
                // search dialog.
                String buttonOption = button_confirma_comanda.getText().toString();
                switch (buttonOption) {
                    case "Confirma Comanda": {
                        //opresc sunetul ridicat
                        OpresteMuzica();
                        try {
                            //anunt Dispatch-ul
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            String imei = telephonyManager.getDeviceId();
                            List<Pair<String, String>> params = new ArrayList<>();
                            params.add(new Pair("action", "comanda_confirmata"));
                            params.add(new Pair("imei", imei));
                            params.add(new Pair("id", Integer.toString(id_comanda)));
                            Object[] data;
                            SharedPreferences prefs_link = ShowCommand.this.getSharedPreferences("USER", MODE_PRIVATE);
                            String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
                            if (currentlinknumber.equalsIgnoreCase("1")) {
                                data = new Object[]{getString(R.string.WEB_URL1), "comanda_confirmata", params, getApplicationContext()};
                            } else {
                                data = new Object[]{getString(R.string.WEB_URL2), "comanda_confirmata", params, getApplicationContext()};
                            }
                            new MapWebService().execute(data);
                        } catch (Exception e) {
                            Log.e("melsarel", "ShowCommand onCreate5 Error: " + e.getMessage());
                        }
                    }
                    // Still part of the "Confirma Comanda" case. It marks the order running and
                    // relabels the button, so the next press reaches the "Client Preluat" case.
                    isRunning = true;
                    button_confirma_comanda.setText("Client Preluat");
                    button_confirma_comanda.setBackgroundColor(Color.BLUE);
                    break;
                    case "Client Preluat":
                        // Once the client is aboard, rerouting stops and the route and markers are
                        // removed before the server is told.
                        ValidareTraseu = false;
                        clearTraseu();
                        try {
                            //anunt Dispatch-ul
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            String imei = telephonyManager.getDeviceId();
                            List<Pair<String, String>> params = new ArrayList<>();
                            params.add(new Pair("action", "client_preluat"));
                            params.add(new Pair("imei", imei));
                            params.add(new Pair("id", Integer.toString(id_comanda)));
                            Object[] data;
                            SharedPreferences prefs_link = ShowCommand.this.getSharedPreferences("USER", MODE_PRIVATE);
                            String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
                            if (currentlinknumber.equalsIgnoreCase("1")) {
                                data = new Object[]{getString(R.string.WEB_URL1), "client_preluat", params, getApplicationContext()};
                            } else {
                                data = new Object[]{getString(R.string.WEB_URL2), "client_preluat", params, getApplicationContext()};
                            }
                            new MapWebService().execute(data);
                        } catch (Exception e) {
                            Log.e("melsarel", "ShowCommand onCreate6 Error: " + e.getMessage());
                        }
                        // The close button loses its countdown text here. Closing is still allowed
                        // only when CanClose is true.
                        inchide_comanda.setText(getResources().getString(R.string.OnDuty));
                        button_confirma_comanda.setText(getString(R.string.Search));
                        button_confirma_comanda.setBackgroundColor(Color.RED);
                        break;
                    // Reached by the Search label set in the picked-up case, or by any other label
                    // text.
                    default:
                        dialog_search_addr.show();
                        break;
                }
            }
        });
        // A restored running order skips the countdown, so closing is allowed at once and the
        // buttons are put back into the picked-up state.
        if (isRunning) { //setez butoanele in functie de status
            this.ValidareTraseu = true;
            this.TraseuFacut = true;
            this.CanClose = true;
            inchide_comanda.setText(getResources().getString(R.string.OnDuty));
            button_confirma_comanda.setText("Client Preluat");
            button_confirma_comanda.setBackgroundColor(Color.BLUE);
        }
    }

    @Override
    protected void onDestroy() {
        // GPS fixes and the countdown end with the screen. A restored order has no countdown.
        try {
            // Listener removal comes first in this try, so it still happens when there is no
            // countdown Timer and the cancel call throws.
            locationManager.removeUpdates(this);
            countdownx.cancel();
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand onDestroy Error: " + e.getMessage());
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand onDestroy Error: " + e.getMessage());
        }
        super.onDestroy();
    }

    private void MakeTraseu() {
        try {
            // Needs at least one location update: while current_location is null this throws, and
            // the error is only logged. The destination is the client's position from the intent.
            calcPath(current_location.getLatitude(), current_location.getLongitude(), Latitudine, Longitudine);
        } catch (Exception E) {
            Log.e("melsarel", "Eroare calcul ruta: " + E.getMessage());
        }
    }

    private String LoadPreferences(String key) {
        SharedPreferences prefs = ShowCommand.this.getSharedPreferences("USER", this.MODE_PRIVATE);
        // Returns null when the key was never stored. Callers such as onResume check for that
        // null.
        return prefs.getString(key, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so dispatch and
        // client-message broadcasts are handled only while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melsarel.SHOWCOMMAND");
        this.registerReceiver(receiver, intentFilter);
        //citesc care este stadiul luminii de pe ecran
        String c_lumina = LoadPreferences("c_lumina");
        // The screen stays on when "c_lumina" is unset or "1". Any other stored value clears the
        // keep-on flag.
        if (c_lumina == null) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (c_lumina.equalsIgnoreCase("1")) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        String i_lumina = LoadPreferences("i_lumina");
        if (i_lumina != null) {
            // "i_lumina" is a percentage clamped to 0..100 and scaled to window brightness. For
            // example "150" becomes 100 and then 1.0, and "40" becomes 0.4.
            int value = Integer.parseInt(i_lumina);
            if (value > 100)
                value = 100;
            if (value < 0)
                value = 0;
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.screenBrightness = value * 0.01f;
            this.getWindow().setAttributes(lp);
        }
        getMessageEnabled=true;
        // Forces the next location update to choose the zoom again instead of keeping the one from
        // before the pause.
        cameraZoom=0;
        setUpLocationClientIfNeeded();
    }

    @Override
    public void onPause() {
        // Leaving the foreground always silences both the order alarm and the dispatch sound.
        OpresteMuzica();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand onPause Error: " + e.getMessage());
        }
        SharedPreferences settings = ShowCommand.this.getSharedPreferences("prefIsRuning", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing first leaves only the single "isRuning" key in this file. onCreate reads it
        // back when there is no saved instance state.
        editor.clear();
        if (isRunning)
        {
            editor.putInt("isRuning",1);
        }
        else
        {
            editor.putInt("isRuning",0);
        }
        editor.apply();
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Done once, on the first location update. For a 1920 px tall screen and a 96 px icon,
            // the rotate view scrolls by -320 and the icon's top margin becomes 1280 - 48 = 1232,
            // so its centre sits at two thirds of the height.
            if(myOffset==0)//pozitionare iconita status
            {
                ImageView icn=(ImageView)findViewById(R.id.imageView2);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                myOffset=size.y;
                myRotateView.setScrollY(-1*myOffset/6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icn.getLayoutParams();
                int y = icn.getHeight();
                int newy =  2*myOffset  / 3 - y/2;
                params.topMargin=newy;
                icn.setLayoutParams(params);
                icn.requestLayout();
            }
        }
        catch(Exception e)
        {
          Log.e("melsarel","ShowCommand onLocationChanged1 Error: "+e.getMessage());
        }
        MapViewPosition myPos=null;
        try {
            // Accuracy is the location's error radius in metres. Above 30 the call sign text turns
            // red, otherwise green.
            int accuracy = (int) (location.getAccuracy());//in metri
            if (accuracy > 30) {
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.RED);
            } else {
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
            }
            if (getMessageEnabled) {
                myPos = mMap.getModel().mapViewPosition;
                float cameraZoom_holder = myPos.getZoomLevel();
                // A map zoom outside 14..20 is reset to 17. Inside that range the user's zoom is
                // kept, except right after onResume when cameraZoom is 0. For example, a pinch to
                // 16 stays at 16, and a zoom of 12 becomes 17.
                if (cameraZoom_holder < 14 || cameraZoom_holder > 20) {//daca e scroll-ul peste 20 sau sub 14
                    cameraZoom = cameraZoomlevel;
                } else {
                    if (cameraZoom == 0)//daca myZoom este initializat pe NULL dam default zoom
                    {
                        cameraZoom = cameraZoomlevel;
                    } else {
                        cameraZoom = cameraZoom_holder;
                    }
                }
            }
        }
        catch (Exception e){
            Log.e("melsarel", "ShowCommand onLocationChanged2 Error: " + e.getMessage());
        }
        try {
            if (getMessageEnabled) {
                // Below this speed the previous heading is kept and the rotation does not change.
                if (location.getSpeed() > 2.77) {//este 2,77 m/s - adica 10km/h
                    myBearing = location.getBearing() ;
                }
                if (location != null) {
                    current_location = location;
                    SetGpsStatus(true);
                }
                try {
                    // The byte cast drops the fraction, so a zoom of 16.7 is applied as 16. If the
                    // zoom block above failed, myPos is null, this throws, and the error is logged
                    // on its own without stopping the reroute check below.
                    myPos.setZoomLevel((byte) cameraZoom, true);
                    myRotateView.setHeading(myBearing);
                    myPos.animateTo(new LatLong(location.getLatitude(), location.getLongitude()));
                }catch (Exception e){
                    Log.e("melsarel", "ShowCommand onLocationChanged3 Error: " + e.getMessage());
                }
                if (location != null) {//actualizez drumul spre client
                    current_location = location;
                    SetGpsStatus(true);
                    Long now = System.currentTimeMillis();
                    // Reroute only when routing is still wanted and more than 1 s has passed. A
                    // request still pending (TraseuFacut false) blocks for 5 s. For example, a
                    // request at t=0 that is drawn allows the next at t>1 s, while one never drawn
                    // allows the next at t>5 s.
                    if (ValidareTraseu && (TraseuFacut || (!TraseuFacut && now - lastTraseu > 5000)) && now - lastTraseu > 1000) {
                        lastTraseu = now;
                        // Marks a request as pending. createPathLayer sets the flag back to true
                        // when the route arrives.
                        TraseuFacut = false;
                        MakeTraseu();
                    }
                }
            }
        }
        catch(Exception locErr){
            Log.e("melsarel", "Eroare on location change: " + locErr.getMessage());
        }
    }

    /**
     * Cancels at the driver's request: routing stops and the server is sent
     * "anuleaza_comanda_la_cerere" with only the device id. The answer tagged "anuleaza_comanda"
     * reaches AnuleazaComandaRaspuns, which closes the screen.
     */
    private void AnuleazaComanda() {
        try {
            ValidareTraseu = false;
            clearTraseu();
        } catch (Exception e) {Log.e("melsarel", "ShowCommand AnuleazaComanda1 Error: " + e.getMessage());}
        String url;
        SharedPreferences prefs_link = ShowCommand.this.getSharedPreferences("USER", MODE_PRIVATE);
        String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
        if (currentlinknumber.equalsIgnoreCase("1")) {
            url = getString(R.string.WEB_URL1);
        } else {
            url = getString(R.string.WEB_URL2);
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair("imei", imei));
            params.add(new Pair("action", "anuleaza_comanda_la_cerere"));
            // The URL, tag, parameters and context are passed as separate varargs, the same order
            // as the Object arrays used elsewhere.
            new MapWebService().execute(url, "anuleaza_comanda", params, getApplicationContext());
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand AnuleazaComanda2 Error: " + e.getMessage());
        }
    }

    private void CheckMessages() {
        long now = System.currentTimeMillis();
        if (myReceived || now - mySendTime > 20000)//daca este true da mesajul se poate trimite oricand, altfel trebui asteptate 20 de sec inainte de trimiterea urmatorului mesaj
        {
            // The next check is held back until ShowMessages sets myReceived again. MyPostExecute
            // skips ShowMessages when the body is "error", and then only the 20 s limit lets a new
            // check through.
            myReceived=false;
            mySendTime = now;
            String url;
            SharedPreferences prefs_link = this.getSharedPreferences("USER", MODE_PRIVATE);
            String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
            if (currentlinknumber.equalsIgnoreCase("1")) {
                url = getString(R.string.WEB_URL1);
            } else {
                url = getString(R.string.WEB_URL2);
            }
            try {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telephonyManager.getDeviceId();
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair("action", "check_client_messages"));
                params.add(new Pair("imei", imei));
                new MapWebService().execute(url, "check_messages", params, getApplicationContext());
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand CheckMessages Error: " + e.getMessage());
            }
        }
    }

    private void FillCommandInfo() {
        //date passed to activity
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.numeClient)).setText(intent.getStringExtra("NumeClient"));
        // The address is built from up to three extras. For example, Adresa "Str. A 1", Cladire
        // "B2" and Detalii "sc. 3" give "Str. A 1, bloc B2, sc. 3", and empty Cladire or Detalii
        // add nothing.
        String adress = "";
        if (intent.getStringExtra("Adresa") != null) {
            adress = intent.getStringExtra("Adresa");
        }
        if (intent.getStringExtra("Cladire") != null) {
            if (intent.getStringExtra("Cladire").length() > 0) {
                adress += ", bloc " + intent.getStringExtra("Cladire");
            }
        }
        if (intent.getStringExtra("Detalii") != null) {
            if (intent.getStringExtra("Detalii").length() > 0) {
                adress += ", " + intent.getStringExtra("Detalii");
            }
        }
        ((TextView) findViewById(R.id.adresa)).setText(adress);
        // "Id" must be a decimal integer string, because Integer.valueOf throws on anything else.
        id_comanda = Integer.valueOf(intent.getStringExtra("Id"));
        from_web = intent.getStringExtra("from_web");
        Latitudine = intent.getDoubleExtra("Latitudine", 0);
        Longitudine = intent.getDoubleExtra("Longitudine", 0);
    }

    private void SetGpsStatus(Boolean status) {
        // Recolours only on a change. GpsEnabled starts true, so a true status after the accuracy
        // colouring in onLocationChanged leaves that colour in place.
        if (GpsEnabled != status) //schimbarea statusului
        {
            if (status) {
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
            } else {
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.RED);
            }
        }
        GpsEnabled = status;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE turns the call sign green, and both unavailable states turn it red. Any other
        // status is ignored.
        switch (status) {
            case LocationProvider.AVAILABLE:
                SetGpsStatus(true);
                break;
            case LocationProvider.OUT_OF_SERVICE:
                SetGpsStatus(false);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                SetGpsStatus(false);
                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Back does nothing. The screen is left through the close button or through a finished
     * cancellation.
     */
    @Override
    public void onBackPressed() {

    }

    private void StartCountdown() {
        Intent intent = getIntent();
        // ETA in minutes from the intent, default 0. For ETA 5, minutes_all becomes 4, and with
        // seconds starting at 59 the first tick shows "(04:58)".
        Integer eta = intent.getIntExtra("ETA", 0);
        try {
            minutes_all = eta - 1;
            seconds_all = minutes_all * 60 + 60;
            countdownTaskx = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs once a second on the UI thread. When seconds reaches 0 while
                            // minutes remain, it wraps to 59 and takes a minute, so 04:01 becomes
                            // 03:59.
                            seconds = seconds - 1;
                            seconds_all = seconds_all - 1;

                            // At 00:00 closing becomes allowed. The label line below still runs
                            // for seconds equal to 0, so the button reads "(00:00)" and stays that
                            // way once seconds goes negative.
                            if (seconds < 1 && minutes_all == 0) {
                                CanClose = true;
                                inchide_comanda.setText(getResources().getString(R.string.OnDuty));
                            } else {
                                if (seconds == 0) {
                                    seconds = 59;
                                    minutes_all = minutes_all - 1;
                                }
                            }
                            // Zero padding for the label. Minutes and seconds below 10 get a
                            // leading "0".
                            if (seconds < 10) {
                                add_seconds = "0";
                            } else {
                                add_seconds = "";
                            }
                            if (minutes_all < 10) {
                                add_minutes = "0";
                            } else {
                                add_minutes = "";
                            }
                            if ((seconds >= 0) || (minutes_all != 0)) {
                                inchide_comanda.setText(getResources().getString(R.string.OnDuty) + " (" + add_minutes + minutes_all.toString() + ":" + add_seconds + seconds.toString() + ")");
                            }
                        }
                    });
                }
            };
            countdownx = new Timer();
            // The Timer runs on its own thread with no delay and a 1000 ms period, which is why
            // each tick hands its view updates to runOnUiThread.
            countdownx.schedule(countdownTaskx, 0, 1000);
        } catch (Exception e) {
            Log.d("melsarel", e.getMessage());
        }
    }

    private void initButtons() {
        initSearchAddress();
        // finalizare/inchide comanda
        inchide_comanda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses before the countdown ends or before a running order is restored are
                // ignored.
                if (CanClose) {
                    try {
                        ValidareTraseu = false;
                        clearTraseu();
                    } catch (Exception e) {
                    }
                    try {
                        // Stops the countdown so its ticks stop touching the button after the
                        // screen finishes. The Timer is absent for a restored order, and the empty
                        // catch absorbs that case.
                        countdownx.cancel();
                        ValidareTraseu = false;
                        clearTraseu();
                    } catch (Exception e) {
                    }
                    // "1110" in USER status is written before finish, as on cancellation, after
                    // the "10" that onCreate wrote.
                    SavePreferences("status", "1110");
                    getMessageEnabled = false;
                    isRunning = false;
                    finish();//inchid activitatea
                }
            }
        });
        findViewById(R.id.buttonNavigatie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the client's coordinates to an external navigation app through the
                // "google.navigation:q=lat,lng" URI.
                Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + Latitudine + "," + Longitudine + ""));
                startActivity(navigation);
            }
        });
        findViewById(R.id.buttonTrimiteMesaj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orders with from_web "1" get the cannot-send dialog instead of the message
                // dialog.
                if (from_web.equalsIgnoreCase("1")) {
                    dialog_cant_send.show();
                } else {
                    dialog_mesaj.show();
                }
            }
        });
    }

    private void initChatDialogs() {
        dialog_info = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog_raspuns = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog_cant_send = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog_mesaj = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog_mesaj.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_mesaj.setCancelable(true);
        dialog_mesaj.setContentView(R.layout.dialog);
        Button bcancel_mesaj = (Button) dialog_mesaj.findViewById(R.id.btncancel);
        Button btrimite_mesaj = (Button) dialog_mesaj.findViewById(R.id.btntrimite);
        bcancel_mesaj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_mesaj.dismiss();
            }
        });
        dialog_cant_send = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog_cant_send.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_cant_send.setCancelable(true);
        dialog_cant_send.setContentView(R.layout.dialog_cant_send);
        Button bcancel_send = (Button) dialog_cant_send.findViewById(R.id.btncancel);
        bcancel_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_cant_send.dismiss();
            }
        });
        // Sends the dialog text as "send_message". The field is emptied first, and the
        // "trimite_mesaj" answer opens the sent confirmation through CloseMessageWindow.
        btrimite_mesaj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText cmp = (EditText) dialog_mesaj.findViewById(R.id.etsearch);
                String mesaj = cmp.getText().toString();
                cmp.setText("");
                Object[] data;
                String url = "";
                SharedPreferences prefs_link = ShowCommand.this.getSharedPreferences("USER", MODE_PRIVATE);
                String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
                if (currentlinknumber.equalsIgnoreCase("1")) {
                    url = getString(R.string.WEB_URL1);
                } else {
                    url = getString(R.string.WEB_URL2);
                }
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = telephonyManager.getDeviceId();
                    List<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair("action", "send_message"));
                    params.add(new Pair("imei", imei));
                    params.add(new Pair("mesaj", mesaj));
                    data = new Object[]{url, "trimite_mesaj", params, getApplicationContext()};
                    MapWebService mapwebservice = new MapWebService();
                    // The dialog closes before the request starts, so the driver sees no state
                    // while the request is in flight.
                    dialog_mesaj.dismiss();
                    mapwebservice.execute(data);
                } catch (Exception e) {
                    Log.e("melsarel", "ShowCommand initChatDialogs Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs for a "anuleaza_comanda" answer other than "error". The response text is not read: it
     * stops the countdown and sounds, stores status "1110" and finishes.
     */
    public void AnuleazaComandaRaspuns(String response) {
        try
        {countdownx.cancel();}
        catch (Exception e)
        { Log.e("melsarel", "ShowCommand AnuleazaComandaRaspuns Error: " + e.getMessage());}
        OpresteMuzica();
        SavePreferences("status", "1110");
        finish();
    }

    public void CloseMessageWindow(String response) {
        try {
            dialog_info.dismiss();
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand CloseMessageWindow Error: " + e.getMessage());
        }
        // Builds a new confirmation dialog on every call, after dismissing the previous one, so at
        // most one sent confirmation is shown.
        dialog_info = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog_info.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_info.setCancelable(true);
        dialog_info.setContentView(R.layout.dialog_mesaj_trimis);
        dialog_info.show();
        Button bcancel_mesaj = (Button) dialog_info.findViewById(R.id.btncancel);
        bcancel_mesaj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_info.dismiss();

            }
        });
    }

    public void ShowMessages(String response) {
        // Re-opens CheckMessages for immediate sending, whether or not the response carries a
        // message.
        myReceived=true;
        String marker = "Mesaj: ";
        // Only the text after "Mesaj: " is shown. For example "x Mesaj: ok" shows "ok", and a
        // response without the marker shows no dialog.
        int markerIndex = response.indexOf(marker);
        if (markerIndex >= 0) {
            String myResponse = response.substring(markerIndex + marker.length());
            if (dialog_info.isShowing()) {
                dialog_info.dismiss();
            }
            if (dialog_raspuns.isShowing()) {
                dialog_raspuns.dismiss();
            }
            dialog_raspuns = new Dialog(ShowCommand.this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_raspuns.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The message dialog closes only through its own buttons.
            dialog_raspuns.setCancelable(false);//nu se mai poate inchide prin tastatura
            dialog_raspuns.setContentView(R.layout.dialog_mesaj_de_la_sofer);
            dialog_raspuns.show();
            TextView tv = (TextView) dialog_raspuns.findViewById(R.id.tv);
            tv.setText(getResources().getString(R.string.MessageFromClient) + myResponse);
            Button bcancel = (Button) dialog_raspuns.findViewById(R.id.btncancel);
            bcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_raspuns.dismiss();

                }
            });
            Button btrimite_mesaj = (Button) dialog_raspuns.findViewById(R.id.btntrimite);
            btrimite_mesaj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_raspuns.dismiss();
                    dialog_mesaj.show();

                }
            });
            // The check is case-insensitive against the whole response. For that text the dialog
            // offers only reply, not close, and uses a larger 24 sp font.
            if ((response.toLowerCase()).contains("doresc anularea comenzii")) {
                bcancel.setVisibility(Button.GONE);
                btrimite_mesaj.setVisibility(Button.VISIBLE);
                tv.setTextSize(24);
            } else {
                bcancel.setVisibility(Button.VISIBLE);
                btrimite_mesaj.setVisibility(Button.GONE);
            }
            // The order-cancel button is always wired. It asks for confirmation, and "DA" stores
            // status "1110" and calls AnuleazaComanda.
            dialog_raspuns.findViewById(R.id.buttonAnuleazaComanda).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_raspuns.dismiss();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShowCommand.this);
                    alertDialog.setMessage("Sigur anulati comanda");
                    alertDialog.setTitle("Atentie");
                    alertDialog.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();//se aniuleaza comanda
                            SavePreferences("status", "1110");
                            AnuleazaComanda();

                        }
                    });
                    alertDialog.setNegativeButton("NU", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();

                }
            });
        }
    }

    /**
     * GET request with a 15 s connect timeout and a 10 s read timeout. The body is read in
     * 1024-character chunks into one string.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            // a failed read leaves the result empty
            String received = "";
            char[] buffer = new char[1024];
            int read = 0;
            while ((read = br.read(buffer)) > 0) {
                String data1 = new String(buffer, 0, read);
                received = received.concat(data1);
            }
            data = received;
            br.close();
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand downloadUrl1 Error: " + e.getMessage());
        } finally {
            // Both closes share one try, so if the stream was never opened the disconnect is
            // skipped and the error is only logged.
            try {
                iStream.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand downloadUrl2 Error: " + e.getMessage());
            }
        }
        return data;
    }

    private class MapWebService extends MyWebService {
        public MapWebService() {
        }
        @Override
        void MyPostExecute(String[] result) {
            // result[0] is the tag given to execute and result[1] is the body. A body of "error",
            // in any case, is dropped, as is any tag not listed here.
            if (!result[1].equalsIgnoreCase("error")) {
                switch (result[0]) {
                    case "anuleaza_comanda": {
                        AnuleazaComandaRaspuns(result[1]);
                    }
                    break;
                    case "check_messages":
                        ShowMessages(result[1]);
                        break;
                    case "trimite_mesaj":
                        CloseMessageWindow(result[1]);
                        break;
                    case "getMessages":
                        ShowMessageFromDispatch(result[1]);
                        break;
                }
            }//endif
        }
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            // Downloads the first URL in the background. A failure leaves "", which ParserTaskOSRM
            // then fails to parse as JSON.
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("melsarel", e.toString());
            }
            return data;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTaskOSRM parserTaskOSRM = new ParserTaskOSRM();
            parserTaskOSRM.execute(result);
        }
    }

    private class ParserTaskOSRM extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            // Stays null when parsing fails. onPostExecute then throws on result.size() and only
            // logs the error.
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParserOSRM parser = new DirectionsJSONParserOSRM();
                routes = parser.parse(jObject);
            } catch (Exception e) {
                Log.e("melsarel", "Eroare ParserTaskOSRM: " + e.toString());
            }
            return routes;
        }

        // Executed after the complete execution of doInBackground() method
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLong> points = null;
            try {
                // points is rebuilt for each route, so only the last route in the list reaches
                // addPolyline. Each point is a map with string "lat" and "lng" values.
                for (int i = 0; i < result.size(); i++) {

                    points = new ArrayList<>();
                    List<HashMap<String, String>> path = result.get(i);
                    for (int j = 0; j < path.size(); j++) {
                        // On the very first point, the old route is cleared and start and stop
                        // markers are placed from the current location to the client.
                        if (i == 0 && (j == 0)) {
                            clearTraseu();
                            LatLng origin = new LatLng(current_location.getLatitude(), current_location.getLongitude());
                            LatLng dest = new LatLng(Latitudine, Longitudine);
                            addMarkers(origin, dest);
                        }
                        HashMap<String, String> point = path.get(j);
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLong position = new LatLong(lat, lng);
                        points.add(position);
                    }
                }
                addPolyline(points, 10);
                // Records a drawn route the same way createPathLayer does, so the reroute throttle
                // treats both paths alike.
                lastTraseu = System.currentTimeMillis();
                TraseuFacut = true;
            } catch (Exception e) {
            Log.e("melsarel", "Eroare ParserTaskOSRM - onPostExecute: " + e.toString());
             }
        }
    }


    private void initSearchAddress() {
        dialog_search_addr = new Dialog(ShowCommand.this, android.R.style.Theme_Dialog);
        dialog_search_addr.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_search_addr.setCancelable(true);
        dialog_search_addr.setContentView(R.layout.dialog_str);
        s_cancel = (Button) dialog_search_addr.findViewById(R.id.btncancel);
        s_trimite = (Button) dialog_search_addr.findViewById(R.id.btntrimite);
        s_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_search_addr.dismiss();
            }
        });
        s_trimite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText cmp = (EditText) dialog_search_addr.findViewById(R.id.strsearch);
                searchAddress = cmp.getText().toString();
                // A non-empty address starts MySearchAddr with the text, this activity and the
                // dialog. An empty one only shows an alert.
                if (searchAddress.length() > 0) {
                    new MySearchAddr(searchAddress, ShowCommand.this, dialog_search_addr).execute();
                } else {
                    AlertDialog.Builder popup = new AlertDialog.Builder(ShowCommand.this);
                    popup.setTitle(getResources().getString(R.string.Atention));
                    popup.setMessage(getResources().getString(R.string.EroareAdresa));
                    popup.setPositiveButton(getResources().getString(R.string.Close), null);
                    popup.show();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (isRunning) {
            // Stored under "isRunning", while onPause stores "isRuning" in preferences. onCreate
            // reads each key from its own source.
            savedInstanceState.putInt("isRunning", 1);
        } else {
            savedInstanceState.putInt("isRunning", 0);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    private void SavePreferences(String key, String value) {
        SharedPreferences prefs = ShowCommand.this.getSharedPreferences(
                "USER", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply() writes in the background, so a value saved just before finish is not on disk yet
        // when finish returns.
        editor.apply();
    }

    private void clearTraseu() {
        try {
            // Removes only the layers last stored in these fields. That is enough because
            // createPathLayer always clears before drawing a new route.
            mMap.getLayerManager().getLayers().remove(mPolyline);
            mMap.getLayerManager().getLayers().remove(mStart);
            mMap.getLayerManager().getLayers().remove(mStop);
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand clearTraseu Error: " + e.toString());
        }
        // Marks no route drawn, which brings in the 5 s wait until createPathLayer draws again.
        TraseuFacut = false;
    }

    private void setUpLocationClientIfNeeded() {

    }

    private void addPolyline(ArrayList<LatLong> points, float width) {

        try {
            // style
            Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
            paint.setColor(Color.GREEN);
            // The green line width is in pixels, 10 for every caller. The points are copied into a
            // fresh Polyline that replaces mPolyline before the layers are redrawn.
            paint.setStrokeWidth(width);
            paint.setStyle(Style.STROKE);

            mPolyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);

            for (int pos = 0; pos < points.size(); pos++) {
                LatLong point = points.get(pos);
                mPolyline.getLatLongs().add(new LatLong(point.latitude, point.longitude));
            }
            mMap.getLayerManager().getLayers().add(mPolyline);
            mMap.getLayerManager().redrawLayers();
        } catch (Exception e) {
            Log.e("dexpw", "Eroare Polyline: " + e.getMessage());
        }
    }

    private void addMarkers(LatLng mOrigin, LatLng mDestination) {
        try {
            Bitmap myMarker;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myMarker = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.markerp_green, null));
            } else {
                myMarker = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(this, R.drawable.markerp_green));
            }
            // Shifting the bitmap up by half its height places its bottom edge on the location.
            // For example, a 64 px marker is drawn 32 px higher.
            mStart = new Marker(new LatLong(mOrigin.latitude, mOrigin.longitude), myMarker, 0, -myMarker.getHeight() / 2);
            mMap.getLayerManager().getLayers().add(mStart);
            // The red marker marks the client's destination, loaded the same way by API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myMarker = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.markerp_red, null));
            } else {
                myMarker = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(this, R.drawable.markerp_red));
            }
            mStop = new Marker(new LatLong(mDestination.latitude, mDestination.longitude), myMarker, 0, -myMarker.getHeight() / 2);
            mMap.getLayerManager().getLayers().add(mStop);
        } catch (Exception e) {
            Log.d("melsarel", "Eroare Add matkers: " + e.getMessage());
        }
    }

    void loadGraphStorage() {
        // Loading runs off the UI thread. The graph folder is the external storage path joined
        // with the map_directory string.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GraphHopper tmpHopp = new GraphHopper().forMobile();
                    tmpHopp.load(Environment.getExternalStorageDirectory().getPath() + "/"+getResources().getString(R.string.map_directory));
                    // hopper is assigned only after load returns, so calcPath never routes on a
                    // half-loaded graph. On failure it stays null.
                    hopper = tmpHopp;
                    finishPrepare();
                } catch (Exception e) {
                    Log.e("melsarel", "Eroare Load Graph:" + e.getMessage());
                }
            }
        });
    }

    private void finishPrepare() {
        prepareInProgress = false;
    }

    boolean isGraphHopperReady() {
        // True only once hopper is set. Both remaining branches return false.
        if (hopper != null)
            return true;
        if (prepareInProgress)
            return false;
        return false;
    }

    public void calcPath(final double fromLat, final double fromLon,
                         final double toLat, final double toLon) {
        new AsyncTask<Void, Void, PathWrapper>() {
            float time;
            @Override
            protected PathWrapper doInBackground(Void... v) {
                try { StopWatch stopWatch = new StopWatch().start();
                         // Bidirectional Dijkstra without turn instructions, since only the
                         // route's points are drawn.
                         GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("dijkstrabi");
                         req.getHints().put("instructions", "false");
                         GHResponse resp = hopper.route(req);
                         time = stopWatch.stop().getSeconds();
                    // Any exception, including routing before the graph has loaded, ends in the
                    // catch and returns null.
                    return resp.getBest();
                }catch (Exception e){
                    Log.e("melsarel", "ShowCommand calcPath1 Error: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(PathWrapper p) {
                try {
                    // A null or failed path draws nothing, so TraseuFacut stays false and the next
                    // attempt waits out the 5 s throttle.
                    if (!p.hasErrors()) {
                        createPathLayer(p);
                    }
                } catch (Exception e) {
                    Log.e("melsarel", "ShowCommand calcPath2 Error: " + e.getMessage());
                }
            }
        }.execute();
    }

    private void createPathLayer(PathWrapper nameResponsePath) {
        ArrayList<LatLong> points = new ArrayList<LatLong>();

        // Copies every GraphHopper point into mapsforge LatLong objects for addPolyline.
        PointList tmp = nameResponsePath.getPoints();
        for (int i = 0; i < tmp.getSize(); i++) {
            points.add(new LatLong(tmp.getLatitude(i), tmp.getLongitude(i)));
        }
        clearTraseu();
        // The start marker uses current_location at drawing time, which can be newer than the
        // position the route was computed from.
        LatLng origin = new LatLng(current_location.getLatitude(), current_location.getLongitude());
        LatLng dest = new LatLng(Latitudine, Longitudine);
        addMarkers(origin, dest);
        addPolyline(points, 10);
        lastTraseu = System.currentTimeMillis();
        // A drawn route lets the next location update reroute after only 1 s.
        TraseuFacut = true;
    }

    private void OpresteMuzica()
    {
        // Each player is stopped in its own try, so a failure with one still stops the other.
        // Setting the fields to null makes repeat calls do nothing.
        try {
            if (mp_confirma_comanda != null) {//opresc sunetul ridicat
                mp_confirma_comanda.setLooping(false);
                mp_confirma_comanda.stop();
                mp_confirma_comanda.release();
                mp_confirma_comanda = null;
            }
        } catch (Exception e) {
            Log.e("melsarel", "ShowCommand OpresteMuzica1 Error: " + e.getMessage());
        }try {
            if (dispatchPlayer != null) {//opresc sunetul ridicat
                dispatchPlayer.setLooping(false);
                dispatchPlayer.stop();
                dispatchPlayer.release();
                dispatchPlayer = null;
            }
        } catch (Exception e) {Log.e("melsarel", "ShowCommand OpresteMuzica2 Error: " + e.getMessage());}
    }
    private void GetMessagesFromDispatch() {
        // Once the close button clears getMessageEnabled, dispatch broadcasts no longer fetch
        // messages.
        if (getMessageEnabled) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telephonyManager.getDeviceId();
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair("action", "getmessages"));
                params.add(new Pair("imei", imei));
                Object[] data;
                SharedPreferences prefs_link = ShowCommand.this.getSharedPreferences("USER", MODE_PRIVATE);
                String currentlinknumber = prefs_link.getString("currentlinknumber", "1");
                if (currentlinknumber.equalsIgnoreCase("1")) {
                     // The "getMessages" tag sends the answer to ShowMessageFromDispatch, unless
                     // the body is "error".
                     data = new Object[]{getString(R.string.WEB_URL1), "getMessages", params, getApplicationContext()};
                } else {
                    data = new Object[]{getString(R.string.WEB_URL2), "getMessages", params, getApplicationContext()};
                }
                new MapWebService().execute(data);
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand GetMessagesFromDispatch Error: " + e.toString());

            }
        }
    }

    public void ShowMessageFromDispatch(String result)//afisare mesaj de la dispecerat
    {
        // A body of "null", in any case, means no message. Otherwise it must be a JSON object, and
        // only one with a "mesaj" key shows anything.
        if(!result.equalsIgnoreCase("null")) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.has("mesaj")) {
                    try {
                        // Any earlier dispatch sound is stopped and released before a new one is
                        // created, so two sounds never overlap.
                        if (dispatchPlayer != null) {//opresc sunetul ridicat
                            dispatchPlayer.setLooping(false);
                            dispatchPlayer.stop();
                            dispatchPlayer.release();
                            dispatchPlayer = null;
                        }
                    } catch (Exception e) {
                        Log.e("melsarel", "ShowCommand ShowMessageFromDispatch1 Error: " + e.getMessage());
                    }
                    dispatchPlayer= MediaPlayer.create(getBaseContext(), R.raw.alarm7);
                    dispatchPlayer.setLooping(false);
                    // The player releases itself after playing once.
                    dispatchPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer _mediaPlayer) {
                            _mediaPlayer.release();
                        }
                    });
                    dispatchPlayer.setVolume(1.0f, 1.0f);
                    dispatchPlayer.start();
                    myMessageFromDisp = jo.getString("mesaj");
                    // The message is stored in a field so the Runnable can read it, and the alert
                    // with a close button is built on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder mes = new AlertDialog.Builder(ShowCommand.this);
                            mes.setTitle(getResources().getString(R.string.MessageFromDispatch));
                            mes.setMessage(myMessageFromDisp);
                            mes.setCancelable(true);
                            mes.setNegativeButton(getResources().getString(R.string.Close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = mes.create();
                            alert.show();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("melsarel", "ShowCommand ShowMessageFromDispatch2 Error: " + e.toString());
            }
        }
    }
}
