package emds.webservice.type;

import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.DOMReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An operation of a web service: a public method of its class. Its request element has the
 * operation's name and one child per argument; its response element has the name and "Response"
 * and holds the element "return" unless the result is void or null.
 */
public class Operation {

	private final String name;
	private final Method method;
	private final String[] parameterNames;
	private final WSType resultType;

	/**
	 * @param resultType how the result is written, null for a void method
	 */
	public Operation(String name, Method method, String[] parameterNames, WSType resultType) {
		this.name = name;
		this.method = method;
		this.parameterNames = parameterNames;
		this.resultType = resultType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads the arguments, calls the method on the target and writes its result. An exception of
	 * the method is thrown as it is.
	 */
	public void invoke(Object target, DOMReader reader, DOMEmitter emitter) throws Exception {
		Object[] arguments = reader.readArguments(parameterNames, method.getGenericParameterTypes());
		Object result;
		try {
			result = method.invoke(target, arguments);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
		emitter.createElement(name + "Response");
		if (resultType != null && result != null) {
			emitter.createElement("return");
			resultType.writeObject(emitter, result);
			emitter.closeElement();
		}
		emitter.closeElement();
	}
}
