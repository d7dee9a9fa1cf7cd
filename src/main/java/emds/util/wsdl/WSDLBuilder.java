package emds.util.wsdl;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.xml.WSDLEmitter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the WSDL documents of a web service of a scenario, one per namespace: the request and
 * response elements of its operations (the scenario's service interfaces, their parameters as the
 * request's children), its port type, bindings, service and ports.
 */
public class WSDLBuilder {

	/** Parameter types written as the XML schema type of that name; others are xsd:anyType. */
	private static final List<String> SCHEMA_TYPES = Arrays.asList("string", "boolean", "int", "integer", "long",
			"double", "decimal", "date", "dateTime", "base64Binary");

	private final ProcessScenario scenario;
	private final Document document = XMLHelper.newDocument();
	private final Map<String, Element> schemas = new LinkedHashMap<String, Element>();
	private final Map<String, WSDL> wsdls = new LinkedHashMap<String, WSDL>();
	private final Map<QName, WSDLService> services = new LinkedHashMap<QName, WSDLService>();

	/**
	 * @param namespace the namespace of the main document
	 */
	public WSDLBuilder(ProcessScenario scenario, String namespace) {
		this.scenario = scenario;
		schema(namespace);
	}

	private Element schema(String namespace) {
		Element schema = schemas.get(namespace);
		if (schema == null) {
			schema = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:schema");
			schema.setAttribute("targetNamespace", namespace);
			schema.setAttribute("elementFormDefault", "qualified");
			schemas.put(namespace, schema);
		}
		return schema;
	}

	/**
	 * Adds the request and response elements of the operations to the schema of the namespace.
	 */
	public void append(String namespace, List<Reference<ServiceInterface>> operations) {
		Element schema = schema(namespace);
		for (Reference<ServiceInterface> reference : operations) {
			ServiceInterface operation = scenario.load(reference);
			Element request = sequence(schema, operation.getName());
			for (Map.Entry<String, String> parameter : operation.getParameter().entrySet()) {
				element(request, parameter.getKey(), parameter.getValue());
			}
			element(sequence(schema, operation.getName() + "Response"), "result", null);
		}
	}

	private Element sequence(Element schema, String name) {
		Element element = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:element");
		element.setAttribute("name", name);
		schema.appendChild(element);
		Element type = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:complexType");
		element.appendChild(type);
		Element sequence = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:sequence");
		type.appendChild(sequence);
		return sequence;
	}

	private void element(Element sequence, String name, String type) {
		Element element = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:element");
		element.setAttribute("name", name);
		element.setAttribute("type", "xsd:" + (SCHEMA_TYPES.contains(type) ? type : "anyType"));
		sequence.appendChild(element);
	}

	/**
	 * Adds the port type with the operations to the document of its namespace.
	 */
	public void appendPortType(QName portType, List<Reference<ServiceInterface>> operations) {
		WSDL wsdl = new WSDL(portType.getNamespaceURI(), portType.getLocalPart(), schema(portType.getNamespaceURI()));
		for (Reference<ServiceInterface> reference : operations) {
			wsdl.getOperations().add(new WSDLOperation(scenario.load(reference).getName()));
		}
		wsdls.put(portType.getNamespaceURI(), wsdl);
	}

	public void appendBindings(QName portType, List<WSDLBinding> bindings) {
		wsdls.get(portType.getNamespaceURI()).getBindings().addAll(bindings);
	}

	public void appendService(QName serviceName, QName portType) {
		WSDLService service = new WSDLService(serviceName.getLocalPart());
		wsdls.get(portType.getNamespaceURI()).getServices().add(service);
		services.put(serviceName, service);
	}

	public void appendPort(QName serviceName, String bindingName, String portName, SOAPPortData endpoint) {
		WSDLPort port = new WSDLPort(portName, bindingName);
		port.setPortData(endpoint);
		services.get(serviceName).add(port);
	}

	/**
	 * @return the documents built, the port type's first
	 */
	public WSDLComposition getWSDLComposition() {
		WSDLComposition composition = new WSDLComposition();
		for (WSDL wsdl : wsdls.values()) {
			composition.add(wsdl);
		}
		return composition;
	}
}
