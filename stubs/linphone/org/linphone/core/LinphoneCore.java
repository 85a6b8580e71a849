/*
 * Stand-in for the Linphone SIP/VoIP engine, a native library that no registry here serves. It has
 * no network or audio: calls and the registration are kept as state and each change is reported
 * to the listener. An account is registered when it is complete; echo calibration fails (there is
 * no audio device). receiveCall() and hangUp() play the doorphone's part on the running core.
 */
package org.linphone.core;

public class LinphoneCore {
    public enum GlobalState { GlobalOff, GlobalOn }
    public enum RegistrationState { RegistrationProgress, RegistrationOk, RegistrationFailed }
    public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }

    public interface Listener {
        void globalState(LinphoneCore lc, GlobalState state, String message);
        void registrationState(LinphoneCore lc, RegistrationState state, String message);
        void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
        void ecCalibrationStatus(LinphoneCore lc, EcCalibratorStatus status, int delayMs);
    }

    private static LinphoneCore running;
    private final Listener listener;
    private LinphoneCall call;

    public LinphoneCore(Listener listener) {
        this.listener = listener;
        running = this;
        listener.globalState(this, GlobalState.GlobalOn, "Ready");
    }

    public void register(String username, String password, String domain) {
        listener.registrationState(this, RegistrationState.RegistrationProgress, "Registration in progress");
        if (username.isEmpty() || password.isEmpty() || domain.isEmpty()) {
            listener.registrationState(this, RegistrationState.RegistrationFailed, "Incomplete account");
        } else {
            listener.registrationState(this, RegistrationState.RegistrationOk, username + "@" + domain);
        }
    }

    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        if (url == null || url.trim().isEmpty() || url.contains(" ")) {
            throw new LinphoneCoreException("Bad address: " + url);
        }
        return new LinphoneAddress(url);
    }

    public LinphoneCall invite(LinphoneAddress to) throws LinphoneCoreException {
        if (call != null) {
            throw new LinphoneCoreException("Already in call");
        }
        call = new LinphoneCall(to);
        setState(LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        setState(LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    /** The calling doorphone's part: a call from the given address comes in to the running core. */
    public static LinphoneCall receiveCall(String from) {
        LinphoneCore core = running;
        if (core == null || core.call != null) {
            return null;
        }
        core.call = new LinphoneCall(new LinphoneAddress(from));
        core.setState(LinphoneCall.State.IncomingReceived, "Incoming call");
        return core.call;
    }

    /** The doorphone's part: it hangs up the running call. */
    public static void hangUp() {
        LinphoneCore core = running;
        if (core != null) {
            core.terminateCall(core.call);
        }
    }

    public boolean isIncall() {
        return call != null;
    }

    public LinphoneCall getCurrentCall() {
        return call;
    }

    public void acceptCall(LinphoneCall incoming) throws LinphoneCoreException {
        if (incoming == null || incoming != call || incoming.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call");
        }
        setState(LinphoneCall.State.Connected, "Connected");
        setState(LinphoneCall.State.StreamsRunning, "Streams running");
    }

    public void terminateCall(LinphoneCall ended) {
        if (ended != null && ended == call) {
            setState(LinphoneCall.State.CallEnd, "Call terminated");
            setState(LinphoneCall.State.CallReleased, "Call released");
            call = null;
        }
    }

    /** No audio device: there is nothing to apply the echo cancellation to. */
    public void enableEchoCancellation(boolean enable) {
    }

    /** No audio device: there is nothing to apply the gain to. */
    public void setPlaybackGain(float gain) {
    }

    public void startEchoCalibration() throws LinphoneCoreException {
        listener.ecCalibrationStatus(this, EcCalibratorStatus.Failed, 0);
    }

    public void destroy() {
        terminateCall(call);
        if (running == this) {
            running = null;
        }
        listener.globalState(this, GlobalState.GlobalOff, "Off");
    }

    private void setState(LinphoneCall.State state, String message) {
        LinphoneCall current = call;
        current.state = state;
        listener.callState(this, current, state, message);
    }
}
