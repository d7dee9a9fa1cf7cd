package emds.util.wsdl;

/**
 * The SOAP address of a port.
 */
public class SOAPPortData {

	private String serviceURL;

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
}
