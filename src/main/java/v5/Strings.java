package v5;

/**
 * Texts shown by the screens, and the separator used inside band level keys.
 */
public final class Strings {

    public static final String EQUALIZER_TITLE = "Equalizer";
    public static final String PRESET_1 = "Preset 1";
    public static final String PRESET_2 = "Preset 2";
    public static final String PRESET_3 = "Preset 3";
    public static final String PRESET_4 = "Preset 4";
    public static final String PRESET_5 = "Preset 5";
    public static final String BAND_SEPARATOR = "_";

    private Strings() { }
}
