/*
 * Keeps a waiting screen up for the request given by the Id and minutes extras, and ends it in one
 * of four ways. onCreate starts two timers. The submit timer sends a get_command request every
 * second until a reply that is not "null" reaches SetSubmitedTrue. The timeout timer counts toward
 * SecondsToWaitFor and then shows the network error dialog. While the screen is resumed, a
 * broadcast makes CheckForRequest ask the server, and GetRequestInfo turns its reply into
 * ShowCommand for this device or RequestCanceled for a cancelled request or one taken by another
 * car.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Waiting screen shown while a request is pending. One timer resends the minutes every second
 * until the server accepts them. A second timer counts toward a timeout. A "com.melsarel.SHOWWAITING"
 * broadcast triggers a status check.
 */
public class ShowWaiting extends Activity {
    /**
     * Static, so it outlives this instance. initGetRequestStatus cancels whatever timer it holds
     * before making a new one, and the cancel paths set it to null.
     */
    static Timer countdown;
    Timer countdownSubmit;
    TimerTask countdownTask;
    TimerTask countdownTaskSubmit;
    /**
     * Timeout limit in seconds: the time_wait resource plus 15, for example 45 when time_wait is
     * 30.
     */
    private int SecondsToWaitFor;
    /**
     * Set only by SetSubmitedTrue. While it is false, every submit tick sends the minutes again.
     */
    public Boolean Submited = false;
    private String Id;
    private String minutes = "";
    /**
     * Device id recorded by CheckForRequest. GetRequestInfo compares it with driver_uuid to tell
     * whether the request was given to this device.
     */
    String my_imei = "";
    /**
     * Seconds counted by the timeout task, 2 per tick. It is never reset, so the count carries
     * across the timer restarts done by onResume.
     */
    Integer seconds_now = 0;
    Integer total_seconds = 0;
    String WEB_SERVICE_URL;

    /**
     * Static guard so ShowCommand is started once per waiting screen. onCreate clears it, and
     * later matching replies only finish the screen.
     */
    static boolean lansareShowCommand;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        lansareShowCommand = false;
        SavePreferences("status", "1112");
        setContentView(R.layout.show_waiting);

        // Keeps the display awake for the whole wait.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Picks the server from currentlinknumber, which SplashScreen writes after its link check.
        // Any value other than "1" selects WEB_URL2, and a missing key counts as "1".
        SharedPreferences prefs = this.getSharedPreferences(
                "USER", Context.MODE_PRIVATE);
        String mylinknumber = prefs.getString("currentlinknumber", "1");
        if (mylinknumber.equalsIgnoreCase("1")) {
            WEB_SERVICE_URL = getString(R.string.WEB_URL1);
        } else {
            WEB_SERVICE_URL = getString(R.string.WEB_URL2);
        }

        // Id and minutes are sent unchanged with every get_command request, and Id also goes with
        // every check_request4 request.
        Id = getIntent().getStringExtra("Id");
        minutes = getIntent().getStringExtra("minutes");

        // parseInt throws if the time_wait resource is not a whole number, and onCreate does not
        // catch it.
        SecondsToWaitFor = Integer.parseInt(getResources().getString(R.string.time_wait)) + 15;

        //check for request
        initSubmitMinutes();
        // onResume runs right after onCreate and calls this again, so the timer made here is
        // cancelled and replaced at once.
        initGetRequestStatus();
    }

    @Override
    public void onPause() {
        try {
            // The receiver is registered only between onResume and onPause, so check broadcasts
            // are ignored while the screen is not in front. Unregistering one that is not
            // registered throws, and that is logged.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("melsarel",
                    "ShowWaiting onPause Error: " + e.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The minutes are no longer sent once the screen is gone.
        countdownSubmit.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        SharedPreferences prefs = this.getSharedPreferences(
                "USER", Context.MODE_PRIVATE);
        String mylinknumber = prefs.getString("currentlinknumber", "1");
        if (mylinknumber.equalsIgnoreCase("1")) {
            WEB_SERVICE_URL = getString(R.string.WEB_URL1);
        } else {
            WEB_SERVICE_URL = getString(R.string.WEB_URL2);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melsarel.SHOWWAITING");
        registerReceiver(receiver, filter);

        // Each resume replaces the timeout timer. Because seconds_now is not reset, the deadline
        // still counts from the earlier ticks.
        initGetRequestStatus();
    }

    /**
     * Stores one string in the same USER preferences file that the link choice is read from.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("USER",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing mesaj extra makes equalsIgnoreCase throw on null, which is caught and
                // logged, so such broadcasts are ignored. Only check_request41, in any letter
                // case, starts a status check.
                String mesaj = intent.getStringExtra("mesaj");
                if (mesaj.equalsIgnoreCase("check_request41")) {
                    CheckForRequest();
                }

            } catch (Exception e) {
                Log.e("melsarel",
                        "ShowWaiting BroadcastReceiver Error: "
                                + e.getMessage());
            }
        }
    };

    /**
     * Left empty so the back key cannot leave the waiting screen. Only the outcomes of the wait
     * finish it.
     */
    @Override
    public void onBackPressed() {
    }

    @SuppressWarnings("unchecked")
    private void initGetRequestStatus() {
        // countdown is null on first use, or after a cancel path cleared it. Otherwise the older
        // timer is stopped so only the newest one ticks.
        if (countdown != null) {
            try {
                countdown.cancel();
            } catch (Exception e) {
                Log.e("melsarel Error: ",
                        "ShowWaiting initGetRequestStatus1 ERROR: "
                                + e.getMessage());

            }
        }
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {

                        // The check happens before the increment, so tick k sees 2k. With
                        // SecondsToWaitFor at 45, the tick that sees 46 is the first to show the
                        // error, which without restarts is about 46 seconds after start.
                        if (seconds_now > SecondsToWaitFor) {
                            try {
                                // cancel() here is the enclosing TimerTask's, since Runnable has
                                // none. It stops this task while the Timer object itself stays.
                                cancel();
                            } catch (Exception e) {
                                Log.e("melsarel Error: ",
                                        "ShowWaiting initGetRequestStatus2 ERROR: "
                                                + e.getMessage());

                            }
                            ShowNoNetError();
                        }
                        seconds_now = seconds_now + 2;

                    }
                });
            }
        };
        // First tick at once, then every 2000 ms, matching the step of 2 added to seconds_now.
        countdown = new Timer();
        countdown.schedule(countdownTask, 0, 2000);

    }

    @SuppressWarnings("unchecked")
    private void initSubmitMinutes() {


        countdownTaskSubmit = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        total_seconds = total_seconds + 1;

                        // A tick that runs after acceptance cancels the timer instead of sending.
                        // Calling cancel on an already cancelled Timer has no further effect.
                        if (Submited == true) {
                            try {
                                countdownSubmit.cancel();
                            } catch (Exception e) {
                                Log.e("melsarel",
                                        "ShowWaiting initSubmitMinutes1 Error: "
                                                + e.getMessage());

                            }
                        }

                        try {

                            // Each tick sends a fresh request, so several may be in flight before
                            // the first reply arrives. The first reply that is not "null" stops
                            // the sending.
                            if (Submited == false) {
                                // getDeviceId can throw SecurityException without the phone
                                // permission. The catch below logs it, and the next tick tries
                                // again.
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String imei_str = telephonyManager.getDeviceId();
                                List<Pair<String, String>> nameValuePairs;
                                nameValuePairs = new ArrayList<>();
                                // Sent as action get_command with imei, id and minutes. The reply
                                // comes back under the getCommands tag.
                                nameValuePairs
                                        .add(new Pair<>(
                                                "action",
                                                "get_command"));

                                nameValuePairs
                                        .add(new Pair<>(
                                                "imei",
                                                imei_str));

                                nameValuePairs
                                        .add(new Pair<>(
                                                "id",
                                                Id));

                                nameValuePairs
                                        .add(new Pair<>(
                                                "minutes", minutes));


                                new MapWebService().execute(WEB_SERVICE_URL, "getCommands",
                                        nameValuePairs,
                                        getApplicationContext());
                            }

                        } catch (Exception e) {
                            Log.e("melsarel",
                                    "ShowWaiting initSubmitMinutes2 Error: "
                                            + e.getMessage());

                        }

                    }

                });
            }
        };
        // Starts at once and repeats every 1000 ms. SetSubmitedTrue, a tick that sees Submited,
        // and onDestroy stop it.
        countdownSubmit = new Timer();
        countdownSubmit.schedule(countdownTaskSubmit, 0, 1000);

    }


    /**
     * Stops the timeout timer and opens RequestCanceled with the given indicativ and a time of
     * "0". GetRequestInfo calls it with "0" when the server reports anulata.
     */
    public void CancelRequest(String value) {


        try {
            //stop timers
            countdown.cancel();
        } catch (Exception e) {
            Log.e("melsarel", "ShowWaiting CancelRequest Error: " + e.getMessage());
        }
        // Clearing the static field makes initGetRequestStatus skip its cancel step next time.
        countdown = null;


        Intent i;
        i = new Intent(ShowWaiting.this, RequestCanceled.class);
        i.putExtra("indicativ", value);
        i.putExtra("timp", "0");
        // finish only schedules the end of this screen, so the startActivity call after it still
        // opens the next one.
        finish();
        startActivity(i);


    }

    /**
     * Used when the request went to another car. It passes that car's indicativ and estimated time
     * on to RequestCanceled.
     */
    public void CancelRequestOther(String indicativ, String timp) {


        try {
            //stop timers
            countdown.cancel();
        } catch (Exception e) {
            Log.e("melsarel", "ShowWaiting CancelRequestOther Error: " + e.getMessage());
        }
        countdown = null;


        Intent i;

        i = new Intent(ShowWaiting.this, RequestCanceled.class);
        i.putExtra("indicativ", indicativ);
        i.putExtra("timp", timp);
        finish();
        startActivity(i);
    }

    /**
     * Asks the server about request Id with action check_request4. The reply reaches
     * GetRequestInfo through the CheckRequest tag, and my_imei is filled here for that comparison.
     */
    public void CheckForRequest() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei_str = telephonyManager.getDeviceId();
            my_imei = imei_str;
            List<Pair<String, String>> nameValuePairs;
            nameValuePairs = new ArrayList<>();
            nameValuePairs
                    .add(new Pair<>(
                            "action",
                            "check_request4"));

            nameValuePairs
                    .add(new Pair<>(
                            "imei",
                            imei_str));

            nameValuePairs
                    .add(new Pair<>(
                            "id",
                            Id));

            new MapWebService().execute(WEB_SERVICE_URL, "CheckRequest", nameValuePairs, getApplicationContext());


        } catch (Exception e) {
            Log.e("melsarel", "ShowWaiting CheckForRequest Error: " + e.getMessage());
        }

    }

    /**
     * anulata cancels with indicativ "0". The literal text "null" means no decision yet, so
     * nothing changes and the timeout keeps running. Anything else is parsed as a JSON object.
     */
    public void GetRequestInfo(String mystring) {


        if (mystring.equalsIgnoreCase("anulata")) {
            CancelRequest("0");
        } else if (!mystring.equalsIgnoreCase("null")) {

            //stop timers
            try {
                // The timeout is stopped before parsing. If parsing then fails, the catch only
                // logs, and no timeout error follows until a resume restarts the timer.
                countdown.cancel();
            } catch (Exception e) {
                Log.e("melsarel", "ShowWaiting GetRequestInfo1 Error: " + e.getMessage());
            }
            try {
                JSONObject myjson = new JSONObject(
                        mystring);

                // Compared with my_imei below. A missing key throws and lands in the catch.
                String driver_uuid = myjson.getString("driver_uuid");


                //check if it is my car
                if (driver_uuid.equalsIgnoreCase(my_imei)) {


                    //stop timers
                    try {
                        countdown.cancel();
                    } catch (Exception e) {
                        Log.e("melsarel", "ShowWaiting GetRequestInfo2 Error: " + e.getMessage());
                    }

                    countdown = null;

                    // Example: two matching replies in a row open ShowCommand once, because the
                    // first sets lansareShowCommand. Both still finish this screen.
                    if (!lansareShowCommand) {
                        Intent i;

                        i = new Intent(ShowWaiting.this, ShowCommand.class);
                        // A missing key or a wrong type, such as a latitude that is not numeric,
                        // throws before the guard is set. Nothing starts, and the screen stays.
                        i.putExtra("NumeClient", myjson.getString("first_name"));
                        i.putExtra("Adresa", myjson.getString("street"));
                        i.putExtra("AdresaNr", myjson.getString("street_no"));
                        i.putExtra("Cladire", myjson.getString("building"));
                        i.putExtra("Detalii", myjson.getString("details"));
                        i.putExtra("Latitudine", myjson.getDouble("latitude"));
                        i.putExtra("Longitudine", myjson.getDouble("longitude"));

                        i.putExtra("ETA", myjson.getInt("car_estimated_time"));
                        i.putExtra("Id", myjson.getString("id"));
                        i.putExtra("comanda_pasata", myjson.getString("comanda_refuzata"));
                        i.putExtra("from_web", myjson.getString("from_web"));

                        // Set once every field was read, so a later complete reply still opens it.
                        lansareShowCommand = true;
                        startActivity(i);

                    }

                    // Runs for every matching reply, whether or not this reply started
                    // ShowCommand.
                    finish();
                } else {
                    //the request went to another car
                    String s_indicativ = myjson.getString("indicativ");
                    // The estimated time is read as text here, while the matching branch reads it
                    // with getInt.
                    String s_timp = myjson.getString("car_estimated_time");


                    CancelRequestOther(s_indicativ, s_timp);

                }


            } catch (Exception e) {
                Log.e("melsarel", "ShowWaiting GetRequestInfo3 Error: " + e.getMessage());
            }

        }


    }


    /**
     * Any reply text other than "null" counts as acceptance. A "null" reply leaves the submit
     * timer resending.
     */
    public void SetSubmitedTrue(String mystring) {


        if (!mystring.equalsIgnoreCase("null")) {

            Submited = true;
            // Cancelling the timer stops its later runs and its thread. Submited also blocks a
            // tick that is already queued.
            try {
                //stop timer
                countdownSubmit.cancel();
            } catch (Exception e) {
                Log.e("melsarel", "ShowWaiting SetSubmitedTrue Error: " + e.getMessage());
            }
        }


    }


    /**
     * Can be reached from the timeout task. The OK button cancels the timeout task and opens
     * RequestCanceled with indicativ net_err and time "0".
     */
    public void ShowNoNetError() {
        runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        ShowWaiting.this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.NoInternetConnection2));
                alertDialogBuilder.setTitle(getResources().getString(R.string.Error));

                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();

                        //cancel countdown task
                        try {
                            countdownTask.cancel();
                        } catch (Exception e) {
                            Log.e("melsarel", "ShowWaiting ShowNoNetError Error: " + e.getMessage());
                        }

                        //go to the canceled request screen

                        Intent i;
                        i = new Intent(ShowWaiting.this, RequestCanceled.class);
                        i.putExtra("indicativ", "net_err");
                        i.putExtra("timp", "0");
                        finish();
                        startActivity(i);


                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();


            }
        });
    }


    /**
     * Routes each finished request by result[0], compared against the tags passed to execute, with
     * result[1] as the reply body. A body of "error", in any case, is dropped, so the submit timer
     * keeps resending and the timeout keeps counting.
     */
    private class MapWebService extends MyWebService {

        @Override
        void MyPostExecute(String result[]) {
            if (!result[1].equalsIgnoreCase("error")) {
 
                switch (result[0]) {
                    case "CheckRequest":
                        GetRequestInfo(result[1]);
                        break;
                    case "getCommands":

                        // Idlast is set to "0" on every getCommands reply, even a "null" one that
                        // does not mark acceptance.
                        SavePreferences("Idlast", "0");
                        SetSubmitedTrue(result[1]);
                        break;
                    case "Cancel":
                        CancelRequest(result[1]);
                        break;

                }
            }
        }
    }



}
