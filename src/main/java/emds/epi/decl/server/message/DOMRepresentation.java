package emds.epi.decl.server.message;

import org.w3c.dom.Document;

/**
 * A message's content as a DOM document.
 */
public interface DOMRepresentation extends ContentRepresentation {

    Document getDocument();
}
