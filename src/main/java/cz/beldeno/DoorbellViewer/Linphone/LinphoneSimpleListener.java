/*
 * Declares the callbacks SipManager makes into the service that drives it. Engine, registration
 * and call states reach it on the main thread, while the three outgoing-call refusals arrive on
 * whichever thread called newOutgoingCall.
 */
package cz.beldeno.DoorbellViewer.Linphone;

import android.media.MediaPlayer;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Callbacks from SipManager to the part of the app that drives it.
 */
public interface LinphoneSimpleListener {

    interface LinphoneServiceListener extends LinphoneSimpleListener {
        void onGlobalStateChanged(LinphoneCore.GlobalState state, String message);
        void onRegistrationStateChanged(LinphoneCore.RegistrationState state, String message);
        void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
        void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);
        /**
         * Called directly from newOutgoingCall, without the handler post used for state changes,
         * and that call then returns without dialling.
         */
        void tryingNewOutgoingCallButAlreadyInCall();
        void tryingNewOutgoingCallButCannotGetCallParameters();
        void tryingNewOutgoingCallButWrongDestinationAddress();
        void onDisplayStatus(String message);
        /**
         * Receives the player before prepare() is called, the point by which a data source must be
         * set; SipManager then prepares, loops and starts it.
         */
        void onRingerPlayerCreated(MediaPlayer mRingerPlayer);
    }
}
