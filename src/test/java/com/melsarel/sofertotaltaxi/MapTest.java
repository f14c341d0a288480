/*
 * Tests the main Map screen against the test server. Each test stores a call sign and a status in
 * preferences and starts Map. It then drives Map with GPS fixes, provider and connectivity
 * changes, pushes, clicks and menu items. The checks cover the posted form fields, the status
 * preference, the screens Map starts, its dialogs and the sound resources it picks. The status
 * codes used are 1110 free, 10 busy, 1111 offered, 1114 behind a side screen, 110 in the
 * background, 1116 blocked and 0 closing.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppTestBase {
    /**
     * Reply template for an offered order. Both %s placeholders are filled with the same id so
     * each push can offer a different order. timp_real 4 reaches the offer screen as the Timp
     * extra, and new_status becomes the station label.
     */
    static final String ORDER = "{\"new_status\":\"Statie: Gara\",\"total\":\"2\",\"first_name\":\"Ion\","
            + "\"street\":\"Str. Mare\",\"street_no\":\"5\",\"building\":\"A1\",\"details\":\"sc 2\","
            + "\"distance\":\"1.2\",\"timp_real\":\"4\",\"id\":\"%s\",\"rid\":\"r%s\"}";

    /**
     * Stores the call sign and the given status before starting, so Map finds them already set
     * when it opens.
     */
    Map openMap(String status) {
        setPref("indicativ", "B12");
        setPref("status", status);
        return start(Map.class, new Intent());
    }

    String text(Map map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /**
     * Builds a moving GPS fix with speed 5 and bearing 90, stamped with the current time. Tests
     * vary only its accuracy, which Map shows as the precision label.
     */
    Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.7983);
        fix.setLongitude(24.1469);
        fix.setAccuracy(accuracy);
        fix.setSpeed(5);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    // Job 3: login leads into Map, free, with the status button labelled for 1110.
    @Test
    public void loginOpensMapFree() throws Exception {
        setPref("indicativ", "B12");
        setPref("status", "0");
        // Goes from login to the screen it opens. The stored status 0 must have become 1110, the
        // free state, on the way.
        Map map = (Map) follow(start(LoginActivity.class, new Intent()));
        assertEquals("1110", pref("status"));
        assertEquals(map.getString(R.string.OffDuty), text(map, R.id.buttonStatus));
        assertEquals(View.GONE, map.findViewById(R.id.SearchAddr).getVisibility());
    }

    // Job 4: without the map file an alert; the map follows the fix; precision and colour.
    @Test
    public void followsGpsFixAndWarnsOfMissingMap() throws Exception {
        Map map = openMap("1110");
        // No map file exists in this test, so the alert about loading the map is already showing
        // right after start.
        assertTrue(alertMessage().startsWith("Eroare incarcare harta!"));
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix(8));
        // Drains the main looper so the fix has been handled before the labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Precizie GPS: 8 m", text(map, R.id.GPS_prec));
        assertEquals(Color.GREEN, ((TextView) map.findViewById(R.id.indicativ)).getCurrentTextColor());
        // With this fix the map sits at zoom 17, and the rotating view takes the fix's bearing of
        // 90 degrees.
        assertEquals(17, map.mMap.getModel().mapViewPosition.getZoomLevel());
        assertEquals(90f, map.myRotateView.getHeading(), 0.01);
    }

    // The call sign follows the GPS provider's status: green when it becomes available.
    @Test
    public void gpsStatusColoursCallSign() {
        Map map = openMap("1110");
        // Calls the provider-status listener directly, so the colour can be checked right after
        // each call without running the looper.
        map.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        assertEquals(Color.GREEN, ((TextView) map.findViewById(R.id.indicativ)).getCurrentTextColor());
        map.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(Color.RED, ((TextView) map.findViewById(R.id.indicativ)).getCurrentTextColor());
    }

    // Job 4: the network label for WIFI and for no connection; night mode colours.
    @Test
    public void networkLabelAndNightMode() throws Exception {
        setPref("nightmode", "1");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Builds a connected WIFI network. Its type name is then set by reflection, and Map uses
        // that name in the label it waits for below.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Map map = openMap("1110");
        idleUntil(() -> text(map, R.id.NET_prec).equals("WIFI - Semnal Slab."));
        assertEquals(Color.WHITE, ((TextView) map.findViewById(R.id.Statie_Text)).getCurrentTextColor());
        // Removes the active network, then pauses and resumes Map so it checks connectivity again
        // and shows the no-connection text.
        shadowOf(cm).setActiveNetworkInfo(null);
        map.onPause();
        map.onResume();
        idleUntil(() -> text(map, R.id.NET_prec).equals(map.getString(R.string.NoInternetConnection)));
    }

    // Coming back to Map turns a side screen's 1114 or the background's 110 into free 1110; busy,
    // blocked and offered states stay.
    @Test
    public void resumeFreesSideScreenStatus() {
        Map map = openMap("1110");
        // Each pair holds the stored status and the status expected after one pause and resume.
        // The last pass leaves 1111, and the button label is checked against that state.
        for (String[] change : new String[][] {{"1114", "1110"}, {"110", "1110"}, {"10", "10"}, {"1116", "1116"}, {"1111", "1111"}}) {
            setPref("status", change[0]);
            map.onPause();
            map.onResume();
            assertEquals(change[1], pref("status"));
        }
        assertEquals(map.getString(R.string.OnDuty), text(map, R.id.buttonStatus));
    }

    // Job 5: the position request and its reply: station label, then ShowRequest for a new order.
    @Test
    public void postsPositionAndOpensOfferedOrder() throws Exception {
        // Map posts send_position as soon as it opens, so the offer reply must be queued before
        // Map is started.
        replies.put("send_position", String.format(ORDER, "77", "77"));
        Map map = openMap("1110");
        java.util.Map<String, String> sent = awaitPost("send_position");
        assertEquals(IMEI, sent.get("imei"));
        assertEquals("1110", sent.get("new_status"));
        // versiune carries the app version, 1.0 here. gpsEnabled is 0 because no fix has been
        // simulated in this test.
        assertEquals("1.0", sent.get("versiune"));
        assertEquals("on", sent.get("receiveron"));
        assertEquals("0", sent.get("gpsEnabled"));
        idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent offer = shadowOf(map).getNextStartedActivity();
        assertEquals(ShowRequest.class.getName(), offer.getComponent().getClassName());
        assertEquals("Ion", offer.getStringExtra("NumeClient"));
        assertEquals("77", offer.getStringExtra("Id"));
        // The Timp extra comes from ORDER's timp_real of 4. After the offer the status is 1111 and
        // the order id is stored as Idlast.
        assertEquals("4", offer.getStringExtra("Timp"));
        assertEquals("1111", pref("status"));
        assertEquals("77", pref("Idlast"));
        assertEquals("Statie: Gara", text(map, R.id.Statie_Text));
        // The next order keeps the screen on with one wake lock, not one more for each.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Sets the status back to free, so the next push is handled as a new offer.
        setPref("status", "1110");
        replies.put("get_requests", String.format(ORDER, "78", "78"));
        push("message", "new_command");
        idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Job 5: behind a side screen (1114) the chosen alarm plays and the offer comes forward; in
    // the background (110) a notification is posted; an order already handled is not offered.
    @Test
    public void newCommandPushAlertsBehindOtherScreens() throws Exception {
        Map map = openMap("1110");
        // 1114 puts Map behind a side screen. alarma 3 should select the raw alarm3 sound.
        setPref("status", "1114");
        setPref("alarma", "3");
        replies.put("get_requests", String.format(ORDER, "78", "78"));
        push("message", "new_command");
        idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent offer = shadowOf(map).getNextStartedActivity();
        assertEquals("78", offer.getStringExtra("Id"));
        // REORDER_TO_FRONT brings an existing offer screen forward instead of stacking another
        // copy of it.
        assertTrue((offer.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals(R.raw.alarm3, shadowOf(map.varMakeSound).getSourceResId());

        setPref("status", "110");
        setPref("alarma", "8");
        replies.put("get_requests", String.format(ORDER, "79", "79"));
        // Clears the recorded posts, so later checks see only requests made after this point.
        posted.clear();
        push("message", "new_command");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // In the background status no screen is started. The order arrives as a single
        // notification, sounded with the sound chosen by alarma 8.
        idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals(R.raw.alarm8, shadowOf(map.varmyNotification).getSourceResId());
        assertEquals(null, shadowOf(map).peekNextStartedActivity());

        // Back in free status, the queued reply is still order 79, which was already handled, so
        // no offer screen may open.
        setPref("status", "1110");
        posted.clear();
        push("message", "new_command");
        awaitPost("get_requests");
        // Gives the reply 300 ms of real time to be processed before the test checks that nothing
        // was started.
        idleRealTime(300);
        assertEquals(null, shadowOf(map).peekNextStartedActivity());
    }

    // Job 5: "OkToClose" to the last request sent in status 0 ends the process.
    @Test
    public void okToCloseEndsProcess() throws Exception {
        Map map = openMap("1110");
        setPref("status", "0");
        replies.put("get_requests", "{\"new_status\":\"OkToClose\",\"total\":\"0\"}");
        // Installs a security manager that refuses exit, so ending the process cannot stop the
        // test JVM. The previous manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(refusingExit());
        try {
            push("message", "new_command");
            // Under Robolectric a kill of the process is recorded rather than carried out, so the
            // test waits for that record.
            idleUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            System.setSecurityManager(before);
        }
    }

    // Job 5: a minute without replies shows the no-network window, hidden again after 4 s.
    @Test
    public void noReplyForAMinuteShowsNetworkWindow() throws Exception {
        Map map = openMap("1110");
        awaitPost("send_position");
        // mySendTime and dialog_neterr are static, which is why they are read and written by
        // reflection with a null instance.
        Field sent = Map.class.getDeclaredField("mySendTime");
        sent.setAccessible(true);
        // Sets the last send 61 s in the past, just over the one-minute limit, so the next push
        // finds the link silent.
        sent.set(null, System.currentTimeMillis() - 61000);
        push("message", "new_command");
        Field window = Map.class.getDeclaredField("dialog_neterr");
        window.setAccessible(true);
        android.app.Dialog neterr = (android.app.Dialog) window.get(null);
        idleUntil(neterr::isShowing);
        // Moving the looper clock forward by 4 s runs the delayed hide without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(neterr.isShowing());
    }

    // Job 6: the status button toggles busy and free, relabels, shows search and sends at once.
    @Test
    public void statusButtonTogglesAndSends() throws Exception {
        // An empty new_status with total 0 is a reply carrying no order, so Map stays free until
        // the click.
        replies.put("send_position", "{\"new_status\":\"\",\"total\":\"0\"}");
        Map map = openMap("1110");
        awaitPost("send_position");
        // Lets the start-up request finish and the looper go idle before the click, so the busy
        // post comes from the button.
        idleUntil(() -> shadowOf(Looper.getMainLooper()).isIdle() && server.getRequestCount() > 0);
        idleRealTime(200);
        // This fix supplies the coordinates that the busy request must carry.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix(8));
        map.findViewById(R.id.buttonStatus).performClick();
        assertEquals("10", pref("status"));
        assertEquals(map.getString(R.string.OnDuty), text(map, R.id.buttonStatus));
        assertEquals(View.VISIBLE, map.findViewById(R.id.SearchAddr).getVisibility());
        // Other requests may be posted as well, so the test looks for the one that carries status
        // 10.
        idleUntil(() -> posted.stream().anyMatch(f -> "10".equals(f.get("new_status"))));
        java.util.Map<String, String> busy = posted.stream().filter(f -> "10".equals(f.get("new_status"))).findFirst().get();
        assertEquals("45.7983", busy.get("latitude"));
        assertEquals("24.1469", busy.get("longitude"));
        map.findViewById(R.id.buttonStatus).performClick();
        assertEquals("1110", pref("status"));
        assertEquals(View.GONE, map.findViewById(R.id.SearchAddr).getVisibility());
    }

    // Job 7: blocked window with reason and time, out-of-shift text, "null" closes either.
    @Test
    public void driverStatusWindows() throws Exception {
        // tura_txt of null, together with a reason and time left, means the driver is blocked. Map
        // should switch to status 1116 and open the blocked window.
        replies.put("get_status", "{\"tura_txt\":\"null\",\"motiv\":\"Datorii\",\"eta\":\"10 min\",\"timp_ramas\":\"10\"}");
        Map map = openMap("1110");
        assertEquals(IMEI, awaitPost("get_status").get("imei"));
        idleUntil(() -> "1116".equals(pref("status")));
        // The blocked window is a custom dialog, so it is taken as the latest dialog rather than
        // as an alert.
        android.app.Dialog window = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertEquals("Motiv:\nDatorii", ((TextView) window.findViewById(R.id.Static_Text1)).getText().toString());
        assertEquals("Au mai ramas 10 min", ((TextView) window.findViewById(R.id.textView3)).getText().toString());
        // With zero minutes left the block ends: the status goes back to 1110 and the same window
        // closes.
        map.SetDriverStatus("{\"tura_txt\":\"null\",\"motiv\":\"Datorii\",\"eta\":\"0 min\",\"timp_ramas\":\"0\"}");
        assertEquals("1110", pref("status"));
        assertFalse(window.isShowing());
        // A shift text other than null reopens the same window and shows that text in it.
        map.SetDriverStatus("{\"tura_txt\":\"Tura incepe la 8\"}");
        assertEquals("Tura incepe la 8", ((TextView) window.findViewById(R.id.tv)).getText().toString());
        assertTrue(window.isShowing());
        map.SetDriverStatus("null");
        assertFalse(window.isShowing());
    }

    // Job 8: the minute link check switches to the other link when the tried one fails.
    @Test
    public void linkCheckSwitchesOnFailure() throws Exception {
        // Link 1 is both the configured and the current link. The reply nu fails the check, which
        // should move currentlinknumber to 2.
        setPref("linknumber", "1");
        setPref("currentlinknumber", "1");
        replies.put("check_link", "nu");
        openMap("1110");
        // The first check must go out on link 1's path, /ws1.
        assertEquals("/ws1", awaitPost("check_link").get("path"));
        idleUntil(() -> "2".equals(pref("currentlinknumber")));
    }

    // Job 9: a dispatch message push fetches the message, plays a sound and shows it.
    @Test
    public void dispatchMessageIsShown() throws Exception {
        replies.put("getmessages", "{\"mesaj\":\"Veniti la sediu\"}");
        Map map = openMap("1110");
        push("message", "new_message");
        assertEquals(IMEI, awaitPost("getmessages").get("imei"));
        idleUntil(() -> "Veniti la sediu".equals(alertMessage()));
        // The dispatch message plays the raw alarm7 sound.
        assertEquals(R.raw.alarm7, shadowOf(map.varShowMessageFromDispatch).getSourceResId());
    }

    // Job 10: a station order push opens ShowCommand marked as coming from the web.
    @Test
    public void stationOrderOpensShowCommand() throws Exception {
        // The reply carries latitude and longitude as JSON numbers, which reach ShowCommand as
        // double extras.
        replies.put("new_stcommand", "{\"first_name\":\"Ana\",\"adresa\":\"Str. Mica 1\",\"cladire\":\"\","
                + "\"detalii\":\"\",\"id\":\"88\",\"latitude\":45.79,\"longitude\":24.15}");
        Map map = openMap("1110");
        push("message", "new_stcommand");
        idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent order = shadowOf(map).getNextStartedActivity();
        assertEquals(ShowCommand.class.getName(), order.getComponent().getClassName());
        // from_web is 1 here, marking the order as a station order. The status moves to offered,
        // 1111.
        assertEquals("1", order.getStringExtra("from_web"));
        assertEquals(45.79, order.getDoubleExtra("Latitudine", 0), 1e-9);
        assertEquals("1111", pref("status"));
    }

    // Job 11: the address search asks for text, geocodes it and starts navigation.
    @Test
    public void addressSearchStartsNavigation() throws Exception {
        // Address search is shown only while busy, so Map is opened in status 10.
        Map map = openMap("10");
        map.findViewById(R.id.SearchAddr).performClick();
        android.app.Dialog search = map.dialog_search_addr;
        assertTrue(search.isShowing());
        // With an empty search text, pressing send shows the address error.
        search.findViewById(R.id.btntrimite).performClick();
        assertEquals(map.getString(R.string.EroareAdresa), alertMessage());
        ((TextView) search.findViewById(R.id.strsearch)).setText("Strada Mare 5");
        // The geocoder is reached over TLS only, through a tunnel to a server holding a
        // certificate for its host name.
        HeldCertificate bing = new HeldCertificate.Builder().addSubjectAlternativeName("dev.virtualearth.net").build();
        // Request lines are added from the server's own thread, so a thread-safe list collects
        // them.
        List<String> lines = new CopyOnWriteArrayList<>();
        MockWebServer geocoder = new MockWebServer();
        // The server speaks TLS with a certificate for the geocoder host. The true flag makes it
        // act as a tunnelling proxy, so the client first sends CONNECT.
        geocoder.useHttps(new HandshakeCertificates.Builder().heldCertificate(bing).build().sslSocketFactory(), true);
        geocoder.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                lines.add(request.getRequestLine());
                // The CONNECT request is answered with an empty default response. The request that
                // follows inside the tunnel gets the queued geocoder body, and the socket is
                // closed afterwards.
                if (request.getMethod().equals("CONNECT")) return new MockResponse();
                return new MockResponse().setBody(replies.get("GET")).addHeader("Connection", "close")
                        .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
            }

            @Override
            public MockResponse peek() {
                // After each exchange the socket is upgraded to TLS, so the request after CONNECT
                // travels inside the tunnel with the held certificate.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        // Keeps the platform socket factory so it can be restored in finally. Until then HTTPS
        // connections trust the test certificate.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(bing.certificate()).build().sslSocketFactory());
        // The first resource's coordinates, 45.7911 and 24.1522, should become the navigation
        // target.
        replies.put("GET", "{\"resourceSets\":[{\"resources\":[{\"point\":{\"coordinates\":[45.7911,24.1522]}}]}]}");
        // The HTTPS proxy properties send the geocoder call to the local server instead of the
        // real host.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(geocoder.getPort()));
        try {
            search.findViewById(R.id.btntrimite).performClick();
            idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
            assertEquals("google.navigation:q=45.7911,24.1522", shadowOf(map).getNextStartedActivity().getDataString());
            // The first line is the tunnel to port 443. The second is the Locations query with the
            // search text's spaces encoded as +.
            assertEquals("CONNECT dev.virtualearth.net:443 HTTP/1.1", lines.get(0));
            assertTrue(lines.get(1).contains("/REST/v1/Locations/RO/Sibiu/-/Sibiu/Strada+Mare+5"));
            // An empty resources list means no location was found, so the location error should
            // appear.
            replies.put("GET", "{\"resourceSets\":[{\"resources\":[]}]}");
            search.findViewById(R.id.btntrimite).performClick();
            idleUntil(() -> map.getString(R.string.EroareLocatie).equals(alertMessage()));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            geocoder.shutdown();
        }
    }

    // Job 12: the version item; side screens ask first, mark 1110 as 1114 and open at most once per
    // 10 s; map download; closing sends status 0 and leaves for the home screen.
    @Test
    public void menuOpensSideScreensAndCloses() throws Exception {
        // These static timestamps limit each side screen to one start per 10 s. Zeroing them stops
        // runs from earlier tests from blocking this one.
        ComenziVechi.lastRunComenzi = 0;
        Statii.lastRunStatii = 0;
        Map.lastRunMesaj = 0;
        replies.put("send_position", "{\"new_status\":\"\",\"total\":\"0\"}");
        Map map = openMap("1110");
        map.findViewById(R.id.buttonmyMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Versiune 1.0", popup.getMenu().findItem(R.id.versiune).getTitle().toString());
        int[] items = {R.id.comenzi, R.id.probleme, R.id.statii, R.id.setari};
        Class<?>[] screens = {ComenziVechi.class, ReportAProblem.class, Statii.class, Setari.class};
        for (int i = 0; i < items.length; i++) {
            // Menu clicks go straight to the popup's listener. Each side screen first asks for
            // confirmation, which the positive button accepts.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            clickAlert(AlertDialog.BUTTON_POSITIVE);
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
            assertEquals("1114", pref("status"));
            // Sets the status back to free, because the check above expects a 1110 status to
            // become 1114.
            setPref("status", "1110");
        }
        // Opening old orders again within 10 s must show the too-often alert and start no screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.comenzi));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rulati prea des aceasta functie. Mai asteptati!", alertMessage());
        assertNull(shadowOf(map).peekNextStartedActivity());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mapdownload));
        // The map download is started for a result with request code 95.
        assertEquals(95, shadowOf(map).getNextStartedActivityForResult().requestCode);

        awaitPost("send_position");
        // Lets the start-up request settle, so the posted status 0 can be attributed to closing.
        idleRealTime(200);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.inchide_app));
        assertEquals("0", pref("status"));
        assertTrue(map.isFinishing());
        assertTrue(shadowOf(map).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        idleUntil(() -> posted.stream().anyMatch(f -> "0".equals(f.get("new_status"))));
        close(map);
        // Closing Map must also cancel its driver-status timer.
        assertTrue(cancelled(map.TimerGetDriverStatus));
    }
}
