package app.utils.soap;

import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Provider;

/**
 * The SOAP service that runs jobs, publishable as it is with a JAX-WS frontend.
 */
public interface GenericServiceProvider extends Provider<SOAPMessage> {
}
