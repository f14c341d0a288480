/*
 * Presents one order offer and ends in exactly one of three ways: Accept starts ShowWaiting,
 * Refuse calls Cancel, and the posted timeout calls Cancel. Each path first removes the pending
 * timeout, so the offer is never answered twice. onCreate writes status "1111" to the "USER"
 * preferences and fills the views from the intent extras. The broadcast receiver is attached only
 * between onResume and onPause.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Offer of a new order, opened by Map. Accept goes on to ShowWaiting, refuse or no answer within
 * R.string.time_wait seconds to RequestCanceled. While shown it listens for "com.melsarel.SHOWREQUEST"
 * to update the number of orders waiting.
 */
public class ShowRequest extends Activity {
    /**
     * The Handler is created with the activity on the main thread, so the timeout runs there as
     * well.
     */
    private final Handler timeoutHandler = new Handler();
    private final Runnable timeout = new Runnable() {
        public void run() {
            // The timeout passes "timp_trecut" as indicativ, while Refuse passes "y", so
            // RequestCanceled receives a different value for each case.
            Cancel("timp_trecut");
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast with no "mesaj" extra throws a NullPointerException here. It is
                // caught and logged. Broadcasts with other "mesaj" values are ignored.
                if (intent.getStringExtra("mesaj").equalsIgnoreCase("check_other")) {
                    ShowTotCmd(intent.getStringExtra("tot_cmd"));
                }
            } catch (Exception e) {
                Log.e("melsarel", "ShowRequest BroadcastReceiver Error: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_request);
        SavePreferences("status", "1111");

        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.numeClient)).setText(intent.getStringExtra("NumeClient"));
        String adresa = intent.getStringExtra("Adresa") + " " + intent.getStringExtra("AdresaNr");
        // Cladire and Detalii are appended only when present and non-empty. For example, Adresa
        // "X", AdresaNr "5", Cladire "B2" and an empty Detalii give "X 5, bloc B2".
        if (intent.getStringExtra("Cladire") != null && intent.getStringExtra("Cladire").length() > 0) {
            adresa += ", bloc " + intent.getStringExtra("Cladire");
        }
        if (intent.getStringExtra("Detalii") != null && intent.getStringExtra("Detalii").length() > 0) {
            adresa += ", " + intent.getStringExtra("Detalii");
        }
        ((TextView) findViewById(R.id.adresa)).setText(adresa);
        ((TextView) findViewById(R.id.distanta)).setText("Distanta: " + intent.getStringExtra("Distanta") + " km");
        ((TextView) findViewById(R.id.timp)).setText("Timp: " + intent.getStringExtra("Timp") + " minute");
        // The count first comes from the TotCmd extra and is later replaced by the tot_cmd of each
        // "check_other" broadcast.
        ShowTotCmd(intent.getStringExtra("TotCmd"));

        findViewById(R.id.buttonAccepta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timeout is removed first so that it cannot start RequestCanceled after the
                // offer was accepted.
                timeoutHandler.removeCallbacks(timeout);
                Intent i = new Intent(ShowRequest.this, ShowWaiting.class);
                i.putExtra("Id", intent.getStringExtra("Id"));
                // The Timp extra is passed on unchanged under the key "minutes".
                i.putExtra("minutes", intent.getStringExtra("Timp"));
                startActivity(i);
                finish();
            }
        });
        findViewById(R.id.buttonRefuza).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cancel("y");
            }
        });
        // time_wait is read as whole seconds, so "30" posts the timeout 30000 ms ahead. The 1000L
        // keeps the product in long.
        timeoutHandler.postDelayed(timeout, Integer.parseInt(getString(R.string.time_wait)) * 1000L);
    }

    private void ShowTotCmd(String totCmd) {
        ((TextView) findViewById(R.id.totCmd)).setText("Comenzi in asteptare: " + totCmd);
    }

    /**
     * Shared by Refuse and the timeout. Removing the callback when the timeout itself calls this
     * does nothing.
     */
    private void Cancel(String indicativ) {
        timeoutHandler.removeCallbacks(timeout);
        Intent i = new Intent(ShowRequest.this, RequestCanceled.class);
        i.putExtra("indicativ", indicativ);
        // Both ways out through Cancel send "timp" as "0".
        i.putExtra("timp", "0");
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melsarel.SHOWREQUEST");
        // The receiver is registered here and unregistered in onPause, so the count updates only
        // while the offer is on screen.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered. The catch keeps onPause
            // going so super.onPause still runs.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("melsarel", "ShowRequest onPause Error: " + e.getMessage());
        }
        super.onPause();
    }

    /**
     * Back does nothing; the offer is answered with a button or by the timeout.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * apply updates the in-memory value at once and writes it to disk in the background.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("USER", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
