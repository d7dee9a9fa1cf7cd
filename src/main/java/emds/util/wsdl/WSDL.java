package emds.util.wsdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A WSDL document in document/literal style: the schema of its messages, its operations (each
 * with the request element of its name and the response element of its name and "Response"), its
 * port type, bindings and services.
 */
public class WSDL {

	private final String targetNamespace;
	private final String portTypeName;
	private final Element schema;
	private final List<WSDLOperation> operations = new ArrayList<WSDLOperation>();
	private final List<WSDLBinding> bindings = new ArrayList<WSDLBinding>();
	private final List<WSDLService> services = new ArrayList<WSDLService>();
	private final List<WSDLImport> imports = new ArrayList<WSDLImport>();
	private String identifier;

	public WSDL(String targetNamespace, String portTypeName, Element schema) {
		this.targetNamespace = targetNamespace;
		this.portTypeName = portTypeName;
		this.schema = schema;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public String getPortTypeName() {
		return portTypeName;
	}

	/**
	 * @return the xsd:schema of the request and response elements
	 */
	public Element getSchema() {
		return schema;
	}

	public List<WSDLOperation> getOperations() {
		return operations;
	}

	public List<WSDLBinding> getBindings() {
		return bindings;
	}

	public List<WSDLService> getServices() {
		return services;
	}

	/**
	 * @return the document's name among the documents written together, null until set
	 */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Adds the import of another document.
	 */
	public void add(WSDLImport wsdlImport) {
		imports.add(wsdlImport);
	}

	public List<WSDLImport> getImports() {
		return imports;
	}
}
