/*
 * Stand-in for the user preference store of the maker's UI framework, which is not available:
 * the values are kept in the user's java.util.prefs node of the asking class's package.
 */
package soffico.ui.framework.impl;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UserPreferenceService {

    private final Preferences preferences;

    private UserPreferenceService(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * @return the preferences of the class's package
     */
    public static UserPreferenceService getInstance(Class<?> owner) {
        return new UserPreferenceService(Preferences.userNodeForPackage(owner));
    }

    public String get(String key, String defaultValue) {
        return preferences.get(key, defaultValue);
    }

    /**
     * Stores the value at once.
     */
    public void put(String key, String value) throws BackingStoreException {
        preferences.put(key, value);
        preferences.flush();
    }
}
