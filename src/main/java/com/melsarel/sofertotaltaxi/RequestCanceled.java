/*
 * Shows a short notice about how an order ended, chosen from the indicativ and timp Intent extras.
 * It plays the alarm3 sound once and finishes itself after two seconds. On creation it stores
 * status "1110" and Idlast "0" in the USER preferences. Back is ignored, and onPause stops and
 * releases the sound player.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class RequestCanceled extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_canceled);

        SavePreferences("status","1110");

        // The extra named indicativ carries the outcome, and timp carries the minutes. The text
        // "null" means refused, "0" canceled, "timp_trecut" sent to dispatch, "y" refused by the
        // driver and "net_err" a connection problem. Any other value is shown as the call sign
        // that took the order; for example, "12" with timp "5" shows "Comanda preluata de
        // indicativul 12 in 5 minute".
        String status = getIntent().getStringExtra("indicativ");
        String timp = getIntent().getStringExtra("timp");
        TextView tv = (TextView)findViewById(R.id.Static_Text1);
        if (!status.equalsIgnoreCase("null")) {
            if (status.equalsIgnoreCase("0")) {
                tv.setText(getResources().getString(R.string.OrderCanceled));
                tv.setTextSize(24);
            } else if (status.equalsIgnoreCase("timp_trecut")) {
                tv.setText(getResources().getString(R.string.OrderSentToDispatch));
            } else if (status.equalsIgnoreCase("y")) {
                tv.setText(getResources().getString(R.string.OrderRefusedByDriver));
            } else if (status.equalsIgnoreCase("net_err")) {
                tv.setText("Din pacate conexiunea ta nu este functionala.");
            } else {
                tv.setText("Comanda preluata de indicativul " + status + " in " + timp + " minute");
            }
        }else {
            tv.setText(getResources().getString(R.string.OrderRefused));
            tv.setTextSize(24);
        }

        try {
            // Stops and releases any existing player before a new one is created.
            if(this.alarmPlayer !=null){
                this.alarmPlayer.setLooping(false);
                this.alarmPlayer.stop();
                this.alarmPlayer.release();
                this.alarmPlayer =null;
            }
        } catch (Exception e) {
            Log.e("taxiapp Error: ","RequestCanceled onCreate ERROR: "+e.getMessage());
        }
        this.alarmPlayer = MediaPlayer.create(this, R.raw.alarm3);
        this.alarmPlayer.setLooping(false);
        // After a single play, the player releases itself.
        this.alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){@Override
        public void onCompletion(MediaPlayer mp){
            mp.release();
        }});
        this.alarmPlayer.start();

        // The Handler is created on the main thread, so finish runs there 2000 ms later, whether
        // or not the sound has ended.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 2000);

        SavePreferences("Idlast", "0");
    }

    MediaPlayer alarmPlayer=null;


    private void SavePreferences(String key, String value) {

        SharedPreferences sharedPreferences = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing, so the notice closes only through the delayed finish.
        return;
    }

    @Override
    protected void onPause() {

        // Stops the sound when the activity leaves the screen before playback ends.
        try {
            if(this.alarmPlayer !=null){
                this.alarmPlayer.setLooping(false);
                this.alarmPlayer.stop();
                this.alarmPlayer.release();
                this.alarmPlayer =null;
            }
        } catch (Exception e) {
            Log.e("taxiapp Error: ","RequestCanceled onPause ERROR: "+e.getMessage());
        }

        super.onPause();
    }
}
