package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.janino.ClassBodyEvaluator;

/**
 * Compiles a script with janino into a subclass of the base class: one public field per script
 * parameter and the script's statements as the body of execute(), where an exception that is no
 * EpiBaseException is wrapped in a TechnicalException. Classes are found through the class loader
 * of the script's jar, else of the owner's scenario.
 */
public class ScriptCompiler<T> {

    private final String scenarioId;
    private final Reference<JarFile> jarReference;
    private final List<String> imports;
    private final List<Parameter> scriptParameters;
    private final Class<T> baseClass;
    private final String source;
    private final Class<?>[] defaultImports;

    private ClassLoader parentClassLoader;

    public ScriptCompiler(ScenarioElement ownerElement, Reference<JarFile> jarReference, List<String> imports,
            List<Parameter> scriptParameters, Class<T> baseClass, String source, Class<?>[] defaultImports) {
        this.scenarioId = ownerElement != null ? ownerElement.getProcessScenarioID() : "";
        this.jarReference = jarReference;
        this.imports = imports;
        this.scriptParameters = scriptParameters;
        this.baseClass = baseClass;
        this.source = source;
        this.defaultImports = defaultImports;
    }

    /**
     * @return the compiled script class
     */
    public Class<? extends T> compile() throws Exception {
        ArchiveService archives = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
        parentClassLoader = jarReference != null ? archives.getClassLoaderFromJar(scenarioId, jarReference)
                : archives.getScenarioClassLoader(scenarioId);
        if (parentClassLoader == null) {
            parentClassLoader = baseClass.getClassLoader();
        }
        List<String> allImports = new ArrayList<String>();
        if (imports != null) {
            allImports.addAll(imports);
        }
        if (defaultImports != null) {
            for (Class<?> type : defaultImports) {
                allImports.add(type.getCanonicalName());
            }
        }
        StringBuilder body = new StringBuilder();
        if (scriptParameters != null) {
            for (Parameter parameter : scriptParameters) {
                body.append("public ").append(parameter.getType().getJavaClass2(true).getCanonicalName()).append(' ')
                        .append(parameter.getName()).append(";\n");
            }
        }
        String epiBaseException = EpiBaseException.class.getName();
        body.append("public void execute() throws ").append(epiBaseException).append(" {\n")
                .append("try {\n").append(source).append("\n} catch (Exception e) {\n")
                .append("if (e instanceof ").append(epiBaseException).append(") throw (").append(epiBaseException)
                .append(") e;\nthrow new emds.epi.decl.exceptions.TechnicalException(e, false);\n}\n}\n");

        ClassBodyEvaluator evaluator = new ClassBodyEvaluator();
        evaluator.setParentClassLoader(parentClassLoader);
        evaluator.setExtendedClass(baseClass);
        evaluator.setDefaultImports(allImports.toArray(new String[allImports.size()]));
        evaluator.cook(body.toString());
        return evaluator.getClazz().asSubclass(baseClass);
    }

    /**
     * @return the class loader the script was compiled against, after {@link #compile()}
     */
    public ClassLoader getParentClassLoader() {
        return parentClassLoader;
    }
}
