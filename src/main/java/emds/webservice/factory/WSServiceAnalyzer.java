/*
 * Describes a class or interface as a document/literal web service. Public non-static methods are
 * sorted by name and parameter count, and the first of each name becomes an operation. Each
 * operation gets a request element with one child per argument and a response element with an
 * optional return child. typeName maps Java types to schema names, declaring each collection, map
 * and class type once as a named complex type in the shared schema. One analyzer is created per
 * analyze call; its schema goes into the resulting InterfaceDesc.
 */
package emds.webservice.factory;

import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.impl.util.XMLHelper;
import emds.util.swing.EmptyProgressIndicator;
import emds.util.wsdl.xml.WSDLEmitter;
import emds.webservice.transformer.XMLTypes;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.InterfaceDesc;
import emds.webservice.type.Operation;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes the web service description of a class: one operation per public method name (of
 * overloaded methods the one with the fewest parameters), its namespace "urn:" and the class name,
 * and the schema of the request and response elements, objects with the properties that
 * {@link TypeAnalyzer} writes.
 */
public class WSServiceAnalyzer {

	/**
	 * Owns every schema node; the schema itself stays a detached element of this document.
	 */
	private final Document document = XMLHelper.getDocumentBuilder().newDocument();
	private final Element schema;
	private final Map<String, ClassType> typeContext = new HashMap<String, ClassType>();
	/**
	 * The schema name chosen for each class, so that a class met again, or recursively, is
	 * referenced rather than declared twice.
	 */
	private final Map<Class<?>, String> typeNames = new HashMap<Class<?>, String>();
	/**
	 * Names of the declared ArrayOf and MapOf types; also consulted so that a class never takes
	 * one of these names.
	 */
	private final Set<String> arrayTypes = new HashSet<String>();

	private WSServiceAnalyzer(String namespace) {
		schema = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:schema");
		schema.setAttribute("targetNamespace", namespace);
		schema.setAttribute("elementFormDefault", "qualified");
		// Binds tns to the target namespace, the prefix of every type reference typeName returns.
		schema.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tns", namespace);
	}

	/**
	 * Describes a service interface; the methods every service has (configuration, release) are
	 * no operations.
	 */
	public static InterfaceDesc analyzeInterface(Class<?> serviceInterface) throws WSException {
		if (!serviceInterface.isInterface()) {
			throw new WSException(serviceInterface.getName() + " is no interface");
		}
		return analyze(serviceInterface, serviceInterface.getMethods(), true);
	}

	/**
	 * Describes the public methods of a plug-in's class or interface.
	 *
	 * @param isClass whether the type is a class; either way the methods of Object are no operations
	 */
	public static InterfaceDesc analyzeGenerallClass(Class<?> type, boolean isClass) throws WSException {
		return analyze(type, type.getMethods(), false);
	}

	private static InterfaceDesc analyze(Class<?> type, Method[] methods, boolean service) throws WSException {
		String namespace = "urn:" + type.getName();
		WSServiceAnalyzer analyzer = new WSServiceAnalyzer(namespace);
		// Sorting a copy by name, then by parameter count, puts the shortest overload first:
		// find(String) comes before find(String, int), so the latter is skipped by the containsKey
		// test.
		Method[] sorted = methods.clone();
		Arrays.sort(sorted, Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
		Map<String, Operation> operations = new LinkedHashMap<String, Operation>();
		for (Method method : sorted) {
			Class<?> owner = method.getDeclaringClass();
			// Skips methods of Object, static methods and overloads of a name already taken; for
			// service interfaces, it also skips methods declared by Service or ConfigurableObject.
			if (owner == Object.class || Modifier.isStatic(method.getModifiers()) || operations.containsKey(method.getName())
					|| (service && (owner == Service.class || owner == ConfigurableObject.class))) {
				continue;
			}
			try {
				String[] names = analyzer.addOperation(method);
				// Void methods have no result type; other return types are analyzed with the type
				// context shared by all operations of this analysis.
				WSType resultType = method.getReturnType() == void.class ? null : TypeAnalyzer.analyzeType(namespace,
						analyzer.typeContext, method.getReturnType(), method.getGenericReturnType(),
						new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER);
				operations.put(method.getName(), new Operation(method.getName(), method, names, resultType));
			} catch (RuntimeException e) {
				// Any runtime failure while mapping a method aborts the whole analysis with a
				// WSException naming that method.
				throw new WSException("method " + method + " cannot be served", e);
			}
		}
		return new InterfaceDesc(type.getSimpleName(), namespace, operations, analyzer.schema);
	}

	/**
	 * Declares the request and response elements of the method.
	 *
	 * @return the element names of the arguments: those its {@link ExportServiceMethod} names, else
	 *         arg0, arg1, ...
	 */
	private String[] addOperation(Method method) {
		Element request = sequence(element(schema, method.getName(), null));
		Type[] parameters = method.getGenericParameterTypes();
		ExportServiceMethod export = method.getAnnotation(ExportServiceMethod.class);
		// Annotation names are joined and split on commas with surrounding blanks, so {"a, b"} and
		// {"a", "b"} both give a and b.
		String[] names = export == null ? new String[0] : String.join(",", export.parameterNames()).split("\\s*,\\s*");
		// When the count does not match the parameters, e.g. one name for two parameters, every
		// name falls back to arg0, arg1 and so on.
		if (names.length != parameters.length) {
			names = new String[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				names[i] = "arg" + i;
			}
		}
		for (int i = 0; i < parameters.length; i++) {
			element(request, names[i], parameters[i]);
		}
		Element response = sequence(element(schema, method.getName() + "Response", null));
		if (method.getReturnType() != void.class) {
			element(response, "return", method.getGenericReturnType());
		}
		return names;
	}

	/**
	 * @param type the element's type, null for an element with an inner complex type
	 */
	private Element element(Element parent, String name, Type type) {
		Element element = xsd(parent, "element");
		element.setAttribute("name", name);
		// Typed elements are optional and nillable; untyped ones get their inner complex type from
		// sequence.
		if (type != null) {
			element.setAttribute("type", typeName(type));
			element.setAttribute("minOccurs", "0");
			element.setAttribute("nillable", "true");
		}
		return element;
	}

	private Element sequence(Element element) {
		return xsd(xsd(element, "complexType"), "sequence");
	}

	private String typeName(Type type) {
		Class<?> raw = XMLTypes.rawClass(type);
		String simple = XMLTypes.simpleType(raw);
		if (simple != null) {
			return "xsd:" + simple;
		}
		// Collections and arrays become ArrayOf plus the item type's local name: int[] becomes
		// tns:ArrayOfInt with repeated item elements of xsd:int. The arrayTypes set declares each
		// such name once.
		Type itemType = XMLTypes.itemType(type);
		if (itemType != null) {
			String itemName = typeName(itemType);
			String name = "ArrayOf" + localName(itemName);
			if (arrayTypes.add(name)) {
				Element item = xsd(xsd(complexType(name), "sequence"), "element");
				item.setAttribute("name", XMLTypes.ITEM);
				item.setAttribute("type", itemName);
				item.setAttribute("minOccurs", "0");
				item.setAttribute("maxOccurs", "unbounded");
				item.setAttribute("nillable", "true");
			}
			return "tns:" + name;
		}
		Type[] entryTypes = XMLTypes.entryTypes(type);
		if (entryTypes != null) {
			// Maps become MapOf key To value, with repeated entry elements holding key and value;
			// Map<String, Long> gives tns:MapOfStringToLong.
			String keyName = typeName(entryTypes[0]);
			String valueName = typeName(entryTypes[1]);
			String name = "MapOf" + localName(keyName) + "To" + localName(valueName);
			if (arrayTypes.add(name)) {
				Element entry = element(xsd(complexType(name), "sequence"), XMLTypes.ENTRY, null);
				entry.setAttribute("minOccurs", "0");
				entry.setAttribute("maxOccurs", "unbounded");
				Element entrySequence = sequence(entry);
				element(entrySequence, XMLTypes.KEY, entryTypes[0]);
				element(entrySequence, XMLTypes.VALUE, entryTypes[1]);
			}
			return "tns:" + name;
		}
		// Object, and any interface not caught above, has no schema description and becomes
		// xsd:anyType.
		if (raw == Object.class || raw.isInterface()) {
			return "xsd:anyType";
		}
		// A second class with a taken simple name gets a numeric suffix starting at 2, so a second
		// Item becomes Item2.
		if (!typeNames.containsKey(raw)) {
			String name = raw.getSimpleName();
			for (int i = 2; typeNames.containsValue(name) || arrayTypes.contains(name); i++) {
				name = raw.getSimpleName() + i;
			}
			// The name is recorded before the properties are described, so a property of the
			// class's own type resolves to this name instead of recursing without end.
			typeNames.put(raw, name);
			Element sequence = xsd(complexType(name), "sequence");
			for (Map.Entry<String, Method> property : TypeAnalyzer.properties(raw).entrySet()) {
				element(sequence, property.getKey(), property.getValue().getGenericReturnType());
			}
		}
		return "tns:" + typeNames.get(raw);
	}

	/**
	 * @return the local part of a qualified type name, its first letter upper case
	 */
	private static String localName(String typeName) {
		// For xsd:int, the character after the colon is upper-cased and the rest is kept, giving
		// Int; a name without a colon starts at index 0.
		return Character.toUpperCase(typeName.charAt(typeName.indexOf(':') + 1))
				+ typeName.substring(typeName.indexOf(':') + 2);
	}

	private Element complexType(String name) {
		Element complexType = xsd(schema, "complexType");
		complexType.setAttribute("name", name);
		return complexType;
	}

	private Element xsd(Element parent, String name) {
		Element element = document.createElementNS(WSDLEmitter.XSD_NS, "xsd:" + name);
		parent.appendChild(element);
		return element;
	}
}
