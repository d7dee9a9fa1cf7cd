/*
 * Turns server events into one-line text records by filling a property map and passing it to a
 * template parser. The constructor reads up to four templates, a variable size limit and optional
 * fixed field widths from a configuration element, falling back to the defaults below, and builds
 * one ParameterParser per template. formatEvent collects values common to all events, adds those
 * specific to process, token or system events, and renders them with the matching parser. Every
 * value passes through addToMap so configured widths apply, and token events expand their variable
 * sets through createVariables and the variable template.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventInfoHelper;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;
import emds.util.ParameterParser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class EventFormatter
{
    /**
     * Placeholder written wherever a value cannot be resolved, such as a missing process model,
     * event source or action label.
     */
    static final String NOT_DEFINED = "<not defined>";

    /**
     * The process-event template also names TOKEN.ACTIVITY and the variable lists; formatEvent
     * sets these to empty strings for process events so the layout shared with token events still
     * lines up.
     */
    static final String DEFAULT_FORMAT_PROCESS_EVENT = "$(EVENT.ORIGINATOR)|$(EVENT.TYPE)|$(EVENT.ACTION)|$(EVENT.OCCURANCE)|"
            + "$(PROCESS.ID)|$(PROCESS.NAME)|$(SCENARIO.NAME)|$(SCENARIO.ID)|$(EVENT.INFO)|$(TOKEN.ACTIVITY)|P-Vars: $(PROCESS.VARS)|L-Vars: $(LOCAL.VARS) ";

    static final String DEFAULT_FORMAT_PROCESS_TOK_EVENT = "$(EVENT.ORIGINATOR)|$(EVENT.TYPE)|$(EVENT.ACTION)|$(EVENT.OCCURANCE)|"
            + "$(PROCESS.ID)|$(PROCESS.NAME)|$(SCENARIO.NAME)|$(SCENARIO.ID)|$(EVENT.INFO)|$(TOKEN.ACTIVITY)|P-Vars: $(PROCESS.VARS)|L-Vars: $(LOCAL.VARS) ";

    static final String DEFAULT_FORMAT_SYSTEM_EVENT = "$(EVENT.ORIGINATOR)|$(EVENT.TYPE)|$(EVENT.ACTION)|"
            + "$(CONTEXT.SHORTINFO)\n$(CONTEXT.FULLINFO)\n$(CONTEXT.ERRORINFO)";

    static final String DEFAULT_FORMAT_VARIABLE = "$(VAR.NAME) = [$(VAR.VALUE)]";

    static final String ATT_PROCESS_EVENT = "process_event";

    static final String ATT_TOKEN_EVENT = "process_token_event";

    static final String ATT_SYSTEM_EVENT = "system_event";

    static final String ATT_VAR_ENTRY = "variable_entry";

    static final String ATT_MAX_SIZE = "maxvarsize";

    static final String ELEMENT_FORMAT = "format";

    static final String ELEMENT_FORMAT_ENTRY = "property";

    static final String ATT_PROP_NAME = "name";

    static final String ATT_PROP_LENGTH = "length";

    /**
     * Pattern is day.month.year/hour:minute:second.millisecond; the instance is shared by all
     * formatters and SimpleDateFormat keeps mutable state, so formatEvent synchronizes on it
     * around each call.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy/HH:mm:ss.SSS");

    private EventInfoHelper eventInfo = EventInfoHelper.getInstance();

    private String formatProcessEvent = DEFAULT_FORMAT_PROCESS_EVENT;

    private String formatVariable = DEFAULT_FORMAT_VARIABLE;

    private String formatProcessTokEvent = DEFAULT_FORMAT_PROCESS_TOK_EVENT;

    private String formatSystemEvent = DEFAULT_FORMAT_SYSTEM_EVENT;

    /**
     * Maps a property name such as EVENT.TYPE to a fixed width; addToMap pads values of listed
     * properties to that width through fill.
     */
    private Map<String, Integer> fieldLength = new HashMap<>();

    private ParameterParser processEvent;

    private ParameterParser processTokenEvent;

    private ParameterParser processVariables;

    private ParameterParser systemEventParser;

    /**
     * Maximum characters kept of a variable value; it stays 50 when no configuration element is
     * given but becomes 1024 when an element is given without the maxvarsize attribute.
     */
    private int maxVarSize = 50;

    /**
     * A null element keeps every default template and the limit of 50. A non-numeric maxvarsize or
     * property length makes parseInt throw, so construction fails rather than using a default.
     */
    public EventFormatter(ConfigurationElement format) throws Exception
    {
        if (format != null)
        {
            formatProcessEvent = format.getAttribute(ATT_PROCESS_EVENT, DEFAULT_FORMAT_PROCESS_EVENT);
            formatVariable = format.getAttribute(ATT_VAR_ENTRY, DEFAULT_FORMAT_VARIABLE);
            formatProcessTokEvent = format.getAttribute(ATT_TOKEN_EVENT, DEFAULT_FORMAT_PROCESS_TOK_EVENT);
            formatSystemEvent = format.getAttribute(ATT_SYSTEM_EVENT, DEFAULT_FORMAT_SYSTEM_EVENT);
            maxVarSize = Integer.parseInt(format.getAttribute(ATT_MAX_SIZE, "1024"));
            for (ConfigurationElement entry : format.getChildElements(ELEMENT_FORMAT_ENTRY))
                fieldLength.put(entry.getAttribute(ATT_PROP_NAME), Integer.parseInt(entry.getAttribute(ATT_PROP_LENGTH)));
        }
        //Turn escaped "\n" in the format strings into line breaks
        formatProcessEvent = formatProcessEvent.replace("\\n", "\n");
        formatProcessTokEvent = formatProcessTokEvent.replace("\\n", "\n");
        formatVariable = formatVariable.replace("\\n", "\n");
        formatSystemEvent = formatSystemEvent.replace("\\n", "\n");
        
        // The parsers are built once from the final templates, after the line-break replacement;
        // the template fields are only set in this constructor, so formatEvent always renders with
        // these parsers.
        processEvent = new ParameterParser(formatProcessEvent);
        processTokenEvent = new ParameterParser(formatProcessTokEvent);
        processVariables = new ParameterParser(formatVariable);
        systemEventParser = new ParameterParser(formatSystemEvent);

    }

    /**
     * The format is chosen by the runtime class of the event. Other event classes get null. Any
     * exception, including a missing service or a token event's missing model, is rethrown as
     * TechnicalException; a process event whose model is missing prints "<not defined>".
     */
    public String formatEvent(Event event, EventType evtType, EventSource evtSource, EventSourceAction action) throws EpiBaseException
    {

        try
        {
            // Each call fills its own map, so the parser instances are the only state the calls
            // share.
            Map<String, Object> propertyMap = new HashMap<>();
            String result = null;
            // For process and token events this scenario id is overwritten in their branches, so
            // it survives only for system events, where it is the event context's reference.
            String scenarioID = extractScenario(event);
            // The action label is looked up from the event's own source and action codes through
            // EventInfoHelper, not taken from the action argument.
            String evtAction = eventInfo.getAction(event.getEventSource(), event.getEventAction());
            if (scenarioID != null)
                addToMap(propertyMap, "SCENARIO.ID", scenarioID);
            addToMap(propertyMap, "EVENT.ORIGINATOR", evtSource != null ? evtSource.name() : NOT_DEFINED);
            addToMap(propertyMap, "EVENT.TYPE", evtType != null ? evtType.name() : NOT_DEFINED);
            addToMap(propertyMap, "EVENT.ACTION", evtAction != null ? evtAction : NOT_DEFINED);
            String occurance;
            synchronized (dateFormat)
            {
                occurance = dateFormat.format(event.getDate());
            }
            addToMap(propertyMap, "EVENT.OCCURANCE", occurance);
            if (event instanceof ProcessEvent)
            {
                ProcessEvent procEvent = (ProcessEvent) event;
                ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
                ScenarioInfoService masterData = ServiceRegistry.getServiceInstance("ScenarioInfoService",
                        ScenarioInfoService.class);
                // QName.valueOf parses the model string in "{namespace}local" form or as a plain
                // local name. A missing model leaves scenarioInfo null, so PROCESS.NAME,
                // SCENARIO.NAME and SCENARIO.ID all get the placeholder.
                ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(procEvent.getProcessModell()));
                MonitorScenarioInfo scenarioInfo = processModell != null ? masterData.getScenarioInfo(BaseNodeData
                        .createScenarioIdentifier(processModell.getProcessScenarioID())) : null;
                addToMap(propertyMap, "PROCESS.ID", procEvent.getProcessID());
                addToMap(propertyMap, "EVENT.INFO", procEvent.getInfoField() != null ? procEvent.getInfoField() : "");
                addToMap(propertyMap, "PROCESS.NAME", processModell != null ? processModell.getName() : NOT_DEFINED);
                if (scenarioInfo != null)
                {
                    addToMap(propertyMap, "SCENARIO.NAME", scenarioInfo.getName());
                    addToMap(propertyMap, "SCENARIO.ID", scenarioInfo.getScenarioID().getScenario());
                }
                else
                {
                    addToMap(propertyMap, "SCENARIO.NAME", "<not defined>");
                    addToMap(propertyMap, "SCENARIO.ID", "<not defined>");
                }
                // Process events carry no activity or variables, so these three are blank rather
                // than placeholders.
                addToMap(propertyMap, "TOKEN.ACTIVITY", "");
                addToMap(propertyMap, "PROCESS.VARS", "");
                addToMap(propertyMap, "LOCAL.VARS", "");
                result = processEvent.buildText(propertyMap);
            }
            else if (event instanceof ProcessTokenEvent)
            {
                ProcessTokenEvent procEvent = (ProcessTokenEvent) event;
                ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
                ScenarioInfoService masterData = ServiceRegistry.getServiceInstance("ScenarioInfoService",
                        ScenarioInfoService.class);
                ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(procEvent.getProcessModell()));
                MonitorScenarioInfo scenarioInfo = masterData.getScenarioInfo(BaseNodeData.createScenarioIdentifier(processModell
                        .getProcessScenarioID()));
                addToMap(propertyMap, "PROCESS.ID", procEvent.getProcessID());
                addToMap(propertyMap, "EVENT.INFO", procEvent.getInfoField() != null ? procEvent.getInfoField() : "");
                addToMap(propertyMap, "PROCESS.NAME", processModell.getName());
                // The activity is resolved by its id within the model; an unknown id prints the
                // placeholder, otherwise the flow object's display text is used.
                FlowObject flowObject = processModell.getFlowObjectByID(procEvent.getActivity());
                if (flowObject == null)
                {
                    addToMap(propertyMap, "TOKEN.ACTIVITY", "<not defined>");
                }
                else
                {
                    addToMap(propertyMap, "TOKEN.ACTIVITY", flowObject.getDisplayText());
                }
                if (scenarioInfo != null)
                {
                    addToMap(propertyMap, "SCENARIO.NAME", scenarioInfo.getName());
                    addToMap(propertyMap, "SCENARIO.ID", scenarioInfo.getScenarioID().getScenario());
                }
                else
                {
                    addToMap(propertyMap, "SCENARIO.NAME", "<not defined>");
                    addToMap(propertyMap, "SCENARIO.ID", "<not defined>");
                }
                // Process and local variable sets each become one concatenated string via the
                // variable template.
                addToMap(propertyMap, "PROCESS.VARS", createVariables(procEvent.getProcessVariables()));
                addToMap(propertyMap, "LOCAL.VARS", createVariables(procEvent.getLocalVariables()));
                result = processTokenEvent.buildText(propertyMap);
            }
            else if (event instanceof SystemEvent)
            {

                SystemEvent systemEvent = (SystemEvent) event;
                if (systemEvent.getEventContext() != null)
                {
                    addToMap(propertyMap, "CONTEXT.SHORTINFO", systemEvent.getEventContext().getSimpleContext());
                    addToMap(propertyMap, "CONTEXT.FULLINFO", systemEvent.getEventContext().getFullDescription());
                }
                else
                {
                    addToMap(propertyMap, "CONTEXT.SHORTINFO", "<not defined>");
                    addToMap(propertyMap, "CONTEXT.FULLINFO", "<not defined>");
                }
                // Without an error context CONTEXT.ERRORINFO is not put in the map at all, so how
                // that placeholder renders is left to ParameterParser.
                if (systemEvent.getErrorContext() != null)
                {
                    addToMap(propertyMap, "CONTEXT.ERRORINFO", systemEvent.getErrorContext().getFullDescription());
                }
                result = systemEventParser.buildText(propertyMap);
            }
            return result;
        }
        catch (Exception e)
        {
            // Every failure in the branches above, including runtime exceptions, ends here with
            // the original exception as cause.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_process_info_record"), e, true);
        }

    }

    /**
     * For process and token events the scenario comes from a reference built from the process
     * model's QName, without asking the process engine. For a system event it is the context's
     * reference; other events, and system events without a context, give null.
     */
    public String extractScenario(Event event)
    {
        if (event instanceof ProcessEvent)
        {
            ProcessEvent procEvent = (ProcessEvent) event;
            return ReferenceFactory.createReferenceFromQName(QName.valueOf(procEvent.getProcessModell()), ProcessModell.class).getProcessScenarioID();
        }
        else if (event instanceof ProcessTokenEvent)
        {
            ProcessTokenEvent procEvent = (ProcessTokenEvent) event;
            return ReferenceFactory.createReferenceFromQName(QName.valueOf(procEvent.getProcessModell()), ProcessModell.class).getProcessScenarioID();
        }
        else if (event instanceof SystemEvent)
        {
            SystemEvent systemEvent = (SystemEvent) event;
            if (systemEvent.getEventContext() != null)
                return systemEvent.getEventContext().getReference();
        }
        return null;
    }

    /**
     * Pads with spaces to exactly size characters; values already longer come back unchanged, not
     * cut. Example: "ab" with size 5 grows by two-space steps to "ab  " and "ab    " (6 chars),
     * and substring trims it to "ab   ". A value of length size is returned as is.
     */
    private String fill(String data, int size)
    {
        if (data.length() > size)
            return data;
        StringBuilder buffer = new StringBuilder(data);
        while (buffer.length() < size)
            buffer.append("  ");
        return buffer.substring(0, size);
    }

    /**
     * Properties with a configured width are padded, all others stored unchanged; a null value for
     * a property with a width fails in fill's length call.
     */
    private void addToMap(Map<String, Object> propertyMap, String property, String value)
    {
        if (fieldLength.containsKey(property))
            propertyMap.put(property, fill(value, fieldLength.get(property)));
        else
            propertyMap.put(property, value);
    }

    /**
     * Null or empty sets give "". Each value string is cut to maxVarSize characters, for example
     * 80 characters with a limit of 50 keeps the first 50. Entries are joined without a separator
     * in Set iteration order, so any separator must be part of the variable template.
     */
    private String createVariables(Set<ProcessVariable> variable) throws XMLStreamException
    {
        if ((variable == null) || (variable.size() == 0))
            return "";
        StringBuilder buffer = new StringBuilder();
        // One map is reused; each iteration overwrites both keys before rendering.
        Map<String, Object> propertyMap = new HashMap<>();
        for (ProcessVariable var : variable)
        {
            String data = "";
            if (var.getData() != null)
                data = var.getData().toString();
            if (data != null)
                if (data.length() > maxVarSize)
                    data = data.substring(0, maxVarSize);
            propertyMap.put("VAR.NAME", var.getName());
            propertyMap.put("VAR.VALUE", data);
            buffer.append(processVariables.buildText(propertyMap));

        }
        return buffer.toString();
    }

}
