/*
 * Holds a service name and its ports in the order added; getPorts returns the list itself, so
 * changes made through it change the service.
 */
package emds.util.wsdl;

import java.util.ArrayList;
import java.util.List;

/**
 * A WSDL service and its ports.
 */
public class WSDLService {

	private final String name;
	private final List<WSDLPort> ports = new ArrayList<WSDLPort>();

	public WSDLService(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(WSDLPort port) {
		ports.add(port);
	}

	public List<WSDLPort> getPorts() {
		return ports;
	}
}
