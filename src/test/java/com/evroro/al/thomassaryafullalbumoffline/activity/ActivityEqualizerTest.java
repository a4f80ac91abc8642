/*
 * Checks ActivityEqualizer against a fake device under Robolectric. Shadows replace the native
 * audio effect calls, record each parameter written in the shared applied map, and give the
 * equalizer a fixed band count and level range. Each test seeds settings through PreferenceStore,
 * opens the screen with open() and works its controls. It then checks the stored keys, what the
 * device received, or what a freshly opened screen shows, so values must survive a reopen.
 */
package com.evroro.al.thomassaryafullalbumoffline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static v5.PrefKeys.*;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import com.evroro.al.thomassaryafullalbumoffline.R;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import a6.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityEqualizerTest.DeviceEffect.class, ActivityEqualizerTest.DeviceEqualizer.class})
public class ActivityEqualizerTest {

    /** What the screen set on the device's effects: "Effect@session#band or parameter" to value. */
    static final Map<String, Integer> applied = new HashMap<>();

    /** A device's audio effects, which log what is set on them. */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        /**
         * Prefix of every key this effect logs, built at setup from the Java class name and the
         * session, such as "Equalizer@7#".
         */
        String name;

        @Implementation
        protected int native_setup(Object effect, String type, String uuid, int priority, int session,
                int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel source, boolean probe) {
            // The native setup receives a weak reference to the Java effect, and its simple class
            // name tells the equalizer, bass boost and virtualizer apart in the log.
            name = ((WeakReference<?>) effect).get().getClass().getSimpleName() + "@" + session + "#";
            // Returning 0 reports success, so the effect's constructor goes on.
            return 0;
        }

        @Override
        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // The key ends with the parameter's last int, so a level write for band 3 on session 7
            // is logged as "Equalizer@7#3". Only the value's first short is kept, which holds the
            // level or strength.
            applied.put(name + ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(psize - 4),
                    (int) ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0));
            // Delegates to Robolectric's shadow so its own handling and return code still apply.
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /** A device's equalizer: five bands unless a test sets fewer, levels from -1500 to 1500, no presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        /**
         * Static so a test can change it before the equalizer is created; a test that changes it
         * must set it back, because later tests read the same field.
         */
        static int bands = 5;

        @Override
        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            // A write whose first int is 2 and whose second int is a band at or beyond the count
            // is refused with ERROR_BAD_VALUE; with 3 bands, a level for band 3 fails.
            return key.getInt(0) == 2 && key.getInt(4) >= bands
                    ? AudioEffect.ERROR_BAD_VALUE : super.native_setParameter(psize, param, vsize, value);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The request's first int picks the answer: 0 gets the band count, 1 gets the minimum
            // and maximum level, and any other key gets a single 0.
            int key = parameter.order(ByteOrder.nativeOrder()).getInt(0);
            short[] answer = key == 1 ? new short[] {-1500, 1500} : new short[] {(short) (key == 0 ? bands : 0)};
            // Two bytes per short, in native order like the parameters the effects read.
            ByteBuffer buffer = ByteBuffer.allocate(2 * answer.length).order(ByteOrder.nativeOrder());
            buffer.asShortBuffer().put(answer);
            return Optional.of(buffer);
        }
    }

    // Opens the same preference file the screen uses, so values put here are what the screen
    // reads, and values the screen writes can be read back here.
    final PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());

    static ActivityEqualizer open() {
        ActivityEqualizer a = Robolectric.buildActivity(ActivityEqualizer.class).setup().get();
        // Runs work the screen posts while opening, so the controls already show stored values
        // when a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void choose(ActivityEqualizer a, int preset) {
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(preset);
        // The selection reaches the screen's listener through the looper, so idling lets the
        // preset switch finish before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithEveryControlShowingStoredValues() {
        // Preset 2's band 1 at 750 maps to progress 75 on the 0 to 100 scale for -1500 to 1500;
        // band 0 has no stored level, reads 0 and sits at the midpoint 50.
        prefs.putInt(PRESET_INDEX, 2);
        prefs.putInt(BAND_LEVEL_PREFIX + "2_1", 750);
        prefs.putInt(BASS_BOOST_PREFIX + 2, 300);
        prefs.putInt(VIRTUALIZER_PREFIX + 2, 400);
        prefs.putBoolean(EFFECTS_ENABLED, true);

        ActivityEqualizer a = open();

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals("Equalizer", toolbar.getTitle());
        // Child 0 of the toolbar is taken to be its title view.
        assertEquals(Color.WHITE, ((TextView) toolbar.getChildAt(0)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP),
                toolbar.getNavigationIcon().getColorFilter());
        Spinner spinner = a.findViewById(R.id.spinner);
        assertEquals(5, spinner.getCount());
        assertEquals(2, spinner.getSelectedItemPosition());
        assertTrue(a.enabledSwitch.isChecked());
        assertEquals(50, a.bandSliders[0].getProgress());
        assertEquals(75, a.bandSliders[1].getProgress());
        assertEquals(100, a.bandSliders[4].getMax());
        assertEquals(300, a.bassBoostSlider.getProgress());
        assertEquals(400, a.virtualizerSlider.getProgress());
        assertEquals(1000, a.virtualizerSlider.getMax());
        assertEquals(View.VISIBLE, a.flatButton.getVisibility());
    }

    @Test
    public void switchStoresFlagAndAppliesPresetOnStoredSession() {
        prefs.putInt(AUDIO_SESSION_ID, 7);
        prefs.putInt(PRESET_INDEX, 1);
        prefs.putInt(BAND_LEVEL_PREFIX + "1_3", -600);
        prefs.putInt(BASS_BOOST_PREFIX + 1, 250);
        prefs.putInt(VIRTUALIZER_PREFIX + 1, 900);
        ActivityEqualizer a = open();
        // Cleared after opening so that only the writes caused by the switch click are checked.
        applied.clear();

        a.enabledSwitch.performClick();

        assertTrue(prefs.getBoolean(EFFECTS_ENABLED, false));
        assertEquals(-600, (int) applied.get("Equalizer@7#3"));
        // Preset 1 has no stored level for band 0, so 0 is sent for it.
        assertEquals(0, (int) applied.get("Equalizer@7#0"));
        assertEquals(250, (int) applied.get("BassBoost@7#1"));
        assertEquals(900, (int) applied.get("Virtualizer@7#1"));
        a.enabledSwitch.performClick();
        // The second click turns the effects off, and a newly opened screen must show that off
        // flag.
        assertFalse(open().enabledSwitch.isChecked());

        // With 3 bands the stored level for band 3 is refused; the virtualizer check shows that
        // the later effects are still applied after that failure.
        DeviceEqualizer.bands = 3;
        a = open();
        applied.clear();
        a.enabledSwitch.performClick();
        // Set back before asserting, so a failing assert cannot leave 3 bands for other tests.
        DeviceEqualizer.bands = 5;
        assertEquals(900, (int) applied.get("Virtualizer@7#1"));
    }

    @Test
    public void bandSliderStoresLevelInDeviceRange() {
        ActivityEqualizer a = open();

        // Progress 75 gives -1500 + 75 * 3000 / 100 = 750 and progress 0 gives -1500, both stored
        // under preset 0 because no preset was chosen.
        a.bandSliders[3].setProgress(75);
        a.bandSliders[0].setProgress(0);

        assertEquals(750, prefs.getInt(BAND_LEVEL_PREFIX + "0_3", 0));
        assertEquals(-1500, prefs.getInt(BAND_LEVEL_PREFIX + "0_0", 0));
        assertEquals(75, open().bandSliders[3].getProgress());
    }

    @Test
    public void bassBoostSliderStoresStrength() {
        // Strength is stored as the slider's progress unchanged, unlike band levels.
        open().bassBoostSlider.setProgress(640);

        assertEquals(640, prefs.getInt(BASS_BOOST_PREFIX + 0, 0));
        assertEquals(640, open().bassBoostSlider.getProgress());
    }

    @Test
    public void virtualizerSliderStoresStrength() {
        open().virtualizerSlider.setProgress(820);

        assertEquals(820, prefs.getInt(VIRTUALIZER_PREFIX + 0, 0));
        assertEquals(820, open().virtualizerSlider.getProgress());
    }

    @Test
    public void choosingPresetKeepsChoiceAndEachPresetsValues() {
        ActivityEqualizer a = open();
        a.bassBoostSlider.setProgress(100);
        a.bandSliders[2].setProgress(80);

        // Preset 3 has nothing stored, so bass boost reads 0 and band 2 sits at the flat midpoint
        // 50, while preset 0 keeps its 100 and 80.
        choose(a, 3);
        assertEquals(0, a.bassBoostSlider.getProgress());
        assertEquals(50, a.bandSliders[2].getProgress());
        a.bassBoostSlider.setProgress(700);

        // The reopened screen shows preset 3 with its 700, so the chosen preset index was stored
        // too.
        a = open();
        assertEquals(700, a.bassBoostSlider.getProgress());
        choose(a, 0);
        assertEquals(0, prefs.getInt(PRESET_INDEX, -1));
        assertEquals(100, a.bassBoostSlider.getProgress());
        assertEquals(80, a.bandSliders[2].getProgress());
    }

    @Test
    public void flatZeroesCurrentPresetAndKeepsEnabledFlag() {
        prefs.putBoolean(EFFECTS_ENABLED, true);
        prefs.putInt(BAND_LEVEL_PREFIX + "0_2", 900);
        prefs.putInt(BASS_BOOST_PREFIX + 0, 500);
        prefs.putInt(VIRTUALIZER_PREFIX + 0, 600);
        ActivityEqualizer a = open();

        // Flat writes 0 for each band, the bass boost and the virtualizer of the current preset,
        // which puts band sliders at 50; the enabled flag is left as it was.
        a.flatButton.performClick();

        assertEquals(0, prefs.getInt(BAND_LEVEL_PREFIX + "0_2", -1));
        assertEquals(0, prefs.getInt(BASS_BOOST_PREFIX + 0, -1));
        assertEquals(0, prefs.getInt(VIRTUALIZER_PREFIX + 0, -1));
        assertEquals(50, a.bandSliders[2].getProgress());
        assertEquals(0, a.bassBoostSlider.getProgress() + a.virtualizerSlider.getProgress());
        assertTrue(a.enabledSwitch.isChecked() && prefs.getBoolean(EFFECTS_ENABLED, false));
    }

    @Test
    public void upArrowClosesScreen() {
        ActivityEqualizer a = open();
        ((Toolbar) a.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(a.isFinishing());
    }
}
