/*
 * Describes a Java source file of a scenario along with its compiled classes. At construction the
 * source is read from the scenario archive and decoded as UTF-8. Each class element's file is read
 * into a CompiledJavaClass under its class name. The Java version is read from the element on
 * every call.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.CompiledJavaClass;
import emds.epi.decl.modell.JavaFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code <element type="JavaFile" file="source" javaVersion=".."><class name="a.B"
 * file="a/B.class"/>...</element>}: the source and the classes compiled from it.
 */
public class JavaFileImpl extends ScenarioElementImpl<JavaFile> implements JavaFile {

    private final String sourceCode;
    private final List<CompiledJavaClass> compiledClasses = new ArrayList<CompiledJavaClass>();

    public JavaFileImpl(String processScenarioID, Element definition, ZipContainer archive) throws ConfigurationException {
        super(processScenarioID, definition);
        // The bytes are decoded as UTF-8, whatever charset the source was written in.
        sourceCode = new String(file(definition, "file", archive), StandardCharsets.UTF_8);
        // class elements at any depth are picked up, in document order.
        NodeList classes = definition.getElementsByTagName("class");
        for (int i = 0; i < classes.getLength(); i++) {
            Element compiled = (Element) classes.item(i);
            // Each class's bytes are read at construction. If one file fails, construction fails.
            compiledClasses.add(new CompiledJavaClass(compiled.getAttribute("name"), file(compiled, "file", archive)));
        }
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getJavaVersion() {
        return attribute("javaVersion");
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<CompiledJavaClass> getCompiledClass() {
        return compiledClasses;
    }
}
