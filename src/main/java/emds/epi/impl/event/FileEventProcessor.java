/*
 * Writes each submitted event to its own XML file in a configured output directory. submitEvent
 * opens a uniquely named file through generateFileName and writes an Event root holding type,
 * source, action and occurrence, followed by an element named after the event's class. SystemEvent
 * adds a detail; ProcessEvent and ProcessTokenEvent add process and scenario names looked up
 * through the ProcessEngine and ScenarioInfoService services. Token events also write the activity
 * and local and process variables. loadConfiguration must run before submitEvent, because it sets
 * outputPath.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Creates an xml-file for every event
 * 
 * 
 */
public class FileEventProcessor extends EventProcessorBase
{
    private static String ELEMENT_PATH = "path";

    private String outputPath;

    private long counter;

    /**
     * One factory per instance, shared by every submitEvent call.
     */
    private XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
    
    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        super.loadConfiguration(element);

        // The path comes from the content of a "path" child element, and the directory is created
        // if missing.
        this.outputPath = element.getChildContent(ELEMENT_PATH);
        File outFile = new File(this.outputPath);
        if (!outFile.exists()) outFile.mkdirs();
    }

    public String getOutputPath()
    {
        return outputPath;
    }

    /**
     * Nothing to release: each file is opened and closed inside submitEvent.
     */
    public void release()
    {

    }

    /**
     * Synchronized so that counter++ stays unique when events are submitted concurrently. A name
     * joins the current milliseconds and the counter: time 5000 and counter 7 give "5000_7.xml",
     * and the next call in the same millisecond gives "5000_8.xml".
     */
    private synchronized FileOutputStream generateFileName() throws FileNotFoundException, XMLStreamException
    {
        File outputFile = new File(this.outputPath, System.currentTimeMillis() + "_" + counter++ + ".xml");

        return new FileOutputStream(outputFile);
    }

    @Override
    public void submitEvent(Event event, EventType evType, EventSource evSource, EventSourceAction action)
            throws EpiBaseException
    {
        XMLStreamWriter writer = null;
        FileOutputStream fout = null;
        try
        {
            fout = generateFileName();
            // The stream encoding matches the UTF-8 declaration written next.
            writer = this.xof.createXMLStreamWriter(fout, "UTF-8");

            writer.writeStartDocument("UTF-8", "1.0");

            writer.writeStartElement("Event");
            writeMessage(writer, evType, evSource, event, action);
            writer.writeEndElement();
            writer.writeEndDocument();

            writer.flush();
            // Closing an XMLStreamWriter does not close the underlying stream, so fout is closed
            // explicitly as well.
            writer.close();
            fout.close();
        }
        catch (Exception e)
        {
            // Any failure, including failed service or model lookups in writeMessage, becomes a
            // TechnicalException.
            throw new TechnicalException(e, true);
        }
        finally
        {
            // Also closes the file when writing failed partway.
            ResourceHelper.close(fout);
        }
    }

    private void writeElementAndContent(XMLStreamWriter writer, String element, String content)
            throws XMLStreamException
    {
        writer.writeStartElement(element);
        writer.writeCharacters(content);
        writer.writeEndElement();
    }

    private void writeMessage(XMLStreamWriter writer, EventType evtType, EventSource evtSource, Event event,
            EventSourceAction info) throws EpiBaseException, XMLStreamException
    {

        writeElementAndContent(writer, "type", evtType.name());
        writeElementAndContent(writer, "source", evtSource.name());
        writeElementAndContent(writer, "action", info.getName());
        writeElementAndContent(writer, "occurance", event.getDate().toString());
        // The element name is the fully qualified class name of the event.
        writer.writeStartElement(event.getClass().getName());

        if (event instanceof SystemEvent)
        {
            SystemEvent sysEvent = (SystemEvent) event;
            writeElementAndContent(writer, "detail", sysEvent.getDescription());
        }

        // The type checks are independent, so an event that is both a ProcessEvent and a
        // ProcessTokenEvent gets both blocks.
        if (event instanceof ProcessEvent)
        {
            ProcessEvent procEvent = (ProcessEvent) event;

            ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine",
                    ProcessEngine.class);

            ScenarioInfoService masterData = ServiceRegistry
                    .getServiceInstance("ScenarioInfoService", ScenarioInfoService.class);

            // QName.valueOf accepts the "{namespace}local" form, so the stored model name must use
            // it.
            ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(procEvent.getProcessModell()));
            MonitorScenarioInfo scenarioInfo = masterData.getScenarioInfo(BaseNodeData
                    .createScenarioIdentifier(processModell.getProcessScenarioID()));

            writeElementAndContent(writer, "processid", procEvent.getProcessID());
            writeElementAndContent(writer, "processname", processModell.getName());
            writeElementAndContent(writer, "scenario", scenarioInfo.getName());
            // A null info field is written as an empty element.
            writeElementAndContent(writer, "info", procEvent.getInfoField() != null ? procEvent.getInfoField() : "");
        }

        if (event instanceof ProcessTokenEvent)
        {
            ProcessTokenEvent procEvent = (ProcessTokenEvent) event;

            ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine",
                    ProcessEngine.class);

            ScenarioInfoService masterData = ServiceRegistry
                    .getServiceInstance("ScenarioInfoService", ScenarioInfoService.class);

            ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(procEvent.getProcessModell()));
            MonitorScenarioInfo scenarioInfo = masterData.getScenarioInfo(BaseNodeData
                    .createScenarioIdentifier(processModell.getProcessScenarioID()));

            writeElementAndContent(writer, "processid", procEvent.getProcessID());
            writeElementAndContent(writer, "processname", processModell.getName());
            writeElementAndContent(writer, "scenario", scenarioInfo.getName());
            // The activity is written as the display text of the flow object whose ID the event
            // carries.
            writeElementAndContent(writer, "activity", processModell.getFlowObjectByID(procEvent.getActivity())
                    .getDisplayText());
            writeElementAndContent(writer, "info", procEvent.getInfoField() != null ? procEvent.getInfoField() : "");
            writeVariables(writer, "localvars", procEvent.getLocalVariables());
            writeVariables(writer, "processvars", procEvent.getProcessVariables());
        }

        writer.writeEndElement();
    }

    private void writeVariables(XMLStreamWriter writer, String element, Set<ProcessVariable> variable)
            throws XMLStreamException
    {
        // A null set writes nothing, while an empty set writes an empty wrapper element.
        if (variable == null) return;

        writer.writeStartElement(element);
        for (ProcessVariable var : variable)
        {
            writer.writeStartElement("variable");

            writeElementAndContent(writer, "name", var.getName());
            // A variable with null data gets only a name element; otherwise its value is the
            // data's toString.
            if (var.getData() != null) writeElementAndContent(writer, "value", var.getData().toString());

            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
}
