package miphone2.app.service.core;

/**
 * The binder that SipService hands out; SipCore answers its ISipService calls.
 */
public class ServiceBinder extends SipCore {
}
