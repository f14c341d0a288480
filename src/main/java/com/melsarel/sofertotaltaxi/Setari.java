/*
 * Settings screen that lets the user pick one of eight alarm sounds spread over four radio groups,
 * toggle keeping the screen on and a night mode flag, and set window brightness, all stored as
 * strings in the private "USER" preferences. onCreate and onResume load the stored choices into
 * the widgets while the group listeners are detached, then attach listener1, listener12, listener2
 * and listener22. Each listener clears the other three groups, records the choice in alarm and
 * plays a preview through MakeSound, which owns the single mediaPlayer. Nothing is written until
 * buttonSave runs; it stores every setting, applies the screen flag and brightness, and closes the
 * activity.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class Setari extends Activity {
	/**
	 * Current alarm choice as a string from "1" to "8"; buttonSave writes it under "alarma", and
	 * setMusic leaves it unchanged when the stored value matches none of the eight.
	 */
	String alarm = "1";
	CheckBox c_lumina;
	CheckBox nightmode;
	SeekBar i_lumina;
	/**
	 * Returns null when the key was never saved, which every caller here treats as "use the
	 * default".
	 */
	private String LoadPreferences(String str) {
		SharedPreferences pref = getSharedPreferences(
				"USER",
				Context.MODE_PRIVATE);
		return pref.getString(str, null);
	}
	RadioGroup radioGroup;
	RadioGroup radioGroup2;
	RadioGroup radioGroup12;
	RadioGroup radioGroup22;
	private void SavePreferences(String key, String value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"USER",
				Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
	/**
	 * Holds the one preview sound; MakeSound replaces it and onPause releases it.
	 */
	MediaPlayer mediaPlayer = null;
	public void MakeSound(int id) {
		// Stops and releases the previous preview first, so a new pick cuts off the old sound
		// instead of overlapping it; an error while stopping is only logged, and the new player is
		// still created.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.setLooping(false);
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			Log.e("melsarel","Setari MakeSound Error: "+e.getMessage());
		}
		mediaPlayer = MediaPlayer.create(Setari.this, id);
		mediaPlayer.setLooping(false);
		// Releases the player once a non-looping preview has finished playing.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp.isLooping() == false) {
					mp.release();
				}
			}
		});
		mediaPlayer.setVolume(1.0f, 1.0f);
		mediaPlayer.start();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setari);
		// The eight alarm buttons sit two per group: alarm1 and alarm2 in radioGroup, alarm3 and
		// alarm4 in radioGroup12, alarm5 and alarm6 in radioGroup2, alarm7 and alarm8 in
		// radioGroup22.
		radioGroup = (RadioGroup) findViewById(R.id.radioAlarms);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioAlarms2);
		radioGroup12 = (RadioGroup) findViewById(R.id.RadioGroup01);
		radioGroup22 = (RadioGroup) findViewById(R.id.RadioGroup02);

		// Detaching before clearCheck keeps the NO_ID callbacks and the restore below from
		// reaching the listeners.
		radioGroup.setOnCheckedChangeListener(null);
		radioGroup12.setOnCheckedChangeListener(null);
		radioGroup2.setOnCheckedChangeListener(null);
		radioGroup22.setOnCheckedChangeListener(null);
		
		radioGroup.clearCheck();
		radioGroup2.clearCheck();
		radioGroup12.clearCheck();
		radioGroup22.clearCheck();
		// The stored alarm is checked before the listeners are attached, so opening plays nothing.
		setMusic();
		
		radioGroup.setOnCheckedChangeListener(listener1);
		radioGroup2.setOnCheckedChangeListener(listener2);			
		radioGroup12.setOnCheckedChangeListener(listener12);
		radioGroup22.setOnCheckedChangeListener(listener22);
		c_lumina = (CheckBox) findViewById(R.id.c_lumina);
		nightmode = (CheckBox) findViewById(R.id.nightmode);
		i_lumina = (SeekBar) findViewById(R.id.i_lumina);
		// The seek bar only previews brightness; the value is stored when buttonSave runs.
		i_lumina.setOnSeekBarChangeListener(seekbarlistener);
		// With no stored value, brightness defaults to 75, applied to the window as 0.75 on the 0
		// to 1 scale.
		if(LoadPreferences("i_lumina") == null)
		{
			LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = 75 * 0.01f;
			getWindow().setAttributes(params);
			i_lumina.setProgress(75);
		}
		else
		{
			// The stored value is clamped to 0..100 before scaling, so "120" gives the window 1.0
			// and "-5" gives 0.0.
			int x = Integer.parseInt(LoadPreferences("i_lumina"));
			x = x < 0 ? 0 : x;
			x = x > 100 ? 100 : x;
			
			LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = x * 0.01f;
			getWindow().setAttributes(params);
			
			i_lumina.setProgress(Integer.parseInt(LoadPreferences("i_lumina")));
		}
		// With no stored value the screen is kept on; otherwise only "1", compared
		// case-insensitively, keeps it on, and any other value clears the flag.
		if(LoadPreferences("c_lumina") == null)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			c_lumina.setChecked(true);
		}
		else
		{
			if(LoadPreferences("c_lumina").equalsIgnoreCase("1"))
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				c_lumina.setChecked(true);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				c_lumina.setChecked(false);
			}
		}
		// Night mode only sets the checkbox here; this activity stores the flag but applies
		// nothing for it.
		if(LoadPreferences("nightmode") == null)
		{
			nightmode.setChecked(false);
		}
		else
		{
			if(LoadPreferences("nightmode").equalsIgnoreCase("1"))
				nightmode.setChecked(true);
			else
				nightmode.setChecked(false);
		}
		final View bs = findViewById(R.id.button1);
		bs.setOnClickListener(buttonSave);
	}
	private OnSeekBarChangeListener seekbarlistener = new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
			int x = i_lumina.getProgress();
			x = x < 0 ? 0 : x;
			x = x > 100 ? 100 : x;
			LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = x * 0.01f;
			getWindow().setAttributes(params);
		}
	};
    /**
     * Checks the button for the stored "alarma" value and sets alarm to match, falling back to
     * alarm1 when nothing is stored. It must run while the group listeners are detached, or
     * checking a button would clear the other groups and play the sound.
     */
    protected void setMusic()
	{
		if(LoadPreferences("alarma") == null)
		{
			radioGroup.check(R.id.alarm1);
    		alarm = "1";
		}
		else
		{
			// Each separate if rereads the preference; at most one matches because the values are
			// distinct, and an unknown value checks no button.
			if(LoadPreferences("alarma").equalsIgnoreCase("1"))
			{
				alarm = "1";
				radioGroup.check(R.id.alarm1);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("2"))
			{
				alarm = "2";
				radioGroup.check(R.id.alarm2);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("3"))
			{
				alarm = "3";
				radioGroup12.check(R.id.alarm3);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("4"))
			{
				alarm = "4";
				radioGroup12.check(R.id.alarm4);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("5"))
			{
				alarm = "5";
				radioGroup2.check(R.id.alarm5);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("6"))
			{
				alarm = "6";
				radioGroup2.check(R.id.alarm6);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("7"))
			{
				alarm = "7";
				radioGroup22.check(R.id.alarm7);
			}
			if(LoadPreferences("alarma").equalsIgnoreCase("8"))
			{
				alarm = "8";
				radioGroup22.check(R.id.alarm8);
			}
		}
    }
	/**
	 * Persists every setting at once and then finishes; changes made on this screen are not stored
	 * if the activity is left any other way.
	 */
	private final OnClickListener buttonSave = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SavePreferences("alarma", alarm);
			if(c_lumina.isChecked())
			{
				SavePreferences("c_lumina", "1");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				SavePreferences("c_lumina", "0");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if(nightmode.isChecked())
				SavePreferences("nightmode", "1");
			else
				SavePreferences("nightmode", "0");
			// Clamps progress to 0..100; 40 becomes brightness 0.4 and is stored as "40", the form
			// onCreate parses back.
			int x = i_lumina.getProgress();
			x = x < 0 ? 0 : x;
			x = x > 100 ? 100 : x;
			LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = x * 0.01f;
			getWindow().setAttributes(params);
			SavePreferences("i_lumina", Integer.toString(x));
			finish();
		}
	};
    /**
     * Handles alarm1 and alarm2. Clearing the other three groups keeps at most one of the eight
     * buttons checked across the screen.
     */
    private OnCheckedChangeListener listener1 = new OnCheckedChangeListener(){
	    @Override
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	// clearCheck() on a group reports NO_ID to its listener, so a cleared group must not
	    	// change alarm or play a sound.
	    	if(checkedId == View.NO_ID) 
	    		return; 

            /* Remove the listener before clearing so it 
               doesn't fire. */
	    	radioGroup22.setOnCheckedChangeListener(null);
			radioGroup22.clearCheck();
			radioGroup22.setOnCheckedChangeListener(listener22);

	    	radioGroup12.setOnCheckedChangeListener(null);
			radioGroup12.clearCheck();
			radioGroup12.setOnCheckedChangeListener(listener12);
			
			radioGroup2.setOnCheckedChangeListener(null);
			radioGroup2.clearCheck();
			radioGroup2.setOnCheckedChangeListener(listener2);
			
		    // Ids outside this group's two buttons fall to default and change nothing.
		    switch(checkedId) {
			    case R.id.alarm1:
			    	alarm = "1";
			    	MakeSound(R.raw.alarm);
			    	break;
			    case R.id.alarm2:
			    	alarm = "2";
			    	MakeSound(R.raw.alarm2);
			    	break;
			    default:
			    	break;
		    }
	    }
    };
    /**
     * Same pattern for alarm3 and alarm4, clearing radioGroup, radioGroup2 and radioGroup22.
     */
    private OnCheckedChangeListener listener12 = new OnCheckedChangeListener(){
	    @Override
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	// NO_ID comes from clearCheck(); ignore it so clearing this group keeps the current
	    	// alarm.
	    	if(checkedId == View.NO_ID) 
	    		return; 

            /* Remove the listener before clearing so it 
               doesn't fire. */
	    	radioGroup22.setOnCheckedChangeListener(null);
			radioGroup22.clearCheck();
			radioGroup22.setOnCheckedChangeListener(listener22);

	    	radioGroup.setOnCheckedChangeListener(null);
			radioGroup.clearCheck();
			radioGroup.setOnCheckedChangeListener(listener1);
			
			radioGroup2.setOnCheckedChangeListener(null);
			radioGroup2.clearCheck();
			radioGroup2.setOnCheckedChangeListener(listener2);
		    switch(checkedId) {
			    case R.id.alarm3:
			    	alarm = "3";
			    	MakeSound(R.raw.alarm3);
			    	break;
			    case R.id.alarm4:
			    	alarm = "4";
			    	MakeSound(R.raw.alarm4);
			    	break;
			    default:
			    	break;
		    }
	    }
   };
    /**
     * Same pattern for alarm5 and alarm6, clearing radioGroup, radioGroup12 and radioGroup22.
     */
    private OnCheckedChangeListener listener2 = new OnCheckedChangeListener(){
	    @Override
	    public void onCheckedChanged(RadioGroup group, int checkedId) { 
	    	// NO_ID comes from clearCheck(); ignore it so clearing this group keeps the current
	    	// alarm.
	    	if(checkedId == View.NO_ID) 
	    		return; 

            /* Remove the listener before clearing so it 
               doesn't fire. */
			radioGroup.setOnCheckedChangeListener(null);
			radioGroup.clearCheck();
			radioGroup.setOnCheckedChangeListener(listener1);

	    	radioGroup12.setOnCheckedChangeListener(null);
			radioGroup12.clearCheck();
			radioGroup12.setOnCheckedChangeListener(listener12);
		    
	    	radioGroup22.setOnCheckedChangeListener(null);
			radioGroup22.clearCheck();
			radioGroup22.setOnCheckedChangeListener(listener22);
		    switch(checkedId) {
			    case R.id.alarm5:
			    	alarm = "5";
			    	MakeSound(R.raw.alarm5);
			    	break;
			    case R.id.alarm6:
			    	alarm = "6";
			    	MakeSound(R.raw.alarm6);
			    	break;
			    default:
			    	break;
		    }
	    }
    };
    /**
     * Same pattern for alarm7 and alarm8, clearing radioGroup, radioGroup12 and radioGroup2.
     */
    private OnCheckedChangeListener listener22 = new OnCheckedChangeListener(){
	    @Override
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	// NO_ID comes from clearCheck(); ignore it so clearing this group keeps the current
	    	// alarm.
	    	if(checkedId == View.NO_ID) 
	    		return; 

            /* Remove the listener before clearing so it 
               doesn't fire. */
	    	radioGroup.setOnCheckedChangeListener(null);
			radioGroup.clearCheck();
			radioGroup.setOnCheckedChangeListener(listener1);

	    	radioGroup12.setOnCheckedChangeListener(null);
			radioGroup12.clearCheck();
			radioGroup12.setOnCheckedChangeListener(listener12);
		    
	    	radioGroup2.setOnCheckedChangeListener(null);
			radioGroup2.clearCheck();
			radioGroup2.setOnCheckedChangeListener(listener2);
		    switch(checkedId) {
			    case R.id.alarm7:
			    	alarm = "7";
			    	MakeSound(R.raw.alarm7);
			    	break;
			    case R.id.alarm8:
			    	alarm = "8";
			    	MakeSound(R.raw.alarm8);
			    	break;
			    default:
			    	break;
		    }
	    }
    };
    @Override
	protected void onPause() {
		super.onPause();
		// Stops any preview still playing when the screen leaves the foreground.
		try 
		{
			if (mediaPlayer != null) 
			{
				mediaPlayer.setLooping(false);
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			Log.e("melsarel","Setari onPause Error: "+e.getMessage());
		}
		// The listeners stay detached until onResume has restored the stored choice.
		radioGroup.setOnCheckedChangeListener(null);
		radioGroup12.setOnCheckedChangeListener(null);
		radioGroup2.setOnCheckedChangeListener(null);
		radioGroup22.setOnCheckedChangeListener(null);
    }  
    @Override
	protected void onResume() {
		// Repeats the restore from onCreate, so an alarm picked but not saved before pausing is
		// replaced by the stored "alarma" choice when the screen returns.
		super.onResume();
		radioGroup.setOnCheckedChangeListener(null);
		radioGroup12.setOnCheckedChangeListener(null);
		radioGroup2.setOnCheckedChangeListener(null);
		radioGroup22.setOnCheckedChangeListener(null);
		radioGroup.clearCheck();
		radioGroup2.clearCheck();
		radioGroup12.clearCheck();
		radioGroup22.clearCheck();
		setMusic();
		radioGroup.setOnCheckedChangeListener(listener1);
		radioGroup2.setOnCheckedChangeListener(listener2);			
		radioGroup12.setOnCheckedChangeListener(listener12);
		radioGroup22.setOnCheckedChangeListener(listener22);
    }  
}
