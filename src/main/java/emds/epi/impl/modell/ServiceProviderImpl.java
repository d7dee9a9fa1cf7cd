package emds.epi.impl.modell;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.service.PortImpl;
import emds.util.wsdl.WSDLBinding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * {@code <element type="ServiceProvider">}, written as a ServiceDeclaration: the operations are the
 * ones it supports, the ports the ones it serves.
 */
public class ServiceProviderImpl extends ScenarioElementImpl<ServiceProvider> implements ServiceProvider {

    public ServiceProviderImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public QName getPublicInterfaceName() {
        return QName.valueOf(attribute("interface"));
    }

    public List<Reference<ServiceInterface>> getSupportedOperations() {
        return ServiceDeclarationImpl.operations(this);
    }

    public List<WSDLBinding> getBindings() {
        return ServiceDeclarationImpl.bindings(this);
    }

    public Iterable<PortImpl> getPorts() {
        List<PortImpl> ports = new ArrayList<PortImpl>();
        for (Element port : children("port")) {
            ports.add(new PortImpl(port.getAttribute("name"), new WSDLBinding(port.getAttribute("binding")), port.getAttribute("address")));
        }
        return ports;
    }

    public void getReferenceElements(ProcessScenario scenario, List<Reference<?>> references) {
        references.addAll(getSupportedOperations());
    }
}
