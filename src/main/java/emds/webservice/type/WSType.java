package emds.webservice.type;

import emds.webservice.transformer.DOMEmitter;

/**
 * Writes values of one analysed type as XML.
 */
public interface WSType {

    /**
     * Writes the value into the emitter's current element.
     */
    void writeObject(DOMEmitter emitter, Object value) throws Exception;
}
