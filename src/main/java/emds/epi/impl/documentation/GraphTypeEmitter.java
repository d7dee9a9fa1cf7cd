/*
 * Base for emitters that document a scenario element as a picture. Subclasses build a Graph in
 * loadGraph, and the static helpers render it into an RGB image and write it with ImageIO in the
 * given format. emitTypeInfo stores a PNG as a new entry of the container and writes a graph
 * element naming that entry into the XML stream.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.decl.server.documentation.EmitterBase;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamWriter;

import soffico.ui.framework.impl.Graph;
import soffico.ui.framework.impl.Grid;

/**
 * Different elements of a particular scenario can be documented through structured
 * documentation and through graph based documentation. This class supports 
 * the conversion by the creation of a graph image to save the corresponding
 * element. 
 */
public abstract class GraphTypeEmitter implements DocuTypeEmitterGraph {
    
    public GraphTypeEmitter() { }

    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {

        // The entry name comes from the element's reference with ".png" appended, and that same
        // name is what the graph element records below.
        DocuEntry entry = parent.createDocuEntry(EmitterBase.makeImageNameString(element.getReference())+".png");
        OutputStream out = entry.getOutputStream();

        saveImage(loadGraph(scenario, element), out, "png");

        out.close();

        streamWriter.writeStartElement("graph");
        streamWriter.writeCharacters(entry.getName());
        streamWriter.writeEndElement();
    }

    public void saveImage(ProcessScenario processScenario, ScenarioElement element, OutputStream out, String extension) throws IOException, Exception {
        saveImage(loadGraph(processScenario, element), out, extension);
    }

    public void saveImage(ProcessScenario processScenario, ScenarioElement element, File f, String extension) throws IOException, Exception {
        saveImage(loadGraph(processScenario, element), f, extension);
    }   

    protected abstract Graph loadGraph(ProcessScenario scenario, ScenarioElement scenarioElement) throws Exception;

    private static BufferedImage generateImage(soffico.ui.framework.impl.Graph graph) {

        soffico.ui.framework.impl.Grid g = new soffico.ui.framework.impl.Grid();
        g.setGrid(10,10);

        // Layout needs a Graphics2D with the final font to measure text, so a 1x1 scratch image
        // supplies one before the real size is known.
        Font font = Font.decode("Tahoma-plain-11");
        BufferedImage dummy = new BufferedImage(1, 1,BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D)dummy.getGraphics();
        g2.setFont(font);

        graph.layout(g2,g);

        Rectangle2D bounds = graph.getBounds(g2);
                
        // The image is 10 pixels wider and taller than the measured bounds, and the (int) cast
        // truncates fractional sizes; e.g. bounds of 200.6 x 99.2 give a 210 x 109 image.
        BufferedImage image = new BufferedImage((int)bounds.getWidth()+10,(int)bounds.getHeight()+10,BufferedImage.TYPE_INT_RGB);
        
        g2 = (Graphics2D)image.getGraphics();
        g2.setFont(font);
        
        // Shifts the bounds' top-left corner to pixel 0,0; e.g. bounds starting at x=5, y=-3 are
        // translated by -5 and +3, which leaves the 10-pixel margin on the right and bottom.
        g2.translate(-bounds.getX(), -bounds.getY());

        g2.setColor(Color.WHITE);
        g2.fill(new Rectangle2D.Double(bounds.getX(),bounds.getY(),bounds.getWidth()+10,bounds.getHeight()+10));
        g2.setColor(Color.BLACK);
        g2.setBackground(Color.WHITE);
        // Layout is repeated on the real image's graphics so that drawing uses positions computed
        // with this context.
        graph.layout(g2,g);
        graph.draw(g2);
        
        return image;    
    }


    public static void saveImage(Graph graph, OutputStream out, String extension) throws IOException {
        ImageIO.write(generateImage(graph),extension,out);
    }

    public static void saveImage(Graph graph, File f, String extension) throws IOException {
        ImageIO.write(generateImage(graph), extension, f);
    }
}
