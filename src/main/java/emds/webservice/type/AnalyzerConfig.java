package emds.webservice.type;

/**
 * How the type analyzer finds the properties of a class.
 */
public enum AnalyzerConfig {
    /**
     * A property is a public getter without parameters.
     */
    CONFIG_GETTER
}
