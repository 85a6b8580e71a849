/*
 * Main screen that pages through the stored doorbells, showing one video view or a grid of four,
 * and drives door calls through the SIP service. The doorbell list comes from the content
 * provider, and a page number selects which entries fill the fragment slots. Call commands built
 * here pass through sendToService as package-limited broadcasts. Call and registration events come
 * back through callReceiver, which updates inCall, incomingCall and inCallDoorbell and the buttons
 * of the matching fragment. These flags and currentPage are saved across recreation, and a
 * proximity sensor blanks the screen and blocks keys while a call is active.
 */
package cz.beldeno.DoorbellViewer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cz.beldeno.DoorbellViewer.Common.Constants;
import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.Common.Rtns;
import cz.beldeno.DoorbellViewer.Linphone.SipService;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class ActivityMain extends FragmentActivity implements View.OnClickListener {
	//	region INTENT CONSTANT
	public static final String INTENT_SERVICE_REQUEST = "cz.beldeno.doorbellviewer.SERVICE_CALL_REQUEST";
	/**
	 * Action set by sendToService on every request sent to the service.
	 */
	public static final String INTENT_ACTIVITY_REQUEST = "cz.beldeno.doorbellviewer.ACTIVITY_CALL_REQUEST";

	//	Activity to Service EXTRA
	public static final String INTENT_EXTRA_CALL_REQUEST = "cz.beldeno.doorbellviewer.ACTIVITY_EXTRA_CALL_REQUEST";
	/**
	 * Extra holding the id (not the array index) of the doorbell the request concerns.
	 */
	public static final String INTENT_EXTRA_CALL_REQUEST_DATA = "cz.beldeno.doorbellviewer.ACTIVITY_EXTRA_CALL_REQUEST_DATA";
	/**
	 * Extra carrying audioMode with an init request.
	 */
	public static final String INTENT_EXTRA_SIP_MODE = "cz.beldeno.doorbellviewer.ACTIVITY_EXTRA_SIP_MODE";
	/**
	 * Boolean extra sent with a speaker request.
	 */
	public static final String INTENT_EXTRA_SPEAKER_MODE = "cz.beldeno.doorbellviewer.ACTIVITY_EXTRA_SPEAKER_MODE";
//	endregion

	public boolean inCall;
	/**
	 * True from an accepted IncomingReceived event until the call is accepted, ended or rejected.
	 */
	public boolean incomingCall;
	/**
	 * Last call state decoded by callHandle.
	 */
	private LinphoneCall.State callState;
	/**
	 * These four strings are the Bundle keys used by onSaveInstanceState and
	 * onRestoreInstanceState.
	 */
	public final String inCallValue = "inCall";
	public final String incomingCallValue = "incomingCall";
	public final String inCallDoorbellValue = "inCallDoorbell";
	public final String currentPageValue = "currentPage";

	/**
	 * Static, so other classes can read it without an instance; true only between onStart and
	 * onStop.
	 */
	public static boolean running = false;
	/**
	 * Page index, not a doorbell index; in four-view mode page p shows doorbells 4p to 4p+3.
	 */
	private int currentPage = 0;
	/**
	 * Chosen in onCreate from screen size and the one-window preference, and fixed for the life of
	 * the activity.
	 */
	public boolean multiple;

	/**
	 * Index into allDoorbell of the doorbell in the call, or -1 for none; sendToService turns it
	 * into an id.
	 */
	private int inCallDoorbell = -1;
	/**
	 * Parsed in onStart from a string preference defaulting to "0"; registration toasts appear
	 * only when it is non-zero.
	 */
	private int audioMode = 0;

	private FragmentManager fragmentManager;
	/**
	 * Reloaded on every onResume, so stored indices refer to the latest query order.
	 */
	private Doorbell[] allDoorbell;

	/**
	 * Scratch value for the lock-screen window flags added in callHandle and cleared in endCall.
	 */
	private int flags;

	/**
	 * Set in registerProximitySenzor during onResume and used in onStop to remove the listener.
	 */
	private SensorManager sm;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		//		Choose single or multiple view layout by screen size
		switch (getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				multiple = false;
				break;
			// LARGE has no break of its own, so unless the screen is exactly 480x800 in either
			// orientation it falls into default and gets four views.
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getApplicationContext().
						getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(displayMetrics);

				int screenWidth = displayMetrics.widthPixels;
				int screenHeight = displayMetrics.heightPixels;

//				FIX Tle VGA
				if ((screenWidth == 480) && (screenHeight == 800)) {
					multiple = false;
					break;
				}
				if ((screenHeight == 480) & (screenWidth == 800)) {
					multiple = false;
					break;
				}
			// Reached both by sizes other than SMALL, NORMAL and LARGE and by LARGE screens that
			// matched neither resolution.
			default:
				multiple = true;
				break;
		}

		// The one-window preference defaults to true, so four views are used only when the screen
		// allows it and the user has turned that preference off.
		if (multiple) {
			SharedPreferences reader = PreferenceManager.getDefaultSharedPreferences(this);
			boolean one_windows = reader.getBoolean(getString(R.string.pref_one_window_mode_key), true);
			multiple = !one_windows;
		}

		if (multiple) {
			setContentView(R.layout.main_tablet);
		} else {
			setContentView(R.layout.main);
		}

		// The service is started rather than bound, so it keeps running after this activity stops;
		// only the exit menu item stops it.
		Intent intent = new Intent(this, SipService.class);
		startService(intent);

		registerReceiver(callReceiver, new IntentFilter(INTENT_SERVICE_REQUEST));

		fragmentManager = getSupportFragmentManager();
		// Loaded before prepareScreen, which needs it to pick the doorbell for each slot.
		allDoorbell = DoorbellMeta.getAllDoorbell(getContentResolver());

		prepareScreen();
		setListeners();

//		Write into log that App was STARTED
		Logger.logEvent("App started");

//		Write into log Version of App
		String appVer = null;
		// If the package lookup fails, only the stack trace is printed and no version line is
		// logged.
		try {
			appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Logger.logEvent("Version " + appVer);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Places a fresh fragment in each video container for currentPage, all in one transaction
	 * committed at the end.
	 */
	void prepareScreen() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (multiple) {
			int fragmentCounter = 0;
			// The bounds are 4*currentPage and 4*currentPage+3; for page 1 the loop covers indices
			// 4 to 7 and gives them slots one to four in order.
			for (int i = currentPage + currentPage * 3; i <= currentPage + 3 + currentPage * 3; i++) {
				int fragmentId = 0;
				switch (fragmentCounter) {
					case 0:
						fragmentId = R.id.videoFragment;
						break;
					case 1:
						fragmentId = R.id.videoFragment2;
						break;
					case 2:
						fragmentId = R.id.videoFragment3;
						break;
					case 3:
						fragmentId = R.id.videoFragment4;
						break;
				}
				replaceFragment(i, fragmentId, fragmentTransaction);
				fragmentCounter++;
			}
		} else {
			replaceFragment(currentPage, R.id.videoFragment, fragmentTransaction);
		}

		fragmentTransaction.commit();
	}

	/**
	 * An index past the end of the list gets an empty view with id -1; otherwise the fragment
	 * receives the doorbell's id, not its index.
	 */
	void replaceFragment(int poradi, int fragmentId, FragmentTransaction transaction) {
		if (allDoorbell.length <= poradi) {
			transaction.replace(fragmentId, MjpegViewFragment.newInstance(-1));
		} else {
			transaction.replace(fragmentId, MjpegViewFragment.newInstance(allDoorbell[poradi].id));
		}
	}

	/**
	 * Both arrow buttons go to onClick.
	 */
	private void setListeners() {
		findViewById(R.id.leftDoorbell).setOnClickListener(this);
		findViewById(R.id.rightDoorbell).setOnClickListener(this);
	}

	/**
	 * While a call is active paging is refused with a toast, so the doorbell in the call stays on
	 * screen.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.leftDoorbell:
				if (!inCall) {
					// There is no range check here; the arrow is hidden on the first and last page
					// by testMaxOrMinPage.
					scrollToPage(currentPage - 1);
				} else {
					Rtns.showToastNotification(ActivityMain.this, R.string.currentlyInCall);
				}
				break;
			case R.id.rightDoorbell:
				if (!inCall) {
					scrollToPage(currentPage + 1);
				} else {
					Rtns.showToastNotification(ActivityMain.this, R.string.currentlyInCall);
				}
			default:
				break;
		}
	}

	/**
	 * Requests are sent as the ordinal of these constants, so their order is the integer the
	 * service receives.
	 */
	public enum callRequest {
		undefined,
		init,
		accept,
		end,
		speaker
	}

	/**
	 * Finds the array index of the given id by a linear scan; if no entry has that id,
	 * inCallDoorbell keeps its previous value.
	 */
	public void initCall(int doorbellId) {
		if (doorbellId != -1) {
			int counter = 0;
			for (Doorbell doorbell : allDoorbell) {
				if (doorbell.id == doorbellId) {
					inCallDoorbell = counter;
					break;
				}
				counter++;
			}
		} else {
			// -1 is the id given to empty views, so there is no doorbell to call.
			Rtns.showToastNotification(ActivityMain.this, R.string.noDoorbellSet);
			return;
		}

		// The doorbell id is not added here; sendToService attaches it from inCallDoorbell.
		Intent intent = new Intent().putExtra(INTENT_EXTRA_CALL_REQUEST, callRequest.init.ordinal());
		intent.putExtra(INTENT_EXTRA_SIP_MODE, audioMode);
		sendToService(intent);
	}

	/**
	 * Clears the lock-screen flags added when an incoming call arrived, then asks the service to
	 * hang up. inCall is reset only later, by a CallEnd or CallReleased event or a CALL_END
	 * result.
	 */
	public void endCall() {
		flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		this.getWindow().clearFlags(flags);

		sendToService(new Intent().putExtra(INTENT_EXTRA_CALL_REQUEST, callRequest.end.ordinal()));
	}

	/**
	 * The flags are set before the service answers, so the fragment's call button changes at once.
	 */
	public void acceptCall() {
		inCall = true;
		incomingCall = false;
		sendToService(new Intent().putExtra(INTENT_EXTRA_CALL_REQUEST, callRequest.accept.ordinal()));

		changeCallButtonState(getViewNumber());
	}

	/**
	 * Maps inCallDoorbell to the container showing it; in four-view mode the slot is index mod 4,
	 * so index 6 gives 6 % 4 = 2 and videoFragment3. Returns -1 when no doorbell is selected.
	 */
	private int getViewNumber() {
		int result = -1;
		if (inCallDoorbell != -1) {
			if (multiple) {
				switch (inCallDoorbell % 4) {
					case 0:
						result = R.id.videoFragment;
						break;
					case 1:
						result = R.id.videoFragment2;
						break;
					case 2:
						result = R.id.videoFragment3;
						break;
					case 3:
						result = R.id.videoFragment4;
						break;
				}
			} else {
				result = R.id.videoFragment;
			}
		}
		return result;
	}

	/**
	 * Ignored when there is no doorbell or no fragment in that container yet.
	 */
	private void changeCallButtonState(int fragId) {
		if (fragId != -1) {
			if (fragmentManager != null) {
				MjpegViewFragment frag = (MjpegViewFragment)
						fragmentManager.findFragmentById(fragId);
				if (frag != null)
					frag.changeCallButton(inCall);
			}
		}
	}

	/**
	 * setPackage keeps the broadcast inside this app. The doorbell id is attached only when
	 * inCallDoorbell lies in 0 to length-1, so an index left over from a longer list sends no id.
	 */
	private void sendToService(Intent intent) {
		intent.setAction(INTENT_ACTIVITY_REQUEST);
		intent.setPackage(getPackageName());

		if (((inCallDoorbell <= (allDoorbell.length - 1)) && (inCallDoorbell >= 0))) {
			intent.putExtra(INTENT_EXTRA_CALL_REQUEST_DATA, allDoorbell[inCallDoorbell].id);
		}
		sendBroadcast(intent);
	}

	/**
	 * Dispatches on resultCode only. The recreate is posted 100 ms later on this thread, so it
	 * runs after this callback returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case ActivitySettings.RECREATE:
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						recreate();
					}
				}, 100);
				break;
			// Last case, so the missing break has no effect.
			case ActivityCall.CALL_END:
				inCall = false;
				incomingCall = false;
				changeCallButtonState(getViewNumber());
		}
	}

	/**
	 * Saved here and restored before onResume, which uses them to rebuild the page and the call
	 * buttons.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(inCallValue, inCall);
		outState.putBoolean(incomingCallValue, incomingCall);
		outState.putInt(inCallDoorbellValue, inCallDoorbell);
		outState.putInt(currentPageValue, currentPage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Missing keys read as false and 0.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		inCall = savedInstanceState.getBoolean(inCallValue);
		incomingCall = savedInstanceState.getBoolean(incomingCallValue);
		inCallDoorbell = savedInstanceState.getInt(inCallDoorbellValue);
		currentPage = savedInstanceState.getInt(currentPageValue);
	}

	/**
	 * Stores the new intent so the next onResume handles its call type.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Reloads the doorbells, replays any call event carried by the launch intent, then refreshes
	 * the buttons, arrows and current page, and shows the accept button again if a call was
	 * ringing.
	 */
	@Override
	public void onResume() {
		super.onResume();

		allDoorbell = DoorbellMeta.getAllDoorbell(getContentResolver());

		Logger.logEvent(buildWifiInfo());

		if (getIntent() != null) {
			// -1 marks launches that carry no call event.
			int callType = getIntent().getIntExtra(SipService.INTENT_CALL_TYPE, -1);
			if (callType != -1) {
				callReceiver.callHandle(getIntent());
			}
			// Cleared so a later resume does not handle the same event again.
			setIntent(null);
		}

		changeCallButtonState(getViewNumber());
		checkNumberDoorbells();

		// Rebinds every slot to the list just reloaded.
		scrollToPage(currentPage);

		registerProximitySenzor();

		// Relies on getViewNumber naming a container that holds a fragment.
		if (incomingCall) {
			MjpegViewFragment frag = (MjpegViewFragment)
					fragmentManager.findFragmentById(getViewNumber());
			frag.showIncomingButton();
		}
	}

	/**
	 * Called on each onResume; the listener is removed in onStop.
	 */
	private void registerProximitySenzor() {
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// We proceed only on devices which support proximity sensing.
		if (s != null) {
			sm.registerListener(sProximitySensorListener, s,
					SensorManager.SENSOR_DELAY_UI);
			Log.i("Proximity sensor detected, registering");
		}
	}

	/**
	 * Acts only while in a call or while the screen is already blanked, so moving away after the
	 * call ends still restores the view. Events with a zero timestamp are skipped.
	 */
	private SensorEventListener sProximitySensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.timestamp != 0 && (inCall || keyBlocked)) {
				final boolean isNear = isProximitySensorNearby(event);

				Window window = getWindow();
				WindowManager.LayoutParams lAttrs = getWindow().getAttributes();

				ViewGroup ctnr = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
				View view = ctnr.getChildAt(0);

				// Near: full screen, hide the content view and set keyBlocked so onKeyDown
				// swallows keys. Far: clear the flag, read the attributes again after clearFlags
				// changed them, and show the view.
				if (isNear) {
					lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					view.setVisibility(View.INVISIBLE);
					keyBlocked = true;
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					lAttrs = getWindow().getAttributes();
					view.setVisibility(View.VISIBLE);
					keyBlocked = false;
				}
				// Applies the attribute change to the window.
				window.setAttributes(lAttrs);
			}
		}

	};

	/**
	 * Compares current event value with maximum distance value.
	 */
	public static Boolean isProximitySensorNearby(final SensorEvent event) {
		// With a binary sensor whose maximum is 1.0 the threshold drops to 1.0, so 0 is near and
		// 1.0 is far. With a maximum of 5, a reading of 3 is below 4.001 and counts as near.
		float threshold = 4.001f; // <= 4 cm is near

		final float distanceInCm = event.values[0];
		final float maxDistance = event.sensor.getMaximumRange();
		Log.d("Proximity sensor report [", distanceInCm, "] , for max range [", maxDistance, "]");

		if (maxDistance <= threshold) {
			// Case binary 0/1 and short sensors
			threshold = maxDistance;
		}
		return distanceInCm < threshold;
	}

	/**
	 * Integer.valueOf throws NumberFormatException if the stored preference is not a number.
	 */
	@Override
	public void onStart() {
		super.onStart();

		audioMode = Integer.valueOf(PreferenceManager.
				getDefaultSharedPreferences(this).getString(getString(R.string.audioKey), "0"));
		running = true;
	}

	/**
	 * Removes the proximity listener registered in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();
		running = false;

		sm.unregisterListener(sProximitySensorListener);
	}

	/**
	 * The default action finishes the activity, and the call is then ended, so leaving by back
	 * hangs up.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		endCall();
	}

	/**
	 * Arrows appear only when the provider's doorbell count exceeds the views per page, which is
	 * one or four.
	 */
	private void checkNumberDoorbells() {
		int view_count = 1;
		if (multiple) {
			view_count = 4;
		}
		if (DoorbellMeta.getDoorbellCount(getContentResolver()) > view_count) {
			findViewById(R.id.arrowButtonContainer).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.arrowButtonContainer).setVisibility(View.GONE);
		}
		testMaxOrMinPage(currentPage);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Settings can return RECREATE, handled in onActivityResult.
			case R.id.settings:
				/* show the Settings Activity */
				Intent settingsActivity = new Intent(getBaseContext(), ActivitySettings.class);
				startActivityForResult(settingsActivity, 0);
				break;
			// Mails the event log file from the package folder on external storage as an
			// attachment.
			case R.id.sendLog:
				Uri uri = Uri.fromFile(new File("/sdcard/" + getPackageName() + "/" + Constants.fileName));

				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Logged events");
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[]{"developer@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_CC,
						new String[]{"support@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_TEXT, "New logged events");

				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				break;
			// Stops the service before finishing; otherwise the service keeps running without the
			// activity.
			case R.id.exit:
				Intent service = new Intent(this, SipService.class);
				stopService(service);
				this.finish();
				break;
			case R.id.about:
				String aboutMessage = null;
				try {
					aboutMessage = getString((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.appName)) + " "
							+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName +
							"\n" + getString((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.copyright)) +
							"\n" + getString((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.aboutUrl)) +
							"\n" + buildWifiInfo();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// Opens the existing manual only when the version recorded in preferences equals
				// DoorbellApplication.manualVersion. Otherwise the file is deleted and copied
				// again, and if the delete fails nothing is shown.
				DialogInterface.OnClickListener manualClickLIstener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File("/sdcard/" +
								DoorbellApplication.getApplication().getPackageName() + "/" +
								DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.manualName));

						SharedPreferences p = getPreferences(MODE_PRIVATE);
						int actualManualVersion = p.getInt("manual", -1);
						if (file.exists()) {
							if (actualManualVersion == DoorbellApplication.manualVersion) {
								showManual(file);
							} else {
								if (file.delete()) {
									copyManual();
								}
							}
						} else {
							copyManual();
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this).
						setTitle(R.string.about).
						setMessage(aboutMessage).
						setPositiveButton(android.R.string.ok, null).
						setNeutralButton(R.string.showManual, manualClickLIstener);
				builder.show();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Copies the themed raw resource into the package folder in 1024-byte chunks. The version is
	 * recorded only after a full copy, so a failed copy is retried on the next tap.
	 */
	private void copyManual() {
		File folder = new File("/sdcard/" + DoorbellApplication.getApplication().getPackageName());
		folder.mkdirs();

		FileOutputStream fileOutput = null;
		File destFile = new File(folder, (String) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.manualName));
		try {
			fileOutput = new FileOutputStream(destFile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		byte[] buffer = new byte[1024]; //size is arbitrary
		int bytesRead;
		InputStream inputStream = getResources().openRawResource(
				(Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.rawName));
		try {
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				fileOutput.write(buffer, 0, bytesRead);
			}
			fileOutput.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putInt("manual", DoorbellApplication.manualVersion);
		ed.commit();
		showManual(destFile);
	}

	/**
	 * Opens the file with any viewer for the PDF type, or shows a toast when none is installed.
	 */
	private void showManual(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri path = Uri.fromFile(file);
		intent.setDataAndType(path, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ActivityMain.this, "No Application Available to View PDF",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Example: an address of 0x0101A8C0 has low byte 0xC0, then 0xA8, 0x01, 0x01, giving
	 * 192.168.1.1. The address and RSSI are reported only when Wi-Fi is enabled.
	 */
	private String buildWifiInfo() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

		String result;
		// The address is stored with the first octet in the lowest byte
		int myIp = wm.getConnectionInfo().getIpAddress();
		int intMyIp3 = (myIp >> 24) & 0xff;
		int intMyIp2 = (myIp >> 16) & 0xff;
		int intMyIp1 = (myIp >> 8) & 0xff;
		int intMyIp0 = myIp & 0xff;

		if (!wm.isWifiEnabled()) {
			result = getString(R.string.wifiNotEnabled);
		} else {
			result = getString(R.string.signalStrenght) + " " + wm.getConnectionInfo().getRssi() + " dBm" +
					"\n" + getString(R.string.ipAddress) + " " + intMyIp0 + "." + intMyIp1 + "." + intMyIp2 + "." + intMyIp3;
		}

		return result;
	}

	/**
	 * Declared with the MyReceiver type so onResume can call callHandle on it. showed limits
	 * registration toasts to one per receiver instance.
	 */
	private MyReceiver callReceiver = new MyReceiver() {
		boolean showed = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0; values outside the CallType range are ignored.
			int callType = intent.getIntExtra(SipService.INTENT_CALL_TYPE, 0);
			SipService.CallType[] callTypes = SipService.CallType.values();
			if (callType < 0 || callType >= callTypes.length) {
				return;
			}
			switch (callTypes[callType]) {
				case call:
					callHandle(intent);
					break;
				case registration:
					registrationHandle(intent);
					break;
			}
		}

		// Also called from onResume with the launch intent. The state is compared against each
		// case in turn, and each matching block updates the flags and the buttons of the slot from
		// getViewNumber.
		public void callHandle(Intent intent) {
			callState = LinphoneCall.State.fromInt(intent.getIntExtra(SipService.INTENT_EXTRA_CALL_REQUEST_DATA, 12));

			// Lets the incoming call show over the lock screen. Unknown callers are hung up with a
			// toast. For a known caller, checkIncomingCallAddress has already set inCallDoorbell
			// and scrolled to it, so getViewNumber finds the right slot.
			if (callState == LinphoneCall.State.IncomingReceived) {
				flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
				getWindow().addFlags(flags);

				if (!checkIncomingCallAddress(intent.getStringExtra(SipService.INTENT_EXTRA_CALL_REQUEST))) {
					inCall = false;
					incomingCall = false;
					endCall();
					hideIncomingButton(getViewNumber());
					Rtns.showToastNotification(getApplicationContext(), R.string.unknownCaller);
					return;
				}

				showIncomingButton(getViewNumber());
				incomingCall = true;
			}

			if (callState == LinphoneCall.State.Error) {
				inCall = false;
				changeCallButtonState(getViewNumber());
				hideIncomingButton(getViewNumber());
				Rtns.showToastNotification(getApplicationContext(), R.string.connectionError);
			}

			if (callState == LinphoneCall.State.OutgoingInit) {
				inCall = true;
				changeCallButtonState(getViewNumber());
			}

			if (callState == LinphoneCall.State.CallEnd
					|| callState == LinphoneCall.State.CallReleased) {
				inCall = false;
				incomingCall = false;
				hideIncomingButton(getViewNumber());
				changeCallButtonState(getViewNumber());
			}
		}

		// Runs only when audioMode is non-zero. The failed and OK states get readable text, other
		// states keep their raw name, and only the first message is shown.
		void registrationHandle(Intent intent) {
			if (audioMode != 0) {
				String typeRegister = intent.getStringExtra(SipService.INTENT_EXTRA_CALL_REQUEST);
				String regMessage = intent.getStringExtra(SipService.INTENT_EXTRA_CALL_REQUEST_DATA);
				if (typeRegister.equals(LinphoneCore.RegistrationState.RegistrationFailed.toString())) {
					typeRegister = "Registration failed";
					if (regMessage == null) {
						regMessage = "";
					}
				} else if (typeRegister.equals(LinphoneCore.RegistrationState.RegistrationOk.toString())) {
					typeRegister = "Registration Ok";
					if (regMessage == null) {
						regMessage = "";
					}
				}

				if (!showed) {
					Rtns.showToastNotification(getApplicationContext(), typeRegister + " " + regMessage);
				}
				showed = true;
			}
		}

		void showIncomingButton(int fragId) {
			if (fragId != -1) {
				if (fragmentManager != null) {
					MjpegViewFragment frag = (MjpegViewFragment)
							fragmentManager.findFragmentById(fragId);
					if (frag != null)
						frag.showIncomingButton();
				}
			}
		}

		void hideIncomingButton(int fragId) {
			if (fragId != -1) {
				if (fragmentManager != null) {
					MjpegViewFragment frag = (MjpegViewFragment)
							fragmentManager.findFragmentById(fragId);
					if (frag != null)
						frag.hideIncomingButton();
				}
			}
		}

		private boolean checkIncomingCallAddress(String address) {
			boolean isMatched = false;
			address = address.replaceAll(Pattern.quote("*"), "");

			int counter = 0;
			for (Doorbell doorbell : allDoorbell) {
				if (splitPeerToPeerAddress(address).equals(doorbell.mjpegUrl)) {
					doorbellFound(counter);
					isMatched = true;
					break;
				}
				if (doorbell.sipName != null) {
					if (splitSipServerAddress(address).equals(doorbell.sipName)) {
						doorbellFound(counter);
						isMatched = true;
						break;
					}
				}
				counter++;
			}
			return isMatched;
		}
	};

	/**
	 * In four-view mode it scrolls only when the index lies outside 4p to 4p+3, going to page
	 * index/4, so index 9 opens page 2. In single view the page equals the index.
	 */
	private void doorbellFound(int poradi) {
		if (multiple) {
			if ((poradi < currentPage + currentPage * 3) || (poradi > currentPage + 3 + currentPage * 3)) {
				int newPage = poradi / 4;
				scrollToPage(newPage);
			}
		} else {
			if (poradi != currentPage) {
				scrollToPage(poradi);
			}
		}

		inCallDoorbell = poradi;
	}

	/**
	 * Lets callHandle be called from outside the anonymous receiver.
	 */
	abstract class MyReceiver extends BroadcastReceiver {

		public abstract void callHandle(Intent intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(callReceiver);
	}

	/**
	 * Takes the text between the first ":" and the first "@", so "sip:door1@host" gives "door1".
	 * With no ":", indexOf returns -1 and the substring starts at 0.
	 */
	private String splitSipServerAddress(String ipAddress) {
//		keep only the user part between scheme and "@"
		if (ipAddress.contains("@")) {
			ipAddress = ipAddress.substring(ipAddress.indexOf(":") + 1, ipAddress.indexOf("@"));
		}
		return ipAddress;
	}

	/**
	 * Keeps everything after the first "@".
	 */
	private String splitPeerToPeerAddress(String ipAddress) {
//		cut username
		if (ipAddress.contains("@")) {
			ipAddress = ipAddress.substring(ipAddress.indexOf("@") + 1);
		}
		return ipAddress;
	}

	/**
	 * Tells each existing fragment which doorbell to paint, without replacing fragments. Slot i
	 * gets index 4*page+i, so page 1 with 6 doorbells paints indices 4 and 5 and two empty slots.
	 * The arrows are updated before currentPage is stored.
	 */
	protected void scrollToPage(int page) {

		if (multiple) {
			for (int i = 0; i < 4; i++) {
				int fragmentId = 0;
				switch (i) {
					case 0:
						fragmentId = R.id.videoFragment;
						break;
					case 1:
						fragmentId = R.id.videoFragment2;
						break;
					case 2:
						fragmentId = R.id.videoFragment3;
						break;
					case 3:
						fragmentId = R.id.videoFragment4;
						break;
				}

				if (allDoorbell.length > page + i + page * 3) {
					((MjpegViewFragment) fragmentManager.findFragmentById(fragmentId)).doorbellChangedAndPaint(allDoorbell[page + i + page * 3].id);
				} else {
					((MjpegViewFragment) fragmentManager.findFragmentById(fragmentId)).doorbellChangedAndPaint(-1);
				}
			}
		} else {
			if (allDoorbell.length > page) {
				((MjpegViewFragment) fragmentManager.findFragmentById(R.id.videoFragment)).doorbellChangedAndPaint(allDoorbell[page].id);
			} else {
				((MjpegViewFragment) fragmentManager.findFragmentById(R.id.videoFragment)).doorbellChangedAndPaint(-1);
			}
		}

		testMaxOrMinPage(page);

		currentPage = page;
	}

	/**
	 * The last page in four-view mode is (length-1)/4, so 6 doorbells give page 1. Page 0 is
	 * tested first, so on a single page only the right arrow is visible, though
	 * checkNumberDoorbells then hides the whole container.
	 */
	private void testMaxOrMinPage(int page) {
		if (multiple) {
			if (page == 0) {
				findViewById(R.id.leftDoorbell).setVisibility(View.INVISIBLE);
				findViewById(R.id.rightDoorbell).setVisibility(View.VISIBLE);
			} else if (page == (allDoorbell.length - 1) / 4) {
				findViewById(R.id.leftDoorbell).setVisibility(View.VISIBLE);
				findViewById(R.id.rightDoorbell).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.leftDoorbell).setVisibility(View.VISIBLE);
				findViewById(R.id.rightDoorbell).setVisibility(View.VISIBLE);
			}
		} else {
			if (page == 0) {
				findViewById(R.id.leftDoorbell).setVisibility(View.INVISIBLE);
				findViewById(R.id.rightDoorbell).setVisibility(View.VISIBLE);
			} else if (page == allDoorbell.length - 1) {
				findViewById(R.id.leftDoorbell).setVisibility(View.VISIBLE);
				findViewById(R.id.rightDoorbell).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.leftDoorbell).setVisibility(View.VISIBLE);
				findViewById(R.id.rightDoorbell).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set and cleared by the proximity listener; while true, every key press is consumed.
	 */
	private boolean keyBlocked = false;

	/**
	 * Keys that the service's volume adjustment handles are consumed as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (SipService.onKeyVolumeSoftAdjust(keyCode) || keyBlocked) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The service receives the speaker flag together with the selected doorbell's id.
	 */
	public void changeSpeakerMode(boolean mode) {
		Intent intent = new Intent().putExtra(INTENT_EXTRA_CALL_REQUEST, callRequest.speaker.ordinal());
		intent.putExtra(INTENT_EXTRA_SPEAKER_MODE, mode);
		sendToService(intent);
	}
}
