/*
 * Documents a Java file element by writing its source code as a data string named "source". The
 * element must be a JavaFile, or the cast fails with a ClassCastException.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.JavaFile;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import javax.xml.stream.XMLStreamWriter;

/**
 * Emits the source code of a Java file.
 */
public class JavaFileEmitter implements DocuTypeEmitter {

    public JavaFileEmitter() {
    }

    public void emitTypeInfo(DocuContainer directory, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        JavaFile javaFile = (JavaFile) element;

        EmitterBase.emitDataString(streamWriter, "source", javaFile.getSourceCode());

    }

    public String getSupportedType() {
        // Taken from JavaFile's constant rather than from a literal, unlike the other emitters
        // here.
        return JavaFile.TYPE_NAME;    }
}
