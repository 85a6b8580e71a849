/* Stand-in for the Linphone SIP/VoIP engine (see LinphoneCore): a SIP address. */
package org.linphone.core;

public class LinphoneAddress {
    private final String uri;

    LinphoneAddress(String uri) {
        this.uri = uri.startsWith("sip:") ? uri : "sip:" + uri;
    }

    public String asStringUriOnly() {
        return uri;
    }
}
