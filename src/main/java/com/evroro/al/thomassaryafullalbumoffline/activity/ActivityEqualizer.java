/*
 * Provides the audio effects screen: an on/off switch, a reset button, bass boost and virtualizer
 * sliders, up to five band sliders and a preset picker, all bound to values kept in
 * PreferenceStore. Every stored level is keyed by the selected preset, and band levels also by
 * band, so each of the five presets holds its own settings. Slider moves and the switch write
 * preferences and push values to the live effects through short-lived Equalizer, BassBoost and
 * Virtualizer instances on the stored audio session id. Preset selection and reset go the other
 * way, reading preferences back into the controls via refreshControls. Effect errors are swallowed
 * throughout.
 */
package com.evroro.al.thomassaryafullalbumoffline.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evroro.al.thomassaryafullalbumoffline.R;

import a6.PreferenceStore;
import v5.PrefKeys;
import v5.SettingsAware;
import v5.Strings;

public class ActivityEqualizer extends AppCompatActivity implements SettingsAware, SeekBar.OnSeekBarChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Number of band slider views in the layout; the loops that apply levels or attach listeners
     * stop at the smaller of this and numberOfBands.
     */
    final int bandCount = 5;
    SeekBar bassBoostSlider = null;
    SeekBar virtualizerSlider = null;
    SwitchCompat enabledSwitch = null;
    Button flatButton = null;
    /**
     * Band level range reported by the equalizer in onCreate; these defaults remain if creating
     * the equalizer fails, giving a span of 100.
     */
    int minLevel = 0;
    int maxLevel = 100;
    SeekBar[] bandSliders = new SeekBar[bandCount];
    /**
     * Bands the device equalizer reports; stays 0 if the equalizer could not be created, which
     * makes every band loop do nothing.
     */
    int numberOfBands = 0;
    /**
     * Selected preset, 0 to 4, which is part of every stored level key.
     */
    int presetIndex = 0;
    PreferenceStore prefs;

    private void setEffectsEnabled(CompoundButton buttonView, boolean isChecked) {
        // Save the state and apply the stored levels of the current preset
        this.prefs.putBoolean(PrefKeys.EFFECTS_ENABLED, isChecked);
        try {
            // Each effect is a new instance with priority 0 on the stored session id and is
            // released at the end, so nothing is held between calls; if any step throws, the rest
            // is skipped, but the enabled flag has already been saved above.
            Equalizer eq = new Equalizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            BassBoost bb = new BassBoost(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            Virtualizer vir = new Virtualizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));

            eq.setEnabled(isChecked);
            bb.setEnabled(isChecked);
            vir.setEnabled(isChecked);

            if (isChecked) {
                // Only bands that have a slider are restored.
                for (int i = 0; (i < numberOfBands) && (i < bandCount); i = i + 1) {
                    eq.setBandLevel((short) i, (short) this.prefs.getInt(PrefKeys.BAND_LEVEL_PREFIX + this.presetIndex + Strings.BAND_SEPARATOR + i, 0));
                }
                bb.setStrength((short) this.prefs.getInt(PrefKeys.BASS_BOOST_PREFIX + this.presetIndex, 0));
                vir.setStrength((short) this.prefs.getInt(PrefKeys.VIRTUALIZER_PREFIX + this.presetIndex, 0));
            }

            eq.release();
            bb.release();
            vir.release();
        } catch (Exception e) { } // do nothing
    }

    /**
     * Zeroes bass boost, virtualizer and every band of the current preset, both on the live
     * effects and in storage, then redraws the controls; the stored enabled flag is not changed.
     */
    public void resetToFlat() {
        try {
            Equalizer eq = new Equalizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            BassBoost bb = new BassBoost(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            Virtualizer vir = new Virtualizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));

            bb.setEnabled(false);
            bb.setStrength((short) 0);

            vir.setEnabled(false);
            vir.setStrength((short) 0);

            for (int i = 0; i < numberOfBands; i = i + 1) {
                eq.setBandLevel((short) i, (short) 0);
                this.prefs.putInt(PrefKeys.BAND_LEVEL_PREFIX + this.presetIndex + Strings.BAND_SEPARATOR + i, 0);
            }
            this.prefs.putInt(PrefKeys.BASS_BOOST_PREFIX + this.presetIndex, 0);
            this.prefs.putInt(PrefKeys.VIRTUALIZER_PREFIX + this.presetIndex, 0);
            // Slider updates made here fire onProgressChanged, which opens its own effect
            // instances while these are still held.
            refreshControls();

            eq.release();
            bb.release();
            vir.release();
        } catch (Exception ex) { } // do nothing
    }

    public void updateBassBoostSlider() {
        // Show current bass boost strength
        try {
            bassBoostSlider.setProgress((short) this.prefs.getInt(PrefKeys.BASS_BOOST_PREFIX + this.presetIndex, 0));
        } catch (Exception e) { } // do nothing
    }

    public void updateBandSliders() {
        // Show current strength levels for all bands
        try {
            for (int band = 0; band < numberOfBands; band = band + 1) {
                // The stored level is narrowed to short, as the equalizer API uses.
                int level = (short) this.prefs.getInt(PrefKeys.BAND_LEVEL_PREFIX + this.presetIndex + Strings.BAND_SEPARATOR + band, 0);
                // Maps a level to slider progress around a midpoint of 50; with a range of -1500
                // to 1500, level 750 gives 75000 / 3000 + 50 = 75, and level 0 gives 50.
                int progress = ((level * 100) / (maxLevel - minLevel)) + 50;
                bandSliders[band].setProgress(progress);
            }
        } catch (Exception e) { } // do nothing
    }

    public void refreshControls() {
        updateBandSliders();
        updateBassBoostSlider();
        updateVirtualizerSlider();
        // setChecked calls setEffectsEnabled only when the state actually changes, so with the
        // switch already on, a preset change reaches the effects through the slider updates above
        // instead.
        enabledSwitch.setChecked( this.prefs.getBoolean(PrefKeys.EFFECTS_ENABLED, false) );
    }

    public void updateVirtualizerSlider() {
        // Show the current virtualizer strength
        try {
            virtualizerSlider.setProgress((short) this.prefs.getInt(PrefKeys.VIRTUALIZER_PREFIX + this.presetIndex, 0));
        } catch (Exception e) { } // do nothing
    }

    @Override
    public void onClick(View v) {
        if (v == flatButton) {
            resetToFlat();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        this.prefs = new PreferenceStore(this);
        // Read before the spinner is built so its initial selection matches and onItemSelected
        // does not save it again.
        this.presetIndex = this.prefs.getInt(PrefKeys.PRESET_INDEX, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
            upArrow.setColorFilter(ContextCompat.getColor(this,R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setTitle(Strings.EQUALIZER_TITLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.enabledSwitch = findViewById(R.id.enabled);
        this.enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setEffectsEnabled(buttonView, isChecked));

        this.flatButton = findViewById(R.id.flat);
        this.flatButton.setOnClickListener(this);

        this.bassBoostSlider = findViewById(R.id.bass_boost);
        this.virtualizerSlider = findViewById(R.id.virtualizer);

        if (this.bassBoostSlider != null) {
            this.bassBoostSlider.setOnSeekBarChangeListener(this);
        }
        if (this.virtualizerSlider != null) {
            this.virtualizerSlider.setOnSeekBarChangeListener(this);
        }

        this.bandSliders[0] = findViewById(R.id.slider_1);
        this.bandSliders[1] = findViewById(R.id.slider_2);
        this.bandSliders[2] = findViewById(R.id.slider_3);
        this.bandSliders[3] = findViewById(R.id.slider_4);
        this.bandSliders[4] = findViewById(R.id.slider_5);

        try {
            Equalizer eq = new Equalizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            this.numberOfBands = eq.getNumberOfBands();

            // Element 0 is the lowest and element 1 the highest band level the equalizer accepts.
            short[] lrange = eq.getBandLevelRange();

            this.minLevel = lrange[0];
            this.maxLevel = lrange[1];

            // Band sliders without a matching device band get no listener.
            for (int ii = 0; (ii < numberOfBands) && (ii < bandCount); ii++) {
                bandSliders[ii].setOnSeekBarChangeListener(this);
            }
            eq.release();
        } catch (Exception ex) { } // do nothing


        // The order of these labels fixes the preset index used in every preference key.
        String[] choices = {Strings.PRESET_1, Strings.PRESET_2, Strings.PRESET_3, Strings.PRESET_4, Strings.PRESET_5};
        Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(aa);
        spinner.setSelection(this.presetIndex);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Only a real change is saved, but the controls are always redrawn; onCreate never calls
        // refreshControls, so the spinner's report of its initial selection is what fills the
        // sliders and switch.
        if (this.presetIndex != pos) {
            this.prefs.putInt(PrefKeys.PRESET_INDEX, pos);
            this.presetIndex = pos;
        }
        refreshControls();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        // Every menu item, not only the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Update our stored setting and apply it right away if the equalizer is enabled
        try {
            Equalizer eq = new Equalizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            BassBoost bb = new BassBoost(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));
            Virtualizer vir = new Virtualizer(0, this.prefs.getInt(PrefKeys.AUDIO_SESSION_ID, 0));

            // fromUser is not checked, so progress set by refreshControls also lands here and
            // stores the converted value back into the current preset.
            if (seekbar == this.bassBoostSlider) {
                // Live changes are applied only while the equalizer on the session is enabled,
                // which the switch controls; the value is saved either way and applied later by
                // setEffectsEnabled.
                if (eq.getEnabled()) {
                    // A strength of 0 also turns the effect off.
                    bb.setEnabled(progress > 0);
                    bb.setStrength((short) progress);
                }
                this.prefs.putInt(PrefKeys.BASS_BOOST_PREFIX + this.presetIndex, progress);
            } else if (seekbar == this.virtualizerSlider) {
                if (eq.getEnabled()) {
                    vir.setEnabled(progress > 0);
                    vir.setStrength((short) progress);
                }
                this.prefs.putInt(PrefKeys.VIRTUALIZER_PREFIX + this.presetIndex, progress);
            } else {
                //convert progress to actual bandLevel
                int level = this.minLevel + (((this.maxLevel - this.minLevel) * progress) / 100);
                // The level computed above is the inverse of updateBandSliders: progress 75 with a
                // range of -1500 to 1500 gives -1500 + 3000 * 75 / 100 = 750.
                for (int band = 0; band < numberOfBands; band = band + 1) {
                    // Matching by reference identifies which band slider moved; an unmatched
                    // slider stores nothing.
                    if (bandSliders[band] == seekbar) {
                        if (eq.getEnabled()) {
                            eq.setBandLevel((short) band, (short) level);
                        }
                        this.prefs.putInt(PrefKeys.BAND_LEVEL_PREFIX + this.presetIndex + Strings.BAND_SEPARATOR + band, level);
                        break; // Item found
                    }
                }
            }
            eq.release();
            bb.release();
            vir.release();
        } catch (Exception ex) { } // do nothing
    }

    /**
     * No work on touch start or end; every change is handled in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) { }
}
