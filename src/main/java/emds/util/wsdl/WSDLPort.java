package emds.util.wsdl;

/**
 * A port of a WSDL service: a binding at an address.
 */
public class WSDLPort {

	private final String name;
	private final String bindingName;
	private SOAPPortData portData;

	public WSDLPort(String name, String bindingName) {
		this.name = name;
		this.bindingName = bindingName;
	}

	public String getName() {
		return name;
	}

	public String getBindingName() {
		return bindingName;
	}

	public SOAPPortData getPortData() {
		return portData;
	}

	public void setPortData(SOAPPortData portData) {
		this.portData = portData;
	}
}
