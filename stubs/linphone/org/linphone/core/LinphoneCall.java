/* Stand-in for the Linphone SIP/VoIP engine (see LinphoneCore): one call and its states. */
package org.linphone.core;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote, CallUpdatedByRemote,
        CallIncomingEarlyMedia, CallUpdating, CallReleased;

        public static State fromInt(int value) {
            return values()[value];
        }

        public int value() {
            return ordinal();
        }
    }

    private final LinphoneAddress remote;
    /**
     * Only the LinphoneCore stub sets this, whereas Linphone reads it from its native engine.
     */
    State state = State.Idle;

    LinphoneCall(LinphoneAddress remote) {
        this.remote = remote;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    public State getState() {
        return state;
    }
}
