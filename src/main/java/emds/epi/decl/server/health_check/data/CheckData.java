package emds.epi.decl.server.health_check.data;

import java.io.Serializable;

/**
 * The definition of a check, as in the check list, with its last result. The thresholds are
 * numbers as text; an empty one is not checked.
 */
public abstract class CheckData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final CheckType type;
	private final String de_description;
	private final String en_description;
	private final Operator operator;
	private final ThresholdType threshold;
	private final String warningThreshold;
	private final String errorThreshold;
	private final String en_solution;
	private final String de_solution;
	private final String causer;
	private boolean enable = true;
	private int sqlID;
	private Result result;

	protected CheckData(String id, CheckType type, String de_description, String en_description, Operator operator, ThresholdType threshold,
			String warningThreshold, String errorThreshold, String en_solution, String de_solution, String causer) {
		this.id = id;
		this.type = type;
		this.de_description = de_description;
		this.en_description = en_description;
		this.operator = operator;
		this.threshold = threshold;
		this.warningThreshold = warningThreshold;
		this.errorThreshold = errorThreshold;
		this.en_solution = en_solution;
		this.de_solution = de_solution;
		this.causer = causer;
	}

	public String getID() {
		return id;
	}

	public CheckType getType() {
		return type;
	}

	public String getDe_description() {
		return de_description;
	}

	public String getEn_description() {
		return en_description;
	}

	public Operator getOperator() {
		return operator;
	}

	public ThresholdType getThreshold() {
		return threshold;
	}

	public String getWarningThreshold() {
		return warningThreshold;
	}

	public String getErrorThreshold() {
		return errorThreshold;
	}

	public String getEn_solution() {
		return en_solution;
	}

	public String getDe_solution() {
		return de_solution;
	}

	/**
	 * @return for a database check the column listed for the rows that cause a warning or error
	 */
	public String getCauser() {
		return causer;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * @return the stored check's HC_ID, 0 for a check not stored
	 */
	public int getSqlID() {
		return sqlID;
	}

	public void setSqlID(int sqlID) {
		this.sqlID = sqlID;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
