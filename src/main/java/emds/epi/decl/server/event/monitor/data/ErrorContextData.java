/*
 * Mutable, serializable bean form of an error context, as SystemEventMonitor.loadErrorContext
 * returns it. It has the same eight fields as ErrorContext, with getters and unchecked setters.
 * There is no getFullDescription, so a caller that wants the error as one text builds it from the
 * fields.
 */
package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * The error context of a stored system event.
 */
public class ErrorContextData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorAction;
    private String errorMessage;
    private String exceptionType;
    private String className;
    private String method;
    private String fileName;
    /**
     * A primitive int, so an unset line reads as 0 and not as null.
     */
    private int line;
    /**
     * The whole trace is held as one string, not split into frames.
     */
    private String stackTrace;

    public String getErrorAction() {
        return errorAction;
    }

    public void setErrorAction(String errorAction) {
        this.errorAction = errorAction;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
