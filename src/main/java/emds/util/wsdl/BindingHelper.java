/*
 * Builds SOAP port data that holds the port's address as the service URL, for ports of both
 * declared and provided services.
 */
package emds.util.wsdl;

import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;

/**
 * The endpoint data of the ports of declared and provided web services.
 */
public class BindingHelper {

	public static SOAPPortData createWSDLEndpointInfo(ServiceDeclaration declaration, Port port) {
		return endpoint(port.getAddress());
	}

	public static SOAPPortData createWSDLEndpointInfo(ServiceProvider provider, PortImpl port) {
		return endpoint(port.getAddress());
	}

	/**
	 * Both overloads go through this helper, so the data they return differs only in the address
	 * it carries.
	 */
	private static SOAPPortData endpoint(String address) {
		SOAPPortData data = new SOAPPortData();
		data.setServiceURL(address);
		return data;
	}
}
