package emds.util;

import javax.xml.stream.XMLOutputFactory;

/**
 * Creates the XML factories of the server.
 */
public class OrchestraFactoryLoader {

    public static XMLOutputFactory newXMLOutputFactory() {
        return XMLOutputFactory.newFactory();
    }
}
