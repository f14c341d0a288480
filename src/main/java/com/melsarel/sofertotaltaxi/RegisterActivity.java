/*
 * Registers the text from the indicativ field with a web service, then passes the user on to
 * LoginActivity. attemptLogin checks the field is not empty. TryConnection2 shows a loading dialog
 * and, on API 23 and later, gets READ_PHONE_STATE first. MyRegister then stores the value and
 * posts it with the device ID through MapWebService. The reply returns in MyPostExecute: "error"
 * opens the no-connection dialog, "0" opens a wrong-login alert, and any other reply starts
 * LoginActivity. onCreate and onResume both forward to LoginActivity when a non-empty indicativ is
 * already stored. WEB_SERVICE_URL is only set when onResume does not forward.
 */
package com.melsarel.sofertotaltaxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends Activity {
    /**
     * Key of the Intent extra whose value prefills the indicativ field; when the extra is missing,
     * getStringExtra gives null and the field starts empty.
     */
    public final String EXTRA_EMAIL =
            "com.example.android.authenticatordemo.extra.EMAIL";

    /**
     * Starts as the Intent's value and is replaced by the field's current text each time
     * attemptLogin runs.
     */
    private String mIndicativ;

    private EditText mIndicativView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        final Intent intent = getIntent();
        mIndicativ = intent.getStringExtra(EXTRA_EMAIL);

        mIndicativView = (EditText) findViewById(R.id.register_indicativ);
        mIndicativView.setText(mIndicativ);

        findViewById(R.id.sign_in_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptLogin();
                    }
                });

        //Dialog 2
        noNetDialogBuilder = new AlertDialog.Builder(this);
        // The builder is kept in a field so ShowNetError2 can create a new dialog from it on every
        // network failure.
        noNetDialogBuilder.setMessage(getResources().getString(R.string.NoInternetConnection));
        noNetDialogBuilder.setTitle(getResources().getString(R.string.Error));
        // Retry closes this dialog and runs the whole sequence again from TryConnection2: loading
        // dialog, permission check, then request.
        noNetDialogBuilder.setPositiveButton(getResources().getString(R.string.Retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        TryConnection2();
                    }
                });
        noNetDialogBuilder.setNegativeButton(getResources().getString(R.string.CloseApp),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Close app launches the home screen instead of finishing, the same as the
                        // Back key does in onBackPressed.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                });
        // A non-empty indicativ saved by an earlier MyRegister skips registration; this activity
        // stays on the back stack beneath LoginActivity.
        if (doLoadPreferences("indicativ") != null) {
            if (!doLoadPreferences("indicativ").equals("")) {
                startActivity(new Intent(this, LoginActivity.class));
            } 
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    /**
     * Only emptiness is checked, so whitespace-only text such as " " passes and is sent as it is.
     */
    public void attemptLogin() {
        // Reset errors.
        mIndicativView.setError(null);

        // Store values at the time of the login attempt.
        String errorStr= getString(R.string.error_field_required);
        // The required-field message is wrapped in a red span, and setError shows it in that
        // colour.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorStr);
        ssbuilder.setSpan(fgcspan, 0, errorStr.length(), 0);
        mIndicativ = mIndicativView.getText().toString();

        // cancel and focusView record the first invalid field, so that focus goes there instead of
        // a request being sent.
        boolean cancel = false;
        View focusView = null;


        // Check that the call sign was entered.
        if (TextUtils.isEmpty(mIndicativ)) {
            mIndicativView.setError(ssbuilder);
            focusView = mIndicativView;
            cancel = true;
        }
    
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            TryConnection2();
        }
    }

    /**
     * super is not called, so Back never finishes this activity; it only brings up the home
     * screen.
     */
    public void onBackPressed(){
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    //Dialog & Internet
    String WEB_SERVICE_URL; 

    /**
     * The loading dialog opens first, so every later path must close it: the reply in DoLogin, an
     * error in MyRegister or MyPostExecute, or a permission refusal.
     */
    public void TryConnection2() {
        initializeDialog();

        TotalTicks2 = 0;
        received2= false;

        // Runtime permissions apply from API 23, the first level above LOLLIPOP_MR1; older
        // versions grant READ_PHONE_STATE at install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (
                    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    ) {
                // 999 must match the case in onRequestPermissionsResult. Only a grant there leads
                // on to MyRegister; a refusal closes the loading dialog.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE
                }, 999);
            }else
                MyRegister();
        }else
            MyRegister();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 999 from TryConnection2 is handled; any other code falls through with
        // no effect.
        switch (requestCode) {
            case 999:
                // An empty grantResults, which Android gives when the request is interrupted, is
                // treated the same as a refusal.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    MyRegister();
                } else {
                    // Refused: no request is sent, so the loading dialog closes.
                    if (dialogGlobalShow) dialogGlobal.dismiss();
                    dialogGlobalShow=false;
                }
        }
    }

    /**
     * Runs only after TryConnection2 has opened the loading dialog and, where needed, the
     * permission has been granted.
     */
    private void MyRegister(){
        try {
            EditText indicativ2=(EditText)findViewById(R.id.register_indicativ);
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // getDeviceId needs READ_PHONE_STATE; if it throws, the catch below shows the
            // no-connection dialog.
            String imei=telephonyManager.getDeviceId();

            // The value is stored before any reply arrives, whatever that reply turns out to be.
            SavePreferences("indicativ",indicativ2.getText().toString());

            MapWebService request = new MapWebService();
            List<Pair<String, String>> params_list = new ArrayList<Pair<String, String>>();
            params_list.add(new Pair<String, String>("action", "register"));
            params_list.add(new Pair<String, String>("imei", imei));
            params_list.add(new Pair<String, String>("username",indicativ2.getText().toString()));
            // The reply is handled in MapWebService.MyPostExecute below, which passes it to
            // DoLogin or ShowNetError2.
            request.execute(WEB_SERVICE_URL, "DoLogin", params_list,getApplicationContext());
        }catch (Exception e){
            // No request was sent: the loading dialog closes and the no-connection dialog offers
            // a retry.
            Log.e("taxiapp Error: ","RegisterActivity MyRegister ERROR: "+e.getMessage());
            ShowNetError2();
        }
    }
    AlertDialog.Builder noNetDialogBuilder;
    AlertDialog noNetDialog;

    Integer TotalTicks2 = 0;
    Boolean received2 = false;
     

    /**
     * Becomes true after the first no-connection dialog; from then on, the previous dialog is
     * cancelled before a new one opens, so only one is shown at a time.
     */
    Boolean showNoNet2 = false;
    /**
     * True while dialogGlobal is on screen; it is checked before dismissing and cleared after each
     * close.
     */
    Boolean dialogGlobalShow=false;
    ProgressDialog dialogGlobal;

    /**
     * Uses two separate try blocks so that a failure while closing the loading dialog does not
     * stop the error dialog from appearing.
     */
    public void ShowNetError2() {
        try{
            dialogGlobal.dismiss();
            dialogGlobalShow=false;
        }catch(Exception e){
            Log.e("taxiapp Error: ", "RegisterActivity ShowNetError2_1 ERROR: "+e.getMessage());
        }
        try {
            if (showNoNet2) noNetDialog.cancel();
            showNoNet2 = true;

            noNetDialog = noNetDialogBuilder.create();
            noNetDialog.show();
        }catch(Exception e){
            Log.e("taxiapp Error: ", "RegisterActivity ShowNetError2_2 ERROR: "+e.getMessage());
        }
    }

    protected void onResume(){
        super.onResume();

        // A missing c_lumina value or "1" keeps the screen on; any other value clears the flag.
        if(doLoadPreferences("c_lumina")==null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else if(doLoadPreferences("c_lumina").equalsIgnoreCase("1")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if(doLoadPreferences("i_lumina")!=null) {
            // The stored percentage is clamped to 0..100 and scaled to a 0..1 window brightness.
            // For example, "150" becomes 100 and then 1.0f, and "40" becomes 0.4f.
            int percent = Integer.parseInt(doLoadPreferences("i_lumina"));
            if (percent < 0) percent = 0;
            if (percent > 100) percent = 100;

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = percent * 0.01f;
            getWindow().setAttributes(lp);
        }
        // Same forwarding rule as in onCreate; when it forwards, WEB_SERVICE_URL is not set in
        // this pass.
        if (doLoadPreferences("indicativ") != null && !doLoadPreferences("indicativ").equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
            // With no stored currentlinknumber, the default "1" selects WEB_URL1; any other value
            // selects WEB_URL2.
            String currentlinknumber = pref.getString("currentlinknumber", "1");

            if (currentlinknumber.equalsIgnoreCase("1")) {
                WEB_SERVICE_URL = getString(R.string.WEB_URL1);
            } else {
                WEB_SERVICE_URL = getString(R.string.WEB_URL2);
            }
        }
    }


    /**
     * Closes any loading dialog that is already open before showing a new indeterminate one, so
     * only one exists.
     */
    private void initializeDialog(){
        if (dialogGlobalShow) {
            dialogGlobal.dismiss();
        }
                        dialogGlobal = ProgressDialog.show(RegisterActivity.this, "", getResources().getString(R.string.Loading), true);
        dialogGlobal.show();
        dialogGlobalShow=true;
    }

    /**
     * Any reply except "0" (case ignored) counts as success. In that case inactiv is stored as
     * null, which SharedPreferences treats as removing the key, and then LoginActivity opens.
     */
    public void DoLogin(String jsonResult) {
        try{
                    dialogGlobal.dismiss();
                    dialogGlobalShow=false;
            }catch(Exception e){
            Log.e("taxiapp Error: ", "RegisterActivity initializeDialog ERROR: "+e.getMessage());
        }

        received2=true;
        if (!jsonResult.equalsIgnoreCase("0")) {
            SavePreferences("inactiv", null);

            startActivity(new Intent(this, LoginActivity.class));
        } else {

            // The failure alert is built on the UI thread with runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder adb = new AlertDialog.Builder(RegisterActivity.this);
                    adb.setMessage(getResources().getString(R.string.UserOrPasswordWrong));
                    adb.setTitle(getResources().getString(R.string.LoginNotOK));
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog ad = adb.create();
                    ad.show();
                }

            });
        }
    }

    private String doLoadPreferences(String doField) { //SETTINGS
        // Restore preferences
        SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
        // Returns null when the key was never stored, which is why callers test for null before
        // calling equals.
        return (pref.getString(doField, null));
    }
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but getString in this process sees the new value
        // at once.
        editor.apply();
    }

    private class MapWebService extends MyWebService{
        void MyPostExecute(String[] result) {
            // result[1] holds the reply text, or the literal "error" on failure; any other text,
            // including "0", goes to DoLogin.
            if (!result[1].equalsIgnoreCase("error")) {
                DoLogin(result[1]);
            } else {
                ShowNetError2();
                TotalTicks2 = 4;
            }
        }
    }
}
