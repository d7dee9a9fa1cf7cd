/*
 * Extends a documentation type emitter with rendering a scenario element as an image, written
 * either to an output stream or to a file, using the extension the caller passes.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuTypeEmitter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface DocuTypeEmitterGraph extends DocuTypeEmitter {

  void saveImage(ProcessScenario processScenario, ScenarioElement process, OutputStream outputStream, String extension)
          throws IOException, Exception;

  void saveImage(ProcessScenario processScenario, ScenarioElement process, File file, String extension) throws IOException,
          Exception;
}
