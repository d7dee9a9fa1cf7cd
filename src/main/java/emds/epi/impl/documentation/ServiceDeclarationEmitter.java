/*
 * Emits a ServiceDeclaration's web service description as WSDL files next to the element's
 * documentation. A WSDLBuilder collects types, port type, bindings, service and ports; the
 * resulting composition holds one main WSDL for the service plus WSDLs for other namespaces. Each
 * WSDL is named, the main one imports the others, a wsdlEntry per file goes into the element's
 * XML, and then every WSDL is written as its own docu entry.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.epi.decl.service.Port;
import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.BindingHelper;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBuilder;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLImport;
import emds.util.wsdl.xml.WSDLEmitter;

import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

public class ServiceDeclarationEmitter implements DocuTypeEmitter {

    @Override
    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
            ScenarioElement element) throws Exception {
        ServiceDeclaration serviceDeclaration = (ServiceDeclaration)element;

        QName portType = serviceDeclaration.getPublicInterfaceName();
        // The service QName takes the interface's namespace and the declaration's name as local
        // part; it also selects the main WSDL from the composition below.
        QName serviceName = new QName(portType.getNamespaceURI(), serviceDeclaration.getName());

        WSDLBuilder wsdlBuilder = new WSDLBuilder(scenario, portType.getNamespaceURI());

        wsdlBuilder.append(portType.getNamespaceURI(), serviceDeclaration.getOperations());
        wsdlBuilder.appendPortType(portType, serviceDeclaration.getOperations());

        wsdlBuilder.appendBindings(portType, serviceDeclaration.getBindings());
        wsdlBuilder.appendService(serviceName, portType);

        for (Port port : serviceDeclaration.getPorts()) {
            // Each port refers to its binding by name, and its endpoint data is built from the
            // declaration and that port.
            wsdlBuilder.appendPort(serviceName, port.getBinding().getName(), port.getName(),
                    BindingHelper.createWSDLEndpointInfo(serviceDeclaration, port));
        }

        OutputStream out = null;
        WSDLComposition wsdls = wsdlBuilder.getWSDLComposition();
        WSDLEmitter emitter = new WSDLEmitter();

        WSDL main = wsdls.getWSLD(serviceName);

        // Everything from the last dot onward is cut off, e.g. ID "orders.v1" gives
        // service_delcaration_orders; an ID with no dot is kept whole.
        String mainName = "service_delcaration_" + element.getID();

        if (mainName.lastIndexOf('.') > 0) {
            mainName = mainName.substring(0, mainName.lastIndexOf('.'));
        }

        streamWriter.writeStartElement("wsdlEntry");
        EmitterBase.emitDataString(streamWriter, "wsdlReference", mainName + ".wsdl");
        EmitterBase.emitDataString(streamWriter, "name", "Service description");
        streamWriter.writeEndElement();

        main.setIdentifier(mainName);

        int counter = 0;

        // Each WSDL other than main is named mainName_import_0, _import_1 and so on in the
        // composition's iteration order, added to main as an import by target namespace and file
        // name, and listed as a wsdlEntry.
        for (WSDL wsdl : wsdls.getAllWSDLS()) {
            if (wsdl != main) {
                wsdl.setIdentifier(mainName + "_import_" + (counter++));
                main.add(new WSDLImport(wsdl.getTargetNamespace(), wsdl.getIdentifier() + ".wsdl"));

                streamWriter.writeStartElement("wsdlEntry");
                EmitterBase.emitDataString(streamWriter, "wsdlReference", wsdl.getIdentifier() + ".wsdl");
                EmitterBase.emitDataString(streamWriter, "name", "Import for namespace: " + wsdl.getTargetNamespace());
                streamWriter.writeEndElement();
            }
        }

        // All identifiers and imports must be set before this loop, because each file name and the
        // content of main come from the WSDL objects as they are now. Any failure while writing is
        // rethrown as a TechnicalException.
        try {
            for (WSDL wsdl : wsdls.getAllWSDLS()) {
                out = parent.createDocuEntry(wsdl.getIdentifier() + ".wsdl").getOutputStream();
                Element elem = emitter.exportWSDL(wsdls, wsdl, "");
                XMLHelper.writeNode(out, elem, "UTF-8", true);

                out.close();
            }
        } catch (Exception e) {
            throw new TechnicalException("Failed to export web service definition", e, true);
        }
    }

    @Override
    public String getSupportedType() {
        return "ServiceDeclaration";
    }
}
