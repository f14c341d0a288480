/*
 * Sends the problem text typed by the user, together with the device ID, to a web service and
 * confirms delivery. A java.util.Timer ticks every 3 s on the UI thread. The first tick shows a
 * sending dialog and posts the request through MapWebService. Later ticks close that dialog once
 * received is true; at tick six they give up and show a no-connection dialog, whose Retry starts
 * the cycle again. A reply other than "error" reaches DoSomething, which stops the timer and shows
 * a confirmation that closes the activity. received, sended and the dialogGlobal/dialogGlobalShow
 * pair are shared by the timer ticks and the reply handler.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReportAProblem extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is inflated and the listener attached on every resume, not once in onCreate.
        setContentView(R.layout.activity_report_problem);
        // relativeLayout1 acts as the send button.
        findViewById(R.id.relativeLayout1).setOnClickListener(buttonSend);
    }

    private final View.OnClickListener buttonSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EditText editText1=(EditText)findViewById(R.id.my_textmesaj);

            // The text is trimmed first, so a whitespace-only message gets the NoProblem error
            // instead of being sent.
            if((editText1.getText().toString().trim()).equalsIgnoreCase("")){

                AlertDialog.Builder dialogDecision_err = new AlertDialog.Builder(ReportAProblem.this);
                dialogDecision_err.setMessage(getResources().getString(R.string.NoProblem));
                dialogDecision_err.setTitle(getResources().getString(R.string.Error));
                dialogDecision_err.setNegativeButton(getResources().getString(R.string.Close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = dialogDecision_err.create();
                alert.show();
            }else{
                TryConnection();
            }
        }
    };

    /**
     * TotalTicks counts timer ticks in the current attempt, received marks that a reply arrived,
     * and sended ensures the request is posted only once per TryConnection.
     */
    Integer TotalTicks = 0;
    Boolean received = false;
    Boolean sended = false;

    /**
     * Marks the reply as received, stops the timer and closes the progress dialog, then confirms.
     * OK closes the activity.
     */
    public void DoSomething(final String jsonResult) {
        received=true;
        // Cancelling stops any further ticks; a tick that is already queued still sees received
        // and closes the dialog.
        try{countdownTimer.cancel();}catch(Exception e){
            Log.e("taxiapp Error: ", "ReportAProblem DoSomething ERROR: "+e.getMessage());
        }
        runOnUiThread(new Runnable(){
            public void run(){
                // The progress dialog is closed and the confirmation shown on the UI thread;
                // confirming with OK finishes the activity.
                if(dialogGlobalShow) dialogGlobal.dismiss();
                dialogGlobalShow=false;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportAProblem.this);
                alertDialog.setMessage(getResources().getString(R.string.YourReportHasBeenSent));
                alertDialog.setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                alertDialog.create().show();
            }});
    }

    /**
     * Retry runs TryConnection again with a fresh Timer; Close only dismisses the dialog and
     * leaves the typed report on screen.
     */
    public void ShowNetError() {
        try{
            runOnUiThread(new Runnable(){
                public void run(){
                    AlertDialog.Builder dialogDecision_err = new AlertDialog.Builder(ReportAProblem.this);
                    dialogDecision_err.setMessage(getResources().getString(R.string.NoInternetConnection));
                    dialogDecision_err.setTitle(getResources().getString(R.string.Error));
                    dialogDecision_err.setPositiveButton(getResources().getString(R.string.Retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    TryConnection();
                                }
                            });
                    dialogDecision_err.setNegativeButton(getResources().getString(R.string.Close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = dialogDecision_err.create();
                    alert.show();
                }
            });
        }catch (Exception e){
            Log.e("taxiapp Error: ", "ReportAProblem ShowNetError ERROR: "+e.getMessage());
        }
    }

    /**
     * A new Timer and task are created on each TryConnection call, replacing the previous ones.
     */
    Timer countdownTimer;
    TimerTask countdownTimerTask ;
    ProgressDialog dialogGlobal;
    Boolean dialogGlobalShow=false;

    public void TryConnection() {

        // Resets all three flags, so a Retry goes through the same send-then-wait cycle from tick
        // one.
        TotalTicks = 0;
        received= false;
        sended = false;

        countdownTimerTask = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Tick n runs about (n-1)*3 s after the start.
                        TotalTicks++;

                        // Tick six, about 15 s after the start, gives up: it stops the timer,
                        // closes the sending dialog and offers a retry.
                        if (TotalTicks > 5) {
                            try {
                                // Cancelling the Timer also ends its thread.
                                countdownTimer.cancel();
                            }catch (Exception e){
                                Log.e("taxiapp Error: ", "ReportAProblem TryConnection1 ERROR: "+e.getMessage());
                            }
                            if(dialogGlobalShow) dialogGlobal.dismiss();
                            dialogGlobalShow=false;
                            ShowNetError();
                        }
                        // Once the reply has arrived, the next tick also stops the timer and
                        // closes the dialog, in case DoSomething ran before the dialog was
                        // tracked.
                        if (received) {
                            try {
                                countdownTimer.cancel();
                            }catch (Exception e){
                                Log.e("taxiapp Error: ", "ReportAProblem TryConnection2 ERROR: "+e.getMessage());
                            }
                            if(dialogGlobalShow) dialogGlobal.dismiss();
                            dialogGlobalShow=false;
                        }

                        // Only the first tick of an attempt gets here with both flags false; it
                        // opens the sending dialog and posts the request.
                        if ((!received)&&(!sended)) {
                            sended = true;
                            try {
                                if (dialogGlobalShow) {
                                    dialogGlobal.dismiss();
                                }
                                // Any earlier progress dialog is closed first, so only one sending
                                // dialog is open.
                                dialogGlobal = ProgressDialog.show(ReportAProblem.this, "", getResources().getString(R.string.SendingMess), true);
                                dialogGlobal.show();
                                dialogGlobalShow=true;

                                EditText editText1=(EditText)findViewById(R.id.my_textmesaj);
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String imei=telephonyManager.getDeviceId();

                                List<Pair<String, String>> params_list2 = new ArrayList<Pair<String, String>>();
                                params_list2.add(new Pair<String, String>("action", "report_a_problem"));
                                params_list2.add(new Pair<String, String>("imei", imei));
                                params_list2.add(new Pair<String, String>("problema", editText1.getText().toString()));

                                MapWebService sendReport = new MapWebService();

                                SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
                                String currentlinknumber = pref.getString("currentlinknumber", "1");

                                // Same link choice as elsewhere: a stored or default "1" selects
                                // WEB_URL1, and any other value selects WEB_URL2.
                                if (currentlinknumber.equalsIgnoreCase("1")) {
                                    sendReport.execute(getString(R.string.WEB_URL1), "SendMessage", params_list2,getApplicationContext());
                                } else {
                                    sendReport.execute(getString(R.string.WEB_URL2), "SendMessage", params_list2,getApplicationContext());
                                }
                            }catch (Exception e){
                                // When the send fails here, sended stays true, so no resend
                                // happens; the dialog stays open until tick six shows the
                                // no-connection dialog.
                                Log.e("taxiapp Error: ", "ReportAProblem TryConnection3 ERROR: "+e.getMessage());
                            }
                        }

                    }
                });
            }
        };

        countdownTimer = new Timer();
        // A delay of 0 makes the first tick, and so the send, happen at once; later ticks follow
        // every 3000 ms.
        countdownTimer.schedule(countdownTimerTask, 0, 3000);
    }

    private class MapWebService extends MyWebService{
        void MyPostExecute(String[] result){

            if (!result[1].equalsIgnoreCase("error")) {
                DoSomething(result[1]);
            } else {
                // Setting the counter to 5 means the next tick raises it to 6 and gives up within
                // about 3 s, instead of waiting the full 15 s.
                TotalTicks = 5;
            }
        }
    }
}
