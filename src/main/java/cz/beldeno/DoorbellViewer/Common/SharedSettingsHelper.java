/*
 * Enum singleton over the application's default shared preferences, created the first time
 * INSTANCE is used. Getters return an empty string, false, 0 or 0L for missing keys. Each save
 * writes one value through the shared editor and commits it at once, before returning.
 */
package cz.beldeno.DoorbellViewer.Common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.beldeno.DoorbellViewer.DoorbellApplication;

public enum SharedSettingsHelper {

	INSTANCE;

	
	private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * The application object must already exist when INSTANCE is first touched, because the
     * constructor reads it.
     */
    private SharedSettingsHelper() {
        settings = PreferenceManager
                .getDefaultSharedPreferences(DoorbellApplication
                        .getApplication());
        editor = settings.edit();

    }

	public String getValueString(String what) {
		return settings.getString(what, "");
	}

    public Boolean getValueBoolean(String what) {
        return settings.getBoolean(what, false);
    }
    public void saveValueBoolean(String what, Boolean value) {
        editor.putBoolean(what, value);
        
        editor.commit();
    }
	public void saveValueString(String what, String value) {
		editor.putString(what, value);
		editor.commit();
	}
	
	public Integer getIntValue(String what) {
		return settings.getInt(what, 0);
	}
    /**
     * Takes a string resource id and uses its text as the key.
     */
    public Integer getIntValue(int what) {
        return settings.getInt(DoorbellApplication.getApplication().getString(what), 0);
    }
	public void saveIntValue(String what, Integer value) {
		editor.putInt(what, value);
		editor.commit();
	}
	
	public long getLongValue(String what) {
		return settings.getLong(what, 0L);
	}
	public void saveLongValue(String what, long value) {
		editor.putLong(what, value);
		editor.commit();
	}

}
