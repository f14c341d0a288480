/*
 * Tests the settings screen. Eight alarm buttons sit in several radio groups, and checking one
 * clears the others, so only one alarm stays picked. Each click plays that alarm's sound and
 * records its number. Save stores the alarm, light options and brightness as strings, applies the
 * brightness to the window and closes the screen.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;

public class SetariTest extends AppTestBase {
    // Job 13: a pick plays its sound and clears the other groups; Save stores all and closes.
    @Test
    public void picksAlarmAndSaves() {
        Setari setari = start(Setari.class, new Intent());
        // With no stored choice, alarm1 is checked by default.
        assertEquals(R.id.alarm1, ((RadioGroup) setari.findViewById(R.id.radioAlarms)).getCheckedRadioButtonId());
        ((RadioButton) setari.findViewById(R.id.alarm6)).performClick();
        assertEquals(R.raw.alarm6, shadowOf(setari.mediaPlayer).getSourceResId());
        // alarm6 sits in another group, so picking it leaves radioAlarms with nothing checked
        // (-1).
        assertEquals(-1, ((RadioGroup) setari.findViewById(R.id.radioAlarms)).getCheckedRadioButtonId());
        ((CheckBox) setari.findViewById(R.id.c_lumina)).setChecked(false);
        ((CheckBox) setari.findViewById(R.id.nightmode)).setChecked(true);
        ((SeekBar) setari.findViewById(R.id.i_lumina)).setProgress(40);
        setari.findViewById(R.id.button1).performClick();
        assertEquals("6", pref("alarma"));
        assertEquals("0", pref("c_lumina"));
        assertEquals("1", pref("nightmode"));
        assertEquals("40", pref("i_lumina"));
        // The brightness is progress divided by 100, so 40 gives 0.4.
        assertEquals(0.4f, setari.getWindow().getAttributes().screenBrightness, 1e-6);
        assertTrue(setari.isFinishing());
    }

    // Each alarm of the four groups plays its own sound; a stored choice is shown checked, silently.
    @Test
    public void eachAlarmPlaysItsSound() {
        int[] buttons = {R.id.alarm1, R.id.alarm2, R.id.alarm3, R.id.alarm4, R.id.alarm5, R.id.alarm6, R.id.alarm7, R.id.alarm8};
        int[] sounds = {R.raw.alarm, R.raw.alarm2, R.raw.alarm3, R.raw.alarm4, R.raw.alarm5, R.raw.alarm6, R.raw.alarm7, R.raw.alarm8};
        // A stored "7" must show alarm7 checked in RadioGroup02 without creating a player, hence
        // the null mediaPlayer.
        setPref("alarma", "7");
        Setari setari = start(Setari.class, new Intent());
        assertNull(setari.mediaPlayer);
        assertEquals(R.id.alarm7, ((RadioGroup) setari.findViewById(R.id.RadioGroup02)).getCheckedRadioButtonId());
        // Walks the buttons from last to first, so every click leaves another group. Button i must
        // store i + 1, for example alarm8 stores "8". The first button plays R.raw.alarm, not a
        // numbered sound.
        for (int i = buttons.length - 1; i >= 0; i--) {
            ((RadioButton) setari.findViewById(buttons[i])).performClick();
            assertEquals(sounds[i], shadowOf(setari.mediaPlayer).getSourceResId());
            assertEquals(String.valueOf(i + 1), setari.alarm);
        }
    }
}
