package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a {@link ResultData}, every value as text.
 */
public class RowData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> columns = new ArrayList<String>();

    public void addColumn(String value) {
        columns.add(value);
    }

    public List<String> getColumns() {
        return columns;
    }
}
