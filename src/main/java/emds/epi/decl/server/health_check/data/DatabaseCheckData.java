package emds.epi.decl.server.health_check.data;

/**
 * A check that counts the rows of a table of the runtime database that match a condition.
 */
public class DatabaseCheckData extends CheckData {

	private static final long serialVersionUID = 1L;

	private final String category;
	private final String table;
	private final String condition;

	/**
	 * @param condition the SQL condition of the rows counted, empty for all rows
	 */
	public DatabaseCheckData(String id, String de_description, String en_description, Operator operator, ThresholdType threshold,
			String warningThreshold, String errorThreshold, String en_solution, String de_solution, String causer, String category,
			String table, String condition) {
		super(id, CheckType.DatabaseCheck, de_description, en_description, operator, threshold, warningThreshold, errorThreshold,
				en_solution, de_solution, causer);
		this.category = category;
		this.table = table;
		this.condition = condition;
	}

	public String getCategory() {
		return category;
	}

	public String getTable() {
		return table;
	}

	public String getCondition() {
		return condition;
	}
}
