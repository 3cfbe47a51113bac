package app.utils.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.ServiceMode;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.utils.config.AppConfig;

/**
 * {@link GenericServiceProvider} that serves each SOAP request with the job mapped to its
 * operation, the local name of the SOAP body's first element.
 * <p>
 * The job is handed a map holding the body's first element under {@link #PAYLOAD} and, when
 * header extraction is on, the SOAP header entries under {@link #HEADERS}. The job answers a
 * {@link Document}, which becomes the SOAP response body. Any failure becomes a SOAP fault.
 */
@WebServiceProvider
@ServiceMode(Service.Mode.MESSAGE)
public class GenericServiceProviderImpl implements GenericServiceProvider {

    /** Key of the request's body payload in the map handed to the job. */
    public static final String PAYLOAD = "PAYLOAD";

    /** Key of the request's SOAP header entries in the map handed to the job. */
    public static final String HEADERS = "HEADERS";

    private final JobLauncher launcher;

    private final Map<String, String> operationToJob;

    private boolean extractHeaders;

    /**
     * @param launcher       launches the jobs
     * @param operationToJob mapping from operation name to job class name
     */
    public GenericServiceProviderImpl(JobLauncher launcher, Map<String, String> operationToJob) {
        this.launcher = launcher;
        this.operationToJob = operationToJob;
    }

    /**
     * @param extractHeaders whether the request's SOAP header entries reach the job
     */
    public void setExtractHeaders(boolean extractHeaders) {
        this.extractHeaders = extractHeaders;
    }

    @Override
    public SOAPMessage invoke(SOAPMessage request) {
        try {
            Element payload = firstChildElement(request.getSOAPBody());
            if (payload == null) {
                throw new IllegalArgumentException("The SOAP body names no operation");
            }
            String operation = payload.getLocalName();
            String jobFqn = operationToJob.get(operation);
            if (jobFqn == null) {
                throw new IllegalArgumentException("No job is mapped to operation '" + operation + "'");
            }
            GenericOperation genericOperation = launcher.retrieveOperation(jobFqn, contextParamArgs());

            Map<String, Object> jobRequest = new HashMap<>();
            jobRequest.put(PAYLOAD, payload);
            SOAPHeader header = request.getSOAPHeader();
            if (extractHeaders && header != null) {
                List<Element> headers = new ArrayList<>();
                for (Iterator<?> it = header.examineAllHeaderElements(); it.hasNext();) {
                    headers.add((Element) it.next());
                }
                jobRequest.put(HEADERS, headers);
            }

            Object response = genericOperation.invoke(jobRequest);
            SOAPMessage reply = MessageFactory.newInstance().createMessage();
            reply.getSOAPBody().addDocument((Document) response);
            return reply;
        } catch (Exception e) {
            // CXF answers this with a SOAP fault carrying the message, and logs it.
            throw new WebServiceException(e.getMessage(), e);
        }
    }

    /**
     * Each context parameter override, in the form a job takes it: {@code --context_param key=value}.
     */
    private static String[] contextParamArgs() {
        return AppConfig.getContextParamsOverride().entrySet().stream()
                .map(entry -> "--context_param " + entry.getKey() + "=" + entry.getValue())
                .toArray(String[]::new);
    }

    private static Element firstChildElement(SOAPBody body) {
        for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }
}
