/*
 * Tests the offline map file. A helper opens Map with no map loaded and selects the download menu
 * item. It starts MapDownload with the intent Map asked for, waits for it to finish with RESULT_OK
 * and hands that result back to Map. The tests then check that the unpacked file loads now and on
 * a new start without an alert. They also check that a GPS fix draws a route from the car to the
 * client, and that a failed download ends with RESULT_CANCELED after its alert.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapDataTest extends AppTestBase {
    /** Job 12's map download from Map's menu: MapDownload unpacks the archive at map_url. */
    Map mapWithDownload() throws Exception {
        setPref("indicativ", "B12");
        setPref("status", "1110");
        Map map = start(Map.class, new Intent());
        // Map starts without a usable map here, so a later true value can only come from the
        // downloaded file.
        assertFalse(map.mapOK);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.mapdownload));
        // Map starts the download for a result. The captured intent is used twice: to start
        // MapDownload and to route its result back to Map.
        ShadowActivity.IntentForResult asked = shadowOf(map).getNextStartedActivityForResult();
        MapDownload download = start(MapDownload.class, asked.intent);
        idleUntil(download::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // Robolectric does not pass the finished screen's result back on its own, so it is handed
        // to Map by hand. Only after this does Map report the map as loaded.
        shadowOf(map).receiveResult(asked.intent, Activity.RESULT_OK, null);
        return map;
    }

    // Job 12 and 4: the downloaded map loads in Map without the alert.
    @Test
    public void downloadedMapLoads() throws Exception {
        Map map = mapWithDownload();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "sofertotaltaxi/sibiu.map").isFile());
        assertTrue(map.mapOK);
        assertTrue(map.mMap.getLayerManager().getLayers().contains(map.tileRendererLayer));
        // Clears the alerts shown so far, so the null check below sees only what the second Map
        // start shows.
        ShadowAlertDialog.reset();
        Map again = start(Map.class, new Intent());
        assertTrue(again.mapOK);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Job 20: each GPS fix routes from the car to the client on the graph and draws the line and
    // two markers; picking the client up clears them.
    @Test
    public void drawsRouteToClient() throws Exception {
        Map map = mapWithDownload();
        ShowCommand order = start(ShowCommand.class, new Intent().putExtra("NumeClient", "Ion").putExtra("Adresa", "Str. Mare 5")
                .putExtra("Id", "77").putExtra("from_web", "0").putExtra("ETA", 3)
                .putExtra("Latitudine", 45.7980).putExtra("Longitudine", 24.1550));
        // The route is computed on ShowCommand's graph, so the graph must be ready before any fix
        // is simulated.
        idleUntil(order::isGraphHopperReady);
        Thread.sleep(1100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.7920);
        fix.setLongitude(24.1450);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix lies about 0.6 km south and 0.8 km west of the client's coordinates, so the
        // route between them is more than a single point.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        idleUntil(() -> order.mPolyline != null);
        // At least three points means a path along the graph, not just the two end points joined
        // by a straight line.
        assertTrue(order.mPolyline.getLatLongs().size() >= 3);
        assertEquals(45.7980, order.mStop.getLatLong().latitude, 1e-9);
        assertTrue(map.mMap.getLayerManager().getLayers().contains(order.mPolyline));
        assertTrue(map.mMap.getLayerManager().getLayers().contains(order.mStart));
        // It takes two presses of the confirm button before the route line leaves the map's
        // layers.
        order.button_confirma_comanda.performClick();
        order.button_confirma_comanda.performClick();
        assertFalse(map.mMap.getLayerManager().getLayers().contains(order.mPolyline));
    }

    // A download that fails shows an alert and hands Map RESULT_CANCELED, so it keeps its map.
    @Test
    public void failedDownloadIsCanceled() throws Exception {
        // With the server stopped the archive cannot be fetched, so MapDownload takes its failure
        // path.
        server.shutdown();
        MapDownload download = start(MapDownload.class, new Intent());
        idleUntil(() -> "Harta nu a putut fi descarcata.".equals(alertMessage()));
        // The download screen finishes only after its alert is acknowledged, so the button is
        // pressed before the finishing check.
        clickAlert(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(download.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
    }
}
