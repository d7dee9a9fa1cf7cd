package emds.util.type;

/**
 * A named and typed parameter, such as a process property that an expression may use.
 */
public class Parameter {

    private final String name;
    private final BaseType type;

    public Parameter(String name, BaseType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public BaseType getType() {
        return type;
    }

    /**
     * @return the Java class declared for the parameter's values
     */
    public Class<?> getJavaClass2() {
        return type.getJavaClass2(false);
    }
}
