/*
 * Stand-in for a job generated from a job design: one sample job, loaded by class name as its
 * own factory. It takes its request from the provider callback and answers a greeting computed
 * from the name in the payload, the "greeting" context parameter and any SOAP headers sent.
 */
package sample;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import routines.system.api.ESBProviderCallback;
import routines.system.api.TalendESBJob;
import routines.system.api.TalendESBJobFactory;

/**
 * Answers {@code <greet><name>Ann</name></greet>} with
 * {@code <greetResponse><greeting>Hello, Ann!</greeting></greetResponse>}.
 */
public class GreetingJob implements TalendESBJobFactory, TalendESBJob {

    private static final String CONTEXT_PARAM_GREETING = "--context_param greeting=";

    private ESBProviderCallback callback;

    @Override
    public TalendESBJob newTalendESBJob() {
        return new GreetingJob();
    }

    @Override
    public void setProviderCallback(ESBProviderCallback callback) {
        this.callback = callback;
    }

    /**
     * Serves one request; an empty or missing name fails the job.
     */
    @Override
    public int runJob(String[] args) {
        String greeting = "Hello";
        for (String arg : args) {
            if (arg.startsWith(CONTEXT_PARAM_GREETING)) {
                greeting = arg.substring(CONTEXT_PARAM_GREETING.length());
            }
        }
        Map<?, ?> request = (Map<?, ?>) callback.getRequest();
        Element payload = (Element) request.get("PAYLOAD");
        NodeList names = payload.getElementsByTagNameNS("*", "name");
        String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : "";
        if (name.isEmpty()) {
            throw new IllegalArgumentException("The name to greet must not be empty");
        }
        StringBuilder answer = new StringBuilder(greeting).append(", ").append(name).append('!');
        List<?> headers = (List<?>) request.get("HEADERS");
        if (headers != null) {
            for (Object header : headers) {
                Element headerElement = (Element) header;
                answer.append(" [").append(headerElement.getLocalName()).append(": ")
                        .append(headerElement.getTextContent().trim()).append(']');
            }
        }
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            Document response = builderFactory.newDocumentBuilder().newDocument();
            String namespace = payload.getNamespaceURI();
            Element root = response.createElementNS(namespace, "greetResponse");
            Element greetingElement = response.createElementNS(namespace, "greeting");
            greetingElement.setTextContent(answer.toString());
            root.appendChild(greetingElement);
            response.appendChild(root);
            callback.sendResponse(response);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}
