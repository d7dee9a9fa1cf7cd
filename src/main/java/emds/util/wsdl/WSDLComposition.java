package emds.util.wsdl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The WSDL documents of a service, by target namespace; one of them is the main one.
 */
public class WSDLComposition {

	private final Map<String, WSDL> wsdls = new LinkedHashMap<String, WSDL>();
	private String mainWSDL;

	/**
	 * Adds the document; the first one added is the main one.
	 */
	public void add(WSDL wsdl) {
		wsdls.put(wsdl.getTargetNamespace(), wsdl);
		if (mainWSDL == null) {
			mainWSDL = wsdl.getTargetNamespace();
		}
	}

	/**
	 * @return the id (target namespace) of the main document
	 */
	public String getMainWSDL() {
		return mainWSDL;
	}

	public WSDL getWSDLByID(String id) {
		return wsdls.get(id);
	}

	/**
	 * @return the document of the target namespace, null when there is none
	 */
	public WSDL getWSLD(String namespace) {
		return wsdls.get(namespace);
	}

	/**
	 * @return the document of the name's namespace, null when there is none
	 */
	public WSDL getWSLD(QName name) {
		return getWSLD(name.getNamespaceURI());
	}

	public Collection<WSDL> getAllWSDLS() {
		return wsdls.values();
	}
}
