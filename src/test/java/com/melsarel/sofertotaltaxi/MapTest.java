package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;

public class MapTest extends AppTestBase {
    // Job 3 and 4: login leads into Map, free, with the status button labelled for 1110.
    @Test
    public void loginOpensMapFree() throws Exception {
        setPref("indicativ", "B12");
        setPref("status", "0");
        LoginActivity login = start(LoginActivity.class, new Intent());
        Map map = (Map) follow(login);
        assertEquals("1110", pref("status"));
        assertEquals(map.getString(R.string.OffDuty), ((Button) map.findViewById(R.id.buttonStatus)).getText().toString());
    }
}
