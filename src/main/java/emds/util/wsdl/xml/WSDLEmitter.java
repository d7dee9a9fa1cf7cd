/*
 * Turns one WSDL into a wsdl:definitions tree in a new DOM document. The tree holds namespace
 * declarations, imports, a copy of the schema, a request and a response message per operation, the
 * port type, a document/literal SOAP binding per binding entry, and the services with their ports.
 * Every helper creates nodes in the document field, which each exportWSDL call replaces, so one
 * emitter must finish one export before starting the next.
 */
package emds.util.wsdl.xml;

import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLImport;
import emds.util.wsdl.WSDLOperation;
import emds.util.wsdl.WSDLPort;
import emds.util.wsdl.WSDLService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a WSDL 1.1 document (SOAP 1.1 over HTTP, document/literal) as DOM.
 */
public class WSDLEmitter {

	public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Owner of every node the helpers write; it is replaced at the start of each export, so
	 * earlier results stay in their own documents.
	 */
	private Document document;

	/**
	 * @param prefix the prefix of the target namespace; empty for "tns"
	 * @return the wsdl:definitions element of a new document
	 */
	public Element exportWSDL(WSDLComposition composition, WSDL wsdl, String prefix) {
		// A null or empty prefix becomes tns; with prefix ns1, an operation getOrder is referenced
		// as ns1:getOrder in messages, the port type and bindings.
		String tns = prefix == null || prefix.isEmpty() ? "tns" : prefix;
		document = XMLHelper.getDocumentBuilder().newDocument();
		Element definitions = wsdlElement(document, "definitions");
		definitions.setAttribute("targetNamespace", wsdl.getTargetNamespace());
		// Binds the prefix to the target namespace so that the prefixed names written as attribute
		// text below resolve to this document's own definitions.
		definitions.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + tns, wsdl.getTargetNamespace());
		definitions.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soap", SOAP_NS);
		definitions.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", XSD_NS);

		for (WSDLImport wsdlImport : wsdl.getImports()) {
			Element importElement = wsdlElement(definitions, "import");
			importElement.setAttribute("namespace", wsdlImport.getNamespace());
			importElement.setAttribute("location", wsdlImport.getLocation());
		}

		Element types = wsdlElement(definitions, "types");
		// The schema belongs to another document, so it is deep-copied into this one; DOM rejects
		// appending a node owned by a different document.
		types.appendChild(document.importNode(wsdl.getSchema(), true));

		for (WSDLOperation operation : wsdl.getOperations()) {
			// Each operation yields two messages, e.g. getOrder and getOrderResponse, whose single
			// part, parameters, points at the schema element of the same name.
			for (String message : new String[] { operation.getName(), operation.getName() + "Response" }) {
				Element part = wsdlElement(named(wsdlElement(definitions, "message"), message), "part");
				part.setAttribute("name", "parameters");
				part.setAttribute("element", tns + ":" + message);
			}
		}

		Element portType = named(wsdlElement(definitions, "portType"), wsdl.getPortTypeName());
		for (WSDLOperation operation : wsdl.getOperations()) {
			Element op = named(wsdlElement(portType, "operation"), operation.getName());
			wsdlElement(op, "input").setAttribute("message", tns + ":" + operation.getName());
			wsdlElement(op, "output").setAttribute("message", tns + ":" + operation.getName() + "Response");
		}

		// Every binding repeats all operations of the port type, with literal input and output
		// bodies.
		for (WSDLBinding binding : wsdl.getBindings()) {
			Element bindingElement = named(wsdlElement(definitions, "binding"), binding.getName());
			bindingElement.setAttribute("type", tns + ":" + wsdl.getPortTypeName());
			Element soapBinding = soapElement(bindingElement, "binding");
			soapBinding.setAttribute("style", "document");
			soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
			for (WSDLOperation operation : wsdl.getOperations()) {
				Element op = named(wsdlElement(bindingElement, "operation"), operation.getName());
				soapElement(op, "operation").setAttribute("soapAction", "");
				soapElement(wsdlElement(op, "input"), "body").setAttribute("use", "literal");
				soapElement(wsdlElement(op, "output"), "body").setAttribute("use", "literal");
			}
		}

		for (WSDLService service : wsdl.getServices()) {
			Element serviceElement = named(wsdlElement(definitions, "service"), service.getName());
			for (WSDLPort port : service.getPorts()) {
				Element portElement = named(wsdlElement(serviceElement, "port"), port.getName());
				portElement.setAttribute("binding", tns + ":" + port.getBindingName());
				// A port without port data is written without a soap:address.
				if (port.getPortData() != null) {
					soapElement(portElement, "address").setAttribute("location", port.getPortData().getServiceURL());
				}
			}
		}
		return definitions;
	}

	/**
	 * Takes a Node so that the Document itself can be the parent, which makes definitions the
	 * document element.
	 */
	private Element wsdlElement(org.w3c.dom.Node parent, String name) {
		Element element = document.createElementNS(WSDL_NS, "wsdl:" + name);
		parent.appendChild(element);
		return element;
	}

	private Element soapElement(Element parent, String name) {
		Element element = document.createElementNS(SOAP_NS, "soap:" + name);
		parent.appendChild(element);
		return element;
	}

	private static Element named(Element element, String name) {
		element.setAttribute("name", name);
		return element;
	}
}
