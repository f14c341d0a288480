/*
 * Tests the screen that offers an order. It sets status "1111" and shows the client, address,
 * distance and waiting-order count. A check_other push updates the count. Accept hands the order
 * id and minutes to ShowWaiting, while refusing or letting time run out ends in RequestCanceled;
 * in every case the offer finishes.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class ShowRequestTest extends AppTestBase {
    /**
     * Opens the offer with fixed client data: Timp is the minutes, TotCmd the waiting count.
     */
    ShowRequest offer() {
        return start(ShowRequest.class, new Intent().putExtra("NumeClient", "Ion").putExtra("Adresa", "Str. Mare")
                .putExtra("AdresaNr", "5").putExtra("Cladire", "A1").putExtra("Detalii", "sc 2").putExtra("Distanta", "1.2")
                .putExtra("Timp", "4").putExtra("Id", "77").putExtra("TotCmd", "2"));
    }

    String text(ShowRequest offer, int id) {
        return ((TextView) offer.findViewById(id)).getText().toString();
    }

    /**
     * Returns the activity the offer started and checks that the offer finishes with it.
     */
    Intent next(ShowRequest offer) {
        Intent next = shadowOf(offer).getNextStartedActivity();
        assertTrue(offer.isFinishing());
        return next;
    }

    // Job 17: the offer shown; accept goes to ShowWaiting with the order id and its minutes.
    @Test
    public void showsOfferAndAccepts() {
        ShowRequest offer = offer();
        assertEquals("1111", pref("status"));
        assertEquals("Ion", text(offer, R.id.numeClient));
        // The address is joined as "Adresa AdresaNr, bloc Cladire, Detalii".
        assertEquals("Str. Mare 5, bloc A1, sc 2", text(offer, R.id.adresa));
        assertEquals("Distanta: 1.2 km", text(offer, R.id.distanta));
        assertEquals("Comenzi in asteptare: 2", text(offer, R.id.totCmd));
        // The tot_cmd of a check_other push replaces the shown count, turning 2 into 5.
        push("message", "check_other", "tot_cmd", "5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Comenzi in asteptare: 5", text(offer, R.id.totCmd));
        offer.findViewById(R.id.buttonAccepta).performClick();
        Intent waiting = next(offer);
        assertEquals(ShowWaiting.class.getName(), waiting.getComponent().getClassName());
        assertEquals("77", waiting.getStringExtra("Id"));
        // The offer's Timp extra is passed on as "minutes".
        assertEquals("4", waiting.getStringExtra("minutes"));
    }

    // Refusing, or no answer within time_wait seconds, ends in RequestCanceled.
    @Test
    public void refusesOrTimesOut() {
        ShowRequest refused = offer();
        refused.findViewById(R.id.buttonRefuza).performClick();
        // Refusing marks the outcome with indicativ "y".
        assertEquals("y", next(refused).getStringExtra("indicativ"));
        ShowRequest late = offer();
        // Nothing is started at 29 s. One more second, 30 s in all, gives the timeout outcome
        // "timp_trecut".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(null, shadowOf(late).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timp_trecut", next(late).getStringExtra("indicativ"));
    }
}
