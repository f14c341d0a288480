package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class StatiiTest extends AppTestBase {
    static final String STATII = "[{\"nume\":\"Gara\",\"distanta\":\"1.5\",\"masini\":\"3\",\"in_statie\":\"nu\",\"masini_in_statie\":\"B7, C9\"},"
            + "{\"nume\":\"Piata Mare\",\"distanta\":\"0.2\",\"masini\":\"1\",\"in_statie\":\"da\",\"masini_in_statie\":\"B12\"}]";

    // Job 15: the stations list, each row through StatiiListAdapter; refresh once per 10 s.
    @Test
    public void listsStationsAndThrottlesRefresh() throws Exception {
        Statii.lastRunStatii = 0;
        replies.put("preia_statii", STATII);
        Statii statii = start(Statii.class, new Intent());
        assertEquals(IMEI, awaitPost("preia_statii").get("imei"));
        ListView list = statii.findViewById(R.id.listView1);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Piata Mare", ((TextView) row.findViewById(R.id.numeStatie)).getText().toString());
        assertEquals("Masini in statie: B12", ((TextView) row.findViewById(R.id.masiniInStatie)).getText().toString());
        statii.findViewById(R.id.button1).performClick();
        idleUntil(() -> posted.size() == 2);
        statii.findViewById(R.id.button1).performClick();
        assertEquals(statii.getString(R.string.errDes), alertMessage());
        assertEquals(2, posted.size());
    }

    // A network error shows the no-connection dialog; an unparsable reply closes the screen.
    @Test
    public void errorsAndBadReplies() throws Exception {
        Statii failed = start(Statii.class, new Intent());
        idleUntil(() -> failed.getString(R.string.NoInternetConnection).equals(alertMessage()));
        replies.put("preia_statii", "<html>");
        Statii bad = start(Statii.class, new Intent());
        idleUntil(bad::isFinishing);
        assertEquals(0, Statii.lastRunStatii);
        // Without a device id nothing is sent, and the failed request's alert shows.
        Statii noId = startWithoutDeviceId(Statii.class);
        assertEquals(noId.getString(R.string.NoInternetConnection), alertMessage());
        assertTrue(posted.isEmpty());
    }
}
