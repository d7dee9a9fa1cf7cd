package emds.util.communication;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Makes SOAP fault messages of a SOAP version ("1.1" or "1.2").
 */
public class SOAPFaultHandler {

    private static final String FAULT_NAMESPACE = "urn:emds:fault";

    private final MessageFactory messageFactory;
    private final boolean soap12;

    public SOAPFaultHandler(String version) throws SOAPException {
        soap12 = "1.2".equals(version);
        messageFactory = MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL
                : SOAPConstants.SOAP_1_1_PROTOCOL);
    }

    /**
     * @param actor  the fault's actor
     * @param code   the local name of the fault code (SOAP 1.2: of the subcode below "Receiver")
     * @param reason the fault's text
     */
    public SOAPMessage createSoapFault(String actor, String code, String reason) throws SOAPException {
        SOAPMessage message = messageFactory.createMessage();
        SOAPFault fault = message.getSOAPBody().addFault();
        if (soap12) {
            fault.setFaultCode(SOAPConstants.SOAP_RECEIVER_FAULT);
            fault.appendFaultSubcode(new QName(FAULT_NAMESPACE, code, "f"));
        } else {
            fault.setFaultCode(new QName(FAULT_NAMESPACE, code, "f"));
        }
        fault.setFaultString(reason == null ? code : reason);
        fault.setFaultActor(actor);
        message.saveChanges();
        return message;
    }
}
