/*
 * Callback contract for doorbell status. It holds the string prefixes to match in key=value text,
 * enums for call state, output and SIP mode, and one method per field or event. Implementers get
 * login details through the onXxxReceived methods and live changes through the state methods,
 * while onError reports failures.
 */
package cz.beldeno.DoorbellViewer.Common;

public interface InfoListener {
    // login info
    static final String version = "VERSION=";
    static final String swVersion = "STAT_SW_VERSION=";
    static final String vidCamera = "VID_CAMERA=";
    static final String netHostname = "NET_HOSTNAME=";
    static final String sipMode = "SIP_MODE=";
    static final String sipAccountName = "SIP_ACCOUNT_NAME=";

    // call events
    static final String message = "MESSAGE=";
    /**
     * Call and output events are matched on whole EVENT lines with quoted values, unlike the bare
     * key prefixes above.
     */
    static final String callState = "EVENT=\"CALL\"";
    static final String ouputState = "EVENT=\"GUARD\"";
    static final String call = "CALL=";

    public enum CallState { incoming, accepted, outgoing, noCall }
    public enum OutputType { first, second, undefined }
    /**
     * SipService reads this by ordinal from an intent extra, with a missing extra meaning 1, which
     * is sipServer, so reordering the constants changes that mapping.
     */
    public static enum SipMode { peerToPeer, sipServer, undefined }

    public class CallDoorPhone { public String req; public String from; }

    // login info methods
	void onVersionReceived(String version);
	void onSwVersionReceived(String swVersion);
    void onVidCameraReceived(boolean hasCamera);
    void onNetHostnameReceived(String netHostname);
    void onSipModeReceived(SipMode sipMode);
    void onSipAccountNameReceived(String sipAccountName);

    // call event state methods
    void onSensorStateChanged(OutputType out, boolean state);
    void onOutputStateChanged(OutputType out, boolean state);
    void onCallStateReceived(CallState state, CallDoorPhone callDoorphonee);
    void onError(Exception ex);
}
