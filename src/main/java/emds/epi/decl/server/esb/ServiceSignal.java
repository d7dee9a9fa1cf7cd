/*
 * Serializable bean that names a bus signal by its operation QName, with optional global session
 * and correlation identifiers. All three fields start null and are set one at a time through the
 * setters, so nothing requires the operation to be set.
 */
package emds.epi.decl.server.esb;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Names a signal: its operation and, when set, the session and correlation it belongs to.
 */
public class ServiceSignal implements Serializable {

    private static final long serialVersionUID = 1L;

    private String globalSessionIdentifier;
    private String correlationIdentifier;
    /**
     * QName is serializable, so this field does not stop a ServiceEvent that holds the signal from
     * serializing.
     */
    private QName serviceOperation;

    public String getGlobalSessionIdentifier() {
        return globalSessionIdentifier;
    }

    public void setGlobalSessionIdentifier(String globalSessionIdentifier) {
        this.globalSessionIdentifier = globalSessionIdentifier;
    }

    public String getCorrelationIdentifier() {
        return correlationIdentifier;
    }

    public void setCorrelationIdentifier(String correlationIdentifier) {
        this.correlationIdentifier = correlationIdentifier;
    }

    public QName getServiceOperation() {
        return serviceOperation;
    }

    public void setServiceOperation(QName serviceOperation) {
        this.serviceOperation = serviceOperation;
    }
}
