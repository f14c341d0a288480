/*
 * Tests the old-orders screen. A reply is queued for the comenzi_vechi request and the screen is
 * started. The test then checks the posted imei and builds each list row from the adapter to
 * inspect its text, colour and visibility. A second test covers three other starts: one with no
 * reply queued, one with an unparsable reply and one without a device id.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ComenziVechiTest extends AppTestBase {
    // Job 16: old orders, won in green, lost in red with the driver's own distance.
    @Test
    public void listsOldOrders() throws Exception {
        // There are two rows. The first has am_castigat da. The second has nu, with the driver at
        // 1.1 km against the winner's 0.3 km, so the adapter has to draw both the won and the lost
        // branch.
        replies.put("comenzi_vechi", "[{\"data\":\"2026-12-01 10:00\",\"adresa\":\"Str. Mare 5\",\"castigator_indicativ\":\"B12\","
                + "\"castigator_distanta\":\"0.4\",\"castigator_tip\":\"statie\",\"eu_distanta\":\"0.4\",\"eu_tip\":\"statie\",\"am_castigat\":\"da\"},"
                + "{\"data\":\"2026-12-01 11:00\",\"adresa\":\"Str. Mica 1\",\"castigator_indicativ\":\"C7\",\"castigator_distanta\":\"0.3\","
                + "\"castigator_tip\":\"GPS\",\"eu_distanta\":\"1.1\",\"eu_tip\":\"GPS\",\"am_castigat\":\"nu\"}]");
        ComenziVechi comenzi = start(ComenziVechi.class, new Intent());
        assertEquals(IMEI, awaitPost("comenzi_vechi").get("imei"));
        ListView list = comenzi.findViewById(R.id.listView1);
        // The adapter appears only after the reply has been handled, so the test waits for it
        // instead of reading the list at once.
        idleUntil(() -> list.getAdapter() != null);
        // Rows are built straight from the adapter with no view to reuse, so each call inflates a
        // fresh row for positions 0 and 1.
        View won = list.getAdapter().getView(0, null, list);
        View lost = list.getAdapter().getView(1, null, list);
        assertEquals(Color.parseColor("#90c152"), ((TextView) won.findViewById(R.id.Castigator)).getCurrentTextColor());
        // A won row hides the driver's own line but keeps its space, which is why the test expects
        // INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, won.findViewById(R.id.tu).getVisibility());
        TextView castigator = lost.findViewById(R.id.Castigator);
        assertEquals("Castigator: Ind.C7 din GPS, 0.3 km", castigator.getText().toString());
        assertEquals(Color.RED, castigator.getCurrentTextColor());
        assertEquals("Tu ai fost la 1.1 km din GPS", ((TextView) lost.findViewById(R.id.tu)).getText().toString());
    }

    // A network error shows the no-connection dialog; an unparsable reply closes the screen.
    @Test
    public void errorsAndBadReplies() throws Exception {
        // Nothing is queued for comenzi_vechi yet, so this first start must fall into the
        // no-connection path.
        ComenziVechi failed = start(ComenziVechi.class, new Intent());
        idleUntil(() -> failed.getString(R.string.NoInternetConnection).equals(alertMessage()));
        // An empty JSON object is not the array of rows the list expects, so this start should end
        // with the screen finishing itself.
        replies.put("comenzi_vechi", "{}");
        ComenziVechi bad = start(ComenziVechi.class, new Intent());
        idleUntil(bad::isFinishing);
        // Without a device id nothing is sent, and the failed request's alert shows.
        ComenziVechi noId = startWithoutDeviceId(ComenziVechi.class);
        assertEquals(noId.getString(R.string.NoInternetConnection), alertMessage());
        assertTrue(posted.isEmpty());
    }
}
