/*
 * Emits a ServiceProvider's web service description as WSDL files, in the same way as the service
 * declaration emitter but with the provider's supported operations and port names. The builder
 * gathers types, port type, bindings, service and one port per provider port. The composition is
 * split into a main WSDL and import WSDLs, each named and listed as a wsdlEntry, and then each is
 * written to its own .wsdl docu entry.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.epi.decl.service.PortImpl;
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

public class ServiceProviderEmitter implements DocuTypeEmitter {

    @Override
    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
            ScenarioElement element) throws Exception {
        ServiceProvider serviceProvider = (ServiceProvider)element;

        QName portType = serviceProvider.getPublicInterfaceName();
        // The provider's name in the interface's namespace identifies the service and is the key
        // for the main WSDL fetched from the composition.
        QName serviceName = new QName(portType.getNamespaceURI(), serviceProvider.getName());

        WSDLBuilder wsdlBuilder = new WSDLBuilder(scenario, portType.getNamespaceURI());

        wsdlBuilder.append(portType.getNamespaceURI(), serviceProvider.getSupportedOperations());
        wsdlBuilder.appendPortType(portType, serviceProvider.getSupportedOperations());

        wsdlBuilder.appendBindings(portType, serviceProvider.getBindings());
        wsdlBuilder.appendService(serviceName, portType);

        for (PortImpl port : serviceProvider.getPorts()) {
            // The port name comes from getPortName, and the endpoint data is built from the
            // provider and that port.
            wsdlBuilder.appendPort(serviceName, port.getBinding().getName(), port.getPortName(),
                    BindingHelper.createWSDLEndpointInfo(serviceProvider, port));
        }

        OutputStream out = null;
        WSDLComposition wsdls = wsdlBuilder.getWSDLComposition();
        WSDLEmitter emitter = new WSDLEmitter();

        WSDL main = wsdls.getWSLD(serviceName);

        // Cutting at the last dot removes a suffix, e.g. ID "billing.svc" gives
        // service_provider_billing, and an ID with no dot stays as is. Since the prefix is not
        // empty, any dot in the ID is past index 0.
        String mainName = "service_provider_" + element.getID();

        if (mainName.lastIndexOf('.') > 0) {
            mainName = mainName.substring(0, mainName.lastIndexOf('.'));
        }

        streamWriter.writeStartElement("wsdlEntry");
        EmitterBase.emitDataString(streamWriter, "wsdlReference", mainName + ".wsdl");
        EmitterBase.emitDataString(streamWriter, "name", "Service description");
        streamWriter.writeEndElement();

        main.setIdentifier(mainName);

        int counter = 0;

        // Import WSDLs are numbered from 0 in iteration order, e.g. the first becomes
        // mainName_import_0.wsdl, and main gets one import per such file.
        for (WSDL wsdl : wsdls.getAllWSDLS()) {
            if (wsdl != main) {
                wsdl.setIdentifier(mainName + "_import_" + (counter++));
                main.add(new WSDLImport(wsdl.getTargetNamespace(), wsdl.getIdentifier()
                        + ".wsdl"));

                streamWriter.writeStartElement("wsdlEntry");
                EmitterBase.emitDataString(streamWriter, "wsdlReference", wsdl.getIdentifier() + ".wsdl");
                EmitterBase.emitDataString(streamWriter, "name", "Import for namespace: " + wsdl.getTargetNamespace());
                streamWriter.writeEndElement();
            }
        }

        // Files are written only after every identifier and import is set, so the main WSDL
        // already holds all its imports. Failures become a TechnicalException.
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
        return "ServiceProvider";
    }
}
