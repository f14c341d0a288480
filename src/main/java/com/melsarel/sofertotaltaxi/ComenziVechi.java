/*
 * Fetches the driver's past orders from one of two server addresses and shows them in listView1.
 * onCreate builds the form and starts MapWebService. Its MyPostExecute sends a good reply to Run
 * and any failure to an alert. If the device id cannot be read, the failure path is entered
 * directly without a request. Run either fills the list or closes the screen.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the driver's old orders from the server, the won ones and the lost ones.
 */
public class ComenziVechi extends Activity {
    /**
     * Time in ms of the last start from Map, allowing one per 10 s.
     */
    public static long lastRunComenzi = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comenzi_vechi);

        SharedPreferences prefs = getSharedPreferences("USER", Context.MODE_PRIVATE);
        // A missing "currentlinknumber" defaults to "1". Any casing of "1" selects WEB_URL1, and
        // every other value selects WEB_URL2; for example, "2" selects WEB_URL2.
        String url = prefs.getString("currentlinknumber", "1").equalsIgnoreCase("1")
                ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new Pair<>("action", "comenzi_vechi"));
            nameValuePairs.add(new Pair<>("imei", telephonyManager.getDeviceId()));
            // The tag "ComenziVechi" goes out beside the URL and form. The catch below builds the
            // same two-element shape, tag then "error", so both paths end in MyPostExecute.
            new MapWebService().execute(url, "ComenziVechi", nameValuePairs, getApplicationContext());
        } catch (Exception e) {
            Log.e("melsarel Error: ", "ComenziVechi onCreate ERROR: " + e.getMessage());
            // Without a device id nothing is sent: the alert of a failed request shows.
            new MapWebService().MyPostExecute(new String[]{"ComenziVechi", "error"});
        }
    }

    private class MapWebService extends MyWebService {
        @Override
        void MyPostExecute(String result[]) {
            // The second element is read as the reply text, unless it equals "error" in any case.
            // A reply whose whole body is that word therefore also shows the alert.
            if (!result[1].equalsIgnoreCase("error")) {
                Run(result[1]);
            } else {
                // The dialog is built on the activity rather than the application context, because
                // a dialog window needs an activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(ComenziVechi.this);
                builder.setTitle(getString(R.string.atentie));
                builder.setMessage(getString(R.string.NoInternetConnection));
                // The alert cannot be cancelled, so only the Continua button closes it. The screen
                // then stays open with an empty list.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.continua), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Expects a JSON array of objects with data, adresa, castigator_indicativ, castigator_distanta,
     * castigator_tip, eu_distanta, eu_tip and am_castigat. A reply that does not parse closes the
     * screen.
     */
    public void Run(String result) {
        try {
            // The reply must be a JSON array, or the constructor throws. Every field is read with
            // getString, so one object missing any of the eight keys throws too, and the whole
            // list is dropped through finish(). A reply of "[]" binds an empty adapter, and the
            // screen stays open.
            JSONArray comenzi = new JSONArray(result);
            ArrayList<PromotiiList> arraylist = new ArrayList<>();
            for (int i = 0; i < comenzi.length(); i++) {
                JSONObject c = comenzi.getJSONObject(i);
                arraylist.add(new PromotiiList(c.getString("data"), c.getString("adresa"),
                        c.getString("castigator_indicativ"), c.getString("castigator_distanta"),
                        c.getString("castigator_tip"), c.getString("eu_distanta"), c.getString("eu_tip"),
                        c.getString("am_castigat")));
            }
            ((ListView) findViewById(R.id.listView1)).setAdapter(new PromotiiListAdapter(this, arraylist));
        } catch (Exception e) {
            Log.e("melsarel Error: ", "ComenziVechi Run ERROR: " + e.getMessage());
            finish();
        }
    }
}
