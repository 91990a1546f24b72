/*
 * A checked exception that carries a message and the underlying cause.
 */
package miphone2.app.service.core;

/**
 * A failure of the SIP stack.
 */
public class SipException extends Exception {

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
