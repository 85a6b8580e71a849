/*
 * Background service that owns the SIP call manager and links it to ActivityMain through
 * broadcasts. onCreate records this service as the static instance, logs device details and starts
 * SipManager with itself as listener. It then registers activityReceiver for activity requests and
 * posts an ongoing notification. Dial, accept, hang-up and speaker requests arrive through the
 * receiver and go to sipManager. Registration and call state changes come back through the
 * listener callbacks; they are broadcast to the activity, or, when it is not running, they start
 * it or end the call.
 */
package cz.beldeno.DoorbellViewer.Linphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import cz.beldeno.DoorbellViewer.ActivityMain;
import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.DoorbellApplication;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;
import cz.beldeno.DoorbellViewer.R;

import java.io.IOException;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public final class SipService extends Service implements LinphoneSimpleListener.LinphoneServiceListener {
	public static final String INTENT_EXTRA_CALL_REQUEST = "cz.beldeno.doorbellviewer.SERVICE_EXTRA_CALL_REQUEST";
	public static final String INTENT_EXTRA_CALL_REQUEST_DATA = "cz.beldeno.doorbellviewer.SERVICE_EXTRA_CALL_REQUEST_DATA";
	/**
	 * Carries a CallType ordinal telling the activity whether a broadcast is about a call or a
	 * registration.
	 */
	public static final String INTENT_CALL_TYPE = "cz.beldeno.doorbellviewer.SERVICE_TYPE";
	public static final String START_LINPHONE_LOGS = " ==== Phone information dump ====";
	/**
	 * Static so isReady and the volume helper can check it without a reference; set in onCreate
	 * and cleared in onDestroy.
	 */
	private static SipService instance;
	private static SipManager sipManager;
	private NotificationManager mNM;
	/**
	 * Re-read from preferences on every registration change; registration messages become
	 * notifications only when it equals 1.
	 */
	private int audio = -1;

	/**
	 * Handles requests broadcast by the activity; the request type arrives as an ordinal of
	 * ActivityMain.callRequest, and both it and the selected doorbell id default to 0 when
	 * missing.
	 */
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int selectedId = intent.getIntExtra(ActivityMain.INTENT_EXTRA_CALL_REQUEST_DATA, 0);
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
			ActivityMain.callRequest callType = ActivityMain.callRequest.values()[intent.getIntExtra(ActivityMain.INTENT_EXTRA_CALL_REQUEST, 0)];
			switch (callType) {
				case init:
					// call destination decide
					Doorbell doorbell = DoorbellMeta.getDoorbell(SipService.this.getContentResolver(), selectedId);
					InfoListener.SipMode sip = InfoListener.SipMode.values()[intent.getIntExtra(ActivityMain.INTENT_EXTRA_SIP_MODE, 1)];
					String callUri = "";
					// The prefix defaults to an empty string, so a doorbell whose mjpegUrl is
					// "door" and no prefix gives udvguard@door in peer-to-peer mode.
					String callPrefix = PreferenceManager.getDefaultSharedPreferences(instance).getString(SipService.this.getString(R.string.pref_call_prefix), "");
					switch (sip) {
						case peerToPeer: // peer to peer
							callUri = "udvguard@" + callPrefix + doorbell.mjpegUrl;
							break;
						case sipServer: // sip
							callUri = callPrefix + doorbell.sipName;
							break;
						default:
							// An undefined mode neither dials nor sends anything back to the
							// activity.
							return;
					}

					// sip server calls cannot be dialed without a received sipName

					if (doorbell.sipName == null && sip == InfoListener.SipMode.sipServer) {
						// Reports the failure in the same shape onCallStateChanged uses, a call
						// broadcast carrying the Error state value, so the activity treats it as a
						// failed call.
						SipService.this.sendBroadcast(new Intent(ActivityMain.INTENT_SERVICE_REQUEST).putExtra(INTENT_CALL_TYPE, CallType.call.ordinal())
								.putExtra(INTENT_EXTRA_CALL_REQUEST_DATA, LinphoneCall.State.Error.value())
						);
					} else {
						sipManager.newOutgoingCall(callUri);
					}

					break;
				case accept:
					try {
						sipManager.acceptCallIfIncomingPending();
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
					break;
				case end:
					sipManager.terminateCall();
					break;
				case speaker:
					// A missing speaker flag counts as false and routes audio to the receiver.
					if (intent.getBooleanExtra(ActivityMain.INTENT_EXTRA_SPEAKER_MODE, false)) {
						sipManager.routeAudioToSpeaker();
					} else {
						sipManager.routeAudioToReceiver();
					}
					break;
			}

		}

	};

    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Package-private accessor that throws a RuntimeException before onCreate or after onDestroy.
     */
    static SipService instance() {
        if (isReady())
            return instance;

        throw new RuntimeException("SipService not instantiated yet");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dumpDeviceInformation();

        // The service is passed both as context and as the listener that receives the callbacks
        // below.
        sipManager = SipManager.createAndStart(this, this);

        // Registered after sipManager exists, since every received request goes straight to it.
        registerReceiver(activityReceiver, new IntentFilter(ActivityMain.INTENT_ACTIVITY_REQUEST));

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showNotification("App running");
    }

    private void dumpDeviceInformation() {
        StringBuilder sb = new StringBuilder();

        sb.append("DEVICE=").append(Build.DEVICE).append("\n");
        sb.append("MODEL=").append(Build.MODEL).append("\n");
        sb.append("CPU=").append(Build.CPU_ABI).append("\n");
        sb.append("SDK=").append(Build.VERSION.SDK);
        Logger.logEvent(sb.toString());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any call is ended before the manager is destroyed, and instance is cleared before the
        // receiver is unregistered, so isReady turns false first.
        sipManager.terminateCall();
        SipManager.destroy(this);

        instance = null;
        unregisterReceiver(activityReceiver);
        mNM.cancel(0); // Cancel the persistent notification.
	    // Flushes queued log lines and clears the logger's writing flag.
	    Logger.writeEnd();
    }

    @Override
    public void onGlobalStateChanged(LinphoneCore.GlobalState state, String message) {
    }

    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state, String message) {
        Logger.logEvent("RegistrationStateChanged " + state.toString() + " " + message);
        // Only the final outcomes, ok or failed, reach the activity; other states are only logged.
        if(state == LinphoneCore.RegistrationState.RegistrationOk || state == LinphoneCore.RegistrationState.RegistrationFailed ) {
            sendBroadcast(new Intent(ActivityMain.INTENT_SERVICE_REQUEST).putExtra(INTENT_CALL_TYPE, CallType.registration.ordinal())
                            .putExtra(INTENT_EXTRA_CALL_REQUEST, state.toString())
                            .putExtra(INTENT_EXTRA_CALL_REQUEST_DATA, message)
            );
        }
	    // The audio preference is stored as text and parsed on each call, defaulting to "0" when
	    // absent.
	    audio = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.audioKey), "0"));
	    if (audio==1) { showNotification(message); }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        Logger.logEvent("CallStateChanged " + call.getRemoteAddress().asStringUriOnly() + " " + state.toString() + " " + message);

        // start the activity if it is not running, otherwise notify it by broadcast
        if( !ActivityMain.running ) {
            // With the pop-up preference off, which is its default, any call state change arriving
            // while no activity is running ends the call.
            if( PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.popUpKey), false) ) {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
                // the extras match the broadcast so the activity reads both the same way.
                Intent activityIntent = new Intent().setClass(this, ActivityMain.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(INTENT_CALL_TYPE, CallType.call.ordinal())
                        .putExtra(INTENT_EXTRA_CALL_REQUEST, call.getRemoteAddress().asStringUriOnly())
                        .putExtra(INTENT_EXTRA_CALL_REQUEST_DATA, state.value());
                startActivity(activityIntent);
            } else {
                sipManager.terminateCall();
            }
        } else {
            sendBroadcast(new Intent(ActivityMain.INTENT_SERVICE_REQUEST).putExtra(INTENT_CALL_TYPE, CallType.call.ordinal())
                    .putExtra(INTENT_EXTRA_CALL_REQUEST, call.getRemoteAddress().asStringUriOnly())
                    .putExtra(INTENT_EXTRA_CALL_REQUEST_DATA, state.value()));
        }
    }

    /**
     * The remaining listener events are ignored.
     */
    @Override public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken) {}
    @Override public void tryingNewOutgoingCallButAlreadyInCall() {}
    @Override public void tryingNewOutgoingCallButCannotGetCallParameters() {}
    @Override public void tryingNewOutgoingCallButWrongDestinationAddress(){}
    @Override public void onDisplayStatus(String message) {}

    @Override
    public void onRingerPlayerCreated(MediaPlayer mRingerPlayer) {
        Logger.logEvent("RingerPlayerCreated");
        // Uses the system default ringtone; if setting it fails, only a log line is written and
        // the player keeps no source.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            mRingerPlayer.setDataSource(getApplicationContext(), ringtoneUri);
        } catch (IOException e) {
            Logger.logEvent("RingerPlayerCreated cannot set ringtone");
        }

    }

    public static boolean onKeyVolumeSoftAdjust(int keyCode) {
        boolean notReady = false;
        // From API 15 onward any key enters this block, so a non-volume key still returns true
        // while the service is not ready; on older APIs it returns false at once.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // returns true only when the service is not running yet
            if (!SipService.isReady())
                notReady = true;
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                SipManager.getInstance().adjustVolume(1);
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                SipManager.getInstance().adjustVolume(-1);
        }

        return notReady;
    }

	private void showNotification(String text) {
		if (mNM != null) {
			// The icon and title come from the themed app settings.
			Notification notification = new Notification((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.appIcon), text,
					System.currentTimeMillis());
			// FLAG_ONGOING_EVENT keeps the notification from being swiped away.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// The PendingIntent to launch our activity if the user selects
			// this notification
			Intent faceMainActivity = new Intent(this, ActivityMain.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, faceMainActivity, 0);
			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(this, getText((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.appName)),
					text, contentIntent);
			// Notification id 0 is shared by every call, so each new text replaces the previous
			// one, and onDestroy's cancel(0) removes it.
			mNM.notify(0, notification);

		}
	}
    /**
     * Its ordinal is sent in INTENT_CALL_TYPE, so reordering the constants changes what the
     * activity receives.
     */
    public enum CallType {
        call,
        registration
    }
}
