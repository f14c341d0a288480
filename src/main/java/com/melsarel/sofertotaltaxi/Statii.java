/*
 * Shows a list of stations fetched from the server for this device. onCreate picks the server URL
 * from currentlinknumber and loads the list at once. The refresh button reloads it at most once
 * per 10 seconds, counted across instances through a static time stamp. Each load sends a
 * preia_statii request whose reply MapWebService passes to Run, which fills the list view through
 * StatiiListAdapter; an error shows a no-connection alert instead.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Statii extends Activity {
    String WEB_SERVICE_URL;
    /**
     * Time of the last button refresh in milliseconds. Being static, it keeps the 10-second limit
     * when the screen is reopened; 0 lets the next click through.
     */
    public static long lastRunStatii = 0;

    /**
     * Sends action preia_statii with the device id. The reply comes back under the Statii tag.
     */
    private void RefreshList() {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without permission. That is caught, and the
            // list is not loaded: the alert of a failed request shows instead.
            String imei_str = telephonyManager.getDeviceId();
            List<Pair<String, String>> nameValuePairs;
            nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new Pair<>("action", "preia_statii"));
            nameValuePairs.add(new Pair<>("imei", imei_str));
            new MapWebService().execute(WEB_SERVICE_URL, "Statii", nameValuePairs, getApplicationContext());
        } catch (Exception e) {
            Log.e("melsarel Error: ",
                    "Statii RefreshList ERROR: "
                            + e.getMessage());
            new MapWebService().MyPostExecute(new String[]{"Statii", "error"});
        }
    }

    @Override
    protected void onResume() {
        // The URL is chosen again on each resume, so a link changed while the screen was hidden is
        // used by the next refresh.
        super.onResume();

        SharedPreferences prefs = this.getSharedPreferences(
                "USER", Context.MODE_PRIVATE);
        String mylinknumber = prefs.getString("currentlinknumber", "1");
        if (mylinknumber.equalsIgnoreCase("1")) {
            WEB_SERVICE_URL = getString(R.string.WEB_URL1);
        } else {
            WEB_SERVICE_URL = getString(R.string.WEB_URL2);
        }
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.statii);

        // The URL is chosen here as well because RefreshList runs below, before onResume.
        SharedPreferences prefs = this.getSharedPreferences(
                "USER", Context.MODE_PRIVATE);
        String mylinknumber = prefs.getString("currentlinknumber", "1");
        if (mylinknumber.equalsIgnoreCase("1")) {
            WEB_SERVICE_URL = getString(R.string.WEB_URL1);
        } else {
            WEB_SERVICE_URL = getString(R.string.WEB_URL2);
        }
        // This first load does not update lastRunStatii, so a click right after opening is allowed
        // unless a recent click was made.
        RefreshList();
        Button btnrefresh = (Button) findViewById(R.id.button1);
 
        btnrefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //refresh list
                if (System.currentTimeMillis() - lastRunStatii > 10000) {
                    //run refresh
                    lastRunStatii = System.currentTimeMillis();
                    // Example: with the last allowed click at 0 ms, a click at 4000 ms gets the
                    // alert below. A click at 11000 ms reloads and moves the window start to
                    // 11000.
                    RefreshList();
                } else {
                    //do not run refresh
                    AlertDialog.Builder builder = new AlertDialog.Builder(Statii.this);
                    builder.setTitle(Statii.this.getString(R.string.atentie));
                    builder.setMessage(Statii.this.getString(R.string.errDes));
                    builder.setCancelable(false);
                    // Cancel Button
                    builder.setPositiveButton(Statii.this.getString(R.string.continua), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // Create dialog
                    AlertDialog alert11 = builder.create();
                    // Show dialog
                    alert11.show();
                }
            }
        });
    }


    private class MapWebService extends MyWebService {
        @Override
        void MyPostExecute(String result[]) {
            // Any reply other than "error" goes to Run. An "error" reply, from the network or from
            // the catch in RefreshList, shows the no-connection alert and leaves the current list
            // in place.
            if (!result[1].equalsIgnoreCase("error")) {

                Run(result[1]);
            } else {

                //show no internet error
                runOnUiThread(new Runnable() {
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(Statii.this);
                        builder.setTitle(Statii.this.getString(R.string.atentie));
                        builder.setMessage(Statii.this.getString(R.string.NoInternetConnection));
                        builder.setCancelable(false);
                        // Cancel Button
                        builder.setPositiveButton(Statii.this.getString(R.string.continua), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        // Create dialog
                        AlertDialog alert11 = builder.create();
                        // Show dialog
                        alert11.show();
                    }
                });
            }

        }
    }

    /**
     * Each array element must be an object with nume, distanta, masini, in_statie and
     * masini_in_statie. getString turns numbers into text, and a missing key throws.
     */
    public void Run(String result) {

        try {
            // An empty array yields an empty list.
            JSONArray jsonStatii = new JSONArray(result);
            ArrayAdapter<String> sps = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1);
            ArrayList<StatiiList> arraylist = new ArrayList<>();

            for (int i = 0; i < jsonStatii.length(); i++) {

                JSONObject jsonStatie = jsonStatii.getJSONObject(i);

                sps.add(jsonStatie.getString("nume"));
                StatiiList sp1 = new StatiiList();
                sp1.setStatie(jsonStatie.getString("nume"));
                sp1.setDistanta(jsonStatie.getString("distanta"));
                sp1.setMasini(jsonStatie.getString("masini"));
                sp1.setInStatie(jsonStatie.getString("in_statie"));
                sp1.setMasiniInStatie(jsonStatie.getString("masini_in_statie"));
                arraylist.add(sp1);

            }

            StatiiListAdapter adapter;
            adapter = new StatiiListAdapter(this,
                    arraylist);

            ListView listView;
            listView = (ListView) findViewById(R.id.listView1);
            // The new adapter replaces any earlier one, so each refresh shows only the newest
            // reply.
            listView.setAdapter(adapter);
            listView.setFastScrollEnabled(true);

        } catch (Exception e) {
            Log.e("melsarel Error: ",
                    "Statii Run ERROR: "
                            + e.getMessage());
            // A parse failure closes the screen and clears the time stamp, so the next opened
            // screen can refresh at once.
            lastRunStatii = 0;
            finish();
        }

    }
}
