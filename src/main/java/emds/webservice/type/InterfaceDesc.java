package emds.webservice.type;

import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLOperation;
import emds.util.wsdl.WSDLService;

import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The operations of a web service, their namespace and the schema of their messages.
 */
public class InterfaceDesc {

	private final String name;
	private final String namespace;
	private final Map<String, Operation> operations;
	private final Element schema;

	public InterfaceDesc(String name, String namespace, Map<String, Operation> operations, Element schema) {
		this.name = name;
		this.namespace = namespace;
		this.operations = operations;
		this.schema = schema;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * @return the operation of the name, null when there is none
	 */
	public Operation getOperation(String operationName) {
		return operations.get(operationName);
	}

	public Collection<Operation> getOperations() {
		return operations.values();
	}

	/**
	 * @return a new WSDL of the service: its operations, one binding and one service without ports
	 */
	public WSDLComposition getWSDLBase() {
		WSDL wsdl = new WSDL(namespace, name, schema);
		for (String operationName : operations.keySet()) {
			wsdl.getOperations().add(new WSDLOperation(operationName));
		}
		wsdl.getBindings().add(new WSDLBinding(name + "SoapBinding"));
		wsdl.getServices().add(new WSDLService(name + "Service"));
		WSDLComposition composition = new WSDLComposition();
		composition.add(wsdl);
		return composition;
	}
}
