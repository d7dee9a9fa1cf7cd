/*
 * Deploys the sample scenario, then drives the ScriptService through registering, running, failing
 * and removing scripts owned by the scenario's first process model. Undeploying in the finally
 * block means a failed assertion still leaves the deployment folder empty. Every script declares
 * two parameters, count as int and text as string, and imports java.util.*.
 */
package emds.epi.impl.ScriptService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;
import emds.epi.decl.server.ScriptionService.ScriptService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.processengine.LocalVars;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Test;

public class ScriptServiceTest {

    /**
     * Only these two variables are passed into a script and returned from it.
     */
    private static final List<Parameter> PARAMETERS = Arrays.asList(new Parameter("count", SimpleTypes.INT),
            new Parameter("text", SimpleTypes.STRING));

    private static ScriptConfiguration script(String source) {
        return new ScriptConfiguration(null, Collections.singletonList("java.util.*"), PARAMETERS, source,
                Collections.<String, String>emptyMap(), false);
    }

    @Test
    public void scriptsRunOnVariables() throws Exception {
        SampleScenario.deploy();
        try {
            ScriptService scripts = ServiceRegistry.getServiceInstance("ScriptService", ScriptService.class);
            ScenarioElement owner = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                    .getProcessScenario(SampleScenario.ID).getProcessModells().get(0);
            QName id = new QName(SampleScenario.ID, "count");
            // BigDecimal is handed in as an extra class, and the script calls sample.Calc from the
            // deployed scenario.
            scripts.registerScript(owner, id, script("List parts = new ArrayList(); parts.add(text);"
                    + " parts.add(BigDecimal.ONE.toString());"
                    + " count = new Integer(sample.Calc.add(count.intValue(), parts.size()));"
                    + " text = parts.toString();"), new Class<?>[] { BigDecimal.class });
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("count", 1);
            values.put("text", "a");
            values.put("other", "kept out");
            VariableContainer result = scripts.executeScript(id, new LocalVars(values));
            // With count 1 and text "a", parts holds "a" and "1", so count becomes Calc.add(1, 2)
            // = 3 and text becomes "[a, 1]".
            assertEquals(3, result.getVariable("count"));
            assertEquals("[a, 1]", result.getVariable("text"));
            // The entry "other" is not a declared parameter, so the result holds only count and
            // text.
            assertEquals(2, result.getProperties().size());

            QName failing = new QName(SampleScenario.ID, "failing");
            // count is 1, so this script throws an IOException whose message is "a".
            scripts.registerScript(owner, failing, script("if (count.intValue() > 0) throw new java.io.IOException(text);"), null);
            try {
                // The script's checked exception arrives as a TechnicalException.
                scripts.executeScript(failing, new LocalVars(values));
                fail("the script's exception is handed on");
            } catch (TechnicalException expected) {
            }
            try {
                // A script that does not compile is refused at registration with a
                // ConfigurationException.
                scripts.registerScript(owner, failing, script("count = ;"), null);
                fail("a syntax error is refused");
            } catch (ConfigurationException expected) {
            }

            scripts.removeScript(id);
            try {
                // Once removed, the id is unknown, so running it fails with a TechnicalException.
                scripts.executeScript(id, new LocalVars(values));
                fail("a removed script is unknown");
            } catch (TechnicalException expected) {
            }
        } finally {
            SampleScenario.undeploy();
        }
    }
}
