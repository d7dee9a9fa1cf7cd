package emds.util.wsdl;

/**
 * The import of another WSDL document: its namespace and location.
 */
public class WSDLImport {

	private final String namespace;
	private final String location;

	public WSDLImport(String namespace, String location) {
		this.namespace = namespace;
		this.location = location;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLocation() {
		return location;
	}
}
