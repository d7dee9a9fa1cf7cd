package emds.epi.impl.modell;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.service.Port;
import emds.util.wsdl.WSDLBinding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * {@code <element type="ServiceDeclaration" interface="{namespace}portType"><operation id="n"/>
 * <binding name=".."/><port name=".." binding=".." address=".."/></element>}: each operation is the
 * number of a ServiceInterface element.
 */
public class ServiceDeclarationImpl extends ScenarioElementImpl<ServiceDeclaration> implements ServiceDeclaration {

    public ServiceDeclarationImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public QName getPublicInterfaceName() {
        return QName.valueOf(attribute("interface"));
    }

    public List<Reference<ServiceInterface>> getOperations() {
        return operations(this);
    }

    public List<WSDLBinding> getBindings() {
        return bindings(this);
    }

    public Iterable<Port> getPorts() {
        List<Port> ports = new ArrayList<Port>();
        for (Element port : children("port")) {
            ports.add(new Port(port.getAttribute("name"), new WSDLBinding(port.getAttribute("binding")), port.getAttribute("address")));
        }
        return ports;
    }

    public void getReferenceElements(ProcessScenario scenario, List<Reference<?>> references) {
        references.addAll(getOperations());
    }

    static List<Reference<ServiceInterface>> operations(ScenarioElementImpl<?> element) {
        List<Reference<ServiceInterface>> operations = new ArrayList<Reference<ServiceInterface>>();
        for (Element operation : element.children("operation")) {
            operations.add(new Reference<ServiceInterface>(element.getProcessScenarioID(), "ServiceInterface",
                    Long.parseLong(operation.getAttribute("id"))));
        }
        return operations;
    }

    static List<WSDLBinding> bindings(ScenarioElementImpl<?> element) {
        List<WSDLBinding> bindings = new ArrayList<WSDLBinding>();
        for (Element binding : element.children("binding")) {
            bindings.add(new WSDLBinding(binding.getAttribute("name")));
        }
        return bindings;
    }
}
