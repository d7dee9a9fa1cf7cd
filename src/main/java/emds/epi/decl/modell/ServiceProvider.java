package emds.epi.decl.modell;

import emds.epi.decl.service.PortImpl;
import emds.util.wsdl.WSDLBinding;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A web service a scenario provides: its port type, the operations it supports (service
 * interfaces of the scenario), its SOAP bindings and the ports it serves.
 */
public interface ServiceProvider extends ScenarioElement {

    QName getPublicInterfaceName();

    List<Reference<ServiceInterface>> getSupportedOperations();

    List<WSDLBinding> getBindings();

    Iterable<PortImpl> getPorts();
}
