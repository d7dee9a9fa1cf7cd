package emds.epi.decl.modell;

import emds.epi.decl.service.Port;
import emds.util.wsdl.WSDLBinding;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A web service a scenario declares: its port type, its operations (service interfaces of the
 * scenario), its SOAP bindings and the ports it is reached at.
 */
public interface ServiceDeclaration extends ScenarioElement {

    QName getPublicInterfaceName();

    List<Reference<ServiceInterface>> getOperations();

    List<WSDLBinding> getBindings();

    Iterable<Port> getPorts();
}
