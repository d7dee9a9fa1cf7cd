package emds.webservice.transformer;

import emds.epi.impl.util.XMLHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the arguments of an operation from its request element, the first child of the SOAP body:
 * one child element per argument. Simple values are text, collections and arrays their "item"
 * elements, maps their "entry" elements, other objects one element per field; a missing or nil
 * element is null.
 */
public class DOMReader {

	private final String namespace;
	private final Element request;

	public DOMReader(String namespace, Node body) {
		this.namespace = namespace;
		this.request = XMLHelper.getFirstChildElement(body, "*");
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * @param names the element names of the arguments
	 * @return the arguments of the types; null for a missing or nil argument
	 */
	public Object[] readArguments(String[] names, Type[] types) throws Exception {
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Element element = request == null ? null : XMLHelper.getFirstChildElement(request, names[i]);
			arguments[i] = readValue(element, types[i]);
			if (arguments[i] == null && XMLTypes.rawClass(types[i]).isPrimitive()) {
				throw new IllegalArgumentException("argument " + names[i] + " missing");
			}
		}
		return arguments;
	}

	private Object readValue(Element element, Type type) throws Exception {
		if (element == null || "true".equals(element.getAttributeNS(XMLTypes.XSI_NS, "nil"))) {
			return null;
		}
		Class<?> raw = XMLTypes.rawClass(type);
		if (XMLTypes.simpleType(raw) != null) {
			return XMLTypes.fromText(element.getTextContent(), raw);
		}
		Type itemType = XMLTypes.itemType(type);
		if (itemType != null) {
			List<Object> items = new ArrayList<Object>();
			for (Element item = XMLHelper.getFirstChildElement(element, XMLTypes.ITEM); item != null;
					item = XMLHelper.getNextSiblingElement(item, XMLTypes.ITEM)) {
				items.add(readValue(item, itemType));
			}
			if (raw.isArray()) {
				Object array = Array.newInstance(raw.getComponentType(), items.size());
				for (int i = 0; i < items.size(); i++) {
					Array.set(array, i, items.get(i));
				}
				return array;
			}
			Collection<Object> collection = XMLTypes.newCollection(raw);
			collection.addAll(items);
			return collection;
		}
		Type[] entryTypes = XMLTypes.entryTypes(type);
		if (entryTypes != null) {
			Map<Object, Object> map = XMLTypes.newMap(raw);
			for (Element entry = XMLHelper.getFirstChildElement(element, XMLTypes.ENTRY); entry != null;
					entry = XMLHelper.getNextSiblingElement(entry, XMLTypes.ENTRY)) {
				map.put(readValue(XMLHelper.getFirstChildElement(entry, XMLTypes.KEY), entryTypes[0]),
						readValue(XMLHelper.getFirstChildElement(entry, XMLTypes.VALUE), entryTypes[1]));
			}
			return map;
		}
		Object value = XMLTypes.newInstance(raw);
		for (Field field : XMLTypes.fields(raw)) {
			Object fieldValue = readValue(XMLHelper.getFirstChildElement(element, field.getName()), field.getGenericType());
			if (fieldValue != null || !field.getType().isPrimitive()) {
				field.set(value, fieldValue);
			}
		}
		return value;
	}
}
