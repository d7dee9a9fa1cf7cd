package emds.util.wsdl;

/**
 * The SOAP over HTTP binding of the port type.
 */
public class WSDLBinding {

	private final String name;

	public WSDLBinding(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
