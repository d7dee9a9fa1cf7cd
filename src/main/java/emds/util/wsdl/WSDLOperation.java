package emds.util.wsdl;

/**
 * An operation of a WSDL port type.
 */
public class WSDLOperation {

	private final String name;

	public WSDLOperation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
