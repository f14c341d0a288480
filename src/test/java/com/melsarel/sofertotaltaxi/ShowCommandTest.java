/*
 * Drives the order screen from arrival to close. On start it sets status "10", loops the order
 * alarm and posts comanda_primita. The close button counts down the ETA and only works at 00:00 or
 * once the client is picked up. The main button moves through confirm, client picked up and
 * address search, posting each step. The confirmed step is kept in the prefIsRuning preferences,
 * so a recreated screen resumes from it. Messages with the client and a client-requested
 * cancellation run through dialogs and push messages.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;

public class ShowCommandTest extends AppTestBase {
    /**
     * Opens the order screen with fixed client data, ETA in minutes, and from_web deciding whether
     * messages to the client are allowed.
     */
    ShowCommand order(int eta, String fromWeb) {
        return start(ShowCommand.class, new Intent().putExtra("NumeClient", "Ion").putExtra("Adresa", "Str. Mare 5")
                .putExtra("Cladire", "A1").putExtra("Detalii", "sc 2").putExtra("Id", "77").putExtra("from_web", fromWeb)
                .putExtra("ETA", eta).putExtra("Latitudine", 45.7911).putExtra("Longitudine", 24.1522));
    }

    // Job 19: alarm and comanda_primita, ETA countdown, confirm, client picked up, navigation;
    // a confirmed order comes back confirmed when the screen is created again.
    @Test
    public void orderGoesThroughItsSteps() throws Exception {
        // Clearing prefIsRuning makes the screen start unconfirmed.
        app.getSharedPreferences("prefIsRuning", 0).edit().clear().commit();
        ShowCommand order = order(2, "0");
        assertEquals("10", pref("status"));
        // The address is joined as "Adresa, bloc Cladire, Detalii".
        assertEquals("Str. Mare 5, bloc A1, sc 2", ((TextView) order.findViewById(R.id.adresa)).getText().toString());
        assertEquals(R.raw.alarma_comanda, shadowOf(order.mp_confirma_comanda).getSourceResId());
        assertTrue(order.mp_confirma_comanda.isLooping());
        assertEquals("77", awaitPost("comanda_primita").get("id"));
        // An ETA of 2 minutes is 120 s, so after two ticks the button reads "OCUPAT (01:58)".
        idleUntil(() -> order.inchide_comanda.getText().toString().equals("OCUPAT (01:58)"));
        // Before the countdown reaches zero, a click does not close the screen.
        order.inchide_comanda.performClick();
        assertFalse(order.isFinishing());

        order.button_confirma_comanda.performClick();
        // Confirming stops the looping alarm and drops the player.
        assertNull(order.mp_confirma_comanda);
        assertEquals("77", awaitPost("comanda_confirmata").get("id"));
        assertEquals("Client Preluat", order.button_confirma_comanda.getText().toString());
        order.findViewById(R.id.buttonNavigatie).performClick();
        // The navigation URI is built from latitude and longitude, joined by a comma.
        assertEquals("google.navigation:q=45.7911,24.1522", shadowOf(order).getNextStartedActivity().getDataString());

        // Closing must remove the screen's location listener and cancel countdownx.
        close(order);
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getRequestLocationUpdateListeners().contains(order));
        assertTrue(cancelled(order.countdownx));
        posted.clear();
        // prefIsRuning is not cleared this time, so the new screen comes back confirmed and
        // silent.
        ShowCommand again = order(2, "0");
        assertEquals("Client Preluat", again.button_confirma_comanda.getText().toString());
        assertNull(again.mp_confirma_comanda);
        again.button_confirma_comanda.performClick();
        assertEquals("77", awaitPost("client_preluat").get("id"));
        // After the client_preluat post, the main button turns into the address search.
        assertEquals(again.getString(R.string.Search), again.button_confirma_comanda.getText().toString());
        again.button_confirma_comanda.performClick();
        assertTrue(again.dialog_search_addr.isShowing());
        // Sending the search dialog with no address shows EroareAdresa.
        again.dialog_search_addr.findViewById(R.id.btntrimite).performClick();
        assertEquals(again.getString(R.string.EroareAdresa), alertMessage());
        // The recreated, confirmed screen posted no comanda_primita after posted was cleared.
        assertNull(find("comanda_primita"));
        // Once the client is picked up, close works before the countdown ends and sets status back
        // to "1110".
        again.inchide_comanda.performClick();
        assertTrue(again.isFinishing());
        assertEquals("1110", pref("status"));
    }

    // The close button counts down the ETA and allows closing only at 00:00.
    @Test
    public void countdownAllowsClosingAtZero() throws Exception {
        app.getSharedPreferences("prefIsRuning", 0).edit().clear().commit();
        ShowCommand order = order(1, "0");
        // seconds is private, so reflection is used to jump the countdown forward.
        Field seconds = ShowCommand.class.getDeclaredField("seconds");
        seconds.setAccessible(true);
        idleUntil(() -> order.inchide_comanda.getText().toString().startsWith("OCUPAT (00:5"));
        // Setting 2 remaining seconds makes the next display read "00:01".
        seconds.set(order, 2);
        idleUntil(() -> order.inchide_comanda.getText().toString().equals("OCUPAT (00:01)"));
        order.inchide_comanda.performClick();
        assertFalse(order.isFinishing());
        idleUntil(() -> order.inchide_comanda.getText().toString().equals("OCUPAT (00:00)"));
        order.inchide_comanda.performClick();
        assertTrue(order.isFinishing());
    }

    // Job 21: messages to the client (refused for web orders), the client's reply, and the
    // cancellation the client asks for; job 9: a dispatch message shows here too.
    @Test
    public void chatsWithClientAndCancelsOnRequest() throws Exception {
        // An order with from_web "1" opens dialog_cant_send instead of the message dialog.
        ShowCommand web = order(5, "1");
        web.findViewById(R.id.buttonTrimiteMesaj).performClick();
        assertTrue(web.dialog_cant_send.isShowing());
        close(web);

        ShowCommand order = order(5, "0");
        order.findViewById(R.id.buttonTrimiteMesaj).performClick();
        assertTrue(order.dialog_mesaj.isShowing());
        ((EditText) order.dialog_mesaj.findViewById(R.id.etsearch)).setText("Ajung in 2 minute");
        replies.put("send_message", "trimis");
        order.dialog_mesaj.findViewById(R.id.btntrimite).performClick();
        assertEquals("Ajung in 2 minute", awaitPost("send_message").get("mesaj"));
        idleUntil(() -> order.dialog_info.isShowing());

        // For a new_message push, the mesaj field of the getmessages reply is shown in an alert.
        replies.put("getmessages", "{\"mesaj\":\"Clientul asteapta la poarta\"}");
        push("message", "new_message");
        idleUntil(() -> "Clientul asteapta la poarta".equals(alertMessage()));

        // The part of the reply after "Mesaj: " is shown after "Mesaj de la client: ".
        replies.put("check_client_messages", "Mesaj: Doresc anularea comenzii");
        push("message", "new_client_message");
        assertEquals(IMEI, awaitPost("check_client_messages").get("imei"));
        idleUntil(() -> order.dialog_raspuns.isShowing());
        TextView tv = order.dialog_raspuns.findViewById(R.id.tv);
        assertEquals("Mesaj de la client: Doresc anularea comenzii", tv.getText().toString());
        // The reply dialog hides its plain cancel button and leaves the cancel-order button.
        assertEquals(View.GONE, order.dialog_raspuns.findViewById(R.id.btncancel).getVisibility());
        order.dialog_raspuns.findViewById(R.id.buttonAnuleazaComanda).performClick();
        // Cancelling asks for confirmation first; only the positive button posts
        // anuleaza_comanda_la_cerere and finishes.
        assertEquals("Sigur anulati comanda", alertMessage());
        replies.put("anuleaza_comanda_la_cerere", "ok");
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(IMEI, awaitPost("anuleaza_comanda_la_cerere").get("imei"));
        idleUntil(order::isFinishing);
        assertEquals("1110", pref("status"));
    }
}
