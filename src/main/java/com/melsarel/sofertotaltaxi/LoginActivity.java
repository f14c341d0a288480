package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Entry after registration. The first time in a session it marks the driver free (status 1110),
 * then it opens Map and closes itself.
 */
public class LoginActivity extends Activity {
    /**
     * Static, so the value persists across instances. Map.StartInchide sets it back to false.
     */
    public static boolean sintLogat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!sintLogat) {
            // A "0" left by the last close must not survive into a new session.
            SharedPreferences.Editor editor = getSharedPreferences("USER", MODE_PRIVATE).edit();
            editor.putString("status", "1110");
            editor.apply();
        }
        sintLogat = true;
        SplashScreen.sintLogat = true;
        startActivity(new Intent(this, Map.class));
        finish();
    }
}
