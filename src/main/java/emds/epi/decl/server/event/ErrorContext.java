/*
 * Immutable, serializable record of an error: the action under way, the exception's type and
 * message, the class, method, file and line where it was thrown, and the stack trace as text.
 * getFullDescription joins these into one text, and ErrorContextData carries the same fields as a
 * bean.
 */
package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * The error an event reports: what was done, the exception and where it was thrown.
 */
public class ErrorContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorAction;
    private String errorMessage;
    private String exceptionType;
    private String className;
    private String method;
    private String fileName;
    private int line;
    private String stackTrace;

    /**
     * Leaves every string null and line at 0.
     */
    protected ErrorContext() {
    }

    public ErrorContext(String errorAction, String errorMessage, String exceptionType, String className,
            String method, String fileName, int line, String stackTrace) {
        this.errorAction = errorAction;
        this.errorMessage = errorMessage;
        this.exceptionType = exceptionType;
        this.className = className;
        this.method = method;
        this.fileName = fileName;
        this.line = line;
        this.stackTrace = stackTrace;
    }

    public String getErrorAction() {
        return errorAction;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethod() {
        return method;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLine() {
        return line;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * @return action, exception and place, then the stack trace
     */
    public String getFullDescription() {
        return "Error during " + errorAction + ": " + exceptionType + ": " + errorMessage + "\nat " + className + "."
                + method + "(" + fileName + ":" + line + ")\n" + stackTrace;
    }
}
