package v5;

/**
 * Keys of the stored settings. Per-preset values are stored under a prefix followed by the
 * preset index.
 */
public final class PrefKeys {

    public static final String EFFECTS_ENABLED = "effects_enabled";
    public static final String AUDIO_SESSION_ID = "audio_session_id";
    public static final String PRESET_INDEX = "preset_index";
    public static final String BAND_LEVEL_PREFIX = "band_level_";
    public static final String BASS_BOOST_PREFIX = "bass_boost_";
    public static final String VIRTUALIZER_PREFIX = "virtualizer_";

    private PrefKeys() { }
}
