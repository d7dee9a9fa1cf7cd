/*
 * Creates StAX output factories and SOAP message factories through their APIs' standard lookup,
 * giving a new instance on each call.
 */
package emds.util;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLOutputFactory;

/**
 * Creates the XML factories of the server.
 */
public class OrchestraFactoryLoader {

    public static XMLOutputFactory newXMLOutputFactory() {
        return XMLOutputFactory.newFactory();
    }

    public static MessageFactory newSOAPMessageFactory() throws SOAPException {
        return MessageFactory.newInstance();
    }
}
