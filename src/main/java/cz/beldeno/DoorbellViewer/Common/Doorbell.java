/*
 * Plain mutable record for one doorbell's connection and device details; toString returns only
 * name, and sipMode starts as undefined.
 */
package cz.beldeno.DoorbellViewer.Common;

public class Doorbell {
    public int id;
    public String name;
    /**
     * SipService uses this as the host part of peer-to-peer call URIs.
     */
    public String mjpegUrl = "";
    public String port = "";

    public String username;
    public String password;
    public boolean hasCamera;
    public String version;
    public String biosVersion;
    public InfoListener.SipMode sipMode = InfoListener.SipMode.undefined;
    public String sipName;

    @Override
    public String toString() {
        return name;
    }
}
