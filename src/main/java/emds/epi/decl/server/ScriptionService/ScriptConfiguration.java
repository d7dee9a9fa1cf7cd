package emds.epi.decl.server.ScriptionService;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

/**
 * A Java script: the statements run, the parameters it reads and writes as fields of its own, the
 * imports, and the jar (null for the scenario's class loader) whose classes it uses.
 */
public class ScriptConfiguration {

    private final Reference<JarFile> jarReference;
    private final List<String> imports;
    private final List<Parameter> scriptParameters;
    private final String script;
    private final Map<String, String> extConfiguration;
    private final boolean optimizeForMassData;

    public ScriptConfiguration(Reference<JarFile> jarReference, List<String> imports,
            List<Parameter> scriptParameters, String script, Map<String, String> extConfiguration,
            boolean optimizeForMassData) {
        this.jarReference = jarReference;
        this.imports = imports;
        this.scriptParameters = scriptParameters;
        this.script = script;
        this.extConfiguration = extConfiguration;
        this.optimizeForMassData = optimizeForMassData;
    }

    public Reference<JarFile> getJarReference() {
        return jarReference;
    }

    public List<String> getImports() {
        return imports;
    }

    public List<Parameter> getScriptParameters() {
        return scriptParameters;
    }

    public String getScript() {
        return script;
    }

    public Map<String, String> getExtConfiguration() {
        return extConfiguration;
    }

    public boolean isOptimizeForMassData() {
        return optimizeForMassData;
    }
}
