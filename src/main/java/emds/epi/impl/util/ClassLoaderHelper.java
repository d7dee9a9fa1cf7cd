/*
 * Instantiates the class named in an element's class attribute through its no-argument
 * constructor, and the two configuring methods then pass the element to loadConfiguration when the
 * object implements ConfigurableObject. All three public methods go through newInstance, and the
 * typed ones check the result with checked.
 */
package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

/**
 * Creates the objects that the configuration names in the attribute "class" of their element.
 */
public class ClassLoaderHelper {

    public static final String ATTRIBUTE_CLASS = "class";

    /**
     * Creates the object and, when it is a ConfigurableObject, hands it its element.
     */
    public static Object loadClassFromConfiguration(ConfigurationElement element) throws Exception {
        Object instance = newInstance(element);
        if (instance instanceof ConfigurableObject) {
            ((ConfigurableObject) instance).loadConfiguration(element);
        }
        return instance;
    }

    /**
     * As {@link #loadClassFromConfiguration(ConfigurationElement)}, for an object of the given type.
     */
    public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> type) throws Exception {
        Object instance = newInstance(element);
        // The type is checked before configuring, so an object of the wrong class is never handed
        // its element and loadConfiguration does not run on it.
        T typed = checked(element, instance, type);
        if (instance instanceof ConfigurableObject) {
            ((ConfigurableObject) instance).loadConfiguration(element);
        }
        return typed;
    }

    /**
     * Creates the object of the given type without configuring it.
     */
    public static <T> T loadTypedClass(ConfigurationElement element, Class<T> type) throws Exception {
        return checked(element, newInstance(element), type);
    }

    private static <T> T checked(ConfigurationElement element, Object instance, Class<T> type)
            throws ConfigurationException {
        if (!type.isInstance(instance)) {
            throw new ConfigurationException("Class " + element.getAttribute(ATTRIBUTE_CLASS) + " of element <"
                    + element.getName() + "> is not a " + type.getName());
        }
        return type.cast(instance);
    }

    private static Object newInstance(ConfigurationElement element) throws ConfigurationException {
        // A value with surrounding spaces is loaded by its trimmed name, and a value of only
        // spaces trims to empty and is refused below.
        String className = element.getAttribute(ATTRIBUTE_CLASS).trim();
        if (className.length() == 0) {
            throw new ConfigurationException("Element <" + element.getName() + "> names no class");
        }
        // Prefers the thread's context class loader, so classes not visible to this class's own
        // loader can be found; falls back to the loader of ClassLoaderHelper when none is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassLoaderHelper.class.getClassLoader();
        }
        try {
            // initialize true runs static initializers on load. ClassNotFoundException is caught
            // first because it is itself a ReflectiveOperationException. Any other reflective
            // failure, such as no no-argument constructor or an exception thrown by the
            // constructor, arriving as InvocationTargetException, becomes a ConfigurationException
            // naming the class and the element.
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Class " + className + " of element <" + element.getName()
                    + "> not found", e);
        } catch (ReflectiveOperationException e) {
            throw new ConfigurationException("Class " + className + " of element <" + element.getName()
                    + "> cannot be created", e);
        }
    }
}
