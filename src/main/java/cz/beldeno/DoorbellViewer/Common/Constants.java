/*
 * Fixed strings used across the app: two fragment argument keys, the file name Logger appends to,
 * two relay-control request paths differing only in their id value, and two manual file names.
 */
package cz.beldeno.DoorbellViewer.Common;

public class Constants {
    public static final String mjpegGroupFragmentDoorbellId = "doorbellIds";
    public static final String mjpegFragmentDoorbellId = "doorbellId";
    public static final String fileName = "log.txt";
    public static final String outputAddress1 = "/cgi-bin/remctrl.sh?id=relay1";
    public static final String outputAddress2 = "/cgi-bin/remctrl.sh?id=relay2";
    public static final String manulFileName = "manual.pdf";
    public static final String manulFileNameLincom = "manual_linkcom.pdf";
}
