package v5;

/**
 * Marks a screen that reads and writes the app's stored settings.
 */
public interface SettingsAware {
}
