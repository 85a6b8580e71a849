/*
 * Edits three login values (user name, password, domain) kept in the default SharedPreferences.
 * onResume creates a fresh User holder and loads the stored strings into the text fields, with
 * missing keys shown as empty. onStop reads the fields back, and insertPreference writes them
 * together only when all three are non-empty. The prefs field is set in onResume, so the save path
 * assumes onResume has run before onStop.
 */
package cz.beldeno.DoorbellViewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

public class ActivityUserSettings extends Activity {
	private User user;
	private SharedPreferences prefs;
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		setContentView(R.layout.user_settings);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		user = new User();
		prefs = 
			PreferenceManager.getDefaultSharedPreferences(this);
		prepareScreen();
	}
	
	private void prepareScreen() {
		EditText et = (EditText) findViewById(R.id.editTextUsername);
		et.setText(prefs.getString(this.getString(R.string.pref_username_key), ""));

		et = (EditText) findViewById(R.id.editTextPassword);
		et.setText(prefs.getString(this.getString(R.string.pref_passwd_key), ""));

		et = (EditText) findViewById(R.id.editTextDomain);
		et.setText(prefs.getString(this.getString(R.string.pref_domain_key), ""));
	}

	private void saveScreen() {
		String data = "";
		EditText et = (EditText)findViewById(R.id.editTextUsername);
		data = et.getText().toString();
		// One empty field clears insert, so nothing is written and all three stored values stay as
		// they were.
		boolean insert = true;
		if (checkError(data, EditTextType.Username)) {
			insert = false;
		} else {
			user.userName = data;
		}
		et = (EditText)findViewById(R.id.editTextPassword);
		data = et.getText().toString();
		if (checkError(data, EditTextType.Password)) {
			insert = false;
		} else {
			user.password = data;
		}
		et = (EditText)findViewById(R.id.editTextDomain);
		data = et.getText().toString();
		if (checkError(data, EditTextType.Domain)) {
			insert = false;
		} else {
			user.domain = data;
		}

		if (insert) {
			insertPreference();
		}			
	}
	@Override
	public void onStop() {
		super.onStop();
		saveScreen();
	}
	void insertPreference() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(this.getString(R.string.pref_username_key), user.userName);
		edit.putString(this.getString(R.string.pref_passwd_key), user.password);
		edit.putString(this.getString(R.string.pref_domain_key), user.domain);
		// commit writes synchronously, so the values are stored before onStop returns.
		edit.commit();
	}
	/**
	 * Returns true for an error, meaning null or empty text; the type argument does not affect the
	 * result.
	 */
	boolean checkError(String data, EditTextType type) {
		if (data == null || data.length() == 0)
		{
			return true;
		}		
		return false;
	}
	enum EditTextType {
		Username,
		Password,
		Domain,
	}
	class User {
		String userName;
		String password;
		String domain;
	}
}
