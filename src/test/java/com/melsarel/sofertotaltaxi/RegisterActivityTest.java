/*
 * Drives the registration screen through its outcomes: an empty field, acceptance leading to
 * login, a denied phone-state permission, a device id that cannot be read, a rejection reply, and
 * a failed post with a retry. Each outcome is chosen by setting the permission state, the
 * device-id shadow or the reply for "register" before the sign-in click. Results are read from the
 * field error, the stored call sign, the loading dialog, the alert text and the next started
 * activity.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;

public class RegisterActivityTest extends AppTestBase {
    // Job 2: empty field error; the call sign is stored and registered; login opens on acceptance.
    @Test
    public void registersCallSign() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        EditText field = register.findViewById(R.id.register_indicativ);
        // With the field empty, the click sets the required-field error and stores no call sign.
        register.findViewById(R.id.sign_in_button).performClick();
        assertEquals(register.getString(R.string.error_field_required), field.getError().toString());
        assertNull(pref("indicativ"));

        // The reply "1" is the acceptance case, the one that leads on to login.
        replies.put("register", "1");
        field.setText("B12");
        register.findViewById(R.id.sign_in_button).performClick();
        java.util.Map<String, String> sent = awaitPost("register");
        assertEquals(IMEI, sent.get("imei"));
        assertEquals("B12", sent.get("username"));
        assertEquals("B12", pref("indicativ"));
        // Login is started only after the post's reply arrives, so the test waits for it.
        idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    // The phone-state permission is asked first; "0" rejects; a network error offers a retry.
    @Test
    public void askesPermissionThenRejectsAndRetries() throws Exception {
        // The permission is denied before start, so the click has to ask for it instead of
        // posting.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        ((EditText) register.findViewById(R.id.register_indicativ)).setText("B12");
        register.findViewById(R.id.sign_in_button).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(register).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is posted while the permission request is pending.
        assertEquals(0, posted.size());
        // Drains whatever the start queue holds, so the null peek further down reflects only the
        // rejection path.
        shadowOf(register).getNextStartedActivity();
        register.onRequestPermissionsResult(999, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result closes the loading dialog without posting.
        assertFalse(register.dialogGlobal.isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A device id that cannot be read closes the loading dialog and offers a retry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        register.findViewById(R.id.sign_in_button).performClick();
        assertFalse(register.dialogGlobal.isShowing());
        assertEquals(register.getString(R.string.NoInternetConnection), alertMessage());
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
        // The reply "0" is a rejection: it shows UserOrPasswordWrong and starts no activity.
        replies.put("register", "0");
        // A granted result resumes the registration that was waiting on the permission.
        register.onRequestPermissionsResult(999, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> register.getString(R.string.UserOrPasswordWrong).equals(alertMessage()));
        assertNull(shadowOf(register).peekNextStartedActivity());

        // With the reply removed and the list cleared, the post fails. The retry makes a second
        // post, so posted holds exactly 2.
        replies.remove("register");
        posted.clear();
        register.findViewById(R.id.sign_in_button).performClick();
        idleUntil(() -> register.getString(R.string.NoInternetConnection).equals(alertMessage()));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> posted.size() == 2);
    }
}
