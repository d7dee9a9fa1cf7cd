/*
 * Serializable bean that holds a copy of a process event's data in plain fields.
 * SignalEventProcessor fills it from a ProcessEvent and analyzes the class through its getters to
 * write it as XML, so the getters decide which elements appear in the signal message. The error
 * fields remain null unless the source event carried an error object.
 */
package emds.epi.impl.event;

import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;

import java.io.Serializable;
import java.util.Date;

public class ProcessEventData implements Serializable {

  private static final long serialVersionUID = 1L;

  private Date date;
  /**
   * Numeric codes copied unchanged from the process event's getEventType, getEventSource and
   * getEventAction, not the EventType or EventSource enums.
   */
  private int eventType;
  private int eventSource;
  private int eventAction;

  private String processID;

  /**
   * Holds the model's QName in string form, as given by the event; the monitor servlet turns such
   * strings back into a QName with QName.valueOf.
   */
  private String processModell;

  private String processModellName;

  private String versionTag;

  private String infoField;

  private String additionalInfo;

  /**
   * Copied from the event; stays 0 when never set.
   */
  private long duration;

  /**
   * Set only when the event has an error object, together with the error message, error context,
   * scenario context and message reference.
   */
  private String errorCode;

  private String errorMessage;

  private ScenarioContext scenarioContext;

  private ErrorContext errorContext;

  /**
   * Holds the ID of the error object's message rather than the message itself, and null when the
   * error object has no message.
   */
  private String errorMessageRef;

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public int getEventType() {
    return eventType;
  }

  public void setEventType(int eventType) {
    this.eventType = eventType;
  }

  public int getEventSource() {
    return eventSource;
  }

  public void setEventSource(int eventSource) {
    this.eventSource = eventSource;
  }

  public int getEventAction() {
    return eventAction;
  }

  public void setEventAction(int eventAction) {
    this.eventAction = eventAction;
  }

  public String getProcessID() {
    return processID;
  }

  public void setProcessID(String processID) {
    this.processID = processID;
  }

  public String getProcessModell() {
    return processModell;
  }

  public void setProcessModell(String processModell) {
    this.processModell = processModell;
  }

  public String getProcessModellName() {
    return processModellName;
  }

  public void setProcessModellName(String processModellName) {
    this.processModellName = processModellName;
  }

  public String getVersionTag() {
    return versionTag;
  }

  public void setVersionTag(String versionTag) {
    this.versionTag = versionTag;
  }

  public String getInfoField() {
    return infoField;
  }

  public void setInfoField(String infoField) {
    this.infoField = infoField;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public void setAdditionalInfo(String additionalInfo) {
    this.additionalInfo = additionalInfo;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public ScenarioContext getScenarioContext() {
    return scenarioContext;
  }

  public void setScenarioContext(ScenarioContext scenarioContext) {
    this.scenarioContext = scenarioContext;
  }

  public ErrorContext getErrorContext() {
    return errorContext;
  }

  public void setErrorContext(ErrorContext errorContext) {
    this.errorContext = errorContext;
  }

  public String getErrorMessageRef() {
    return errorMessageRef;

  }
  public void setErrorMessageRef(String errorMessageRef) {
    this.errorMessageRef  = errorMessageRef;
  }
}
