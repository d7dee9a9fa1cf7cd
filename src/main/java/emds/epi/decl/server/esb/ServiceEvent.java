/*
 * Mutable, serializable carrier that pairs a ServiceSignal with its LocalVars parameters, in the
 * form EnterpriseServiceRegistry.publish accepts.
 */
package emds.epi.decl.server.esb;

import emds.epi.impl.processengine.LocalVars;

import java.io.Serializable;

/**
 * A signal with its parameters, as published on the service bus.
 */
public class ServiceEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private ServiceSignal serviceSignal;
    /**
     * This field is not transient, so the event serializes only if LocalVars is serializable.
     */
    private LocalVars parameters;

    public ServiceSignal getServiceSignal() {
        return serviceSignal;
    }

    public void setServiceSignal(ServiceSignal serviceSignal) {
        this.serviceSignal = serviceSignal;
    }

    public LocalVars getParameters() {
        return parameters;
    }

    public void setParameters(LocalVars parameters) {
        this.parameters = parameters;
    }
}
