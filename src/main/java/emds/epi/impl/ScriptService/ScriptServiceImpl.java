/*
 * Compiles scripts into PropertyAccessor classes when they are registered and runs a fresh
 * instance of the stored class each time a script is executed. registerScript compiles through
 * ScriptCompiler and stores the class, its configuration, owner element and the compiler's parent
 * class loader under the script's QName in scriptMap. executeScript looks the entry up,
 * instantiates and configures the class, feeds it the input properties, runs it with the stored
 * loader as the thread context class loader, and returns a new LocalVars filled by onLeaveScript.
 * A script must be registered before executeScript is called with its name, and removeScript makes
 * later executions of that name fail.
 */
package emds.epi.impl.ScriptService;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;
import emds.epi.decl.server.ScriptionService.ScriptService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.expression.PropertyAccessor;
import emds.epi.decl.server.expression.ScriptCompiler;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class ScriptServiceImpl implements ScriptService {
    private static Logger logger = Logger.getLogger("emds.runtime");

    
    
    /**
     * Bundles everything executeScript needs to build, configure and run a new script object, so
     * nothing has to be recompiled per call.
     */
    private class CompiledScript {
        private Class<? extends PropertyAccessor> scriptClass;
        private ScriptConfiguration scriptConfig;
        private ScenarioElement ownerElement;
        private ClassLoader parentClassLoader;
        
        public CompiledScript(ClassLoader parentClassLoader,ScenarioElement ownerElement,Class<? extends PropertyAccessor> scriptClass,ScriptConfiguration scriptConfig) {
            this.parentClassLoader = parentClassLoader;
            this.scriptClass = scriptClass;
            this.scriptConfig = scriptConfig;
            this.ownerElement = ownerElement;
        }

        public ClassLoader getParentClassLoader() {
            return parentClassLoader;
        }


        public Class<? extends PropertyAccessor> getScriptClass() {
            return scriptClass;
        }


        public ScriptConfiguration getScriptConfig() {
            return scriptConfig;
        }


        public ScenarioElement getOwnerElement() {
            return ownerElement;
        }
    }

    /**
     * Every read and write of this map happens while holding the map's own lock; registering an
     * existing QName again replaces its entry.
     */
    private Map<QName,CompiledScript> scriptMap = new HashMap<QName,CompiledScript>();
    
    
    @Override
    public void registerScript(ScenarioElement ownerElement,
            QName scriptIdentifier, ScriptConfiguration script, Class<?>[] defaultImports) throws EpiBaseException {
        
        logger.log(Level.INFO, "Registering script {0} " , scriptIdentifier);
        
        ScriptCompiler<PropertyAccessor> compiler;
        // The script's jar reference, imports, parameters and source come from the configuration;
        // defaultImports are added by the caller, and PropertyAccessor is the type the compiled
        // class must extend.
        compiler = new ScriptCompiler<PropertyAccessor>(ownerElement,(Reference) script.getJarReference(),script.getImports(),script.getScriptParameters(), PropertyAccessor.class, script.getScript(), defaultImports);
        try {
            // The map is only updated after compile returns, so a failed compile leaves any
            // earlier entry for the same QName in place.
            Class<? extends PropertyAccessor> servedClass = compiler.compile();
            synchronized(this.scriptMap) {
                this.scriptMap.put(scriptIdentifier, new CompiledScript(compiler.getParentClassLoader(), ownerElement,servedClass,script));
            }

        }  catch (Throwable e) {
            // EpiBaseException subtypes pass through unchanged; any other Throwable is logged and
            // turned into a ConfigurationException whose message falls back to a fixed text when
            // the original message is null or empty.
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            }
            logger.log(Level.SEVERE,"Error in java script", e);
            String errorMsg = e.getMessage();
            if (errorMsg == null || errorMsg.length() == 0) {
                errorMsg = "Unspecified error in java script";
            }
            throw new ConfigurationException(errorMsg);
        }
    }

    @Override
    public void removeScript(QName scriptIdentifier) {
        logger.log(Level.INFO, "Removing script {0} " , scriptIdentifier);
        synchronized(this.scriptMap) {
            // An unknown identifier is ignored, so removing twice raises no error.
            if (this.scriptMap.containsKey(scriptIdentifier)) {
                this.scriptMap.remove(scriptIdentifier);
            }
        }
    }

    @Override
    public VariableContainer executeScript(QName scriptIdentifier,
            VariableContainer values) throws EpiBaseException {
        logger.log(Level.INFO, "Executing script {0} " , scriptIdentifier);
        
        CompiledScript compiledScript = null;
        PropertyAccessor executableScript = null;
        LocalVars localVars = new LocalVars();
       
        // The lock is held only for the lookup; once the entry is taken, a concurrent removeScript
        // does not affect this run.
        synchronized(this.scriptMap) {
            if (!this.scriptMap.containsKey(scriptIdentifier)) {
                throw new  TechnicalException( LocalizedStringRepository.get("exception.the_required_script_is_not_registered"),false);
            }
            compiledScript = this.scriptMap.get(scriptIdentifier);
        }
        
        try {
            // Each call builds its own instance through the no-argument constructor, so instance
            // fields never carry over between executions.
            executableScript = compiledScript.getScriptClass().newInstance();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_script_object"),e,false);
        }
        
        logger.log(Level.FINE, "Configuring script {0} " , scriptIdentifier);
        executableScript.configure(compiledScript.getOwnerElement(), scriptIdentifier, compiledScript.getScriptConfig().getScriptParameters(), compiledScript.getScriptConfig().getExtConfiguration(),compiledScript.getScriptConfig().isOptimizeForMassData(),null);
        
        logger.log(Level.FINE, "Entering script {0} " , scriptIdentifier);
        // The caller's input properties are handed to the script before execute runs.
        executableScript.onEnterScript(executableScript.getClass(), values.getProperties());
        
        
            logger.log(Level.FINE, "Executing script {0} " , scriptIdentifier);
            // The current context loader is saved so the finally block can restore it, keeping the
            // calling thread's loader unchanged whether the script succeeds or throws.
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(compiledScript.getParentClassLoader());
                executableScript.execute();
            } catch (Throwable e) {
                // On failure, instance variables are freed before rethrowing and onLeaveScript is
                // skipped, so no output container is produced.
                executableScript.freeInstanceVariables(executableScript.getClass());
                if (e instanceof EpiBaseException) {
                    throw e;
                } else {
                    // Any other Throwable is wrapped with the script identifier in the message.
                    throw new TechnicalException("Exception during execution of script: "+scriptIdentifier, e,true);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(contextLoader);
            }
        
        logger.log(Level.FINE, "Leaving script {0} " , scriptIdentifier);
        // Outputs go into the new LocalVars created at the start, not into the input container.
        executableScript.onLeaveScript(executableScript.getClass(), localVars.getProperties());
        
        
        localVars.invalidateChangeSet();
        return localVars;
    }

    @Override
    public void releaseService() {

    }


    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        
    }

}
