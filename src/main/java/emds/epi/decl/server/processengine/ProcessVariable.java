package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * A named variable of a process instance or of a token.
 */
public class ProcessVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Serializable data;

    public ProcessVariable(String name, Serializable data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }
}
