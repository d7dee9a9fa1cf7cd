package emds.webservice.transformer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The XML forms of Java values: simple values as text of their xsd types (dates as written by
 * Date.toString or as xsd:dateTime), byte arrays in Base64, collections and arrays as repeated
 * "item" elements, maps as repeated "entry" elements of "key" and "value"; objects read back field
 * by field, as Java serialization sees them.
 */
public class XMLTypes {

	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String ITEM = "item";
	public static final String ENTRY = "entry";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	private static final Map<Class<?>, String> SIMPLE = new HashMap<Class<?>, String>();
	static {
		SIMPLE.put(String.class, "string");
		SIMPLE.put(char.class, "string");
		SIMPLE.put(Character.class, "string");
		SIMPLE.put(boolean.class, "boolean");
		SIMPLE.put(Boolean.class, "boolean");
		SIMPLE.put(byte.class, "byte");
		SIMPLE.put(Byte.class, "byte");
		SIMPLE.put(short.class, "short");
		SIMPLE.put(Short.class, "short");
		SIMPLE.put(int.class, "int");
		SIMPLE.put(Integer.class, "int");
		SIMPLE.put(long.class, "long");
		SIMPLE.put(Long.class, "long");
		SIMPLE.put(float.class, "float");
		SIMPLE.put(Float.class, "float");
		SIMPLE.put(double.class, "double");
		SIMPLE.put(Double.class, "double");
		SIMPLE.put(BigDecimal.class, "decimal");
		SIMPLE.put(Date.class, "string");
		SIMPLE.put(byte[].class, "base64Binary");
	}

	/**
	 * @return the local name of the xsd type of a simple class, null for other classes
	 */
	public static String simpleType(Class<?> type) {
		return type.isEnum() ? "string" : SIMPLE.get(type);
	}

	public static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0)
					.getClass();
		}
		return Object.class;
	}

	/**
	 * @return the item type of a collection or array type (not byte[]), null for other types
	 */
	public static Type itemType(Type type) {
		Class<?> raw = rawClass(type);
		if (raw.isArray() && raw != byte[].class) {
			return type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
					: raw.getComponentType();
		}
		if (Collection.class.isAssignableFrom(raw)) {
			return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: Object.class;
		}
		return null;
	}

	/**
	 * @return the key and value types of a map type, null for other types
	 */
	public static Type[] entryTypes(Type type) {
		if (!Map.class.isAssignableFrom(rawClass(type))) {
			return null;
		}
		return type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length == 2
				? ((ParameterizedType) type).getActualTypeArguments() : new Type[] { Object.class, Object.class };
	}

	/**
	 * @return the fields written for an object of the class, super class fields first
	 */
	public static List<Field> fields(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		if (type == null || type == Object.class) {
			return result;
		}
		result.addAll(fields(type.getSuperclass()));
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
					&& !field.isSynthetic()) {
				field.setAccessible(true);
				result.add(field);
			}
		}
		return result;
	}

	public static String toText(byte[] value) {
		return Base64.getEncoder().encodeToString(value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object fromText(String text, Class<?> type) throws ParseException {
		text = type == String.class || type == char.class || type == Character.class ? text : text.trim();
		if (type == String.class) {
			return text;
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text.equals("true") || text.equals("1"));
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		} else if (type == char.class || type == Character.class) {
			return text.charAt(0);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(text);
		} else if (type == Date.class) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(text);
			} catch (ParseException e) {
				return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
			}
		} else if (type == byte[].class) {
			return Base64.getDecoder().decode(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, text);
		}
		throw new IllegalArgumentException("no simple type: " + type.getName());
	}

	/**
	 * @return a new empty collection of the type
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Object> newCollection(Class<?> type) throws ReflectiveOperationException {
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			return (Collection<Object>) newInstance(type);
		}
		return Set.class.isAssignableFrom(type) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
	}

	/**
	 * @return a new empty map of the type
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> newMap(Class<?> type) throws ReflectiveOperationException {
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			return (Map<Object, Object>) newInstance(type);
		}
		return new LinkedHashMap<Object, Object>();
	}

	/**
	 * Creates an object through its constructor without arguments, or as Java serialization does
	 * when it has none.
	 */
	public static Object newInstance(Class<?> type) throws ReflectiveOperationException {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (NoSuchMethodException e) {
			Constructor<?> constructor = sun.reflect.ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
			return constructor.newInstance();
		}
	}
}
