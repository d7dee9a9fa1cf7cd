package emds.epi.decl.modell;

import java.util.List;

/**
 * A Java source of a scenario with the classes compiled from it.
 */
public interface JavaFile extends ScenarioElement {

    String TYPE_NAME = "JavaFile";

    String getSourceCode();

    /**
     * @return the Java version the classes were compiled for, such as "17"
     */
    String getJavaVersion();

    List<CompiledJavaClass> getCompiledClass();
}
