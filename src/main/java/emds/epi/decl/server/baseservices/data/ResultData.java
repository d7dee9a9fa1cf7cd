/*
 * Filled by adding labels and rows in order, so column i of each row matches label i only if the
 * producer adds them consistently. Both lists start empty, and the getters return the live lists
 * rather than copies.
 */
package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of an SQL statement: the column labels and the rows.
 */
public class ResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> columnLabels = new ArrayList<String>();
    private List<RowData> rows = new ArrayList<RowData>();

    public void addColumnLabel(String label) {
        columnLabels.add(label);
    }

    public void addRow(RowData row) {
        rows.add(row);
    }

    public List<String> getColumnLabels() {
        return columnLabels;
    }

    public List<RowData> getRows() {
        return rows;
    }
}
