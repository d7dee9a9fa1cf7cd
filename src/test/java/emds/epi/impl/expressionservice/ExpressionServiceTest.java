/*
 * Exercises the expression service through compileExpression. Each call takes an owner element, a
 * language, the expression text, typed parameters, a result type and namespace declarations, and
 * evaluation gets a LocalVars built from name and value pairs. Java expressions are compiled
 * against the deployed sample scenario's classes. "xpath" expressions run over a DOM document or a
 * document of their own. "xpathvariables" expressions navigate process variables, one of which
 * holds a message built from the sample order. The last test captures what Tester.main prints.
 */
package emds.epi.impl.expressionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.XPathExpressionEvaluator;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.StructuredNodeSet;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.message.module.MessageSplitter;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNodeDom;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class ExpressionServiceTest {

    /**
     * Binds the prefix o to the namespace of the sample order, so paths like o:item match its
     * elements.
     */
    private static final List<NamespaceDeclaration> NAMESPACES = Collections
            .singletonList(new NamespaceDeclaration("o", "urn:sample:order"));

    private static ExpressionEvaluatorService service() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);
    }

    /**
     * Takes names and values in alternating order, so vars("a", 2, "b", 3) sets a=2 and b=3. An
     * odd number of arguments throws on the missing value.
     */
    private static LocalVars vars(Object... nameValue) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < nameValue.length; i += 2) {
            values.put((String) nameValue[i], nameValue[i + 1]);
        }
        return new LocalVars(values);
    }

    private static Document order() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the o: paths to match. The document has three items
        // with qty 1, 3 and 4, a total of 7.5 and 3 lines.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(("<o:order xmlns:o='urn:sample:order'>"
                + "<o:customer>ACME</o:customer><o:total>7.5</o:total><o:lines>3</o:lines>"
                + "<o:item qty='1'>a</o:item><o:item qty='3'>b</o:item><o:item qty='4'>c</o:item></o:order>")
                .getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void javaExpressionsUseTheScenarioClasses() throws Exception {
        SampleScenario.deploy();
        try {
            // The owner is the scenario's first process model, through which the java expression
            // can reach sample.Calc.
            ScenarioElement owner = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                    .getProcessScenario(SampleScenario.ID).getProcessModells().get(0);
            List<Parameter> parameters = Arrays.asList(new Parameter("a", SimpleTypes.INT),
                    new Parameter("b", SimpleTypes.INT));
            ExpressionEvaluator sum = service().compileExpression(owner, new Expression("java", "sample.Calc.add(a, b) * 2"),
                    parameters, SimpleTypes.INT, null);
            // With a=2 and b=3, sample.Calc.add(a, b) * 2 is expected to give 10.
            assertEquals(10, sum.evaluateExpression(vars("a", 2, "b", 3)));
            ExpressionEvaluator text = service().compileExpression(owner, "java", "a > b ? \"more\" : \"less\"",
                    parameters, SimpleTypes.STRING, null);
            // 2 > 3 is false, so the conditional yields "less".
            assertEquals("less", text.evaluateExpression(vars("a", 2, "b", 3)));
            try {
                // b is missing from the variables, and the error message must name it.
                sum.evaluateExpression(vars("a", 2));
                fail("a null int is refused");
            } catch (TechnicalException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("b"));
            }
            try {
                service().compileExpression(owner, "java", "a +", parameters, SimpleTypes.INT, null);
                fail("a syntax error is refused");
            } catch (SyntaxException expected) {
            }
            // An unknown language gives null rather than an exception.
            assertNull(service().compileExpression(owner, "cobol", "a", parameters, SimpleTypes.INT, null));
        } finally {
            // Undeploying in finally keeps the sample scenario from staying deployed after a
            // failure.
            SampleScenario.undeploy();
        }
    }

    @Test
    public void xpathOverDomWithVariablesAndNamespaces() throws Exception {
        List<Parameter> parameters = Collections.singletonList(new Parameter("min", SimpleTypes.INT));
        XPathExpressionEvaluator count = (XPathExpressionEvaluator) service().compileExpression(null, "xpath",
                "count(/o:order/o:item[@qty > $min])", parameters, SimpleTypes.INT, NAMESPACES);
        // Items with qty greater than 1 are those with qty 3 and 4, so the count is 2.
        assertEquals(2, count.evaluateOnNode(order(), vars("min", 1)));
        XPathExpressionEvaluator items = (XPathExpressionEvaluator) service().compileExpression(null, "xpath",
                "//o:item[@qty >= $min]", parameters, ExtendedTypes.NODE_SET, NAMESPACES);
        // With min=3, the items with qty 3 and 4 match, so index 1 is the item with text "c".
        StructuredNodeSet set = (StructuredNodeSet) items.evaluateOnNode(order(), vars("min", 3));
        assertEquals(2, set.getLength());
        assertEquals("c", ((StructuredNodeDom) set.getNode(1)).getElement().getTextContent());
        assertEquals(new BigDecimal("7.5"), ((XPathExpressionEvaluator) service().compileExpression(null, "xpath",
                "/o:order/o:total", parameters, SimpleTypes.DECIMAL, NAMESPACES)).evaluateOnNode(order(), vars()));
        // without a node: on a document of its own
        assertEquals(0, service().compileExpression(null, "xpath", "count(/o:order) + $min - 1", parameters,
                SimpleTypes.INT, NAMESPACES).evaluateExpression(vars("min", 1)));
        try {
            // The unclosed call is refused when it is compiled, not when it is evaluated.
            service().compileExpression(null, "xpath", "count(", parameters, SimpleTypes.INT, NAMESPACES);
            fail("a syntax error is refused");
        } catch (TechnicalException expected) {
        }
    }

    @Test
    public void xpathOverProcessVariables() throws Exception {
        final List<Parameter> parameters = Arrays.asList(new Parameter("order", PropertyTypes.MESSAGE),
                new Parameter("min", SimpleTypes.INT));
        final Object message = MessageSplitter.createMessageFromObject(order());
        // The checks run inside a runtime context, which this evaluation path is given here.
        RuntimeContext.execute(() -> {
            // In this language, a step without a prefix such as customer also finds the namespaced
            // element.
            assertEquals("ACME", evaluate("$order/customer", SimpleTypes.STRING, parameters, message));
            assertEquals(1, evaluate("$min", SimpleTypes.INT, parameters, message));
            // The DECIMAL result must equal the Double 7.5, unlike the BigDecimal that the plain
            // xpath evaluator returned.
            assertEquals(7.5, evaluate("$order/total", SimpleTypes.DECIMAL, parameters, message));
            // Converting 7.5 to INT gives 7, so the fraction is dropped.
            assertEquals(7, evaluate("$order/total", SimpleTypes.INT, parameters, message));
            assertEquals(3, evaluate("$order/lines", SimpleTypes.INT, parameters, message));
            // All three items are returned in document order, so index 1 is "b".
            StructuredNodeSet set = (StructuredNodeSet) evaluate("$order/item", ExtendedTypes.NODE_SET, parameters, message);
            assertEquals(3, set.getLength());
            assertEquals("b", ((StructuredNodeDom) set.getNode(1)).getElement().getTextContent());
            // With min fixed at 1, the items with qty 3 and 4 pass, so the iterator yields "b",
            // then "c", then nothing.
            NodeIterator iterator = (NodeIterator) evaluate("$order/o:item[@qty > $min]", ExtendedTypes.NODE_ITERATOR,
                    parameters, message);
            assertEquals("b", ((StructuredNodeDom) iterator.next()).getElement().getTextContent());
            assertEquals("c", ((StructuredNodeDom) iterator.next()).getElement().getTextContent());
            assertTrue(!iterator.hasNext());
            // Three items plus min=1 give 4, returned as a BigInteger for the INTEGER type.
            assertEquals(BigInteger.valueOf(4), evaluate("count($order/o:item) + $min", SimpleTypes.INTEGER,
                    parameters, message));
            // '$min' in quotes is a string literal, not the variable, so it is never empty and the
            // second comparison is true.
            assertEquals(Boolean.TRUE, evaluate("$order/o:customer = 'ACME' and '$min' != ''", SimpleTypes.BOOLEAN,
                    parameters, message));
            // Asking for $order as a NODE yields the message's root element.
            assertEquals("order", ((StructuredNodeDom) evaluate("$order", ExtendedTypes.NODE, parameters, message))
                    .getElement().getLocalName());
        });
        for (String undeclared : new String[] { "$other/customer", "count($other)" }) {
            try {
                // A variable that is not among the parameters is refused when the expression is
                // compiled.
                service().compileExpression(null, "xpathvariables", undeclared, parameters, SimpleTypes.STRING, NAMESPACES);
                fail(undeclared + " is refused");
            } catch (TechnicalException expected) {
            }
        }
    }

    /**
     * Compiles each time with the shared namespaces and always binds min to 1, whatever the
     * caller's test needs. Any EpiBaseException becomes an AssertionError carrying the expression
     * text, so a failure names the case.
     */
    private static Object evaluate(String expression, BaseType type, List<Parameter> parameters, Object message)
            throws Exception {
        try {
            return service().compileExpression(null, "xpathvariables", expression, parameters, type, NAMESPACES)
                    .evaluateExpression(vars("order", message, "min", 1));
        } catch (EpiBaseException e) {
            throw new AssertionError(expression + ": " + e.getMessage(), e);
        }
    }

    @Test
    public void testerPrintsTheVariablesOfItsSamples() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Tester.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed words, split on any whitespace, must be exactly these three variable names
        // in this order.
        assertEquals(Arrays.asList("MSG.property.a", "MSG", "CURMSG"),
                Arrays.asList(printed.toString("UTF-8").trim().split("\\s+")));
    }
}
