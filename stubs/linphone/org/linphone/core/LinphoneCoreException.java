/* Stand-in for the Linphone SIP/VoIP engine (see LinphoneCore): the engine's checked error. */
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
