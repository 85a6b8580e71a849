/*
 * Holds one LinphoneCore for the process as a static singleton. createAndStart builds it, applies
 * playback gain and echo cancellation from the default shared preferences, and registers with a
 * SIP server only when the audio setting is "1"; destroy stops the ringer and destroys the core.
 * Engine callbacks are reposted to the main looper. There, callState starts a looping ringer on
 * IncomingReceived and stops it on any other state before telling the listener. The call-control
 * and audio methods use the core or AudioManager directly, so they need createAndStart to have run
 * first.
 */
package cz.beldeno.DoorbellViewer.Linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * Drives the SIP engine for the app: applies the preferences, places and ends calls, rings on an
 * incoming call and routes the audio. The engine's states reach the service's listener on the
 * main thread.
 */
public final class SipManager implements LinphoneCore.Listener {
    /**
     * Set by createAndStart and cleared by destroy, and both of them and getInstance lock on the
     * class. A second createAndStart only replaces this reference.
     */
    private static SipManager instance;

    private final Context context;
    private final LinphoneSimpleListener.LinphoneServiceListener listener;
    private final AudioManager audioManager;
    /**
     * Bound to the main looper, so every engine callback below runs on the UI thread in the order
     * the core posted it; ringerPlayer and ecListener are only touched from those runnables.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinphoneCore core;
    /**
     * Non-null from startRinging until stopRinging releases it, including when prepare or start
     * failed.
     */
    private MediaPlayer ringerPlayer;
    /**
     * Set by startEcCalibration and kept afterwards; while it is null, calibration reports are
     * dropped.
     */
    private EcCalibrationListener ecListener;

    public interface EcCalibrationListener {
        void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delayMs);
    }

    private SipManager(Context context, LinphoneSimpleListener.LinphoneServiceListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * start() runs inside the class lock, so getInstance, which takes the same lock, cannot return
     * an instance whose core is still unset.
     */
    public static synchronized SipManager createAndStart(Context context, LinphoneSimpleListener.LinphoneServiceListener listener) {
        instance = new SipManager(context, listener);
        instance.start();
        return instance;
    }

    public static synchronized SipManager getInstance() {
        return instance;
    }

    /**
     * Releases the ringer before destroying the core. With no instance the call does nothing, so
     * calling it twice is harmless.
     */
    public static synchronized void destroy(Context context) {
        if (instance != null) {
            instance.stopRinging();
            instance.core.destroy();
            instance = null;
        }
    }

    private void start() {
        core = new LinphoneCore(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Gain falls back to 5 and echo cancellation to on when the preferences were never saved.
        core.setPlaybackGain(prefs.getInt(context.getString(R.string.gainKey), 5));
        core.enableEchoCancellation(prefs.getBoolean(context.getString(R.string.pref_echo_cancellation_key), true));
        // The audio setting is stored as a string, default "0"; only "1" registers, and any
        // missing username, password or domain is passed as an empty string.
        if ("1".equals(prefs.getString(context.getString(R.string.audioKey), "0"))) {
            core.register(prefs.getString(context.getString(R.string.pref_username_key), ""),
                    prefs.getString(context.getString(R.string.pref_passwd_key), ""),
                    prefs.getString(context.getString(R.string.pref_domain_key), ""));
        }
    }

    /**
     * Checks run in order: an existing call, then the destination, then the invite. Each failure
     * goes to its own listener method and the method returns without throwing.
     */
    public void newOutgoingCall(String to) {
        if (core.isIncall()) {
            listener.tryingNewOutgoingCallButAlreadyInCall();
            return;
        }
        LinphoneAddress address;
        try {
            address = core.interpretUrl(to);
        } catch (LinphoneCoreException e) {
            listener.tryingNewOutgoingCallButWrongDestinationAddress();
            return;
        }
        try {
            core.invite(address);
        } catch (LinphoneCoreException e) {
            listener.tryingNewOutgoingCallButCannotGetCallParameters();
        }
    }

    /**
     * Accepts only a current call still in IncomingReceived; with no current call, or one in any
     * other state, it does nothing. Errors from the core are thrown to the caller.
     */
    public void acceptCallIfIncomingPending() throws LinphoneCoreException {
        LinphoneCall call = core.getCurrentCall();
        if (call != null && call.getState() == LinphoneCall.State.IncomingReceived) {
            core.acceptCall(call);
        }
    }

    public void terminateCall() {
        core.terminateCall(core.getCurrentCall());
    }

    public void routeAudioToSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    public void routeAudioToReceiver() {
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Only the sign of i counts. For example, -3 lowers the voice-call volume one step, while 0 or
     * 7 raises it one step, and the system volume panel is shown.
     */
    public void adjustVolume(int i) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * The listener is stored before calibration starts, so even a status reported at once finds
     * it.
     */
    public void startEcCalibration(EcCalibrationListener l) throws LinphoneCoreException {
        ecListener = l;
        core.startEchoCalibration();
    }

    /**
     * The listener sees the player before prepare(), so it can set the ringtone source. Any
     * exception from prepare, setLooping or start is only logged, leaving a silent player that
     * stopRinging still releases.
     */
    private void startRinging() {
        ringerPlayer = new MediaPlayer();
        ringerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        listener.onRingerPlayerCreated(ringerPlayer);
        try {
            ringerPlayer.prepare();
            ringerPlayer.setLooping(true);
            ringerPlayer.start();
        } catch (Exception e) {
            Logger.logEvent("Cannot play the ringtone");
        }
    }

    private void stopRinging() {
        if (ringerPlayer != null) {
            ringerPlayer.release();
            ringerPlayer = null;
        }
    }

    @Override
    public void globalState(LinphoneCore lc, final LinphoneCore.GlobalState state, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGlobalStateChanged(state, message);
            }
        });
    }

    @Override
    public void registrationState(LinphoneCore lc, final LinphoneCore.RegistrationState state, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRegistrationStateChanged(state, message);
            }
        });
    }

    @Override
    public void callState(LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State state, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == LinphoneCall.State.IncomingReceived) {
                    startRinging();
                } else {
                    stopRinging();
                }
                listener.onCallStateChanged(call, state, message);
            }
        });
    }

    @Override
    public void ecCalibrationStatus(LinphoneCore lc, final LinphoneCore.EcCalibratorStatus status, final int delayMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ecListener != null) {
                    ecListener.onEcCalibrationStatus(status, delayMs);
                }
            }
        });
    }
}
