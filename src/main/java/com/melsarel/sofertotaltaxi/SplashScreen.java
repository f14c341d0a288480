/*
 * Runs a startup sequence on each resume. It applies the saved screen-on and brightness settings
 * and offers the Play services fix dialog when one exists. It then picks one of two server URLs at
 * random and sends it a check_link request. The reply decides which link is stored as
 * currentlinknumber, which ShowWaiting and Statii read to choose WEB_URL1 or WEB_URL2.
 * AfterCheckLink then polls Play services once a second and opens LoginActivity or
 * RegisterActivity; onPause stops that poll, and the next onResume repeats the whole sequence.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class SplashScreen extends Activity {
    /**
     * Static flag read once Play services are ready. True opens LoginActivity at once; false waits
     * two seconds and chooses by the saved indicativ.
     */
    public static boolean sintLogat = false;
    /**
     * Made once in onCreate and used on each resume to pick the link to test.
     */
    Random generator;
    boolean isGooglePlay = false;
    /**
     * Re-entry guard for a poll tick. It is set and cleared within the same UI-thread run, and
     * reset before each new poll timer.
     */
    boolean myRuleaza = false;
    TimerTask myCheckGoogle;
    Timer myCheckGoogleT;

    private String LoadPreferences(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("USER",
                MODE_PRIVATE);
        // Returns null for a missing key, which the callers check before comparing.
        return sharedPreferences.getString(key, null);
    }

    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("USER",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen instead of returning to an earlier screen.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generator = new Random();
        setContentView(R.layout.activity_splash_screen);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume checks the link again, which starts a new poll.
        if (myCheckGoogleT != null) myCheckGoogleT.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // c_lumina "1" keeps the display on. A missing key or any other value clears the flag.
        if (LoadPreferences("c_lumina") == null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (LoadPreferences("c_lumina").equalsIgnoreCase("1")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }


        if (LoadPreferences("i_lumina") != null) {
            // parseInt throws NumberFormatException for a stored value that is not an integer, and
            // onResume does not catch it.
            int brightness_percent = Integer
                    .parseInt(LoadPreferences("i_lumina"));


            // Clamped to 0..100 and scaled by 0.01: 75 gives 0.75, 150 gives 1.0, and -5 gives
            // 0.0.
            if (brightness_percent < 0) {
                brightness_percent = 0;
            }
            if (brightness_percent > 100) {
                brightness_percent = 100;
            }


            float brightness_value = 0.01f * brightness_percent;
            WindowManager.LayoutParams layoutpars = getWindow()
                    .getAttributes();

            layoutpars.screenBrightness = brightness_value;

            getWindow().setAttributes(layoutpars);
        }


        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Startup goes on even when Play services are missing. The dialog only offers the fix, and
        // the poll in AfterCheckLink waits until they report SUCCESS.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this,
                        result,
                        9000).show();
            }
        }


        String WEB_SERVICE_URL;
        // nextInt() may be negative, and Java's % keeps the sign, so this yields -2 to 4 and only
        // 4 picks link 2. For example, 7 gives 7 % 4 + 1 = 4 (link 2), while -5 gives -1 + 1 = 0
        // (link 1). Link 2 is tested for about one value in eight.
        int linknumber = generator.nextInt() % 4 + 1;
        if (linknumber == 4) {


            // linknumber records which link is being tested so the reply handler can decide which
            // one becomes current.
            SavePreferences("linknumber", "2");
            WEB_SERVICE_URL = getString(R.string.WEB_URL2);
        } else {
            SavePreferences("linknumber", "1");
            WEB_SERVICE_URL = getString(R.string.WEB_URL1);
        }
        MapWebService task = new MapWebService();

        List<Pair<String, String>> nameValuePairs;
        nameValuePairs = new ArrayList<>();
        nameValuePairs
                .add(new Pair<>("action",
                        "check_link"));

        task.execute(WEB_SERVICE_URL, "check_link", nameValuePairs,
                getApplicationContext());

    }

    private class MapWebService extends MyWebService {

        @Override
        void MyPostExecute(String result[]) {
            // Both the reply branch and the error branch end in AfterCheckLink, so startup moves
            // on whichever way the link check goes.
            if (!result[1].equalsIgnoreCase("error")) {

                if (result[0].equals("check_link")) {

                    String link_is_valid = result[1];
                    String linknumber;
                    // Example: with linknumber "2", an "ok" reply stores currentlinknumber "2" and
                    // any other text stores "1". A missing linknumber counts as "1".
                    if (link_is_valid.equalsIgnoreCase("ok")) {
                        SharedPreferences prefs = getSharedPreferences(
                                "USER", Context.MODE_PRIVATE);
                        linknumber = prefs.getString("linknumber", "1");
                        if (linknumber.equalsIgnoreCase("1")) {
                            SavePreferences("currentlinknumber", "1");
                        } else {
                            SavePreferences("currentlinknumber", "2");
                        }
                    } else {
                        SharedPreferences prefs = getSharedPreferences(
                                "USER", Context.MODE_PRIVATE);
                        linknumber = prefs.getString("linknumber", "1");
                        if (linknumber.equalsIgnoreCase("1")) {
                            SavePreferences("currentlinknumber", "2");
                        } else {
                            SavePreferences("currentlinknumber", "1");
                        }
                    }


                    //execute after check link
                    AfterCheckLink();
                }
            } else {
                // error
                if (result[0].equals("check_link")) {
                    //switch to the other link
                    String linknumber;
                    // A failed request is handled like a reply other than ok: the untested link
                    // becomes current without being checked.
                    SharedPreferences prefs = getSharedPreferences(
                            "USER", Context.MODE_PRIVATE);
                    linknumber = prefs.getString("linknumber", "1");
                    if (linknumber.equalsIgnoreCase("1")) {
                        SavePreferences("currentlinknumber", "2");
                    } else {
                        SavePreferences("currentlinknumber", "1");
                    }

                    AfterCheckLink();
                }
            }
        }
    }

    /**
     * Polls every second until Play services report SUCCESS, then navigates once for this timer.
     * onResume reaching this again replaces the timer.
     */
    private void AfterCheckLink() {

        myCheckGoogle = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    public void run() {

                        // Skips the tick while one is marked as running. Ticks run one at a time
                        // on the UI thread, and the flag is cleared again at the end of each run.
                        if (!myRuleaza) {
                            myRuleaza = true;
                            //check google play by polling every second
                            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                            int result = googleAPI.isGooglePlayServicesAvailable(SplashScreen.this);
                            // The first SUCCESS cancels this poll timer, so navigation happens
                            // once per timer.
                            if (result == ConnectionResult.SUCCESS) {
                                isGooglePlay = true;
                                try {
                                    myCheckGoogleT.cancel();
                                } catch (Exception e) {
                                    Log.e("melsarel", "SplashScreen AfterCheckLink Error: " + e.getMessage());
                                }
                                if (sintLogat) {

                                    Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                                    startActivity(i);
                                } else {

                                    // Waits 2000 ms, using only the finish callback, before
                                    // choosing the next screen.
                                    new CountDownTimer(2000, 2000) {
                                        public void onTick(long millisUntilFinished) {
                                            // not used
                                        }

                                        public void onFinish() {
                                            // A saved non-empty indicativ leads to LoginActivity.
                                            // A missing or empty one leads to RegisterActivity.
                                            if (!(LoadPreferences("indicativ")==null) && !LoadPreferences("indicativ").equals("")) {
                                                Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                                                startActivity(i);
                                            } else {
                                                Intent i = new Intent(SplashScreen.this, RegisterActivity.class);
                                                startActivity(i);
                                            }
                                        }
                                    }.start();
                                }

                            } else {
                                isGooglePlay = false;
                            }
                            myRuleaza = false;
                        }
                    }
                });
            }
        };

        // Reset so the first tick of the new timer is not skipped.
        myRuleaza = false;
        // A poll started by an earlier reply stops here, so one is left.
        if (myCheckGoogleT != null) myCheckGoogleT.cancel();
        // First tick at once, then every 1000 ms until SUCCESS or onPause.
        myCheckGoogleT = new Timer();
        myCheckGoogleT.schedule(myCheckGoogle, 0, 1000);

    }
}
